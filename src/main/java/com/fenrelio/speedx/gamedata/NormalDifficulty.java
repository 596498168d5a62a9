/*
 * Fixes the CustomRaceConfig argument at 80 and reports the name Normal. Renaming it would change
 * the keys that this name forms.
 */
package com.fenrelio.speedx.gamedata;

/**
 * The middle preset race: 80 ms per segment. Its name keys the best score, the leaderboard and the
 * analytics page.
 */
final class NormalDifficulty extends CustomRaceConfig
{
  NormalDifficulty ()
  {
    super (80);
  }

  @Override
  public String toString ()
  {
    return "Normal";
  }
}
