// Stand-in for the platform's Blob type.
package norvora.util.type;

/** A block of bytes. */
public class Blob {

  private final byte[] bytes;

  /**
   * @param bytes the content
   */
  public Blob(final byte[] bytes) {
    this.bytes = bytes.clone();
  }

  /**
   * @return the number of bytes
   */
  public long length() {
    return bytes.length;
  }

  /**
   * @return a copy of the bytes
   */
  public byte[] copyBytes() {
    return bytes.clone();
  }
}
