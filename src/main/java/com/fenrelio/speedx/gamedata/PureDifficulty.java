/*
 * Fixes the CustomRaceConfig argument at 50, the lowest of the presets, and reports the name Pure.
 * Renaming it would change its keys.
 */
package com.fenrelio.speedx.gamedata;

/**
 * The hardest preset race: 50 ms per segment. Its name keys the best score, the leaderboard and the
 * analytics page.
 */
final class PureDifficulty extends CustomRaceConfig
{
  PureDifficulty ()
  {
    super (50);
  }

  @Override
  public String toString ()
  {
    return "Pure";
  }
}
