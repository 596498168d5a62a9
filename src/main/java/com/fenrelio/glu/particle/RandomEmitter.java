/*
 * Emits particles from a shared origin at a steady average rate, each with a random direction, and
 * with speed, life and size drawn from Ranges. update turns elapsed time into emitCount and
 * returns whether any particles are due. Each later emit call takes one from that count and fills
 * the given particle, so emit fills nothing unless update has made the count positive.
 */
package com.fenrelio.glu.particle;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.util.Random;

public final class RandomEmitter implements Emitter {
    private int emitColor;
    private Range speed;
    private Range sizeRange;
    private Range lifeRange;
    private float rate;

    private Random random;
    private GLVector origin;
    private float  accumulator;
    private int    emitCount;

    public RandomEmitter(final GLVector origin, final int color, final Range speed, 
                                                                 final Range size, final Range life) {
        this.random      = new Random();
        this.origin      = origin;
        this.emitColor   = color;
        this.speed       = speed;
        this.sizeRange   = size;
        this.lifeRange   = life;
        this.rate        = 30; // particles/s.
    }

    @Override
    public final boolean update(final float dt) {
        // The remainder carries over between calls. At 30 per second with dt 0.05, 1.5 truncates
        // to 1 particle and 0.0167 s is kept for the next call.
        this.accumulator  += dt;
        this.emitCount     = (int) (this.accumulator * this.rate);
        this.accumulator  -= this.emitCount / this.rate;
        
        return this.emitCount > 0;
    }

    @Override
    public final boolean isAlive() {
        return true;
    }

    @Override
    public final boolean emit(final Particle particle) {
        if (this.emitCount-- > 0) {
            final GLVector velocity = particle.velocity;

            // Drawing points inside the unit ball and then normalizing spreads directions evenly
            // over the sphere rather than favoring the cube's corners.
            do {
                velocity.set(this.random.nextFloat() * 2 - 1, 
                             this.random.nextFloat() * 2 - 1, 
                             this.random.nextFloat() * 2 - 1);
            }
            while (velocity.length() > 1);

            GLVector.normalize(velocity);
            GLVector.mul(this.speed.next(this.random), velocity, velocity);

            particle.position.set(this.origin);
            particle.color        = this.emitColor;
            // Life from the Range is read as seconds and converted to the pool's milliseconds;
            // size becomes fixed point for the point-size array.
            particle.life         = (int) (this.lifeRange.next(this.random) * 1000);
            particle.size         = GLUtil.toFixed(this.sizeRange.next(this.random));
            particle.accelerating = false;
            particle.growing      = true;
        }

        return false;
    }

    public final void setOrigin(final GLVector origin) {
        this.origin = origin;
    }
}
