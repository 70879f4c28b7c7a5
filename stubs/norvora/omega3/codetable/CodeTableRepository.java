// Stand-in for omega3's CodeTableRepository: the code tables are seeded from the codetables
// bundle beside it, a key TABLE.CODE for each code, a locale falling back to the default.
package norvora.omega3.codetable;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import norvora.util.common.JDEException;

/** Reads the code tables and keeps those read. */
public final class CodeTableRepository {

  private static final String kBundleName = "norvora.omega3.codetable.codetables";

  private static final CodeTableRepository kInstance = new CodeTableRepository();

  private final Map<String, CodeTable> codeTables = new ConcurrentHashMap<String, CodeTable>();

  private CodeTableRepository() {
  }

  /**
   * @return the one repository
   */
  public static CodeTableRepository getInstance() {
    return kInstance;
  }

  /**
   * @param name the name of the code table
   * @param locale the locale of its descriptions
   * @return the code table
   * @throws JDEException when there is no such table
   */
  public CodeTable getCodeTable(final String name, final Locale locale) throws JDEException {
    CodeTable codeTable = codeTables.get(name + "_" + locale);
    if (codeTable == null) {
      ResourceBundle bundle = ResourceBundle.getBundle(kBundleName, locale);
      Map<String, String> descriptions = new TreeMap<String, String>();
      for (String key : bundle.keySet()) {
        if (key.startsWith(name + ".")) {
          descriptions.put(key.substring(name.length() + 1), bundle.getString(key));
        }
      }
      if (descriptions.isEmpty()) {
        throw new JDEException("Unknown code table " + name);
      }
      codeTable = new CodeTable(name, descriptions);
      codeTables.put(name + "_" + locale, codeTable);
    }
    return codeTable;
  }

  /**
   * @return the names of all code tables, sorted
   */
  public Set<String> getCodeTableNames() {
    Set<String> names = new TreeSet<String>();
    for (String key : ResourceBundle.getBundle(kBundleName, Locale.ROOT).keySet()) {
      names.add(key.substring(0, key.indexOf('.')));
    }
    return names;
  }

  /** Drops the code tables read, so that they are read again. */
  public void clear() {
    codeTables.clear();
    ResourceBundle.clearCache();
  }
}
