/*
 * Runs one background job, chosen by the constructor through mode. Mode 2 re-sets a TextBox's
 * text, 1 sends an overlay to a retry session, -1 stores session data and reports the file name,
 * and the default 0 attaches an Engine and loads the URL.
 */
import javax.microedition.lcdui.TextBox;

public final class UrlTask extends Thread {
   private Engine engine = null;
   public Session retrySession;
   public Session session;
   public TextBox textBox;
   public int mode = 0;
   public String url;

   public final void run() {
      if(this.mode == 2) {
         this.textBox.setString(this.textBox.getString());
      } else if(this.mode == 1) {
         this.retrySession.client.send("overlay:" + Util.getString(60), this.retrySession.id, "s=0");
      } else if(this.mode == -1) {
         // The overlay is sent only when storing succeeds, but pending is cleared either way.
         if(Browser.controller.storage.store(this.url, this.session.data)) {
            // file name after the last '/'
            String name = this.url.substring(this.url.lastIndexOf('/') + 1);
            this.session.client.send("overlay:" + Util.getString(60), this.session.id, "s=1&u=" + name);
         }

         this.session.pending = false;
      } else {
         Browser.controller.attach(this.engine);
         Browser.controller.storage.load(this.url);
      }

   }

   public UrlTask(Engine engine, String url) {
      this.engine = engine;
      this.url = url;
   }

   public UrlTask(Session session, String url) {
      this.mode = -1;
      this.session = session;
      this.url = url;
   }

   public UrlTask(Session session) {
      this.mode = 1;
      this.retrySession = session;
   }

   public UrlTask(TextBox textBox) {
      this.mode = 2;
      this.textBox = textBox;
   }
}
