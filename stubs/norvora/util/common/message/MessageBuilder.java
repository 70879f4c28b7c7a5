// Stand-in for the platform's MessageBuilder.
package norvora.util.common.message;

import java.text.MessageFormat;

/** Puts the arguments of a localized message into its text. */
public class MessageBuilder {

  /**
   * @param localizedMessage a message holding its localized text
   * @return the message whose text holds its arguments
   */
  public PackedMessage substituteArguments(final PackedMessage localizedMessage) {
    return new PackedMessage(localizedMessage,
      MessageFormat.format(localizedMessage.getMessage(), (Object[]) localizedMessage.getArguments()));
  }
}
