package com.fenrelio.speedx.gamedata;

import com.fenrelio.speedx.IntTable;

/**
 * Plain holder pairing a count with an IntTable.
 */
final class StatusSnapshot
{
  public int count;
  public IntTable status;
}
