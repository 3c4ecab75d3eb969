/*
 * Extends ByteArrayOutputStream so callers can reach the backing array directly and set the byte
 * count.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {
   public final byte[] getBuffer() {
      return this.buf;
   }

   public final void setCount(int count) {
      this.count = count;
   }

   public ExposedByteStream(int size) {
      super(size);
   }

   public ExposedByteStream() {
   }
}
