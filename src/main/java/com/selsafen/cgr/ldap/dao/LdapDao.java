/*
 * Reads user records from an LDAP directory over JNDI. Each method builds its own environment and
 * opens a new context, so the only thing shared between calls is the static LdapConfiguration
 * settings. Lookups search the whole domain by sAMAccountName, read only the first match, and map
 * cn, mail and department onto an LdapUser. Group names come from a second search bound as the
 * service account. Each bind uses either that fixed service account or the caller, whose login
 * becomes the principal with the domain suffix appended.
 */
package com.selsafen.cgr.ldap.dao;

import com.selsafen.cgr.ldap.dto.LdapUser;
import com.selsafen.cgr.ldap.exception.AttributeNotFoundException;
import com.selsafen.cgr.ldap.exception.UserNotFoundException;
import com.selsafen.cgr.ldap.utils.LdapConfiguration;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapDao
{
  /**
   * Looks a user up while bound as the service account, so no user password is needed. Bind or
   * search failures become UserNotFoundException with a numbered suffix, while a missing cn or
   * mail raises AttributeNotFoundException.
   */
  public LdapUser getUserData(String login)
    throws UserNotFoundException, AttributeNotFoundException
  {
    LdapUser user = new LdapUser();

    Hashtable authEnv = new Hashtable();

    authEnv.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
    // Socket read timeout in milliseconds (5 seconds), separate from the 200 ms search time limit
    // set below.
    authEnv.put("com.sun.jndi.ldap.read.timeout", "5000");
    authEnv.put("java.naming.provider.url", LdapConfiguration.LDAP_SERVER);
    authEnv.put("java.naming.security.authentication", "simple");

    authEnv.put("java.naming.security.principal", "_serv_account@corp.example");
    authEnv.put("java.naming.security.credentials", LdapConfiguration.LDAP_SERVICE_PASSWORD);
    // Referrals returned by the server are chased rather than raised as ReferralException.
    authEnv.put("java.naming.referral", "follow");
    try
    {
      // Construction performs the bind; rejected service credentials throw
      // AuthenticationException, which the outer handler reports as case [2].
      DirContext ctx = new InitialDirContext(authEnv);
      SearchControls search = new SearchControls();
      search.setTimeLimit(200);
      search.setSearchScope(SearchControls.SUBTREE_SCOPE);

      String tree = "DC=corp,DC=example";
      NamingEnumeration results = null;

      try {
        // The login is passed as a filter argument, so JNDI escapes special characters instead of
        // splicing them into the filter text.
        results = ctx.search(tree, "sAMAccountName={0}", new Object[] { login }, search);
        if (!results.hasMore()) {
          throw new UserNotFoundException("Usuário [" + login + "] not found");
        }
        SearchResult searchResult = (SearchResult)results.next();
        Attributes attributes = searchResult.getAttributes();

        // cn and mail are mandatory; department may be absent and is then stored as null.
        if ((getAttribute("cn", attributes) == null) || (getAttribute("mail", attributes) == null)) {
          throw new AttributeNotFoundException("Attribute Not Found: Mail or CN MAIL:[" + getAttribute("mail", attributes) + "] CN:[" + getAttribute("cn", attributes) + "]");
        }
        user.setCn(getAttribute("cn", attributes));
        user.setName(getAttribute("cn", attributes));
        user.setMail(getAttribute("mail", attributes));
        user.setsAMAccountName(login);
        // Groups come from a separate service-account search whose failures yield an empty list,
        // not an exception.
        user.setGroups(findUserEmailGroups(login));
        user.setDepartament(getAttribute("department", attributes));
      } catch (NamingException ex) {
        // Only NamingExceptions are rewrapped here; the UserNotFoundException and
        // AttributeNotFoundException thrown above pass through unchanged.
        throw new UserNotFoundException("Usuário [" + login + "] not found", ex);
      } finally {
        if (results != null) {
          results.close();
        }
        ctx.close();
      }

      // cn cannot be null here, but an entry whose cn is present and empty is still reported as
      // not found.
      if (user.getCn().equals("")) {
        throw new UserNotFoundException("Usuário [" + login + "] not found [1]");
      }
      return user;
    } catch (AuthenticationException authEx) {
      // AuthenticationException is a NamingException subclass, so this catch must come before the
      // general one; here the server message is appended to the text.
      throw new UserNotFoundException("Usuário [" + login + "] not found [2]" + authEx.getMessage());
    } catch (NamingException ex) {
      // Any other naming failure, such as an unreachable server, keeps the cause.
      throw new UserNotFoundException("Usuário [" + login + "] not found [3]", ex);
    }
  }

  /**
   * Same lookup as the one-argument form, but bound as the user with their own password, so a
   * wrong password fails the bind and surfaces as case [2] without the server message.
   */
  public LdapUser getUserData(String login, String password)
    throws UserNotFoundException, AttributeNotFoundException
  {
    LdapUser user = new LdapUser();

    Hashtable authEnv = new Hashtable();

    authEnv.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
    authEnv.put("com.sun.jndi.ldap.read.timeout", "5000");
    authEnv.put("java.naming.provider.url", LdapConfiguration.LDAP_SERVER);
    authEnv.put("java.naming.security.authentication", "simple");

    authEnv.put("java.naming.security.principal", login + "@corp.example");
    authEnv.put("java.naming.security.credentials", password);
    authEnv.put("java.naming.referral", "follow");
    try
    {
      DirContext ctx = new InitialDirContext(authEnv);
      SearchControls search = new SearchControls();
      search.setTimeLimit(200);
      search.setSearchScope(SearchControls.SUBTREE_SCOPE);

      String tree = "DC=corp,DC=example";
      NamingEnumeration results = null;

      try {
        results = ctx.search(tree, "sAMAccountName={0}", new Object[] { login }, search);
        if (!results.hasMore()) {
          throw new UserNotFoundException("Usuário [" + login + "] not found");
        }
        SearchResult searchResult = (SearchResult)results.next();
        Attributes attributes = searchResult.getAttributes();

        if ((getAttribute("cn", attributes) == null) || (getAttribute("mail", attributes) == null)) {
          throw new AttributeNotFoundException("Attribute Not Found: Mail or CN MAIL:[" + getAttribute("mail", attributes) + "] CN:[" + getAttribute("cn", attributes) + "]");
        }
        user.setCn(getAttribute("cn", attributes));
        user.setName(getAttribute("cn", attributes));
        user.setMail(getAttribute("mail", attributes));
        user.setsAMAccountName(login);
        user.setGroups(findUserEmailGroups(login));
        user.setDepartament(getAttribute("department", attributes));
      } catch (NamingException ex) {
        throw new UserNotFoundException("Usuário [" + login + "] not found", ex);
      } finally {
        if (results != null) {
          results.close();
        }
        ctx.close();
      }

      if (user.getCn().equals("")) {
        throw new UserNotFoundException("Usuário [" + login + "] not found [1]");
      }
      return user;
    } catch (AuthenticationException authEx) {
      throw new UserNotFoundException("Usuário [" + login + "] not found [2]");
    } catch (NamingException ex) {
      throw new UserNotFoundException("Usuário [" + login + "] not found [3]", ex);
    }
  }

  /**
   * Returns the first value of the named attribute cast to String, or null when the attribute is
   * absent or reading it raises NamingException; a multi-valued attribute yields only its first
   * value.
   */
  private String getAttribute(String name, Attributes attributes)
  {
    try {
      if (attributes.get(name) == null) {
        return null;
      }
      return (String)attributes.get(name).get();
    }
    catch (NamingException ex)
    {
    }

    return null;
  }

  /**
   * Checks credentials by binding and closing the context at once: it returns true on success, and
   * false for a blank password or any NamingException, including rejected credentials, whose stack
   * trace is printed.
   */
  public Boolean authUser(String login, String password)
    throws AuthenticationException
  {
    // a simple bind with an empty password is treated as anonymous and would succeed
    if (password == null || password.isEmpty()) {
      return false;
    }

    Hashtable authEnv = new Hashtable();

    authEnv.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
    authEnv.put("com.sun.jndi.ldap.read.timeout", "5000");
    authEnv.put("java.naming.provider.url", LdapConfiguration.LDAP_SERVER);
    authEnv.put("java.naming.security.authentication", "simple");

    authEnv.put("java.naming.security.principal", login + "@corp.example");
    authEnv.put("java.naming.security.credentials", password);
    authEnv.put("java.naming.referral", "follow");
    try {
      // The constructor performs the bind; nothing is searched.
      new InitialDirContext(authEnv).close();
    } catch (NamingException ex) {
      ex.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Collects the CN of each group in the memberof attribute of matching entries under the users
   * OU, bound as the service account; any naming failure yields an empty list.
   */
  private ArrayList<String> findUserEmailGroups(String userLogin)
  {
    Hashtable authEnv = new Hashtable();

    authEnv.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");

    authEnv.put("java.naming.provider.url", LdapConfiguration.LDAP_SERVER);
    authEnv.put("java.naming.security.authentication", "simple");

    authEnv.put("java.naming.security.principal", "_serv_account@corp.example");
    authEnv.put("java.naming.security.credentials", LdapConfiguration.LDAP_SERVICE_PASSWORD);
    authEnv.put("java.naming.referral", "follow");
    try
    {
      DirContext ctx = new InitialDirContext(authEnv);
      SearchControls search = new SearchControls();
      search.setSearchScope(SearchControls.SUBTREE_SCOPE);

      // This base is narrower than the other searches, so users outside this OU get no groups.
      String tree = "OU=Users,OU=Users & Groups,OU=Suporte_Usuarios,DC=corp,DC=example";
      NamingEnumeration results = ctx.search(tree, "sAMAccountName={0}", new Object[] { userLogin }, search);

      ArrayList<String> res = new ArrayList<String>();

      // Every match is walked, so groups of several entries with the same login are merged in
      // order, with duplicates kept.
      while (results.hasMore())
      {
        SearchResult searchResult = (SearchResult)results.next();
        Attributes attributes = searchResult.getAttributes();

        Attribute attrMemberOf = attributes.get("memberof");
        if (attrMemberOf == null) {
          continue;
        }

        // keep only the CN part of each group DN
        for (int i = 0; i < attrMemberOf.size(); i++) {
          if ((attrMemberOf.get(i) != null) && ((attrMemberOf.get(i) instanceof String))) {
            String group = (String)attrMemberOf.get(i);
            if ((group.length() > 0) && (group.contains("CN=")) && (group.contains(","))) {
              // Takes the text between the first CN= and the first comma; for example, CN=Finance
              // Team,OU=Groups,DC=corp,DC=example yields Finance Team.
              res.add(group.substring(group.indexOf("CN=") + 3, group.indexOf(",")));
            }
          }
        }

      }

      ctx.close();

      return res;
    } catch (AuthenticationException authEx) {
    } catch (NamingException namEx) {
    }
    // Reached only when the bind or search failed.
    return new ArrayList<String>();
  }

  /**
   * Returns the cn of the last matching entry, an empty string when nothing matches, or the fixed
   * text Name not found! when the bind or search fails.
   */
  private String getUserName(String user) {
    Hashtable authEnv = new Hashtable();

    authEnv.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");

    authEnv.put("java.naming.provider.url", LdapConfiguration.LDAP_SERVER);
    authEnv.put("java.naming.security.authentication", "simple");

    authEnv.put("java.naming.security.principal", "_serv_account@corp.example");
    authEnv.put("java.naming.security.credentials", LdapConfiguration.LDAP_SERVICE_PASSWORD);
    authEnv.put("java.naming.referral", "follow");
    try
    {
      DirContext ctx = new InitialDirContext(authEnv);
      SearchControls search = new SearchControls();
      search.setSearchScope(SearchControls.SUBTREE_SCOPE);

      String tree = "DC=corp,DC=example";
      NamingEnumeration results = ctx.search(tree, "sAMAccountName={0}", new Object[] { user }, search);

      String res = "";

      while (results.hasMore())
      {
        SearchResult searchResult = (SearchResult)results.next();
        Attributes attributes = searchResult.getAttributes();

        Attribute attrCN = attributes.get("cn");

        res = (String)attrCN.get();
      }

      ctx.close();

      return res;
    } catch (AuthenticationException authEx) {
    } catch (NamingException namEx) {
    }
    return "Name not found!";
  }
}
