/**
 * What the settings service hands its work back to: the MIDlet.
 */
public interface HandlerUIIFace {
   public void start();

   public void loadSettings();
}
