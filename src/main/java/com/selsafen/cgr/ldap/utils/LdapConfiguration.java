/*
 * Mutable static connection settings: directory server URL, service-account credential and a
 * timeout value.
 */
package com.selsafen.cgr.ldap.utils;

public class LdapConfiguration
{
  public static Integer LDAP_TIMEOUT = 5;

  public static String LDAP_SERVER = "ldap://10.200.1.165:389";

  public static String LDAP_SERVICE_PASSWORD = "CHANGE_ME";
}
