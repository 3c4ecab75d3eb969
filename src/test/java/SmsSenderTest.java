/*
 * Sends through SmsSender and reads back the messages the emulator's sms Connection records in
 * Connection.sent, then checks the alert the program shows afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.TextMessage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SmsSenderTest {
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start();
   }

   // sends in the background, as the program does, and waits for the alert that follows
   private static void send(String number, String text) throws InterruptedException {
      Displayable before = Phone.current();
      new SmsSender(number, text).startSending();
      // Waits at most 100 times 20 ms, 2 seconds, for the screen to change.
      for(int i = 0; i < 100 && Phone.current() == before; ++i) {
         Thread.sleep(20L);
      }
   }

   @Test
   public void sendsDigitsOnlyNumberAndShowsSent() throws Exception {
      int count = Connection.sent.size();
      send("+1 (555) 010-99", "hello");
      Phone.assertAlert("SMS", "Sent");
      assertEquals(count + 1, Connection.sent.size());
      TextMessage message = (TextMessage)Connection.sent.lastElement();
      // Spaces, brackets and dashes are dropped while the plus stays: "+1 (555) 010-99" becomes
      // "+155501099".
      assertEquals("sms://+155501099", message.getAddress());
      assertEquals("hello", message.getPayloadText());
   }

   @Test
   public void numberWithoutDigitsFails() throws Exception {
      int count = Connection.sent.size();
      // A number with no digits fails before anything is recorded.
      send("abc", "hello");
      Phone.assertAlert("SMS", "Failed");
      assertEquals(count, Connection.sent.size());
   }
}
