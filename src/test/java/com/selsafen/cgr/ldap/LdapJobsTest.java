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

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LdapJobsTest
{
  private static InMemoryDirectoryServer server;

  @BeforeAll
  static void startDirectory() throws Exception
  {
    server = ActiveDirectoryStub.start(0);
    LdapConfiguration.LDAP_SERVER = "ldap://localhost:" + server.getListenPort();
  }

  @AfterAll
  static void stopDirectory()
  {
    server.shutDown(true);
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
  }

  @Test
  void getUserByLoginReadsTheProfileAsTheServiceAccount() throws Exception
  {
    LdapUser user = GVTLdapClient.getInstance().getUserByLogin("blima");
    assertEquals("Bruno Lima", user.getName());
    assertEquals("bruno.lima@corp.example", user.getMail());
    assertEquals("TI", user.getDepartament());
    assertEquals(Arrays.asList("Helpdesk", "Infraestrutura"), user.getGroups());
  }

  @Test
  void daoAuthUserChecksLoginAndPassword() throws Exception
  {
    LdapDao dao = new LdapDao();
    assertTrue(dao.authUser("blima", "Senha#Bruno2"));
    assertFalse(dao.authUser("blima", "wrong"));
    assertFalse(dao.authUser("blima", ""));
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
    assertThrows(AttributeNotFoundException.class, () -> GVTLdapClient.getInstance().getUserByLogin("cdias"));
  }

  @Test
  void groupsAreReadOnlyUnderTheUsersOu() throws Exception
  {
    assertTrue(GVTLdapClient.getInstance().getUserByLogin("_serv_account").getGroups().isEmpty());
  }
}
