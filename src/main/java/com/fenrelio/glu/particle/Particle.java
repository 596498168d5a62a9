/*
 * Mutable state for one pooled particle that a ParticleSystem reuses in place; life counts
 * milliseconds, and zero or below marks the slot as free for an emitter.
 */
package com.fenrelio.glu.particle;

import com.fenrelio.glu.GLVector;

public final class Particle {
    public GLVector position;
    public GLVector velocity;
    public GLVector acceleration;
    public int      color;
    public int      size;
    public int      life; // ms
    public boolean  accelerating;
    public boolean  growing;

    public Particle() {
        this.position     = new GLVector();
        this.velocity     = new GLVector();
        this.acceleration = new GLVector();
        this.life         = -1; // Dead.
    }
}
