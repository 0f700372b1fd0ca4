/*
 * Keeps one JSON document of mail server settings per account scope, in a no-backup file encrypted
 * with AES-GCM under an Android Keystore key. The file name comes from a hash of the scope, and
 * the same hash is bound into each ciphertext as associated data, so only an instance built for
 * that scope can decrypt it. The file holds a 12-byte IV followed by the ciphertext and tag;
 * read() and write() share one class-wide lock. Static helpers validate form input, build
 * endpoints and seal an export.
 */
package com.ralsatix.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class MailDirectProfiles {
  private static final String ALIAS = "mail-direct-profiles-v1";
  private final AtomicFile file;
  private final byte[] scopeHash;

  MailDirectProfiles(Context context, String accountScope) throws Exception {
    if (accountScope == null || accountScope.trim().isEmpty() || accountScope.length() > 512) {
      throw new IllegalArgumentException("Missing account scope");
    }
    // The 32-byte digest encodes to 43 URL-safe characters with no padding, so the file name
    // contains no slash or equals sign whatever the scope contains.
    scopeHash = MessageDigest.getInstance("SHA-256")
        .digest(accountScope.getBytes(StandardCharsets.UTF_8));
    String scope = Base64.encodeToString(scopeHash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), "mail-profiles-" + scope));
  }

  /**
   * The method is static synchronized so two threads cannot both find the alias missing and each
   * generate a key; the key is created on first use and shared by every scope.
   */
  private static synchronized SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  JSONObject read() throws Exception {
    byte[] bytes;
    try {
      synchronized (MailDirectProfiles.class) { bytes = file.readFully(); }
    } catch (FileNotFoundException missing) {
      // A missing file yields empty settings only when the base file is truly absent; otherwise
      // the read error propagates rather than being treated as empty.
      if (file.getBaseFile().exists()) throw missing;
      return new JSONObject();
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The first 12 bytes are the IV that write() stored. doFinal fails the 128-bit tag check if
    // the bytes were altered or the scope hash differs.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, 12));
    cipher.updateAAD(scopeHash);
    return new JSONObject(new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8));
  }

  void write(JSONObject value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher generates one; getIV reads it back and it is written ahead of
    // the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(scopeHash);
    byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
    synchronized (MailDirectProfiles.class) {
      FileOutputStream output = file.startWrite();
      try {
        output.write(cipher.getIV());
        output.write(encrypted);
        file.finishWrite(output);
      } catch (IOException exception) {
        file.failWrite(output);
        throw exception;
      }
    }
  }

  static String sealExport(String keyBase64, JSONObject imap, JSONObject smtp) throws Exception {
    JSONObject plain = new JSONObject();
    for (String protocol : new String[]{"imap", "smtp"}) {
      // Each endpoint is copied through its JSON text so removing the password leaves the caller's
      // object unchanged. The password moves to a top-level imapPassword or smtpPassword field.
      JSONObject endpoint = new JSONObject((protocol.equals("imap") ? imap : smtp).toString());
      plain.put(protocol + "Password", endpoint.remove("password"));
      plain.put(protocol, endpoint);
    }
    byte[] raw = Base64.decode(keyBase64, Base64.NO_WRAP);
    // The export key must decode to exactly 32 bytes (AES-256). The result is Base64 of the IV
    // followed by the ciphertext, the same layout as the profile file.
    if (raw.length != 32) throw new IllegalStateException("Invalid export key");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
    byte[] encrypted = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
    byte[] iv = cipher.getIV();
    if (iv.length != 12) throw new IllegalStateException();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(iv); output.write(encrypted);
    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
  }

  static JSONObject protocol(String host, String port, String encryption, String username, String password, JSONObject current) throws Exception {
    host = host.trim().toLowerCase(Locale.ROOT);
    username = username.trim();
    if (host.length() > 253 || !host.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")
        || host.matches(".*\\.(local|localhost|test|invalid|internal|example|onion)")
        || host.matches("(?:.*\\.)?example\\.(com|net|org)")) throw new IllegalArgumentException("请输入公网邮件服务器域名");
    // Any string of up to five digits passes here, so 70000 gets past this check and is stopped by
    // the range test below.
    if (!port.matches("[0-9]{1,5}")) throw new IllegalArgumentException("端口范围为 1–65535");
    int portValue = Integer.parseInt(port);
    if (portValue < 1 || portValue > 65535
        || (!encryption.equals("tls") && !encryption.equals("starttls") && !encryption.equals("none"))) {
      throw new IllegalArgumentException("请检查端口与加密方式");
    }
    if (username.isEmpty() || username.length() > 320 || username.matches("(?s).*\\p{Cntrl}.*")) {
      throw new IllegalArgumentException("请输入有效用户名");
    }
    // An empty password reuses the stored one only when host, port, encryption and username all
    // match the current settings; changing any of them requires a new password.
    if (password.isEmpty() && current != null && host.equals(current.getString("host"))
        && portValue == current.getInt("port") && encryption.equals(current.getString("encryption"))
        && username.equals(current.getString("username"))) password = current.getString("password");
    if (password.isEmpty() || password.length() > 4096 || password.matches("(?s).*[\\r\\n\\x00].*")) {
      throw new IllegalArgumentException("新增或更改服务器设置时，请输入对应密码");
    }
    return new JSONObject().put("host", host).put("port", portValue).put("encryption", encryption)
        .put("username", username).put("password", password);
  }

  static MailDirectData.Endpoint endpoint(JSONObject object) throws JSONException {
    String encryption = object.getString("encryption");
    if (!encryption.equals("tls") && !encryption.equals("starttls") && !encryption.equals("none")) {
      throw new JSONException("Invalid encryption mode");
    }
    // tls sets only the first flag, starttls only the second, and none leaves both false.
    return new MailDirectData.Endpoint(object.getString("host"), object.getInt("port"),
        encryption.equals("tls"), encryption.equals("starttls"),
        object.getString("username"), object.getString("password"));
  }
}
