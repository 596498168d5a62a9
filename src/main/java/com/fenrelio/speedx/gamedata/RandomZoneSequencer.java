/*
 * Picks each next zone with a small random walk over zones 0, 1 and 2, with 1 as the hub. From 0
 * it moves to 1 or stays at 0, from 1 it moves to 0 or 2, and from any other zone it returns to 1.
 * The first event starts from the stored lastZone; later events start from the mesh's next shape.
 * A pick that repeats the previous zone adds 120 to the duration and is drawn again, so a long
 * stay becomes one event.
 */
package com.fenrelio.speedx.gamedata;

import com.fenrelio.speedx.TunnelMesh;

import java.util.Random;

final class RandomZoneSequencer implements EventGenerator
{
  private Random random;
  private boolean switching = false;
  private int lastZone = 0;

  public RandomZoneSequencer (Random random)
  {
    this.random = random;
  }

  public RandomZoneSequencer ()
  {
    this (new Random ());
  }

  @Override
  public final int getLastZone ()
  {
    return lastZone;
  }

  @Override
  public final void nextFirstEvent (ZoneEvent ev)
  {
    fillEvent (null, true, ev);
  }

  @Override
  public final void nextEvent (TunnelMesh mesh, ZoneEvent ev)
  {
    fillEvent (mesh, false, ev);
  }

  private void fillEvent (TunnelMesh mesh, boolean first, ZoneEvent ev)
  {
    int lastZone = first ? this.lastZone : mesh.getNextShape ();

    int zone = pickZone (lastZone);
    int duration = 120;

    // Only zone 0 can follow itself, so from 0 each repeat, at even odds, adds 120; two repeats
    // give 360.
    while (zone == lastZone)
    {
      zone = pickZone (lastZone);
      duration += 120;
    }

    // The first event lasts at least 200, so a single 120 becomes 200 while two draws keep 240.
    if (first) duration = Math.max (200, duration);

    ev.zone = zone;
    ev.duration = duration;
  }

  private int pickZone (int lastZone)
  {
    if (1 == lastZone)
    {
      // switching is set when 1 last led to 2; on the next visit to 1 a coin flip may send the
      // walk straight to 0 and clear the flag.
      if (switching && !random.nextBoolean ())
      {
        switching = false;
        return 0;
      }
      else
      {
        int zone = random.nextBoolean () ? 2 : 0;
        switching = (2 == zone);
        return zone;
      }
    }
    else if (lastZone == 0)
    {
      if (random.nextBoolean ())
      {
        return 1;
      }
      else
      {
        return 0;
      }
    }
    else
    {
      return 1;
    }
  }
}
