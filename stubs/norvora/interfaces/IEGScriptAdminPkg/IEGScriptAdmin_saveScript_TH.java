// Stand-in for the application server's saveScript call: the scripts are kept in memory for
// the life of the web app, by name and by the type and version attributes of their root.
package norvora.interfaces.IEGScriptAdminPkg;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import norvora.interfaces.ServerCall;
import norvora.util.common.JDEException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Saves a script: in 0 overwrite, 1 script name, 2 script XML. */
public class IEGScriptAdmin_saveScript_TH extends ServerCall {

  // The saved scripts, by the key of their name, type and version
  static final Map<String, String> kScripts = new ConcurrentHashMap<String, String>();

  @Override
  public void callServer() throws JDEException {
    Document script = parse(getFieldValue(2));
    assignInternalIds(script);
    Element root = script.getDocumentElement();
    String key = key(getFieldValue(1), root.getAttribute("type"), root.getAttribute("version"));
    if (kScripts.containsKey(key) && !"true".equals(getFieldValue(0))) {
      throw new JDEException("The script " + getFieldValue(1) + " exists already.");
    }
    kScripts.put(key, toXML(script));
  }

  static String key(final String name, final String type, final String version) {
    return name + "|" + Objects.toString(type, "") + "|" + Objects.toString(version, "");
  }

  // Gives each element that lacks one an internal-id, above those the script holds
  static void assignInternalIds(final Document script) {
    NodeList elements = script.getElementsByTagName("*");
    long next = 1;
    for (int i = 0; i < elements.getLength(); i++) {
      Element element = (Element) elements.item(i);
      if (element.hasAttribute("internal-id")) {
        next = Math.max(next, Long.parseLong(element.getAttribute("internal-id")) + 1);
      }
    }
    for (int i = 0; i < elements.getLength(); i++) {
      Element element = (Element) elements.item(i);
      if (!element.hasAttribute("internal-id")) {
        element.setAttribute("internal-id", String.valueOf(next++));
      }
    }
  }
}
