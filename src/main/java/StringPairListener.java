/**
 * Callback that receives a pair of strings in one call.
 */
public interface StringPairListener {
   public void process(String first, String second);
}
