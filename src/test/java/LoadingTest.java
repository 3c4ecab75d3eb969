import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadingTest {
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start();
   }

   private static ResponseStream streamOn(Engine engine) {
      ResponseStream stream = new ResponseStream();
      stream.engine = engine;
      return stream;
   }

   private static byte[] readAll(ResponseStream stream) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A 3-byte chunk makes every test read the stream in several calls until read returns -1.
      byte[] chunk = new byte[3];
      int count;
      while((count = stream.read(chunk, 0, chunk.length)) != -1) {
         out.write(chunk, 0, count);
      }

      return out.toByteArray();
   }

   // reads the whole stream on a new thread into read[0], which stays null when the read fails
   private static Thread readInBackground(final ResponseStream stream, final byte[][] read) {
      // A read on an engine with nothing loaded blocks, so it runs on its own thread while the
      // test loads.
      Thread reader = new Thread() {
         public void run() {
            try {
               read[0] = readAll(stream);
            } catch (IOException e) {
            }
         }
      };
      reader.start();
      return reader;
   }

   private static File file(String name, String text) throws IOException {
      File file = new File(Phone.files, "root/dir/" + name);
      Files.write(file.toPath(), text.getBytes("UTF-8"));
      return file;
   }

   private static Session session(byte[] data) {
      Session session = new Session();
      session.client = Browser.controller;
      session.data = data;
      session.pending = true;
      return session;
   }

   @Test
   public void savingWritesTheFileAndReportsItsName() throws Exception {
      // The old file is longer than the new data, so the check also shows truncation.
      file("name.txt", "old and longer");
      Session session = session("saved".getBytes("UTF-8"));
      new UrlTask(session, "file:///root/dir/name.txt").run();
      assertEquals("saved", new String(Files.readAllBytes(new File(Phone.files, "root/dir/name.txt").toPath()), "UTF-8"));
      Phone.assertAlert("Save file", "name.txt");
      assertFalse(session.pending);

      Displayable before = Phone.current();
      session = session(new byte[1]);
      // The root does not exist, so the save fails; the test expects no new alert and the session
      // no longer pending.
      new UrlTask(session, "file:///noroot/dir/x.txt").run();
      assertSame(before, Phone.current());
      assertFalse(session.pending);
   }

   @Test
   public void retryReportsFailure() throws Exception {
      // With no data, the task shows the "Failed" alert.
      new UrlTask(session(null)).run();
      Phone.assertAlert("Save file", "Failed");
   }

   @Test
   public void openingReadsFileIntoWaitingEngineAndCaches() throws Exception {
      File page = file("page.html", "<p>hello</p>");
      final Engine engine = new Engine();
      byte[][] read = new byte[1][];
      Browser.controller.attach(engine);
      Thread reader = readInBackground(streamOn(engine), read);
      // After 200 ms the reader still has nothing, which shows it is waiting; the load that
      // follows must wake it.
      Thread.sleep(200L);
      assertNull(read[0]);
      new UrlTask(engine, "file:///root/dir/page.html").run();
      reader.join(5000L);
      assertEquals("<p>hello</p>", new String(read[0], "UTF-8"));
      assertTrue(Controller.history.endsWith("file:///root/dir/page.html\n"));

      // With the file deleted, the second engine can only get the bytes from the cache.
      page.delete();
      Engine again = new Engine();
      new UrlTask(again, "file:///root/dir/page.html").run();
      assertEquals("<p>hello</p>", new String(readAll(streamOn(again)), "UTF-8"));
      // Emptied so later tests read their URLs again.
      Browser.cache.release();
      assertTrue(Browser.cache.isEmpty());
   }

   @Test
   public void openingReadsHttpWhileConnected() throws Exception {
      final boolean[] connected = new boolean[1];
      // Port 0 lets the system pick a free port.
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", new HttpHandler() {
         public void handle(HttpExchange exchange) throws IOException {
            // Recorded while the response is being served, that is, while the connection is open.
            connected[0] = Engine.connected;
            byte[] body = "from http".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
         }
      });
      server.start();
      try {
         Engine engine = new Engine();
         new UrlTask(engine, "http://localhost:" + server.getAddress().getPort() + "/x").run();
         assertEquals("from http", new String(readAll(streamOn(engine)), "UTF-8"));
         assertTrue(connected[0]);
         // The flag is reset once load finishes.
         assertFalse(Engine.connected);
      } finally {
         server.stop(0);
      }
   }

   @Test
   public void unopenableUrlFailsTheReadWithItsMessageUntilALoadSucceeds() throws Exception {
      Engine engine = new Engine();
      // The missing file fails the load and sets errorMessage, and the read then throws an
      // IOException carrying that message.
      new UrlTask(engine, "file:///root/dir/missing.html").run();
      assertNotNull(engine.errorMessage);
      ResponseStream stream = streamOn(engine);
      try {
         readAll(stream);
         fail();
      } catch (IOException expected) {
         assertEquals(engine.errorMessage, stream.getErrorMessage());
      }

      file("found.html", "found");
      // A successful load on the same engine clears the error and serves its bytes.
      new UrlTask(engine, "file:///root/dir/found.html").run();
      assertEquals("found", new String(readAll(streamOn(engine)), "UTF-8"));
   }

   @Test
   public void textBoxRefreshKeepsItsText() {
      TextBox box = new TextBox("t", "kept", 20, TextField.ANY);
      new UrlTask(box).run();
      assertEquals("kept", box.getString());
   }

   @Test
   public void closeAbortAndStatusFlags() throws Exception {
      file("flags.txt", "abc");
      Engine engine = new Engine();
      new UrlTask(engine, "file:///root/dir/flags.txt").run();
      ResponseStream stream = streamOn(engine);
      assertTrue(stream.isEnabled());
      Engine.connected = true;
      // Flag 16 follows Engine.connected.
      assertEquals(16, stream.getStatusFlags() & 16);
      Engine.connected = false;
      assertEquals(0, stream.getStatusFlags());

      // Closing empties the engine's data, so the next read finds nothing and blocks.
      stream.close();
      assertNull(engine.data);

      Thread reader = readInBackground(stream, new byte[1][]);
      Thread.sleep(100L);
      // Abort must end the blocked read; the stream then reports status 32 and is no longer
      // enabled.
      stream.abort();
      reader.join(3000L);
      assertFalse(reader.isAlive());
      assertEquals(32, stream.getStatusFlags());
      assertFalse(stream.isEnabled());
   }

   @Test
   public void readThatWaitsTooLongTimesOut() throws Exception {
      // A 1-second timeout; the read on an empty engine is never served, so a timer tick ends it
      // with "Timeout".
      Service.values[5] = "1";
      Browser.instance.loadSettings();
      try {
         ResponseStream stream = streamOn(new Engine());
         readAll(stream);
         fail();
      } catch (IOException expected) {
         assertEquals("Timeout", Engine.reading.getErrorMessage());
      } finally {
         // Puts a 30-second timeout back for the other tests.
         Service.values[5] = "30";
         Browser.instance.loadSettings();
      }
   }
}
