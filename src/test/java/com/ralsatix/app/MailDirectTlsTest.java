/*
 * Checks how MailDirectTls chooses IMAP and SMTP endpoints from an account's address and hint, and
 * which mail session properties it sets per protocol. The endpoints helper renders both endpoints
 * as "host:port". A trailing s marks implicit TLS and +starttls marks an upgrade on a plain
 * connection, so each case is a single string comparison.
 */
package com.ralsatix.app;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MailDirectPluginTest.Runner.class)
public class MailDirectTlsTest {
  static String endpoints(String email, String hint) throws Exception {
    // Only the address and the hint, the fourth constructor argument, vary between cases; the
    // other text fields are empty.
    MailDirectData.Endpoints e = MailDirectTls.endpointsFor(new MailDirectData.Account("a", email, "", hint, ""));
    return e.imap.host + ":" + e.imap.port + (e.imap.implicitTls ? "s " : " ") + e.smtp.host + ":" + e.smtp.port
        + (e.smtp.implicitTls ? "s" : e.smtp.starttls ? "+starttls" : "");
  }

  @Test
  public void endpointsFollowTheProviderThenTheDomain() throws Exception {
    assertEquals("imap.gmail.com:993s smtp.gmail.com:465s", endpoints("a@gmail.com", ""));
    assertEquals("imap.mail.me.com:993s smtp.mail.me.com:587+starttls", endpoints("a@me.com", ""));
    assertEquals("outlook.office365.com:993s smtp-mail.outlook.com:587+starttls", endpoints("a@hotmail.com", ""));
    // A hint picks the provider even for an unknown domain, and that provider's SMTP host differs
    // from the one chosen by address.
    assertEquals("outlook.office365.com:993s smtp.office365.com:587+starttls", endpoints("a@corp.net", "Office365"));
    // A blank hint falls back to the domain. The domain is lowercased and prefixed with imap. and
    // smtp., with implicit TLS on 993 and 465.
    assertEquals("imap.corp.net:993s smtp.corp.net:465s", endpoints("a@Corp.net", " "));
    // A domain with an empty label is refused with INVALID_INPUT instead of being turned into host
    // names.
    try { endpoints("a@corp..net", ""); fail(); } catch (MailDirectError e) { assertEquals("INVALID_INPUT", e.code); }
  }

  @Test
  public void sessionsRequireTheirTlsAndRouteLoginsThroughThePublicSocket() {
    // On 587 without implicit TLS, the plain socket factory is a MailDirectPublicSocket and no SSL
    // factory is set. STARTTLS is required, so the session fails rather than carry on unencrypted.
    Properties smtp = MailDirectTls.session("smtp", new MailDirectData.Endpoint("smtp.h.net", 587, false, "bo", "pw")).getProperties();
    assertTrue(smtp.get("mail.smtp.socketFactory") instanceof MailDirectPublicSocket);
    assertFalse(smtp.containsKey("mail.smtp.ssl.socketFactory"));
    assertEquals("true", smtp.get("mail.smtp.starttls.required"));
    assertEquals("30000", smtp.get("mail.smtp.writetimeout"));
    // For imaps, SSL is enabled with its own socket factory, and peek is set so reading a message
    // does not mark it seen.
    Properties imap = MailDirectTls.session("imaps", new MailDirectData.Endpoint("imap.h.net", 993, true)).getProperties();
    assertTrue(imap.containsKey("mail.imaps.ssl.socketFactory"));
    assertEquals("true", imap.get("mail.imaps.ssl.enable"));
    assertEquals("true", imap.get("mail.imaps.peek"));
  }
}
