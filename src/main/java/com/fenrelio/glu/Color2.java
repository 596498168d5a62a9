/*
 * Holds one RGBA color in two forms: four fixed-point channel values from GLUtil.toFixed, which
 * put writes into an IntBuffer, and a packed ARGB int of 8-bit channels used for the byte-order
 * conversions. Each setter and each constructor with arguments updates both forms together, so any
 * new mutator must keep them in step.
 */
package com.fenrelio.glu;

import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class Color2 implements BufferWritable {
    private int red;
    private int green;
    private int blue;
    private int alpha;
    /**
     * ARGB with alpha in the top byte; toByte truncates, so a channel of 0.5 is stored as 127.
     */
    private int packed;
    
    @Override
    public final void put(final Buffer buffer) {
        // The caller must pass an IntBuffer with room for four ints, the 16 bytes that size
        // reports.
        final IntBuffer intBuffer = (IntBuffer) buffer;

        intBuffer.put(this.red);
        intBuffer.put(this.green);
        intBuffer.put(this.blue);
        intBuffer.put(this.alpha);
    }
    
    public Color2() {
    }

    public Color2(final float r, final float g, final float b, final float a) {
        this.set(r, g, b, a);
    }
    
    public Color2(final float r, final float g, final float b) {
        this(r, g, b, 1.0f);
    }
    
    public Color2(final int rgb, final byte ubyte) {
        // The top byte of rgb is not read here, and alpha is always set to 1.
        this.set(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f, 1f);
    }
    
    public Color2(final int argb) {
        this.red    = GLUtil.toFixed(((argb >> 16) & 0xff) / 255f);
        this.green  = GLUtil.toFixed(((argb >> 8) & 0xff) / 255f);
        this.blue   = GLUtil.toFixed((argb & 0xff) / 255f);
        this.alpha  = GLUtil.toFixed(((argb >> 24) & 0xff) / 255f);
        // The packed form is kept exactly as given, while the fixed channels come from each byte
        // divided by 255.
        this.packed = argb;
    }
    
    public final void set(final float r, final float g, final float b, final float a) {
        this.red    = GLUtil.toFixed(r);
        this.green  = GLUtil.toFixed(g);
        this.blue   = GLUtil.toFixed(b);
        this.alpha  = GLUtil.toFixed(a);
        this.packed = toByte(a) << 24 | 
                      toByte(r) << 16 | 
                      toByte(g) <<  8 | 
                      toByte(b); 
    }

    public final void setAlpha(final float alpha) {
        this.alpha  = GLUtil.toFixed(alpha); 
        // Masking with 0xffffff keeps the RGB bytes and clears the old alpha byte before the new
        // one is OR-ed in.
        this.packed = this.packed & 0xffffff | (toByte(alpha) << 24);
    }

    public final int getNativeInt() {
        // Reorders the bytes so that in memory they read R, G, B, A on either byte order; here
        // packed 0x80FF4020 returns 0x802040FF.
        if (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()) {
            final int a = (this.packed >> 24) & 0xff;
            final int r = (this.packed >> 16) & 0xff;
            final int g = (this.packed >>  8) & 0xff;
            final int b = (this.packed >>  0) & 0xff;

            return (a << 24) | (b << 16) | (g << 8) | (r << 0); 
        }
        
        return getSwappedInt();
    }

    public final int getSwappedInt() {
        // Rotates left by one byte, turning ARGB into RGBA: 0x80FF4020 gives 0xFF402080.
        return ((this.packed << 8) & 0xffffff00) | ((this.packed >> 24) & 0xff);
    }
    
    public final float getRed() {
        return GLUtil.fromFixed(this.red);
    }
    
    public final float getGreen() {
        return GLUtil.fromFixed(this.green);
    }
    
    public final float getBlue() {
        return GLUtil.fromFixed(this.blue);
    }
    
    public final float getAlpha() {
        return GLUtil.fromFixed(this.alpha);
    }
    
    @Override
    public final int size() {
        return 16;
    }

    public static Color2 interpolate(final Color2 start, final Color2 end, final float mu, final Color2 result) {
        // result may be start or end itself, because all four lerp arguments are evaluated before
        // set overwrites any field.
        final Color2 color = (result == null) ? new Color2() : result;
        
        color.set(GLUtil.lerp(GLUtil.fromFixed(start.red),   GLUtil.fromFixed(end.red),   mu),
                  GLUtil.lerp(GLUtil.fromFixed(start.green), GLUtil.fromFixed(end.green), mu),
                  GLUtil.lerp(GLUtil.fromFixed(start.blue),  GLUtil.fromFixed(end.blue),  mu),
                  GLUtil.lerp(GLUtil.fromFixed(start.alpha), GLUtil.fromFixed(end.alpha), mu));
        
        return color; 
    }

    private static int toByte(final float x) {
        final int i = (int) (x * 255);
        
        // Values above 1.0 become 255.
        return (i > 255) ? 255 : i;
    }
}
