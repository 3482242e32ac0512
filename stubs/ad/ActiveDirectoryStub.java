/*
 * Stand-in for the Active Directory that com.selsafen.cgr.ldap talks to; a test tool, not part of the library.
 * An UnboundID in-memory LDAP server for DC=corp,DC=example on the loopback address, filled from
 * stubs/directory.ldif, with schema checking off. It adds the one thing of AD that the library needs:
 * a simple bind whose name is a user principal name (login@corp.example) binds as the entry that holds
 * that userPrincipalName; the server checks the password, and an unknown principal gets invalid credentials.
 * As in AD, a name with an empty password is an unauthenticated (anonymous) bind, which may not search.
 */
package ad;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

public class ActiveDirectoryStub extends InMemoryOperationInterceptor
{
  private static final String BASE_DN = "DC=corp,DC=example";

  private InMemoryDirectoryServer server;

  public static InMemoryDirectoryServer start(int port) throws LDAPException
  {
    ActiveDirectoryStub stub = new ActiveDirectoryStub();
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
    config.setSchema(null);
    config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
    config.addInMemoryOperationInterceptor(stub);
    stub.server = new InMemoryDirectoryServer(config);
    stub.server.importFromLDIF(true, "stubs/directory.ldif");
    stub.server.startListening();
    return stub.server;
  }

  @Override
  public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException
  {
    SimpleBindRequest bind = request.getRequest();
    if (bind.getPassword().getValueLength() == 0) {
      request.setRequest(new SimpleBindRequest());
      return;
    }
    SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB,
      Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
    if (entry == null) {
      throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
    }
    request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
  }

  public static void main(String[] args) throws Exception
  {
    InMemoryDirectoryServer server = start(Integer.parseInt(args[0]));
    System.out.println("Active Directory stand-in on ldap://localhost:" + server.getListenPort() + " (Ctrl+C stops it)");
    Thread.currentThread().join();
  }
}
