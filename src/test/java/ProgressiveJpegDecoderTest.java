/*
 * Checks ProgressiveJpegDecoder against javax.imageio on a generated gradient: a header-only
 * decode giving the size, full pixels at scale 0 and 1, a grayscale image, and data fed in pieces.
 * decode returns the packed size when asked for the header only, and otherwise the count of bytes
 * it left unread, which is 0 when all the data is used.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ProgressiveJpegDecoderTest {
   /**
    * Neither size is a multiple of 8 or 16, so the decoder must handle partial blocks at the right
    * and bottom edges.
    */
   private static final int WIDTH = 37;
   private static final int HEIGHT = 21;

   // a smooth gradient, written by javax.imageio as a baseline JPEG (4:2:0 in colour)
   private static byte[] jpeg(int type) throws Exception {
      BufferedImage image = new BufferedImage(WIDTH, HEIGHT, type);
      for(int y = 0; y < HEIGHT; ++y) {
         for(int x = 0; x < WIDTH; ++x) {
            // Red runs 40 to 112, green 60 to 120 and blue 200 down to 144, all within 0 to 255.
            image.setRGB(x, y, (40 + x * 2) << 16 | (60 + y * 3) << 8 | (200 - x - y));
         }
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "jpg", out);
      return out.toByteArray();
   }

   // decodes at the scale and checks every pixel against ImageIO's decode of the same bytes
   private static void assertDecodesLikeImageIO(int scale) throws Exception {
      byte[] data = jpeg(BufferedImage.TYPE_INT_RGB);
      BufferedImage expected = ImageIO.read(new ByteArrayInputStream(data));
      ProgressiveJpegDecoder decoder = new ProgressiveJpegDecoder();
      // A whole file leaves no bytes unread. At scale 1 the size halves by shifting: 37 by 21
      // gives 18 by 10.
      assertEquals(0, decoder.decode(data, 0, data.length, scale, false));
      assertEquals(WIDTH >> scale, decoder.stride);
      assertEquals(HEIGHT >> scale, decoder.height);
      for(int y = 0; y < decoder.height; ++y) {
         for(int x = 0; x < decoder.stride; ++x) {
            int got = decoder.pixels[y * decoder.stride + x];
            // Output pixel (x, y) at scale s is compared with source pixel (x << s, y << s); at
            // scale 1, (3, 2) is checked against (6, 4).
            int want = expected.getRGB(x << scale, y << scale);
            for(int shift = 0; shift < 24; shift += 8) {
               // Each channel may differ by up to 8, allowing for rounding differences between the
               // two decoders.
               assertEquals("pixel " + x + "," + y, want >> shift & 255, got >> shift & 255, 8.0);
            }
         }
      }
   }

   @Test
   public void headerOnlyGivesSize() throws Exception {
      ProgressiveJpegDecoder decoder = new ProgressiveJpegDecoder();
      byte[] data = jpeg(BufferedImage.TYPE_INT_RGB);
      // Width goes in the upper 16 bits and height in the lower: 37 << 16 | 21 is 2424853.
      assertEquals(WIDTH << 16 | HEIGHT, decoder.decode(data, 0, data.length, 0, true));
      // A header-only decode allocates no pixels.
      assertNull(decoder.pixels);
   }

   @Test
   public void decodesPixels() throws Exception {
      assertDecodesLikeImageIO(0);
   }

   @Test
   public void decodesAtHalfScale() throws Exception {
      assertDecodesLikeImageIO(1);
   }

   @Test
   public void grayscaleDecodesWithoutFailing() throws Exception {
      byte[] data = jpeg(BufferedImage.TYPE_BYTE_GRAY);
      assertEquals(0, new ProgressiveJpegDecoder().decode(data, 0, data.length, 1, false));
   }

   @Test
   public void piecesDecodeLikeTheWhole() throws Exception {
      byte[] data = jpeg(BufferedImage.TYPE_INT_RGB);
      ProgressiveJpegDecoder whole = new ProgressiveJpegDecoder();
      whole.decode(data, 0, data.length, 0, false);
      ProgressiveJpegDecoder pieces = new ProgressiveJpegDecoder();
      int start = 0;
      int end = 0;
      while(end < data.length) {
         // Each turn offers 50 more bytes. If decode leaves 10 of bytes 0 to 49 unread, start
         // becomes 40 and the next call gets bytes 40 to 99.
         end = Math.min(end + 50, data.length);
         // the unread bytes are given again, followed by more
         start = end - pieces.decode(data, start, end - start, 0, false);
      }

      assertArrayEquals(whole.pixels, pieces.pixels);
   }
}
