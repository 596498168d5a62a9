/*
 * A float range sampled uniformly with Random.nextFloat, from min up to but not including max.
 */
package com.fenrelio.glu.particle;

import java.util.Random;

public final class Range {
    private float min;
    private float max;

    public Range(final float min, final float max) {
        this.min = min;
        this.max = max;
    }

    public final float next(final Random random) {
        return random.nextFloat() * (this.max - this.min) + this.min;
    }
}
