package norvora.editors.util.exportimages;

/** One diagram of a rule set: its name and its PNG image. */
public class DiagramInfo {

  private final String name;

  private final byte[] image;

  /**
   * @param name the name of the diagram
   * @param image the PNG bytes of the diagram
   */
  public DiagramInfo(final String name, final byte[] image) {
    this.name = name;
    this.image = image;
  }

  /**
   * @return the name of the diagram
   */
  public String getName() {
    return name;
  }

  /**
   * @return the PNG bytes of the diagram
   */
  public byte[] getImage() {
    return image;
  }
}
