package sy.madrasa.app;

import java.net.URI;
import java.util.Locale;

/** Small questions about a school's address. */
final class SchoolAddress {

  private SchoolAddress() {}

  /** Cleans the address a person typed (or a code resolved to), returning the base URL, or null if it isn't usable. A bare hostname gets https:// in front; http:// is allowed only when allowHttp is set. */
  static String clean(String value, boolean allowHttp) {
    if (value == null) return null;
    // Removes all whitespace, including inside the address, so "school .example" becomes
    // "school.example".
    String url = value.trim().replaceAll("\\s+", "");
    if (url.isEmpty()) return null;
    String lower = url.toLowerCase(Locale.ROOT);
    if (lower.startsWith("http://")) {
      if (!allowHttp) return null;
    } else if (!lower.startsWith("https://")) {
      if (url.contains("://")) return null;
      url = "https://" + url;
    }
    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      // A host needs a dot or must be localhost, so a single word is not taken as a site. The host
      // is also null when the authority cannot be parsed.
      if (host == null || host.isEmpty() || !(host.contains(".") || host.equals("localhost"))) {
        return null;
      }
      String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
      return uri.getScheme().toLowerCase(Locale.ROOT) + "://"
          + host.toLowerCase(Locale.ROOT) + port + "/";
    } catch (Exception malformed) {
      return null;
    }
  }

  /**
   * Whether two addresses share scheme, host and port.
   */
  static boolean sameSite(String first, String second) {
    try {
      URI a = new URI(first);
      URI b = new URI(second);
      return a.getScheme() != null
          && a.getScheme().equalsIgnoreCase(b.getScheme())
          && a.getHost() != null
          && a.getHost().equalsIgnoreCase(b.getHost())
          && a.getPort() == b.getPort();
    } catch (Exception malformed) {
      return false;
    }
  }
}
