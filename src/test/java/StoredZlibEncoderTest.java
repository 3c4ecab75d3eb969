/*
 * Checks that StoredZlibEncoder.compress output inflates back to exactly the input, both for 5
 * bytes and for 70000 bytes.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;
import org.junit.Test;

public class StoredZlibEncoderTest {
   @Test
   public void inflaterRestoresShortAndMultiBlockInput() throws Exception {
      byte[] data = new byte[70000];
      // A fixed seed keeps the random input the same on every run.
      new Random(7L).nextBytes(data);
      // one short stored block, then more than two blocks of 32000 bytes
      for(int length : new int[]{5, data.length}) {
         byte[] input = Arrays.copyOf(data, length);
         Inflater inflater = new Inflater();
         inflater.setInput(StoredZlibEncoder.compress(input));
         // One spare byte, so inflate returning exactly length shows that no extra output was
         // produced.
         byte[] restored = new byte[length + 1];
         assertEquals(length, inflater.inflate(restored));
         assertTrue(inflater.finished());
         assertArrayEquals(input, Arrays.copyOf(restored, length));
      }
   }
}
