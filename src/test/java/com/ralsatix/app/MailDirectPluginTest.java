/*
 * Runs the MailDirect plugin end to end through TestPage against a local GreenMail IMAPS/SMTPS
 * server. Class setup makes a throwaway certificate, trusts it as the JVM default and starts the
 * server once; each test gets a fresh page with the test keystore provider installed. The helpers
 * build execute calls for one fixed account and find and click dialog views by their label. The
 * tests cover manual account setup and sealing, sync, paging, message and attachment reads,
 * sending with a deferred Sent copy, request queueing and validation, release, and image fetch
 * refusal.
 */
package com.ralsatix.app;

import static org.junit.Assert.*;

import android.app.*;
import android.view.*;
import android.widget.*;

import com.getcapacitor.JSObject;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralsatix.app.host.AndroidKeyStoreProvider;

import jakarta.mail.*;
import jakarta.mail.internet.*;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.*;

import javax.net.ssl.*;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Conscrypt mode is off for this class; server() still strips a Conscrypt provider that an earlier
 * sandbox left installed.
 */
@RunWith(MailDirectPluginTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailDirectPluginTest {
  /** Robolectric leaves com.sun.* (com.sun.mail) out of its sandbox; jakarta.* must stay out with it. */
  public static final class Runner extends RobolectricTestRunner {
    public Runner(Class<?> test) throws InitializationError { super(test); }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
      // Robolectric reuses a sandbox whose configuration equals this one, and equals() compares
      // classes, not packages: the class keeps the default sandbox, which holds jakarta, apart.
      return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
          .doNotAcquirePackage("jakarta.").doNotAcquireClass("jakarta.mail.Session").build();
    }
  }

  /**
   * One GreenMail server shared by every test in the class, started in server() and stopped in
   * stop().
   */
  static GreenMail mail;
  /**
   * The JVM default SSLContext from before server() replaced it, put back in stop().
   */
  static SSLContext previous;
  /**
   * The mailbox owner whose login and password match the account that run() sends.
   */
  static GreenMailUser ada;
  TestPage page;

  /**
   * IMAPS/SMTPS on this machine's 993 and 465, the ports the code picks for ada@mail.test (the
   * test-hosts file points imap.mail.test and smtp.mail.test here), with the default trust store
   * swapped for one holding the server's own certificate.
   */
  @BeforeClass
  public static void server() throws Exception {
    File p12 = new File(Files.createTempDirectory("mail-tls").toFile(), "server.p12");
    // keytool from the running JDK makes a self-signed EC key whose names cover both mail hosts,
    // valid for two days; exit code 0 is asserted so a failed tool stops the class here rather
    // than at TLS time.
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
        "-dname", "CN=imap.mail.test", "-ext", "SAN=dns:imap.mail.test,dns:smtp.mail.test", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "changeit").start().waitFor());
    // GreenMail reads its TLS key from these properties, so they must be set before mail.start().
    System.setProperty("greenmail.tls.keystore.file", p12.getPath());
    System.setProperty("greenmail.tls.keystore.password", "changeit");
    // The same PKCS12 file, loaded as a trust store, makes the client accept the server's
    // self-signed certificate.
    KeyStore trust = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(p12)) { trust.load(in, "changeit".toCharArray()); }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    tmf.init(trust);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(null, tmf.getTrustManagers(), null);
    // The old default is kept before swapping so stop() can restore it for later classes.
    previous = SSLContext.getDefault();
    SSLContext.setDefault(context);
    // GreenMail enables anonymous suites only the JDK's TLS knows, and the JDK's TLS tables fail to
    // load under Robolectric's Conscrypt, which an earlier sandbox may have put first.
    Provider conscrypt = Security.getProvider("Conscrypt");
    // Conscrypt is taken out only around the server start.
    Security.removeProvider("Conscrypt");
    try {
      // Building an engine and asking for its parameters loads the JDK's TLS tables now, while
      // Conscrypt is absent.
      context.createSSLEngine().getSSLParameters();
      mail = new GreenMail(new ServerSetup[] {new ServerSetup(993, "127.0.0.1", "imaps"), new ServerSetup(465, "127.0.0.1", "smtps")});
      mail.start();
    } finally {
      // Put back at position 1 even if start fails, so other sandboxes still find Conscrypt first.
      if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
    }
    // Login and email are the same string and the password is secret, matching the account in
    // run().
    ada = mail.setUser("ada@mail.test", "ada@mail.test", "secret");
  }

  @AfterClass
  public static void stop() {
    mail.stop();
    // Restores the JVM default so later test classes do not keep trusting the throwaway
    // certificate.
    SSLContext.setDefault(previous);
  }

  @Before
  public void start() {
    // addProvider does nothing when a provider of that name is already installed, so the old entry
    // is removed first for the test keystore provider to take effect.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
    page = TestPage.start();
  }

  /**
   * Wraps params, given as name/value pairs, in an execute request for the fixed account, so each
   * call needs only a request id and a method.
   */
  TestPage.Reply run(String id, String method, Object... params) {
    return page.call("MailDirect", "execute", TestPage.json("requestId", id, "method", method, "params", TestPage.json(params),
        "account", TestPage.json("id", "ada", "email", "ada@mail.test", "credential", "secret")));
  }

  static JSONObject first(JSObject value, String key) throws Exception {
    return value.getJSONArray(key).getJSONObject(0);
  }

  /**
   * Blocks until the reply settles, then reads one field of its error object.
   */
  static String error(TestPage.Reply reply, String key) throws Exception {
    return reply.await().error.getString(key);
  }

  /**
   * Depth-first walk in child order, so EditTexts come back in layout order and tests can index
   * them by position.
   */
  static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
    if (type.isInstance(view)) out.add(type.cast(view));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
    return out;
  }

  /**
   * Clicks the first TextView whose text equals the label and returns it, or null when none shows
   * it, which tests use to assert a message is on screen.
   */
  static View click(Dialog dialog, String label) {
    for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
      if (label.contentEquals(view.getText())) { view.performClick(); return view; }
    return null;
  }

  @Test
  public void localAccountsAreSavedSealedListedAndRestored() throws Exception {
    JSObject scope = TestPage.json("scope", "u1");
    TestPage.Reply saved = page.call("MailDirect", "configureManual", TestPage.json("scope", "u1",
        "id", "acct-1", "email", "Bo@Mailhost-Ralsatix.net", "locale", "en"));
    // Field order is IMAP host, port, user, password, then the same four for SMTP.
    Dialog dialog = ShadowDialog.getLatestDialog();
    List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
    // Port 0 is out of range, so the first save must be refused.
    String[] values = {"imap.mailhost-ralsatix.net", "0", "bo", "pw1", "smtp.mailhost-ralsatix.net", "465", "bo", "pw2"};
    for (int i = 0; i < 8; i++) fields.get(i).setText(values[i]);
    click(dialog, "Save on device");
    // No result reached JavaScript and the range message is on screen.
    assertTrue(saved.results.isEmpty() && click(dialog, "Use a port from 1 to 65535 and select an encryption mode.") != null);
    fields.get(1).setText("993");
    click(dialog, "Save on device");
    assertEquals("acct-1", saved.ok().getString("id"));
    // The sealed profile file in no-backup storage, read as ISO-8859-1 so every byte maps to one
    // char and any plain-text secret would show up in the search.
    File sealed = RuntimeEnvironment.getApplication().getNoBackupFilesDir().listFiles((d, n) -> n.startsWith("mail-profiles-"))[0];
    String bytes = new String(Files.readAllBytes(sealed.toPath()), "ISO-8859-1");
    // The lowercased email, a password and a host prefix must not appear as plain text.
    assertFalse(bytes.contains("bo@mailhost") || bytes.contains("pw1") || bytes.contains("imap."));
    JSONObject account = first(page.call("MailDirect", "manualAccounts", scope).ok(), "accounts");
    // The email comes back lowercased.
    assertEquals("bo@mailhost-ralsatix.net", account.getString("email"));
    assertFalse(account.getBoolean("localOnly"));
    // restoreDiscovery for this id removes the saved account, so the list below is empty.
    assertNull(page.call("MailDirect", "restoreDiscovery", TestPage.json("scope", "u1", "id", "acct-1")).error);
    assertEquals(0, page.call("MailDirect", "manualAccounts", scope).ok().getJSONArray("accounts").length());
    // No locale is passed here, and the dialog's cancel label is the Chinese one; cancelling
    // resolves the call with cancelled true instead of an error.
    TestPage.Reply cancelled = page.call("MailDirect", "configureManual", TestPage.json("scope", "u1", "email", "c@d.net"));
    click(ShadowDialog.getLatestDialog(), "取消");
    assertTrue(cancelled.ok().getBoolean("cancelled"));
  }

  static MimeMessage mime(String subject) throws Exception {
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    message.setFrom("bo@mail.test");
    message.setRecipients(Message.RecipientType.TO, "ada@mail.test");
    message.setSubject(subject);
    return message;
  }

  @Test
  public void mailRunsAgainstTheServer() throws Exception {
    // First is plain text; Second is multipart with an HTML part holding one remote image and a
    // text attachment.
    MimeMessage one = mime("First"), two = mime("Second");
    one.setText("one");
    ada.deliver(one);
    MimeBodyPart html = new MimeBodyPart(), file = new MimeBodyPart();
    html.setContent("<p>hi <img src=\"https://img.example/a.png\"></p>", "text/html; charset=utf-8");
    file.setText("hello");
    file.setFileName("note.txt");
    two.setContent(new MimeMultipart(html, file));
    ada.deliver(two);

    // Listeners are registered before the sync so no event is missed.
    TestPage.Reply progress = page.listen("MailDirect", "syncProgress"), ready = page.listen("MailDirect", "messageReady");
    // Both delivered messages are fetched, and the last progress event reports both loaded.
    assertEquals(2, first(run("r1", "mail.sync").ok(), "mailboxes").getInt("fetched"));
    assertEquals(2, progress.await().last().getInt("loaded"));
    JSONObject box = first(run("r2", "mail.mailboxes").ok(), "mailboxes");
    // With limit 1 the newest message comes first, and nextCursor pages to the older one.
    JSObject top = run("r3", "mail.messages", "mailbox", "INBOX", "limit", 1).ok();
    assertEquals("Second", first(top, "messages").getString("subject"));
    assertEquals("First", first(run("r4", "mail.messages", "mailbox", "INBOX", "limit", 1, "cursor", top.getString("nextCursor")).ok(), "messages").getString("subject"));
    // The same coordinates, index 0 included, serve both the message read and the attachment read.
    Object[] at = {"mailbox", "INBOX", "uid", first(top, "messages").getLong("uid"), "uidValidity", box.getLong("uidValidity"), "index", 0};
    JSObject message = run("r5", "mail.message", at).ok().getJSObject("message");
    // The HTML part reports its remote image URL in remoteUrls.
    assertEquals("https://img.example/a.png", message.getJSObject("html").getJSONArray("remoteUrls").get(0));
    assertEquals("note.txt", first(message, "attachments").getString("filename"));
    // messageReady carries the request id of the read that produced it.
    assertEquals("r5", ready.await().last().getString("requestId"));
    assertEquals("aGVsbG8=", run("r6", "mail.attachment", at).ok().getString("base64"));

    JSObject draft = TestPage.json("to", "ada@mail.test", "subject", "Out", "body", "sent body");
    // Sent is created only after this call, and the send reports its Sent copy as pending.
    JSObject sent = run("r7", "mail.send", "outboxId", "o1", "draft", draft).ok();
    assertEquals("sent pending", sent.getString("outcome") + " " + sent.getString("sentCopy"));
    assertEquals("pending", first(run("r8", "mail.outbox").ok(), "outbox").getString("sentCopy"));
    mail.getManagers().getImapHostManager().createMailbox(ada, "Sent");
    // Once Sent exists, retrying the copy for o1 saves it, and the server folder then holds one
    // message.
    assertTrue(run("r9", "mail.sentRetry", "outboxId", "o1").ok().getBoolean("saved"));
    assertEquals(1, mail.getManagers().getImapHostManager().getFolder(ada, "Sent").getMessageCount());

    // Release without clear, then with clear, which removes the cached index on disk in the
    // background.
    assertNull(page.call("MailDirect", "release", TestPage.json("accountId", "ada")).error);
    assertNull(page.call("MailDirect", "release", TestPage.json("accountId", "ada", "clear", true)).error);
    File index = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "mail-direct-v1/index");
    // Polls up to 500 times at 10 ms, about five seconds, for the index directory to empty.
    for (int i = 0; i < 500 && index.list().length > 0; i++) Thread.sleep(10);
    // After clearing, mailboxes no longer carry a cached uidValidity and the outbox is empty.
    assertFalse(first(run("r10", "mail.mailboxes").ok(), "mailboxes").has("uidValidity"));
    assertEquals(0, run("r11", "mail.outbox").ok().getJSONArray("outbox").length());
  }

  @Test
  public void executeRefusesBadRequestsAndQueuesByRequestId() throws Exception {
    List<TestPage.Reply> images = new ArrayList<>();
    // Two image fetches hold both mail threads until the main looper runs their trust probes.
    for (int i = 0; i < 2; i++) images.add(page.call("MailDirect", "remoteImage", null));
    // Queued behind the held threads, so its id is still live when reused on the next line.
    TestPage.Reply queued = run("dup", "mail.mailboxes");
    assertEquals("Duplicate mail request id", run("dup", "mail.outbox").error.getString("message"));
    // Cancelling the queued request answers it with MAIL_DIRECT_CANCELLED, checked below.
    assertNull(page.call("MailDirect", "cancel", TestPage.json("requestId", "dup")).error);
    // Fifteen more image calls join the queue; while it is loaded, release with clear for another
    // account reports busy.
    for (int i = 0; i < 15; i++) images.add(page.call("MailDirect", "remoteImage", null));
    assertEquals("MAIL_DIRECT_BUSY", page.call("MailDirect", "release", TestPage.json("accountId", "bob", "clear", true)).error.getString("code"));
    assertEquals("MAIL_DIRECT_CANCELLED", error(queued, "code"));
    // Image calls made with no params all end as unavailable.
    for (TestPage.Reply image : images) assertEquals("Image unavailable", error(image, "message"));
    // Blank names and names with CR or LF are refused.
    assertEquals("Invalid mailbox name", error(run("m", "mail.messages", "mailbox", " "), "message"));
    assertEquals("Invalid mailbox name", error(run("n", "mail.messages", "mailbox", "a\r\nb"), "message"));
    assertEquals("Missing mail draft", error(run("s", "mail.send", "outboxId", "o2"), "message"));
    assertEquals("Missing mail account", error(page.call("MailDirect", "execute", TestPage.json("requestId", "a", "method", "mail.outbox")), "message"));
  }

  @Test
  public void releaseWithClearWaitsOnlyForTheReleasedAccount() throws Exception {
    // imap.slow.test is 127.0.0.2 (test-hosts), where the connection is taken and never answered.
    try (ServerSocket silent = new ServerSocket(993, 1, InetAddress.getByName("127.0.0.2"))) {
      // The sync for cy connects to the silent socket and waits; its reply stays open.
      TestPage.Reply sync = page.call("MailDirect", "execute", TestPage.json("requestId", "slow", "method", "mail.sync",
          "account", TestPage.json("id", "cy", "email", "cy@slow.test", "credential", "secret")));
      // Release with clear for ada finishes while cy's sync is still pending, so it does not wait
      // on other accounts.
      assertNull(page.call("MailDirect", "release", TestPage.json("accountId", "ada", "clear", true)).await().error);
      assertTrue(sync.results.isEmpty() && sync.error == null);
    }
  }

  @Test
  public void remoteImageRefusesAHostThatResolvesToThisMachine() throws Exception {
    // img.example passes the public-HTTPS URL rule; the test-hosts file resolves it to 127.0.0.1.
    assertEquals("Image unavailable", error(page.call("MailDirect", "remoteImage", TestPage.json("url", "https://img.example/a.png")), "message"));
  }
}
