package unix.utils.credentials;

/**
 * An entry of a credentials repository that could not be read; the error entry is the text
 * of the message that tells what is wrong.
 */
public class InvalidUserEntry extends User {

   private String errorEntry;

   public InvalidUserEntry(String userName, String errorEntry) {
      super(userName, null);
      this.errorEntry = errorEntry;
   }

   public String getErrorEntry() {
      return errorEntry;
   }
}
