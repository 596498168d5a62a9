package com.fenrelio.speedx;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Class representing a deformable tunnel mesh.
 */
public class TunnelMesh
{
    /**
     * Each segment joins frame i to frame i + 1.
     */
    private static final int SEGMENT_COUNT = 40; // number of segments in a tunnel piece
    private static final int SLICE_COUNT = 12; // number of slices in a tunnel segment
    private static final double SLICE_STEP_ANGLE = 2.0 * Math.PI / SLICE_COUNT;

    /**
     * One more frame than segments, so 41 frames bound 40 segments.
     */
    private static final int FRAME_COUNT = SEGMENT_COUNT + 1; // number of frames in a tunnel piece
    /**
     * Each frame row holds SLICE_COUNT + 1 vertices; the extra one sits at a full turn so quads
     * never wrap indices back to slice 0. 41 * 13 = 533 vertices, well inside the unsigned short
     * index range.
     */
    private static final int VERTEX_COUNT = FRAME_COUNT * (SLICE_COUNT + 1); // number of vertices to allocate for a tunnel piece
    /**
     * Two triangles (6 indices) per quad: 40 * 12 * 6 = 2880.
     */
    private static final int INDEX_COUNT = SEGMENT_COUNT * SLICE_COUNT * 6; // number of indices to allocate for a tunnel piece
    /**
     * Only the first and last column of quads: 40 * 2 * 6 = 480 indices.
     */
    private static final int CAP_INDEX_COUNT = SEGMENT_COUNT * 2 * 6; // number of indices for the two edge columns of the tunnel

    private static final float[] angleOffsets = new float[SLICE_COUNT + 1];
    private static final float[] sinTable = new float[SLICE_COUNT + 1]; // sin table over a full turn
    private static final float[] cosTable = new float[SLICE_COUNT + 1]; // cos table over a full turn
    /**
     * 2 * sin(pi / 12) is about 0.5176, so the 12-chord flat strip is about 6.21 wide, equal to
     * the ring polygon's perimeter.
     */
    private static final float segmentWidth = (float)(2 * Math.sin(SLICE_STEP_ANGLE / 2)); // chord length between two adjacent slices of a unit ring

    private CurvePathGenerator path;
    private GLVector[] centers, tangents, normals, binormals; // coordinate system orientation at each frame
    private GLVector[] savedCenters, savedTangents, savedNormals, savedBinormals; // scratch data
    private ShortBuffer indexBuffer, capIndexBuffer; // indices defining tunnel's geometry
    private IntBuffer vertexBuffer, colorBuffer, texCoordBuffer; // vertex data sent to the renderer
    private int[] vertexData, colorData, morphedVertexData; // buffers stored as integer arrays
    private Rotation rotator;
    private GLVector tempAxis, tempA, tempB, tempX, tempY, tempZ;
    private int shape, nextShape; // current and next tunnel shape used during last build

    static
    {
        for (int slice = 0; slice <= SLICE_COUNT; ++slice)
        {
            // Centered offsets along the binormal: slice 0 at +6 chords, slice 6 at 0, slice 12 at
            // -6.
            angleOffsets[slice] = (-slice + SLICE_COUNT / 2) * segmentWidth;
            // Entry SLICE_COUNT repeats the full turn, matching the duplicated seam vertex.
            sinTable[slice] = (float)Math.sin(slice * 2 * Math.PI / SLICE_COUNT);
            cosTable[slice] = (float)Math.cos(slice * 2 * Math.PI / SLICE_COUNT);
        }
    }

    /**
     * Creates a tunnel instance.
     *
     * @param random Random provider
     * @param closedPath Flag passed to the path generator
     */
    public TunnelMesh(Random random, boolean closedPath)
    {
        centers = new GLVector[FRAME_COUNT];
        tangents = new GLVector[FRAME_COUNT];
        normals = new GLVector[FRAME_COUNT];
        binormals = new GLVector[FRAME_COUNT];
        savedCenters = new GLVector[FRAME_COUNT];
        savedTangents = new GLVector[FRAME_COUNT];
        savedNormals = new GLVector[FRAME_COUNT];
        savedBinormals = new GLVector[FRAME_COUNT];

        rotator = new Rotation();
        tempAxis = new GLVector();
        tempA = new GLVector();
        tempB = new GLVector();
        tempX = new GLVector();
        tempY = new GLVector();
        tempZ = new GLVector();

        path = new CurvePathGenerator(random, segmentWidth, closedPath);

        indexBuffer = GLUtil.createShortBuffer(INDEX_COUNT);
        capIndexBuffer = GLUtil.createShortBuffer(CAP_INDEX_COUNT);
        vertexBuffer = GLUtil.createIntBuffer(VERTEX_COUNT * 3);
        // Colors are packed as 0xRRGGBBAA ints; big-endian storage puts the bytes in R, G, B, A
        // order, as glColorPointer with GL_UNSIGNED_BYTE reads them.
        colorBuffer = GLUtil.createIntBuffer(VERTEX_COUNT, ByteOrder.BIG_ENDIAN);
        texCoordBuffer = GLUtil.createIntBuffer(VERTEX_COUNT * 2);

        // Scratch array; reused below for the cap indices once the main indices are in the buffer.
        short[] indices = new short[INDEX_COUNT];
        int[] texCoords = new int[VERTEX_COUNT * 2];

        vertexData = new int[VERTEX_COUNT * 3];
        colorData = new int[VERTEX_COUNT];
        morphedVertexData = new int[VERTEX_COUNT * 3];

        // create quad indices to form a tunnel
        int ind = 0;

        for (int segment = 0; segment < SEGMENT_COUNT; ++segment)
        {
            int base = segment * (SLICE_COUNT + 1);

            for (int slice = 0; slice < SLICE_COUNT; ++slice)
            {
                // Quad between this frame and the next at columns slice and slice + 1, split along
                // the (base + slice, next row + slice + 1) diagonal with one winding for both
                // triangles.
                indices[ind++] = (short)(base + (SLICE_COUNT + 1) + slice + 1);
                indices[ind++] = (short)(base + slice + 1);
                indices[ind++] = (short)(base + slice);
                indices[ind++] = (short)(base + (SLICE_COUNT + 1) + slice);
                indices[ind++] = (short)(base + (SLICE_COUNT + 1) + slice + 1);
                indices[ind++] = (short)(base + slice);
            }

            centers[segment] = new GLVector();
            tangents[segment] = new GLVector();
            normals[segment] = new GLVector();
            binormals[segment] = new GLVector();
        }

        ((Buffer)indexBuffer).position(0);
        indexBuffer.put(indices);

        // create indices of the first and the last column of quads
        int indCap = 0;

        for (int segment = 0; segment < SEGMENT_COUNT; ++segment)
        {
            int base = segment * (SLICE_COUNT + 1);

            // Same winding as the main mesh, restricted to column 0.
            indices[indCap++] = (short)(base + 0 + (SLICE_COUNT + 1) + 1);
            indices[indCap++] = (short)(base + 0 + 1);
            indices[indCap++] = (short)(base + 0);
            indices[indCap++] = (short)(base + 0 + (SLICE_COUNT + 1));
            indices[indCap++] = (short)(base + 0 + (SLICE_COUNT + 1) + 1);
            indices[indCap++] = (short)(base + 0);
        }

        for (int segment = 0; segment < SEGMENT_COUNT; ++segment)
        {
            int base = segment * (SLICE_COUNT + 1);

            // Column SLICE_COUNT - 1, the last quad before the duplicated seam vertex.
            indices[indCap++] = (short)(base + (SLICE_COUNT - 1) + (SLICE_COUNT + 1) + 1);
            indices[indCap++] = (short)(base + (SLICE_COUNT - 1) + 1);
            indices[indCap++] = (short)(base + (SLICE_COUNT - 1));
            indices[indCap++] = (short)(base + (SLICE_COUNT - 1) + (SLICE_COUNT + 1));
            indices[indCap++] = (short)(base + (SLICE_COUNT - 1) + (SLICE_COUNT + 1) + 1);
            indices[indCap++] = (short)(base + (SLICE_COUNT - 1));
        }

        ((Buffer)capIndexBuffer).position(0);
        // Only the first CAP_INDEX_COUNT entries are cap indices; the rest of the array still
        // holds main-mesh indices.
        capIndexBuffer.put(indices, 0, CAP_INDEX_COUNT);
        ((Buffer)capIndexBuffer).position(0);

        // create the last frame
        centers[SEGMENT_COUNT] = new GLVector();
        tangents[SEGMENT_COUNT] = new GLVector();
        normals[SEGMENT_COUNT] = new GLVector();
        binormals[SEGMENT_COUNT] = new GLVector();

        // create the checker texture
        int uv = 0;

        for (int frame = 0; frame <= SEGMENT_COUNT; ++frame)
        {
            for (int slice = 0; slice <= SLICE_COUNT; ++slice)
            {
                // Coordinates alternate 0 and 1 between neighbours, so each quad maps the whole
                // texture, mirrored against the adjacent quad.
                texCoords[uv++] = GLUtil.toFixed((float)(frame % 2));
                texCoords[uv++] = GLUtil.toFixed((float)(slice % 2));
            }
        }

        ((Buffer)texCoordBuffer).position(0);
        texCoordBuffer.put(texCoords);
    }

    /**
     * Creates a new tunnel piece of a given geometry.
     *
     * @param shape Shape of the tunnel
     * @param nextShape Shape the tunnel morphs to next
     */
    public final void build(int shape, int nextShape)
    {
        // Kept so that shiftSegments and morph later build and morph rings of the same shape.
        this.shape = shape;
        this.nextShape = nextShape;

        // Shape 1 limits the path to the smaller of the two bend angles.
        path.setMaxAngle((1 == this.shape) ? 0.6981317F : 1.3089969F);
        path.initPath(centers[0], tangents[0]);

        // init the camera up vector
        normals[0] = new GLVector(0, 1, 0);

        // start progressive frame adjustment
        for (int frame = 0; frame <= SEGMENT_COUNT; ++frame)
        {
            if (frame > 0)
            {
                path.advance(centers[frame], tangents[frame]);

                // Parallel transport: the previous normal is rotated by the angle between
                // consecutive tangents about their cross product, so the frame does not twist
                // around the path.
                tempA = GLVector.normalizedCross(tangents[frame - 1], tangents[frame], tempA);
                final float dot = GLVector.dot(tangents[frame - 1], tangents[frame]);

                // save an acos call if close enough
                if (dot >= 0.9999999F)
                {
                    // Near-parallel tangents make acos unstable and the cross product degenerate,
                    // so the normal is carried over unchanged.
                    normals[frame].x = normals[frame - 1].x;
                    normals[frame].y = normals[frame - 1].y;
                    normals[frame].z = normals[frame - 1].z;
                }
                else
                {
                    final float angle = (float)Math.acos(dot);
                    rotator.setAxisAngle(tempA, angle);
                    rotator.transform(normals[frame - 1], normals[frame]);
                }
            }

            GLVector.normalizedCross(tangents[frame], normals[frame], binormals[frame]);

            // buildRing overwrites tempAxis, tempB and rotator, so the rotation above must already
            // be applied.
            buildRing(frame, this.shape, this.nextShape);
        }

        ((Buffer)vertexBuffer).position(0);
        // Vertex data reaches the GL buffer only here; its position is left at the end until
        // rewound.
        vertexBuffer.put(vertexData);
    }

    /**
     * Gets the fixed point vertex coordinates used by the renderer.
     *
     * @return Vertex coordinates
     */
    public final int[] getVertexData()
    {
        // Returns the live array of 16.16 fixed-point x, y, z per vertex, not a copy; writes show
        // up on the next upload.
        return vertexData;
    }

    /**
     * Returns shape of the current mesh.
     *
     * @return Shape of the current mesh
     */
    public final int getShape()
    {
        return shape;
    }

    /**
     * Returns the shape the current mesh morphs to.
     *
     * @return Next shape of the current mesh
     */
    public final int getNextShape()
    {
        return nextShape;
    }

    /**
     * Moves the next shape into the current one and sets the given next shape.
     *
     * @param newShape New next shape to use
     */
    public final void setNextShape(int newShape)
    {
        // Only rings built after this call take the new shape; morph reads the new values at once.
        shape = this.nextShape;
        this.nextShape = newShape;
        path.setMaxAngle((1 == shape) ? 0.6981317F : 1.3089969F);
    }

    /**
     * Rewinds all buffers.
     */
    public final void bindBuffers()
    {
        ((Buffer)indexBuffer).position(0);
        ((Buffer)vertexBuffer).position(0);
        ((Buffer)texCoordBuffer).position(0);
        ((Buffer)colorBuffer).position(0);
    }

    /**
     * Draws the full tunnel.
     *
     * @param gl OpenGL ES graphics object
     * @param fillColors Tells whether coloring the tunnel is desired
     */
    public final void draw(GL10 gl, boolean fillColors)
    {
        // The color array is never disabled here and stays enabled after this call.
        if (fillColors)
        {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
        }

        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffer);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
        // Draws from the buffers' current positions, so bindBuffers must have rewound them first.
        gl.glDrawElements(GL10.GL_TRIANGLES, INDEX_COUNT, GL10.GL_UNSIGNED_SHORT, indexBuffer);
    }

    /**
     * Draws the first and the last column of quads of the tunnel.
     *
     * @param gl OpenGL ES graphics object
     */
    public final void drawCap(GL10 gl)
    {
        ((Buffer)capIndexBuffer).position(0);
        // Sets no array pointers; uses the vertex and texture arrays bound by an earlier draw.
        gl.glDrawElements(GL10.GL_TRIANGLES, CAP_INDEX_COUNT, GL10.GL_UNSIGNED_SHORT, capIndexBuffer);
    }

    /**
     * Modifies color values of the entire tunnel with the given color.
     *
     * @param color Color to apply over the entire tunnel
     */
    public final void fillColors(int color)
    {
        // Changes only colorData; uploadColors must follow before the GL buffer sees it.
        Arrays.fill(colorData, color);
    }

    /**
     * Sets colors of a column of frames within given range of frames.
     *
     * @param firstFrame Index of the first color frame to modify
     * @param lastFrame Index of the last color frame to modify
     * @param columns Vertex columns affected by this update
     * @param color Color to apply to quads defined by the range
     */
    public final void setColorRange(int firstFrame, int lastFrame, int columns, int color)
    {
        int[] colors = colorData;

        // Inclusive range; nothing is written when firstFrame > lastFrame. columns names one
        // vertex column, 0..SLICE_COUNT.
        for (int frame = lastFrame; frame >= firstFrame; --frame)
        {
            colors[frame * (SLICE_COUNT + 1) + columns] = color;
        }
    }

    /**
     * Transitions color values of a range of frames to new values.
     *
     * @param firstFrame Index of the first color frame to modify
     * @param lastFrame Index of the last color frame to modify
     * @param columns Vertex columns affected by this update
     * @param color Color to transition to
     * @param factor Interpolation factor
     */
    public final void blendColorRange(int firstFrame, int lastFrame, int columns, int color, float factor)
    {
        // Near 1 snaps to the target; factor <= 0 or NaN leaves colors untouched.
        if (factor >= 0.9999999F)
        {
            setColorRange(firstFrame, lastFrame, columns, color);
        }
        else if (factor > 0)
        {
            int[] colors = colorData;

            // old weights the target color and newf the current one. Example: factor 0.25 gives 64
            // and 192, so red 200 moving toward 0 becomes (192 * 200) >> 8 = 150.
            int old = (int)(256 * factor);
            // Truncation keeps old + newf <= 256, so a channel stays within 255 and never spills
            // into the next byte.
            int newf = (int)(256 * (1 - factor));

            // Target alpha is ignored; results always get alpha 255.
            int newRed = (color >> 24) & 255;
            int newGreen = (color >> 16) & 255;
            int newBlue = (color >> 8) & 255;
            int newAlpha = 255;

            for (int frame = lastFrame; frame >= firstFrame; --frame)
            {
                int base = frame * (SLICE_COUNT + 1);
                int oldColor = colors[base + columns];

                int oldRed = (oldColor >> 24) & 255;
                int oldGreen = (oldColor >> 16) & 255;
                int oldBlue = (oldColor >> 8) & 255;

                oldRed = (old * newRed + newf * oldRed) >> 8;
                oldGreen = (old * newGreen + newf * oldGreen) >> 8;
                oldBlue = (old * newBlue + newf * oldBlue) >> 8;

                colors[base + columns] = (oldRed << 24) | (oldGreen << 16) | (oldBlue << 8) | newAlpha;
            }
        }
    }

    /**
     * Fades the colors of a ring towards black.
     *
     * @param frame Index of the color frame to update
     * @param factor Fade factor
     */
    public final void fadeRing(int frame, float factor)
    {
        int[] colors = colorData;

        // fade towards black
        int newWeight = (int)(256 * factor);
        int newRed = 0;
        int newGreen = 0;
        int newBlue = 0;

        // Weight of the existing color: factor 1 gives black, 0 leaves the ring unchanged. factor
        // must stay within 0..1 to keep channels in 0..255.
        int old = (int)(256 * (1 - factor));
        int base = frame * (SLICE_COUNT + 1);

        // Includes the duplicated seam vertex so both ends of the ring fade alike.
        for (int slice = 0; slice <= SLICE_COUNT; ++slice)
        {
            int oldColor = colors[base + slice];

            int oldRed = (oldColor >> 24) & 255;
            int oldGreen = (oldColor >> 16) & 255;
            int oldBlue = (oldColor >> 8) & 255;

            oldRed = (old * oldRed + newWeight * newRed) >> 8;
            oldGreen = (old * oldGreen + newWeight * newGreen) >> 8;
            oldBlue = (old * oldBlue + newWeight * newBlue) >> 8;

            colors[base + slice] = (oldRed << 24) | (oldGreen << 16) | (oldBlue << 8) | 255;
        }
    }

    /**
     * Sets colors of the color buffer to colors held by a color data.
     */
    public final void uploadColors()
    {
        ((Buffer)colorBuffer).position(0);
        colorBuffer.put(colorData);
        ((Buffer)colorBuffer).position(0);
    }

    /**
     * Performs mesh morphing.
     *
     * @param morphCtrl Morph controller providing morphing factor
     */
    public final void morph(int morphCtrl)
    {
        // Shape 1 keeps the flat strip in vertexData and the ring in morphedVertexData, so its
        // control is mirrored as 256 - morphCtrl and the direction comes from nextShape.
        if (1 == this.shape)
        {
            morphTube(morphedVertexData, vertexData, normals, tangents, 256 - morphCtrl, 0 == nextShape);
        }
        else
        {
            morphTube(morphedVertexData, vertexData, normals, tangents, morphCtrl, 0 == shape);
        }

        ((Buffer)vertexBuffer).position(0);
        vertexBuffer.put(vertexData);
    }

    /**
     * Fills a vector with the position of a vertex.
     *
     * @param frame Frame of the vertex
     * @param vertex Index of the vertex
     * @param result Output vector
     * @return Vector containing the position of requested vertex
     */
    public final GLVector getVertex(int frame, int vertex, GLVector result)
    {
        // Rows are SLICE_COUNT + 1 vertices long and the index is shifted by one: frame 2, vertex
        // 3 reads vertex 30, ints 90..92.
        vertex += frame * (SLICE_COUNT + 1) + 1;

        result.x = GLUtil.fromFixed(vertexData[vertex * 3 + 0]);
        result.y = GLUtil.fromFixed(vertexData[vertex * 3 + 1]);
        result.z = GLUtil.fromFixed(vertexData[vertex * 3 + 2]);

        return result;
    }

    /**
     * Fills a vector with an edge between two vertices.
     *
     * @param vertex Index of the first vertex
     * @param nextVertex Index of the second vertex
     * @param result Output vector
     * @return Vector containing an edge between two vertices
     */
    public final GLVector getEdge(int vertex, int nextVertex, GLVector result)
    {
        int[] p = vertexData;

        vertex *= 3;
        nextVertex *= 3;

        // First minus second, taking flat vertex indices rather than frame and slice pairs.
        result.x = GLUtil.fromFixed(p[vertex + 0] - p[nextVertex + 0]);
        result.y = GLUtil.fromFixed(p[vertex + 1] - p[nextVertex + 1]);
        result.z = GLUtil.fromFixed(p[vertex + 2] - p[nextVertex + 2]);

        return result;
    }

    /**
     * Computes an interpolated frame including a position and a normal.
     *
     * @param segment Requested segment of the ring
     * @param offset Position interpolation factor
     * @param position Computed middle position
     * @param normal Computed normal
     */
    public final void interpolateFrame(int segment, float offset, GLVector position, GLVector normal)
    {
        // segment must be 0..SEGMENT_COUNT - 1 because segment + 1 is read; either output may be
        // null to skip it.
        if (null != position)
        {
            GLVector center0 = centers[segment];
            GLVector center1 = centers[segment + 1];

            position.x = GLUtil.lerp(center0.x, center1.x, offset);
            position.y = GLUtil.lerp(center0.y, center1.y, offset);
            position.z = GLUtil.lerp(center0.z, center1.z, offset);
        }

        if (null != normal)
        {
            GLVector n0 = normals[segment];
            GLVector n1 = normals[segment + 1];

            // Not renormalized; between differing normals the length falls below 1.
            normal.x = GLUtil.lerp(n0.x, n1.x, offset);
            normal.y = GLUtil.lerp(n0.y, n1.y, offset);
            normal.z = GLUtil.lerp(n0.z, n1.z, offset);
        }
    }

    /**
     * Computes a point on the surface of the tube.
     *
     * @param segment Segment of the ring
     * @param segmentOffset Vertical interpolation factor along the segment
     * @param slice Requested slice of the ring
     * @param sliceOffset Horizontal slice interpolation factor
     * @param smooth Specifies whether visual smoothing is desired
     * @param position Result containing position
     * @param normal Result containing normal
     */
    public final void computeSurfacePoint(int segment, float segmentOffset, int slice, float sliceOffset, boolean smooth, GLVector position, GLVector normal)
    {
        // segment selects the frame row and slice the column. Example: segment 2, slice 4 gives
        // vertex 30, and the quad is anchored at vertex 31.
        int vertex = segment * (SLICE_COUNT + 1) + slice;

        final int[] p = vertexData;

        // a runs from the anchor toward the previous column, b toward the same column in the next
        // frame.
        GLVector a = getEdge(vertex, vertex + 1, tempA);
        GLVector b = getEdge(vertex + 1 + (SLICE_COUNT + 1), vertex + 1, tempB);

        if (null != position)
        {
            final int frameOffset = (vertex + 1) * 3;

            position.x = GLUtil.fromFixed(p[frameOffset + 0]) + a.x * sliceOffset + b.x * segmentOffset;
            position.y = GLUtil.fromFixed(p[frameOffset + 1]) + a.y * sliceOffset + b.y * segmentOffset;
            position.z = GLUtil.fromFixed(p[frameOffset + 2]) + a.z * sliceOffset + b.z * segmentOffset;
        }

        // normal must be non-null because it is written even when position is null; tempA and
        // tempB are overwritten.
        GLVector.normalizedCross(a, b, normal);

        // smooth normals by interpolating between the calculated one and the neighbouring quad's one
        if (sliceOffset >= 0.5)
        {
            // Upper half blends toward the quad at slice - 1, wrapping around the ring.
            float percent = sliceOffset - 0.5f;

            // Without smoothing, the edge column keeps its unblended normal.
            if (!smooth && 0 == slice)
            {
                return;
            }

            int slicePrev = (slice + SLICE_COUNT - 1) % SLICE_COUNT;
            int vertexPrev = segment * (SLICE_COUNT + 1) + slicePrev;

            a = getEdge(vertexPrev, vertexPrev + 1, tempA);
            b = getEdge(vertexPrev + 1 + (SLICE_COUNT + 1), vertexPrev + 1, tempB);

            GLVector normalLeft = GLVector.normalizedCross(a, b, tempA);

            GLVector.lerp(normal, normalLeft, percent, normal);
            GLVector.normalize(normal);
        }
        else
        {
            // Lower half blends toward the quad at slice + 1, with weight 0.5 at sliceOffset 0.
            float percent = 0.5f + sliceOffset;

            if (!smooth && SLICE_COUNT - 1 == slice)
            {
                return;
            }

            int sliceNext = (slice + 1) % SLICE_COUNT;
            int vertexNext = segment * (SLICE_COUNT + 1) + sliceNext;

            a = getEdge(vertexNext, vertexNext + 1, tempA);
            b = getEdge(vertexNext + 1 + (SLICE_COUNT + 1), vertexNext + 1, tempB);

            GLVector normalRight = GLVector.normalizedCross(a, b, tempA);

            GLVector.lerp(normalRight, normal, percent, normal);
            GLVector.normalize(normal);
        }
    }

    /**
     * Shifts segments in the tube to maintain the distance along the spline.
     *
     * @param segments Number of segments to shift
     */
    final void shiftSegments(int segments)
    {
        // Drops the first segments frames and appends as many from the path. Example: segments 3
        // moves 38 * 13 * 3 = 1482 ints down by 117 and rebuilds frames 38..40.
        int inactiveDataSize = (FRAME_COUNT - segments) * (SLICE_COUNT + 1) * 3;
        // With segments >= FRAME_COUNT only frame 0 is kept, seeding a rebuild of frames
        // 1..SEGMENT_COUNT; segments must not be negative.
        if (inactiveDataSize > 0)
        {
            final int overlappingDataSize = segments * (SLICE_COUNT + 1) * 3;

            // colorData is not shifted, so colors stay with frame indices rather than moving with
            // the geometry.
            System.arraycopy(vertexData, overlappingDataSize, vertexData, 0, inactiveDataSize);
            System.arraycopy(morphedVertexData, overlappingDataSize, morphedVertexData, 0, inactiveDataSize);

            GLVector[] c = centers;
            GLVector[] t = tangents;
            GLVector[] n = normals;
            GLVector[] b = binormals;
            GLVector[] cSaved = savedCenters;
            GLVector[] tSaved = savedTangents;
            GLVector[] nSaved = savedNormals;
            GLVector[] bSaved = savedBinormals;

            // save links to the frames being recycled
            for (int saveIndex = 0; saveIndex < segments; ++saveIndex)
            {
                // Frame objects are rotated rather than reallocated: the dropped ones become the
                // new tail.
                cSaved[saveIndex] = c[saveIndex];
                tSaved[saveIndex] = t[saveIndex];
                nSaved[saveIndex] = n[saveIndex];
                bSaved[saveIndex] = b[saveIndex];
            }

            for (int saveIndex = 0; saveIndex < SEGMENT_COUNT + 1 - segments; ++saveIndex)
            {
                c[saveIndex] = c[saveIndex + segments];
                t[saveIndex] = t[saveIndex + segments];
                n[saveIndex] = n[saveIndex + segments];
                b[saveIndex] = b[saveIndex + segments];
            }

            for (int saveIndex = 0; saveIndex < segments; ++saveIndex)
            {
                c[SEGMENT_COUNT + 1 - segments + saveIndex] = cSaved[saveIndex];
                t[SEGMENT_COUNT + 1 - segments + saveIndex] = tSaved[saveIndex];
                n[SEGMENT_COUNT + 1 - segments + saveIndex] = nSaved[saveIndex];
                b[SEGMENT_COUNT + 1 - segments + saveIndex] = bSaved[saveIndex];
            }
        }

        // compute new segments for the last ones pulled from the spline
        for (int frame = Math.max(1, FRAME_COUNT - segments); frame <= SEGMENT_COUNT; ++frame)
        {
            // Each new frame transports the normal from its predecessor, as in build.
            path.advance(centers[frame], tangents[frame]);

            tempAxis = GLVector.normalizedCross(tangents[frame - 1], tangents[frame], tempAxis);
            GLVector n = normals[frame];

            // now create a rotation matrix using the cross product
            final float dot = GLVector.dot(tangents[frame - 1], tangents[frame]);
            if (dot >= 0.9999999F)
            {
                n.x = normals[frame - 1].x;
                n.y = normals[frame - 1].y;
                n.z = normals[frame - 1].z;
            }
            else
            {
                final float angle = (float)Math.acos(dot);
                rotator.setAxisAngle(tempAxis, angle);
                rotator.transform(normals[frame - 1], n);

                // renormalize the rotated normal
                float x = n.x;
                float y = n.y;
                float z = n.z;
                // Normals chain across every shift, so rounding in repeated rotations would
                // otherwise let their length drift.
                float invLength = GLUtil.inverseSqrt(x * x + y * y + z * z);
                n.x = x * invLength;
                n.y = y * invLength;
                n.z = z * invLength;
            }

            GLVector.normalizedCross(tangents[frame], normals[frame], binormals[frame]);
            buildRing(frame, shape, nextShape);
        }

        ((Buffer)vertexBuffer).position(0);
        vertexBuffer.put(vertexData);
    }

    /**
     * Builds a ring given a set of input parameters.
     *
     * @param frame Index of the ring to build
     * @param shape Shape of the tunnel
     * @param nextShape Shape the tunnel morphs to next
     */
    private void buildRing(int frame, int shape, int nextShape)
    {
        // Writes this frame's row in both vertex arrays as 16.16 fixed point (value * 65536,
        // truncated toward zero).
        final int[] p = vertexData;
        final int[] pm = morphedVertexData;

        final GLVector c = centers[frame];
        final GLVector t = tangents[frame];
        final GLVector n = normals[frame];
        final GLVector b = binormals[frame];

        final float[] offsetTable = angleOffsets;
        final float[] sinTableRef = sinTable;
        final float[] cosTableRef = cosTable;

        // tempAxis, tempB and rotator are scratch here, overwriting any caller values.
        GLVector ret = tempAxis;
        Rotation rotAxis = rotator;

        final float cx = c.x;
        final float cy = c.y;
        final float cz = c.z;

        final float bx = b.x;
        final float by = b.y;
        final float bz = b.z;

        if (1 == shape)
        {
            // base vertices form a flat strip, the morphed vertices hold the ring
            boolean forward = (0 == nextShape);

            GLVector vectorToAdd = (forward) ? n : GLVector.negate(n, tempB);

            // The strip lies in the plane through c - n, one chord per vertex along the binormal;
            // with next shape 0 its middle vertex matches the ring's half-turn vertex.
            final float n_nx = cx - n.x;
            final float n_ny = cy - n.y;
            final float n_nz = cz - n.z;

            int ind = frame * 3 * (SLICE_COUNT + 1);

            for (int slice = 0; slice <= SLICE_COUNT; ++slice)
            {
                final float sliceOffset = offsetTable[slice];
                // Negating the sine turns the ring the other way around the tangent.
                final float sliceR = (forward) ? sinTableRef[slice] : -sinTableRef[slice];
                final float sliceC = cosTableRef[slice];

                // Precomputed sine and cosine avoid trigonometry per vertex.
                rotAxis.setAxisAngleComponents(t.x, t.y, t.z, sliceR, sliceC);
                rotAxis.transform(vectorToAdd, ret);

                pm[ind] = (int)((cx + ret.x) * 65536);
                p[ind] = (int)((n_nx + sliceOffset * bx) * 65536);
                ++ind;

                pm[ind] = (int)((cy + ret.y) * 65536);
                p[ind] = (int)((n_ny + sliceOffset * by) * 65536);
                ++ind;

                pm[ind] = (int)((cz + ret.z) * 65536);
                p[ind] = (int)((n_nz + sliceOffset * bz) * 65536);
                ++ind;
            }
        }
        else
        {
            // Any shape other than 0 and 1 builds the ring reversed.
            boolean forward = (0 == shape);
            GLVector vectorToAdd = (forward) ? n : GLVector.negate(n, tempB);

            int ind = frame * 3 * (SLICE_COUNT + 1);

            for (int slice = 0; slice <= SLICE_COUNT; ++slice)
            {
                final float sliceR = (forward) ? sinTableRef[slice] : -sinTableRef[slice];
                final float sliceC = cosTableRef[slice];

                rotAxis.setAxisAngleComponents(t.x, t.y, t.z, sliceR, sliceC);
                rotAxis.transform(vectorToAdd, ret);

                // Both arrays get the same ring here.
                pm[ind] = p[ind] = (int)((cx + ret.x) * 65536);
                ++ind;

                pm[ind] = p[ind] = (int)((cy + ret.y) * 65536);
                ++ind;

                pm[ind] = p[ind] = (int)((cz + ret.z) * 65536);
                ++ind;
            }
        }
    }

    /**
     * Morphs the vertex data between the base and the ring shapes.
     *
     * @param newp Morphed ring vertex positions
     * @param oldp Vertex data receiving the result
     * @param n Normals for each of the frames
     * @param t Tangents for each of the frames
     * @param factor Morph factor
     * @param toTorus Direction flag of the morph
     */
    private void morphTube(int[] newp, int[] oldp, GLVector[] n, GLVector[] t, int factor, boolean toTorus)
    {
        // Factor 0 gives the ring, 256 the flat strip that buildRing makes in shape 1 (c - n plus
        // the chord offsets along the binormal), and values between blend the two linearly.
        // toTorus is the ring's direction, which the strip does not depend on.
        int ind = 0;
        for (int frame = 0; frame < FRAME_COUNT; ++frame)
        {
            final GLVector c = centers[frame];
            final GLVector b = binormals[frame];
            for (int v = 0; v <= SLICE_COUNT; ++v)
            {
                final float offset = angleOffsets[v];
                int strip = (int)((c.x - n[frame].x + offset * b.x) * 65536);
                oldp[ind] = newp[ind] + (int)(((long)(strip - newp[ind]) * factor) >> 8);
                ++ind;
                strip = (int)((c.y - n[frame].y + offset * b.y) * 65536);
                oldp[ind] = newp[ind] + (int)(((long)(strip - newp[ind]) * factor) >> 8);
                ++ind;
                strip = (int)((c.z - n[frame].z + offset * b.z) * 65536);
                oldp[ind] = newp[ind] + (int)(((long)(strip - newp[ind]) * factor) >> 8);
                ++ind;
            }
        }
    }
}
