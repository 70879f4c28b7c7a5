// Stand-in for the platform client framework's ClientMessageBuilder.
package norvora.util.client.message;

import norvora.util.common.message.MessageBuilder;

/** The MessageBuilder of the client. */
public class ClientMessageBuilder extends MessageBuilder {
}
