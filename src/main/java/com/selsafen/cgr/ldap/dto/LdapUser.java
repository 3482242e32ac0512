/*
 * Plain mutable holder for one directory user's profile, filled through its setters and read
 * through its getters; the test reads cn, name, mail, sAMAccountName, departament and groups from
 * instances that the client returns.
 */
package com.selsafen.cgr.ldap.dto;

import java.util.ArrayList;

public class LdapUser
{
  private String cn;

  private String name;

  private String mail;

  private String sAMAccountName;

  private ArrayList<String> groups;

  private String departament;

  public String getCn()
  {
    return cn;
  }

  public void setCn(String cn)
  {
    this.cn = cn;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getMail()
  {
    return mail;
  }

  public void setMail(String mail)
  {
    this.mail = mail;
  }

  public String getsAMAccountName()
  {
    return sAMAccountName;
  }

  public void setsAMAccountName(String sAMAccountName)
  {
    this.sAMAccountName = sAMAccountName;
  }

  /**
   * Returns the stored list itself, not a copy, so a caller's changes show in this object; it is
   * null until setGroups is called.
   */
  public ArrayList<String> getGroups()
  {
    return groups;
  }

  public void setGroups(ArrayList<String> groups)
  {
    this.groups = groups;
  }

  public String getDepartament()
  {
    return departament;
  }

  public void setDepartament(String departament)
  {
    this.departament = departament;
  }
}
