package aix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The collector as the host runs it: parameter values handed in, executeV2() called.
 * Writes /etc/security/passwd and /etc/security/ldap/ldap.cfg (runs as root) and puts back
 * what was there.
 */
public class SecPasswdV3Test {

   private static final File PASSWD = new File("/etc/security/passwd");

   private static final File LDAP_CFG = new File("/etc/security/ldap/ldap.cfg");

   private static final File[] FILES = { PASSWD, LDAP_CFG };

   private byte[][] saved = new byte[FILES.length][];

   private boolean ldapDirExisted;

   private static final String PASSWD_TEXT = "* local users\n"
         + "root:\n        password = ab6TRGT20sY26\n        lastupdate = 1407504004\n        flags = ADMCHG\n"
         + "daemon:\n        password = *\n"
         + "guest:\n        password =\n"
         + "alice:\n        password = $1$JVDbGx8K$T9h8HK4LZxeLPMTAxCfpc1\n        flags = ADMIN\n"
         + "nopass:\n        flags = ADMCHG,NOCHECK\n"
         + "bob:\n        password = $2a$04$ejpFjzVsKi3S2U2Ucehn7Oofm7EphONKgSSCLbrj/lxNosU8Y.4Ki\n\n"
         + "carol:\n        password = {ssha256}06$W2fCLLad8jr4JH0Y$T4HiQNYOaaaG6sy5I9JislJ709ih7k2oipHRzPlQ.kF\n"
         + "        this line is not an attribute\n";

   @Before
   public void save() throws Exception {
      ldapDirExisted = LDAP_CFG.getParentFile().exists();
      for (int i = 0; i < FILES.length; i++) {
         saved[i] = FILES[i].exists() ? Files.readAllBytes(FILES[i].toPath()) : null;
         FILES[i].delete();
      }
   }

   @After
   public void restore() throws Exception {
      for (int i = 0; i < FILES.length; i++) {
         FILES[i].delete();
         if (saved[i] != null) {
            Files.write(FILES[i].toPath(), saved[i]);
         }
      }
      if (!ldapDirExisted) {
         LDAP_CFG.getParentFile().delete();
      }
   }

   private static void write(File file, String text) throws Exception {
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes("UTF-8"));
   }

   private static Message[] execute(String[] processLdapInfo) {
      SecPasswdV3 collector = new SecPasswdV3();
      Hashtable values = new Hashtable();
      if (processLdapInfo != null) {
         values.put("PROCESS_LDAP_INFO", new Vector(Arrays.asList(processLdapInfo)));
      }
      collector.setParameterValues(values);
      return collector.executeV2();
   }

   /** The data rows of the one table returned, column names checked and left out. */
   private static Vector rows(Message[] messages) {
      assertEquals(1, messages.length);
      assertEquals("AIX_SEC_PASSWD_V3", messages[0].getTableName());
      Vector rows = new Vector(messages[0].getDataVector());
      Object[] names = (Object[]) rows.remove(0);
      assertEquals("USER_NAME", names[SecPasswdV3.F_USER_NAME]);
      assertEquals("PASSWORD_ENC_TYPE", names[SecPasswdV3.F_ENC_TYPE]);
      return rows;
   }

   private static Object[] row(Vector rows, String userName) {
      Object[] found = null;
      for (int i = 0; i < rows.size(); i++) {
         Object[] row = (Object[]) rows.get(i);
         if (userName.equals(row[SecPasswdV3.F_USER_NAME])) {
            assertNull("one row for " + userName, found);
            found = row;
         }
      }
      assertTrue("a row for " + userName, found != null);
      return found;
   }

   private static Short s(int value) {
      return new Short((short) value);
   }

   @Test
   public void collectsLocalPasswordData() throws Exception {
      write(PASSWD, PASSWD_TEXT);
      Vector rows = rows(execute(null));
      assertEquals(8, rows.size());

      Object[] root = row(rows, "root");
      assertEquals(s(1), root[SecPasswdV3.F_PASS_SAME_AS_UNAME]);
      assertEquals(s(1), root[SecPasswdV3.F_IS_DES]);
      assertEquals(s(1), root[SecPasswdV3.F_ALLOW_ADMCHG]);
      assertEquals(s(0), root[SecPasswdV3.F_ALLOW_ADMIN]);
      assertEquals(new Timestamp(1407504004000L), root[SecPasswdV3.F_LAST_UPDATE]);
      assertEquals(s(0), root[SecPasswdV3.F_USER_TYPE]);
      assertEquals("CRYPT", root[SecPasswdV3.F_ENC_TYPE]);

      assertEquals(s(0), row(rows, "daemon")[SecPasswdV3.F_ACCOUNT_ACTIVE]);
      Object[] guest = row(rows, "guest");
      assertEquals(s(1), guest[SecPasswdV3.F_ACCOUNT_ACTIVE]);
      assertEquals(s(1), guest[SecPasswdV3.F_PASS_EMPTY]);

      Object[] alice = row(rows, "alice");
      assertEquals(s(1), alice[SecPasswdV3.F_IS_MD5]);
      assertEquals(s(0), alice[SecPasswdV3.F_PASS_SAME_AS_UNAME]);
      assertEquals(s(1), alice[SecPasswdV3.F_ALLOW_ADMIN]);
      assertNull(alice[SecPasswdV3.F_LAST_UPDATE]);

      Object[] nopass = row(rows, "nopass");
      assertEquals(s(1), nopass[SecPasswdV3.F_ALLOW_NOCHECK]);
      assertEquals(s(1), nopass[SecPasswdV3.F_ALLOW_ADMCHG]);
      assertNull(nopass[SecPasswdV3.F_ACCOUNT_ACTIVE]);

      Object[] bob = row(rows, "bob");
      assertEquals(s(1), bob[SecPasswdV3.F_IS_BLOWFISH]);
      assertEquals(s(1), bob[SecPasswdV3.F_PASS_SAME_AS_UNAME]);

      Object[] carol = row(rows, "carol");
      assertEquals("SSHA256", carol[SecPasswdV3.F_ENC_TYPE]);
      assertEquals(Arrays.asList(s(0), s(0), s(0)), Arrays.asList(carol[SecPasswdV3.F_IS_MD5],
            carol[SecPasswdV3.F_IS_BLOWFISH], carol[SecPasswdV3.F_IS_DES]));

      row(rows, "HCVXA0030W An invalid entry was found in the file /etc/security/passwd for the user carol."
            + " The unrecognized entry is: this line is not an attribute.");
   }

   @Test
   public void addsLdapUsersNotKnownLocally() throws Exception {
      write(PASSWD, PASSWD_TEXT);
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
      config.setSchema(null);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName("127.0.0.1"), 0, null));
      config.addAdditionalBindCredentials("cn=admin", "secret");
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
      server.add("dn: ou=People,dc=example,dc=com", "objectClass: organizationalUnit", "ou: People");
      server.add("dn: uid=root,ou=People,dc=example,dc=com", "objectClass: posixAccount", "uid: root",
            "userPassword: {crypt}xxxxxxxxxxxxx");
      server.add("dn: uid=ldapuser,ou=People,dc=example,dc=com", "objectClass: posixAccount",
            "uid: ldapuser", "userPassword: {CRYPT}$1$saltsalt$p/RBKRtnt0A/TupVNWHEj1", "shadowLastChange: 16000");
      server.startListening();
      try {
         write(LDAP_CFG, "# AIX LDAP client\nldapservers:127.0.0.1,ldap2.example.com\nldapport:"
               + server.getListenPort() + "\nbinddn:cn=admin\nbindpwd:secret\n"
               + "userbasedn:ou=People,dc=example,dc=com\n");
         Vector rows = rows(execute(new String[] { "2" }));
         assertEquals(9, rows.size());
         assertEquals(s(0), row(rows, "root")[SecPasswdV3.F_USER_TYPE]);
         Object[] ldapUser = row(rows, "ldapuser");
         assertEquals(s(1), ldapUser[SecPasswdV3.F_USER_TYPE]);
         assertEquals("MD5", ldapUser[SecPasswdV3.F_ENC_TYPE]);
         assertEquals(s(1), ldapUser[SecPasswdV3.F_IS_MD5]);
         assertEquals(new Timestamp(16001L * 24 * 60 * 60 * 1000), ldapUser[SecPasswdV3.F_LAST_UPDATE]);
      } finally {
         server.shutDown(true);
      }
      // the directory does not answer, then there is no client configuration: local rows only
      assertEquals(8, rows(execute(new String[] { "2" })).size());
      LDAP_CFG.delete();
      assertEquals(8, rows(execute(new String[] { "2" })).size());
   }

   @Test
   public void refusesWrongProcessLdapInfo() throws Exception {
      write(PASSWD, PASSWD_TEXT);
      String[][] wrong = { { "1" }, { "x" } };
      String[] ids = { "HCVHC0030E", "HCVHC0009E" };
      for (int i = 0; i < wrong.length; i++) {
         Message[] messages = execute(wrong[i]);
         assertEquals(1, messages.length);
         assertNull(messages[0].getTableName());
         assertTrue(messages[0].getText(), messages[0].getText().startsWith(ids[i]));
      }
   }

   @Test
   public void missingPasswdFileGivesAnError() {
      Message[] messages = execute(null);
      assertEquals(1, messages.length);
      assertEquals("HCVHC0003E The /etc/security/passwd does not exist.", messages[0].getText());
   }

   @Test
   public void describesItselfToTheHost() {
      SecPasswdV3 collector = new SecPasswdV3();
      assertEquals(Arrays.asList("PROCESS_LDAP_INFO"), collector.getParameters());
      assertEquals(1, collector.getTables().length);
      assertEquals(13, collector.getTables()[0].getColumns().size());
      assertTrue(collector.getDescription().indexOf("PROCESS_LDAP_INFO") != -1);
   }
}
