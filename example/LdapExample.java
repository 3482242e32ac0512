import com.selsafen.cgr.ldap.GVTLdapClient;
import com.selsafen.cgr.ldap.dto.LdapUser;
import com.selsafen.cgr.ldap.utils.LdapConfiguration;

/*
 * Signs a user in (with a password) or looks the user up (without one) and prints the profile.
 * java -cp target/classes example/LdapExample.java <ldap-url> <login> [password]
 */
public class LdapExample
{
  public static void main(String[] args)
  {
    LdapConfiguration.LDAP_SERVER = args[0];
    try {
      LdapUser user = args.length > 2
        ? GVTLdapClient.getInstance().authUser(args[1], args[2])
        : GVTLdapClient.getInstance().getUserByLogin(args[1]);
      System.out.println("name:       " + user.getName());
      System.out.println("mail:       " + user.getMail());
      System.out.println("department: " + user.getDepartament());
      System.out.println("groups:     " + user.getGroups());
    } catch (Exception ex) {
      System.out.println(ex.getClass().getSimpleName() + ": " + ex.getMessage());
    }
  }
}
