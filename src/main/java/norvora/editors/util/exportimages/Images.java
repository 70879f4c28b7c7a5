package norvora.editors.util.exportimages;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import norvora.editors.util.exception.EditorException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The images uploaded in a session, each as
 * <code>&lt;image name="Person"&gt;Base64 of the PNG&lt;/image&gt;</code>.
 */
public class Images implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Images are kept as the uploaded text and parsed only by extractAll, so a malformed upload is
   * refused there.
   */
  private final List<String> uploaded = new ArrayList<String>();

  /**
   * Keeps an uploaded image.
   *
   * @param xml the image element
   */
  public synchronized void add(final String xml) {
    uploaded.add(xml);
  }

  /**
   * @return the uploaded images as diagrams
   * @throws EditorException when an image element is malformed
   */
  public synchronized List<DiagramInfo> extractAll() throws EditorException {
    List<DiagramInfo> diagrams = new ArrayList<DiagramInfo>();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Any image document with a DOCTYPE is refused.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // One malformed image refuses the whole call. The diagrams keep the upload order.
      for (String xml : uploaded) {
        Element image = factory.newDocumentBuilder()
          .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        diagrams.add(new DiagramInfo(image.getAttribute("name"), Base64.decodeBase64(image.getTextContent())));
      }
    } catch (ParserConfigurationException e) {
      throw new EditorException(-200503, e);
    } catch (SAXException e) {
      throw new EditorException(-200531, e.getMessage());
    } catch (IOException e) {
      throw new EditorException(-200531, e.getMessage());
    }
    return diagrams;
  }

  /** Drops the uploaded images. */
  public synchronized void destroy() {
    // extractAll leaves the list as it is; only this empties it.
    uploaded.clear();
  }
}
