/*
 * Keeps CER rule sets as numbered versions in memory and answers the editor's calls on them as DOM
 * documents. save and saveAll parse the incoming XML, refuse a stale version through checkVersion,
 * and then append each definition through store. load, the listings, validate and
 * loadInheritedAttributes read that shared map, and the last two use only each rule set's latest
 * version. Every method that touches the map is synchronized, so the version checks and the
 * appends of a save happen under one lock. The code table calls read no stored state and go
 * straight to the CodeTableRepository.
 */
package norvora.editors.impl;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import norvora.editors.intf.EditorOperations;
import norvora.editors.util.exception.EditorException;
import norvora.omega3.codetable.CodeTable;
import norvora.omega3.codetable.CodeTableRepository;
import norvora.util.common.JDEException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The EditorOperations of the web app. The rule sets are kept in memory for
 * the life of the web app, each with its snapshot id and numbered versions.
 * A rule set definition is a RuleSet element holding Class elements, which
 * hold Attribute elements; a class may extend a class of its own rule set,
 * or of the rule set that its extendsRuleSet attribute names.
 */
public class EditorOperationsImpl implements EditorOperations {

  // A saved rule set: version N is at index N - 1
  private static class StoredRuleSet {
    /**
     * Given by store as the map size plus one, so "1" for the first rule set ever saved.
     */
    private final String snapShotID;
    private final List<Element> versions = new ArrayList<Element>();
    /**
     * Runs parallel to versions, so the edit action of version N is also at index N - 1.
     */
    private final List<String> editActionIDs = new ArrayList<String>();

    StoredRuleSet(final String snapShotID) {
      this.snapShotID = snapShotID;
    }

    String latestVersion() {
      // With three saved versions this gives "3", which is both the newest number and the count.
      return String.valueOf(versions.size());
    }

    Element latest() {
      // Needs at least one version; store adds one in the same call that creates the entry, so a
      // stored rule set is never empty.
      return versions.get(versions.size() - 1);
    }

    Element version(final String versionNo) {
      // Compares the text of the number, so "2" finds index 1, but "02" or " 2" finds nothing and
      // yields null.
      for (int i = 0; i < versions.size(); i++) {
        if (String.valueOf(i + 1).equals(versionNo)) {
          return versions.get(i);
        }
      }
      return null;
    }
  }

  // The saved rule sets by snapshot id, in the order they were made
  private final Map<String, StoredRuleSet> ruleSets = new LinkedHashMap<String, StoredRuleSet>();

  @Override
  public synchronized Document save(final String ruleSetSnapShotID, final String ruleSetEditActionID,
    final String ruleSetDefinition, final String versionNo) throws EditorException {
    // Parsing comes first, so malformed XML is refused before the version check and nothing is
    // stored.
    Element ruleSet = parse(ruleSetDefinition).getDocumentElement();
    // An unknown or empty snapshot id passes this check with any versionNo and gets a new rule set
    // in store.
    checkVersion(ruleSetSnapShotID, versionNo);
    Document result = builder().newDocument();
    result.appendChild(store(result, ruleSetSnapShotID, ruleSetEditActionID, ruleSet));
    return result;
  }

  @Override
  public synchronized Document saveAll(final String multipleRuleSetsToSave, final String updateAvailableRuleSets)
    throws EditorException {
    // getElementsByTagName searches all descendants, so ruleSet elements are found at any depth
    // under the root.
    List<Element> toSave = elements(parse(multipleRuleSetsToSave).getElementsByTagName("ruleSet"));
    // Every entry is checked before any is stored, so one stale version or missing RuleSet leaves
    // the whole batch unsaved.
    for (Element entry : toSave) {
      if (entry.getElementsByTagName("RuleSet").getLength() == 0) {
        throw new EditorException(-200531, "a ruleSet holds no RuleSet");
      }
      checkVersion(entry.getAttribute("ruleSetSnapShotID"), entry.getAttribute("versionNo"));
    }
    Document result = builder().newDocument();
    Element results = (Element) result.appendChild(result.createElement("saveResults"));
    for (Element entry : toSave) {
      results.appendChild(store(result, entry.getAttribute("ruleSetSnapShotID"),
        entry.getAttribute("ruleSetEditActionID"), (Element) entry.getElementsByTagName("RuleSet").item(0)));
    }
    // Only the exact text "true" adds the listing; null, "TRUE" or "yes" leave it out.
    if ("true".equals(updateAvailableRuleSets)) {
      results.appendChild(availableRuleSets(result));
    }
    return result;
  }

  @Override
  public synchronized Document load(final String ruleSetSnapShotID, final String ruleSetEditActionID,
    final String versionNo, final String updateAvailableRuleSets) throws EditorException {
    StoredRuleSet stored = ruleSets.get(ruleSetSnapShotID);
    // An empty or null versionNo means the latest, but only when the rule set exists; otherwise
    // the lookup below fails.
    String version = (versionNo == null || versionNo.length() == 0) && stored != null
      ? stored.latestVersion() : versionNo;
    Element ruleSet = stored == null ? null : stored.version(version);
    if (ruleSet == null) {
      // The error text carries the versionNo as given, not the one resolved for an empty value.
      throw new EditorException(-200533, ruleSetSnapShotID + " " + versionNo);
    }
    Document result = builder().newDocument();
    // importNode copies the stored element, so attributes set below never change the saved
    // version.
    Element root = (Element) result.appendChild(result.importNode(ruleSet, true));
    root.setAttribute("ruleSetSnapShotID", stored.snapShotID);
    root.setAttribute("versionNo", version);
    if ("true".equals(updateAvailableRuleSets)) {
      root.appendChild(availableRuleSets(result));
    }
    return result;
  }

  @Override
  public synchronized Document listAllVersionsForRuleSetName(final String ruleSetName) throws EditorException {
    Document result = builder().newDocument();
    Element list = (Element) result.appendChild(result.createElement("ruleSetVersions"));
    for (StoredRuleSet stored : ruleSets.values()) {
      for (int i = 0; i < stored.versions.size(); i++) {
        // Each version is matched by its own name, so a rule set renamed between saves lists only
        // its versions that carry that name.
        if (stored.versions.get(i).getAttribute("name").equals(ruleSetName)) {
          Element version = (Element) list.appendChild(result.createElement("version"));
          version.setAttribute("ruleSetSnapShotID", stored.snapShotID);
          version.setAttribute("versionNo", String.valueOf(i + 1));
          version.setAttribute("ruleSetEditActionID", stored.editActionIDs.get(i));
        }
      }
    }
    return result;
  }

  @Override
  public synchronized Document getAvailableRuleSets() throws EditorException {
    Document result = builder().newDocument();
    result.appendChild(availableRuleSets(result));
    return result;
  }

  @Override
  public synchronized Document validate(final String ruleSetsValidationInput) throws EditorException {
    List<Element> input = elements(parse(ruleSetsValidationInput).getElementsByTagName("RuleSet"));
    List<Element> saved = latestRuleSets();
    Document result = builder().newDocument();
    Element errors = (Element) result.appendChild(result.createElement("validationErrors"));
    // Each RuleSet is checked for duplicate class names, duplicate attribute names in a class, and
    // a parent class that cannot be found.
    for (Element ruleSet : input) {
      String ruleSetName = ruleSet.getAttribute("name");
      Set<String> classNames = new HashSet<String>();
      for (Element definedClass : elements(ruleSet.getElementsByTagName("Class"))) {
        String className = definedClass.getAttribute("name");
        // Set.add returns false on a repeat, so a third class of the same name adds a second
        // error.
        if (!classNames.add(className)) {
          addError(errors, ruleSetName, className, new EditorException(-200536, className));
        }
        Set<String> attributeNames = new HashSet<String>();
        for (Element attribute : elements(definedClass.getElementsByTagName("Attribute"))) {
          if (!attributeNames.add(attribute.getAttribute("name"))) {
            addError(errors, ruleSetName, className, new EditorException(-200537, attribute.getAttribute("name")));
          }
        }
        if (definedClass.hasAttribute("extends")) {
          // Without extendsRuleSet the parent is looked up in the class's own rule set.
          String parentRuleSetName = definedClass.hasAttribute("extendsRuleSet")
            ? definedClass.getAttribute("extendsRuleSet") : ruleSetName;
          String parentName = definedClass.getAttribute("extends");
          // A parent may be a class of the input itself or of the latest saved version of any rule
          // set.
          if (findClass(input, parentRuleSetName, parentName) == null
            && findClass(saved, parentRuleSetName, parentName) == null) {
            addError(errors, ruleSetName, className,
              new EditorException(-200538, parentRuleSetName + "." + parentName));
          }
        }
      }
    }
    return result;
  }

  @Override
  public synchronized Document loadInheritedAttributes(final String parentClassName, final String parentRuleSetName)
    throws EditorException {
    Document result = builder().newDocument();
    Element attributes = (Element) result.appendChild(result.createElement("inheritedAttributes"));
    List<Element> saved = latestRuleSets();
    Set<String> visited = new HashSet<String>();
    String className = parentClassName;
    String ruleSetName = parentRuleSetName;
    // The visited set ends a cycle: if A extends B and B extends A, the walk adds A, then B, then
    // stops when A repeats.
    while (className != null && visited.add(ruleSetName + "." + className)) {
      Element definedClass = findClass(saved, ruleSetName, className);
      if (definedClass == null) {
        throw new EditorException(-200534, ruleSetName + "." + className);
      }
      for (Element attribute : elements(definedClass.getElementsByTagName("Attribute"))) {
        // Attributes come out from the starting class up, so a class's own attributes come before
        // those of its ancestors.
        Element inherited = (Element) attributes.appendChild(result.importNode(attribute, true));
        inherited.setAttribute("declaringClass", className);
        inherited.setAttribute("declaringRuleSet", ruleSetName);
      }
      className = definedClass.hasAttribute("extends") ? definedClass.getAttribute("extends") : null;
      // When the parent names no rule set, the walk stays in the current one, which carries over
      // from the last class that named one.
      if (definedClass.hasAttribute("extendsRuleSet")) {
        ruleSetName = definedClass.getAttribute("extendsRuleSet");
      }
    }
    return result;
  }

  @Override
  public String[] listAvailableCodetables(final String tableName) throws EditorException {
    List<String> names = new ArrayList<String>();
    for (String name : CodeTableRepository.getInstance().getCodeTableNames()) {
      // The match ignores case, so "E" finds "Gender" and "IncomeType".
      if (name.toLowerCase().contains(tableName.toLowerCase())) {
        names.add(name);
      }
    }
    return names.toArray(new String[names.size()]);
  }

  @Override
  public Document listCodetableItems(final String tableName) throws EditorException {
    Document result = builder().newDocument();
    Element items = (Element) result.appendChild(result.createElement("codetableItems"));
    items.setAttribute("name", tableName);
    try {
      CodeTable codeTable = CodeTableRepository.getInstance().getCodeTable(tableName, Locale.getDefault());
      for (String code : codeTable.getCodes()) {
        Element item = (Element) items.appendChild(result.createElement("item"));
        item.setAttribute("code", code);
        item.setAttribute("description", codeTable.getDescription(code));
      }
    } catch (JDEException e) {
      // A lookup failure is reported by table name; the cause is not kept.
      throw new EditorException(-200535, tableName);
    }
    return result;
  }

  // Refuses a save to a saved rule set from any version but its latest
  private void checkVersion(final String ruleSetSnapShotID, final String versionNo) throws EditorException {
    StoredRuleSet stored = ruleSets.get(ruleSetSnapShotID);
    // A stale save is refused with the name taken from the latest stored version, not the incoming
    // one.
    if (stored != null && !stored.latestVersion().equals(versionNo)) {
      throw new EditorException(-200532, stored.latest().getAttribute("name"));
    }
  }

  // Keeps a definition as the next version of its rule set, a new one when the id is unknown
  private Element store(final Document result, final String ruleSetSnapShotID, final String ruleSetEditActionID,
    final Element ruleSet) throws EditorException {
    StoredRuleSet stored = ruleSets.get(ruleSetSnapShotID);
    if (stored == null) {
      // Rule sets are never removed, so size plus one never repeats an id; the id the caller sent
      // is not used.
      stored = new StoredRuleSet(String.valueOf(ruleSets.size() + 1));
      ruleSets.put(stored.snapShotID, stored);
    }
    Document version = builder().newDocument();
    // Each version gets its own document, so it stays valid apart from the caller's request
    // document.
    stored.versions.add((Element) version.appendChild(version.importNode(ruleSet, true)));
    // A null edit action is kept as an empty string, so listings never write null.
    stored.editActionIDs.add(Objects.toString(ruleSetEditActionID, ""));
    Element saved = result.createElement("saveResult");
    saved.setAttribute("ruleSetSnapShotID", stored.snapShotID);
    // Read after the add, so this is the number of the version just stored.
    saved.setAttribute("versionNo", stored.latestVersion());
    return saved;
  }

  private Element availableRuleSets(final Document result) {
    Element available = result.createElement("availableRuleSets");
    for (StoredRuleSet stored : ruleSets.values()) {
      Element ruleSet = (Element) available.appendChild(result.createElement("ruleSet"));
      // The listed name is that of the latest version.
      ruleSet.setAttribute("name", stored.latest().getAttribute("name"));
      ruleSet.setAttribute("ruleSetSnapShotID", stored.snapShotID);
      ruleSet.setAttribute("versionNo", stored.latestVersion());
    }
    return available;
  }

  private List<Element> latestRuleSets() {
    List<Element> latest = new ArrayList<Element>();
    for (StoredRuleSet stored : ruleSets.values()) {
      latest.add(stored.latest());
    }
    return latest;
  }

  /**
   * Returns the first match, in the order the list holds; for saved rule sets that is the order
   * they were first saved.
   */
  private static Element findClass(final List<Element> ruleSets, final String ruleSetName, final String className) {
    for (Element ruleSet : ruleSets) {
      if (ruleSet.getAttribute("name").equals(ruleSetName)) {
        for (Element definedClass : elements(ruleSet.getElementsByTagName("Class"))) {
          if (definedClass.getAttribute("name").equals(className)) {
            return definedClass;
          }
        }
      }
    }
    return null;
  }

  private static void addError(final Element errors, final String ruleSetName, final String className,
    final EditorException error) {
    // Created by the errors element's own document, so it can be appended without importing.
    Element entry = (Element) errors.appendChild(errors.getOwnerDocument().createElement("error"));
    entry.setAttribute("ruleSet", ruleSetName);
    entry.setAttribute("class", className);
    // The message is read from the exception catalog with the class or attribute name filled in.
    entry.setAttribute("message", error.getMessage());
  }

  private static List<Element> elements(final NodeList nodes) {
    List<Element> elements = new ArrayList<Element>();
    for (int i = 0; i < nodes.getLength(); i++) {
      // Copies the NodeList into a List so callers get a stable list to loop over.
      elements.add((Element) nodes.item(i));
    }
    return elements;
  }

  private static DocumentBuilder builder() throws EditorException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // DOCTYPE declarations are refused, so input carrying one fails in parse as malformed XML.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new EditorException(-200503, e);
    }
  }

  private static Document parse(final String xml) throws EditorException {
    try {
      // Null input is parsed as empty text, which fails and is reported with code -200531.
      return builder().parse(new InputSource(new StringReader(Objects.toString(xml, ""))));
    } catch (SAXException e) {
      throw new EditorException(-200531, e.getMessage());
    } catch (IOException e) {
      throw new EditorException(-200531, e.getMessage());
    }
  }
}
