/*
 * Places obstacles, bonus rows and zone markers procedurally from a Random supplied through
 * createGenerator. createGenerator must run first: it stores the Random, resets the three cursors
 * that hold the next distance for sections, bonus rows and zones, and returns a
 * RandomZoneSequencer that shares the same Random. Each generateObstacles call then handles a
 * 40-unit window starting at distanceStart, advancing each cursor through that window while it
 * feeds a PatternGenerator. The allow flags decide which section kinds, bonus styles and zones may
 * appear; the package-private constructor turns all of them on, while the public one enables only
 * zone 1.
 */
package com.fenrelio.speedx.gamedata;

import com.fenrelio.speedx.PatternGenerator;
import com.fenrelio.speedx.TunnelMesh;

import java.util.Random;

public class CustomRaceConfig extends RaceConfig
{
  public static final CustomRaceConfig presetCasual = new CasualDifficulty();

  public static final CustomRaceConfig presetEasy = new EasyDifficulty();

  public static final CustomRaceConfig presetNormal = new NormalDifficulty();

  public static final CustomRaceConfig presetHard = new HardDifficulty();

  public static final CustomRaceConfig presetPure = new PureDifficulty();

  private boolean allowDouble = false;
  private boolean allowTriple = false;
  private boolean allowWide = false;
  private boolean allowZone1 = false;
  private boolean allowZone2 = false;
  private boolean allowZone3 = false;
  private boolean allowZone4 = false;
  private boolean allowZone5 = false;
  private boolean allowSpecial = false;
  private boolean allowSpecialA = false;
  private boolean allowSpecialB = false;

  /**
   * Cursors hold absolute distances and carry over between calls, so a cursor that passes the
   * window end is picked up by a later window.
   */
  private int bonusCursor;
  private int sectionCursor;
  private int zoneCursor;

  private Random random;

  public CustomRaceConfig ()
  {
    super (80, -1);
    allowZone1 = true;
  }

  // presets enable every feature
  CustomRaceConfig (int spacing)
  {
    super (spacing, -1);
    allowDouble = true;
    allowTriple = true;
    allowWide = true;
    allowZone1 = true;
    allowZone2 = true;
    allowZone3 = true;
    allowZone4 = true;
    allowZone5 = true;
    allowSpecial = true;
    allowSpecialA = true;
    allowSpecialB = true;
  }

  @Override
  public final EventGenerator createGenerator (Random random)
  {
    this.random = random != null ? random : new Random ();

    sectionCursor = 45;
    bonusCursor = 80;
    // The gap between zones is 200 to 399, plus 3000 / spacing, plus 1; with the default spacing
    // of 80 that is 238 to 437.
    zoneCursor = this.random.nextInt (200) + 200 + 3000 / spacing + 1;

    return new RandomZoneSequencer (this.random);
  }

  @Override
  public final void generateObstacles (PatternGenerator generator, long seed, TunnelMesh mesh, int distanceStart, int lengthSoFar)
  {
    // The step shrinks by one for every 300 units of distance but never falls below 8; at distance
    // 900 it is 9, and from 1200 on it is 8.
    int sectionStep = Math.max (8, 12 - distanceStart / 300);
    // Powerups are never requested while the mesh shape is 0.
    boolean shapeAllowsPowerups = mesh.getShape () != 0;

    while (sectionCursor >= distanceStart && sectionCursor < distanceStart + 40)
    {
      boolean allowPowerups = sectionCursor < lengthSoFar && shapeAllowsPowerups;
      int density = (distanceStart / 150);

      // The count returned by generateSection, plus one, is multiplied by the step; a return of 2
      // with a step of 10 moves the cursor 30 units.
      sectionCursor += (generator.generateSection
        (
          random, seed,
          sectionCursor,
          density,
          sectionCursor < lengthSoFar, allowPowerups, true,
          allowTriple, allowDouble, allowWide
        ) + 1) * sectionStep;
    }

    int cm = 12;

    int k, step, lanes, laneStep;

    cm -= distanceStart / 300;

    k = Math.max (8, cm);
    // Because k is max(8, cm), the step lies between 3k and 4k-1, which is 36 to 47 at the start.
    // Step and lane count are drawn once per call, so every row in one window shares them.
    step = (3 * k) + random.nextInt (Math.max (8, cm));
    // 1 to 3 lanes per row, spread evenly over 12 lanes. With 3 lanes, they are offset by 0, 4
    // and 8.
    lanes = Math.min (3, 1 + random.nextInt (1 + distanceStart / 450));
    laneStep = 12 / lanes;

    for (;;)
    {
      // Bonus rows stop 3 units before the window end, and zones stop 1 unit before it.
      if (bonusCursor < distanceStart || bonusCursor >= distanceStart + 40 - 3)
      {
        break;
      }

      int lane = random.nextInt (12);

      // One row in 8 is skipped, but the cursor still advances past it.
      if (0 != random.nextInt (8))
      {
        for (int i = 0; i < lanes; ++i, lane += laneStep)
        {
          lane %= 12;

          boolean longRun;

          // Past 750 units a long run is twice as likely (1 in 5 instead of 1 in 10), and it is
          // dropped unless allowSpecial is set.
          if (bonusCursor > 750) longRun = 0 == random.nextInt (5); else longRun = 0 == random.nextInt (10);
          longRun = longRun && allowSpecial;

          int style = 0;

          // Style 1 marks a long run. Past 300 units, styles 2 and 3 each get a 1 in 6 chance if
          // their flag allows it. Style 0 places a shield spot instead of a bonus.
          if (longRun) style = 1;
          else if (bonusCursor > 300)
          {
            int r = random.nextInt (6);
            if (0 == r) { if (allowSpecialA) style = 2; }
            else if (1 == r) { if (allowSpecialB) style = 3; }
          }

          if (0 == style) generator.addShieldSpot (bonusCursor, lane);
          else generator.addBonus (style, bonusCursor, lane);
        }
      }

      bonusCursor += step;
    }

    for (;;)
    {
      if (zoneCursor < distanceStart || zoneCursor >= distanceStart + 40 - 1)
      {
        break;
      }

      int zone = 0;

      // Up to ten draws pick a zone from 1 to 5, and a disallowed pick becomes 0. With only zone 1
      // enabled, each draw succeeds 1 time in 5, so all ten fail with a chance of (4/5)^10, about
      // 0.107. When that happens no zone is added, but the cursor still moves on.
      for (int i = 0; i < 10; ++i)
      {
        zone = 1 + random.nextInt (5);
        switch (zone)
        {
          case 1: if (!allowZone1) zone = 0; break;
          case 2: if (!allowZone2) zone = 0; break;
          case 3: if (!allowZone3) zone = 0; break;
          case 4: if (!allowZone4) zone = 0; break;
          case 5: if (!allowZone5) zone = 0; break;
          default: throw new RuntimeException ("Invalid zone generated " + zone);
        }

        if (zone != 0) break;
      }

      if (zone != 0)
      {
        generator.addZone (zone, zoneCursor);
      }

      zoneCursor += random.nextInt (200) + 200 + 3000 / spacing + 1;
    }
  }

  public static boolean isPreset (RaceConfig config)
  {
    // Compares identity, so a separately built config with the same settings is not a preset.
    return presetCasual == config || presetEasy == config || presetNormal == config || presetHard == config || presetPure == config;
  }

  private static String customKey = "__custom_config__";
}
