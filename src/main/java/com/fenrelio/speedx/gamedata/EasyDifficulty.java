/*
 * Fixes the CustomRaceConfig argument at 100 and reports the name Easy. Renaming it would change
 * the keys that this name forms.
 */
package com.fenrelio.speedx.gamedata;

/**
 * The second preset race: 100 ms per segment. Its name keys the best score, the leaderboard and the
 * analytics page.
 */
final class EasyDifficulty extends CustomRaceConfig
{
  EasyDifficulty ()
  {
    super (100);
  }

  @Override
  public String toString ()
  {
    return "Easy";
  }
}
