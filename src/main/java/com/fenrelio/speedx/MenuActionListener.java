/*
 * Callback contract for menu row selection, implemented by handlers such as
 * MainMenuDifficultyHandler.
 */
package com.fenrelio.speedx;

interface MenuActionListener {

    /**
     * Receives the event time in milliseconds and the chosen row's label id (-1 - stage for a
     * stage row).
     */
    void onMenuAction(long time, int label);
}
