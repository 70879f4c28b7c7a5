// Stand-in for the platform's CustomMessageLocalizer.
package norvora.util.common.message;

/** A MessageLocalizer whose catalogs are loaded with the given class loader. */
public class CustomMessageLocalizer extends MessageLocalizer {

  /**
   * @param loader the class loader that the catalogs are loaded with
   */
  public CustomMessageLocalizer(final ClassLoader loader) {
    super(loader);
  }
}
