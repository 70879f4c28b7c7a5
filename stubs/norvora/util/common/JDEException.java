// Stand-in for the platform's JDEException, the base of the errors of its client framework
// and of its application server calls.
package norvora.util.common;

/** An error raised by the platform or by a call to its application server. */
public class JDEException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public JDEException(final String message) {
    super(message);
  }
}
