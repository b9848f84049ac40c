/*
 * Drains a character stream on its own thread, line by line. Each static factory sets the fields
 * and starts the thread at once. Lines go to a given stream (with an optional prefix), are thrown
 * away, or are kept in memory. Output kept in memory is read with regurgitate, which joins the
 * thread first.
 */
package any.common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;

public class StreamSucker extends Thread {

   private Reader streamToEat;

   private OutputStream outStream;

   private String linePrefix;

   /**
    * Instances come only from the static factories, which set the fields before start.
    */
   private StreamSucker() {

   }

   public static void eatErrorStream(Process p) throws IOException {
      // Sends the process's error output to System.err, with "exeErr: " before each line.
      StreamSucker.eat(new InputFixableStreamReader(p.getErrorStream()), System.err, "exeErr: ");
   }

   public static void eatErrorStream(Process p, String prefix) throws IOException {
      StreamSucker.eat(new InputFixableStreamReader(p.getErrorStream()), System.err, prefix);
   }

   public static void eat(Reader mystreamToEat) {
      // With no output stream every line is read and dropped, which still empties the source.
      StreamSucker ss = new StreamSucker();
      ss.streamToEat = mystreamToEat;
      ss.linePrefix = null;
      ss.start();
   }

   public static void eat(Reader mystreamToEat, PrintStream outStream) {
      StreamSucker ss = new StreamSucker();
      ss.streamToEat = mystreamToEat;
      ss.outStream = outStream;
      ss.linePrefix = null;
      ss.start();
   }

   public static void eat(Reader mystreamToEat, PrintStream outStream, String linePrefix) {
      StreamSucker ss = new StreamSucker();
      ss.streamToEat = mystreamToEat;
      ss.outStream = outStream;
      ss.linePrefix = linePrefix;
      ss.start();
   }

   public void run() {
      PrintStream printStream = null;
      // A non-PrintStream target, such as the buffer from eatAndHold, is wrapped so println can be
      // used.
      if (outStream instanceof PrintStream) {
         printStream = (PrintStream) outStream;
      } else if (outStream != null) {
         printStream = new PrintStream(outStream);
      }
      try {
         BufferedReader buffReader = new BufferedReader(streamToEat);
         String line = null;
         while ((line = buffReader.readLine()) != null) {
            if (outStream != null) {
               if (linePrefix != null) {
                  // println adds the platform line separator, so line endings in the output may
                  // differ from the source.
                  printStream.println(linePrefix + line);
               } else {
                  printStream.println(line);
               }
            }
         }
         if (outStream != null) {
            outStream.flush();
         }
      } catch (IOException ioe) {
         // read errors end the consumption silently
      }
   }

   public static StreamSucker eatAndHold(InputStream is) throws IOException {
      return eatAndHold(new InputFixableStreamReader(is));
   }

   /**
    * Returns the running thread so the caller can collect the text later.
    */
   public static StreamSucker eatAndHold(Reader mystreamToEat) {
      StreamSucker ss = new StreamSucker();
      ss.streamToEat = mystreamToEat;
      ss.outStream = new ByteArrayOutputStream();
      ss.linePrefix = null;
      ss.start();
      return ss;
   }

   public String regurgitate() {
      try {
         // If interrupted, waiting stops and the text buffered so far is returned.
         join();
      } catch (InterruptedException e) {
      }
      if (outStream instanceof ByteArrayOutputStream) {
         try {
            outStream.flush();
         } catch (IOException e) {
            e.printStackTrace();
         }
         // The bytes are decoded with the platform default charset.
         return outStream.toString();
      } else {
         throw new RuntimeException("Not buffered processing");
      }
   }

   public InputStream regurgitateStream() {
      // The text is re-encoded with the platform default charset.
      return new ByteArrayInputStream(regurgitate().getBytes());
   }

}
