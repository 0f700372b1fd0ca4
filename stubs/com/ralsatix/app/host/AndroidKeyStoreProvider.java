/*
 * The generator always makes 32 random bytes, 256 bits, whatever key size or purposes the
 * KeyGenParameterSpec sets. It returns a SecretKeySpec whose getEncoded gives those bytes. Keys
 * from the device's AndroidKeyStore honour the spec's size and don't export their material.
 */
package com.ralsatix.app.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the device's "AndroidKeyStore" security provider, which Robolectric lacks: its AES
 * KeyGenerator (keyed by a KeyGenParameterSpec alias) and its KeyStore of secret keys. Keys live in
 * this process only. Tests install it with Security.addProvider(new AndroidKeyStoreProvider()).
 */
public final class AndroidKeyStoreProvider extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private final SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom ignored) { throw new IllegalStateException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(int size, SecureRandom ignored) { throw new IllegalStateException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom ignored) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }
    @Override protected SecretKey engineGenerateKey() {
      byte[] raw = new byte[32];
      random.nextBytes(raw);
      SecretKey key = new SecretKeySpec(raw, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream in, char[] password) {}
  }
}
