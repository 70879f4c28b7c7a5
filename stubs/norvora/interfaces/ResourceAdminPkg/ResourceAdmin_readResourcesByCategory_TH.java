// Stand-in for the application server's readResourcesByCategory call, reading the resources
// seeded from resources.xml beside it.
package norvora.interfaces.ResourceAdminPkg;

import java.util.ArrayList;
import java.util.List;

import norvora.interfaces.ServerCall;
import norvora.util.common.JDEException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Lists the resources of a category: in 10 category; out lists 0 ids, 2 names, 7 descriptions. */
public class ResourceAdmin_readResourcesByCategory_TH extends ServerCall {

  @Override
  public void callServer() throws JDEException {
    List<String> ids = new ArrayList<String>();
    List<String> names = new ArrayList<String>();
    List<String> descriptions = new ArrayList<String>();
    NodeList resources = ResourceAdmin_readResourceByLocale_TH.resources();
    for (int i = 0; i < resources.getLength(); i++) {
      Element resource = (Element) resources.item(i);
      if (resource.getAttribute("category").equals(getFieldValue(10))) {
        ids.add(resource.getAttribute("id"));
        names.add(resource.getAttribute("name"));
        descriptions.add(resource.getAttribute("description"));
      }
    }
    setList(0, ids);
    setList(2, names);
    setList(7, descriptions);
  }
}
