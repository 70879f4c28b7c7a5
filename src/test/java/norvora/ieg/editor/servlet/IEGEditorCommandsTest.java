package norvora.ieg.editor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;

import norvora.editors.util.exception.EditorException;
import norvora.util.client.security.CSRFToken;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Drives each command of the servlet as its host does, through the editor's
 * operations and the platform's stand-ins.
 */
public class IEGEditorCommandsTest {

  private final IEGEditorCommands servlet = new IEGEditorCommands();

  private final MockHttpSession session = new MockHttpSession();

  private String token;

  @Before
  public void setUp() throws ServletException {
    servlet.init(new MockServletConfig(new MockServletContext()));
    token = CSRFToken.getToken(session);
  }

  private MockHttpServletResponse request(final String syncToken, final String... parameters) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/IEGEditorCommands");
    request.setSession(session);
    request.addParameter("syncToken", syncToken);
    for (int i = 0; i < parameters.length; i += 2) {
      request.addParameter(parameters[i], parameters[i + 1]);
    }
    MockHttpServletResponse response = new MockHttpServletResponse();
    servlet.service(request, response);
    return response;
  }

  private String call(final String... parameters) throws Exception {
    return request(token, parameters).getContentAsString();
  }

  // The text of the EditorException that the servlet refuses the call with
  private String refusal(final String... parameters) throws Exception {
    try {
      call(parameters);
    } catch (ServletException e) {
      assertTrue(e.getCause() instanceof EditorException);
      return e.getCause().getMessage();
    }
    fail("not refused");
    return null;
  }

  private static String text(final int code) {
    return new EditorException(code).getMessage();
  }

  private static String attribute(final String xml, final String name) {
    Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
    assertTrue(xml, matcher.find());
    return matcher.group(1);
  }

  private String saveRuleSet(final String snapShotID, final String versionNo, final String definition)
    throws Exception {
    return call("command", "saveRuleSet", "ruleSetSnapShotID", snapShotID, "ruleSetEditActionID", "A1",
      "ruleSetDefinition", definition, "versionNo", versionNo);
  }

  private String saveScript(final String name, final String overwrite) throws Exception {
    return call("command", "saveScript", "scriptName", name, "overwrite", overwrite, "scriptXML",
      "<script type=\"Intake\" version=\"1\"><page id=\"p1\"><question id=\"q1\"/></page></script>");
  }

  @Test
  public void wrongSyncTokenIsRefused() throws Exception {
    try {
      request(token + "x", "command", "sessionRefresh");
      fail("not refused");
    } catch (ServletException e) {
      assertEquals(text(-200530), e.getCause().getMessage());
    }
  }

  @Test
  public void missingOrUnknownCommandIsRefused() throws Exception {
    assertEquals(text(-200508), refusal());
    assertEquals(new EditorException(-200509, "noSuchCommand").getMessage(), refusal("command", "noSuchCommand"));
  }

  @Test
  public void sessionRefresh() throws Exception {
    assertEquals("Session restored", call("command", "sessionRefresh"));
  }

  @Test
  public void saveScriptAndOverwrite() throws Exception {
    assertEquals(text(-200525), saveScript("Save", "false"));
    assertEquals(text(-200502), refusal("command", "saveScript", "scriptName", "Save", "overwrite", "false",
      "scriptXML", "<script type=\"Intake\" version=\"1\"/>"));
    assertEquals(text(-200525), saveScript("Save", "true"));
  }

  @Test
  public void loadScript() throws Exception {
    saveScript("Load", "false");
    String data = call("command", "loadScript", "scriptID", "Load", "scriptType", "Intake", "scriptVersion", "1",
      "locale", "en");
    assertTrue(data, data.startsWith("<Data><script internal-id=\"1\""));
    assertFalse(data, data.contains("<?xml"));
    assertTrue(data, data.contains("<question id=\"q1\" internal-id=\"3\"/>"));
    assertTrue(data, data.contains("<property key=\"editor.title\" value=\"IEG Script Editor\"/></properties></Data>"));
  }

  @Test
  public void validateScript() throws Exception {
    String list = call("command", "validateScript", "scriptID", "V", "schemaName", "IEG", "scriptXML",
      "<script><page id=\"p1\"><question id=\"q1\"/><question id=\"q1\"/></page><page id=\"p2\"/></script>");
    assertTrue(list, list.contains("<validation><type>error</type><id>q1</id><internal-id>4</internal-id>"
      + "<message>The id q1 is used by more than one element.</message></validation>"));
    assertTrue(list, list.contains("<validation><type>informational</type><id/><internal-id>5</internal-id>"
      + "<message>The page p2 has no content.</message></validation>"));
  }

  @Test
  public void malformedScriptIsAnError() throws Exception {
    String list = call("command", "validateScript", "scriptID", "V", "schemaName", "IEG", "scriptXML", "<script>");
    assertTrue(list, list.contains("<type>error</type><id/><internal-id>0</internal-id><message>The script is not"));
  }

  @Test
  public void listImages() throws Exception {
    assertTrue(call("command", "listImages").endsWith("<images><image><id>201</id><name>question.png</name>"
      + "<description>Question icon</description></image><image><id>202</id><name>warning.png</name>"
      + "<description>Warning icon</description></image></images>"));
  }

  @Test
  public void saveRuleSetAndStaleVersion() throws Exception {
    String first = saveRuleSet("", "", "<RuleSet name=\"Saved\"/>");
    String id = attribute(first, "ruleSetSnapShotID");
    assertEquals("1", attribute(first, "versionNo"));
    assertEquals("2", attribute(saveRuleSet(id, "1", "<RuleSet name=\"Saved\"/>"), "versionNo"));
    assertEquals(new EditorException(-200532, "Saved").getMessage(),
      refusal("command", "saveRuleSet", "ruleSetSnapShotID", id, "ruleSetEditActionID", "A2",
        "ruleSetDefinition", "<RuleSet name=\"Saved\"/>", "versionNo", "1"));
  }

  @Test
  public void saveAllRuleSetsAndStaleVersion() throws Exception {
    String id = attribute(saveRuleSet("", "", "<RuleSet name=\"All\"/>"), "ruleSetSnapShotID");
    String newRuleSet = "<ruleSet ruleSetSnapShotID=\"\" ruleSetEditActionID=\"A\" versionNo=\"\"><RuleSet name=\"AllNew\"/></ruleSet>";
    String result = call("command", "saveAllRuleSets", "updateAvailableRuleSets", "true", "multipleRuleSetsToSave",
      "<all><ruleSet ruleSetSnapShotID=\"" + id + "\" ruleSetEditActionID=\"A\" versionNo=\"1\"><RuleSet name=\"All\"/>"
        + "</ruleSet>" + newRuleSet + "</all>");
    assertTrue(result, result.contains("<saveResult ruleSetSnapShotID=\"" + id + "\" versionNo=\"2\"/><saveResult"));
    assertTrue(result, result.contains("<ruleSet name=\"AllNew\""));
    assertEquals(new EditorException(-200532, "All").getMessage(), refusal("command", "saveAllRuleSets",
      "multipleRuleSetsToSave", "<all>" + newRuleSet.replace("AllNew", "AllLost") + "<ruleSet ruleSetSnapShotID=\""
        + id + "\" versionNo=\"1\"><RuleSet name=\"All\"/></ruleSet></all>"));
    assertFalse(call("command", "listAvailableRuleSets").contains("AllLost"));
  }

  @Test
  public void loadRuleSetWithCodeTableDescriptions() throws Exception {
    String id = attribute(saveRuleSet("", "", "<RuleSet name=\"Loaded\"><Class name=\"Person\"><Attribute name=\"g\">"
      + "<codetable name=\"Gender\" value=\"SX2\"/><codetable name=\"Gender\" value=\"SX9\"/></Attribute></Class>"
      + "</RuleSet>"), "ruleSetSnapShotID");
    String ruleSet = call("command", "loadRuleSet", "ruleSetSnapShotID", id, "ruleSetEditActionID", "A",
      "versionNo", "", "updateAvailableRuleSets", "true", "loadRuleSetForNewTab", "true", "locale", "en");
    assertTrue(ruleSet, ruleSet.contains("<codetable description=\"Female\" name=\"Gender\" value=\"SX2\"/>"));
    assertTrue(ruleSet, ruleSet.contains("<codetable description=\"Gender.SX9\" name=\"Gender\" value=\"SX9\"/>"));
    assertEquals("1", attribute(ruleSet, "versionNo"));
    assertEquals(String.valueOf(session.getMaxInactiveInterval()), attribute(ruleSet, "sessionTimeOut"));
    assertTrue(ruleSet, ruleSet.contains("<ruleSet name=\"Loaded\" ruleSetSnapShotID=\"" + id + "\" versionNo=\"1\"/>"));
    assertTrue(ruleSet, ruleSet.contains("<property key=\"editor.title\" value=\"CER Rule Set Editor\"/>"));
  }

  @Test
  public void listRuleSetsForName() throws Exception {
    String id = attribute(saveRuleSet("", "", "<RuleSet name=\"Listed\"/>"), "ruleSetSnapShotID");
    saveRuleSet(id, "1", "<RuleSet name=\"Listed\"/>");
    assertTrue(call("command", "listRuleSetsForName", "ruleSetName", "Listed").endsWith("<ruleSetVersions>"
      + "<version ruleSetEditActionID=\"A1\" ruleSetSnapShotID=\"" + id + "\" versionNo=\"1\"/>"
      + "<version ruleSetEditActionID=\"A1\" ruleSetSnapShotID=\"" + id + "\" versionNo=\"2\"/></ruleSetVersions>"));
  }

  @Test
  public void listAvailableRuleSets() throws Exception {
    String id = attribute(saveRuleSet("", "", "<RuleSet name=\"Available\"/>"), "ruleSetSnapShotID");
    saveRuleSet(id, "1", "<RuleSet name=\"Available\"/>");
    assertTrue(call("command", "listAvailableRuleSets").contains(
      "<ruleSet name=\"Available\" ruleSetSnapShotID=\"" + id + "\" versionNo=\"2\"/>"));
  }

  @Test
  public void validateRuleSet() throws Exception {
    saveRuleSet("", "", "<RuleSet name=\"Parent\"><Class name=\"Saved\"/></RuleSet>");
    assertTrue(call("command", "validateRuleSet", "ruleSetsValidationInput", "<input><RuleSet name=\"R\">"
      + "<Class name=\"A\" extends=\"B\"/><Class name=\"B\" extends=\"Saved\" extendsRuleSet=\"Parent\"/>"
      + "</RuleSet></input>").endsWith("<validationErrors/>"));
  }

  @Test
  public void ruleSetValidationRules() throws Exception {
    String errors = call("command", "validateRuleSet", "ruleSetsValidationInput", "<RuleSet name=\"R\">"
      + "<Class name=\"A\"><Attribute name=\"x\"/><Attribute name=\"x\"/></Class><Class name=\"A\"/>"
      + "<Class name=\"C\" extends=\"Missing\"/></RuleSet>");
    assertTrue(errors, errors.contains("<error class=\"A\" message=\""
      + new EditorException(-200537, "x").getMessage() + "\" ruleSet=\"R\"/>"));
    assertTrue(errors, errors.contains(new EditorException(-200536, "A").getMessage()));
    assertTrue(errors, errors.contains("<error class=\"C\" message=\""
      + new EditorException(-200538, "R.Missing").getMessage() + "\" ruleSet=\"R\"/>"));
  }

  @Test
  public void loadInheritedAttributesThroughExtends() throws Exception {
    saveRuleSet("", "", "<RuleSet name=\"Base\"><Class name=\"Being\"><Attribute name=\"born\"/></Class></RuleSet>");
    saveRuleSet("", "", "<RuleSet name=\"Family\"><Class name=\"Child\" extends=\"Person\"><Attribute name=\"school\"/>"
      + "</Class><Class name=\"Person\" extends=\"Being\" extendsRuleSet=\"Base\"><Attribute name=\"gender\"/></Class>"
      + "</RuleSet>");
    assertTrue(call("command", "loadInheritedAttributes", "parentClassName", "Child", "parentRuleSetName", "Family")
      .endsWith("<inheritedAttributes>"
        + "<Attribute declaringClass=\"Child\" declaringRuleSet=\"Family\" name=\"school\"/>"
        + "<Attribute declaringClass=\"Person\" declaringRuleSet=\"Family\" name=\"gender\"/>"
        + "<Attribute declaringClass=\"Being\" declaringRuleSet=\"Base\" name=\"born\"/></inheritedAttributes>"));
  }

  @Test
  public void searchCodeTableNames() throws Exception {
    assertEquals("[Gender, IncomeType]", call("command", "searchCodeTableNames", "tableName", "E"));
  }

  @Test
  public void searchCodeTableItems() throws Exception {
    assertTrue(call("command", "searchCodeTableItems", "tableName", "Gender").endsWith("<codetableItems name=\"Gender\">"
      + "<item code=\"SX1\" description=\"Male\"/><item code=\"SX2\" description=\"Female\"/></codetableItems>"));
  }

  @Test
  public void uploadAndZipImages() throws Exception {
    assertEquals("OK", call("command", "uploadImage", "xml", "<image name=\"Person\">" + Base64.encodeBase64String(
      new byte[] {1, 2}) + "</image>"));
    call("command", "uploadImage", "xml", "<image name=\"Family\">" + Base64.encodeBase64String(new byte[] {3}) + "</image>");
    byte[] zip = Base64.decodeBase64(call("command", "zipImages", "rulesetName", "Household"));
    List<String> names = new ArrayList<String>();
    try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
        names.add(entry.getName() + ":" + new String(entries.readAllBytes(), "ISO-8859-1"));
      }
    }
    assertEquals("[Household.html:<html><head><title>Household</title></head><body><h1>Household</h1>"
      + "<h2>Person</h2><img src=\"Person.png\" alt=\"Person\"/><h2>Family</h2><img src=\"Family.png\" alt=\"Family\"/>"
      + "</body></html>, Person.png:\u0001\u0002, Family.png:\u0003]", names.toString());
    assertEquals("", call("command", "zipImages", "rulesetName", "Household"));
  }

  @Test
  public void cancelImageUpload() throws Exception {
    call("command", "uploadImage", "xml", "<image name=\"Person\">AQI=</image>");
    assertEquals("OK", call("command", "cancelImageUpload"));
    assertEquals("", call("command", "zipImages"));
  }
}
