package unix.utils.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordTest {

   private static Password password(String userName, String hash) {
      return new Password(userName, hash, -1, null);
   }

   @Test
   public void classifiesHashesAndChecksThemAgainstTheUserName() {
      String[] hashes = { "ab6TRGT20sY26", "$1$saltsalt$p/RBKRtnt0A/TupVNWHEj1",
            "$2y$04$ejpFjzVsKi3S2U2Ucehn7Oofm7EphONKgSSCLbrj/lxNosU8Y.4Ki", "{SSHA}c2FsdA==", "*", "!locked", "" };
      int[] types = { 0, 0, 0, 3, 1, 2, 2 };
      String[] encryptionTypes = { "CRYPT", "MD5", "BLOWFISH", "SSHA", null, null, null };
      for (int i = 0; i < hashes.length; i++) {
         assertEquals(hashes[i], types[i], password("x", hashes[i]).getType());
         assertEquals(hashes[i], encryptionTypes[i], password("x", hashes[i]).getEncryptionType());
      }
      // a 13-character hash with a character crypt never gives is not CRYPT
      assertEquals(2, password("x", "ab6TRGT20sY2!").getType());

      assertTrue(password("root", hashes[0]).isSameAsUsername());
      assertTrue(password("dave", hashes[1]).isSameAsUsername());
      assertTrue(password("bob", hashes[2]).isSameAsUsername());
      assertFalse(password("toor", hashes[0]).isSameAsUsername());
      assertFalse(password("evad", hashes[1]).isSameAsUsername());
      assertFalse(password("bobby", hashes[2]).isSameAsUsername());
      assertFalse(password("x", hashes[3]).isSameAsUsername());
      assertNull(password("x", null).getEncryptionType());
   }
}
