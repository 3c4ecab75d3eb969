/*
 * Writes downloads to files and loads a URL's bytes into the engine attached to the controller.
 * store replaces a file's contents with the given bytes and reports success. load appends the URL
 * to the history, takes the bytes from Browser.cache when present, or else reads the whole
 * connection and caches it. It then hands the bytes to the engine or records the error, and wakes
 * the engine's waiting reader either way. While the connection is open it is published in
 * Engine.connection and Engine.connected, so Engine.stop can close it.
 */
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Saves downloads to files and loads URLs into the attached engine.
 */
public final class Storage {
   public final boolean store(String url, byte[] data) {
      FileConnection file = null;
      OutputStream out = null;
      try {
         file = (FileConnection)Connector.open(url, Connector.READ_WRITE);
         if(file.exists()) {
            // Truncating first keeps no tail of longer old contents: "old and longer" overwritten
            // with "saved" leaves just "saved".
            file.truncate(0L);
         } else {
            file.create();
         }

         out = file.openOutputStream();
         out.write(data);
         // The finally block still closes both the stream and the file after this return.
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         Util.closeQuietly(out);
         Util.closeQuietly(file);
      }
   }

   public final void load(String url) {
      Engine engine = Browser.controller.engine;
      // Appended before loading, so URLs that fail to load are recorded too.
      Controller.history = Controller.history + url + "\n";
      Cache cache = Browser.cache;
      // With no cache, every call reads the connection again.
      ExposedByteStream loaded = cache == null ? null : (ExposedByteStream)cache.get(url);
      if(loaded == null) {
         InputConnection connection = null;
         InputStream in = null;
         try {
            connection = (InputConnection)Connector.open(url, Connector.READ);
            // Published for Engine.stop and the stream's status while the read runs.
            Engine.connection = connection;
            Engine.connected = true;
            in = connection.openInputStream();
            loaded = new ExposedByteStream();
            byte[] chunk = new byte[1024];
            int count;
            // Reads until end of stream in 1024-byte chunks, growing the stream as needed.
            while((count = in.read(chunk)) != -1) {
               loaded.write(chunk, 0, count);
            }

            if(cache != null) {
               cache.put(url, loaded);
            }
         } catch (Exception e) {
            // The engine's earlier data stays in place, but errorMessage now makes process fail
            // every read.
            loaded = null;
            engine.errorMessage = e.toString();
         } finally {
            Util.closeQuietly(in);
            Util.closeQuietly(connection);
            Engine.connection = null;
            Engine.connected = false;
         }
      }

      if(loaded != null) {
         // A successful load clears any earlier error and restarts reading from the first byte,
         // which matters when cached bytes are replayed.
         engine.errorMessage = null;
         engine.position = 0;
         engine.data = loaded;
      }

      // Wakes a reader that blocked before any data arrived.
      engine.wakeUp();
   }
}
