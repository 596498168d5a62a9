/*
 * Maps main-menu labels to actions by comparing the incoming label with the label ids held on
 * MainMenu. Some labels switch pages inside the menu with setPage. Labels that open another screen
 * or the market first call pauseTransition, then hand off to the activity. Exit finishes the
 * activity, Back defers to onBack(true), and unmatched labels do nothing.
 */
package com.fenrelio.speedx;

final class MainMenuButtonHandler implements MenuActionListener {
    private MainMenu menu;

    MainMenuButtonHandler(MainMenu menu) {
        this.menu = menu;
    }

    public void onMenuAction(long time, int label) {
        // Branches are tested in order and the first matching id wins, so two fields with equal
        // ids would only ever reach the earlier branch. The time argument is unused here.
        if (menu.labelPlay == label)
            menu.setPage(MainMenu.Page.PAGE_MODE_SELECT);
        else if (menu.labelLeaderboards == label) {
            // With online play disabled, this label does nothing.
            if (menu.gameActivity.isOnlineEnabled()) {
                // pauseTransition always precedes leaving the menu for another screen, here and in
                // every branch below that calls out to the activity.
                menu.pauseTransition();
                menu.gameActivity.showLeaderboards();
            }
        } else if (menu.labelOptions == label)
            menu.setPage(MainMenu.Page.PAGE_OPTIONS_P1);
        else if (menu.labelHelp == label) {
            menu.pauseTransition();
            menu.gameActivity.showHelp();
        } else if (menu.labelUpgrades == label) {
            menu.pauseTransition();
            menu.gameActivity.showUpgrades();
        } else if (menu.labelFullVersion == label || menu.labelRateGame == label) {
            menu.pauseTransition();
            menu.gameActivity.openSpeedxMarket();
        } else if (menu.labelMoreGames == label) {
            menu.pauseTransition();
            menu.gameActivity.openHyperbeesMarket();
        } else if (menu.labelExit == label)
            menu.gameActivity.finish();
        else if (menu.labelStages == label)
            menu.setPage(MainMenu.Page.PAGE_STAGE_SELECT);
        else if (menu.labelQuestionMark == label)
            ; // no action for this label
        else if (menu.labelQuickRace == label)
            menu.setPage(MainMenu.Page.PAGE_DIFFICULTY_CHOOSER_GAME);
        else if (menu.labelBack == label)
            menu.onBack(true);
    }
}
