/*
 * Loads stage race definitions from the stages asset folder and tracks the player's progress and
 * scores per stage, stored as one encrypted int array in default shared preferences. loadStages
 * must run before any other call: it fills stageRaces, then loads status, first with the install
 * key and then from a legacy format keyed by the device fingerprint. It then passes the unlocked
 * race count to Upgrades. Races are found by object identity within stageRaces. advanceStage,
 * resetStage and clearScore each write the whole status back through saveStatus.
 */
package com.fenrelio.speedx.gamedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenrelio.speedx.codec.DesObjectCodec;
import com.fenrelio.speedx.legacy.SaveData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class StageStorage
{
  /**
   * Outer index is the stage and inner index the race, both zero based, while asset names count
   * from 1.
   */
  private static ArrayList stageRaces = new ArrayList ();
  /**
   * progress holds races completed per stage, scores holds the last score per stage, and count
   * holds the total of unlocked races.
   */
  private static ResultLists status;

  private StageStorage () {}

  public static void loadStages (Context context)
  {
    // A second load replaces the stages instead of appending to them.
    stageRaces.clear ();

    try
    {
      // Asset names are listed once into a set, so each probe below is a lookup instead of an open
      // attempt.
      HashSet fileSet = new HashSet (Arrays.asList (context.getAssets ().list ("stages")));

      ArrayList stageRace = null;

      // read stages
      for (int stage = 0;; stage += 1)
      {
        boolean foundRaceResult = false;

        int race = 0;
        for (;; race += 1)
        {
          String fileName = String.format ("stage_%d_%d", stage + 1, race + 1);

          if (fileSet.contains (fileName))
          {
            foundRaceResult = true;

            InputStream input = null;
            try
            {
              // A new inner list is started on each stage's first race, so stageRace always
              // belongs to the current stage.
              if (race == 0)
              {
                stageRace = new ArrayList ();
                stageRaces.add (stageRace);
              }

              input = context.getAssets ().open ("stages/" + fileName);
              stageRace.add (StagesModeRaceConfig.parse (input));
            }
            finally
            {
              if (input != null) input.close ();
            }
          }
          else break;
        }

        if (!foundRaceResult) break;
      }
    }
    catch (IOException e) { e.printStackTrace (); throw new RuntimeException (); }
    catch (StagesModeRaceConfig.ParseException e) { e.printStackTrace (); throw new RuntimeException (); }

    // load state
    {
      Log.d ("Speedx::Storage", "Try loading with new key");
      // readStatus reports true once status is non-null, so the legacy path runs only when the
      // array entry is missing or unreadable.
      if (!readStatus (context, true))
      {
        Log.d ("Speedx::Storage", "Try loading with old key");
        readStatus (context, false);
      }
      // A fresh install ends here with empty lists and a count of 0.
      if (status == null) { status = new ResultLists (); Log.d ("Speedx::Storage", "Creating empty status instance"); }

      // unlockRace applies every unlock threshold up to the stored count.
      Upgrades.unlockRace (status.count);
    }
  }

  private static boolean readStatus (Context context, boolean installKey)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (context);

    byte[] key;

    if (installKey) key = DeviceKey.installIdBytes (context);
    else key = DeviceKey.deviceFingerprintBytes (context);

    if (installKey)
    {
      try
      {
        String current = preferences.getString ("__stages_status_array__", null);

        if (current != null)
        {
          Log.d ("Speedx::Storage", "Reading status from encrypted raw array");

          // Layout is [progress size, progress..., scores size, scores..., count]. For example,
          // progress {2,1}, scores {500,0} and count 7 give [2,2,1,2,500,0,7]. status is replaced
          // only after the whole array is read.
          int[] values = (int[])DesObjectCodec.decryptObject (current, key);

          ResultLists loaded = new ResultLists ();

          int count = values[0];
          int offset = 0 + 1;

          for (int i = 0; i < count; ++i)
          {
            loaded.progress.add (values[offset + i]);
          }

          offset += count;

          count = values[offset];
          offset += 1;

          for (int i = 0; i < count; ++i)
          {
            loaded.scores.add (values[offset + i]);
          }

          offset += count;

          loaded.count = values[offset];

          status = loaded;
        }
      }
      catch (Throwable t)
      {
        Log.d ("Speedx::Storage", "Status storage read failure", t);
      }
    }
    else
    {
      try
      {
        String current = preferences.getString ("__stages_status__", null);

        if (current != null)
        {
          Log.d ("Speedx::Storage", "Reading legacy storage");

          // A legacy entry is converted and saved at once in the array format with the install
          // key, so the next load reads it through the first path.
          SaveData data = (SaveData)DesObjectCodec.decryptObject (current, key);

          Log.d ("Speedx::Storage", "Legacy storage read - converting to new storage");

          status = new ResultLists ();

          status.progress = data.getProgressPerStage ();
          status.scores = data.getScorePerStage ();
          status.count = data.getTotalUnlockedRaces ();

          Log.d ("Speedx::Storage", "Saving in new format");

          saveStatus (context);
        }
      }
      catch (Throwable t)
      {
        Log.d ("Speedx::Storage", "Status storage read failure", t);
      }
    }

    // status is static, so this is also true when an earlier load set it and nothing new was read.
    return status != null;
  }

  public static void clearScore (Context context, int i)
  {
    // An index past the stored scores changes nothing, but status is still saved.
    if (i < status.scores.size ())
    {
      status.scores.set (i, 0);
    }

    saveStatus (context);
  }

  public static StagesModeRaceConfig resetStage (Context context, int i)
  {
    if (i < status.progress.size ())
    {
      status.progress.set (i, 0);
    }

    if (i < status.scores.size ())
    {
      status.scores.set (i, 0);
    }

    saveStatus (context);

    // After the reset this is the stage's first race, or null if the stage is locked.
    return getCurrentRace (i);
  }

  public static int getScore (int i)
  {
    if (i < status.scores.size ())
    {
      return (Integer)status.scores.get (i);
    }

    return 0;
  }

  /**
   * Walks every race in order, counting from 1, until it finds config by identity. For stages of 3
   * and 4 races, finishing the second race of stage 1 gives a total of 5, stores progress 2 for
   * stage 1, and returns that stage's third race.
   */
  public static StagesModeRaceConfig advanceStage (Context context, RaceConfig config, int score)
  {
    if (config instanceof StagesModeRaceConfig)
    {
      int totalRace = 0;

      for (int stage = 0; stage < stageRaces.size (); ++stage)
      {
        ArrayList entries = (ArrayList)stageRaces.get (stage);

        for (int race = 0; race < entries.size (); ++race)
        {
          totalRace += 1;

          if (config == entries.get (race))
          {
            // The count only grows, so replaying an earlier race keeps later unlocks.
            status.count = Math.max (totalRace, status.count);

            // Both lists are padded together with zeros, so the set calls below always have a
            // valid index.
            while (status.progress.size () <= stage)
            {
              status.progress.add (0);
              status.scores.add (0);
            }

            status.progress.set (stage, race + 1);
            status.scores.set (stage, score);

            saveStatus (context);

            // null after a stage's last race; null is also returned when config is not found.
            return race + 1 >= entries.size () ? null : (StagesModeRaceConfig)entries.get (race + 1);
          }
        }
      }

      return null;
    }
    else throw new IllegalArgumentException ("Passed config is not stage run");
  }

  public static int getStageIndex (RaceConfig config)
  {
    if (config instanceof StagesModeRaceConfig)
    {
      for (int stage = 0; stage < stageRaces.size (); ++stage)
      {
        ArrayList entries = (ArrayList)stageRaces.get (stage);

        for (int race = 0; race < entries.size (); ++race)
        {
          if (config == entries.get (race))
          {
            return stage;
          }
        }
      }

      // -1 when the config is a stage race object not held in stageRaces.
      return -1;
    }
    else throw new IllegalArgumentException ("Passed config is not stage run");
  }

  public static boolean isStageUnlocked (int index)
  {
    if (index >= stageRaces.size ()) return false;

    int maxRaces = 0;
    int maxIndex = 0;

    // maxIndex counts the stages whose cumulative race total fits in count, and index up to and
    // including it is unlocked. For stages of 3, 4 and 5 races, a count of 5 unlocks stages 0 and
    // 1, and a count of 7 unlocks stages 0 to 2.
    for (int i = 0; i < stageRaces.size (); ++i)
    {
      maxRaces += ((ArrayList)stageRaces.get (i)).size ();

      if (maxRaces <= status.count)
      {
        maxIndex += 1;
      }
    }

    return index <= maxIndex;
  }

  public static float getStageFraction (int index)
  {
    if (!isStageUnlocked (index))
    {
      return 0.0f;
    }

    if (index >= status.progress.size ())
    {
      return 0.0f;
    }

    int cur = (Integer)status.progress.get (index);
    int max = ((ArrayList)stageRaces.get (index)).size ();

    // For example, 2 of 4 races done gives 0.5.
    return ((float)cur) / max;
  }

  public static StagesModeRaceConfig getCurrentRace (int index)
  {
    if (!isStageUnlocked (index))
    {
      return null;
    }

    if (status.progress.size () <= index)
    {
      return (StagesModeRaceConfig)((ArrayList)stageRaces.get (index)).get (0);
    }

    int cur = (Integer)status.progress.get (index);
    // null once every race of the stage is done.
    if (cur >= ((ArrayList)stageRaces.get (index)).size ())
    {
      return null;
    }

    return (StagesModeRaceConfig)((ArrayList)stageRaces.get (index)).get (cur);
  }

  public static int getStageProgress (int index)
  {
    if (!isStageUnlocked (index))
    {
      return 0;
    }

    if (status.progress.size () <= index)
    {
      return 0;
    }

    return (Integer)status.progress.get (index);
  }

  public static int getTotalUnlocked ()
  {
    return status.count;
  }

  private static void saveStatus (Context context)
  {
		// Room for both lists plus the two size slots and the count, in the layout readStatus
		// expects.
		int[] arr = new int[status.progress.size () + 1 + status.scores.size () + 1 + 1];

		int offset = 0;

		arr[offset] = status.progress.size ();
		offset += 1;

		for (int i = 0; i < status.progress.size (); ++i)
		{
			arr[offset + i] = (Integer)status.progress.get (i);
		}

		offset += status.progress.size ();

		arr[offset] = status.scores.size ();
		offset += 1;

		for (int i = 0; i < status.scores.size (); ++i)
		{
			arr[offset + i] = (Integer)status.scores.get (i);
		}

		offset += status.scores.size ();

		arr[offset] = status.count;

    String encrypted = DesObjectCodec.encryptObject (arr, DeviceKey.installIdBytes (context));
    // When encryption yields null nothing is written and the previously saved value stays.
    if (encrypted != null)
    {
      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences (context).edit ();

      edit.putString ("__stages_status_array__", encrypted);
      edit.commit ();
    }
    else
    {
      Log.w ("Speedx::Storage", "Unable to save data");
    }
  }
}
