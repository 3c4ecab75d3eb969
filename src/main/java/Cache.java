import java.util.Hashtable;

/**
 * The page cache: the data loaded from each URL, by URL.
 */
public final class Cache extends Hashtable {
   public final void release() {
      this.clear();
   }
}
