/*
 * Round-trips values through EncryptedPreferences. Writes go through its editor, and the
 * SharedPreferences file of the same name then holds a string that does not contain the plain
 * value. A second instance over that file reads every entry back as plain text, and removal
 * through the editor drops the key.
 */
package com.ralrolor.mobihelp.config;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

  @Test
  public void storesCiphertextAndReadsBackPlainValues() {
    Context context = RuntimeEnvironment.getApplication();
    EncryptedPreferences preferences = new EncryptedPreferences(context, "EncryptedTest");
    // One write uses commit and the other apply, so both editor paths are covered before the raw
    // file is read.
    preferences.createEditor().putString("CONFIG_API_KEY", "user-api-key").commit();
    preferences.createEditor().putString("CONFIG_DOMAIN", "https://help.example.com").apply();

    String stored = context.getSharedPreferences("EncryptedTest", Context.MODE_PRIVATE)
        .getString("CONFIG_API_KEY", null);
    assertNotNull(stored);
    assertFalse(stored.contains("user-api-key"));

    // A second instance over the same file name must return both keys decrypted.
    EncryptedPreferences reopened = new EncryptedPreferences(context, "EncryptedTest");
    assertEquals("user-api-key", reopened.getAll().get("CONFIG_API_KEY"));
    assertEquals("https://help.example.com", reopened.getAll().get("CONFIG_DOMAIN"));
    assertTrue(reopened.contains("CONFIG_API_KEY"));

    reopened.createEditor().remove("CONFIG_API_KEY").commit();
    assertFalse(reopened.contains("CONFIG_API_KEY"));
    // After the API key is removed only CONFIG_DOMAIN is left, so getAll reports one entry.
    assertEquals(1, reopened.getAll().size());
  }
}
