/*
 * Keeps three fixed-capacity batches of fixed-point obstacle geometry, each holding up to MAX
 * items: boxes, walls built as a base, a top and four sides split into three bands, and square
 * pyramids. initMeshes must run first, since it builds the batches with their index and per-vertex
 * pair arrays and fills each shard pool with 16 MeshBuffers; until then the batch fields are null.
 * The add methods derive a face normal from two corner pairs of an input array, then append one
 * item's vertices and colors to its batch and flush it. The spawn methods copy an item's vertices
 * into a pooled mesh and store a center and a random spin axis per face; all but
 * spawnShardsFromVertices then remove the item from its batch. drawShards fades, shrinks, spins
 * and pushes those faces outward over TIME_FADE_OUT milliseconds before releasing the mesh, and
 * the scratch vectors edgeA, edgeB and normalOut are shared across these methods, so calls must
 * not overlap.
 */
package com.fenrelio.speedx;

import com.fenrelio.util.ObjectPool;
import com.fenrelio.glu.Color2;
import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class ParticleEmitter {

	/**
	 * Capacity of each batch: the add methods throw once activeCount reaches it, and initMeshes
	 * sizes every index and pair array by it. For example, 60 cubes of 6 quads give 360 quads and
	 * vertex indices up to 1439, well inside the short range used for indices.
	 */
	private static final int MAX = 60;
	/**
	 * World units a face center travels along its outward direction by the end of the fade; at
	 * progress 0.5 it has moved 5.
	 */
	private static final float DISPERSION_FORCE = 10;
	/**
	 * Fade length in milliseconds; a shard mesh stays alive while timeInMillis - timestamp is at
	 * most this.
	 */
	private static final float TIME_FADE_OUT = 750;
	
	/**
	 * Batches for cubes, walls and spikes, created in initMeshes, with 24, 56 and 5 vertices per
	 * slot respectively.
	 */
	private RibbonBatch cubeBuffer;
	private RibbonBatch wallBuffer;
	private RibbonBatch spikeBuffer;

	boolean running;

	/**
	 * One pool of shard meshes per obstacle kind; initMeshes adds 16 meshes to each, and the spawn
	 * methods obtain from the matching pool.
	 */
	private ObjectPool cubeShards = new ObjectPool(16);
	private ObjectPool wallShards = new ObjectPool(16);
	private ObjectPool spikeShards = new ObjectPool(16);

	/**
	 * Scratch vectors. edgeA is package-visible because drawShards reaches it through
	 * particle.owner to hold each face's outward direction, while writeFaceVertices, addWall and
	 * addSpike overwrite edgeA and edgeB with edge vectors.
	 */
	GLVector edgeA = new GLVector();
	private GLVector edgeB = new GLVector();
	private GLVector normalOut = new GLVector();

	// fades, shrinks and spins every live shard away from its origin, releasing the expired ones
	static void drawShards(final GL10 gl11, final long timeInMillis, final ObjectPool shards) {

		// When no mesh is in use, nothing is drawn and no GL state is touched.
		if (!shards.isNoneInUse()) {
			// shards use a single color, not the color array
			gl11.glDisableClientState(GL10.GL_COLOR_ARRAY);

			// start alpha blending
			gl11.glEnable(GL10.GL_BLEND);
			gl11.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			// Depth writes stay off while the translucent faces draw, so one fading face does not
			// depth-reject faces drawn after it; depth writing is turned back on at the end.
			gl11.glDepthMask(false);

			// draw particles
			for (int i = shards.inUseCount() - 1; i >= 0; i--) {
				// The loop runs from the last in-use entry down, so releasing entry i leaves the
				// entries below it, still to be visited, at their indices.
				final MeshBuffers particle = (MeshBuffers) shards.getInUse(i);
				final float deltaTime = (timeInMillis - particle.timestamp);
				final boolean isExpired = deltaTime > TIME_FADE_OUT;
				// progress runs from 0 at spawn to 1 at TIME_FADE_OUT. For example, 375 ms after
				// the timestamp it is 0.5, giving alpha 0.5, scale 0.5, a 250 degree spin and a 5
				// unit push. At exactly 750 ms a mesh is still drawn, fully transparent and scaled
				// to zero, and it is released only once deltaTime exceeds 750.
				final float progress = deltaTime / TIME_FADE_OUT;

				if (!isExpired) {
					// select mesh matrix
					gl11.glMatrixMode(GL10.GL_MODELVIEW);

					// select vertices and color
					gl11.glVertexPointer(3, GL10.GL_FIXED, 0, particle.vertexBuffer);
					gl11.glColor4f(particle.color.getRed(), particle.color.getGreen(), particle.color.getBlue(), 1f - progress);

					// push each face away from the mesh origin
					for (int v = 0, length = particle.count; v < length; v++) {
						// count is 6 for cube meshes, 14 for walls and 4 for spikes, matching how
						// many faceCenters, spinAxes and indexBuffers entries the spawn method
						// filled.
						final GLVector position = particle.faceCenters[v];
						final GLVector direction = particle.spinAxes[v];
						// outward is the unit direction from the mesh origin to this face's
						// center, recomputed each frame into the owner's edgeA.
						final GLVector outward = particle.owner.edgeA;
						outward.x = position.x - particle.origin.x;
						outward.y = position.y - particle.origin.y;
						outward.z = position.z - particle.origin.z;
						GLVector.normalize(outward);
						gl11.glPushMatrix();
						// Read bottom-up, the transform on each vertex moves the face center to
						// the origin, spins it about its random axis, shrinks it, then puts it
						// back shifted outward by progress * DISPERSION_FORCE. Each face therefore
						// turns and shrinks about its own center.
						gl11.glTranslatef(position.x + progress * DISPERSION_FORCE * outward.x, position.y + progress * DISPERSION_FORCE	* outward.y, position.z + progress * DISPERSION_FORCE * outward.z);
						gl11.glScalef(1f - progress, 1f - progress, 1f - progress);
						gl11.glRotatef(500f * progress, direction.x, direction.y, direction.z);
						gl11.glTranslatef(-position.x, -position.y, -position.z);
						// indices of this face
						final ShortBuffer indices = particle.indexBuffers[v];
						// capacity is the whole index count of the face: 6 for a quad's two
						// triangles, 3 for a spike triangle.
						gl11.glDrawElements(GL10.GL_TRIANGLES, indices.capacity(), GL10.GL_UNSIGNED_SHORT, indices);
						gl11.glPopMatrix();
					}
				}

				// Expired meshes are returned to the pool after the draw branch, so a mesh is not
				// drawn in the frame it is released.
				if (isExpired) {
					shards.releaseAt(i);
				}
			}

			// reset
			gl11.glDisable(GL10.GL_BLEND);
			// glBlendFunc is left as set above; only blending, depth writing and the color array
			// are put back.
			gl11.glDepthMask(true);
			gl11.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}

	}

	/**
	 * Must run once before any add, spawn, draw or stop call. It builds each batch's index array
	 * and per-vertex pair array, then the per-face index buffers and pooled meshes used by the
	 * shards.
	 */
	public final void initMeshes() {
		// --------------------------------------------------------
		// | CUBES ( an array of cubes )
		// --------------------------------------------------------
		final short[] indices = new short[MAX * 6 * 2 * 3]; 
		// Eight ints per quad: one ZERO/ONE pair for each of its four corners, in the order (0,0),
		// (1,0), (0,1), (1,1).
		final int[] colors = new int[MAX * 6 * 8];

		// Indices are written from the end of the array backwards, so quad 0's two triangles take
		// the last six slots and quad 359's the first six.
		int target = indices.length;
		// Each quad is four consecutive vertices split into triangles (i0,i1,i2) and (i1,i2,i3);
		// quad 2, for example, uses (8,9,10) and (9,10,11). writeFaceVertices and addWall lay out
		// their corners to match.
		for (int i = 0; i < MAX * 6; i++) {
			final int i0 = i * 4 + 0;
			final int i1 = i * 4 + 1;
			final int i2 = i * 4 + 2;
			final int i3 = i * 4 + 3;

			indices[target -= 3] = (short) (i0);
			indices[target + 1] = (short) (i1);
			indices[target + 2] = (short) (i2);

			indices[target -= 3] = (short) (i1);
			indices[target + 1] = (short) (i2);
			indices[target + 2] = (short) (i3);
		}
		
		for (int i = 0, length = colors.length; i < length; i += 8) {
			colors[i + 0] = GLUtil.ZERO;
			colors[i + 1] = GLUtil.ZERO;
			colors[i + 2] = GLUtil.ONE;
			colors[i + 3] = GLUtil.ZERO;
			colors[i + 4] = GLUtil.ZERO;
			colors[i + 5] = GLUtil.ONE;
			colors[i + 6] = GLUtil.ONE;
			colors[i + 7] = GLUtil.ONE;
		}

		// 24 vertices per cube: six quads of four corners, as writeFaceVertices lays them out.
		cubeBuffer = new RibbonBatch(this, 6 * 4, indices, colors);

		 // --------------------------------------------------------
		 // | WALLS ( an array of blocks )
		 // --------------------------------------------------------
		 final int shardsCount = MAX * 14 * 8;
		 // Per wall: 14 quads, so 14 * 8 pair ints and 14 * 6 indices; for MAX walls that is 6720
		 // and 5040.
		 final int indicesCount = MAX * 14 * 6; 
		 // This local array shadows the wallShards pool field, which is why the pool is reached as
		 // this.wallShards further down.
		 final int[] wallShards = new int[shardsCount];
		 final short[] wallindices = new short[indicesCount]; 

		 target = wallindices.length;
			for (int i = 0; i < MAX * 14; i++) {
				final int i0 = i * 4 + 0;
				final int i1 = i * 4 + 1;
				final int i2 = i * 4 + 2;
				final int i3 = i * 4 + 3;

				wallindices[target -= 3] = (short) (i0);
				wallindices[target + 1] = (short) (i1);
				wallindices[target + 2] = (short) (i2);

				wallindices[target -= 3] = (short) (i1);
				wallindices[target + 1] = (short) (i2);
				wallindices[target + 2] = (short) (i3);
			}
			
			final int oneThird = GLUtil.toFixed(0.33f);
			final int twoThirds = GLUtil.toFixed(0.66999996f);
			
			// Each wall takes 112 ints. The base and top quads get the plain corner pairs, then
			// each of the four sides gets three stacked quads whose second components run ZERO to
			// oneThird, oneThird to twoThirds, and twoThirds to ONE, one per band that addWall
			// writes on every side.
			for (int i = 0, vertex = 0; vertex < MAX; vertex++) {

				for (int edge = 0; edge < 2; edge++) {
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = GLUtil.ONE;
				}

				for (int edge = 0; edge < 4; edge++) {
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = oneThird;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = oneThird;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = oneThird;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = oneThird;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = twoThirds;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = twoThirds;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = twoThirds;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = twoThirds;
					wallShards[i++] = GLUtil.ZERO;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = GLUtil.ONE;
					wallShards[i++] = GLUtil.ONE;
				}
			}

		 // 56 vertices per wall slot: 14 quads of four corners.
		 this.wallBuffer = new RibbonBatch(this, 14 * 4, wallindices, wallShards);
		 
			// --------------------------------------------------------
		// | SPIKES (solid square pyramids as obstacles)
		// --------------------------------------------------------
		final int[] shards = new int[MAX * 5 * 2];
		// Four triangles per spike, each made of the apex and two adjacent base corners.
		final short[] spikeindices = new short[MAX * 4 * 3];

		target = spikeindices.length;
		for (int i = 0, length = MAX; i < length; i++) {
			final int index = i * 5;
			for (int j = 0; j < 4; j++) {
				// The corners go around the base: j = 0..3 gives (0,1,2), (0,2,3), (0,3,4) and
				// (0,4,1), with the wrap turning 5 into 1. Spike i offsets these by 5 * i and, as
				// above, the array fills from the end.
				int next = j + 2;
				if (next == 5) {
					next = 1;
				}
				spikeindices[target -= 3] = (short) (index + 0);
				spikeindices[target + 1] = (short) (index + 1 + j);
				spikeindices[target + 2] = (short) (index + next);
			}
		}
		
		// Ten ints per spike: a pair for the apex, then one pair per base corner, with the first
		// component alternating ZERO, ONE, ZERO, ONE.
		for (int i = 0, vertex = 0; vertex < MAX; vertex++) {
			shards[i++] = GLUtil.toFixed(0.5f);
			shards[i++] = GLUtil.ZERO;
			
			int color = GLUtil.ZERO;
			for (int edge = 0; edge < 4; edge++) {					
				shards[i++] = color;
				shards[i++] = GLUtil.ONE;
				color = GLUtil.ZERO == color ? GLUtil.ONE : GLUtil.ZERO;
			}
		}

		// Five vertices per spike slot: the apex, then four base corners, as addSpike writes them.
		this.spikeBuffer = new RibbonBatch(this, 5, spikeindices, shards);

		// ------------------------------------
		// Cube shards
		// ------------------------------------
		// create the face indices for the shards
		final ShortBuffer[] cubeBuffers = new ShortBuffer[14];
		// One buffer per quad of a wall's 56 vertices; cube meshes draw only the first six, since
		// their count is 6. Buffer i holds the two triangles of quad i relative to the start of
		// the mesh's own vertexBuffer, so buffer 3 holds 12,13,14 and 13,14,15.
		for (int i = 0, length = cubeBuffers.length; i < length; i++) {
			cubeBuffers[i] = GLUtil.createShortBuffer(2 * 3);
			final int i0 = i * 4 + 0;
			final int i1 = i * 4 + 1;
			final int i2 = i * 4 + 2;
			final int i3 = i * 4 + 3;
			// The first six slots of indices serve as staging for the put into each buffer.
			indices[0] = (short) i0;
			indices[1] = (short) i1;
			indices[2] = (short) i2;
			indices[3] = (short) i1;
			indices[4] = (short) i2;
			indices[5] = (short) i3;
			cubeBuffers[i].put(indices, 0, 3 * 2);
			// Rewinding to 0 makes glDrawElements read the buffer from its first index.
			cubeBuffers[i].position(0);
		}
		// reuse the mesh objects
		for (int i = 0; i < 16; i++) {
			// All 16 cube meshes share one array of index buffers; only their vertices, centers,
			// axes and color differ.
			final MeshBuffers mesh = new MeshBuffers(this);
			mesh.indexBuffers = cubeBuffers;
			cubeShards.addToPool(mesh);
		}
		
		// ------------------------------------
		// Wall shards
		// ------------------------------------
		// reuse the mesh objects
		for (int i = 0; i < 16; i++) {
			final MeshBuffers mesh = new MeshBuffers(this);
			// Wall meshes share the 14 quad buffers built for cubes, since walls are also groups
			// of four-corner quads.
			mesh.indexBuffers = cubeBuffers;
			this.wallShards.addToPool(mesh);
		}
		
		
		// ------------------------------------
		// Spike shards
		// ------------------------------------
		// create the spike indices for the shards
		final ShortBuffer[] spikeBuffers = new ShortBuffer[4];
		for (int i = 0, length = spikeBuffers.length; i < length; i++) {
			// Triangle i of a spike shard is apex 0 with corners i+1 and i+2, wrapping to 1, the
			// same fan the spike batch uses.
			spikeBuffers[i] = GLUtil.createShortBuffer(1 * 3);
			final int i0 = 0;
			final int i1 = i + 1;
			int i2 = i + 2;
			if (i2 == 5) {
				i2 = 1;
			}

			// The first three slots of spikeindices serve as staging for the put.
			spikeindices[0] = (short) i0;
			spikeindices[1] = (short) i1;
			spikeindices[2] = (short) i2;

			spikeBuffers[i].put(spikeindices, 0, 3 * 1);
			spikeBuffers[i].position(0);
		}
		// reuse the mesh objects
		for (int i = 0; i < 16; i++) {
			final MeshBuffers mesh = new MeshBuffers(this);
			mesh.indexBuffers = spikeBuffers;
			spikeShards.addToPool(mesh);
		}

	}
	
	public final void start() {
		this.running = true;
	}
	
	/**
	 * Clears running and flushes any batch with pending changes; the batches are dereferenced
	 * directly, so initMeshes must have run.
	 */
	public final void stop() {
		this.running = false;

		this.cubeBuffer.flushIfDirty();
		
		this.wallBuffer.flushIfDirty();
		
		this.spikeBuffer.flushIfDirty();
	}

	/**
	 * Reads corners 1 and 2 as six ints at vertices[v0] and corners 3 and 4 at vertices[v1], then
	 * writes 72 ints (six quads) into faces from off: the base quad, its copy pushed scale units
	 * along the unit normal, and the four sides joining them. Here faces is the output and
	 * vertices the input; addCube passes the batch array first. Coordinates stay fixed-point and
	 * are converted to float only to build the normal.
	 */
	public final GLVector writeFaceVertices(final int[] faces, final int off, final int[] vertices, final int v0, final int v1, final float scale) {
		final int x1 = vertices[v0 + 0];
		final int y1 = vertices[v0 + 1];
		final int z1 = vertices[v0 + 2];
		final int x2 = vertices[v0 + 3];
		final int y2 = vertices[v0 + 4];
		final int z2 = vertices[v0 + 5];
		final int x3 = vertices[v1 + 0];
		final int y3 = vertices[v1 + 1];
		final int z3 = vertices[v1 + 2];
		final int x4 = vertices[v1 + 3];
		final int y4 = vertices[v1 + 4];
		final int z4 = vertices[v1 + 5];

		final GLVector l1 = edgeA;
		final GLVector l2 = edgeB;
		l1.x = GLUtil.fromFixed(x2 - x1);
		l1.y = GLUtil.fromFixed(y2 - y1);
		l1.z = GLUtil.fromFixed(z2 - z1);
		l2.x = GLUtil.fromFixed(x3 - x1);
		l2.y = GLUtil.fromFixed(y3 - y1);
		l2.z = GLUtil.fromFixed(z3 - z1);
		
		// n comes from normalizedCross of (corner 3 - corner 1) and (corner 2 - corner 1), with
		// normalOut passed as its output argument, and it is the value this method returns.
		final GLVector n = GLVector.normalizedCross(l2, l1, normalOut);
		
		// The offset is scaled in float, converted back to fixed once, then added to every corner;
		// with n = (0,1,0) and scale 2, for example, each corner rises 2 units in y.
		final int dx = GLUtil.toFixed(n.x * scale);
		final int dy = GLUtil.toFixed(n.y * scale);
		final int dz = GLUtil.toFixed(n.z * scale);
		final int x21 = x1 + dx;
		final int y21 = y1 + dy;
		final int z21 = z1 + dz;
		final int x22 = x2 + dx;
		final int y22 = y2 + dy;
		final int z22 = z2 + dz;
		final int x23 = x3 + dx;
		final int y23 = y3 + dy;
		final int z23 = z3 + dz;
		final int x24 = x4 + dx;
		final int y24 = y4 + dy;
		final int z24 = z4 + dz;

		int i = off;

		// base quad and its copy offset along the normal
		faces[i++] = x1;
		faces[i++] = y1;
		faces[i++] = z1;
		faces[i++] = x2;
		faces[i++] = y2;
		faces[i++] = z2;
		faces[i++] = x3;
		faces[i++] = y3;
		faces[i++] = z3;
		faces[i++] = x4;
		faces[i++] = y4;
		faces[i++] = z4;
		faces[i++] = x21;
		faces[i++] = y21;
		faces[i++] = z21;
		faces[i++] = x22;
		faces[i++] = y22;
		faces[i++] = z22;
		faces[i++] = x23;
		faces[i++] = y23;
		faces[i++] = z23;
		faces[i++] = x24;
		faces[i++] = y24;
		faces[i++] = z24;

		// sides along the 1-2 and 3-4 edges
		faces[i++] = x1;
		faces[i++] = y1;
		faces[i++] = z1;
		faces[i++] = x2;
		faces[i++] = y2;
		faces[i++] = z2;
		faces[i++] = x21;
		faces[i++] = y21;
		faces[i++] = z21;
		faces[i++] = x22;
		faces[i++] = y22;
		faces[i++] = z22;
		faces[i++] = x3;
		faces[i++] = y3;
		faces[i++] = z3;
		faces[i++] = x4;
		faces[i++] = y4;
		faces[i++] = z4;
		faces[i++] = x23;
		faces[i++] = y23;
		faces[i++] = z23;
		faces[i++] = x24;
		faces[i++] = y24;
		faces[i++] = z24;

		// sides along the 1-3 and 2-4 edges
		faces[i++] = x1;
		faces[i++] = y1;
		faces[i++] = z1;
		faces[i++] = x3;
		faces[i++] = y3;
		faces[i++] = z3;
		faces[i++] = x21;
		faces[i++] = y21;
		faces[i++] = z21;
		faces[i++] = x23;
		faces[i++] = y23;
		faces[i++] = z23;
		faces[i++] = x2;
		faces[i++] = y2;
		faces[i++] = z2;
		faces[i++] = x4;
		faces[i++] = y4;
		faces[i++] = z4;
		faces[i++] = x22;
		faces[i++] = y22;
		faces[i++] = z22;
		faces[i++] = x24;
		faces[i++] = y24;
		faces[i++] = z24;
		
		return n;
	}

	/**
	 * Appends one box, built by writeFaceVertices from faces[v0] and faces[v1], into the next free
	 * cube slot, and throws a RuntimeException when all MAX slots are used. With two cubes already
	 * present, for example, it writes vertex ints 144..215 and colors 48..71, bumps activeCount to
	 * 3 and flushes.
	 */
	public final void addCube(final int[] faces, final int v0, final int v1, final int color, final float scale) {
		if (this.cubeBuffer.activeCount >= MAX) {
			throw new RuntimeException("MAX OBSTACLES REACHED ????");
		}
		final int[] vertices = this.cubeBuffer.vertices;
		final int count = this.cubeBuffer.activeCount;
		// 72 ints per slot: 24 vertices of three fixed-point components.
		final int i = count * 24 * 3;
		writeFaceVertices(vertices, i, faces, v0, v1, scale);
		
		// One color int per vertex, so 24 per cube.
		Arrays.fill(this.cubeBuffer.colors, count * 24, (count + 1) * 24, color);
		this.cubeBuffer.activeCount++;
		this.cubeBuffer.flush();
	}

	/**
	 * faceVertices is raw fixed-point box data as written by writeFaceVertices: 72 ints, six quads
	 * of four xyz corners. Unlike the other spawn methods nothing is removed from a batch.
	 */
	public final void spawnShardsFromVertices(final long timeInMillis, final Random rnd, final GLVector origin, final Color2 color, final int[] faceVertices) {
		MeshBuffers mesh = (MeshBuffers) this.cubeShards.obtain();
		mesh.origin.x = origin.x;
		mesh.origin.y = origin.y;
		mesh.origin.z = origin.z;
		mesh.color = color;
		mesh.count = 6;
		mesh.timestamp = timeInMillis;

		final int faceStep = 4 * 3;
		// Each quad is 12 ints, so face i reads corners from ints 12 * i through 12 * i + 11.
		for (int i = 0, vertexToCopy = 0; i < 6; i++, vertexToCopy += faceStep) {
			
			final GLVector position = mesh.faceCenters[i];
			final GLVector direction = mesh.spinAxes[i];

			position.x = 0;
			position.y = 0;
			position.z = 0;
			
			for(int iii = 0;iii<4;iii++)
			{
				position.x += faceVertices[(iii*3) + vertexToCopy + 0];
				position.y += faceVertices[(iii*3) + vertexToCopy + 1];
				position.z += faceVertices[(iii*3) + vertexToCopy + 2];
			}

			// The fixed-point sum of four corners becomes a float average by dividing by 65536
			// (16.16) and then by 4. For example, x corners 0, 65536, 0, 65536 sum to 131072,
			// giving 2, then a center x of 0.5.
			position.x = (position.x / 65536f)/4;
			position.y = (position.y / 65536f)/4;
			position.z = (position.z / 65536f)/4;
			
			// Each component comes from nextFloat in [0, 1), so every spin axis lies in the
			// positive octant before normalising.
			direction.x = rnd.nextFloat();
			direction.y = rnd.nextFloat();
			direction.z = rnd.nextFloat();
			GLVector.normalize(direction);
		}

		mesh.vertexBuffer.position(0);
		// put(int[]) copies the whole array, so faceVertices must fit in the mesh's vertexBuffer;
		// the buffer is rewound before and after so GL reads from index 0.
		mesh.vertexBuffer.put(faceVertices);
		mesh.vertexBuffer.position(0);
		
	}

	/**
	 * Works like spawnShardsFromVertices, but the box comes from cube slot slot of the batch (slot
	 * 1 starts at int 72), and that slot is removed afterwards.
	 */
	public final void spawnShardsFromMesh(final long timeInMillis, final Random rnd, final GLVector origin, final Color2 color, final int slot) {
		MeshBuffers mesh = (MeshBuffers) this.cubeShards.obtain();
		mesh.origin.x = origin.x;
		mesh.origin.y = origin.y;
		mesh.origin.z = origin.z;
		mesh.color = color;
		mesh.count = 6;
		mesh.timestamp = timeInMillis;
		
		final int[] vertices = this.cubeBuffer.vertices;
		final int faceStep = 4 * 3;
		for (int i = 0, vertexToCopy = slot * 6 * 3 * 4; i < 6; i++, vertexToCopy += faceStep) {
			
			final GLVector position = mesh.faceCenters[i];
			final GLVector direction = mesh.spinAxes[i];

			position.x = 0;
			position.y = 0;
			position.z = 0;
			
			for(int iii = 0;iii<4;iii++)
			{
				position.x += vertices[(iii*3) + vertexToCopy + 0];
				position.y += vertices[(iii*3) + vertexToCopy + 1];
				position.z += vertices[(iii*3) + vertexToCopy + 2];
			}

			position.x = (position.x / 65536f)/4;
			position.y = (position.y / 65536f)/4;
			position.z = (position.z / 65536f)/4;
			
			direction.x = rnd.nextFloat();
			direction.y = rnd.nextFloat();
			direction.z = rnd.nextFloat();
			GLVector.normalize(direction);
		}

		mesh.vertexBuffer.position(0);
		mesh.vertexBuffer.put(this.cubeBuffer.vertices, slot * 6 * 3 * 4, 24 * 3);
		mesh.vertexBuffer.position(0);
		
		// The 72 ints were copied above, before the slot is passed to removeAt, so the shard takes
		// the geometry of the cube being removed.
		this.cubeBuffer.removeAt(slot);
	}

	/**
	 * Appends one wall slot of 14 quads (56 vertices) from the face corners at faces[v0] and
	 * faces[v1], and throws when MAX walls are present. The wall extends scale units along the
	 * normal from the base quad, and each side is split into bands at 0.1 and 0.9 of that
	 * thickness; scale 2, for example, puts band edges at 0, 0.2, 1.8 and 2 units.
	 */
	public final void addWall(final int[] faces, final int v0, final int v1, final int color, final float scale) {
		if (this.wallBuffer.activeCount >= MAX) {
			throw new RuntimeException("MAX OBSTACLES REACHED ????");
		}

		final int[] vertices = this.wallBuffer.vertices;
		final int count = this.wallBuffer.activeCount;
		
		// 14 quads * 4 corners * 3 ints = 168 ints per slot, so slot 1 starts at 168.
		final int i = count * 14 * 3 * 4;

		final int x1 = faces[v0 + 0];
		final int y1 = faces[v0 + 1];
		final int z1 = faces[v0 + 2];
		final int x2 = faces[v0 + 3];
		final int y2 = faces[v0 + 4];
		final int z2 = faces[v0 + 5];
		final int x3 = faces[v1 + 0];
		final int y3 = faces[v1 + 1];
		final int z3 = faces[v1 + 2];
		final int x4 = faces[v1 + 3];
		final int y4 = faces[v1 + 4];
		final int z4 = faces[v1 + 5];

		final GLVector l1 = edgeA;
		final GLVector l2 = edgeB;
		l1.x = GLUtil.fromFixed(x2 - x1);
		l1.y = GLUtil.fromFixed(y2 - y1);
		l1.z = GLUtil.fromFixed(z2 - z1);
		l2.x = GLUtil.fromFixed(x3 - x1);
		l2.y = GLUtil.fromFixed(y3 - y1);
		l2.z = GLUtil.fromFixed(z3 - z1);
		
		final GLVector n = GLVector.normalizedCross(l2, l1, normalOut);

		// scale es el grosor total de la pared
		final float scale1 = 0.1f * scale;
		final float scale2 = 0.9f * scale;
		final int nSmall1x = GLUtil.toFixed(n.x * scale1);
		final int nSmall1y = GLUtil.toFixed(n.y * scale1);
		final int nSmall1z = GLUtil.toFixed(scale1 * n.z);

		final int nSmall2x = GLUtil.toFixed(n.x * scale2);
		final int nSmall2y = GLUtil.toFixed(n.y * scale2);
		final int nSmall2z = GLUtil.toFixed(scale2 * n.z);

		final int nBigX = GLUtil.toFixed(n.x * scale);
		final int nBigY = GLUtil.toFixed(n.y * scale);
		final int nBigZ = GLUtil.toFixed(n.z * scale);

		int j = i;

		// base quad and its copy offset along the normal
		vertices[j++] = x1;
		vertices[j++] = y1;
		vertices[j++] = z1;
		vertices[j++] = x2;
		vertices[j++] = y2;
		vertices[j++] = z2;
		vertices[j++] = x3;
		vertices[j++] = y3;
		vertices[j++] = z3;
		vertices[j++] = x4;
		vertices[j++] = y4;
		vertices[j++] = z4;

		vertices[j++] = x1 + nBigX;
		vertices[j++] = y1 + nBigY;
		vertices[j++] = z1 + nBigZ;
		vertices[j++] = x2 + nBigX;
		vertices[j++] = y2 + nBigY;
		vertices[j++] = z2 + nBigZ;
		vertices[j++] = x3 + nBigX;
		vertices[j++] = y3 + nBigY;
		vertices[j++] = z3 + nBigZ;
		vertices[j++] = x4 + nBigX;
		vertices[j++] = y4 + nBigY;
		vertices[j++] = z4 + nBigZ;

		// side along the 1-2 edge, in three bands
		vertices[j++] = x1;
		vertices[j++] = y1;
		vertices[j++] = z1;
		vertices[j++] = x2;
		vertices[j++] = y2;
		vertices[j++] = z2;
		vertices[j++] = x1 + nSmall1x;
		vertices[j++] = y1 + nSmall1y;
		vertices[j++] = z1 + nSmall1z;
		vertices[j++] = x2 + nSmall1x;
		vertices[j++] = y2 + nSmall1y;
		vertices[j++] = z2 + nSmall1z;

		vertices[j++] = x1 + nSmall1x;
		vertices[j++] = y1 + nSmall1y;
		vertices[j++] = z1 + nSmall1z;
		vertices[j++] = x2 + nSmall1x;
		vertices[j++] = y2 + nSmall1y;
		vertices[j++] = z2 + nSmall1z;
		vertices[j++] = x1 + nSmall2x;
		vertices[j++] = y1 + nSmall2y;
		vertices[j++] = z1 + nSmall2z;
		vertices[j++] = x2 + nSmall2x;
		vertices[j++] = y2 + nSmall2y;
		vertices[j++] = z2 + nSmall2z;

		vertices[j++] = x1 + nSmall2x;
		vertices[j++] = y1 + nSmall2y;
		vertices[j++] = z1 + nSmall2z;
		vertices[j++] = x2 + nSmall2x;
		vertices[j++] = y2 + nSmall2y;
		vertices[j++] = z2 + nSmall2z;
		vertices[j++] = x1 + nBigX;
		vertices[j++] = y1 + nBigY;
		vertices[j++] = z1 + nBigZ;
		vertices[j++] = x2 + nBigX;
		vertices[j++] = y2 + nBigY;
		vertices[j++] = z2 + nBigZ;

		// side along the 3-4 edge, in three bands
		vertices[j++] = x3;
		vertices[j++] = y3;
		vertices[j++] = z3;
		vertices[j++] = x4;
		vertices[j++] = y4;
		vertices[j++] = z4;
		vertices[j++] = x3 + nSmall1x;
		vertices[j++] = y3 + nSmall1y;
		vertices[j++] = z3 + nSmall1z;
		vertices[j++] = x4 + nSmall1x;
		vertices[j++] = y4 + nSmall1y;
		vertices[j++] = z4 + nSmall1z;

		vertices[j++] = x3 + nSmall1x;
		vertices[j++] = y3 + nSmall1y;
		vertices[j++] = z3 + nSmall1z;
		vertices[j++] = x4 + nSmall1x;
		vertices[j++] = y4 + nSmall1y;
		vertices[j++] = z4 + nSmall1z;
		vertices[j++] = x3 + nSmall2x;
		vertices[j++] = y3 + nSmall2y;
		vertices[j++] = z3 + nSmall2z;
		vertices[j++] = x4 + nSmall2x;
		vertices[j++] = y4 + nSmall2y;
		vertices[j++] = z4 + nSmall2z;

		vertices[j++] = x3 + nSmall2x;
		vertices[j++] = y3 + nSmall2y;
		vertices[j++] = z3 + nSmall2z;
		vertices[j++] = x4 + nSmall2x;
		vertices[j++] = y4 + nSmall2y;
		vertices[j++] = z4 + nSmall2z;
		vertices[j++] = x3 + nBigX;
		vertices[j++] = y3 + nBigY;
		vertices[j++] = z3 + nBigZ;
		vertices[j++] = x4 + nBigX;
		vertices[j++] = y4 + nBigY;
		vertices[j++] = z4 + nBigZ;

		// side along the 1-3 edge, in three bands
		vertices[j++] = x1;
		vertices[j++] = y1;
		vertices[j++] = z1;
		vertices[j++] = x3;
		vertices[j++] = y3;
		vertices[j++] = z3;
		vertices[j++] = x1 + nSmall1x;
		vertices[j++] = y1 + nSmall1y;
		vertices[j++] = z1 + nSmall1z;
		vertices[j++] = x3 + nSmall1x;
		vertices[j++] = y3 + nSmall1y;
		vertices[j++] = z3 + nSmall1z;

		vertices[j++] = x1 + nSmall1x;
		vertices[j++] = y1 + nSmall1y;
		vertices[j++] = z1 + nSmall1z;
		vertices[j++] = x3 + nSmall1x;
		vertices[j++] = y3 + nSmall1y;
		vertices[j++] = z3 + nSmall1z;
		vertices[j++] = x1 + nSmall2x;
		vertices[j++] = y1 + nSmall2y;
		vertices[j++] = z1 + nSmall2z;
		vertices[j++] = x3 + nSmall2x;
		vertices[j++] = y3 + nSmall2y;
		vertices[j++] = z3 + nSmall2z;

		vertices[j++] = x1 + nSmall2x;
		vertices[j++] = y1 + nSmall2y;
		vertices[j++] = z1 + nSmall2z;
		vertices[j++] = x3 + nSmall2x;
		vertices[j++] = y3 + nSmall2y;
		vertices[j++] = z3 + nSmall2z;
		vertices[j++] = x1 + nBigX;
		vertices[j++] = y1 + nBigY;
		vertices[j++] = z1 + nBigZ;
		vertices[j++] = x3 + nBigX;
		vertices[j++] = y3 + nBigY;
		vertices[j++] = z3 + nBigZ;

		// side along the 2-4 edge, in three bands
		vertices[j++] = x2;
		vertices[j++] = y2;
		vertices[j++] = z2;
		vertices[j++] = x4;
		vertices[j++] = y4;
		vertices[j++] = z4;
		vertices[j++] = x2 + nSmall1x;
		vertices[j++] = y2 + nSmall1y;
		vertices[j++] = z2 + nSmall1z;
		vertices[j++] = x4 + nSmall1x;
		vertices[j++] = y4 + nSmall1y;
		vertices[j++] = z4 + nSmall1z;

		vertices[j++] = x2 + nSmall1x;
		vertices[j++] = y2 + nSmall1y;
		vertices[j++] = z2 + nSmall1z;
		vertices[j++] = x4 + nSmall1x;
		vertices[j++] = y4 + nSmall1y;
		vertices[j++] = z4 + nSmall1z;
		vertices[j++] = x2 + nSmall2x;
		vertices[j++] = y2 + nSmall2y;
		vertices[j++] = z2 + nSmall2z;
		vertices[j++] = x4 + nSmall2x;
		vertices[j++] = y4 + nSmall2y;
		vertices[j++] = z4 + nSmall2z;

		vertices[j++] = x2 + nSmall2x;
		vertices[j++] = y2 + nSmall2y;
		vertices[j++] = z2 + nSmall2z;
		vertices[j++] = x4 + nSmall2x;
		vertices[j++] = y4 + nSmall2y;
		vertices[j++] = z4 + nSmall2z;
		vertices[j++] = x2 + nBigX;
		vertices[j++] = y2 + nBigY;
		vertices[j++] = z2 + nBigZ;
		vertices[j++] = x4 + nBigX;
		vertices[j++] = y4 + nBigY;
		vertices[j++] = z4 + nBigZ;

		// 56 color ints per wall, one per vertex.
		Arrays.fill(this.wallBuffer.colors, count * 56, (count + 1) * 56, color);
		this.wallBuffer.activeCount++;
		this.wallBuffer.flush();
	}
	
	/**
	 * Turns wall slot slot into a 14-face shard mesh, copying its 168 ints before the slot is
	 * removed from the batch.
	 */
	public final void spawnWallShards(final long timeInMillis, final Random rnd, final GLVector origin, final Color2 color, final int slot) {
		MeshBuffers mesh = (MeshBuffers) this.wallShards.obtain();
		mesh.origin.x = origin.x;
		mesh.origin.y = origin.y;
		mesh.origin.z = origin.z;
		mesh.color = color;
		mesh.count = 14;
		mesh.timestamp = timeInMillis;
		
		final int[] vertices = this.wallBuffer.vertices;
		final int faceStep = 4 * 3;
		for (int i = 0, vertexToCopy = slot * 14 * 3 * 4; i < 14; i++, vertexToCopy += faceStep) {
			
			final GLVector position = mesh.faceCenters[i];
			final GLVector direction = mesh.spinAxes[i];

			position.x = 0;
			position.y = 0;
			position.z = 0;
			
			for(int iii = 0;iii<4;iii++)
			{
				position.x += vertices[(iii*3) + vertexToCopy + 0];
				position.y += vertices[(iii*3) + vertexToCopy + 1];
				position.z += vertices[(iii*3) + vertexToCopy + 2];
			}

			position.x = (position.x / 65536f)/4;
			position.y = (position.y / 65536f)/4;
			position.z = (position.z / 65536f)/4;
			
			direction.x = rnd.nextFloat();
			direction.y = rnd.nextFloat();
			direction.z = rnd.nextFloat();
			GLVector.normalize(direction);
		}
		
		// Faces 2 and 3 are the lowest and middle bands of the side on the 1-2 edge, with centers
		// 0.05 and 0.5 of the thickness from the base. Their difference moves the origin about
		// 0.45 * scale along the wall normal (0.9 units for scale 2), and drawShards measures
		// outward directions from this shifted point.
		mesh.origin.x += mesh.faceCenters[3].x - mesh.faceCenters[2].x;
		mesh.origin.y += mesh.faceCenters[3].y - mesh.faceCenters[2].y;
		mesh.origin.z += mesh.faceCenters[3].z - mesh.faceCenters[2].z;

		mesh.vertexBuffer.position(0);
		mesh.vertexBuffer.put(this.wallBuffer.vertices, slot * 14 * 3 * 4, 14 * 3 * 4);
		mesh.vertexBuffer.position(0);
		
		this.wallBuffer.removeAt(slot);
	}
	
	/**
	 * Appends one square pyramid (5 vertices, 15 ints) whose base is the four corners at faces[v0]
	 * and faces[v1], and throws when MAX spikes are present.
	 */
	public final void addSpike(final int[] faces, final int v0, final int v1, final int color, final float scale) {
		if (this.spikeBuffer.activeCount >= MAX) {
			throw new RuntimeException("MAX OBSTACLES REACHED ????");
		}

		final int[] vertices = this.spikeBuffer.vertices;
		final int count = this.spikeBuffer.activeCount;
		
		final int i = count * 5 * 3;

		final int x1 = faces[v0 + 0];
		final int y1 = faces[v0 + 1];
		final int z1 = faces[v0 + 2];
		final int x2 = faces[v0 + 3];
		final int y2 = faces[v0 + 4];
		final int z2 = faces[v0 + 5];
		final int x3 = faces[v1 + 0];
		final int y3 = faces[v1 + 1];
		final int z3 = faces[v1 + 2];
		final int x4 = faces[v1 + 3];
		final int y4 = faces[v1 + 4];
		final int z4 = faces[v1 + 5];

		final GLVector l1 = edgeA;
		final GLVector l2 = edgeB;
		l1.x = GLUtil.fromFixed(x2 - x1);
		l1.y = GLUtil.fromFixed(y2 - y1);
		l1.z = GLUtil.fromFixed(z2 - z1);
		l2.x = GLUtil.fromFixed(x3 - x1);
		l2.y = GLUtil.fromFixed(y3 - y1);
		l2.z = GLUtil.fromFixed(z3 - z1);
		
		final GLVector n = GLVector.normalizedCross(l2, l1, normalOut);
		
		// apex offset: half of both edges, pushed out along the normal by 0.9 * scale
		final GLVector half = GLVector.mul(0.5f, GLVector.add(l1, l2, l1), l1);
		
		// half is 0.5 * (l1 + l2), kept in edgeA: the midpoint of corners 2 and 3 measured from
		// corner 1, which is the base center when the corners form a parallelogram. Corners 1, 2
		// and 3 at (0,0,0), (2,0,0) and (0,0,2), for example, give (1,0,1), and the apex sits 0.9
		// * scale along n from there.
		final int spikeX = GLUtil.toFixed(0.9f * scale * n.x + half.x);
		final int spikeY = GLUtil.toFixed(0.9f * scale * n.y + half.y);
		final int spikeZ = GLUtil.toFixed(half.z + n.z * (0.9f * scale));
		
		int j = i;

		// apex, then the base corners
		vertices[j++] = x1+spikeX;
		vertices[j++] = y1+spikeY;
		vertices[j++] = z1+spikeZ;
		// Base corners go in the order 1, 2, 4, 3, walking the perimeter of a quad laid out as
		// (1,2,3),(2,3,4), so the fan in initMeshes covers the four sides.
		vertices[j++] = x1;
		vertices[j++] = y1;
		vertices[j++] = z1;
		vertices[j++] = x2;
		vertices[j++] = y2;
		vertices[j++] = z2;
		vertices[j++] = x4;
		vertices[j++] = y4;
		vertices[j++] = z4;
		vertices[j++] = x3;
		vertices[j++] = y3;
		vertices[j++] = z3;

		// Five color ints per spike, one per vertex.
		Arrays.fill(this.spikeBuffer.colors, count * 5, (count + 1) * 5, color);
		this.spikeBuffer.activeCount++;
		this.spikeBuffer.flush();
	}

	/**
	 * Turns spike slot slot into a four-face shard mesh with one triangular side per face, copying
	 * its 15 ints before removing the slot from the batch.
	 */
	public final void spawnSpikeShards(final long timeInMillis, final Random rnd, final GLVector origin, final Color2 color, final int slot) {
		MeshBuffers mesh = (MeshBuffers) this.spikeShards.obtain();
		mesh.origin.x = origin.x;
		mesh.origin.y = origin.y;
		mesh.origin.z = origin.z;
		mesh.color = color;
		mesh.count = 4;
		mesh.timestamp = timeInMillis;

		final int[] vertices = this.spikeBuffer.vertices;
		final int faceStep = 3;
		
		// Slot offset in ints is 15 per spike, so slot 2 starts at 30.
		int index = slot * faceStep * 5;
		for (int i = 0; i < 4; i++) {
			
			final GLVector position = mesh.faceCenters[i];
			final GLVector direction = mesh.spinAxes[i];

			position.x = 0;
			position.y = 0;
			position.z = 0;
			
			// Face i is the triangle of the apex with base corners i+1 and i+2, wrapping 5 to 1,
			// so face 3 pairs corners 4 and 1, matching the triangles the spike batch draws.
			int nextCorner = i+2;
			if(nextCorner == 5) nextCorner = 1;
			position.x += vertices[index + 0];
			position.y += vertices[index + 1];
			position.z += vertices[index + 2];
			position.x += vertices[(i+1)*3 + index + 0];
			position.y += vertices[(i+1)*3 + index + 1];
			position.z += vertices[(i+1)*3 + index + 2];
			position.x += vertices[(nextCorner)*3 + index + 0];
			position.y += vertices[(nextCorner)*3 + index + 1];
			position.z += vertices[(nextCorner)*3 + index + 2];

			// Average of the three fixed-point corners, converted to float.
			position.x = (position.x / 65536f)/3;
			position.y = (position.y / 65536f)/3;
			position.z = (position.z / 65536f)/3;
			
			direction.x = rnd.nextFloat();
			direction.y = rnd.nextFloat();
			direction.z = rnd.nextFloat();
			GLVector.normalize(direction);
		}
		
		mesh.vertexBuffer.position(0);
		mesh.vertexBuffer.put(this.spikeBuffer.vertices, slot * faceStep * 5, 15);
		mesh.vertexBuffer.position(0);
		
		this.spikeBuffer.removeAt(slot);
	}

	/**
	 * Goes through the batch's removeFirst and creates no shards, unlike the spawn methods.
	 */
	public final void retireCube(final int index) {
		this.cubeBuffer.removeFirst(index);
	}

	public final void retireWall(final int index) {
		this.wallBuffer.removeFirst(index);
	}

	public final void retireSpike(final int index) {
		this.spikeBuffer.removeFirst(index);
	}

	/**
	 * Only the active counts are reset: the vertex arrays keep their contents, no flush is issued
	 * here, and the next add call writes from slot 0.
	 */
	public final void clear() {
		this.cubeBuffer.activeCount = 0;
		this.wallBuffer.activeCount = 0;
		this.spikeBuffer.activeCount = 0;
	}

	/**
	 * Each batch draws with its own shard pool passed in.
	 */
	public final void drawCubes(final GL10 gl11, final long timeInMillis) {
		this.cubeBuffer.draw(gl11, timeInMillis, this.cubeShards);
	}

	public final void drawWalls(final GL10 gl11, final long timeInMillis) {
		this.wallBuffer.draw(gl11, timeInMillis, this.wallShards);
	}

	public final void drawSpikes(final GL10 gl11, final long timeInMillis) {
		this.spikeBuffer.draw(gl11, timeInMillis, this.spikeShards);
	}

}
