/*
 * Checked base exception for directory failures, carrying only a message and no cause.
 */
package com.selsafen.cgr.ldap.exception;

public class GenericLdapException extends Exception
{
  public GenericLdapException(String message)
  {
    super(message);
  }
}
