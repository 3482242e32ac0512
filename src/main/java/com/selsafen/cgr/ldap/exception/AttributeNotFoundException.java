/*
 * Signals a found entry lacking cn or mail; catch blocks for GenericLdapException also catch it.
 */
package com.selsafen.cgr.ldap.exception;

public class AttributeNotFoundException extends GenericLdapException
{
  public AttributeNotFoundException(String msg)
  {
    super(msg);
  }
}
