/**
 * A download and the controller that reports on it.
 */
public final class Session {
   public Controller client;
   public int id;
   public byte[] data;
   /**
    * Cleared once the save of data has been tried, even when it fails.
    */
   public boolean pending;
}
