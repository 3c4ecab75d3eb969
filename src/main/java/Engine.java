/*
 * Holds the loading state, shared through statics: the open connection, the connected flag, the
 * read last requested with its start time, and the timeout. Each instance holds the bytes loaded
 * for it and a read position. A ResponseStream asks for bytes through requestRead, which records
 * the stream for the timer and calls process. process copies bytes from data at position into the
 * stream's buffer, reports end as -1, or fails the read after a failed load. Storage.load fills
 * data and calls wakeUp, which notifies threads waiting on the stream. stop closes the connection
 * and can end the current read. saveRecord and loadRecord keep one string as record 1 of a named
 * record store.
 */
import javax.microedition.io.Connection;
import javax.microedition.rms.RecordStore;

/**
 * The loading core: serves the reads of a ResponseStream from the data that
 * Controller.storage has loaded into this engine, and holds the loading state.
 */
public final class Engine {
   public static boolean connected = false;
   public static int connectionState = 0;
   public static boolean keepTimer = false;
   // the read timeout in milliseconds
   static int readTimeout = 0;
   // the connection that Storage.load has open
   static Connection connection = null;
   // the stream whose read was requested last, and when
   static ResponseStream reading = null;
   static long readStarted = 0L;
   public String errorMessage = null;
   public boolean enabled = true;
   ExposedByteStream data = null;
   int position = 0;
   private ResponseStream stream = null;

   public static void applySettings() {
      // Settings value 5 is in seconds: "30" gives 30000 ms. A value that is not a number makes
      // parseInt throw.
      keepTimer = Browser.featureFlags[2];
      readTimeout = Integer.parseInt(Service.values[5]) * 1000;
   }

   public static void saveRecord(String name, String text) {
      try {
         // Creates the store if it is missing. In a new store the first record gets id 1, so every
         // later save overwrites that same record.
         RecordStore store = RecordStore.openRecordStore(name, true);
         byte[] bytes = text.getBytes("UTF-8");
         if(store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }

         // Any failure is swallowed, so a failed save leaves no trace.
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   // the text that saveRecord stored, or null
   static String loadRecord(String name) {
      try {
         // Does not create the store, so a store never saved throws, and the method returns null,
         // as on a first start with no history.
         RecordStore store = RecordStore.openRecordStore(name, false);
         String text = new String(store.getRecord(1), "UTF-8");
         store.closeRecordStore();
         return text;
      } catch (Exception e) {
         return null;
      }
   }

   public static void stop(boolean endRead) {
      Util.closeQuietly(connection);
      connection = null;
      connected = false;
      Engine engine = Browser.controller.engine;
      if(engine != null) {
         // Marks the attached engine disabled whether or not a read is ended.
         engine.enabled = false;
         if(endRead && engine.stream != null) {
            // Fails the pending read and wakes its reader, so the thread does not stay blocked
            // after the connection is gone.
            engine.stream.markDone(false);
            engine.wakeUp();
         }
      }

   }

   public static void requestRead(ResponseStream s) {
      // Recorded so that onTimer can time the read out.
      reading = s;
      readStarted = System.currentTimeMillis();
      // wakeUp notifies this stream, so a reader that blocks here can be woken by a later load.
      s.engine.stream = s;
      s.engine.process(s);
   }

   public static void waitOn(Object o, int ms) {
      synchronized(o) {
         try {
            o.wait(ms);
         } catch (InterruptedException e) {
         }
      }

   }

   public final void process(ResponseStream s) {
      // After a failed load, every read fails until a load succeeds and clears errorMessage.
      if(this.errorMessage != null) {
         s.markDone(false);
         return;
      }

      ExposedByteStream loaded = this.data;
      // Nothing loaded yet: s.buffer stays set, so the read counts as pending both for a later
      // wakeUp and for the timeout.
      if(loaded == null) {
         return;
      }

      // Example: 12 bytes loaded, position 9, readLength 3 copies 3 bytes and moves position to
      // 12. The next call finds 0 left and reports -1 for end of data.
      int count = loaded.size() - this.position;
      if(count <= 0) {
         count = -1;
      } else {
         count = Math.min(count, s.readLength);
         System.arraycopy(loaded.getBuffer(), this.position, s.buffer, s.readOffset, count);
         this.position += count;
      }

      s.readLength = count;
      // A null buffer marks the read as served, so onTimer no longer times it out.
      s.buffer = null;
   }

   public final void sendCommand(int id, int command) {
      // 6: close
      if(command == 6) {
         // Command 6 drops the loaded bytes, so later reads find nothing until another load.
         this.data = null;
         this.wakeUp();
      }

   }

   public final void wakeUp() {
      ResponseStream s = this.stream;
      if(s != null) {
         // notifyAll needs the stream's monitor held, or it throws IllegalMonitorStateException.
         synchronized(s) {
            s.notifyAll();
         }
      }

   }
}
