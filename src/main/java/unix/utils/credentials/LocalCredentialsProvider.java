package unix.utils.credentials;

import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the users of the local repository, the AIX stanza file /etc/security/passwd:
 * "name:" opens a stanza, "attribute = value" lines (password, lastupdate, flags) belong
 * to it, "*" starts a comment.
 */
public class LocalCredentialsProvider {

   private static final String PASSWD_FILE = "/etc/security/passwd";

   private static final String ATTRIB_PASSWORD = "password";

   private static final String ATTRIB_LASTUPDATE = "lastupdate";

   private static final String ATTRIB_FLAGS = "flags";

   private static Logger log = Logger.getInstance();

   private CollectorV2 collector;

   private boolean ldap;

   /** The collector's own message catalog */
   private String messageCatalog;

   public LocalCredentialsProvider(CollectorV2 collector, boolean ldap) {
      this.collector = collector;
      this.ldap = ldap;
      this.messageCatalog = collector.getClass().getName() + "Messages";
   }

   /**
    * Returns the users in file order, an InvalidUserEntry for each line that could not be
    * read. With includeShadow false the users carry no Password.
    */
   public List retrieveUsers(boolean collectBinary, boolean includeShadow) throws CollectorException {
      File file = new File(PASSWD_FILE);
      if (!file.exists()) {
         throw new CollectorException("HCVHC0003E", "The {0} does not exist.", new String[] { PASSWD_FILE });
      }
      List users = new ArrayList();
      BufferedReader reader = null;
      try {
         reader = new BufferedReader(new FileReader(file));
         String userName = null;
         String[] attributes = null;
         String line;
         while ((line = reader.readLine()) != null) {
            String entry = line.trim();
            if (entry.length() == 0 || entry.startsWith("*")) {
               continue;
            }
            int eq = entry.indexOf('=');
            if (eq == -1 && entry.endsWith(":")) {
               addUser(users, userName, attributes, includeShadow);
               userName = entry.substring(0, entry.length() - 1).trim();
               attributes = new String[3];
            } else if (eq != -1 && userName != null) {
               String name = entry.substring(0, eq).trim();
               String value = entry.substring(eq + 1).trim();
               if (name.equals(ATTRIB_PASSWORD)) {
                  attributes[0] = value;
               } else if (name.equals(ATTRIB_LASTUPDATE)) {
                  attributes[1] = value;
               } else if (name.equals(ATTRIB_FLAGS)) {
                  attributes[2] = value;
               }
            } else {
               users.add(new InvalidUserEntry(userName, message("HCVXA0030W",
                     "HCVXA0030W An invalid entry was found in the file {0} for the user {1}. The unrecognized entry is: {2}.",
                     new Object[] { PASSWD_FILE, userName, entry })));
            }
         }
         addUser(users, userName, attributes, includeShadow);
      } catch (IOException e) {
         log.error(e);
         throw new CollectorException("HCVHC0001E", "An unexpected exception occurred: {0}",
               new String[] { e.toString() }, e);
      } finally {
         try {
            if (reader != null) {
               reader.close();
            }
         } catch (IOException e) {
         }
      }
      return users;
   }

   /** Adds the user of the stanza just read, if any. */
   private void addUser(List users, String userName, String[] attributes, boolean includeShadow) {
      if (userName == null) {
         return;
      }
      if (attributes[0] == null) {
         message("HCVXA0031W", "HCVXA0031W The file {0} does not contain required attribute {1} for the user {2}.",
               new Object[] { PASSWD_FILE, ATTRIB_PASSWORD, userName });
      }
      if (!includeShadow) {
         users.add(new User(userName, null));
         return;
      }
      long lastChange = -1;
      try {
         if (attributes[1] != null) {
            lastChange = Long.parseLong(attributes[1]);
         }
      } catch (NumberFormatException e) {
         log.debug("Invalid lastupdate = " + attributes[1] + " for user " + userName);
      }
      users.add(new User(userName, new Password(userName, attributes[0], lastChange, attributes[2])));
   }

   /** Logs the message through the collector and returns its text from the collector's catalog. */
   private String message(String id, String defaultMessage, Object[] args) {
      collector.logMessage(id, messageCatalog, defaultMessage, args);
      String pattern = defaultMessage;
      try {
         pattern = ResourceBundle.getBundle(messageCatalog).getString(id);
      } catch (MissingResourceException e) {
         // the collector's catalog does not hold it: the default text serves
      }
      return MessageFormat.format(pattern, args);
   }
}
