/*
 * Runs the application lifecycle. startApp creates the Service once, start builds a Controller
 * only on the first call that is not a resume, and destroyApp stops the Engine and saves history.
 * Shared components live in static fields, and loadSettings turns stored setting values into
 * feature flags that switch on Plugin and Cache.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet implements HandlerUIIFace {
   private boolean paused;
   public static Browser instance = null;
   private static boolean initialized = false;
   public static boolean destroying = false;
   public static Controller controller = null;
   public static Display display = null;
   public static Service service = null;
   public static String[] strings = new String[2];
   public static boolean[] featureFlags = null;
   public static Cache cache = null;
   public static Plugin plugin = null;
   public static boolean running = true;

   public void destroyApp(boolean unconditional) {
      destroying = true;
      if(controller != null) {
         if(Engine.connected) {
            Engine.connectionState = -1;
         }

         Engine.stop(true);
         if(cache != null) {
            cache.release();
         }

         Engine.saveRecord("h1", Controller.history);
         if(!Engine.keepTimer) {
            controller.timer.cancel();
         }
      }

      // Resetting this lets a later start() build a fresh Controller.
      initialized = false;
   }

   public void start() {
      instance = this;
      display = Display.getDisplay(this);
      // A resume after pauseApp only clears the flag and keeps the existing Controller.
      if(this.paused) {
         this.paused = false;
      } else {
         if(initialized) {
            return;
         }

         initialized = true;
         new Controller();
      }

   }

   public static void exitApp() {
      instance.destroyApp(false);
      instance.notifyDestroyed();
   }

   public void pauseApp() {
      this.paused = true;
   }

   public void startApp() {
      if(service == null) {
         service = new Service(this);
      }

   }

   public void loadSettings() {
      // positions of the feature switches in the settings values
      int[] indices = new int[]{3, 4, 7, 8, 9, 10, 11, 12, 13, 14};
      if(featureFlags == null) {
         featureFlags = new boolean[indices.length];
      }

      for(int i = 0; i < featureFlags.length; ++i) {
         // A flag is true only when the setting at the matching index parses to 1. For example,
         // values[3] = "1" sets featureFlags[0]. A non-numeric value throws NumberFormatException.
         featureFlags[i] = Integer.parseInt(Service.values[indices[i]]) == 1;
      }

      if(controller != null) {
         Engine.applySettings();
      }

      // Plugin and Cache are created lazily and are kept even if their flags are later switched
      // off.
      if(featureFlags[0] && plugin == null) {
         plugin = new Plugin();
      }

      if(featureFlags[1] && cache == null) {
         cache = new Cache();
      }

   }
}
