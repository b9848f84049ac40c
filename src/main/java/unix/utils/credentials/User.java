package unix.utils.credentials;

/**
 * A user of a credentials repository and its password. Users are equal by user name.
 */
public class User {

   private String userName;

   private Password password;

   public User(String userName, Password password) {
      this.userName = userName;
      this.password = password;
   }

   public String getUserName() {
      return userName;
   }

   public Password getPassword() {
      return password;
   }

   public boolean equals(Object o) {
      if (!(o instanceof User)) {
         return false;
      }
      String other = ((User) o).userName;
      return userName == null ? other == null : userName.equals(other);
   }

   public int hashCode() {
      return userName == null ? 0 : userName.hashCode();
   }
}
