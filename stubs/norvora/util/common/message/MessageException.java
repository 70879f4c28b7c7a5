// Stand-in for the platform's MessageException.
package norvora.util.common.message;

import norvora.util.common.JDEException;

/** An error in reading, localizing or building a message. */
public class MessageException extends JDEException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public MessageException(final String message) {
    super(message);
  }
}
