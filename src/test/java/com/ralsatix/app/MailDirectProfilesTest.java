/*
 * Tests MailDirectProfiles: sealed storage kept apart per scope using the test keystore provider,
 * the checks protocol applies to typed server settings, and the failure shown when sealing an
 * export fails inside the setup dialog.
 */
package com.ralsatix.app;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.widget.*;

import com.ralsatix.app.host.AndroidKeyStoreProvider;

import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(MailDirectPluginTest.Runner.class)
public class MailDirectProfilesTest {
  /**
   * Returns null when protocol accepts the settings, else the refusal message; the encryption mode
   * and user are fixed.
   */
  static String refusal(String host, String port, String password, JSONObject current) {
    try {
      MailDirectProfiles.protocol(host, port, "tls", "bo", password, current);
      return null;
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  @Test
  public void eachScopeIsSealedApart() throws Exception {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
    Context context = RuntimeEnvironment.getApplication();
    // Two scopes share one context and one directory.
    MailDirectProfiles one = new MailDirectProfiles(context, "u1"), two = new MailDirectProfiles(context, "u2");
    one.write(new JSONObject().put("k", "v"));
    assertEquals("v", one.read().getString("k"));
    assertEquals(0, two.read().length());
    // Taken while u1's is the only file, so it is u1's sealed profile.
    File sealed = context.getNoBackupFilesDir().listFiles()[0];
    two.write(new JSONObject());
    // Every other file, u2's included, is overwritten with u1's bytes; u2 must then fail its tag
    // check, so a file sealed for one scope does not open in another, while u1 still reads.
    for (File other : context.getNoBackupFilesDir().listFiles())
      if (!other.equals(sealed)) Files.write(other.toPath(), Files.readAllBytes(sealed.toPath()));
    try { two.read(); fail(); } catch (javax.crypto.AEADBadTagException expected) {}
    assertEquals("v", one.read().getString("k"));
  }

  @Test
  public void protocolRefusesLocalHostsBadPortsAndReusesOnlyAnUnchangedPassword() throws Exception {
    // A literal IP, a .local name and an example.com host are all refused with the domain message.
    assertTrue(refusal("10.0.0.1", "993", "p", null).contains("域名"));
    assertTrue(refusal("mail.corp.local", "993", "p", null).contains("域名"));
    assertTrue(refusal("imap.example.com", "993", "p", null).contains("域名"));
    // A port above 65535, then a password with a carriage return.
    assertTrue(refusal("imap.host.net", "70000", "p", null).contains("端口"));
    assertTrue(refusal("imap.host.net", "993", "a\rb", null).contains("密码"));
    // The host is trimmed and lowercased.
    JSONObject current = MailDirectProfiles.protocol(" IMAP.Host.net ", "993", "tls", "bo", "old", null);
    assertEquals("imap.host.net", current.getString("host"));
    // An empty password reuses the current one while host and port match; changing the port to 994
    // makes it required again.
    assertEquals("old", MailDirectProfiles.protocol("imap.host.net", "993", "tls", "bo", "", current).getString("password"));
    assertTrue(refusal("imap.host.net", "994", "", current).contains("密码"));
  }

  @Test
  public void aBadExportKeyShowsASaveFailureInTheEnglishDialog() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The save callback seals an export with this key, which makes sealing throw.
    MailDirectSetup.open(activity, "bo@host.net", null, true, true, null,
        (imap, smtp) -> MailDirectProfiles.sealExport("c2hvcnQ=", imap, smtp), () -> {});
    Dialog dialog = ShadowDialog.getLatestDialog();
    List<EditText> fields = MailDirectPluginTest.views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
    String[] values = {"imap.host.net", "993", "bo", "p1", "smtp.host.net", "465", "bo", "p2"};
    for (int i = 0; i < 8; i++) fields.get(i).setText(values[i]);
    MailDirectPluginTest.click(dialog, "Save");
    // The failure text appears in the dialog, which stays open for another try.
    assertNotNull(MailDirectPluginTest.click(dialog, "Could not save. Reopen settings and try again."));
    assertTrue(dialog.isShowing());
  }
}
