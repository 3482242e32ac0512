/*
 * Entry point for directory authentication and lookup, shared through one eagerly created
 * instance; each call builds a fresh LdapDao, so no state is kept between calls.
 */
package com.selsafen.cgr.ldap;

import com.selsafen.cgr.ldap.dao.LdapDao;
import com.selsafen.cgr.ldap.dto.LdapUser;
import com.selsafen.cgr.ldap.exception.AttributeNotFoundException;
import com.selsafen.cgr.ldap.exception.GenericLdapException;
import com.selsafen.cgr.ldap.exception.UserNotFoundException;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

public class GVTLdapClient
{
  private static GVTLdapClient client = new GVTLdapClient();

  public static GVTLdapClient getInstance()
  {
    return client;
  }

  public LdapUser authUser(String login, String password)
    throws UserNotFoundException, AuthenticationException, GenericLdapException
  {
    LdapDao ldapDao = new LdapDao();
    // Runs before the bind check, so an unknown login, wrong password or missing cn or mail throws
    // here; a false result from authUser then becomes GenericLdapException.
    ldapDao.getUserData(login, password);
    try {
      if (!ldapDao.authUser(login, password)) {
        throw new GenericLdapException("Erro Genérico de LDAP");
      }
      return ldapDao.getUserData(login, password);
    } catch (NamingException ex) {
      throw new GenericLdapException(ex.getMessage());
    }
  }

  public LdapUser getUserByLogin(String login)
    throws UserNotFoundException, AttributeNotFoundException
  {
    LdapDao ldapDao = new LdapDao();
    return ldapDao.getUserData(login);
  }
}
