// Stand-in for the platform's PackedMessage: a message packed as catalog|message id|arguments...
package norvora.util.common.message;

import java.util.Arrays;

/** A message of a catalog with its arguments, packed into one string. */
public class PackedMessage {

  private static final String kSeparator = "|";

  private final String[] parts;

  private final String message;

  /**
   * Reads a packed message.
   *
   * @param packed the catalog, the message id and the arguments, separated by '|'
   * @throws MessageException when the catalog or the message id is missing
   */
  public PackedMessage(final String packed) throws MessageException {
    parts = packed.split("\\" + kSeparator, -1);
    if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
      throw new MessageException("Malformed packed message: " + packed);
    }
    message = null;
  }

  PackedMessage(final PackedMessage packedMessage, final String message) {
    parts = packedMessage.parts;
    this.message = message;
  }

  /**
   * Packs a message.
   *
   * @param catalog the name of the catalog
   * @param messageID the id of the message in the catalog
   * @param arguments the arguments of the message
   * @return the packed message
   */
  public static String pack(final String catalog, final String messageID, final String... arguments) {
    return catalog + kSeparator + messageID
      + (arguments.length == 0 ? "" : kSeparator + String.join(kSeparator, arguments));
  }

  String getCatalog() {
    return parts[0];
  }

  String getMessageID() {
    return parts[1];
  }

  /**
   * @return the arguments of the message
   */
  public String[] getArguments() {
    return Arrays.copyOfRange(parts, 2, parts.length);
  }

  /**
   * @return the text of the message, once localized
   */
  public String getMessage() {
    return message;
  }
}
