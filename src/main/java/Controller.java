/*
 * Builds the main screen from the saved history, handles its Exit command and runs a repeating
 * timer that ends reads which have waited too long. The constructor reads record "h1", puts each
 * history line on the form, shows the form and schedules a PeriodicTask every second. Each tick
 * calls onTimer with the task's id; only the newest id acts, and it fails the read last requested
 * through Engine.requestRead once that read has waited past Engine.readTimeout. send turns
 * "overlay:" targets into alerts shown over the form.
 */
import java.util.Timer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The UI and the app's state: the main screen, the history, the timer and the storage.
 */
public final class Controller implements CommandListener {
   // the visited URLs, one a line
   public static String history = "";
   public final Storage storage = new Storage();
   public final Timer timer = new Timer();
   // the engine that storage.load loads into
   Engine engine = null;
   private int timerId = 0;
   private final Form form = new Form("Browser");

   public Controller() {
      // Set first so that code reading Browser.controller, such as Engine.stop and Storage.load,
      // finds this instance.
      Browser.controller = this;
      String saved = Engine.loadRecord("h1");
      if(saved != null) {
         history = saved;
      }

      int start = 0;
      int end;
      while((end = history.indexOf('\n', start)) != -1) {
         this.form.append(history.substring(start, end + 1));
         start = end + 1;
      }

      this.form.addCommand(new Command("Exit", Command.EXIT, 1));
      this.form.setCommandListener(this);
      Browser.display.setCurrent(this.form);
      // The first tick comes after one second, then one every second until the timer is cancelled.
      this.timer.schedule(new PeriodicTask(this), 1000L, 1000L);
   }

   // each task takes a new id: only the newest task is current
   static int getTimerId(Controller controller) {
      // Pre-increment, so the first task gets 1, and any older task's id stops matching timerId.
      return ++controller.timerId;
   }

   static void onTimer(Controller controller, int id) {
      if(id != controller.timerId) {
         return;
      }

      ResponseStream s = Engine.reading;
      // The read must still be pending: process sets buffer to null once it serves a read, and
      // done marks an ended one. With a 7000 ms timeout, a read requested 8000 ms ago is failed.
      if(s != null && s.buffer != null && !s.done && System.currentTimeMillis() - Engine.readStarted > Engine.readTimeout) {
         s.timedOut = true;
         // Marking the stream done alone would leave its reader blocked, so wake follows.
         s.markDone(false);
         s.wake();
      }

   }

   public final void showAlert(String title, String text) {
      // After the alert is dismissed, the display returns to the form.
      Browser.display.setCurrent(new Alert(title, text, null, AlertType.INFO), this.form);
   }

   public final void attach(Engine engine) {
      this.engine = engine;
   }

   public final void send(String target, int id, String params) {
      if(target.startsWith("overlay:")) {
         // Drops the 8 characters of "overlay:" to make the title. With params "s=1&u=name.txt"
         // the text is everything after the first "u=", here "name.txt"; any other params show
         // Util string 55.
         this.showAlert(target.substring(8), params.startsWith("s=1") ? params.substring(params.indexOf("u=") + 2) : Util.getString(55));
      }

   }

   public final void commandAction(Command c, Displayable d) {
      // Exit is the only command added, so any command ends the app.
      Browser.exitApp();
   }
}
