package norvora.editors.util.exportimages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

/** Exports the diagrams of a rule set as an HTML page and PNG images in a zip. */
public class ImageUtils {

  private final ServletContext context;

  /**
   * @param context the context whose temp folder holds the zip files
   */
  public ImageUtils(final ServletContext context) {
    this.context = context;
  }

  /**
   * @param rulesetName the name of the rule set, the title of the page
   * @param diagrams the diagrams
   * @return a page showing each diagram under its name
   */
  public String getHTML(final String rulesetName, final List<DiagramInfo> diagrams) {
    StringBuilder html = new StringBuilder("<html><head><title>").append(rulesetName)
      .append("</title></head><body><h1>").append(rulesetName).append("</h1>");
    for (DiagramInfo diagram : diagrams) {
      html.append("<h2>").append(diagram.getName()).append("</h2><img src=\"")
        .append(diagram.getName()).append(".png\" alt=\"").append(diagram.getName()).append("\"/>");
    }
    return html.append("</body></html>").toString();
  }

  /**
   * @param rulesetName the name of the rule set
   * @param diagrams the diagrams
   * @param html the page showing them
   * @return a zip in the context's temp folder holding the page and each diagram's image
   * @throws IOException when the zip cannot be written
   */
  public File createZipFile(final String rulesetName, final List<DiagramInfo> diagrams, final String html)
    throws IOException {
    File zipFile = File.createTempFile("images", ".zip",
      (File) context.getAttribute("javax.servlet.context.tempdir"));
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
      zip.putNextEntry(new ZipEntry(rulesetName + ".html"));
      zip.write(html.getBytes(StandardCharsets.UTF_8));
      for (DiagramInfo diagram : diagrams) {
        zip.putNextEntry(new ZipEntry(diagram.getName() + ".png"));
        zip.write(diagram.getImage());
      }
    }
    return zipFile;
  }

  /**
   * @param file a file
   * @return its bytes
   * @throws IOException when it cannot be read
   */
  public static byte[] toByteArray(final File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }
}
