/*
 * Fixes the CustomRaceConfig argument at 67 and reports the name Hard. Renaming it would change
 * the keys that this name forms.
 */
package com.fenrelio.speedx.gamedata;

/**
 * The fourth preset race: 67 ms per segment. Its name keys the best score, the leaderboard and the
 * analytics page.
 */
final class HardDifficulty extends CustomRaceConfig
{
  HardDifficulty ()
  {
    super (67);
  }

  @Override
  public String toString ()
  {
    return "Hard";
  }
}
