/*
 * Adapts an Engine-driven transfer to InputStream. Each read hands its target buffer to
 * Engine.requestRead, then alternates engine.process with Engine.waitOn until the buffer field is
 * cleared, and returns readLength. Completion, cancellation and error state are kept in public
 * fields shared with the Engine.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResponseStream extends InputStream {
   public boolean timedOut;
   public Engine engine;
   public int statusFlags;
   public boolean done;
   public boolean cancelled;
   private byte[] singleByte = new byte[1];
   public int errorCode;
   public byte[] buffer;
   public int readOffset;
   public int readLength;
   public int readCount;

   public final int read() throws IOException {
      // The single-byte read goes through the block read and is masked to the range 0–255.
      this.read(this.singleByte, 0, 1);
      return this.singleByte[0] & 255;
   }

   public final int read(byte[] buffer, int offset, int length) throws IOException {
      this.readOffset = offset;
      this.readLength = length;
      this.buffer = buffer;
      Engine.requestRead(this);

      // the buffer is cleared once the read has been served
      while(!this.done || this.buffer == null) {
         if(this.buffer == null) {
            return this.readLength;
         }

         this.engine.process(this);
         Engine.waitOn(this, 1000);
      }

      throw new IOException();
   }

   public final void close() {
      this.engine.sendCommand(this.statusFlags, 6);
   }

   public final void markDone(boolean close) {
      this.done = true;
      if(close) {
         this.close();
      }

   }

   public final void abort() {
      this.close();
      this.errorCode = 32;
      Engine.stop(true);
   }

   public final void wake() {
      this.engine.wakeUp();
   }

   public final int getStatusFlags() {
      int flags = this.errorCode;
      if(Engine.connected) {
         // Bit 16 marks a live connection. For example, errorCode 32 after abort while connected
         // gives 48.
         flags |= 16;
      }

      return flags;
   }

   public final String getErrorMessage() {
      return this.timedOut?"Timeout":this.engine.errorMessage;
   }

   public final boolean isEnabled() {
      return this.engine.enabled;
   }
}
