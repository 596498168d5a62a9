/*
 * Runnable that switches the main menu to a given page.
 */
package com.fenrelio.speedx;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

final class MenuPageChangeTask implements Runnable {
    private MainMenu menu;
    private MainMenu.Page page;

    MenuPageChangeTask(MainMenu menu, MainMenu.Page page) {
        this.menu = menu;
        this.page = page;
    }

    public void run() {
        // Only the main, both options and new-game pages log an analytics page view. Every other
        // page switches silently.
        switch (page) {
            case PAGE_MAIN:
                GoogleAnalyticsTracker.getInstance().trackPageView("/mainmenu");
                break;
            case PAGE_OPTIONS_P1:
                GoogleAnalyticsTracker.getInstance().trackPageView("/options/page1");
                break;
            case PAGE_OPTIONS_P2:
                GoogleAnalyticsTracker.getInstance().trackPageView("/options/page2");
                break;
            case PAGE_DIFFICULTY_CHOOSER_GAME:
                GoogleAnalyticsTracker.getInstance().trackPageView("/newgame");
                break;
        }

        // previousPage must be saved before currentPage is overwritten. The next frame restarts
        // the page animation and the key guard from -1.
        menu.previousPage = menu.currentPage;
        menu.currentPage = page;

        menu.pageChangeTime = -1;
    }
}
