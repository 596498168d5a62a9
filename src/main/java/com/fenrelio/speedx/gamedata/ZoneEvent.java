/*
 * A mutable result filled by an EventGenerator: which zone comes next and how long it lasts.
 */
package com.fenrelio.speedx.gamedata;

public final class ZoneEvent
{
  public int zone;
  public int duration;
}
