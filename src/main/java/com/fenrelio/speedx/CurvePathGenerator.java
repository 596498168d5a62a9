package com.fenrelio.speedx;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.util.Random;

/**
 * Randomly generates a curved path as a Hermite spline through a series of randomly generated points.
 * The angle of each turn can be limited.
 */
public final class CurvePathGenerator {

    /** Place for storing the coordinates of the generated points. */
    private VectorPair[] segments = new VectorPair[8];

    /**
     * Scale for every distance on the path: the initial points lie 10 of these apart, generated
     * points lie 10 to 20 apart, and each advance moves this far in a straight line.
     */
    private float segmentLength;

    /** Keeps track of the source of a previously evaluated position. */
    private float parameter = 1.0f; // Global parameter value.
    /**
     * Number of points dropped from the front of segments. Parameter minus offset is the array
     * position, so parameter keeps growing smoothly across shifts.
     */
    private float offset; // Segment offset corresponding to the parameter value.

    /** The maximum angle allowed between two random paths. Default value 30 degrees. */
    private float maxAngle = 0.5235988f;

    // Temporary storage.
    private GLVector startTangent = new GLVector();
    /**
     * These scratch vectors are shared by advance and generateSegment. They hold positions in one
     * and directions in the other, so neither keeps its value across calls.
     */
    private GLVector endTangent = new GLVector();

    /** The matrix object used to rotate a vector. */
    private Rotation rotation = new Rotation();

    /** When set, every generated segment continues straight in the previous direction. */
    private boolean closed = false;

    private Random random;

    /**
     * The path always holds eight points. advance drops the oldest point and appends a new one as
     * it moves.
     */
    public CurvePathGenerator(Random random, float segmentLength, boolean closed) {
        this.random = random;
        this.segmentLength = segmentLength;
        this.closed = closed;
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i] = new VectorPair();
        }
    }

    /**
     * Rebuilds the path from scratch. It then writes the point and unit direction at parameter 1,
     * which is the second point, at z = 10 × segmentLength.
     */
    public final void initPath(GLVector position, GLVector tangent) {
        // First generate our initial straight path.
        this.rotation.setRotationAngles((2.0f * this.random.nextFloat() - 1.0f) * 1.5707964f,
                (2.0f * this.random.nextFloat() - 1.0f) * 1.5707964f);
        // The first four points lie straight along z. With segmentLength 2 they sit at z 0, 20, 40
        // and 60.
        this.segments[0].first.x = 0.0f;
        this.segments[0].first.y = 0.0f;
        this.segments[0].first.z = 0.0f;

        this.segments[1].first.x = 0.0f;
        this.segments[1].first.y = 0.0f;
        this.segments[1].first.z = 10.0f * this.segmentLength;

        this.segments[2].first.x = 0.0f;
        this.segments[2].first.y = 0.0f;
        this.segments[2].first.z = 20.0f * this.segmentLength;

        this.segments[3].first.x = 0.0f;
        this.segments[3].first.y = 0.0f;
        this.segments[3].first.z = 30.0f * this.segmentLength;

        // Generate the rest.
        for (int i = 4; i < this.segments.length; ++i) {
            // Each new point grows from the two points before it, so this loop must run in
            // ascending order.
            generateSegment(i);
        }

        // Calculate the tangent at the first point.
        GLVector p0 = this.segments[0].first;
        GLVector p1 = this.segments[1].first;
        // The first point has no predecessor, so it uses a one-sided difference instead of the
        // halved central one.
        this.segments[0].second.set(p1.x - p0.x, p1.y - p0.y, p1.z- p0.z);

        // Generate the rest from the second to the second last point.
        for (int i = 1; i < this.segments.length - 1; ++i) {
            // The last point gets no tangent here, because computeTangent needs a neighbour on
            // both sides.
            computeTangent(i, this.segments[i].second);
        }

        // The position is relative to offset, so both are reset together.
        this.parameter = 1.0f;
        this.offset = 0.0f;
        evaluatePosition(this.parameter, position, tangent);
    }

    /**
     * Advances on the current path towards the next point.
     *
     * @param position The position to be updated.
     * @param tangent The corresponding tangent of the path at that point.
     */
    public final void advance(GLVector position, GLVector tangent) {
        // Find an interval so the distance to the start position will be at least length.
        float minT, maxT;
        float minSqrDistance, maxSqrDistance;
        float distanceSquared;

        minT = this.parameter;
        distanceSquared = this.segmentLength * this.segmentLength;
        minSqrDistance = 0.0f;

        // startTangent and endTangent must stay distinct vectors. evaluatePoint writes its
        // result into the vector it is given and returns that same vector.
        GLVector startPosition = evaluatePoint(minT, this.startTangent);

        // Step along the path in increments of 0.01 until the distance is reached.
        maxT = minT;
        maxSqrDistance = 0.0f;
        // This is the straight-line distance from the start point, not the arc length along the
        // curve.
        while (maxSqrDistance < distanceSquared) {
            float nextT = 0.01f + maxT;
            GLVector endPosition = evaluatePoint(nextT, this.endTangent);

            float deltaX = endPosition.x - startPosition.x;
            float deltaY = endPosition.y - startPosition.y;
            float deltaZ = endPosition.z - startPosition.z;

            // Shift the interval so we can do another iteration with the same number of samples.
            minT = maxT;
            maxT = nextT;

            minSqrDistance = maxSqrDistance;
            maxSqrDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        }

        // Estimate the actual distance using linear interpolation. Assume the sqrt function is linear.
        // There is enough precision in the points since we divide each segment into 100 parts.
        minSqrDistance = (float) Math.sqrt(minSqrDistance);
        maxSqrDistance = (float) Math.sqrt(maxSqrDistance);

        // Example: with segmentLength 2, distances of 1.8 at minT and 2.1 at maxT give (2 - 1.8) /
        // 0.3 ≈ 0.67 of the way from minT to maxT.
        float lerpParameter = (this.segmentLength - minSqrDistance) / (maxSqrDistance - minSqrDistance);
        float newParameter = GLUtil.lerp(minT, maxT, lerpParameter);

        // Evaluate the new position.
        evaluatePosition(newParameter, position, tangent);
        this.parameter = newParameter;

        // Check if we are reaching the end of our path. The offset shouldn't be more than two
        // less than the last generated segment so we can still interpolate.
        newParameter -= this.offset;
        // This keeps the relative parameter low enough that index + 1 in the evaluators stays
        // inside the eight entries. Example: relative 5.3 becomes 4.3 once offset grows by one,
        // while the global parameter stays the same.
        if (newParameter > (this.segments.length - 3)) {
            // Remove the first segment.
            int numSegments = this.segments.length;
            VectorPair destination, source;
            // Values are copied rather than references rotated, so each VectorPair object stays in
            // its slot. The last slot keeps stale data until generateSegment overwrites its point.
            for (int i = 1; i < numSegments; ++i) {
                destination = this.segments[i - 1];
                source = this.segments[i];
                destination.first.x = source.first.x;
                destination.first.y = source.first.y;
                destination.first.z = source.first.z;
                destination.second.x = source.second.x;
                destination.second.y = source.second.y;
                destination.second.z = source.second.z;
            }

            // Increase the offset.
            this.offset += 1.0f;

            // Generate a new segment at the end.
            generateSegment(this.segments.length - 1);
            // This must follow generateSegment, because the second-to-last tangent depends on the
            // newly added last point.
            computeTangent(this.segments.length - 2, this.segments[this.segments.length - 2].second);
        }
    }

    /**
     * Sets the maximum angle between two randomly generated points.
     *
     * @param value The limit value expressed in radians.
     */
    public final void setMaxAngle(float value) {
        // Only segments generated after this call are affected. An angle of 10 degrees or less can
        // never pass the check in generateSegment, so every segment then falls back to straight.
        this.maxAngle = value;
    }

    /**
     * Evaluates the position on the path given the parameter.
     *
     * @param parameter The parameter of the position along with path with value [offset, offset + segments.length - 1].
     * @param position A point which this method will set to the specified parameter.
     * @param tangent The tangent to the path at the specified parameter.
     */
    private void evaluatePosition(float parameter, GLVector position, GLVector tangent) {
        /* Adjust the parameter. */
        parameter -= this.offset;
        // The integer part picks the segment. The fraction t runs from 0 at its start point to 1
        // at its end point.
        int index = (int) parameter;
        float t = parameter - index;
        float tMinusOne = 1.0f - t;

        /* Hermite basis functions. */
        float w0, w1, w2, w3; // Basis functions.
        float u0, u1, u2, u3; // Tangents.

        float tSquared = t * t;
        float tMinusOneSquared = tMinusOne * tMinusOne;

        // At t = 0 these weights give the start point exactly, and at t = 1 the end point. At t =
        // 0.5 they are 0.5, 0.125, 0.5 and -0.125.
        w0 = (1.0f + 2.0f * t) * tMinusOneSquared;
        w1 = tMinusOneSquared * t;
        w2 = (3.0f - 2.0f * t) * tSquared;
        w3 = -tSquared * tMinusOne;

        // These are the derivatives of the weights above. Tangents are per unit of parameter,
        // matching one parameter step per segment.
        u0 = tMinusOne * (-6.0f * t);
        u1 = 3.0f * tSquared - 4.0f * t + 1.0f;
        u2 = -u0;
        u3 = 3.0f * tSquared - 2.0f * t;

        /* Interpolate. */

        VectorPair p0 = this.segments[index];
        GLVector v0 = p0.first;
        GLVector t0 = p0.second;

        VectorPair p1 = this.segments[index + 1];
        GLVector v1 = p1.first;
        GLVector t1 = p1.second;

        // Position.
        position.x = w0 * v0.x + w1 * t0.x + w2 * v1.x + w3 * t1.x;
        position.y = w0 * v0.y + w1 * t0.y + w2 * v1.y + w3 * t1.y;
        position.z = w0 * v0.z + w1 * t0.z + w2 * v1.z + w3 * t1.z;

        // Tangent.
        float x = u0 * v0.x + u1 * t0.x + u2 * v1.x + u3 * t1.x;
        float y = u0 * v0.y + u1 * t0.y + u2 * v1.y + u3 * t1.y;
        float z = u0 * v0.z + u1 * t0.z + u2 * v1.z + u3 * t1.z;

        // Only the direction is returned, scaled to unit length.
        float invLength = GLUtil.inverseSqrt(x * x + y * y + z * z);
        tangent.x = x * invLength;
        tangent.y = y * invLength;
        tangent.z = z * invLength;
    }

    /**
     * Returns the position on the path, not a direction, written into the given vector. It uses
     * the same weights as evaluatePosition but skips the derivative.
     */
    private GLVector evaluatePoint(float parameter, GLVector point) {
        /* Adjust the parameter. */
        int index = (int) (parameter - this.offset);
        float t = parameter - index - this.offset;
        float tMinusOne = 1.0f - t;

        /* Hermite basis functions. */
        float w0, w1, w2, w3; // Basis functions.

        float tSquared = t * t;
        float tMinusOneSquared = tMinusOne * tMinusOne;

        w0 = (1.0f + 2.0f * t) * tMinusOneSquared;
        w1 = t * tMinusOneSquared;
        w2 = (3.0f - 2.0f * t) * tSquared;
        w3 = tMinusOne * -tSquared;

        /* Interpolate. */

        VectorPair p0 = this.segments[index];
        GLVector v0 = p0.first;
        GLVector t0 = p0.second;

        VectorPair p1 = this.segments[index + 1];
        GLVector v1 = p1.first;
        GLVector t1 = p1.second;

        // Position.
        point.x = w0 * v0.x + w1 * t0.x + w2 * v1.x + w3 * t1.x;
        point.y = w0 * v0.y + w1 * t0.y + w2 * v1.y + w3 * t1.y;
        point.z = w0 * v0.z + w1 * t0.z + w2 * v1.z + w3 * t1.z;

        return point;
    }

    /**
     * Writes point i along the direction from point i - 2 to point i - 1, so i must be at least 2.
     * A closed path always goes straight; otherwise each segment goes straight on a coin flip.
     */
    private void generateSegment(int i) {
        boolean straight = false;

        if (this.closed) {
            straight = true;
        }
        else if (this.random.nextBoolean()) {
            straight = true;
        }

        // The direction of growth is from the second to last point to last point.
        GLVector p0 = this.segments[i - 2].first;
        GLVector p1 = this.segments[i - 1].first;
        // These reuse advance's scratch vectors. advance has finished reading them by the time it
        // calls this.
        GLVector pc = this.startTangent;
        GLVector pn = this.endTangent;

        // Compute the initial direction of growth.
        float deltaX = p1.x - p0.x;
        float deltaY = p1.y - p0.y;
        float deltaZ = p1.z - p0.z;
        float length = GLUtil.inverseSqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        pc.x = deltaX * length;
        pc.y = deltaY * length;
        pc.z = deltaZ * length;

        /*
         * Randomly rotate the direction of growth.
         *
         * Rotate pc to pn. We have to make sure that the angle between pc and pn is bounded by a certain angle.
         */

        float angle, rotateAngle, segmentLength = 0.0f;
        // The turn limit and the segment length both come from one draw of r per pass, so longer
        // segments allow wider turns.
        int failures = 0;
        do {
            // Pick a random value.
            float r = this.random.nextFloat();

            // The rotation limit lies between 60 and 90 degrees.
            rotateAngle = 1.0471976f + 1.5707964f * r / 3.0f;

            // Randomize the length of the segment
            segmentLength = 10.0f + 10.0f * r;

            // If we decided to grow a straight path, set the rotation matrix to the identity matrix.
            if (straight) {
                // Identity matrix.
                this.rotation.m00 = 1.0f;
                this.rotation.m01 = 0.0f;
                this.rotation.m02 = 0.0f;
                this.rotation.m03 = 0.0f;
                this.rotation.m10 = 0.0f;
                this.rotation.m11 = 1.0f;
                this.rotation.m12 = 0.0f;
                this.rotation.m13 = 0.0f;
                this.rotation.m20 = 0.0f;
                this.rotation.m21 = 0.0f;
                this.rotation.m22 = 1.0f;
                this.rotation.m23 = 0.0f;
                this.rotation.m30 = 0.0f;
                this.rotation.m31 = 0.0f;
                this.rotation.m32 = 0.0f;
                this.rotation.m33 = 1.0f;
            }
            else {
                this.rotation.setRotationAngles((2.0f * this.random.nextFloat() - 1.0f) * rotateAngle,
                        (2.0f * this.random.nextFloat() - 1.0f) * rotateAngle);
            }

            // Rotate the direction of growth.
            this.rotation.transform(pc, pn);

            if (straight) {
                break;
            }

            // Determine the angle between the two vectors.
            float cosAngle = GLVector.dot(pc, pn);
            angle = (float)Math.acos(cosAngle);
            // Accepts turns between 10 degrees and maxAngle. A NaN from acos fails both
            // comparisons, so that try counts as a failure.
            if (angle < this.maxAngle && angle > 0.17453292519943295) {
                // pc and pn are within the requirement.
                break;
            }

            // After repeated failures, fall back to a straight segment.
            if (failures > 5) {
                // This is set after the seventh failed try, so the loop makes at most eight passes
                // and the last one is straight.
                straight = true;
            }
            failures++;
        } while (true);

        // Position the new point.
        pn.x = pn.x * segmentLength * this.segmentLength + p1.x;
        pn.y = pn.y * segmentLength * this.segmentLength + p1.y;
        pn.z = pn.z * segmentLength * this.segmentLength + p1.z;
        // The new point lies (10 to 20) × segmentLength past the previous one. For example, r =
        // 0.5 with segmentLength 2 gives 30 units.
        this.segments[i].first.set(pn);
        if (pc.x == p1.x && pc.y == p1.y && pc.z == p1.z) {
            throw new RuntimeException();
        }
    }

    /**
     * Needs neighbours on both sides, so i runs from 1 to length - 2. Neighbours at z 0 and 20
     * give a z tangent of 10.
     */
    private GLVector computeTangent(int i, GLVector tangent) {
        GLVector p0 = this.segments[i - 1].first;
        GLVector p1 = this.segments[i + 1].first;

        // Half the difference of the neighbouring points.
        tangent.x = 0.5f * (p1.x - p0.x);
        tangent.y = 0.5f * (p1.y - p0.y);
        tangent.z = 0.5f * (p1.z - p0.z);

        return tangent;
    }
}
