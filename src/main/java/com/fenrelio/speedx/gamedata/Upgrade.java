/*
 * Holds one upgrade's cost table and levels: level counts purchases, unlockedLevel is how far it
 * may go, and maxLevel is the cap. getNextCost indexes costs by the current level, so costs[0]
 * prices the first purchase.
 */
package com.fenrelio.speedx.gamedata;

import android.content.res.Resources;

public final class Upgrade
{
  public final String name;
  public final int maxLevel;
  public int unlockedLevel;
  public int level;

  private int[] costs;

  public Upgrade (String name, int maxLevel, int... costs)
  {
    this.name = name;
    this.maxLevel = maxLevel;
    this.costs = costs;
  }

  public final String getLocalizedName (Resources res)
  {
    int id = res.getIdentifier (name, "string", "com.fenrelio.speedxads");

    // getIdentifier returns 0 when no string resource matches, and the name is printed before
    // getString is called.
    if (id == 0) System.out.println ("NAME ID NOT FOUND: " + name);

    return res.getString (id);
  }

  public final boolean isUnlockLimitReached ()
  {
    return level == unlockedLevel;
  }

  public final boolean isMaxed ()
  {
    return level == maxLevel;
  }

  public final int getNextCost ()
  {
    // For example, costs 10 and 30 with level 1 return 30, and a maxed upgrade returns 0.
    return isMaxed () ? 0 : costs[level];
  }
}
