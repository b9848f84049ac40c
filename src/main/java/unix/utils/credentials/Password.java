package unix.utils.credentials;

import at.favre.lib.crypto.bcrypt.BCrypt;

import org.apache.commons.codec.digest.Crypt;

/**
 * The password of a user: its hash, last change and flags, and what the hash is.
 * <ul>
 * <li>type 0: a crypt hash, encryption type CRYPT (13 characters of ./0-9A-Za-z), MD5 ($1$)
 * or BLOWFISH ($2a$, $2b$, $2y$); it can be checked against the user name</li>
 * <li>type 1: "*", the account is locked</li>
 * <li>type 2: anything else</li>
 * <li>type 3: {name}... (AIX algorithms such as {ssha256}, LDAP schemes such as {SSHA}),
 * encryption type the name in upper case; not checkable here</li>
 * </ul>
 */
public class Password {

   public static final int TYPE_CRYPT = 0;

   public static final int TYPE_LOCKED = 1;

   public static final int TYPE_OTHER = 2;

   public static final int TYPE_SCHEME = 3;

   private String userName;

   private String passwordHash;

   private long lastChange;

   private String flags;

   private int type = TYPE_OTHER;

   private String encryptionType = null;

   /**
    * @param passwordHash
    *           null when there is no password, "" when it is empty
    * @param lastChange
    *           the last change as the repository gives it, -1 when absent
    */
   public Password(String userName, String passwordHash, long lastChange, String flags) {
      this.userName = userName;
      this.passwordHash = passwordHash;
      this.lastChange = lastChange;
      this.flags = flags;
      if (passwordHash == null) {
         return;
      }
      if (passwordHash.equals("*")) {
         type = TYPE_LOCKED;
      } else if (passwordHash.matches("\\{[^}]+\\}.*")) {
         type = TYPE_SCHEME;
         encryptionType = passwordHash.substring(1, passwordHash.indexOf('}')).toUpperCase();
      } else if (passwordHash.matches("[./0-9A-Za-z]{13}")) {
         type = TYPE_CRYPT;
         encryptionType = "CRYPT";
      } else if (passwordHash.startsWith("$1$")) {
         type = TYPE_CRYPT;
         encryptionType = "MD5";
      } else if (passwordHash.matches("\\$2[aby]\\$.*")) {
         type = TYPE_CRYPT;
         encryptionType = "BLOWFISH";
      }
   }

   public String getPasswordHash() {
      return passwordHash;
   }

   public long getShadowLastChange() {
      return lastChange;
   }

   public String getFlags() {
      return flags;
   }

   public int getType() {
      return type;
   }

   public String getEncryptionType() {
      return encryptionType;
   }

   /**
    * Whether hashing the user name with the hash's own salt gives the hash.
    */
   public boolean isSameAsUsername() {
      if (type != TYPE_CRYPT || userName == null) {
         return false;
      }
      if (encryptionType.equals("BLOWFISH")) {
         return BCrypt.verifyer().verify(userName.toCharArray(), passwordHash.toCharArray()).verified;
      }
      String salt = encryptionType.equals("CRYPT") ? passwordHash.substring(0, 2) : passwordHash;
      return passwordHash.equals(Crypt.crypt(userName, salt));
   }
}
