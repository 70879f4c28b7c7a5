// Stand-in for the base of the generated calls to the platform's application server: a call
// holds its fields by number, and callServer works on an in-memory store in this web app.
package norvora.interfaces;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import norvora.util.common.JDEException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** A call to the application server, its fields set and read by number. */
public abstract class ServerCall {

  private final Map<Integer, Object> fields = new HashMap<Integer, Object>();

  private final Map<Integer, Object[]> lists = new HashMap<Integer, Object[]>();

  /**
   * @param field the number of the field
   * @param value its value
   */
  public void setFieldValue(final int field, final String value) {
    fields.put(field, value);
  }

  /**
   * @param field the number of the field
   * @return its value
   */
  public String getFieldValue(final int field) {
    return (String) fields.get(field);
  }

  /**
   * @param field the number of the field
   * @return its value, of any type
   */
  public Object getRawProperty(final int field) {
    return fields.get(field);
  }

  /**
   * @param field the number of the list field
   * @return its values, of any type
   */
  public Object[] getRawProperties(final int field) {
    return lists.getOrDefault(field, new Object[0]);
  }

  /**
   * @param field the number of the list field
   * @return its values
   */
  public String[] getListField(final int field) {
    Object[] values = getRawProperties(field);
    return Arrays.copyOf(values, values.length, String[].class);
  }

  /**
   * Carries out the call.
   *
   * @throws JDEException when the server refuses the call
   */
  public abstract void callServer() throws JDEException;

  protected void setRawProperty(final int field, final Object value) {
    fields.put(field, value);
  }

  protected void setList(final int field, final List<?> values) {
    lists.put(field, values.toArray());
  }

  protected static Document parse(final String xml) throws JDEException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new JDEException(e.getMessage());
    }
  }

  protected static String toXML(final Document document) throws JDEException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      throw new JDEException(e.getMessage());
    }
  }
}
