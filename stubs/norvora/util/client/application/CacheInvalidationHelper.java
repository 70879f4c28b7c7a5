// Stand-in for the platform client framework's CacheInvalidationHelper.
package norvora.util.client.application;

import norvora.omega3.codetable.CodeTableRepository;

/** Drops the cached data of the client. */
public final class CacheInvalidationHelper {

  private CacheInvalidationHelper() {
  }

  /** Drops the code tables read on this server only, so that they are read again. */
  public static void invalidateAllNoJMS() {
    CodeTableRepository.getInstance().clear();
  }
}
