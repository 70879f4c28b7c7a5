// Stand-in for the application server's readResourceByLocale call, reading the resources
// seeded from resources.xml beside it.
package norvora.interfaces.ResourceAdminPkg;

import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import norvora.interfaces.ServerCall;
import norvora.util.common.JDEException;
import norvora.util.type.Blob;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads a resource: in 4 name, 2 locale; raw out 10 a Blob of the content, none when unknown. */
public class ResourceAdmin_readResourceByLocale_TH extends ServerCall {

  @Override
  public void callServer() throws JDEException {
    NodeList resources = resources();
    for (int i = 0; i < resources.getLength(); i++) {
      Element resource = (Element) resources.item(i);
      if (resource.getAttribute("name").equals(getFieldValue(4))
        && resource.getAttribute("locale").equals(getFieldValue(2))) {
        setRawProperty(10, new Blob(resource.getTextContent().getBytes(StandardCharsets.ISO_8859_1)));
      }
    }
  }

  // The resource elements of the seed
  static NodeList resources() throws JDEException {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(ResourceAdmin_readResourceByLocale_TH.class.getResourceAsStream("resources.xml"))
        .getElementsByTagName("resource");
    } catch (Exception e) {
      throw new JDEException(e.getMessage());
    }
  }
}
