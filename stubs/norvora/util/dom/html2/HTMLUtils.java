// Stand-in for the platform's HTMLUtils.
package norvora.util.dom.html2;

import org.w3c.dom.Element;

/** Helpers for DOM documents. */
public final class HTMLUtils {

  private HTMLUtils() {
  }

  /**
   * @param element the element to add the text to
   * @param text the text to add
   */
  public static void appendText(final Element element, final String text) {
    element.appendChild(element.getOwnerDocument().createTextNode(text));
  }
}
