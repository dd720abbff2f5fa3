package hashing;

/**
 * Hash helpers shared by value types.
 */
public final class HashUtils {
  private HashUtils() {
  }

  /** One step of a field-by-field hash: (hash + hash of value, 0 for null) * multiplier. */
  public static int addHash(Object value, int hash, int multiplier) {
    return (hash + (value == null ? 0 : value.hashCode())) * multiplier;
  }
}
