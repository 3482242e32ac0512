/*
 * Checked exception for a login that cannot be resolved or bound, optionally wrapping the
 * underlying naming error; it is unrelated to GenericLdapException.
 */
package com.selsafen.cgr.ldap.exception;

public class UserNotFoundException extends Exception
{
  public UserNotFoundException(String message)
  {
    super(message);
  }

  public UserNotFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
