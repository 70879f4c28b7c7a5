// Plain stand-in for the IEG player's script cache: the player does not run in this web app,
// so it holds no scripts to drop.
package norvora.ieg.player;

/** The IEG player's cache of scripts. */
public final class IEGScriptCache {

  private IEGScriptCache() {
  }

  /** Drops the cached scripts of this server only. */
  public static void clearCacheNoJMS() {
  }
}
