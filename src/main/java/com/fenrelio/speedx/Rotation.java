package com.fenrelio.speedx;

import com.fenrelio.glu.GLVector;

public final class Rotation
{
    // Row-major 4x4 matrix; mRC is the element in row R, column C.
    public float m00 = 0.0f;
    public float m01 = 0.0f;
    public float m02 = 0.0f;
    public float m03 = 0.0f;

    public float m10 = 0.0f;
    public float m11 = 0.0f;
    public float m12 = 0.0f;
    public float m13 = 0.0f;

    public float m20 = 0.0f;
    public float m21 = 0.0f;
    public float m22 = 0.0f;
    public float m23 = 0.0f;

    public float m30 = 0.0f;
    public float m31 = 0.0f;
    public float m32 = 0.0f;
    public float m33 = 0.0f;

    /**
     * Transforms the provided vector and stores the result in the provided destination vector.
     *
     * @param src the source vector.
     * @param dest the vector where the result will be stored.
     * @return the destination vector.
     */
    public final GLVector transform(GLVector src, GLVector dest)
    {
        float x = src.x;
        float y = src.y;
        float z = src.z;

        dest.x = m00 * x + m01 * y + m02 * z + m03;
        dest.y = m10 * x + m11 * y + m12 * z + m13;
        dest.z = m20 * x + m21 * y + m22 * z + m23;

        return dest;
    }

    /**
     * Rotates by pY about the axis that is tilted by pX from the z axis towards the x axis.
     */
    public final void setRotationAngles(float pX, float pY)
    {
        double cosX = Math.cos(pX);
        double sinX = Math.sin(pX);
        double cosX2 = cosX * cosX;
        double sinX2 = sinX * sinX;

        // The tilt angle is fixed at 0, so cosT = 1 and sinT = 0. With pX = 0 the result is a
        // plain z rotation by pY: m00 = m11 = cosY, m10 = sinY, m01 = -sinY, m22 = 1.
        double cosT = Math.cos(0.0);
        double sinT = Math.sin(0.0);
        double cosT2 = cosT * cosT;
        double sinT2 = sinT * sinT;

        double cosY = Math.cos(pY);
        double sinY = Math.sin(pY);
        double yInv = 1.0 - cosY;

        m00 = (float) ((cosY * cosX2 + sinX2) * cosT2 + cosY * sinT2);
        m10 = (float) (sinY * cosX + yInv * sinX2 * cosT * sinT);
        m20 = (float) ((cosX * cosT * yInv - sinY * sinT) * sinX);
        // The bottom row and the translation are reset, so any earlier translation is discarded.
        m30 = 0.0f;
        m01 = (float) (sinX2 * cosT * sinT * yInv - sinY * cosX);
        m11 = (float) (cosT2 * cosY + sinT2 * (cosY * cosX2 + sinX2));
        m21 = (float) ((cosX * sinT * yInv + sinY * cosT) * sinX);
        m31 = 0.0f;
        m02 = (float) ((cosX * cosT * yInv + sinY * sinT) * sinX);
        m12 = (float) ((cosX * sinT * yInv - cosT * sinY) * sinX);
        m22 = (float) (cosY * sinX2 + cosX2);
        m32 = 0.0f;
        m03 = 0.0f;
        m13 = 0.0f;
        m23 = 0.0f;
        m33 = 1.0f;
    }

    /**
     * Set the rotation to rotate about the specified axis.
     * @param pAxis The axis to rotate about
     * @param pRadians The angle to rotate about the axis, in radians
     */
    public final void setAxisAngle(GLVector pAxis, float pRadians)
    {
        float c = (float)Math.cos(pRadians);
        float s = (float)Math.sin(pRadians);
        float t = 1-c;

        m00 = pAxis.x*pAxis.x*t + c;
        m11 = pAxis.y*pAxis.y*t + c;
        m22 = c + pAxis.z*pAxis.z*t;

        float tmp0 = pAxis.x*pAxis.y*t;
        float tmp1 = pAxis.z*s;
        m10 = tmp0+tmp1;
        m01 = tmp0-tmp1;

        tmp0 = pAxis.x*pAxis.z*t;
        tmp1 = pAxis.y*s;
        m20 = tmp0-tmp1;
        m02 = tmp0+tmp1;

        tmp0 = pAxis.y*pAxis.z*t;
        tmp1 = s*pAxis.x;
        m21 = tmp0+tmp1;
        m12 = tmp0-tmp1;

        m23 = 0.0f;
        m13 = 0.0f;
        m03 = 0.0f;
        m32 = 0.0f;
        m31 = 0.0f;
        m30 = 0.0f;
        m33 = 1.0f;
    }

    /**
     * Same result as setAxisAngle with a precomputed sine and cosine. (pX, pY, pZ) must be unit
     * length and pSin^2 + pCos^2 must equal 1.
     */
    public final void setAxisAngleComponents(float pX, float pY, float pZ, float pSin, float pCos)
    {
        float t = 1-pCos;

        m00 = pX*pX*t + pCos;
        m11 = pY*pY*t + pCos;
        m22 = pZ*pZ*t + pCos;

        float tmp0 = pX*pY*t;
        float tmp1 = pZ*pSin;
        m10 = tmp0+tmp1;
        m01 = tmp0-tmp1;

        tmp0 = pX*pZ*t;
        tmp1 = pY*pSin;
        m20 = tmp0-tmp1;
        m02 = tmp0+tmp1;

        tmp0 = t*(pY*pZ);
        tmp1 = pX*pSin;
        m21 = tmp0+tmp1;
        m12 = tmp0-tmp1;

        m23 = 0.0f;
        m13 = 0.0f;
        m03 = 0.0f;
        m32 = 0.0f;
        m31 = 0.0f;
        m30 = 0.0f;
        m33 = 1.0f;
    }

    /**
     * One matrix row per line, in the row-major field order.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("|" + m00 + "," + m01 + "," + m02 + "," + m03 + "|\n");
        sb.append("|" + m10 + "," + m11 + "," + m12 + "," + m13 + "|\n");
        sb.append("|" + m20 + "," + m21 + "," + m22 + "," + m23 + "|\n");
        sb.append("|" + m30 + "," + m31 + "," + m32 + "," + m33 + "|\n");

        return sb.toString();
    }
}
