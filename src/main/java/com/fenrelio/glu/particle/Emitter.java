package com.fenrelio.glu.particle;

/**
 * Emitters create particles as a part of a ParticleSystem.
 */
public interface Emitter {
    /**
     * Fill a particle initially.
     * @param p a dead particle to reuse
     */
    boolean emit(Particle p);

    /**
     * Update the emitter's internal state and report whether particles should be emitted this frame.
     * @param dt seconds since last update
     */
    boolean update(float dt);

    /**
     * Returning false makes ParticleSystem.update remove this emitter after its update for that
     * frame.
     */
    boolean isAlive();
}
