import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystem;

import static org.junit.Assert.assertEquals;

/**
 * Test helper: starts the Browser MIDlet once in MicroEmulator's headless host, in this
 * JVM, with its JSR-75 file system rooted in a temporary folder ("file:///root/...").
 */
final class Phone {
   static File files;

   static synchronized void start() throws Exception {
      // A non-null Browser.instance means the MIDlet already runs, so later calls return at once.
      if(Browser.instance != null) {
         return;
      }

      // nanoTime gives each JVM run a new folder.
      files = new File(System.getProperty("java.io.tmpdir"), "browser-fs-" + System.nanoTime());
      new File(files, "root/dir").mkdirs();
      // Record stores are kept in memory, so they last across restarts within this JVM.
      Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "Browser"});
      Map parameters = new HashMap();
      parameters.put("fsRoot", files.getPath() + "/");
      new FileSystem().registerImplementation(parameters);
      current();
   }

   // a new start of the program, as a phone gives it: fresh statics, the same record stores
   static void restart() throws InterruptedException {
      // The JVM keeps static fields, so they are cleared by hand before the MIDlet starts again.
      Browser.service = null;
      Browser.controller = null;
      Controller.history = "";
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      current();
   }

   static Displayable current() throws InterruptedException {
      // Waits up to 100 × 20 ms = 2 seconds for a screen, and may return null.
      for(int i = 0; i < 100 && Browser.display.getCurrent() == null; ++i) {
         Thread.sleep(20L);
      }

      return Browser.display.getCurrent();
   }

   static void assertAlert(String title, String text) throws InterruptedException {
      Alert alert = (Alert)current();
      assertEquals(title, alert.getTitle());
      assertEquals(text, alert.getString());
   }
}
