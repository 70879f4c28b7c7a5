// Stand-in for the platform's MessageLocalizer.
package norvora.util.common.message;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Finds the text of a packed message in its catalog, a properties bundle. */
public class MessageLocalizer {

  private final ClassLoader loader;

  /**
   * @param loader the class loader that the catalogs are loaded with
   */
  protected MessageLocalizer(final ClassLoader loader) {
    this.loader = loader;
  }

  /**
   * @param packedMessage the message to localize
   * @param locale the locale of the text
   * @return the message holding its text, its arguments not yet put in
   * @throws MessageException when the catalog or the message is unknown
   */
  public PackedMessage localizeMessage(final PackedMessage packedMessage, final Locale locale)
    throws MessageException {
    try {
      ResourceBundle catalog = ResourceBundle.getBundle(packedMessage.getCatalog(), locale, loader);
      return new PackedMessage(packedMessage, catalog.getString(packedMessage.getMessageID()));
    } catch (MissingResourceException e) {
      throw new MessageException(e.getMessage());
    }
  }
}
