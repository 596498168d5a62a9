/*
 * Mutable holder with raw-typed lists, so element types are not checked at compile time. A new
 * instance starts with both lists empty and count at 0.
 */
package com.fenrelio.speedx.gamedata;

import java.util.ArrayList;

/**
 * Stage progress, shaped like legacy.SaveData: progress holds the races completed per stage,
 * scores has the score carried into each stage's next race, and count the highest race number
 * completed, counted from 1 across all stages.
 */
final class ResultLists
{
  ArrayList progress = new ArrayList ();
  ArrayList scores = new ArrayList ();
  int count;
}
