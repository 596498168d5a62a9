/*
 * Derives key bytes by hashing with SHA-1. installIdBytes reads a random UUID from the default
 * preferences and creates and commits one on the first call, so later calls on the same install
 * hash the same id. deviceFingerprintBytes hashes the build fingerprint and ANDROID_ID, joined by
 * a slash.
 */
package com.fenrelio.speedx.gamedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Key material for the sealed values in preferences. The install key comes from an id made once
 * per install and kept in preferences; the fingerprint key, derived from the device, only reads
 * what older versions saved.
 */
final class DeviceKey
{
  /**
   * Preference key of the stored id. Changing it would make a new id, and therefore different key
   * bytes, on every install.
   */
  private static final String installIdKey = "__install_id__";

  private DeviceKey () {}

  static byte[] installIdBytes (Context context)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (context);

    String id = preferences.getString (installIdKey, null);
    if (id == null)
    {
      id = UUID.randomUUID ().toString ();
      // Committed before the hash is returned, so the id is stored before any value is sealed with
      // it.
      preferences.edit ().putString (installIdKey, id).commit ();
    }

    return digest (id);
  }

  static byte[] deviceFingerprintBytes (Context context)
  {
    // If ANDROID_ID is null, the string concatenation below inserts "null".
    String androidId = Settings.Secure.getString (context.getContentResolver (), Settings.Secure.ANDROID_ID);

    return digest (Build.FINGERPRINT + "/" + androidId);
  }

  // DESKeySpec reads the first 8 bytes, so the whole id is folded into them.
  private static byte[] digest (String value)
  {
    try
    {
      // SHA-1 always gives 20 bytes, whatever the input length. Every Java platform must support
      // both SHA-1 and UTF-8.
      return MessageDigest.getInstance ("SHA-1").digest (value.getBytes ("UTF-8"));
    }
    catch (Exception e) { throw new RuntimeException (e); }
  }
}
