// Stand-in for omega3's CodeTable: the codes of one code table in one locale.
package norvora.omega3.codetable;

import java.util.Map;
import java.util.Set;

import norvora.util.common.JDEException;

/** The codes of a code table and their descriptions. */
public class CodeTable {

  private final String name;

  private final Map<String, String> descriptions;

  CodeTable(final String name, final Map<String, String> descriptions) {
    this.name = name;
    this.descriptions = descriptions;
  }

  /**
   * @return the codes, sorted
   */
  public Set<String> getCodes() {
    return descriptions.keySet();
  }

  /**
   * @param code a code of the table
   * @return its description
   * @throws JDEException when the table has no such code
   */
  public String getDescription(final String code) throws JDEException {
    String description = descriptions.get(code);
    if (description == null) {
      throw new JDEException("Unknown code " + code + " in code table " + name);
    }
    return description;
  }
}
