/*
 * Builds and animates a textured tube of 41 rings with 13 vertices each, which follows a curve
 * supplied by PathCurve and is drawn through OpenGL ES client arrays. rebuild walks the curve and
 * carries a normal from ring to ring by rotating it between successive tangents. computeRing then
 * writes each ring's vertices into vertexData and baseVertexData. scrollTube shifts those arrays
 * and the frame vectors forward and generates only the new rings at the far end. Colors are edited
 * in colorData and reach GL only through uploadColors, while morph hands both vertex copies and
 * the frames to native code; rewindBuffers must run before draw because the buffer writes leave
 * positions at the end.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.GLVector;
import com.fenrelio.glu.GLUtils2;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class FloatTunnelMesh extends BaseMesh {

	/**
	 * Signed offsets along the binormal for the 13 flat-strip vertices: index 0 is +6 *
	 * tubeRadius, index 6 is zero and index 12 is -6 * tubeRadius.
	 */
	private static final float[] taperTable;
	/**
	 * Sine and cosine of index * 30 degrees for index 0..12; entry 12 is a full turn, so the last
	 * vertex of each tube ring lands back on the first and gives the texture seam its own vertex.
	 */
	private static final float[] sinTable;
	private static final float[] cosTable;
	/**
	 * Spacing between neighbouring flat-strip vertices, also passed to the PathCurve constructor.
	 */
	private static final float tubeRadius;

	/**
	 * Selects how computeRing places vertices, with 1 as the flat-strip case; together with detail
	 * it also picks the rotation direction and the morph direction.
	 */
	private int layout;
	private int detail;

	/**
	 * Per-ring frame with 41 entries: a center on the curve, its tangent, a normal carried over
	 * from the previous ring, and a binormal equal to tangent x normal.
	 */
	private GLVector[] centers;
	private GLVector[] tangents;
	private GLVector[] normals;
	private GLVector[] binormals;
	/**
	 * These four arrays own no vectors; scrollTube uses them only to park the vector objects it
	 * moves from the front of the frame arrays to the back.
	 */
	private GLVector[] savedCenters;
	
	private GLVector[] savedTangents;
	private GLVector[] savedNormals;
	private GLVector[] savedBinormals;
	
	private PathCurve wobble;
	private AxisRotator rotator;
	/**
	 * Scratch vectors reused on every call: computeRing writes scratchOffset and scratchDiff, and
	 * sampleSurface overwrites scratchCross and scratchDiff through getEdge, so callers must not
	 * keep them.
	 */
	private GLVector scratchOffset;
	private GLVector scratchCross;
	private GLVector scratchDiff;
	private GLVector scratchX;
	private GLVector scratchY;
	private GLVector scratchZ;

	/**
	 * Holds 2880 triangle indices covering all 40 x 12 quads; stripIndexBuffer holds 480 indices
	 * for just two segment columns.
	 */
	private ShortBuffer indexBuffer;
    private ShortBuffer stripIndexBuffer;
	private FloatBuffer vertexBuffer;
	private IntBuffer colorBuffer;
	private FloatBuffer texCoordBuffer;

	/**
	 * vertexData is drawn; baseVertexData is the second set morph reads, and it equals vertexData
	 * outside layout 1. Both hold 41 rings x 13 vertices x 3 floats.
	 */
	private float[] vertexData;
	/**
	 * One packed color per vertex at index 13 * ring + segment; changes stay here until
	 * uploadColors copies them.
	 */
	private int[] colorData;
	private float[] baseVertexData;

	static {
		taperTable = new float[13];
		sinTable = new float[13];
		cosTable = new float[13];
		tubeRadius = (float) (Math.sin(0.2617993877991494) * 2);
		for (int index = 0; index <= 12; index++) {
			taperTable[index] = (float) ((-index + 6) * tubeRadius);
			sinTable[index] = (float) Math.sin(index * 2 * Math.PI / 12);
			cosTable[index] = (float) Math.cos(index * 2 * Math.PI / 12);
		}
	}

	public FloatTunnelMesh(Random random, boolean invertWobble) {
		this.layout = 0;
		this.detail = 0;
		this.centers = new GLVector[41];
		this.tangents = new GLVector[41];
		this.normals = new GLVector[41];
		this.binormals = new GLVector[41];
		this.savedCenters = new GLVector[41];
		this.savedTangents = new GLVector[41];
		this.savedNormals = new GLVector[41];
		this.savedBinormals = new GLVector[41];
		this.rotator = new AxisRotator();
		this.scratchOffset = new GLVector();
		this.scratchCross = new GLVector();
		this.scratchDiff = new GLVector();
		this.scratchX = new GLVector();
		this.scratchY = new GLVector();
		this.scratchZ = new GLVector();
		this.wobble = new PathCurve(random, tubeRadius, invertWobble);
		this.indexBuffer = GLUtils2.newShortBuffer( 480 * 3 * 2);
		this.stripIndexBuffer = GLUtils2.newShortBuffer(160 * 3);
		this.vertexBuffer = GLUtils2.newFloatBuffer( 533 * 3);
		// Big-endian order stores the highest byte of each int first, so the four color bytes draw
		// reads per vertex run from the highest byte down to the lowest.
		this.colorBuffer = GLUtils2.newIntBuffer( 533, ByteOrder.BIG_ENDIAN);
		this.texCoordBuffer = GLUtils2.newFloatBuffer(533 * 2);

		short[] indices = new short[480 * 3 * 2];
		float[] texCoords = new float[533 * 2];
		this.vertexData = new float[533 * 3];
		this.colorData = new int[533];
		this.baseVertexData = new float[533 * 3];
		
		// Two triangles per quad between each ring and the next one (13 vertices per ring)
		int indicesIndex = 0;
		for (int ring = 0; ring < 40; ring++) {
			for (int segment = 0; segment < 12; segment++) {
				// Example for ring 0, segment 0: the first triangle uses vertices 14, 1 and 0, and
				// the second uses 13, 14 and 0. Vertex 13 is the same segment on the next ring,
				// and 14 is the next segment on the next ring.
				indices[indicesIndex++] = (short) (ring * 13 + segment + 12 + 1 + 1);
				indices[indicesIndex++] = (short) (ring * 13 + segment + 1);
				indices[indicesIndex++] = (short) (ring * 13 + segment);
				
				indices[indicesIndex++] = (short) (ring * 13 + segment + 12 + 1);
				indices[indicesIndex++] = (short) (ring * 13 + segment + 12 + 1 + 1);
				indices[indicesIndex++] = (short) (ring * 13 + segment);
			}
			// Frame vectors for rings 0..39 are created here and ring 40's after the strip loops;
			// the saved arrays stay empty.
			this.centers[ring] = new GLVector();
			this.tangents[ring] = new GLVector();
			this.normals[ring] = new GLVector();
			this.binormals[ring] = new GLVector();
		}
		this.indexBuffer.position(0);
		this.indexBuffer.put(indices);

		// Strip indices: only the first and the last segment column of every ring
		indicesIndex = 0;
        // The loop variable counts rings here: 40 x 6 indices for segment 0, then the same for
        // segment 11, filling exactly 480 shorts.
        for (int segment = 0; segment < 40; segment++) {
            indices[indicesIndex++] = (short) (segment * 13 + 0 + 12 + 1 + 1);
            indices[indicesIndex++] = (short) (segment * 13 + 0 + 1);
            indices[indicesIndex++] = (short) (segment * 13 + 0);

            indices[indicesIndex++] = (short) (segment * 13 + 0 + 12 + 1);
            indices[indicesIndex++] = (short) (segment * 13 + 0 + 12 + 1 + 1);
            indices[indicesIndex++] = (short) (segment * 13 + 0);
        }

        for (int segment = 0; segment < 40; segment++) {
            indices[indicesIndex++] = (short) (segment * 13 + 11 + 12 + 1 + 1);
            indices[indicesIndex++] = (short) (segment * 13 + 11 + 1);
            indices[indicesIndex++] = (short) (segment * 13 + 11);

            indices[indicesIndex++] = (short) (segment * 13 + 11 + 12 + 1);
            indices[indicesIndex++] = (short) (segment * 13 + 11 + 12 + 1 + 1);
            indices[indicesIndex++] = (short) (segment * 13 + 11);
        }
        this.stripIndexBuffer.position(0);
        // Only the first 480 entries of the reused array are copied; the rest still holds
        // full-mesh indices and is ignored.
        this.stripIndexBuffer.put(indices, 0, 480);
        this.stripIndexBuffer.position(0);

		this.centers[40] = new GLVector();
		this.tangents[40] = new GLVector();
		this.normals[40] = new GLVector();
		this.binormals[40] = new GLVector();
		int texCoordsIndex = 0;
		for (int ring = 0; ring <= 40; ring++) {
			for (int segment = 0; segment <= 12; segment++) {
				// Coordinates alternate between 0 and 1 from ring to ring and segment to segment,
				// so each quad spans the whole texture and neighbouring quads show it mirrored.
				texCoords[texCoordsIndex++] = ring % 2;
				texCoords[texCoordsIndex++] = segment % 2;
			}
		}
		this.texCoordBuffer.position(0);
		this.texCoordBuffer.put(texCoords);
	}

	public final void rebuild(int layout, int detail){
		this.layout = layout;
		this.detail = detail;
		// Layout 1 gets the smaller of the two bend limits handed to PathCurve.
		this.wobble.setMaxBend(this.layout == 1 ? 0.6981317F : 1.3089969F);
		// begin fills the first center and tangent; the fixed normal (0, 1, 0) starts the frame,
		// and every later normal is derived from it.
		this.wobble.begin(this.centers[0], this.tangents[0]);
		this.normals[0] = new GLVector(0.0F, 1.0F, 0.0F);
		for (int ring = 0; ring <= 40; ring++) {
			if (ring > 0) {
				this.wobble.next(this.centers[ring], this.tangents[ring]);
				// Carry the previous normal along the rotation between consecutive tangents
				this.scratchCross = GLVector.normalizedCross(this.tangents[ring - 1], this.tangents[ring], this.scratchCross);
				float dot = GLVector.dot(this.tangents[ring - 1], this.tangents[ring]);
				// Tangents this close to parallel give a near-zero cross product that cannot serve
				// as a rotation axis, so the normal is copied unchanged.
				if (dot >= 0.9999999F) {
					this.normals[ring].x = this.normals[ring - 1].x;
					this.normals[ring].y = this.normals[ring - 1].y;
					this.normals[ring].z = this.normals[ring - 1].z;
				} else {
					// Turning by acos(dot) about the tangents' cross axis takes the normal along
					// with the tangent without spinning it about the curve; for example, tangents
					// 10 degrees apart give dot of about 0.985 and a 10 degree turn.
					this.rotator.setAxisAngle(this.scratchCross, (float) Math.acos(dot));
					this.rotator.rotate(this.normals[ring - 1], this.normals[ring]);
				}
			}
			// The binormal is rebuilt for every ring, ring 0 included, because computeRing reads
			// all four frame vectors.
			GLVector.normalizedCross(this.tangents[ring], this.normals[ring], this.binormals[ring]);
			computeRing(ring, this.layout, this.detail);
		}
		// put leaves the position at the end; rewindBuffers resets it before drawing.
		this.vertexBuffer.position(0);
		this.vertexBuffer.put(this.vertexData);
	}

	public final float[] getVertexData() {
		return this.vertexData;
	}

	@Override
	public final int getLayout() {
		return this.layout;
	}

	@Override
	public final int getDetail() {
		return this.detail;
	}

	public final void setDetail(int detail) {
		int digest = this.detail;
		this.layout = digest;
		this.detail = detail;
		// The bend limit follows the layout value just assigned. Vertices are not rebuilt here, so
		// computeRing sees the new values only on the next rebuild or scrollTube, while morph sees
		// them at once.
		this.wobble.setMaxBend(this.layout == 1 ? 0.6981317F : 1.3089969F);
	}

	public final void rewindBuffers() {
		// Resets positions left at the end by the constructor's puts and by rebuild, morph and
		// scrollTube, since draw hands the buffers to GL as they are.
		this.indexBuffer.position(0);
		this.vertexBuffer.position(0);
		this.texCoordBuffer.position(0);
		this.colorBuffer.position(0);
	}

	public final void draw(GL10 gl, boolean renderColors) {
		if (renderColors) {
			// The color array is switched on only when requested; it supplies four unsigned bytes
			// per vertex from colorBuffer.
			gl.glEnableClientState(32886);
			gl.glColorPointer(4, 5121, 0, this.colorBuffer);
		}
		gl.glEnableClientState(32888);
		gl.glEnableClientState(32884);
		gl.glTexCoordPointer(2, 5126, 0, this.texCoordBuffer);
		gl.glVertexPointer(3, 5126, 0, this.vertexBuffer);
		// The index count is 40 rings x 12 segments x 2 triangles x 3 = 2880.
		gl.glDrawElements(4, 480 * 3 * 2, 5123, this.indexBuffer);
	}

	public final void drawStrip(GL10 gl) {
        // No array pointers are set here, so the vertex array must already be bound, as draw
        // leaves it.
        this.stripIndexBuffer.position(0);
        gl.glDrawElements(4, 480, 5123, this.stripIndexBuffer);
	}

	public final void fillColor(int color) {
		// Only colorData changes; uploadColors must follow for the change to be drawn.
		Arrays.fill(this.colorData, color);
	}

	public final void setColorRange(int fromRing, int toRing, int segment, int color) {
		int[] colorData = this.colorData;
		// Walks from toRing down to fromRing inclusive, so nothing changes when fromRing > toRing.
		for (int ring = toRing; ring >= fromRing; ring--) {
			colorData[13 * ring + segment] = color;
		}

	}

	public final void blendColorRange(int fromRing, int toRing, int segment, int color, float blend) {
		// A blend at or above 0.9999999 is a plain overwrite; a blend of zero or below leaves
		// colors untouched.
		if (blend >= 0.9999999F) {
			setColorRange(fromRing, toRing, segment, color);
		} else if (blend > 0.0F) {
			int[] colorData = this.colorData;
			// Both scales are out of 256 and sum to at most 255, so every blended byte fits.
			// Example with blend 0.5: both scales are 127, and old 200 with new 100 gives (200*127
			// + 100*127) >> 8 = 148.
			int selectedScale = (int) (255.0F * blend);
			int unselectedScale = (int) (255.0F * (1.0F - blend));
			int selectedA = color >> 24 & 0xff;
			int selectedR = color >> 16 & 0xff;
			int selectedG = color >> 8 & 0xff;
			
			for (int ring = toRing; ring >= fromRing; ring--) {
				int colorIndex = (ring * 13) + segment;
				int unselectedColor = colorData[colorIndex];
				int unselectedA = unselectedColor >> 24 & 0xff;
				int unselectedR = unselectedColor >> 16 & 0xff;
				int unselectedG = unselectedColor >> 8 & 0xff;
				
				// Blend the three upper bytes, the lowest byte is always set to 0xff
				int newColor;
				// Each weighted sum is shifted down by 8 before being moved into its byte, because
				// the shifts bind after the additions.
				newColor = 
				unselectedG * unselectedScale 
				+ selectedG * selectedScale
				>> 8 << 8 |
				(
					unselectedA * unselectedScale 
					+ selectedA * selectedScale
					>> 8 << 24 |
					unselectedR * unselectedScale 
					+ selectedR * selectedScale
					>> 8 << 16
				) | 0xff;
				colorData[colorIndex] = newColor;
			}
		}
	}

	public final void dimColumn(int segment, float dimMagnitude) {
		int[] colorData = this.colorData;
		// With every target byte zero, each upper byte is scaled by unselectedScale / 256.
		// Example: dimMagnitude 0.25 gives 191, so 200 becomes 200 * 191 >> 8 = 149; even
		// dimMagnitude 0 turns 200 into 199.
		int selectedScale = (int) (255.0F * dimMagnitude);
		int unselectedScale = (int) (255.0F * (1.0F - dimMagnitude));
		
		int selectedA = 0;
		int selectedR = 0;
		int selectedG = 0;
		
		// The 13 entries touched start at 13 * segment, which are all the vertices of the ring
		// with that number.
		int baseIndex = segment * 13;
		for (int ring = 0; ring <= 12; ring++) {
			int colorIndex = baseIndex + ring;
			int unselectedColor = colorData[colorIndex];
			int unselectedA = unselectedColor >> 24 & 0xff;
			int unselectedR = unselectedColor >> 16 & 0xff;
			int unselectedG = unselectedColor >> 8 & 0xff;
			
			// Fade the three upper bytes towards zero, the lowest byte is always set to 0xff
			int newColor = (
					unselectedG * unselectedScale 
					+ selectedG * selectedScale >> 8 << 8 
					| 
					(
							unselectedA * unselectedScale 
							+ selectedA * selectedScale >> 8 << 24 
							|
							unselectedR * unselectedScale
					 		+ selectedR * selectedScale >> 8 << 16))
					| 0xff;
			
			colorData[colorIndex] = newColor;
		}
	}

	public final void uploadColors() {
		// Rewinding before and after the copy puts the whole array at the start, so draw can read
		// colors without rewindBuffers.
		this.colorBuffer.position(0);
		this.colorBuffer.put(this.colorData);
		this.colorBuffer.position(0);
	}

	public final void morph(float factor) {
		// Layout 1 runs the factor backwards and takes its invert flag from detail, the same flag
		// computeRing used for that layout; other layouts pass factor unchanged, with invert set
		// for layout 0.
		if (this.layout == 1) {
			this.morphTubeNative(this.baseVertexData, this.vertexData, this.normals, this.tangents, 1.0F - factor, this.detail == 0);
		} else {
			this.morphTubeNative(this.baseVertexData, this.vertexData, this.normals, this.tangents, factor, this.layout == 0);
		}
		// The vertex buffer is refilled from vertexData and left positioned at its end.
		this.vertexBuffer.position(0);
		this.vertexBuffer.put(this.vertexData);
	}

	public final GLVector getPoint(int ring, int segment, GLVector outPoint) {
		// Reads vertex 13 * ring + segment + 1, one past the given segment and the same base
		// vertex sampleSurface uses; segment 12 reaches vertex 0 of the next ring.
		int index = 3 * (13 * ring + segment + 1);
		outPoint.x = this.vertexData[index + 0];
		outPoint.y = this.vertexData[index + 1];
		outPoint.z = this.vertexData[index + 2];
		return outPoint;
	}

	public final GLVector getEdge(int fromIndex, int toIndex, GLVector outEdge) {
		float[] vertexData = this.vertexData;
		// Indices are vertex numbers, not float offsets; the result points from toIndex to
		// fromIndex.
		int fromOffset = 3 * fromIndex;
		int toOffset = 3 * toIndex;
		outEdge.x = vertexData[fromOffset + 0] - vertexData[toOffset + 0];
		outEdge.y = vertexData[fromOffset + 1] - vertexData[toOffset + 1];
		outEdge.z = vertexData[fromOffset + 2] - vertexData[toOffset + 2];
		return outEdge;
	}

	public final void sampleFrame(int ring, float u, GLVector outCenter, GLVector outNormal) {
		// Either output may be null and is then skipped; ring must be at most 39 because ring + 1
		// is read. The interpolated normal is not renormalized.
		if (outCenter != null) {
			GLVector fromCenter = this.centers[ring];
			GLVector toCenter = this.centers[ring + 1];
			outCenter.x = GLUtils2.lerp(fromCenter.x, toCenter.x, u);
			outCenter.y = GLUtils2.lerp(fromCenter.y, toCenter.y, u);
			outCenter.z = GLUtils2.lerp(fromCenter.z, toCenter.z, u);
		}
		if (outNormal != null) {
			GLVector fromNormal = this.normals[ring];
			GLVector toNormal = this.normals[ring + 1];
			outNormal.x = GLUtils2.lerp(fromNormal.x, toNormal.x, u);
			outNormal.y = GLUtils2.lerp(fromNormal.y, toNormal.y, u);
			outNormal.z = GLUtils2.lerp(fromNormal.z, toNormal.z, u);
		}
	}

	public final void sampleSurface(int ring, float u, int segment, float v, boolean renormalize, GLVector outPoint, GLVector outNormal) {
		// The patch starts at vertex index + 1. xEdge runs back to vertex index and is weighted by
		// v, while yEdge runs to vertex index + 14 on the next ring and is weighted by u; u = 0, v
		// = 1 gives vertex index itself.
		int index = 13 * ring + segment;
		float[] vertexData = this.vertexData;
		GLVector xEdge = getEdge(index, index + 1, this.scratchCross);
		GLVector yEdge = getEdge(index + 1 + 13, index + 1, this.scratchDiff);
		// The point must be computed before the neighbour edges below overwrite scratchCross and
		// scratchDiff, which xEdge and yEdge refer to.
		if (outPoint != null) {
			outPoint.x = vertexData[( index * 3) + 3 + 0] + xEdge.x * v + yEdge.x * u;
			outPoint.y = vertexData[( index * 3) + 3 + 1] + xEdge.y * v + yEdge.y * u;
			outPoint.z = vertexData[( index * 3) + 3 + 2] + xEdge.z * v + yEdge.z * u;
		}
		// outNormal has no null check and is always written.
		GLVector.normalizedCross(xEdge, yEdge, outNormal);
		// Smooth the face normal with the neighbouring segment's normal
		if (v >= 0.5F) {
			// From the middle up, the previous face is mixed in with weight v - 0.5, reaching 0.5
			// at v = 1; at segment 0 the wrap to face 11 happens only when renormalize is set.
			if (renormalize || segment != 0) {
				// Adding 12 keeps the remainder non-negative: segment 0 gives 11.
				int prevIndex = ring * 13 + (12 + segment - 1) % 12;
				GLVector prevXEdge = getEdge(prevIndex, prevIndex + 1, this.scratchCross);
				GLVector prevYEdge = getEdge(prevIndex + 1 + 13, prevIndex + 1, this.scratchDiff);
				GLVector.lerp(outNormal, GLVector.normalizedCross(prevXEdge, prevYEdge, this.scratchCross), v - 0.5F, outNormal);
				GLVector.normalize(outNormal);
			}
		} else if (renormalize || segment != 11) {
			int nextIndex = ring * 13 + (segment + 1) % 12;
			GLVector nextXEdge = getEdge(nextIndex, nextIndex + 1, this.scratchCross);
			GLVector nextYEdge = getEdge(nextIndex + 1 + 13, nextIndex + 1, this.scratchDiff);
			GLVector.lerp(GLVector.normalizedCross(nextXEdge, nextYEdge, this.scratchCross), outNormal, v + 0.5F, outNormal);
			GLVector.normalize(outNormal);
		}
	}

	// Drops the first rings, recycles their vectors and generates new rings at the end of the tube
	final void scrollTube(int ringsToScroll) {
		// Example with ringsToScroll 3: floatsToScroll is 3 * 38 * 13 = 1482, rings 3..40 move to
		// 0..37, and rings 38..40 are regenerated. With 41 or more nothing shifts, and rings 1..40
		// are regenerated after the old ring 0.
		int floatsToScroll = 3 * (41 - ringsToScroll);
		floatsToScroll *= 13;
		if (floatsToScroll > 0) {
			System.arraycopy(this.vertexData, ringsToScroll * 3 * 13, this.vertexData, 0, floatsToScroll);
			System.arraycopy(this.baseVertexData, ringsToScroll * 3 * 13, this.baseVertexData, 0, floatsToScroll);
			GLVector[] centers = this.centers;
			GLVector[] tangents = this.tangents;
			GLVector[] normals = this.normals;
			GLVector[] binormals = this.binormals;
			GLVector[] savedCenters = this.savedCenters;
			GLVector[] savedTangents = this.savedTangents;
			GLVector[] savedNormals = this.savedNormals;
			GLVector[] savedBinormals = this.savedBinormals;
			// Parking the first vectors, shifting the rest down and placing the parked ones at the
			// end means no vector is allocated and no two rings share one.
			for (int ring = 0; ring < ringsToScroll; ring++) {
				savedCenters[ring] = centers[ring];
				savedTangents[ring] = tangents[ring];
				savedNormals[ring] = normals[ring];
				savedBinormals[ring] = binormals[ring];
			}
			System.arraycopy(centers, ringsToScroll, centers, 0, 41 - ringsToScroll);
			System.arraycopy(tangents, ringsToScroll, tangents, 0, 41 - ringsToScroll);
			System.arraycopy(normals, ringsToScroll, normals, 0, 41 - ringsToScroll);
			System.arraycopy(binormals, ringsToScroll, binormals, 0, 41 - ringsToScroll);
			for (int ring = 0; ring < ringsToScroll; ring++) {
				centers[ring + (41 - ringsToScroll)] = savedCenters[ring];
				tangents[ring + (41 - ringsToScroll)] = savedTangents[ring];
				normals[ring + (41 - ringsToScroll)] = savedNormals[ring];
				binormals[ring + (41 - ringsToScroll)] = savedBinormals[ring];
			}
		}
		// wobble.next continues the curve from its last point, so new rings extend the old tube;
		// each normal comes from the ring before it, hence the start at ring 1 or later.
		for (int ring = Math.max(1, 41 - ringsToScroll); ring <= 40; ring++) {
			this.wobble.next(this.centers[ring], this.tangents[ring]);
			this.scratchOffset = GLVector.normalizedCross(this.tangents[ring - 1], this.tangents[ring], this.scratchOffset);
			GLVector normal = this.normals[ring];
			float dot = GLVector.dot(this.tangents[ring - 1], this.tangents[ring]);
			if (dot >= 0.9999999F) {
				normal.x = this.normals[ring - 1].x;
				normal.y = this.normals[ring - 1].y;
				normal.z = this.normals[ring - 1].z;
			} else {
				this.rotator.setAxisAngle(this.scratchOffset, (float) Math.acos(dot));
				this.rotator.rotate(this.normals[ring - 1], normal);
				// Unlike rebuild, this rescales the rotated normal to unit length, so rounding
				// cannot build up over many scrolls.
				float dot2 = normal.x * normal.x + normal.y * normal.y + normal.z * normal.z;
				float newLength = GLUtils2.invSqrt(dot2);
				normal.x *= newLength;
				normal.y *= newLength;
				normal.z *= newLength;
			}
			GLVector.normalizedCross(this.tangents[ring], this.normals[ring], this.binormals[ring]);
			this.computeRing(ring, this.layout, this.detail);
		}
		this.vertexBuffer.position(0);
		this.vertexBuffer.put(this.vertexData);
	}

	// Fills the vertices of one ring; in layout 1 the morph source is a flat strip, otherwise both copies are the tube
	private void computeRing(int ring, int layout, int detail) {
		float[] vertexData = this.vertexData;
		float[] baseVertexData = this.baseVertexData;
		GLVector center = this.centers[ring];
		GLVector tangent = this.tangents[ring];
		GLVector normal = this.normals[ring];
		GLVector binormal = this.binormals[ring];
		float[] taperTable = FloatTunnelMesh.taperTable;
		float[] sinTable = FloatTunnelMesh.sinTable;
		float[] cosTable = FloatTunnelMesh.cosTable;
		GLVector offset = this.scratchOffset;
		AxisRotator rotator = this.rotator;
		float centerX = center.x;
		float centerY = center.y;
		float centerZ = center.z;
		float binormalX = binormal.x;
		float binormalY = binormal.y;
		float binormalZ = binormal.z;
		// Each ring takes 13 * 3 = 39 floats, so ring 2 starts at float 78.
		int vertexIndex = ring * 3 * 13;
		if (layout == 1) {
			boolean invert = detail == 0;
			// Negating into scratchDiff leaves the stored normal intact; the negated copy is
			// paired with negated sines when invert is false.
			GLVector vertexX = invert ? normal : GLVector.negate(normal, this.scratchDiff);
			// The strip runs through center - normal along the binormal: segment 6 has zero taper
			// and sits exactly there, and segments 0 and 12 sit 6 * tubeRadius to either side.
			float normX = centerX - normal.x;
			float normY = centerY - normal.y;
			float normZ = centerZ - normal.z;
			for (int segment = 0; segment <= 12; segment++) {
				float taper = taperTable[segment];
				rotator.setAxisSinCos(tangent.x, tangent.y, tangent.z, invert ? sinTable[segment] : -sinTable[segment], cosTable[segment]);
				rotator.rotate(vertexX, offset);
				// In this layout the drawn data starts as the flat strip, and baseVertexData
				// receives the tube ring.
				baseVertexData[vertexIndex] = offset.x + centerX;
				vertexData[vertexIndex] = taper * binormalX + normX;
				vertexIndex++;
				baseVertexData[vertexIndex] = offset.y + centerY;
				vertexData[vertexIndex] = taper * binormalY + normY;
				vertexIndex++;
				baseVertexData[vertexIndex] = offset.z + centerZ;
				vertexData[vertexIndex] = taper * binormalZ + normZ;
				vertexIndex++;
			}
		} else {
			// Outside layout 1 both arrays receive the same tube ring; layout 0 starts from the
			// normal with positive sines, and other layouts start from its negation with negated
			// sines.
			boolean invert = layout == 0;
			GLVector vertexX = invert ? normal : GLVector.negate(normal, this.scratchDiff);
			for (int segment = 0; segment <= 12; segment++) {
				rotator.setAxisSinCos(tangent.x, tangent.y, tangent.z, invert ? sinTable[segment] : -sinTable[segment], cosTable[segment]);
				rotator.rotate(vertexX, offset);
				vertexData[vertexIndex] = offset.x + centerX;
				baseVertexData[vertexIndex] = offset.x + centerX;
				vertexIndex++;
				vertexData[vertexIndex] = offset.y + centerY;
				baseVertexData[vertexIndex] = offset.y + centerY;
				vertexIndex++;
				vertexData[vertexIndex] = offset.z + centerZ;
				baseVertexData[vertexIndex] = offset.z + centerZ;
				vertexIndex++;
			}
		}
	}
	 
    /**
     * Receives both vertex arrays, the per-ring normals and tangents, and the factor and invert
     * flag chosen in morph.
     */
    private native void morphTubeNative(float[] BaseVertexData, float[] VertexData, GLVector[] Normals, GLVector[] Tangents, float Factor, boolean Invert);
}
