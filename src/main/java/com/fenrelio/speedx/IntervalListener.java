package com.fenrelio.speedx;

interface IntervalListener {

    /**
     * Receives the event time in milliseconds and the chosen row's label id (-1 - stage for a
     * stage row).
     */
    void onInterval(long time, int label);
}
