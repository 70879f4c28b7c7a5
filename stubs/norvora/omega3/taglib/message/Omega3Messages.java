// Stand-in for omega3's Omega3Messages: a plain class whose class loader loads the catalogs.
package norvora.omega3.taglib.message;

/** The class whose class loader loads the message catalogs. */
public final class Omega3Messages {

  private Omega3Messages() {
  }
}
