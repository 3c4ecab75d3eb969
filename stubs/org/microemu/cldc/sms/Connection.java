package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * STAND-IN for the phone's SMS service (a device), not MicroEmulator's own class.
 * MicroEmulator opens "sms://..." with this class; it must come before the
 * microemu-jsr-120 jar on the classpath. It sends nothing over the air: send()
 * records each message in {@link #sent} and prints it; an address with no number fails.
 */
public class Connection implements MessageConnection, ClosedConnection {
   // the messages sent, in order
   public static final Vector sent = new Vector();
   private String address;

   public javax.microedition.io.Connection open(String name) throws IOException {
      Connection connection = new Connection();
      connection.address = name;
      return connection;
   }

   public Message newMessage(String type) {
      return this.newMessage(type, this.address);
   }

   public Message newMessage(String type, String address) {
      Text message = new Text();
      message.address = address;
      return message;
   }

   public int numberOfSegments(Message message) {
      return 1;
   }

   public Message receive() throws IOException {
      throw new IOException("receiving is not supported");
   }

   public void send(Message message) throws IOException {
      String address = message.getAddress();
      if(address.length() <= "sms://".length()) {
         throw new IOException("no number in " + address);
      }

      sent.addElement(message);
      System.out.println("SMS to " + address + ": " + ((TextMessage)message).getPayloadText());
   }

   public void setMessageListener(MessageListener listener) {
   }

   public void close() {
   }

   public static final class Text implements TextMessage {
      private String address;
      private String text;
      private final Date timestamp = new Date();

      public String getAddress() {
         return this.address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public Date getTimestamp() {
         return this.timestamp;
      }

      public String getPayloadText() {
         return this.text;
      }

      public void setPayloadText(String text) {
         this.text = text;
      }
   }
}
