package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralsatix.app.host.AndroidKeyStoreProvider;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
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

@RunWith(MailDirectPluginTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailDirectPluginTest {
  /**
   * Robolectric never takes com.sun.* into its sandbox, so com.sun.mail.imap would extend another
   * copy of jakarta.mail than the app's and GreenMail's; this runner leaves jakarta.* outside too.
   */
  public static final class Runner extends RobolectricTestRunner {
    public Runner(Class<?> test) throws InitializationError { super(test); }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
      return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("jakarta.").build();
    }
  }

  static GreenMail mail;
  static SSLContext previous;
  static GreenMailUser ada;
  TestPage page;

  /**
   * A real IMAPS/SMTPS server on this machine's 993 and 465, the ports the code picks for
   * ada@mail.test; the mail-hosts file points imap.mail.test and smtp.mail.test here, and the
   * default trust store is replaced by one holding this server's certificate.
   */
  @BeforeClass
  public static void server() throws Exception {
    File dir = Files.createTempDirectory("mail-tls").toFile(), p12 = new File(dir, "server.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keyalg", "EC", "-alias", "mail", "-dname", "CN=imap.mail.test", "-ext",
        "SAN=dns:imap.mail.test,dns:smtp.mail.test", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", p12.getPath(), "-storepass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    System.setProperty("greenmail.tls.keystore.file", p12.getPath());
    System.setProperty("greenmail.tls.keystore.password", "changeit");
    KeyStore trust = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(p12)) { trust.load(in, "changeit".toCharArray()); }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    tmf.init(trust);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(null, tmf.getTrustManagers(), null);
    previous = SSLContext.getDefault();
    SSLContext.setDefault(context);
    // GreenMail enables anonymous suites that only the JDK's own TLS knows, and the JDK's TLS
    // tables fail to load under Robolectric's Conscrypt, which an earlier sandbox may have put first.
    Provider conscrypt = Security.getProvider("Conscrypt");
    Security.removeProvider("Conscrypt");
    try {
      context.createSSLEngine().getSSLParameters();
      mail = new GreenMail(new ServerSetup[] {new ServerSetup(993, "127.0.0.1", "imaps"),
          new ServerSetup(465, "127.0.0.1", "smtps")});
      mail.start();
    } finally {
      if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
    }
    ada = mail.setUser("ada@mail.test", "ada@mail.test", "secret");
  }

  @AfterClass
  public static void stop() {
    mail.stop();
    SSLContext.setDefault(previous);
  }

  @Before
  public void start() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
    page = TestPage.start();
  }

  static final JSObject ACCOUNT = TestPage.json("id", "ada", "email", "ada@mail.test", "credential", "secret");

  TestPage.Reply run(String id, String method, JSObject params) {
    return page.call("MailDirect", "execute", TestPage.json("requestId", id, "method", method,
        "account", ACCOUNT, "params", params));
  }

  static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
    if (type.isInstance(view)) out.add(type.cast(view));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
    return out;
  }

  static View click(Dialog dialog, String label) {
    for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
      if (label.contentEquals(view.getText())) { view.performClick(); return view; }
    return null;
  }

  @Test
  public void localAccountsAreSavedSealedListedAndRestored() throws Exception {
    JSObject scope = TestPage.json("scope", "u1");
    TestPage.Reply saved = page.call("MailDirect", "configureManual", TestPage.json("scope", "u1",
        "id", "acct-1", "email", "Bo@Mailhost-Ralsatix.net", "locale", "en", "label", "Work"));
    Dialog dialog = ShadowDialog.getLatestDialog();
    List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
    String[] values = {"imap.mailhost-ralsatix.net", "0", "bo", "pw1", "smtp.mailhost-ralsatix.net", "465", "bo", "pw2"};
    for (int i = 0; i < 8; i++) fields.get(i).setText(values[i]);
    click(dialog, "Save on device");
    assertTrue(saved.results.isEmpty() && saved.error == null);
    assertTrue(click(dialog, "Use a port from 1 to 65535 and select an encryption mode.") != null);
    fields.get(1).setText("993");
    click(dialog, "Save on device");
    assertEquals("acct-1", saved.ok().getString("id"));
    File[] sealed = RuntimeEnvironment.getApplication().getNoBackupFilesDir().listFiles((d, n) -> n.startsWith("mail-profiles-"));
    String bytes = new String(Files.readAllBytes(sealed[0].toPath()), "ISO-8859-1");
    assertFalse(bytes.contains("bo@mailhost") || bytes.contains("pw1") || bytes.contains("imap."));
    JSONArray accounts = page.call("MailDirect", "manualAccounts", scope).ok().getJSONArray("accounts");
    assertEquals("bo@mailhost-ralsatix.net", accounts.getJSONObject(0).getString("email"));
    assertFalse(accounts.getJSONObject(0).getBoolean("localOnly"));
    assertEquals(null, page.call("MailDirect", "restoreDiscovery", TestPage.json("scope", "u1", "id", "acct-1")).error);
    assertEquals(0, page.call("MailDirect", "manualAccounts", scope).ok().getJSONArray("accounts").length());
    TestPage.Reply cancelled = page.call("MailDirect", "configureManual", TestPage.json("scope", "u1", "email", "c@d.net"));
    click(ShadowDialog.getLatestDialog(), "取消");
    assertTrue(cancelled.ok().getBoolean("cancelled"));
  }

  @Test
  public void mailRunsAgainstTheServer() throws Exception {
    Session session = Session.getInstance(new Properties());
    MimeMessage first = new MimeMessage(session);
    first.setFrom("bo@mail.test"); first.setRecipients(Message.RecipientType.TO, "ada@mail.test");
    first.setSubject("First"); first.setText("one");
    ada.deliver(first);
    MimeMessage second = new MimeMessage(session);
    second.setFrom("bo@mail.test"); second.setRecipients(Message.RecipientType.TO, "ada@mail.test");
    second.setSubject("Second");
    MimeBodyPart html = new MimeBodyPart(), file = new MimeBodyPart();
    html.setContent("<p>hi <img src=\"https://img.example/a.png\"></p>", "text/html; charset=utf-8");
    file.setText("hello"); file.setFileName("note.txt"); file.setDisposition("attachment");
    second.setContent(new MimeMultipart(html, file));
    ada.deliver(second);

    TestPage.Reply progress = page.listen("MailDirect", "syncProgress");
    TestPage.Reply ready = page.listen("MailDirect", "messageReady");
    assertEquals(2, run("r1", "mail.sync", new JSObject()).ok().getJSONArray("mailboxes").getJSONObject(0).getInt("fetched"));
    assertEquals(2, progress.await().last().getInt("loaded"));
    JSObject box = JSObject.fromJSONObject(run("r2", "mail.mailboxes", new JSObject()).ok().getJSONArray("mailboxes").getJSONObject(0));
    assertEquals(2, box.getInt("count"));
    JSObject top = run("r3", "mail.messages", TestPage.json("mailbox", "INBOX", "limit", 1)).ok();
    JSONArray rows = top.getJSONArray("messages");
    assertEquals("Second", rows.getJSONObject(0).getString("subject"));
    JSObject next = run("r4", "mail.messages", TestPage.json("mailbox", "INBOX", "limit", 1, "cursor", top.getString("nextCursor"))).ok();
    assertEquals("First", next.getJSONArray("messages").getJSONObject(0).getString("subject"));
    JSObject at = TestPage.json("mailbox", "INBOX", "uid", rows.getJSONObject(0).getLong("uid"),
        "uidValidity", box.getLong("uidValidity"), "index", 0);
    JSObject message = run("r5", "mail.message", at).ok().getJSObject("message");
    assertEquals("https://img.example/a.png", message.getJSObject("html").getJSONArray("remoteUrls").get(0));
    assertEquals("note.txt", message.getJSONArray("attachments").getJSONObject(0).getString("filename"));
    assertEquals("r5", ready.await().last().getString("requestId"));
    assertEquals("aGVsbG8=", run("r6", "mail.attachment", at).ok().getString("base64"));

    JSObject draft = TestPage.json("to", "ada@mail.test", "subject", "Out", "body", "sent body");
    JSObject sent = run("r7", "mail.send", TestPage.json("outboxId", "o1", "draft", draft)).ok();
    assertEquals("sent", sent.getString("outcome"));
    assertEquals("pending", sent.getString("sentCopy"));
    assertEquals("pending", run("r8", "mail.outbox", new JSObject()).ok().getJSONArray("outbox").getJSONObject(0).getString("sentCopy"));
    mail.getManagers().getImapHostManager().createMailbox(ada, "Sent");
    assertTrue(run("r9", "mail.sentRetry", TestPage.json("outboxId", "o1")).ok().getBoolean("saved"));
    assertEquals(1, mail.getManagers().getImapHostManager().getFolder(ada, "Sent").getMessageCount());

    assertEquals(null, page.call("MailDirect", "release", TestPage.json("accountId", "ada")).error);
    assertEquals(null, page.call("MailDirect", "release", TestPage.json("accountId", "ada", "clear", true)).error);
    File index = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "mail-direct-v1/index");
    for (int i = 0; i < 500 && index.list().length > 0; i++) Thread.sleep(10);
    box = JSObject.fromJSONObject(run("r10", "mail.mailboxes", new JSObject()).ok().getJSONArray("mailboxes").getJSONObject(0));
    assertFalse(box.has("uidValidity"));
    assertEquals(0, run("r11", "mail.outbox", new JSObject()).ok().getJSONArray("outbox").length());
  }

  @Test
  public void executeRefusesBadRequestsAndQueuesByRequestId() {
    List<TestPage.Reply> images = new ArrayList<>();
    // Two image fetches hold both mail threads until the main looper runs their trust probes.
    for (int i = 0; i < 2; i++) images.add(page.call("MailDirect", "remoteImage", new JSObject()));
    TestPage.Reply queued = run("dup", "mail.mailboxes", new JSObject());
    assertEquals("Duplicate mail request id", run("dup", "mail.outbox", new JSObject()).error.getString("message"));
    assertEquals(null, page.call("MailDirect", "cancel", TestPage.json("requestId", "dup")).error);
    for (int i = 0; i < 15; i++) images.add(page.call("MailDirect", "remoteImage", new JSObject()));
    TestPage.Reply release = page.call("MailDirect", "release", TestPage.json("accountId", "bob", "clear", true));
    assertEquals("MAIL_DIRECT_BUSY", release.error.getString("code"));
    assertEquals("MAIL_DIRECT_CANCELLED", queued.await().error.getString("code"));
    for (TestPage.Reply image : images) assertEquals("Image unavailable", image.await().error.getString("message"));
    assertEquals("Invalid mailbox name", run("m", "mail.messages", TestPage.json("mailbox", " ")).await().error.getString("message"));
    assertEquals("Missing mail draft", run("s", "mail.send", TestPage.json("outboxId", "o2")).await().error.getString("message"));
    TestPage.Reply anonymous = page.call("MailDirect", "execute", TestPage.json("requestId", "a", "method", "mail.outbox"));
    assertEquals("Missing mail account", anonymous.await().error.getString("message"));
  }

  @Test
  public void remoteImageRefusesAHostThatResolvesToThisMachine() {
    // img.example passes the public-HTTPS URL rule, but the mail-hosts file resolves it to 127.0.0.1.
    TestPage.Reply image = page.call("MailDirect", "remoteImage", TestPage.json("url", "https://img.example/a.png"));
    assertEquals("Image unavailable", image.await().error.getString("message"));
  }
}
