/*
 * Runs the client and the DAO against an in-memory directory that is started once for the whole
 * class. The directory's address goes into the static LdapConfiguration.LDAP_SERVER, which every
 * client call reads, so startup must come before any test. The tests share that server and that
 * static setting, so a test that changes either puts it back. Some tests also call openConnections
 * to check that a call closed the connections it opened.
 */
package com.selsafen.cgr.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ad.ActiveDirectoryStub;
import com.selsafen.cgr.ldap.dao.LdapDao;
import com.selsafen.cgr.ldap.dto.LdapUser;
import com.selsafen.cgr.ldap.exception.AttributeNotFoundException;
import com.selsafen.cgr.ldap.exception.UserNotFoundException;
import com.selsafen.cgr.ldap.utils.LdapConfiguration;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LdapClientTest
{
  private static InMemoryDirectoryServer server;

  @BeforeAll
  static void startDirectory() throws Exception
  {
    // Port 0 lets the OS pick a free port; the port actually used is read back through
    // getListenPort.
    server = ActiveDirectoryStub.start(0);
    LdapConfiguration.LDAP_SERVER = "ldap://localhost:" + server.getListenPort();
  }

  @AfterAll
  static void stopDirectory()
  {
    // Passing true also closes any client connections that are still open.
    server.shutDown(true);
  }

  // the stand-in serves each open connection on a thread of its own; waits up to 5 s for them to end
  private static long openConnections() throws InterruptedException
  {
    // The count is taken after each 100 ms sleep, and the loop stops at the first zero; otherwise
    // it returns the count from the last pass, so a nonzero result means threads were still open
    // after 50 passes.
    long open = 0;
    for (int i = 0; i < 50; i++) {
      Thread.sleep(100);
      open = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().startsWith("LDAPListener client connection reader")).count();
      if (open == 0) {
        break;
      }
    }
    return open;
  }

  @Test
  void authUserSignsInAndReadsTheProfile() throws Exception
  {
    LdapUser user = GVTLdapClient.getInstance().authUser("asouza", "Senha#Ana1");
    assertEquals("Ana Souza", user.getCn());
    assertEquals("Ana Souza", user.getName());
    assertEquals("ana.souza@corp.example", user.getMail());
    assertEquals("asouza", user.getsAMAccountName());
    assertEquals("Financeiro", user.getDepartament());
    assertEquals(Arrays.asList("Helpdesk", "Financeiro"), user.getGroups());
    // Zero means authUser closed every connection it opened.
    assertEquals(0, openConnections());
  }

  @Test
  void getUserByLoginReadsTheProfileAsTheServiceAccount() throws Exception
  {
    LdapUser user = GVTLdapClient.getInstance().getUserByLogin("blima");
    assertEquals("Bruno Lima", user.getName());
    assertEquals("bruno.lima@corp.example", user.getMail());
    assertEquals("TI", user.getDepartament());
    assertEquals(Arrays.asList("Helpdesk", "Infraestrutura"), user.getGroups());
    assertEquals(0, openConnections());
  }

  @Test
  void getUserByLoginFollowsARotatedServicePassword() throws Exception
  {
    String dn = "CN=Servico LDAP,OU=Suporte_Usuarios,DC=corp,DC=example";
    // The server entry and the configured service password are changed together, because the
    // service account's bind needs both to match.
    server.modify(dn, new Modification(ModificationType.REPLACE, "userPassword", "Nova#Senha1"));
    LdapConfiguration.LDAP_SERVICE_PASSWORD = "Nova#Senha1";
    try {
      LdapUser user = GVTLdapClient.getInstance().getUserByLogin("blima");
      assertEquals("Bruno Lima", user.getName());
      assertEquals(Arrays.asList("Helpdesk", "Infraestrutura"), user.getGroups());
    } finally {
      // Both are restored in finally, even if an assertion fails, so later tests can still bind
      // with the shared server and static setting.
      server.modify(dn, new Modification(ModificationType.REPLACE, "userPassword", "CHANGE_ME"));
      LdapConfiguration.LDAP_SERVICE_PASSWORD = "CHANGE_ME";
    }
  }

  @Test
  void daoAuthUserChecksLoginAndPassword() throws Exception
  {
    LdapDao dao = new LdapDao();
    assertTrue(dao.authUser("blima", "Senha#Bruno2"));
    assertFalse(dao.authUser("blima", "wrong"));
    // The stub turns a bind with an empty password into an anonymous bind, so this must not count
    // as a login.
    assertFalse(dao.authUser("blima", ""));
    assertEquals(0, openConnections());
  }

  @Test
  void authUserRejectsAWrongOrEmptyPassword()
  {
    assertThrows(UserNotFoundException.class, () -> GVTLdapClient.getInstance().authUser("asouza", "wrong"));
    assertThrows(UserNotFoundException.class, () -> GVTLdapClient.getInstance().authUser("asouza", ""));
  }

  @Test
  void getUserByLoginFailsForAnUnknownLoginOrAMissingMail()
  {
    assertThrows(UserNotFoundException.class, () -> GVTLdapClient.getInstance().getUserByLogin("nobody"));
    // A login that resolves is expected to fail with a different exception type than an unknown
    // login.
    assertThrows(AttributeNotFoundException.class, () -> GVTLdapClient.getInstance().getUserByLogin("cdias"));
  }

  @Test
  void groupsAreReadOnlyUnderTheUsersOu() throws Exception
  {
    // A resolved user is expected to get an empty group list, not null.
    assertTrue(GVTLdapClient.getInstance().getUserByLogin("_serv_account").getGroups().isEmpty());
  }
}
