/*
 * Particle emitter tied to one tunnel ribbon cell, given by segment and lane. Each update turns
 * elapsed time into a spawn count at spawnRate per second, and rebuilds the cell's base point, its
 * two edge vectors and their normal. Each emit call then spends one unit of that count, placing a
 * spark inside the cell and launching it along the normal. isAlive removes the emitter from the
 * renderer's particles once baseSegment passes its segment. Because emit relies on the fields
 * update fills in, update must run first.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;
import com.fenrelio.glu.particle.Emitter;
import com.fenrelio.glu.particle.Particle;
import com.fenrelio.glu.particle.Range;

import java.util.Random;

/**
 * Emits sparks from one ribbon cell while that row lies at or ahead of the renderer's first
 * segment.
 */
public final class SparkEmitter implements Emitter
{
	/**
	 * Absolute segment of the ribbon row the sparks come from.
	 */
	int segment;

	//
	// Methods
	//

	public SparkEmitter( SpeedxRenderer renderer, Range sz, Range spd )
	{
		// All vectors are created here once; update and emit only overwrite them.
		this.renderer = renderer;
		this.p0 = new GLVector();
		this.tu = new GLVector();
		this.tv = new GLVector();
		this.normal = new GLVector();
		this.v = new GLVector();
		this.random = new Random();
		this.elapsedTimeSeconds = 0;
		this.spawnRate = 120;
		this.sizeDistribution = sz;
		this.speedDistribution = spd;
	}

	@Override
	public final boolean update( float deltaSeconds )
	{
		boolean spawn = false;
		// ribbonIndex is the row's offset from the renderer's first segment; for example, segment
		// 105 with baseSegment 100 gives row 5.
		int ribbonIndex = this.segment - this.renderer.baseSegment;
		// The bound keeps row ribbonIndex + 1, read for tv, below 40.
		if ( this.segment >= this.renderer.baseSegment && ribbonIndex < 40 - 1 )
		{
			elapsedTimeSeconds += deltaSeconds;
			// The fraction is carried over, since ticks / spawnRate divides as float. At 120 per
			// second, 0.02 s gives 2 ticks with 0.4 / 120 s kept.
			this.ticks = (int) ( elapsedTimeSeconds * spawnRate );
			elapsedTimeSeconds -= this.ticks / spawnRate;
			// age advances 6 units per second while the row is in range.
			this.age += deltaSeconds * 6.0f;
			// ribbon rows are 13 points wide
			int pos = ribbonIndex * 13 + this.lane;
			// Adding 13 steps to the same column in the next row.
			this.renderer.tunnel.getEdge( pos, pos + 1, this.tu );
			// For row 2 and lane 4, pos is 30, so tu is read between points 30 and 31 and tv
			// between points 44 and 31; the two edges share point 31.
			this.renderer.tunnel.getEdge( (pos + 1 + 13), pos + 1, this.tv );
			// compute normal
			GLVector.normalizedCross( this.tu, this.tv, this.normal );
			this.renderer.tunnel.getVertex( ribbonIndex, this.lane, this.p0 );
			// No spawn is reported until a whole tick has built up: with no fraction carried over,
			// deltaSeconds 0.005 gives 0.6 ticks, which truncates to 0.
			spawn = this.ticks > 0;
		}
		else
		{
			// Out of range, the count is cleared so emit produces nothing, and elapsed time stops
			// building up.
			this.ticks = 0;
		}
		return spawn;
	}

	@Override
	public final boolean emit( Particle p )
	{
		// The post-decrement leaves ticks at -1 once exhausted, and update recomputes it. Each
		// call emits at most one particle, and the method always returns false.
		if ( this.ticks-- > 0 )
        {
		    // These locals alias the shared scratch vectors; v is overwritten at each step, so the
		    // same object holds every partial offset in turn.
		    GLVector tu = this.tu;
		    GLVector tv = this.tv;
		    GLVector v = this.v;
		    GLVector position = p.position;

		    // position
            position.set( this.p0 );
            // With the 0.5 steps below, the spark lands 0.2-0.8 of the way along each edge, inside
            // the cell.
            float pu = this.random.nextFloat() * 0.6f - 0.3f;
            GLVector.mul( pu, tu, v );
            GLVector.add( v, position, position );
            float pv = this.random.nextFloat() * 0.6f - 0.3f;
            GLVector.mul( pv, tv, v );
            GLVector.add( v, position, position );
            GLVector.mul( 0.5f, tu, v);
            GLVector.add( v, position, position );
            GLVector.mul( 0.5f, tv, v);
            GLVector.add( v, position, position );
            // velocity
            GLVector.mul( 0.3f + 0.5f * this.random.nextFloat(), this.normal, p.velocity );
            // acceleration
            GLVector.mul( 0.05f + 0.20f * this.random.nextFloat(), this.normal, p.acceleration );
            // color
            p.color = SpeedxRenderer.PACKED_COLORS[this.random.nextInt( SpeedxRenderer.PACKED_COLORS.length ) ];
            // The range value is scaled by 1000, so 0.75 gives a life of 750.
            p.life = (int) ( this.speedDistribution.next( this.random ) * 1000 );
            // size goes through GLUtil.toFixed, while life above is a plain int scaled by 1000.
            p.size = GLUtil.toFixed( this.sizeDistribution.next( this.random ) );
            p.accelerating = true;
            p.growing = true;
        }
		return false;
	}

	@Override
	public final boolean isAlive()
	{
		// Has a side effect: once its row falls behind baseSegment, the emitter removes itself
		// from particles.
		if ( this.segment < this.renderer.baseSegment )
		{
			this.renderer.particles.removeEmitter( this );
			return false;
		}
		return true;
	}

	//
	// Data
	//

	/**
	 * Number of particles to spawn this frame.
	 */
    int ticks;
    /**
     * Lane (column) of the ribbon row.
     */
    int lane;

    /**
     * Time left over below one spawn interval (1/120 s) after each in-range update.
     */
    private float elapsedTimeSeconds; // for particle spawning

    /**
     * Grows by 6 per second of in-range update time and is never reset or read within this class.
     */
    float age;
	private float spawnRate;
    /**
     * Ribbon start-point vector. It is used to calculate base point of particle.
     */
    private GLVector p0;
    /**
     * Ribbon base vector. Also used for particle positioning.
     */
    private GLVector tu;
    /**
     * Ribbon side vector. Also used for particle positioning.
     */
    private GLVector tv;
	/**
	 * Unit normal of the cell, recomputed from tu and tv on every in-range update.
	 */
	private GLVector normal;
	private GLVector v;

    private Random random;
    /**
     * Reference to the renderer.
     */
    private SpeedxRenderer renderer;
	boolean collected;
	private Range sizeDistribution;
	/**
	 * Range drawn once for each spark's life, which is then multiplied by 1000.
	 */
	private Range speedDistribution;
}
