package norvora.editors.intf;

import norvora.editors.util.exception.EditorException;

import org.w3c.dom.Document;

/**
 * The server-side operations of the CER rule set editor: rule sets and their
 * versions, their validation, inherited attributes and the code table search.
 */
public interface EditorOperations {

  /**
   * Saves a rule set as its next version.
   *
   * @param ruleSetSnapShotID the rule set, empty for a new one
   * @param ruleSetEditActionID the edit action recorded with the version
   * @param ruleSetDefinition the RuleSet XML
   * @param versionNo the version that the definition was loaded from
   * @return the snapshot id and the new version number
   * @throws EditorException when the XML is malformed or the version is stale
   */
  Document save(String ruleSetSnapShotID, String ruleSetEditActionID, String ruleSetDefinition,
    String versionNo) throws EditorException;

  /**
   * Saves several rule sets, all checked before any is saved.
   *
   * @param multipleRuleSetsToSave the ruleSet elements, each holding a RuleSet
   * @param updateAvailableRuleSets "true" to give the available rule sets too
   * @return the result of each save
   * @throws EditorException when the XML is malformed or a version is stale
   */
  Document saveAll(String multipleRuleSetsToSave, String updateAvailableRuleSets) throws EditorException;

  /**
   * Loads a version of a rule set.
   *
   * @param ruleSetSnapShotID the rule set
   * @param ruleSetEditActionID the edit action of the editor
   * @param versionNo the version, empty for the latest
   * @param updateAvailableRuleSets "true" to give the available rule sets too
   * @return the rule set
   * @throws EditorException when the rule set or version is unknown
   */
  Document load(String ruleSetSnapShotID, String ruleSetEditActionID, String versionNo,
    String updateAvailableRuleSets) throws EditorException;

  /**
   * @param ruleSetName the name of the rule set
   * @return every version of the rule sets of that name
   * @throws EditorException when they cannot be listed
   */
  Document listAllVersionsForRuleSetName(String ruleSetName) throws EditorException;

  /**
   * @return each rule set's name, snapshot id and latest version
   * @throws EditorException when they cannot be listed
   */
  Document getAvailableRuleSets() throws EditorException;

  /**
   * @param ruleSetsValidationInput one or more RuleSet elements
   * @return the validation errors, an empty list when all is valid
   * @throws EditorException when the XML is malformed
   */
  Document validate(String ruleSetsValidationInput) throws EditorException;

  /**
   * @param parentClassName the class
   * @param parentRuleSetName the rule set of the class
   * @return the attributes of the class and of the classes it extends
   * @throws EditorException when a rule set or class is unknown
   */
  Document loadInheritedAttributes(String parentClassName, String parentRuleSetName) throws EditorException;

  /**
   * @param tableName the text to look for
   * @return the sorted names of the code tables containing the text
   * @throws EditorException when they cannot be listed
   */
  String[] listAvailableCodetables(String tableName) throws EditorException;

  /**
   * @param tableName the code table
   * @return its codes and descriptions
   * @throws EditorException when the code table is unknown
   */
  Document listCodetableItems(String tableName) throws EditorException;
}
