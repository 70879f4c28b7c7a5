package norvora.ieg.editor.servlet;

import norvora.editors.fact.EditorOperationsFactory;
import norvora.editors.intf.EditorOperations;
import norvora.editors.util.exception.EditorException;
import norvora.editors.util.exportimages.DiagramInfo;
import norvora.editors.util.exportimages.ImageUtils;
import norvora.editors.util.exportimages.Images;
import norvora.ieg.player.IEGScriptCache;
import norvora.interfaces.IEGScriptAdminPkg.IEGScriptAdmin_exportScriptWithInternalIds_TH;
import norvora.interfaces.IEGScriptAdminPkg.IEGScriptAdmin_saveScript_TH;
import norvora.interfaces.IEGScriptAdminPkg.IEGScriptAdmin_validateScriptXML_TH;
import norvora.interfaces.ResourceAdminPkg.ResourceAdmin_readResourceByLocale_TH;
import norvora.interfaces.ResourceAdminPkg.ResourceAdmin_readResourcesByCategory_TH;
import norvora.omega3.codetable.CodeTable;
import norvora.omega3.codetable.CodeTableRepository;
import norvora.omega3.taglib.message.Omega3Messages;
import norvora.util.client.ClientException;
import norvora.util.client.application.CacheInvalidationHelper;
import norvora.util.client.message.ClientMessageBuilder;
import norvora.util.client.security.CSRFToken;
import norvora.util.common.JDEException;
import norvora.util.common.message.CustomMessageLocalizer;
import norvora.util.common.message.MessageBuilder;
import norvora.util.common.message.MessageException;
import norvora.util.common.message.MessageLocalizer;
import norvora.util.common.message.PackedMessage;
import norvora.util.dom.html2.HTMLUtils;
import norvora.util.type.Blob;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 
 * The IEGEditorCommands servlet is used to service all requests for operations
 * concerning the editing of IEG scripts and rule sets. 
 */

public class IEGEditorCommands extends HttpServlet {

  // The name of the request parameter holding the rule set name used when zipping the uploaded images
  private static final String kUploadImagesRuleSetNameRequestParameter = "rulesetName";

  // The name of the request parameter that stores the XML of an uploaded image
  private static final String kUploadImagesXMLRequestParameter = "xml";

  // The session attribute that the images send from the client are stored in 
  private static final String kImagesSessionAttribute = "images";

  private static final long serialVersionUID = 1L;

  // A message builder is needed in order to construct messages in the client 
  private static final MessageBuilder kPackedMessageBuilder = new ClientMessageBuilder();

  // A message localizer is needed for constructing messages in the client 
  private static final MessageLocalizer kPackedMessageLocalizer = new CustomMessageLocalizer(Omega3Messages.class.getClassLoader());

  /**
   * The server-side editor operations used for communicating with the
   * CER Editor functionality in the Client.
   */
  private static EditorOperations stEditorOperations = EditorOperationsFactory.getInstance();
  private static int stSessionTimeout;

  /**
   * Warning messages from script validation are always localized with this fixed locale. The
   * locale parameter a request sends is not used for them.
   */
  private Locale locale = new Locale("en");

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    // GET and POST are handled identically, including the token check in doPost.
    doPost(req, res);
  }

  /**
   * Decides which operation to perform based on the 'command' parameter
   * contained within the HTTP Servlet Request.
   * @param req the <code>HttpServletRequest</code> object that
   *          contains the request the client has made of the servlet
   * @param res the <code>HttpServletResponse</code> object that
   *          contains the response the servlet sends to the client
   * @throws ServletException
   *           if and error occurs during the processing of the request
   * @throws IOException
   *           if an input or output error is detected when the servlet
   *           handles the POST request
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    String command = req.getParameter("command");
    //Validate the CSRF Token
    if (!CSRFToken.validateToken(req.getParameter("syncToken"), req.getSession())) {
      throw new ServletException(new EditorException(-200530));
    }

    // A missing or empty command, and any name not listed below, ends in a ServletException. Names
    // are matched exactly, including case.
    if (command == null || command.length() == 0) {
      throw new ServletException(new EditorException(-200508));
    } else if (command.equals("sessionRefresh")) {
      doSessionRefresh(req, res);
    } else if (command.equals("loadScript")) {
      doLoadScript(req, res);
    } else if (command.equals("saveScript")) {
      doSaveScript(req, res);
    } else if (command.equals("validateScript")) {
      doValidateScript(req, res);
    } else if (command.equals("listImages")) {
      doListImages(res);
    } else if (command.equals("loadRuleSet")) {
      doLoadRuleSet(req, res);
    } else if (command.equals("loadInheritedAttributes")) {
      doLoadInheritedAttributes(req, res);
    } else if (command.equals("saveRuleSet")) {
      doSaveRuleSet(req, res);
    } else if (command.equals("listRuleSetsForName")) {
      doListRuleSetsForName(req, res);
    } else if (command.equals("validateRuleSet")) {
      doValidateRuleSet(req, res);
    } else if (command.equals("listAvailableRuleSets")) {
      doGetAvailableRuleSets(req, res);
    } else if (command.equals("saveAllRuleSets")) {
      doSaveAllRuleSets(req, res);
    } else if (command.equals("zipImages")) {
      doZipImages(req, res);
    } else if (command.equals("uploadImage")) {
      doUploadImage(req, res);
    } else if (command.equals("cancelImageUpload")) {
      doCancelImageUpload(req, res);
    } else if (command.equals("searchCodeTableNames")) {
      listAvailableCodetables(req, res);
    } else if (command.equals("searchCodeTableItems")) {
      listCodetableItems(req, res);
    } else {
      throw new ServletException(new EditorException(-200509, command));
    }
  }

  /**
   * Lists every resource of category "RS_IMG" as image elements with id, name and description
   * under an images root. Rows are indexed by the description list, so the name and ID lists must
   * be at least as long. Failures are only printed, so nothing may be written to the response.
   */
  private void doListImages(HttpServletResponse res) {

    try {
      // Set up the response to include all the
      // resources of type image
      ResourceAdmin_readResourcesByCategory_TH th = new ResourceAdmin_readResourcesByCategory_TH();
      th.setFieldValue(10,
        "RS_IMG");
      th.callServer();

      String[] descriptions = th.getListField(7);
      String[] names = th.getListField(2);
      String[] ids = th.getListField(0);

      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document doc = builder.newDocument();
      Element images = doc.createElement("images");
      doc.appendChild(images);

      for (int i = 0; i < descriptions.length; i++) {
        Element image = doc.createElement("image");
        Element id = doc.createElement("id");
        Element name = doc.createElement("name");
        Element desc = doc.createElement("description");
        HTMLUtils.appendText(id, ids[i]);
        HTMLUtils.appendText(name, names[i]);
        HTMLUtils.appendText(desc, descriptions[i]);

        images.appendChild(image);
        image.appendChild(id);
        image.appendChild(name);
        image.appendChild(desc);
      }

      String docText = convertXMLDocumentToString(doc);

      // Respond with the document text
      res.setContentType("text/html;charset=UTF-8");
      PrintWriter out = res.getWriter();

      if (docText != null) {
        out.print(docText);
      } else {
        out.print(new EditorException(-200523).getMessage());
      }

      out.close();

    } catch (ClientException e) {
      e.printStackTrace();
    } catch (JDEException e) {
      e.printStackTrace();
    } catch (TransformerConfigurationException e) {
      e.printStackTrace();
    } catch (TransformerException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    }

  }

  /**
   * Performs the load script command.
   *
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  private void doLoadScript(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
    String scriptID = request.getParameter("scriptID");
    String scriptType = request.getParameter("scriptType");
    String scriptVersion = request.getParameter("scriptVersion");
    String locale = request.getParameter("locale");

    String[] iegScriptDetails = loadScript(scriptID, scriptType, scriptVersion);
    String propertiesStr = null;
    // Failures while reading or converting the editor properties are only printed, so the script
    // is still returned, just without properties.
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document propsDoc = builder.newDocument();
      addProperties(propsDoc, locale, "IEG_Editor_Properties");
      // addProperties adds no properties element when the resource is missing or empty; in that
      // case nothing is appended after the script.
      propertiesStr = propsDoc.getElementsByTagName("properties").getLength() != 0
          ? convertXMLDocumentToString(propsDoc)
          : null;
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (TransformerConfigurationException e) {
      e.printStackTrace();
    } catch (TransformerException e) {
      e.printStackTrace();
    } catch (JDEException e) {
      e.printStackTrace();
    }

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (iegScriptDetails != null) {
      String resultData = getScriptDataXMLString(iegScriptDetails[1], propertiesStr);
      out.print(resultData);
    } else {
      out.print(new EditorException(-200524).getMessage());
    }
    out.close();
  }

  private String getScriptDataXMLString(String scriptXML, String propsXML) {
    StringBuffer data = new StringBuffer("<Data>");
    data.append(scriptXML);
    if (propsXML != null) {
      // The transformer writes an XML declaration at the top of the properties document. A
      // declaration may only open a document, so it is cut off before the properties are embedded
      // inside the Data element. For example, "<?xml ...?><properties>...</properties>" is
      // appended as "<properties>...</properties>". Only a declaration at the very start is
      // removed.
      data.append(propsXML.replaceFirst("^<\\?xml[^>]*\\?>", ""));
    }
    data.append("</Data>");
    return data.toString();
  }

  /**
   * Retrieves the specified script from the server.
   *
   * @param scriptID
   *          The unique identifier of the script to retrieve
   * @param scriptType
   * @param scriptVersion
   * @return The script details as returned from the server; the script XML
   *         is at index 1.
   * @throws ServletException
   *           If an error occurs whilst attempting to communicate with the
   *           server
   */
  private String[] loadScript(final String scriptID, final String scriptType, final String scriptVersion)
    throws ServletException {

    // Index 0 receives field 1 and index 1 receives the script XML from field 5. Callers only read
    // index 1.
    String[] iegScriptDetails = new String[2];

    try {
      IEGScriptAdmin_exportScriptWithInternalIds_TH th = new IEGScriptAdmin_exportScriptWithInternalIds_TH();
      th.setFieldValue(0, scriptID);
      th.setFieldValue(3, scriptType);
      th.setFieldValue(4, scriptVersion);
      th.callServer();
      iegScriptDetails[0] = th.getFieldValue(1);
      iegScriptDetails[1] = th.getFieldValue(5);
      return iegScriptDetails;
    }

    catch (ClientException ce) {
      throw createServletExceptionFromEditorException(new EditorException(-200501, ce));
    } catch (JDEException jdee) {
      throw createServletExceptionFromEditorException(new EditorException(-200502, jdee));
    } catch (Exception e) {
      throw createServletExceptionFromEditorException(new EditorException(-200503, e));
    }
  }

  /**
   * Adds properties to the server response.
   *
   * @param response
   *          The server response to add the properties to.
   * @param locale
   *          - the locale string used to obtain the properties.
   * @param propertiesName
   *          - the Resource name of the properties to get.
   *
   * @throws IOException
   * @throws JDEException
   */
  private void addProperties(final Document response, 
      final String locale, final String propertiesName) throws IOException,
      JDEException {

    ResourceAdmin_readResourceByLocale_TH th = new ResourceAdmin_readResourceByLocale_TH();
    th.setFieldValue(4, 
        propertiesName);
    th.setFieldValue(2, locale);

    th.callServer();
    Blob propsBlob = (Blob) th.getRawProperty(10);
    // A missing or empty resource leaves the document untouched. Callers detect this by the
    // absence of a properties element.
    if (propsBlob == null || propsBlob.length() == 0) {
      return;
    }
    //load the properties from the blob.
    Properties properties = new Properties();
    // Properties.load(InputStream) reads the bytes as ISO 8859-1, with Unicode escapes for other
    // characters.
    properties.load(new ByteArrayInputStream(propsBlob.copyBytes()));
    Enumeration<Object> keys = properties.keys();
    // add the properties to the response document.
    Element editorProperties = response.createElement("properties");
    Element docElement = response.getDocumentElement();
    // In a new document with no root, the properties element becomes the root. Otherwise it is
    // added as the last child of the existing root.
    if (docElement == null) {
      response.appendChild(editorProperties);
    } else {
      docElement.appendChild(editorProperties);
    }

    // Keys come out in hash table order, not in the order of the resource file.
    while (keys.hasMoreElements()) {
      Element property = response.createElement("property");
      String key = (String) keys.nextElement();
      property.setAttribute("key", key);
      property.setAttribute("value", properties.getProperty(key));
      editorProperties.appendChild(property);
    }

  }

  /**
   * Performs the save script command.
   *
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  private void doSaveScript(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {

    String iegScriptName = request.getParameter("scriptName");
    String scriptXML = request.getParameter("scriptXML");
    String overwrite = request.getParameter("overwrite");

    boolean writeSuccessful = saveScript(iegScriptName, scriptXML, overwrite);

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (writeSuccessful) {
      out.print(new EditorException(-200525).getMessage());
      // The script caches are cleared only after the save call has returned without an exception.
      IEGScriptCache.clearCacheNoJMS();
      CacheInvalidationHelper.invalidateAllNoJMS();
      out.close();

    } else {
      out.close();
      throw new ServletException(new EditorException(-200510));
    }
  }

  /**
   * Saves the given script to the server.
   *
   * @param iegScriptName
   *          The name of the script to save
   * @param xmlString
   *          An XML representation of the script to that the user wishes to
   *          save.
   * @param overwrite
   *          true if the server should overwrite the saved script if it
   *          already exists
   * @return true once the server call has completed
   * @throws ServletException
   *           If an error occurs whilst attempting to communicate with the
   *           server
   */
  private boolean saveScript(final String iegScriptName, final String xmlString, final String overwrite)
    throws ServletException {

    try {
      IEGScriptAdmin_saveScript_TH th = new IEGScriptAdmin_saveScript_TH();
      th.setFieldValue(1, iegScriptName);
      th.setFieldValue(2, xmlString);
      // The overwrite flag is passed on as the raw parameter text, and is null when the request
      // omits it.
      th.setFieldValue(0, overwrite);
      th.callServer();
      return true;
    }

    catch (ClientException ce) {
      throw createServletExceptionFromEditorException(new EditorException(-200501, ce));
    } catch (JDEException jdee) {
      throw createServletExceptionFromEditorException(new EditorException(-200502, jdee));
    } catch (Exception e) {
      throw createServletExceptionFromEditorException(new EditorException(-200503, e));
    }
  }

  /**
   * Executes the validate script command.
   *
   * @param req
   * @param res
   * @throws ServletException
   * @throws IOException
   */
  private void doValidateScript(final HttpServletRequest req, final HttpServletResponse res)
    throws ServletException, IOException {
    String scriptID = req.getParameter("scriptID");
    String schemaName = req.getParameter("schemaName");
    String scriptXML = req.getParameter("scriptXML");
    String returnXMLString = validateScript(scriptID, schemaName,
      scriptXML);

    res.setContentType("text/html;charset=UTF-8");
    PrintWriter out = res.getWriter();
    if (returnXMLString != null) {
      out.print(returnXMLString);
    } else {
      out.print(new EditorException(-200526).getMessage());
    }
    out.close();

  }

  /**
   * Sends a script down to the server to be validated there. The server
   * response is then transformed into the script validations XML structure
   * used by the Script Editor.
   *
   * @param scriptID
   *          The unique identifer of the script to validate.
   * @param schemaName
   * @param xmlString
   *          An XML representation of the script that should be
   *          validated.
   * @return A list of the validations as a stringified XML document.
   * @throws ServletException
   *           If an error occurs whilst attempting to communicate with the
   *           server
   */
  private String validateScript(final String scriptID, final String schemaName, final String xmlString)
    throws ServletException {

    try {

      IEGScriptAdmin_validateScriptXML_TH th = new IEGScriptAdmin_validateScriptXML_TH();
      th.setFieldValue(1, scriptID);
      th.setFieldValue(3, schemaName);
      th.setFieldValue(5, xmlString);
      th.callServer();

      String[] idArray = th.getListField(4);
      // Each raw internal ID is expected to be a Long. Any other type throws a ClassCastException,
      // which the generic catch below turns into -200503.
      Object[] internalIdObjects = th.getRawProperties(0);
      int numberInternalIds = internalIdObjects.length;
      Long[] internalIdArray = new Long[numberInternalIds];
      for (int i = 0; i < numberInternalIds; i++) {
        internalIdArray[i] = (Long) internalIdObjects[i];
      }
      String[] messageArray = th.getListField(2);
      String[] informationalArray = th.getListField(6);
      // This call rewrites informationalArray in place, replacing each packed message with its
      // localized text, so it has to run before buildValidationXML reads that array.
      String[] warningMsgIds = getWarningMessagesLocation(informationalArray);
      // The error arrays idArray, internalIdArray and messageArray are read with one shared index,
      // so they must be the same length. An empty informational array simply yields no
      // informational entries.
      Document returnXML = buildValidationXML(idArray, internalIdArray,
        messageArray, informationalArray, warningMsgIds);

      return convertXMLDocumentToString(returnXML);
    }

    catch (ClientException ce) {
      throw createServletExceptionFromEditorException(new EditorException(-200501, ce));
    } catch (JDEException jdee) {
      throw createServletExceptionFromEditorException(new EditorException(-200502, jdee));
    } catch (ParserConfigurationException pce) {
      throw createServletExceptionFromEditorException(new EditorException(-200511, pce));
    } catch (Exception e) {
      throw createServletExceptionFromEditorException(new EditorException(-200503, e));
    }
  }

  /**
   * Retrives the warning messages locations from the warning message strings
   * and replaces each packed message in the array with its localized text.
   *
   * @param informationalArray
   *          the array of warning message strings.
   *
   * @return the warningInternalIDs array containing the warning messages
   *         locations.
   * @throws MessageException
   */
  private String[] getWarningMessagesLocation(final String[] informationalArray)
    throws MessageException {
    String[] warningInternalIDs = new String[informationalArray.length];

    for (int i = 0; i < informationalArray.length; i++) {
      PackedMessage packedMessage = new PackedMessage(informationalArray[i]);
      // Argument 1 of each packed message holds the warning location. A message with fewer than
      // two arguments fails here with an ArrayIndexOutOfBoundsException.
      warningInternalIDs[i] = packedMessage.getArguments()[1];

      informationalArray[i] = kPackedMessageBuilder.substituteArguments(
        kPackedMessageLocalizer.localizeMessage(packedMessage, locale)).getMessage();
    }
    return warningInternalIDs;
  }

  /**
   * Transforms the given arrays of validation constituents into a Document
   * representing the XML structure of all the validations.
   *
   * @param idArray
   *          The array of the evidence IDs for script errors
   * @param internalIdArray
   *          The array of the internal IDs for script errors
   * @param messageArray
   *          The array of messages for script errors
   * @param informationalArray
   * @param warningMsgIDs :
   *           the warning messages locations.
   * @return A Document representation of all the validations for the
   *         script.
   */
  private Document buildValidationXML(final String[] idArray,
    final Long[] internalIdArray, final String[] messageArray,
    final String[] informationalArray, final String[] warningMsgIDs)
    throws ParserConfigurationException {
    DocumentBuilder builder =
      DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document validationsXMLDoc = builder.newDocument();
    Element validationList = validationsXMLDoc.createElement("validationList");

    // Errors are listed first, then informationals. With 2 errors and 1 informational the list
    // holds 3 validation elements, and the third is of type informational.
    int numberOfErrors = idArray.length;
    for (int i = 0; i < numberOfErrors; i++) {
      Element validation = validationsXMLDoc.createElement("validation");
      Element type = validationsXMLDoc.createElement("type");
      type.appendChild(validationsXMLDoc.createTextNode("error"));
      Element id = validationsXMLDoc.createElement("id");
      id.appendChild(validationsXMLDoc.createTextNode(idArray[i]));
      Element internalId = validationsXMLDoc.createElement("internal-id");
      internalId.appendChild(
        validationsXMLDoc.createTextNode(internalIdArray[i].toString()));
      Element message = validationsXMLDoc.createElement("message");
      message.appendChild(validationsXMLDoc.createTextNode(messageArray[i]));
      validation.appendChild(type);
      validation.appendChild(id);
      validation.appendChild(internalId);
      validation.appendChild(message);
      validationList.appendChild(validation);
    }

    int numberOfInformationals = informationalArray.length;
    for (int i = 0; i < numberOfInformationals; i++) {
      Element validation = validationsXMLDoc.createElement("validation");
      Element type = validationsXMLDoc.createElement("type");
      type.appendChild(validationsXMLDoc.createTextNode("informational"));
      Element id = validationsXMLDoc.createElement("id");
      // Informationals carry no evidence ID; their internal-id holds the warning location instead.
      id.appendChild(validationsXMLDoc.createTextNode(""));
      Element internalId = validationsXMLDoc.createElement("internal-id");

      // set warning message location
      internalId.appendChild(
        validationsXMLDoc.createTextNode(warningMsgIDs[i]));
      Element message = validationsXMLDoc.createElement("message");
      message.appendChild(
        validationsXMLDoc.createTextNode(informationalArray[i]));
      validation.appendChild(type);
      validation.appendChild(id);
      validation.appendChild(internalId);
      validation.appendChild(message);
      validationList.appendChild(validation);
    }

    // Empty input arrays still yield a document, with an empty validationList as its root.
    validationsXMLDoc.appendChild(validationList);
    return validationsXMLDoc;
  }

  /**
   * Serializes a DOM document with an identity transformer and default output settings, so the
   * text starts with an XML declaration. A new factory is created on every call.
   */
  private String convertXMLDocumentToString(final Document xmlDoc)
    throws TransformerConfigurationException, TransformerException {
    // Use a transformer to print the result as xml
    TransformerFactory transformerFactory =
      TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();

    Source src = new DOMSource(xmlDoc);
    StringWriter writer = new StringWriter();
    Result result = new StreamResult(writer);
    transformer.transform(src, result);

    return writer.toString();
  }

  /**
   * Retrieves the contents of the input fields for the rule set load
   * command from the HttpServletRequest, which has been sent by the browser,
   * and send them to the server to process. The returned document, with
   * codetable descriptions added, is submitted to the web browser.
   *
   * @param request
   *          The request sent by the web browser to this servlet which
   *          contains the data associated wih the rule set load command
   * @param response
   *          The response generated by the servlet, in this case it will
   *          contain the requested ruleset xml.
   **/
  private void doLoadRuleSet(final HttpServletRequest request, final HttpServletResponse response)
    throws IOException, ServletException {
    String returnXML = null;
    Document result = null;
    String ruleSetSnapShotID = request.getParameter("ruleSetSnapShotID");
    String ruleSetEditActionID = request.getParameter("ruleSetEditActionID");
    String versionNo = request.getParameter("versionNo");
    String updateAvailableRuleSets = request.getParameter("updateAvailableRuleSets");
    String loadRuleSetForNewTab = request.getParameter("loadRuleSetForNewTab");
    try {

      result = loadRuleSet(ruleSetSnapShotID, ruleSetEditActionID, versionNo,
        updateAvailableRuleSets);
      String locale = request.getParameter("locale");
      // Descriptions are added before serializing, so the returned XML carries them.
      getCodeTableDescriptions(result, locale);
      // The session timeout and the editor properties are added only when the rule set opens in a
      // new tab. The flag must be exactly "true".
      if (loadRuleSetForNewTab != null && loadRuleSetForNewTab.equals("true")) {
        stSessionTimeout = request.getSession().getMaxInactiveInterval();
        result.getDocumentElement().setAttribute("sessionTimeOut",
          String.valueOf(stSessionTimeout));
        addProperties(result, locale, "CER_Editor_Properties");
      }

      returnXML = convertXMLDocumentToString(result);
    }

    catch (EditorException e) {
      throw createServletExceptionFromEditorException(e);
    } catch (TransformerConfigurationException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200512, e));
    } catch (TransformerException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200512, e));
    } catch (JDEException e) {
      // A failure reading the editor properties is only printed. returnXML then stays null, so the
      // client gets the -200518 message and a ServletException follows.
      e.printStackTrace();
    }

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (returnXML != null) {
      out.print(returnXML);
      out.close();
    } else {
      out.println(new EditorException(-200518).getMessage());
      out.close();
      throw createServletExceptionFromEditorException(new EditorException(-200512));
    }

  }

  /**
   * Responds with a fixed message, indicating that the session is active.
   *
   * @param request
   * @param response
   * @throws IOException
   * @throws ServletException
   */
  private void doSessionRefresh(final HttpServletRequest request, final HttpServletResponse response)
    throws IOException, ServletException {

    // Any request that touches the session resets its inactivity timer, so a fixed reply is all
    // this command needs.
    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.print("Session restored");
    out.close();
  }

  /**
   * Retrieves the contents of the input fields for the load inherited
   * attributes command from the HttpServletRequest, which has been sent by
   * the browser, and send them to the server to process. The returned
   * document is submitted to the requesting browser.
   *
   * @param request
   *          The request sent by the web browser to this servlet which
   *          contains the parent class and rule set names
   * @param response
   *          The response generated by the servlet, in this case it will
   *          contain the inherited attributes as xml
   */
  private void doLoadInheritedAttributes(final HttpServletRequest request, final HttpServletResponse response)
    throws IOException, ServletException {
    String returnXML = null;
    Document result = null;

    String className = request.getParameter("parentClassName");
    String ruleSetName = request.getParameter("parentRuleSetName");

    try {
      result = stEditorOperations.loadInheritedAttributes(className,
        ruleSetName);

      returnXML = convertXMLDocumentToString(result);
    }

    catch (EditorException e) {
      throw createServletExceptionFromEditorException(e);
    } catch (TransformerConfigurationException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200515, e));
    } catch (TransformerException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200515, e));
    }

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (returnXML != null) {
      out.print(returnXML);
      out.close();
    } else {
      out.println(new EditorException(-200518).getMessage());
      out.close();
      throw createServletExceptionFromEditorException(new EditorException(-200515));
    }

  }

  private Document loadRuleSet(final String ruleSetSnapShotID, final String ruleSetEditActionID, final String versionNo,
    final String updateAvailableRuleSets)
    throws EditorException {
    return stEditorOperations.load(ruleSetSnapShotID, ruleSetEditActionID,
      versionNo, updateAvailableRuleSets);
  }

  /**
   * Retrieves the contents of the input fields for the rule set save command
   * from the HttpServletRequest, which has been sent by the browser, and
   * sends them to the EditorOperations to be processed. The result of the
   * save operation is then returned back in the form of HtttpServletResponse
   *
   * @param request
   *          The request sent by the web browser to this servlet which
   *          contains the data associated with the rule set save command
   * @param response
   *          The response generated by the servlet, in this case it will
   *          return the result of the save operation as xml.
   */

  private void doSaveRuleSet(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
    Document result = null;
    String returnXML = null;

    String versionNo = request.getParameter("versionNo");
    String ruleSetDefinition = request.getParameter("ruleSetDefinition"); // XML
                                                                          // Document
    String ruleSetSnapShotID = request.getParameter("ruleSetSnapShotID");
    String ruleSetEditActionID = request.getParameter("ruleSetEditActionID");

    try {

      result = saveRuleSet(ruleSetSnapShotID, ruleSetEditActionID,
        ruleSetDefinition, versionNo);

      returnXML = convertXMLDocumentToString(result);
    } catch (EditorException e) {
      throw createServletExceptionFromEditorException(e);
    } catch (TransformerConfigurationException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200513, e));
    } catch (TransformerException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200513, e));
    }

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (null != returnXML) {
      out.print(returnXML);
      out.close();
    } else {
      out.println(new EditorException(-200520).getMessage());
      out.close();
      throw createServletExceptionFromEditorException(new EditorException(-200513));
    }

  }

  /**
   * Stores an uploaded image in a collection of images held in the session,
   * so that it persists between requests until the images are zipped or the
   * upload is cancelled.
   *
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  private void doUploadImage(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
    HttpSession session = request.getSession();
    Images images = (Images) session.getAttribute(kImagesSessionAttribute);
    // The collection is created on the first upload. It stays in the session until doZipImages or
    // doCancelImageUpload removes it.
    if (images == null) {
      images = new Images();
      session.setAttribute(kImagesSessionAttribute, images);
    }
    String xml = request.getParameter(kUploadImagesXMLRequestParameter);
    // A missing or empty xml parameter stores nothing and writes no reply.
    if (xml != null && xml.length() != 0) {
      images.add(xml);
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.print("OK");
      out.flush();
      out.close();
    }
  }

  /**
   * Builds an HTML page and a zip file from all uploaded images and returns the zip as Base64
   * text. Without uploaded images nothing is written.
   */
  private void doZipImages(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
    HttpSession session = request.getSession();
    Images images = (Images) session.getAttribute(kImagesSessionAttribute);
    try {
      // Check if the user has uploaded any images
      if (images != null) {
        String rulesetName = request.getParameter(kUploadImagesRuleSetNameRequestParameter);
        if (rulesetName == null || rulesetName.length() == 0) {
          // A missing or empty rule set name falls back to "RuleSet".
          rulesetName = "RuleSet";
        }
        ImageUtils imageUtils = new ImageUtils(getServletContext());
        List<DiagramInfo> diagrams = images.extractAll();

        String html = imageUtils.getHTML(rulesetName, diagrams);
        File zipFile = imageUtils.createZipFile(rulesetName, diagrams, html);
        response.setContentType("text/html");
        ServletOutputStream sos = response.getOutputStream();

        // The zip is Base64 encoded because the response is declared as text.
        sos.write(Base64.encodeBase64(ImageUtils.toByteArray(zipFile)));
        sos.flush();
        sos.close();
      }
    } catch (Exception e) {
      throw new ServletException(e);
    } finally {
      // The images are discarded whether or not zipping succeeded, so after a failure the client
      // must upload them again.
      if (images != null) {
        images.destroy();
      }
      images = null;
      session.removeAttribute(kImagesSessionAttribute);
    }
  }

  private void doCancelImageUpload(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
    HttpSession session = request.getSession();
    Images images = (Images) session.getAttribute(kImagesSessionAttribute);
    if (images != null) {
      images.destroy();
      images = null;
      session.removeAttribute(kImagesSessionAttribute);
    }
    // The reply is OK even when there was nothing to cancel.
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    out.print("OK");
    out.flush();
    out.close();
  }

  private Document saveRuleSet(final String ruleSetSnapShotID, final String ruleSetEditActionID, final String ruleSetDefinition,
    final String versionNo)
    throws EditorException {
    return stEditorOperations.save(ruleSetSnapShotID,
      ruleSetEditActionID, ruleSetDefinition, versionNo);
  }

  private Document saveAllRuleSet(final String multipleRuleSetsToSave, final String updateAvailableRuleSets)
    throws EditorException {

    return stEditorOperations.saveAll(
      multipleRuleSetsToSave, updateAvailableRuleSets);

  }

  /**
   * Retrieves the contents of the input fields for the rule set list
   * versions for rule set name command from the HttpServletRequest, which
   * has been sent by the browser, and sends them to the EditorOperations to
   * be processed. The result of the list rule sets for given name operation
   * is then returned back in the form of HtttpServletResponse
   *
   * @param request
   *          The request sent by the web browser to this servlet which
   *          contains the data associated with the list rule set versions
   *          command
   * @param response
   *          The response generated by the servlet, in this case it will
   *          return the list of rule set data.
   */
  private void doListRuleSetsForName(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {

    String returnXML = null;
    String ruleSetName = request.getParameter("ruleSetName");
    Document result = null;

    try {

      result = listRuleSetsForName(ruleSetName);
      returnXML = convertXMLDocumentToString(result);

    }

    catch (EditorException e) {
      throw createServletExceptionFromEditorException(e);
    } catch (TransformerConfigurationException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200516, e));
    } catch (TransformerException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200516, e));
    }

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (returnXML != null) {
      out.print(returnXML);
      out.close();
    } else {
      out.println(new EditorException(-200519).getMessage());
      out.close();
      throw createServletExceptionFromEditorException(new EditorException(-200516));
    }

  }

  private Document listRuleSetsForName(final String ruleSetName)
    throws EditorException {
    return stEditorOperations.listAllVersionsForRuleSetName(ruleSetName);

  }

  /**
   * Retrieves the contents of the input fields for the rule set validate
   * command from the HttpServletRequest, which has been sent by the browser,
   * and sends them to the EditorOperations to be processed. The result of
   * the validate rule set operation is then returned back in the form of
   * HtttpServletResponse
   *
   * @param request
   *          The request sent by the web browser to this servlet which
   *          contains the data associated with the validate rule set
   *          command
   * @param response
   *          The response generated by the servlet, in this case it will
   *          contain an xml object cotaining the validation results.
   */
  private void doValidateRuleSet(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {

    Document validatedXMLDoc = null;
    String validatedXMLString = null;

    String ruleSetsValidationInputXML = request.getParameter("ruleSetsValidationInput");

    try {
      validatedXMLDoc = validateRuleSet(ruleSetsValidationInputXML);
      // A null validation result is reported as -200514 rather than written.
      if (validatedXMLDoc != null) {
        validatedXMLString = convertXMLDocumentToString(validatedXMLDoc);
      }

    } catch (EditorException e) {
      throw createServletExceptionFromEditorException(e);
    } catch (TransformerConfigurationException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200514, e));
    } catch (TransformerException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200514, e));
    }

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (null != validatedXMLString) {
      out.print(validatedXMLString);
    } else {
      out.close();
      throw createServletExceptionFromEditorException(new EditorException(-200514));
    }

  }

  /**
   * This method gets invoked when the send request contains a list all valid
   * ruleset names command. The available rule sets are retrieved from the
   * back-end and returned to the browser as xml.
   *
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */

  private void doGetAvailableRuleSets(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {

    String returnXML = null;
    Document result = null;

    try {
      result = getAvailableRuleSets();
      returnXML = convertXMLDocumentToString(result);
    }

    catch (EditorException e) {
      throw createServletExceptionFromEditorException(e);
    } catch (TransformerConfigurationException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200517, e));
    } catch (TransformerException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200517, e));
    }

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (returnXML != null) {
      out.print(returnXML);
    } else {
      out.println(new EditorException(-200517).getMessage());
      out.close();
      throw createServletExceptionFromEditorException(new EditorException(-200517));
    }

  }

  private void doSaveAllRuleSets(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {

    Document result = null;
    String returnXML = null;
    String multipleRuleSetsToSave = request.getParameter("multipleRuleSetsToSave");
    String updateAvailableRuleSets = request.getParameter("updateAvailableRuleSets");

    try {

      result = saveAllRuleSet(multipleRuleSetsToSave, updateAvailableRuleSets);
      returnXML = convertXMLDocumentToString(result);
    }

    catch (EditorException e) {
      throw createServletExceptionFromEditorException(e);
    } catch (TransformerConfigurationException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200513, e));
    } catch (TransformerException e) {
      throw createServletExceptionFromEditorException(new EditorException(-200513, e));
    }

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (null != returnXML) {
      out.print(returnXML);
      out.close();
    } else {
      out.println(new EditorException(-200520).getMessage());
      out.close();
      throw createServletExceptionFromEditorException(new EditorException(-200513));
    }

  }

  private Document validateRuleSet(final String ruleSetsValidationInputXML)
    throws EditorException {
    return stEditorOperations.validate(ruleSetsValidationInputXML);
  }

  private Document getAvailableRuleSets()
    throws EditorException {
    return stEditorOperations.getAvailableRuleSets();
  }

  private ServletException createServletExceptionFromEditorException(
    final EditorException editorException) {

    // The editor exception is kept as the cause, so its code travels with the ServletException.
    return new ServletException("EditorException : ", editorException);
  }

  /**
   * Modifies the XML document passed in to add descriptions from the
   * codetable based on the given locale.
   *
   * @param result
   *          The results XML
   * @param locale
   *          The locale
   */
  private void getCodeTableDescriptions(
    final Document result, final String locale) {

    NodeList ctlist = result.getElementsByTagName("codetable"); //$NON-NLS-1$
    int len = ctlist.getLength();
    CodeTableRepository instance = CodeTableRepository.getInstance();
    String name = null;
    String value = null;
    String description = null;
    for (int i = 0; i < len; i++) {
      Element codetablemeta = (Element) ctlist.item(i);
      name = codetablemeta.getAttribute("name"); //$NON-NLS-1$
      value = codetablemeta.getAttribute("value"); //$NON-NLS-1$
      try {
        CodeTable codeTable = 
          instance.getCodeTable(name, new Locale(locale));
        description = codeTable.getDescription(value);
      } catch (JDEException e) {
        // When the code table cannot be read, the description falls back to the table name and
        // code joined by a dot. For example, table "T" with value "1" gives "T.1".
        description = name + "." + value;
      }

      // Any existing description attribute on the element is replaced.
      Attr descAtt = result.createAttribute("description"); //$NON-NLS-1$
      descAtt.setValue(description);
      codetablemeta.setAttributeNode(descAtt);
    }
  }

  /**
   * Returns the list of matching codetable names.
   *
   * @param req
   * @param res
   * @throws ServletException
   * @throws IOException
   */
  private void listAvailableCodetables(final HttpServletRequest req, final HttpServletResponse res)
    throws ServletException, IOException {
    final String codetableName = req.getParameter("tableName");
    String[] listOfNames;
    try {
      listOfNames = stEditorOperations.listAvailableCodetables(codetableName);

      // Arrays.toString renders {"A", "B"} as "[A, B]" and a null array as the text "null".
      final String result = Arrays.toString(listOfNames);
      res.setContentType("text/html;charset=UTF-8");
      PrintWriter out = res.getWriter();
      if (result == null) {
        out.println(new EditorException(-200520).getMessage());
        out.close();
        throw createServletExceptionFromEditorException(new EditorException(-200513));
      }
      out.print(result);
      out.close();
    } catch (EditorException e) {
      e.printStackTrace();
      throw createServletExceptionFromEditorException(new EditorException(-200524));
    }
  }

  /**
   *  Gets codetable items based on the request.
   *
   * @param req
   * @param res
   * @throws ServletException
   */
  private void listCodetableItems(final HttpServletRequest req, final HttpServletResponse res)
    throws ServletException {
    final String codetableName = req.getParameter("tableName");
    String result;
    try {
      final Document doc = stEditorOperations.listCodetableItems(codetableName);
      result = convertXMLDocumentToString(doc);
      res.setContentType("text/html;charset=UTF-8");
      PrintWriter out = res.getWriter();
      if (result == null) {
        out.println(new EditorException(-200520).getMessage());
        out.close();
        throw createServletExceptionFromEditorException(new EditorException(-200513));
      }
      out.print(result);
      out.close();
    } catch (EditorException e) {
      e.printStackTrace();
      throw createServletExceptionFromEditorException(new EditorException(-200524));
    } catch (TransformerConfigurationException e) {
      e.printStackTrace();
      throw createServletExceptionFromEditorException(new EditorException(-200524));
    } catch (TransformerException e) {
      e.printStackTrace();
      throw createServletExceptionFromEditorException(new EditorException(-200524));
    } catch (IOException e) {
      e.printStackTrace();
      throw createServletExceptionFromEditorException(new EditorException(-200524));
    }
  }
}
