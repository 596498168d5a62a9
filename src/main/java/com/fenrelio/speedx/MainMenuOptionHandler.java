/*
 * Handles the options pages of the main menu. It moves to the second options page, shows the
 * controller hint after pausing the transition, goes back, or asks the activity to confirm going
 * offline. Any other label does nothing.
 */
package com.fenrelio.speedx;

final class MainMenuOptionHandler implements MenuActionListener {
    private MainMenu menu;

    MainMenuOptionHandler(MainMenu menu) {
        this.menu = menu;
    }

    public void onMenuAction(long time, int label) {
        if (menu.labelMoreOptions == label)
            menu.setPage(MainMenu.Page.PAGE_OPTIONS_P2);
        else if (menu.labelControllerHelp == label) {
            menu.pauseTransition();
            menu.gameActivity.showControllerHint();
        } else if (menu.labelBack == label)
            menu.onBack(true);
        else if (menu.labelGoOffline == label)
            menu.gameActivity.confirmDisableOnline();
    }
}
