/*
 * Supplies the sequence of zone events a race runs through, filling a ZoneEvent owned by the
 * caller.
 */
package com.fenrelio.speedx.gamedata;

import com.fenrelio.speedx.TunnelMesh;

public interface EventGenerator
{
  public int getLastZone ();

  public void nextFirstEvent (ZoneEvent ev);

  public void nextEvent (TunnelMesh mesh, ZoneEvent ev);
}
