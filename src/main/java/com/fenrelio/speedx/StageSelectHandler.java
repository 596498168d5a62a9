/*
 * Handles the stage-select page. Back returns. Negative labels encode stages: if a race is in
 * progress for the stage it restarts the race, otherwise it shows the stage dialog. Positive
 * non-back labels are ignored.
 */
package com.fenrelio.speedx;

import com.fenrelio.speedx.gamedata.StageStorage;
import com.fenrelio.speedx.gamedata.StagesModeRaceConfig;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

final class StageSelectHandler implements MenuActionListener {
    private MainMenu menu;

    StageSelectHandler(MainMenu menu) {
        this.menu = menu;
    }

    public void onMenuAction(long time, int label) {
        if (menu.labelBack == label)
            menu.onBack(true);
        else if (label < 0) {
            // Decodes the label: -1 is stage 0 and -3 is stage 2. Analytics reports stage + 1.
            final int stage = -label - 1;
            menu.pauseTransition();

            final StagesModeRaceConfig race = StageStorage.getCurrentRace(stage);
            // A null current race means there is nothing to continue, so the activity's stage
            // dialog decides what happens next.
            if (null == race)
                menu.gameActivity.showStageDialog(stage);
            else {
                GoogleAnalyticsTracker.getInstance().trackPageView("/newgame/stage" + (stage+1));
                menu.gameActivity.onRaceStart();
                menu.resetSelection();
                // lastAnimTime takes the action's time, and fadeEnabled is switched off before the
                // race starts.
                menu.lastAnimTime = time;
                menu.fadeEnabled = false;

                menu.renderer.startRace(race);
            }
        }
    }
}
