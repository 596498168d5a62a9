/*
 * Holds a fixed table of seven upgrades. Their bought levels are saved as an encrypted int array
 * in default shared preferences. Their unlock limits are derived from the number of races
 * unlocked. loadUpgrades reads the levels with the install key and, only if that fails, with the
 * device fingerprint key, saving them again under the install key when the fallback succeeds.
 * unlockedLevel is never stored: it starts from the static block and is raised by unlockRace,
 * which StageStorage calls after loading its status.
 */
package com.fenrelio.speedx.gamedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenrelio.speedx.codec.DesObjectCodec;

public final class Upgrades
{
  /**
   * Values after the name and max level are per-level costs. Saved levels are matched to this
   * table by position, so reordering entries changes which saved level each one gets.
   */
  private static Upgrade[] upgrades =
  {
    new Upgrade ("flow_control", 2, 10, 30),
    new Upgrade ("strong_shields", 3, 10, 15, 25),
    new Upgrade ("add_shield_slot", 2, 20, 30),
    new Upgrade ("shields_recharger", 3, 10, 15, 25),
    new Upgrade ("tachyon_torpedo", 3, 15, 15, 15),
    new Upgrade ("phase_shift", 2, 20, 45),
    new Upgrade ("tachyon_boost", 2, 10, 15)
  };

  private static String upgradesKey = "__upgrades_status__";

  static
  {
    // initial unlock
    upgrades[0].unlockedLevel = 1;
    upgrades[2].unlockedLevel = 1;
  }

  private Upgrades () {}

  public static void loadUpgrades (Context context)
  {
    if (!readUpgrades (context, DeviceKey.installIdBytes (context)))
    {
      if (readUpgrades (context, DeviceKey.deviceFingerprintBytes (context)))
      {
        saveUpgrades (context);
      }
    }
  }

  private static boolean readUpgrades (Context context, byte[] key)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (context);

    String current = preferences.getString (upgradesKey, null);
    if (current != null)
    {
      try
      {
        int[] levels = (int[])DesObjectCodec.decryptObject (current, key);

        // A shorter saved array leaves the remaining levels as they are, and a longer one has its
        // extra values ignored.
        for (int i = 0; i < upgrades.length && i < levels.length; ++i)
        {
          upgrades[i].level = levels[i];
        }

        return true;
      }
      catch (Exception e) { e.printStackTrace (); }
    }

    return false;
  }

  public static void saveUpgrades (Context context)
  {
    int[] levels = new int[upgrades.length];
    for (int i = 0; i < upgrades.length; ++i)
    {
      levels[i] = upgrades[i].level;
    }

    // When encryption yields null nothing is written.
    String encrypted = DesObjectCodec.encryptObject (levels, DeviceKey.installIdBytes (context));
    if (encrypted != null)
    {
      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences (context).edit ();

      edit.putString (upgradesKey, encrypted); edit.commit ();
    }
  }

  public static boolean hasUnlockable ()
  {
    for (int i = 0; i < upgrades.length; ++i)
    {
      // True when some upgrade is unlocked beyond its bought level, which means it can be bought
      // now.
      if (upgrades[i].level < upgrades[i].unlockedLevel)
      {
        return true;
      }
    }
    return false;
  }

  public static boolean hasPurchased ()
  {
    for (int i = 0; i < upgrades.length; ++i)
    {
      if (upgrades[i].level > 0)
      {
        return true;
      }
    }
    return false;
  }

  public static int getCount ()
  {
    return upgrades.length;
  }

  public static Upgrade getUpgrade (int i)
  {
    return upgrades[i];
  }

  public static Upgrade findUpgrade (String name)
  {
    for (int i = 0; i < upgrades.length; ++i)
    {
      // The match ignores case, and null is returned when no name matches.
      if (name.equalsIgnoreCase (upgrades[i].name))
      {
        return upgrades[i];
      }
    }
    return null;
  }

  public static boolean unlockRace (int race)
  {
    // The two level-1 unlocks above the thresholds do not feed result, so they never make the
    // method report something new. Thresholds are cumulative: race 10 raises shields_recharger to
    // 1 and strong_shields to 2, and a second call with 10 returns false.
    boolean result = false;

    unlockLevel ("flow_control", 1);
    unlockLevel ("add_shield_slot", 1);

    if (race >= 4) { result |= unlockLevel ("shields_recharger", 1); }
    if (race >= 7) { result |= unlockLevel ("strong_shields", 1); }
    if (race >= 9) { result |= unlockLevel ("strong_shields", 2); }
    if (race >= 12) { result |= unlockLevel ("tachyon_torpedo", 1); }
    if (race >= 15) { result |= unlockLevel ("shields_recharger", 2); }
    if (race >= 20) { result |= unlockLevel ("strong_shields", 3); }
    if (race >= 24) { result |= unlockLevel ("phase_shift", 1); }
    if (race >= 26) { result |= unlockLevel ("tachyon_torpedo", 2); }
    if (race >= 30) { result |= unlockLevel ("tachyon_boost", 1); }
    if (race >= 33)
    {
      result |= unlockLevel ("flow_control", 2);
      result |= unlockLevel ("add_shield_slot", 2);
    }
    if (race >= 36) { result |= unlockLevel ("phase_shift", 2); }
    if (race >= 38) { result |= unlockLevel ("tachyon_boost", 2); }
    if (race >= 40) { result |= unlockLevel ("tachyon_torpedo", 3); }
    if (race >= 42) { result |= unlockLevel ("shields_recharger", 3); }

    if (result)
    {
      System.out.println ("NEW UNLOCKS ON RACE " + race);
    }

    return result;
  }

  /**
   * findUpgrade's result is used directly, so the name must be in the table. The unlock level is
   * only ever raised and never lowered.
   */
  private static boolean unlockLevel (String name, int level)
  {
    Upgrade upgrade = findUpgrade (name);

    if (upgrade.unlockedLevel < level)
    {
      upgrade.unlockedLevel = level;
      return true;
    }

    return false;
  }
}
