/*
 * Keeps the player's credit balance and a banner flag in default shared preferences, each stored
 * as a string encrypted by DesObjectCodec with the per-install key from DeviceKey. addPack reads
 * the current balance, adds the pack's value from a fixed table and writes the sum back. Buying
 * the large pack also stores the value that makes isBannerEnabled return false. Reads swallow
 * every failure and fall back to defaults, so a missing or unreadable entry reads as zero credits
 * and an enabled banner.
 */
package com.fenrelio.speedx.gamedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenrelio.speedx.codec.DesObjectCodec;

import java.util.HashMap;

public final class CreditStore
{
  /**
   * Maps pack name to credits and is filled once by the static block at the end of the class.
   */
  private static HashMap packValues = new HashMap ();

  public static int getCredits (SharedPreferences preferences, Context context)
  {
    String current = preferences.getString ("__crs__", null);

    if (current != null)
    {
      try
      {
        // The stored string decrypts to the decimal text written by setCredits; any decrypt, cast
        // or parse failure falls through to 0.
        return Integer.parseInt ((String)DesObjectCodec.decryptObject (current, DeviceKey.installIdBytes (context)));
      }
      catch (Throwable t) {}
    }

    return 0;
  }

  public static void setCredits (SharedPreferences preferences, Context context, int credits)
  {
    String encrypted = DesObjectCodec.encryptObject (String.valueOf (credits), DeviceKey.installIdBytes (context));

    SharedPreferences.Editor edit = preferences.edit ();

    edit.putString ("__crs__", encrypted);
    // commit writes synchronously, so the new balance is stored before the method returns.
    edit.commit ();
  }

  public static boolean isBannerEnabled (SharedPreferences preferences, Context context)
  {
    try
    {
      String current = preferences.getString ("__banner__", null);

      if (current != null)
      {
        // Only a stored value equal to "disabled", ignoring case, turns the banner off; the
        // "DISABLED" written by addPack matches.
        return !"disabled".equalsIgnoreCase ((String)DesObjectCodec.decryptObject (current, DeviceKey.installIdBytes (context)));
      }
    }
    catch (Throwable t) {}

    return true;
  }

  public static void addPack (Context context, String pack)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (context);

    // For example, a balance of 150 plus pack_medium stores 350.
    setCredits (preferences, context, getCredits (preferences, context) + getPackValue (pack));

    if ("pack_large".equalsIgnoreCase (pack))
    {
      String encrypted = DesObjectCodec.encryptObject ("DISABLED", DeviceKey.installIdBytes (context));

      SharedPreferences.Editor edit = preferences.edit ();

      edit.putString ("__banner__", encrypted);
      edit.commit ();
    }
  }

  public static int getPackValue (String pack)
  {
    // The mapped Integer is unboxed, so the name has to be one of the three keys put in by the
    // static block.
    return (Integer)packValues.get (pack);
  }

  static
  {
    packValues.put ("pack_small", 100);
    packValues.put ("pack_medium", 200);
    packValues.put ("pack_large", 500);
  }
}
