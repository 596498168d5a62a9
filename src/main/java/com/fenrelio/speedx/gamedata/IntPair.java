/*
 * A mutable holder for two ints, with public fields and no behaviour.
 */
package com.fenrelio.speedx.gamedata;

final class IntPair
{
  public int first;
  public int second;
}
