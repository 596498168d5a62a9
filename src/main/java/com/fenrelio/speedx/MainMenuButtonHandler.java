package com.fenrelio.speedx;

final class MainMenuButtonHandler implements IntervalListener {
    private MainMenu menu;

    MainMenuButtonHandler(MainMenu menu) {
        this.menu = menu;
    }

    /**
     * The first matching branch wins, so labels sharing an id resolve in this order. An unmatched
     * label is ignored.
     */
    public void onInterval(long time, int label) {
        if (menu.labelMainTop == label)
            MainMenu.setPage(menu, MainMenu.Page.PAGE_MODE_SELECT);
        else if (menu.labelModeSelect == label) {
            // With the controller disabled, this label does nothing.
            if (menu.gameActivity.isControllerEnabled()) {
                MainMenu.pauseTransition(menu);
                menu.gameActivity.scheduleDelayedUpdate();
            }
        } else if (menu.labelOptions == label)
            MainMenu.setPage(menu, MainMenu.Page.PAGE_OPTIONS_P1);
        else if (menu.labelStages == label) {
            MainMenu.pauseTransition(menu);
            menu.gameActivity.showHelp();
        } else if (menu.labelDifficulty == label) {
            MainMenu.pauseTransition(menu);
            menu.gameActivity.showUpgrades();
        } else if (menu.labelMusicOn == label || menu.labelMusicOff == label) {
            MainMenu.pauseTransition(menu);
            menu.gameActivity.openSpeedxMarket();
        } else if (menu.labelSound == label) {
            MainMenu.pauseTransition(menu);
            menu.gameActivity.openHyperbeesMarket();
        } else if (menu.labelExit == label)
            menu.gameActivity.finish();
        else if (menu.labelPlay == label)
            MainMenu.setPage(menu, MainMenu.Page.PAGE_STAGE_SELECT);
        else if (menu.labelHelp == label)
            ; // no action for this label
        else if (menu.labelScores == label)
            MainMenu.setPage(menu, MainMenu.Page.PAGE_DIFFICULTY_CHOOSER_GAME);
        else if (menu.labelBack == label)
            menu.onBack(true);
    }
}
