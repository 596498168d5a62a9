/*
 * Base for race settings: it fixes spacing and limit at construction and leaves subclasses to
 * supply the zone event generator and the obstacle placement for each window of distance.
 */
package com.fenrelio.speedx.gamedata;

import com.fenrelio.speedx.PatternGenerator;
import com.fenrelio.speedx.TunnelMesh;

import java.util.Random;

public abstract class RaceConfig
{
  public final int spacing;
  public final int limit;

  public RaceConfig (int spacing, int limit)
  {
    this.spacing = spacing;
    this.limit = limit;
  }

  public abstract EventGenerator createGenerator (Random rand);

  public abstract void generateObstacles (PatternGenerator generator, long seed, TunnelMesh mesh, int distanceStart, int lengthSoFar);
}
