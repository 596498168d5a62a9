package com.fenrelio.speedx.gamedata;

import java.util.ArrayList;

/**
 * Stage progress, shaped like legacy.SaveData: entries holds the races completed per stage,
 * pending the score carried into each stage's next race, and count the highest race number
 * completed, counted from 1 across all stages.
 */
final class ResultLists
{
  ArrayList entries = new ArrayList ();
  ArrayList pending = new ArrayList ();
  int count;
}
