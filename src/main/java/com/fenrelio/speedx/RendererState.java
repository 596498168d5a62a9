/*
 * Names the renderer's phases, including main menu, pause and game over.
 */
package com.fenrelio.speedx;

/**
 * Renderer phases. Reordering the constants changes their ordinal values.
 */
enum RendererState
{
   IN_PROGRESS, SPONSORS_DISPLAY, STARTING_NEW_GAME, GAME_OVER, MAIN_MENU, PAUSE
}
