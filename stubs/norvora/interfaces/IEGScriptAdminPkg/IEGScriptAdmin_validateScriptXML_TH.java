// Stand-in for the application server's validateScriptXML call. It holds none of the product's
// schemas, so the schema name is not used: it checks that the XML is well formed, that no id
// is used twice, and reports each page without content as an informational.
package norvora.interfaces.IEGScriptAdminPkg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import norvora.interfaces.ServerCall;
import norvora.util.common.JDEException;
import norvora.util.common.message.PackedMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates a script: in 1 script id, 3 schema name, 5 script XML; out lists 4 the ids,
 * 0 the internal ids and 2 the messages of the errors, 6 the packed informationals.
 */
public class IEGScriptAdmin_validateScriptXML_TH extends ServerCall {

  // The catalog of the validation messages
  private static final String kCatalog = "norvora.interfaces.IEGScriptAdminPkg.IEGScriptValidationMessages";

  @Override
  public void callServer() throws JDEException {
    List<String> ids = new ArrayList<String>();
    List<Long> internalIds = new ArrayList<Long>();
    List<String> messages = new ArrayList<String>();
    List<String> informationals = new ArrayList<String>();
    ResourceBundle catalog = ResourceBundle.getBundle(kCatalog);
    Document script = null;
    try {
      script = parse(getFieldValue(5));
    } catch (JDEException e) {
      ids.add("");
      internalIds.add(0L);
      messages.add(MessageFormat.format(catalog.getString("MALFORMED"), e.getMessage()));
    }
    if (script != null) {
      IEGScriptAdmin_saveScript_TH.assignInternalIds(script);
      Set<String> usedIds = new HashSet<String>();
      NodeList elements = script.getElementsByTagName("*");
      for (int i = 0; i < elements.getLength(); i++) {
        Element element = (Element) elements.item(i);
        String id = element.getAttribute("id");
        String internalId = element.getAttribute("internal-id");
        if (id.length() != 0 && !usedIds.add(id)) {
          ids.add(id);
          internalIds.add(Long.valueOf(internalId));
          messages.add(MessageFormat.format(catalog.getString("DUPLICATE_ID"), id));
        }
        if (element.getTagName().equals("page") && element.getElementsByTagName("*").getLength() == 0) {
          informationals.add(PackedMessage.pack(kCatalog, "EMPTY_PAGE", id, internalId));
        }
      }
    }
    setList(4, ids);
    setList(0, internalIds);
    setList(2, messages);
    setList(6, informationals);
  }
}
