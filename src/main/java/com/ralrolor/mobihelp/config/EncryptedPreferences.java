/*
 * Wraps a private SharedPreferences file so that values are AES-encrypted on the way in, through
 * the editor from createEditor, and decrypted on the way out, through getAll. The key is fixed
 * when the object is built, from ANDROID_ID and the package name. An entry written under another
 * device or package fails to decrypt, and getAll skips it. Every typed put is turned into
 * putString of the value's text, so all values come back as Strings.
 */
package com.ralrolor.mobihelp.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored AES-encrypted (random IV, then the ciphertext, in
 * Base64) under a key derived from the device's ANDROID_ID. Keys stay plain; values are read back
 * as plain Strings.
 */
public class EncryptedPreferences {

  /**
   * CBC needs a 16-byte IV for each value. PKCS5 pads the plaintext to a multiple of 16 bytes, so
   * a 5-byte value gives 16 bytes of ciphertext, 32 stored bytes and 44 Base64 characters.
   */
  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
  /**
   * Equals the AES block size, which CBC requires the IV length to match.
   */
  private static final int IV_LENGTH = 16;

  private final SharedPreferences preferences;
  private final SecretKeySpec key;

  public EncryptedPreferences(Context context, String name) {
    preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    // The same device and package give the same key on each start, which is what lets values
    // written earlier still decrypt.
    key = deriveKey(androidId + ":" + context.getPackageName());
  }

  private static SecretKeySpec deriveKey(String seed) {
    try {
      // SHA-256 gives 32 bytes, and only the first 16 are kept, so the key is 128-bit AES.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(Charsets.DEFAULT_CHARSET));
      return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    } catch (GeneralSecurityException e) {
      // Every Java platform must provide SHA-256. Wrapping the checked exception as unchecked
      // keeps the constructor free of throws clauses.
      throw new IllegalStateException(e);
    }
  }

  private String encrypt(String value) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      // A fresh random IV on each write means the same value encrypts to different stored text
      // each time.
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(value.getBytes(Charsets.DEFAULT_CHARSET));
      // Stored layout: the IV in bytes 0 to 15, then the ciphertext. This lets decrypt recover the
      // IV from the value itself.
      byte[] stored = new byte[IV_LENGTH + encrypted.length];
      System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
      System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
      // NO_WRAP keeps the text on one line, and decrypt decodes with the same flag.
      return Base64.encodeToString(stored, Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private String decrypt(String stored) throws GeneralSecurityException {
    // Bad Base64 here, or a value shorter than 16 bytes in the IV spec below, throws
    // IllegalArgumentException. getAll catches that together with the crypto failures.
    byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
    return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH),
        Charsets.DEFAULT_CHARSET);
  }

  /**
   * Every readable entry, decrypted. A value that no longer decrypts (e.g. another device's) is
   * left out.
   */
  public Map getAll() {
    Map<String, String> values = new HashMap<String, String>();
    // String.valueOf reads each raw entry as the stored Base64 text.
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      try {
        values.put(entry.getKey(), decrypt(String.valueOf(entry.getValue())));
      } catch (GeneralSecurityException | IllegalArgumentException e) {
        // Only the entry's name is logged, not its stored value.
        Log.e("MOBIHELP", "Unreadable preference " + entry.getKey(), e);
      }
    }
    // The map is a new one, so changing it does not change the store.
    return values;
  }

  public boolean contains(String name) {
    // Checks the raw store, so this is true even for an entry that getAll would drop as
    // unreadable.
    return preferences.contains(name);
  }

  public SharedPreferences.Editor createEditor() {
    // As with any SharedPreferences editor, changes are saved only when commit or apply is called
    // on the returned editor.
    return new Editor(preferences.edit());
  }

  /**
   * Encrypts each value on its way into the store.
   */
  private class Editor implements SharedPreferences.Editor {

    private final SharedPreferences.Editor editor;

    Editor(SharedPreferences.Editor editor) {
      this.editor = editor;
    }

    @Override
    public SharedPreferences.Editor putString(String name, String value) {
      // A null value removes the entry rather than storing an encrypted null.
      if (value == null) {
        editor.remove(name);
      } else {
        editor.putString(name, encrypt(value));
      }
      return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String name, Set<String> values) {
      // Values are read back as plain Strings only.
      throw new UnsupportedOperationException("String sets are not stored");
    }

    @Override
    public SharedPreferences.Editor putInt(String name, int value) {
      // Typed values are stored as text. For example, putInt with 42 stores the encryption of
      // "42", and readers get the String "42" back.
      return putString(name, Integer.toString(value));
    }

    @Override
    public SharedPreferences.Editor putLong(String name, long value) {
      return putString(name, Long.toString(value));
    }

    @Override
    public SharedPreferences.Editor putFloat(String name, float value) {
      return putString(name, Float.toString(value));
    }

    @Override
    public SharedPreferences.Editor putBoolean(String name, boolean value) {
      return putString(name, Boolean.toString(value));
    }

    @Override
    public SharedPreferences.Editor remove(String name) {
      // Names are stored plain, so removal needs no encryption.
      editor.remove(name);
      return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
      editor.clear();
      return this;
    }

    @Override
    public boolean commit() {
      return editor.commit();
    }

    @Override
    public void apply() {
      editor.apply();
    }
  }
}
