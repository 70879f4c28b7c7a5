// Stand-in for the platform client framework's CSRFToken: the synchronizer token of a session.
package norvora.util.client.security;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.HttpSession;

/** Makes and checks the synchronizer token of an HTTP session. */
public final class CSRFToken {

  // The session attribute holding the session's token
  private static final String kTokenSessionAttribute = "norvora.syncToken";

  private static final SecureRandom kRandom = new SecureRandom();

  private CSRFToken() {
  }

  /**
   * Gives the token of the session, made at random the first time it is asked for.
   *
   * @param session the caller's session
   * @return the session's token
   */
  public static String getToken(final HttpSession session) {
    synchronized (session) {
      String token = (String) session.getAttribute(kTokenSessionAttribute);
      if (token == null) {
        byte[] bytes = new byte[16];
        kRandom.nextBytes(bytes);
        token = HexFormat.of().formatHex(bytes);
        session.setAttribute(kTokenSessionAttribute, token);
      }
      return token;
    }
  }

  /**
   * @param token the token sent with a request
   * @param session the session of the request
   * @return true only when the token is the session's token
   */
  public static boolean validateToken(final String token, final HttpSession session) {
    return token != null && token.equals(session.getAttribute(kTokenSessionAttribute));
  }
}
