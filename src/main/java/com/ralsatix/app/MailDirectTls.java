/*
 * Chooses IMAP and SMTP endpoints for an account from its provider hint or email domain, and
 * builds Jakarta Mail sessions for those endpoints. endpointsFor checks a fixed table of known
 * providers first and otherwise falls back to "imap." and "smtp." prefixed onto the domain after
 * validating it. session turns an endpoint into protocol-scoped properties covering timeouts,
 * allowed TLS versions, server identity checking and socket factory choice, with no fallback to
 * plain sockets.
 */
package com.ralsatix.app;

import jakarta.mail.Session;

import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

final class MailDirectTls {
  private MailDirectTls() {}

  static MailDirectData.Endpoints endpointsFor(MailDirectData.Account account) throws MailDirectError {
    String provider = account.providerHint.trim().toLowerCase(Locale.ROOT);
    int at = account.email.lastIndexOf('@');
    String domain = at > 0 && at < account.email.length() - 1
        ? account.email.substring(at + 1).toLowerCase(Locale.ROOT) : "";
    // An empty hint falls back to the domain, so the provider checks below can match on it through
    // contains or equals.
    if (provider.isEmpty()) provider = domain;

    // Checks run in order and the first match wins, so a hint matching an earlier entry overrides
    // a domain that matches a later one.
    if (provider.contains("gmail") || domain.equals("gmail.com")) return endpoints("imap.gmail.com", 993, true, "smtp.gmail.com", 465, true);
    if (provider.equals("qq") || domain.equals("qq.com") || domain.equals("foxmail.com")) return endpoints("imap.qq.com", 993, true, "smtp.qq.com", 465, true);
    if (provider.equals("163") || domain.equals("163.com")) return endpoints("imap.163.com", 993, true, "smtp.163.com", 465, true);
    if (provider.equals("126") || domain.equals("126.com")) return endpoints("imap.126.com", 993, true, "smtp.126.com", 465, true);
    if (provider.equals("yeah") || domain.equals("yeah.net")) return endpoints("imap.yeah.net", 993, true, "smtp.yeah.net", 465, true);
    if (provider.equals("yahoo") || domain.equals("yahoo.com")) return endpoints("imap.mail.yahoo.com", 993, true, "smtp.mail.yahoo.com", 465, true);
    if (provider.equals("189") || domain.equals("189.cn")) return endpoints("imap.189.cn", 993, true, "smtp.189.cn", 465, true);
    if (provider.equals("139") || domain.equals("139.com")) return endpoints("imap.139.com", 993, true, "smtp.139.com", 465, true);
    if (provider.equals("sina") || domain.equals("sina.com") || domain.equals("sina.cn")) return endpoints("imap.sina.com", 993, true, "smtp.sina.com", 465, true);
    if (provider.equals("aliyun") || domain.equals("aliyun.com")) return endpoints("imap.aliyun.com", 993, true, "smtp.aliyun.com", 465, true);
    if (provider.equals("icloud") || domain.equals("icloud.com") || domain.equals("me.com") || domain.equals("mac.com")) {
      return endpoints("imap.mail.me.com", 993, true, "smtp.mail.me.com", 587, false);
    }
    if (provider.contains("outlook") || provider.contains("office365") || domain.equals("outlook.com")
        || domain.equals("hotmail.com") || domain.equals("live.com") || domain.equals("msn.com")) {
      // Consumer domains in the list get one SMTP host, and other accounts reaching this branch
      // through the hint get the other; both use 587 without implicit TLS.
      return endpoints("outlook.office365.com", 993, true,
          domain.equals("outlook.com") || domain.equals("hotmail.com") || domain.equals("live.com") || domain.equals("msn.com")
              ? "smtp-mail.outlook.com" : "smtp.office365.com", 587, false);
    }

    // The fallback needs a dotted domain ending in two or more letters with no empty label, e.g.
    // "mail.example.org" gives imap.mail.example.org.
    if (domain.isEmpty() || domain.contains("..") || !domain.matches("[a-z0-9.-]+\\.[a-z]{2,}")) {
      throw new MailDirectError("INVALID_INPUT", "A valid email address and provider are required");
    }
    return endpoints("imap." + domain, 993, true, "smtp." + domain, 465, true);
  }

  static MailDirectData.Endpoints endpoints(String imapHost, int imapPort, boolean imapImplicit,
      String smtpHost, int smtpPort, boolean smtpImplicit) {
    return new MailDirectData.Endpoints(new MailDirectData.Endpoint(imapHost, imapPort, imapImplicit),
        new MailDirectData.Endpoint(smtpHost, smtpPort, smtpImplicit));
  }

  static Session session(String protocol, MailDirectData.Endpoint endpoint) {
    // Uses the JVM's default SSL socket factory when no factory is supplied.
    return session(protocol, endpoint, (SSLSocketFactory) SSLSocketFactory.getDefault());
  }

  static Session session(String protocol, MailDirectData.Endpoint endpoint, SSLSocketFactory factory) {
    // The protocol string forms the property prefix, e.g. "imaps" gives "mail.imaps." keys; write
    // timeouts are only set for non-IMAP protocols.
    boolean imap = protocol.startsWith("imap");
    String key = "mail." + protocol + ".";
    Properties p = new Properties();
    p.put(key + "connectiontimeout", "15000");
    p.put(key + "timeout", "30000");
    if (!imap) p.put(key + "writetimeout", "30000");
    p.put(key + "ssl.protocols", "TLSv1.3 TLSv1.2");
    // Checking server identity makes the TLS handshake verify that the certificate matches the
    // host name.
    p.put(key + "ssl.checkserveridentity", "true");
    // Endpoints with a username connect through the public-address socket factory.
    if (endpoint.username == null) p.put(key + "ssl.socketFactory", factory);
    else p.put(key + "socketFactory", new MailDirectPublicSocket(endpoint.host, endpoint.port));
    p.put(key + "ssl.socketFactory.fallback", "false");
    // Disabling fallback for both factory keys makes a failing socket factory an error rather than
    // a retry on a plain socket.
    p.put(key + "socketFactory.fallback", "false");
    p.put(key + "ssl.enable", Boolean.toString(endpoint.implicitTls));
    p.put(key + "starttls.enable", Boolean.toString(endpoint.starttls));
    // STARTTLS is enabled and required together, so a server that does not offer it fails the
    // connection instead of continuing unencrypted.
    p.put(key + "starttls.required", Boolean.toString(endpoint.starttls));
    // Peek mode lets message contents be fetched without the server marking them as seen.
    if (imap) p.put(key + "peek", "true");
    p.put("mail.mime.address.strict", "true");
    p.put("mail.mime.decodefilename", "true");
    return Session.getInstance(p);
  }
}
