/*
 * Keeps a fixed pool of particles, advances them each frame, and rebuilds the fixed-point
 * position, point-size and color arrays that render draws as textured point sprites. update first
 * ages every particle by dt, then integrates the live ones and writes their points, plus five tail
 * points for growing particles, into the shared IntArrayBuffers and sets count. After that each
 * emitter is updated and may refill one dead slot. render only reads the arrays and count, so it
 * draws whatever the last update wrote. No particles are allocated after construction.
 */
package com.fenrelio.glu.particle;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;
import com.fenrelio.util.IntArrayBuffer;
import com.fenrelio.util.ObjectList;

import java.nio.ByteOrder;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class ParticleSystem {
    /**
     * Decides which byte of a packed color int withAlpha overwrites, so that it matches the memory
     * order GL reads for GL_UNSIGNED_BYTE colors.
     */
    private static final boolean NATIVE_LITTLE_ENDIAN = ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder(); 
    /**
     * These are the distance-attenuation coefficients passed to glPointParameterfv; every instance
     * shares this array, and nothing in this class writes to it.
     */
    private static final float[] DEFAULT_POINT_PARAMS = { 0.05f, 1.0f, 0.0f };

    private Particle[]         particles;
    private IntArrayBuffer     positions;
    private IntArrayBuffer     sizes;
    private IntArrayBuffer     colors;
    /**
     * The number of points written by the last array rebuild; render draws exactly this many.
     */
    private int                count;
    private int                texture;
    private GLVector           wind;
    private List               emitters;
    /**
     * When this list is not empty, or wind is set, update skips the particle rebuild.
     */
    private List               pending;
    private boolean            growEnabled;
    private boolean            pointSizeEnabled;
    private float[]            pointParams;
    private GLVector           tmp;

    /**
     * capacity fixes the pool size and all three array sizes for the system's lifetime, and every
     * slot starts dead.
     */
    public ParticleSystem(final int capacity) {
        this.emitters         = new ObjectList();
        this.pending          = new ObjectList();
        this.growEnabled      = true;
        this.pointSizeEnabled = true;
        this.pointParams      = DEFAULT_POINT_PARAMS;
        this.particles        = new Particle[capacity];
        this.tmp              = new GLVector();

        for (int i = 0; i < capacity; i++) {
            this.particles[i] = new Particle();
        }

        // Room for capacity*6 points (a growing particle and its five tail points): three
        // fixed-point ints per position, and one int each for size and color.
        this.positions = new IntArrayBuffer(capacity * 3 * 6);
        this.sizes     = new IntArrayBuffer(capacity * 6);
        this.colors    = new IntArrayBuffer(capacity * 6);
    }

    public ParticleSystem() {
        this(200 /* capacity */);
    }

    public final void update(final float dt) {
        // Particles.
        final Particle[] particles = this.particles;
        final int length = particles.length;
        // Truncated to whole milliseconds, so a dt of 0.0167 s ages particles by 16 ms. Dead
        // particles are aged too, which only pushes their life further below zero.
        final int dtInt  = (int) (dt * 1000);

        for (int i = length - 1; i >= 0; i--) {
            particles[i].life -= dtInt;
        }

        // The backing arrays are written directly, and the flush calls below then receive how many
        // ints were filled.
        final int[] positions = this.positions.array;
        final int[] sizes     = this.sizes.array;
        final int[] colors    = this.colors.array;
        final GLVector tmp    = this.tmp;

        int primVerts = 0;
        int primColor = 0;

        // The arrays and count are rebuilt only on this path; otherwise they keep the previous
        // frame's contents while the emitters below still run.
        if (this.pending.isEmpty() && this.wind == null) {
            for (int i = length - 1; i >= 0; i--) {
                final Particle particle = particles[i];
                
                if (particle.life > 0) {
                    final GLVector p = particle.position;
                    
                    // Integrate position.
                    GLVector.mul(dt, particle.velocity, tmp);
                    // Position moves before velocity changes, so this step uses the previous
                    // velocity.
                    GLVector.add(p, tmp, p);

                    // Integrate velocity (if accelerating).
                    if (particle.accelerating) {
                        GLVector.mul(dt, particle.acceleration, tmp);
                        GLVector.add(particle.velocity, tmp, particle.velocity);
                    }

                    // Alpha fades out during roughly the last second of life.
                    int rawAlpha = particle.life * 256;
                    // Multiplying by 256 and shifting right by 10 is life divided by 4: 512 ms
                    // left gives 128, and 1020 ms or more is capped at 255 below.
                    rawAlpha = rawAlpha >> 10;

                    int alpha        = (rawAlpha > 255) ? 255 : rawAlpha;
                    final int rgba   = withAlpha(particle.color, alpha);
                    // Converted to fixed point by scaling with GLUtil.ONE and truncating, to match
                    // the GL_FIXED vertex pointer in render.
                    final int px     = (int) (p.x * GLUtil.ONE);
                    final int py     = (int) (p.y * GLUtil.ONE);
                    final int pz     = (int) (p.z * GLUtil.ONE);
                    
                    // Particle.
                    positions[primVerts++] = px;
                    positions[primVerts++] = py;
                    positions[primVerts++] = pz;
                    // sizes and colors share one index, primColor, so each point's size and color
                    // line up with its position triple.
                    sizes[primColor]       = particle.size;
                    colors[primColor++]    = rgba;

                    // Comet tail: points that shrink and fade, at doubling distances behind the particle.
                    final int numElem = 5;

                    if (particle.growing && this.growEnabled) {
                        // The spacing factor grows with size. A size of 65536 gives 655.36 × (√2 −
                        // 1) / 5 ≈ 54.3, so the first tail point is 54.3 × velocity behind,
                        // subtracted directly from the fixed-point position.
                        GLVector.mul((float) (655.36 * (Math.sqrt(1.0 + particle.size / 65536.0) - 1.0) / numElem), 
                                      particle.velocity, tmp);

                        int vx   = (int) tmp.x;
                        int vy   = (int) tmp.y;
                        int vz   = (int) tmp.z;
                        int size  = particle.size;

                        for (int j = 0; j < numElem; j++) {
                            positions[primVerts++] = px - vx;
                            positions[primVerts++] = py - vy;
                            positions[primVerts++] = pz - vz;

                            // Each tail point is 1/32 smaller and 1/16 more transparent than the
                            // one before it; alpha 255 becomes 240, then 225.
                            size  -= size  >> 5;
                            alpha -= alpha >> 4;

                            sizes[primColor]    = size;
                            colors[primColor++] = withAlpha(particle.color, alpha);

                            // Doubling places the five points at 1, 2, 4, 8 and 16 times the first
                            // spacing.
                            vx += vx;
                            vy += vy;
                            vz += vz;
                        }
                    }
                }
            }

            // Reset the counts.
            this.positions.flush(primVerts);
            this.sizes.flush(primColor);
            this.colors.flush(primColor);
            this.count = primColor; // color == vertex
        }

        // Emitters.
        for (int i = this.emitters.size() - 1, j = 0; i >= 0; i--) {
            final Emitter emitter = (Emitter) this.emitters.get(i);

            // Every emitter is updated each frame, even when no dead slot remains.
            if (emitter.update(dt)) {
                // An emitter that reports work fills at most one dead slot per update call, and
                // emit is not called at all once the pool has no dead slot left past j.
                while (j < length) {
                    // A slot whose life reached zero during this update can be reused at once.
                    if (particles[j].life <= 0) {
                        emitter.emit(particles[j]);
                        j++;
                        break;
                    }
                    j++;
                }
            }

            // Removed by identity: isAlive may already have taken it out with removeEmitter.
            if (!emitter.isAlive()) {
                this.emitters.remove(emitter);
            }
        }
    }

    public final void render(final GL11 gl11) {
        // When the last rebuild produced no points, nothing is drawn and no GL state is touched.
        if (this.count > 0) {
            gl11.glEnable(GL11.GL_POINT_SPRITE_OES);
            gl11.glPointParameterfv(GL11.GL_POINT_DISTANCE_ATTENUATION, this.pointParams, 0);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MIN, 2.0f);
            gl11.glPointParameterf(GL11.GL_POINT_SIZE_MAX, 128.0f);

            // Point-sprite texture.
            gl11.glEnable(GL10.GL_TEXTURE_2D);
            gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
            gl11.glBindTexture(GL10.GL_TEXTURE_2D, this.texture);
            gl11.glEnable(GL10.GL_BLEND);
            // At the end render resets only the point-sprite, point-size-array and color-array
            // state; depth writes, blending, 2D texturing and the vertex array stay as set here.
            gl11.glDepthMask(false);
            gl11.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE); // Additive blending.
            gl11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl11.glColor4f(1f, 1f, 1f, 1f);

            // Point size.
            if (this.pointSizeEnabled) {
                gl11.glEnableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
            }

            gl11.glEnableClientState(GL10.GL_COLOR_ARRAY);

            // Positions are three GL_FIXED values per point and colors are four unsigned bytes,
            // matching how update packed them into ints.
            gl11.glVertexPointer(3, GL10.GL_FIXED, 0, this.positions.buffer);
            
            if (this.pointSizeEnabled) {
                // When the point-size array is off, every point uses GL's current point size
                // instead of the per-point sizes.
                gl11.glPointSizePointerOES(GL10.GL_FIXED, 0, this.sizes.buffer);
            }

            gl11.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, this.colors.buffer);

            gl11.glDrawArrays(GL10.GL_POINTS, 0, this.count);

            if (this.pointSizeEnabled) {
                gl11.glDisableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
            }

            gl11.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl11.glTexEnvi(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_FALSE);
            gl11.glDisable(GL11.GL_POINT_SPRITE_OES);
        }
    }

    /**
     * Frees every slot and drops all emitters. The arrays keep their old data, but a count of 0
     * stops render from drawing it.
     */
    public final void reset() {
        this.emitters.clear();
        this.pending.clear();

        final Particle[] particles = this.particles;

        for (int i = particles.length - 1; i >= 0; i--) {
            particles[i].life = -1;
        }

        this.count = 0;
    }

    public final void addEmitter(final Emitter emitter) {
        if (emitter == null) {
            throw new IllegalArgumentException("null emiter");
        }

        // Duplicates are ignored, so an emitter is updated at most once per update call.
        if (!this.emitters.contains(emitter)) {
            this.emitters.add(emitter);
        }
    }

    /**
     * Safe inside update's loop, which walks the emitters from the end: only later ones shift.
     */
    public final void removeEmitter(final Emitter emitter) {
        this.emitters.remove(emitter);
    }

    public final void clearEmitters() {
        this.emitters.clear();
    }

    public final void setTexture(final int texture) {
        this.texture = texture;
    }

    public final void setGrowing(final boolean enable) {
        this.growEnabled = enable;
    }

    public final void setPointSizeEnabled(final boolean enable) {
        this.pointSizeEnabled = enable;
    }

    /**
     * Overwrites the byte GL reads fourth, the alpha of an RGBA byte color, so original must
     * already be in native byte order (as Color2.getNativeInt gives) and alpha must lie between 0
     * and 255. On little-endian, 0x00FF0000 with alpha 128 becomes 0x80FF0000.
     */
    private static int withAlpha(final int original, final int alpha) {
        return NATIVE_LITTLE_ENDIAN ? (original & 0xffffff) | (alpha << 24) : 
                                      (original & 0xffffff00) | alpha;
    }
}
