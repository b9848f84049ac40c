package unix.utils;

import any.common.Logger;

import com.ibm.jac.utils.JL;
import com.ibm.log.Level;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The FileSystem class represents the file system data for a particular file on a Unix system.
 */
public class FileSystem {

   // Constants for shell that df command is run in
   private static final String UNIX_SHELL = "/bin/sh";

   /**
    * Forces untranslated df output, so the header and column layout parsed below do not change
    * with the locale.
    */
   private static final String UNIX_LOCALE = "LANG=C";

   private static final String DF_LOCATION = "/bin/df";

   public static final int FILENAME = 0;

   public static final int FILESYSTEM = 1;

   public static final int MOUNT_POINT = 2;

   private static String fileProcessed = null;

   private static Logger log = Logger.getInstance();

   /**
    * Returns an array with the following data: [0] Name of the file [1] The file system [2] Mount point
    */
   public static Object[] getFSData(String filename, String osType) {

      Process p = null;
      BufferedReader fileIn = null;
      List unixCommand = null;
      Object[] fs = null;
      File finfo = null;
      // Static and overwritten by every call. It is only used in log messages for the file named
      // last.
      fileProcessed = filename;

      // if filename is null, return null fs structure
      if (filename == null || filename.equals("")) {
         return null;
      }

      try {
         finfo = new File(filename);

         // if File object is null or file does not exist, do not attempt to run df
         if (finfo == null || !finfo.exists()) {
            logMessage("HCVHC0011W", "com.ibm.jac.msg.CollectorMessages",
                  "File {0} does does not exist.", new Object[] { filename });
            log.info("File " + filename + " does not exist.");

            return null;
         }

         // Escape single quotes so the path stays one shell argument
         String quotedPath = finfo.getAbsolutePath().replace("'", "'\\''");

         // Format the parameters for the exec call to df command
         String[] command = { UNIX_SHELL, "-c", UNIX_LOCALE + " " + DF_LOCATION + " '"
               + quotedPath + "'" };
         log.info("Run command: " + Arrays.asList(command).toString());
         p = Runtime.getRuntime().exec(command, null);

         // Run "LANG=C /bin/df <filename>"
         fileIn = new BufferedReader(new InputStreamReader(p.getInputStream()));

         // Read in the output from df command
         String line = "";
         unixCommand = new ArrayList();
         // All output is read to end of stream before waitFor(), so df cannot stall on a full
         // pipe.
         while ((line = fileIn.readLine()) != null) {
            unixCommand.add(line);
         }

         log.info("Command output: " + unixCommand.toString());

         // Check for problems
         if (unixCommand.size() == 0) {
            return null;
         }

         // We need to construct a string from the output if there were
         // line breaks in the output of df
         line = "";
         int startLine = 0;

         // For AIX and LINUX, skip the header information
         if (osType.equalsIgnoreCase("AIX") || osType.equalsIgnoreCase("LINUX")) {
            startLine = 1;
         }

         // Construct the string
         for (int i = startLine; i < unixCommand.size(); i++) {
            // The lines are joined with no separator, so a record that df wrapped onto two lines
            // becomes one string.
            line += unixCommand.get(i);
         }

         if (line.trim().length() == 0) {
            return null;
         }

         // Split the information into string pieces
         String[] fsInfo = parseFSInfo(line, osType);
         if (fsInfo != null) {
            fs = new Object[3];
            fs[FILENAME] = finfo.getAbsolutePath();
            fs[FILESYSTEM] = fsInfo[0];
            fs[MOUNT_POINT] = fsInfo[1];
         }

         // if df fails with some return code, log that fact in the logs
         int dfResult = p.waitFor();
         if (dfResult != 0) {

            logMessage("HCVUU0005W", "unix.utils.unixFileMessages",
                  "Unable to run the {0} command.", new Object[] { DF_LOCATION + " "
                        + fileProcessed });
         }

      } catch (Exception ex) {

         logMessage("HCVHC0006E", "com.ibm.jac.msg.CollectorMessages",
               "An error occurred running the {0} command.", new Object[] { DF_LOCATION + " "
                     + fileProcessed });

         ex.printStackTrace();

      } finally {
         // Clean up
         try {
            if (fileIn != null) {
               fileIn.close();
            }
            if (p != null) {
               // Runs on every path, including early returns, after the reader is closed.
               p.destroy();
            }
         } catch (Exception ice) {
         }
      }

      return fs;
   }

   /**
    * Returns {file system, mount point}. The mount point is taken as the text after the last " /".
    */
   private static String[] parseFSInfo(String line, String osType) {

      String[] fsInfo = new String[2];
      String rawLine = null;

      if (osType.equalsIgnoreCase("SUNOS") || osType.equalsIgnoreCase("HP-UX")) {

         // Var line should be of the format:
         // /mnt/var/tmp (server1:/var/tmp) : 3125764 blocks 409320 files
         rawLine = line.substring(0, line.lastIndexOf("):"));

         // Now it should be
         // /mnt/var/tmp (server1:/var/tmp
         fsInfo[0] = rawLine.substring(rawLine.lastIndexOf(" (")).trim();
         // Drops the "(" that remains after the trim.
         fsInfo[0] = fsInfo[0].substring(1);

         // Now it should be
         // server1:/var/tmp
         fsInfo[1] = rawLine.substring(0, rawLine.lastIndexOf(" ("));
         // Now it should be
         // /mnt/var/tmp
         // Should be done now

      } else {

         // Var line format should be:
         // /net/fileserver/export/data
         // fileserver.example:/export/data 3227924 1805311 1422613 56% 6088
         // 5%
         // /var/tmp/test1/date1.txt

         // Get the "/var/tmp/test1/date1.txt" part out first
         fsInfo[1] = line.substring(line.lastIndexOf(" /") + 1);

         // Ok, now get the
         // "/net/fileserver/export/data fileserver.example:/export/data 3227924 1805311 1422613 56% 6088 5%"
         // part of the line
         line = line.substring(0, line.lastIndexOf(" /"));

         // Split up the line of text by spaces
         StringTokenizer st = new StringTokenizer(line);

         // Loop through the tokens and get them
         List list = new ArrayList();

         while (st.hasMoreElements()) {
            list.add(st.nextToken());
         }

         // Removes the numeric columns that come after the file system name. For "/dev/sda1 1000
         // 400 600 40%", 5 tokens minus 4 leaves "/dev/sda1".
         int startFsIndex = list.size();

         int remnantsCount = 4;

         // Splitup fs info
         if (osType.equalsIgnoreCase("AIX")) {
            // AIX prints five columns here (blocks, free, %used, iused, %iused).
            remnantsCount = 5;
         }

         for (int i = 0; i < remnantsCount; i++) {
            startFsIndex--;
            list.remove(startFsIndex);
         }

         // There may be spaces in the file system portion of the output
         String fsName = "";
         for (int i = 0; i < list.size(); i++) {
            // The remaining tokens are joined again with single spaces, so a file system name that
            // contains spaces survives.
            fsName += " " + list.get(i).toString();
         }

         fsInfo[0] = fsName.trim();

      }

      log.info("fsInfo[0]=" + fsInfo[0]);
      log.info("fsInfo[1]=" + fsInfo[1]);

      return fsInfo;
   }

   /**
    * Log the warning message
    * 
    * @param messageId
    *           the Id for this message
    * @param resourceBundle
    *           the resource bundle identifier
    * @param defaultMessage
    *           the default message
    * @param args
    *           the arguements if they exist.
    */

   private static final void logMessage(String messageId, String resourceBundle,
         String defaultMessage, Object[] args) {
      // notify the user

      JL.message(Level.WARN, "unix.utils.FileSystem", null, messageId, resourceBundle, args);
   }

}
