package com.fenrelio.speedx;

interface IntervalListener {

    /**
     * Receives an interval length in milliseconds together with a tick count.
     */
    void onTick(long intervalMillis, int numTicks);
}
