/*
 * Plain JUnit checks of the static rules in SchoolCode and SchoolAddress, run without the Android
 * runtime. They cover code normalization, reading scanned QR text, building the lookup URL,
 * reading its JSON reply, and cleaning and comparing addresses. RESOLVER is the directory base
 * that decides which scanned links count as codes.
 */
package sy.madrasa.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SchoolRulesTest {
  private static final String RESOLVER = "https://directory.example/app/schools/";

  @Test public void normalizeTakesSpacingCapitalsAndArabicDigits() {
    // Spaces anywhere and capitals are removed, so " Al-Noor 12 " gives "al-noor12".
    assertEquals("al-noor12", SchoolCode.normalize(" Al-Noor 12 "));
    // Arabic-Indic and extended Arabic-Indic digits map to ASCII, giving "ab35".
    assertEquals("ab35", SchoolCode.normalize("ab\u0663\u06F5"));
    assertEquals("ab", SchoolCode.normalize("ab"));
    assertEquals(40, SchoolCode.normalize("a".repeat(40)).length());
    // A code has 2 to 40 characters, may not start or end with a hyphen, and allows no underscore.
    // Null is rejected too.
    for (String bad : new String[] {null, "a", "a".repeat(41), "-ab", "ab-", "a_b"}) {
      assertNull(bad, SchoolCode.normalize(bad));
    }
  }

  @Test public void fromScanFindsACodeALinkOrAnAddress() {
    assertEquals("abc12", SchoolCode.fromScan(" ABC12 ", RESOLVER, false).code);
    assertEquals("abc-12", SchoolCode.fromScan("https://directory.example/s/abc-12/", RESOLVER, false).code);
    // Host case and a leading www are ignored. The first "school" query value is taken and
    // percent-decoded, so ABC%2D1 becomes "abc-1".
    assertEquals("abc-1", SchoolCode.fromScan("https://www.Directory.example/x?a=1&school=ABC%2D1&school=zz", RESOLVER, false).code);
    SchoolCode.Scan address = SchoolCode.fromScan("school.example/join", RESOLVER, false);
    assertNull(address.code);
    assertEquals("https://school.example/", address.address);
    // A /s/ path on a host other than the directory's is treated as just an address.
    assertEquals("https://other.example/", SchoolCode.fromScan("https://other.example/s/abc", RESOLVER, false).address);
    // Rejected inputs: blank text, bad characters, a directory link with no code, a nested path, a
    // broken percent escape and a plain http directory link.
    for (String bad : new String[] {" ", "no!", "https://directory.example/join", "https://directory.example/s/a/b",
        "https://directory.example/?school=%zz", "http://directory.example/s/abc"}) {
      assertNull(bad, SchoolCode.fromScan(bad, RESOLVER, false));
    }
  }

  @Test public void lookupAndItsReply() {
    // An extra or missing trailing slash on the base still gives one slash before the code and
    // ".json".
    assertEquals("https://directory.example/app/schools/abc.json", SchoolCode.lookupUrl(RESOLVER + "/", "abc"));
    assertEquals("https://directory.example/app/schools/abc.json", SchoolCode.lookupUrl("https://directory.example/app/schools", "abc"));

    assertEquals("https://school.example/", SchoolCode.addressFromReply("{\"url\": \"https://School.example/home\"}", false));
    assertNull(SchoolCode.addressFromReply("{\"url\": \"http://school.example/\"}", false));
    // The boolean lets plain http through, both here and in clean.
    assertEquals("http://school.example/", SchoolCode.addressFromReply("{\"url\": \"http://school.example/\"}", true));
    assertNull(SchoolCode.addressFromReply("{\"url\": \"school.example\"}", false));
    assertNull(SchoolCode.addressFromReply("{\"name\": \"x\"}", false));

    // Only a key matches, not a string value equal to the key name.
    assertEquals("x", SchoolCode.stringField("{\"a\": \"url\", \"url\" : \"x\"}", "url"));
    assertEquals("a\"b\\c\nA/", SchoolCode.stringField("{\"url\":\"a\\\"b\\\\c\\n\\u0041\\/\"}", "url"));
    // The first "url" holds a number, so null comes back even though a nested object has a string
    // "url".
    assertNull(SchoolCode.stringField("{\"url\": 5, \"b\": {\"url\": \"x\"}}", "url"));
    assertNull(SchoolCode.stringField("{\"url\": \"open", "url"));
    assertNull(SchoolCode.stringField("{\"url\": \"\\u00\"}", "url"));
    assertNull(SchoolCode.stringField(null, "url"));
  }

  @Test public void addressIsCleanedAndComparedBySite() {
    // Inner spaces, the path and the query are dropped, while a port is kept.
    assertEquals("https://school.example/", SchoolAddress.clean(" School .Example/path?q=1 ", false));
    assertEquals("https://school.example:8443/", SchoolAddress.clean("HTTPS://school.example:8443", false));
    assertEquals("https://localhost/", SchoolAddress.clean("localhost", false));
    assertEquals("http://school.example/", SchoolAddress.clean("http://school.example", true));
    for (String bad : new String[] {null, " ", "word", "http://school.example", "ftp://school.example", "https://"}) {
      assertNull(bad, SchoolAddress.clean(bad, false));
    }

    assertTrue(SchoolAddress.sameSite("https://school.example/", "HTTPS://School.example/api/trip"));
    // Same site means the same scheme, the same host ignoring case, and the same port. A host that
    // merely begins with the school's host does not match.
    assertFalse(SchoolAddress.sameSite("https://school.example/", "https://school.example:8443/"));
    assertFalse(SchoolAddress.sameSite("https://school.example/", "http://school.example/"));
    assertFalse(SchoolAddress.sameSite("https://school.example/", "https://school.example.evil/"));
    assertFalse(SchoolAddress.sameSite(null, "https://school.example/"));
  }
}
