/*
 * Loads numbered classpath resources as trimmed UTF-8 lines, looks up UI texts by number, starts
 * tasks on new threads and closes streams or connections, ignoring failures. getString reads the
 * texts resource through readLines once and scans the cached lines on each call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connection;

/**
 * Helpers: numbered resources, the UI texts, background work and quiet closing.
 */
public final class Util {
   // the UI texts resource, "number=text" a line
   private static final int TEXTS = 2;
   private static String[] texts = null;

   public static void runInBackground(Runnable task) {
      new Thread(task).start();
   }

   public static DataInputStream openStream(int resource) {
      return new DataInputStream(Util.class.getResourceAsStream("/" + resource));
   }

   // the lines of a numbered text resource
   public static String[] readLines(int resource) {
      Vector lines = new Vector();
      DataInputStream in = openStream(resource);
      // An IOException ends reading, and the lines gathered so far are returned.
      try {
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         StringBuffer line = new StringBuffer();
         int c;
         while((c = reader.read()) != -1) {
            if(c == '\n') {
               // Trimming also drops a carriage return, so CRLF files give the same lines.
               lines.addElement(line.toString().trim());
               line.setLength(0);
            } else {
               line.append((char)c);
            }
         }

         // Keeps a final line that has no newline; a trailing newline adds no empty entry.
         if(line.length() > 0) {
            lines.addElement(line.toString().trim());
         }
      } catch (IOException e) {
      } finally {
         closeQuietly(in);
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static synchronized String getString(int id) {
      if(texts == null) {
         texts = readLines(TEXTS);
      }

      String prefix = id + "=";
      for(int i = 0; i < texts.length; ++i) {
         // For id 7, the line "7=Exit" yields "Exit"; the first match wins, and "" is returned
         // when none matches.
         if(texts[i].startsWith(prefix)) {
            return texts[i].substring(prefix.length());
         }
      }

      return "";
   }

   /**
    * Objects of any other type are left alone.
    */
   public static void closeQuietly(Object o) {
      try {
         if(o instanceof Connection) {
            ((Connection)o).close();
         } else if(o instanceof InputStream) {
            ((InputStream)o).close();
         } else if(o instanceof OutputStream) {
            ((OutputStream)o).close();
         }
      } catch (IOException e) {
      }
   }
}
