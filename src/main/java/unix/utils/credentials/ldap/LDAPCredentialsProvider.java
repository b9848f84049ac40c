package unix.utils.credentials.ldap;

import any.common.Logger;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import unix.utils.credentials.Password;
import unix.utils.credentials.User;

/**
 * Reads the users of the LDAP directory that the AIX LDAP client is configured for in
 * /etc/security/ldap/ldap.cfg (ldapservers, ldapport, binddn, bindpwd, userbasedn):
 * the posixAccount entries under userbasedn, with uid, userPassword and shadowLastChange (days).
 */
public class LDAPCredentialsProvider {

   private static final String LDAP_CFG_FILE = "/etc/security/ldap/ldap.cfg";

   private static final String DEFAULT_PORT = "389";

   private static final String USER_FILTER = "(objectClass=posixAccount)";

   private static final String CRYPT_SCHEME = "{crypt}";

   private static Logger log = Logger.getInstance();

   private CollectorV2 collector;

   public LDAPCredentialsProvider(CollectorV2 collector) {
      this.collector = collector;
   }

   /**
    * Returns the directory's users, or null when there is no configuration or the directory
    * does not answer. With includeShadow false the users carry no Password.
    */
   public List retrieveUsers(boolean collectBinary, boolean includeShadow) {
      Properties cfg = readConfiguration();
      if (cfg == null) {
         return null;
      }
      String server = cfg.getProperty("ldapservers", "").split(",")[0].trim();
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, "ldap://" + server + ":" + cfg.getProperty("ldapport", DEFAULT_PORT));
      if (cfg.getProperty("binddn") != null) {
         env.put(Context.SECURITY_AUTHENTICATION, "simple");
         env.put(Context.SECURITY_PRINCIPAL, cfg.getProperty("binddn"));
         env.put(Context.SECURITY_CREDENTIALS, cfg.getProperty("bindpwd", ""));
      }
      DirContext ctx = null;
      try {
         ctx = new InitialDirContext(env);
         SearchControls controls = new SearchControls();
         controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
         controls.setReturningAttributes(new String[] { "uid", "userPassword", "shadowLastChange" });
         NamingEnumeration results = ctx.search(cfg.getProperty("userbasedn", ""), USER_FILTER, controls);
         List users = new ArrayList();
         while (results.hasMore()) {
            Attributes attributes = ((SearchResult) results.next()).getAttributes();
            String uid = text(attributes.get("uid"));
            if (uid == null) {
               continue;
            }
            String hash = text(attributes.get("userPassword"));
            if (hash != null && hash.toLowerCase().startsWith(CRYPT_SCHEME)) {
               hash = hash.substring(CRYPT_SCHEME.length());
            }
            String days = text(attributes.get("shadowLastChange"));
            long lastChange = days == null ? -1 : Long.parseLong(days.trim());
            users.add(new User(uid, includeShadow ? new Password(uid, hash, lastChange, null) : null));
         }
         return users;
      } catch (NamingException e) {
         log.warn("The LDAP directory " + env.get(Context.PROVIDER_URL) + " could not be read: " + e);
         return null;
      } finally {
         try {
            if (ctx != null) {
               ctx.close();
            }
         } catch (NamingException e) {
         }
      }
   }

   /** The first value of the attribute as text (userPassword comes as bytes), null when absent. */
   private static String text(Attribute attribute) throws NamingException {
      if (attribute == null || attribute.size() == 0) {
         return null;
      }
      Object value = attribute.get();
      return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
   }

   /** The "key:value" lines of ldap.cfg, "#" starting a comment; null when it cannot be read. */
   private Properties readConfiguration() {
      File file = new File(LDAP_CFG_FILE);
      if (!file.exists()) {
         log.info("No LDAP client configuration " + LDAP_CFG_FILE + ": no LDAP users collected.");
         return null;
      }
      Properties cfg = new Properties();
      BufferedReader reader = null;
      try {
         reader = new BufferedReader(new FileReader(file));
         String line;
         while ((line = reader.readLine()) != null) {
            line = line.trim();
            int colon = line.indexOf(':');
            if (line.startsWith("#") || colon == -1) {
               continue;
            }
            cfg.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
         }
         return cfg;
      } catch (IOException e) {
         log.warn(e);
         return null;
      } finally {
         try {
            if (reader != null) {
               reader.close();
            }
         } catch (IOException e) {
         }
      }
   }
}
