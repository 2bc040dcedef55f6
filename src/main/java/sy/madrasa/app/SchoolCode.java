package sy.madrasa.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Turning what a person sent into a school code the app can look up, and reading the lookup's one-line answer.
 */
final class SchoolCode {

  /** What fromScan() found in something scanned or pasted: either a school code to look up, or a plain address to load as if a person had typed it. Exactly one of code/address is non-null. */
  static final class Scan {
    final String code;
    final String address;
    Scan(String code, String address) {
      this.code = code;
      this.address = address;
    }
  }

  private SchoolCode() {}

  /**
   * Turns what a person sent into something the app can act on:
   *
   * - A bare word without a dot or scheme goes through normalize() as a code.
   * - An https link to the resolver's host (or its www. form) is reduced to the code it names.
   * - Anything else is cleaned as an address.
   *
   * Returns null when none of these gives a result.
   */
  static Scan fromScan(String value, String resolver, boolean allowHttp) {
    if (value == null || value.trim().isEmpty()) return null;
    String input = value.trim();
    // A bare word with no address shape at all (no dot, no scheme) is a code.
    if (!input.contains("://") && !input.contains(".")) {
      String bare = normalize(input);
      return bare == null ? null : new Scan(bare, null);
    }
    try {
      URI url = new URI(input);
      URI resolverUrl = new URI(resolver);
      // Only the scanned host is lowercased; resolverHost is compared exactly as given.
      String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
      String resolverHost = resolverUrl.getHost();
      if (resolverHost != null && "https".equalsIgnoreCase(url.getScheme())
          && (host.equals(resolverHost) || host.equals("www." + resolverHost))) {
        String code = codeInLink(url);
        // A resolver link with no usable code gives null; it is never loaded as an address.
        return code == null ? null : new Scan(code, null);
      }
    } catch (Exception ignored) {
      // Not a usable link - tried as an address below.
    }
    String address = SchoolAddress.clean(input, allowHttp);
    return address == null ? null : new Scan(null, address);
  }

  private static String codeInLink(URI url) {
    String query = url.getRawQuery();
    if (query != null) {
      // The first school= parameter wins. Its value is percent-decoded, so "school=abc%2D1" gives
      // "abc-1", and a '+' becomes a space, which normalize drops.
      for (String part : query.split("&")) {
        if (part.startsWith("school=")) {
          try {
            // A decoding failure gives null without falling back to the /s/ path.
            return normalize(URLDecoder.decode(part.substring("school=".length()), "UTF-8"));
          } catch (Exception malformed) { return null; }
        }
      }
    }
    // A folder-style resolver (/s/<code>) rather than a query string.
    String path = url.getPath() == null ? "" : url.getPath();
    if (path.startsWith("/s/")) {
      // Trailing slashes are stripped, so "/s/abc-12/" gives "abc-12". "/s/a/b" keeps its inner
      // slash and fails normalize.
      return normalize(path.substring(3).replaceAll("/+$", ""));
    }
    return null;
  }

  /** Reads a code, accepting Arabic-Indic and Eastern Arabic-Indic digits and ignoring spacing. Returns null if the result isn't a valid code. */
  static String normalize(String value) {
    if (value == null) return null;
    StringBuilder clean = new StringBuilder();
    for (char c : value.trim().toCharArray()) {
      char mapped = c;
      // Maps Arabic-Indic digits to ASCII, so U+0663 becomes '3' and U+06F5 becomes '5'.
      if (c >= '\u0660' && c <= '\u0669') mapped = (char) ('0' + (c - '\u0660'));
      else if (c >= '\u06F0' && c <= '\u06F9') mapped = (char) ('0' + (c - '\u06F0'));
      if (!Character.isWhitespace(mapped)) clean.append(mapped);
    }
    String code = clean.toString().toLowerCase(Locale.ROOT);
    // The code must be 2 to 40 characters of a-z, 0-9 and inner hyphens, with no hyphen at either
    // end. For example, "Al-Noor 12" gives "al-noor12".
    return code.length() < 2 || code.length() > 40 || !code.matches("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")
        ? null
        : code;
  }

  static String lookupUrl(String resolver, String code) {
    return resolver.replaceAll("/+$", "") + "/" + code + ".json";
  }

  /** The website address a lookup answer names, or null if there isn't one safe to use - this never guesses a default address for a code that has no answer. */
  static String addressFromReply(String json, boolean allowHttp) {
    String address = stringField(json, "url");
    return (address != null && (address.startsWith("https://")
        || allowHttp && address.startsWith("http://"))) ? SchoolAddress.clean(address, allowHttp) : null;
  }

  /** The school's name a lookup answer carries, or null if it has none or it is blank. */
  static String nameFromReply(String json) {
    String name = stringField(json, "name");
    return name == null || name.trim().isEmpty() ? null : name.trim();
  }

  /** Reads one string field out of a flat JSON object, or null if it is missing or not a string. */
  static String stringField(String json, String field) {
    if (json == null) return null;
    String key = "\"" + field + "\"";
    // This is a plain text search, so the key can match inside a string value or a nested object.
    // The first match followed by a colon decides the result; if its value is not a string, the
    // method returns null without looking further.
    int index = json.indexOf(key);
    while (index >= 0) {
      int at = index + key.length();
      while (at < json.length() && Character.isWhitespace(json.charAt(at))) at++;
      if (at < json.length() && json.charAt(at) == ':') {
        at++;
        while (at < json.length() && Character.isWhitespace(json.charAt(at))) at++;
        if (at < json.length() && json.charAt(at) == '"') return readString(json, at + 1);
        return null;
      }
      // Searches from index + 1 so the same occurrence is not found again, for example a "url"
      // that appears as a value rather than a key.
      index = json.indexOf(key, index + 1);
    }
    return null;
  }

  private static String readString(String json, int index) {
    StringBuilder value = new StringBuilder();
    for (int i = index; i < json.length(); i++) {
      char c = json.charAt(i);
      if (c == '"') return value.toString();
      if (c != '\\') {
        value.append(c);
        continue;
      }
      // A backslash as the last character means the string is unterminated.
      if (i + 1 >= json.length()) return null;
      char next = json.charAt(++i);
      switch (next) {
        case 'b': value.append('\b'); break;
        case 'f': value.append('\f'); break;
        case 'n': value.append('\n'); break;
        case 'r': value.append('\r'); break;
        case 't': value.append('\t'); break;
        case 'u':
          if (i + 4 >= json.length()) return null;
          try {
            value.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
            i += 4;
          } catch (NumberFormatException malformed) { return null; }
          break;
        default:
          // Covers \", \\ and \/; any other escaped character is kept as-is.
          value.append(next);
      }
    }
    // Reached only when no closing quote is found.
    return null;
  }
}
