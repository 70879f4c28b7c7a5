// Stand-in for the platform client framework's ClientException.
package norvora.util.client;

import norvora.util.common.JDEException;

/** An error raised on the client side of a call to the application server. */
public class ClientException extends JDEException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public ClientException(final String message) {
    super(message);
  }
}
