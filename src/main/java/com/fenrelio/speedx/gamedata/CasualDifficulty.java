/*
 * Fixes the CustomRaceConfig argument at 133 and reports the name Casual. Renaming it would change
 * the keys that this name forms.
 */
package com.fenrelio.speedx.gamedata;

/**
 * The easiest preset race: 133 ms per segment. Its name keys the best score, the leaderboard and the
 * analytics page.
 */
final class CasualDifficulty extends CustomRaceConfig
{
  CasualDifficulty ()
  {
    super (133);
  }

  @Override
  public String toString ()
  {
    return "Casual";
  }
}
