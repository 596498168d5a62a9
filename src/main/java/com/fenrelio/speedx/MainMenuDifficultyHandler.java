/*
 * Handles the new-game difficulty menu. Back returns through onBack; any other label becomes a
 * preset race that is logged to analytics and then started on the renderer.
 */
package com.fenrelio.speedx;

import com.fenrelio.speedx.gamedata.CustomRaceConfig;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

final class MainMenuDifficultyHandler implements MenuActionListener {
    private MainMenu menu;

    MainMenuDifficultyHandler(MainMenu menu) {
        this.menu = menu;
    }

    /**
     * Every label other than labelBack is looked up as a mode. The tracked page is that mode's
     * toString in lower case.
     */
    public void onMenuAction(long time, int label) {
        if (menu.labelBack == label)
            menu.onBack(true);
        else {
            // The menu's selection, animation time and fade flag are all reset before the renderer
            // switches to the race.
            menu.pauseTransition();
            CustomRaceConfig race = menu.presetForLabel(label);

            // presetForLabel must return non-null here, because toString is called on its result.
            GoogleAnalyticsTracker.getInstance().trackPageView("/newgame/" + race.toString().toLowerCase());

            menu.gameActivity.onRaceStart();
            menu.resetSelection();
            menu.lastAnimTime = time;
            menu.fadeEnabled = false;

            menu.renderer.startRace(race);
        }
    }
}
