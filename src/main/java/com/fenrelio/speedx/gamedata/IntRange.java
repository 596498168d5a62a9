/*
 * Draws random ints from a fixed range and rejects a max below min at construction.
 */
package com.fenrelio.speedx.gamedata;

import java.util.Random;

final class IntRange
{
  private int min;
  private int max;

  public IntRange (int min, int max)
  {
    if (max - min < 0)
    {
      throw new IllegalArgumentException ("Invalid range " + min + " - " + max);
    }

    this.min = min;
    this.max = max;
  }

  public final int nextInRange (Random rand)
  {
    // The result lies from min to max-1, so (2, 5) gives 2, 3 or 4; max itself is returned only
    // when it equals min.
    return max == min ? max : (rand.nextInt (max - min) + min);
  }
}
