package norvora.editors.fact;

import norvora.editors.impl.EditorOperationsImpl;
import norvora.editors.intf.EditorOperations;

/** Creates the EditorOperations of the web app. */
public final class EditorOperationsFactory {

  private static final EditorOperations kInstance = new EditorOperationsImpl();

  private EditorOperationsFactory() {
  }

  /**
   * @return the one EditorOperations implementation
   */
  public static EditorOperations getInstance() {
    return kInstance;
  }
}
