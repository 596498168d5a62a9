/*
 * Declaration order gives the ordinals, so TUTORIAL is 0 and MASTER is 4.
 */
package com.fenrelio.speedx.gamedata;

/**
 * The five difficulty levels of the preset races, easiest first.
 */
public enum Level
{
  TUTORIAL,
  BEGINNER,
  INTERMEDIATE,
  EXPERT,
  MASTER
}
