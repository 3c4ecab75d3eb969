/*
 * Runs the Browser MIDlet in the emulator through Phone and checks start-up, settings, exit and
 * the timer. All tests share one running MIDlet and its statics, so tests that change settings
 * restore them in finally, and those that exit or alter controller state call Phone.restart.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

public class BrowserTest {
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start();
   }

   // chooses the main screen's Exit command, as the user does
   private static void chooseExit() throws Exception {
      Form form = (Form)Phone.current();
      // Displayable's command list is reached by reflection; the first command is the Exit the
      // controller adds.
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      Command exit = (Command)((Vector)commands.invoke(form)).elementAt(0);
      assertEquals(Command.EXIT, exit.getCommandType());
      // Goes through the emulator's display access, so the listener is called as a key press would
      // call it.
      MIDletBridge.getMIDletAccess(Browser.instance).getDisplayAccess().commandAction(exit, form);
   }

   /**
    * Timer.schedule throws IllegalStateException once the timer is cancelled, so scheduling an
    * empty task shows whether it still runs.
    */
   private static boolean timerRuns(Controller controller) {
      try {
         controller.timer.schedule(new TimerTask() {
            public void run() {
            }
         }, 0L);
         return true;
      } catch (IllegalStateException cancelled) {
         return false;
      }
   }

   @Test
   public void startShowsSavedHistoryAndSurvivesPause() throws Exception {
      // Saved before the restart so the new controller's constructor reads it back.
      Engine.saveRecord("h1", "http://a/\nhttp://b/\n");
      Phone.restart();
      Form form = (Form)Phone.current();
      assertEquals("Browser", form.getTitle());
      assertEquals("http://a/\nhttp://b/\n", Controller.history);
      assertEquals(2, form.size());
      // Each item keeps its line's '\n'.
      assertEquals("http://b/\n", ((StringItem)form.get(1)).getText());
      assertTrue(timerRuns(Browser.controller));

      Controller controller = Browser.controller;
      MIDletAccess access = MIDletBridge.getMIDletAccess(Browser.instance);
      // Pausing and resuming must keep the same controller and screen rather than building new
      // ones.
      access.pauseApp();
      access.startApp();
      assertSame(controller, Browser.controller);
      assertSame(form, Phone.current());
   }

   @Test
   public void settingsFlagsMakePluginCacheAndEngineSettings() throws Exception {
      // Cloned so the defaults can be put back whatever the assertions do.
      String[] defaults = (String[])Service.values.clone();
      try {
         Browser.plugin = null;
         Browser.cache = null;
         // The test expects index 3 to control the plugin, 4 the cache, 5 the read timeout in
         // seconds (7 gives 7000 ms) and 7 the kept timer.
         Service.values[3] = "0";
         Service.values[4] = "0";
         Service.values[5] = "7";
         Service.values[7] = "1";
         Browser.instance.loadSettings();
         assertNull(Browser.plugin);
         assertNull(Browser.cache);
         assertTrue(Engine.keepTimer);
         assertEquals(7000, Engine.readTimeout);

         Service.values[3] = "1";
         Service.values[4] = "1";
         Service.values[7] = "0";
         Browser.instance.loadSettings();
         assertNotNull(Browser.plugin);
         assertNotNull(Browser.cache);
         assertFalse(Engine.keepTimer);
      } finally {
         Service.values = defaults;
         Browser.instance.loadSettings();
      }
   }

   @Test
   public void exitStopsSavesAndCancelsTimerUnlessKept() throws Exception {
      Controller controller = Browser.controller;
      Engine engine = new Engine();
      controller.attach(engine);
      // Seeds the cache and history so exit can be seen to clear one and save the other.
      Browser.cache.put("http://a/", new ExposedByteStream());
      Controller.history = "http://c/\n";
      // Exit is expected to disable the engine, empty the cache, save history to record "h1" and
      // cancel the timer.
      chooseExit();
      assertFalse(engine.enabled);
      assertTrue(Browser.cache.isEmpty());
      assertEquals("http://c/\n", Engine.loadRecord("h1"));
      assertFalse(timerRuns(controller));

      // The restart reads back the history saved on exit: one line, one item.
      Phone.restart();
      assertEquals("http://c/\n", Controller.history);
      assertEquals(1, ((Form)Phone.current()).size());

      // With setting 7 on, the timer survives exit, so the test cancels it by hand before
      // restarting.
      Service.values[7] = "1";
      Browser.instance.loadSettings();
      controller = Browser.controller;
      chooseExit();
      assertTrue(timerRuns(controller));
      controller.timer.cancel();
      Phone.restart();
   }

   @Test
   public void onlyTheNewestTimerTaskIsCurrent() throws Exception {
      Engine engine = new Engine();
      ResponseStream waiting = new ResponseStream();
      waiting.engine = engine;
      waiting.buffer = new byte[1];
      waiting.readLength = 1;
      Engine.requestRead(waiting);
      // Moves the start back 60 seconds, past any timeout the settings give.
      Engine.readStarted -= 60000L;

      PeriodicTask stale = new PeriodicTask(Browser.controller);
      PeriodicTask current = new PeriodicTask(Browser.controller);
      // The test expects the task made first to be stale, so its run leaves the read alone while
      // the newer task's run times it out.
      stale.run();
      assertFalse(waiting.done);
      current.run();
      assertTrue(waiting.done);
      assertTrue(waiting.timedOut);
      Phone.restart();
   }
}
