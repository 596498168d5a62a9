/*
 * Starts a stage from a fresh state. It logs the stage, gets a reset race config from
 * StageStorage, clears the menu selection, stamps the menu animation time and starts the race.
 */
package com.fenrelio.speedx;

import com.fenrelio.speedx.gamedata.StageStorage;
import com.fenrelio.speedx.gamedata.StagesModeRaceConfig;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

final class StageStartTask implements Runnable {
    private MainMenu menu;
    private int stageId;

    StageStartTask(MainMenu menu, int stageId) {
        this.menu = menu;
        this.stageId = stageId;
    }

    public void run() {
        GoogleAnalyticsTracker.getInstance().trackPageView("/newgame/stage" + (stageId+1));

        // resetStage replaces any saved progress for this stage, unlike StageSelectHandler, which
        // continues the current race.
        final StagesModeRaceConfig race = StageStorage.resetStage(menu.gameActivity, stageId);
        menu.gameActivity.onRaceStart();
        menu.resetSelection();
        // No action time is passed in, so the menu's current frameTime stands in as the animation
        // start.
        menu.lastAnimTime = menu.frameTime;
        menu.fadeEnabled = false;

        menu.renderer.startRace(race);
    }
}
