/**
 * Reads the default settings, then has the MIDlet start and apply them.
 */
public final class Service {
   // the default settings resource, one value a line
   private static final int SETTINGS = 3;
   public static String[] values = null;

   public Service(HandlerUIIFace handler) {
      values = Util.readLines(SETTINGS);
      handler.start();
      handler.loadSettings();
   }
}
