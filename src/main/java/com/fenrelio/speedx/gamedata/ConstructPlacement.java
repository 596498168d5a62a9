/*
 * Mutable pair of a row number and an IntTable, with public fields and no checks.
 */
package com.fenrelio.speedx.gamedata;

import com.fenrelio.speedx.IntTable;

/**
 * Plain holder pairing a row with an IntTable.
 */
final class ConstructPlacement
{
  public int row;
  public IntTable pattern;
}
