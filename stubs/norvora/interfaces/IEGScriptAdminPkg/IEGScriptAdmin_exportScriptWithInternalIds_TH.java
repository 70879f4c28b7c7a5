// Stand-in for the application server's exportScriptWithInternalIds call, reading the scripts
// that the saveScript stand-in keeps.
package norvora.interfaces.IEGScriptAdminPkg;

import norvora.interfaces.ServerCall;
import norvora.util.common.JDEException;

/**
 * Gives back a saved script: in 0 script id, 3 type, 4 version; out 1 script id, 5 the script
 * XML, its elements carrying internal ids, without an XML declaration.
 */
public class IEGScriptAdmin_exportScriptWithInternalIds_TH extends ServerCall {

  @Override
  public void callServer() throws JDEException {
    String script = IEGScriptAdmin_saveScript_TH.kScripts.get(
      IEGScriptAdmin_saveScript_TH.key(getFieldValue(0), getFieldValue(3), getFieldValue(4)));
    if (script == null) {
      throw new JDEException("Unknown script " + getFieldValue(0));
    }
    setFieldValue(1, getFieldValue(0));
    setFieldValue(5, script);
  }
}
