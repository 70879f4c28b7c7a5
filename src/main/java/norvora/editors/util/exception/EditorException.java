package norvora.editors.util.exception;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The EditorException is raised by the IEG and CER editors' server side. It
 * is made from a code whose text is read from the EditorException catalog
 * beside this class.
 */
public class EditorException extends Exception {

  private static final long serialVersionUID = 1L;

  // The catalog holding the text of each code
  private static final ResourceBundle kCatalog =
    ResourceBundle.getBundle(EditorException.class.getName());

  private final int code;

  private final Object argument;

  /**
   * Creates an exception for the given code.
   *
   * @param code the code of the error
   */
  public EditorException(final int code) {
    this(code, null, null);
  }

  /**
   * Creates an exception for the given code, caused by another.
   *
   * @param code the code of the error
   * @param cause what caused it
   */
  public EditorException(final int code, final Throwable cause) {
    this(code, null, cause);
  }

  /**
   * Creates an exception for the given code, its text taking an argument.
   *
   * @param code the code of the error
   * @param argument the value put in the text of the code
   */
  public EditorException(final int code, final Object argument) {
    this(code, argument, null);
  }

  private EditorException(final int code, final Object argument, final Throwable cause) {
    super(cause);
    this.code = code;
    this.argument = argument;
  }

  /**
   * Gives the text of the code from the catalog, with the argument put in.
   *
   * @return the text of the exception
   */
  @Override
  public String getMessage() {
    return MessageFormat.format(kCatalog.getString(String.valueOf(code)), argument);
  }
}
