/*
 * Packs text labels into one 1024-pixel square texture and draws them as textured quads. Labels
 * are placed left to right in rows of a bitmap, and each quad's texture coordinates point at its
 * place; endAdding uploads the bitmap to the texture that initialize made. Drawing needs
 * beginDrawing first, which sets a pixel projection and binds the texture, and endDrawing after,
 * which pops the matrices beginDrawing pushed. Ids are list indices and stay valid until
 * initialize clears the list.
 */
package com.fenrelio.glu.spritetext;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GridMesh;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Text labels packed into one texture. Labels are added between beginAdding and endAdding, each
 * painted into its own place of a bitmap that endAdding uploads; they are drawn as textured quads
 * between beginDrawing and endDrawing, in pixels with y up. A label id is its index.
 */
public final class LabelMaker {
	/** Which point of a label the drawing position names; vertically it is always the centre. */
	public enum Anchor
	{
		CENTER, CENTER_LEFT, CENTER_RIGHT
	}

	/** Width and height of the label texture. */
	private static final int				TEXTURE_SIZE	= 1024;
	/** Room left on each side of an add()ed label; inline labels have none, so they abut. */
	private static final int				PADDING			= 2;
	/** Gap between two places in the texture, so filtering does not mix neighbours. */
	private static final int				GAP				= 1;

	/**
	 * Indexed by label id. add always appends, so ids grow from 0 with no gaps.
	 */
	private final ArrayList<Label>			labels			= new ArrayList<Label> ();
	/**
	 * Maps a text key to its label id for addKeyed, and is cleared together with the labels.
	 */
	private final HashMap<String, Integer>	keyed			= new HashMap<String, Integer> ();
	private int								textureId;
	private Bitmap							bitmap;
	private Canvas							canvas;
	/**
	 * Packing cursor: u, v is the top-left corner of the next place, and lineHeight is the tallest
	 * label in the current row.
	 */
	private int								u, v, lineHeight;

	/** Makes the texture for this GL context and forgets earlier labels. */
	public void initialize (GL10 gl)
	{
		textureId = GLUtil.genTexture (gl);
		labels.clear ();
		keyed.clear ();
	}

	public void beginAdding ()
	{
		// Each batch packs into a fresh bitmap from the top-left corner, and endAdding replaces
		// the whole texture image with it.
		bitmap = Bitmap.createBitmap (TEXTURE_SIZE, TEXTURE_SIZE, Bitmap.Config.ARGB_8888);
		canvas = new Canvas (bitmap);
		u = 0;
		v = 0;
		lineHeight = 0;
	}

	public int add (GL10 gl, String text, Paint paint)
	{
		return add (gl, null, text, paint, PADDING);
	}

	public int add (GL10 gl, Resources resources, int resId, Paint paint)
	{
		return add (gl, resources.getString (resId), paint);
	}

	/** The text over the drawable, which fills the label and pads it by its own padding. */
	public int add (GL10 gl, Drawable background, String text, Paint paint)
	{
		return add (gl, background, text, paint, 0);
	}

	/** A label for composing a line: no padding beside the text. */
	public int addInline (GL10 gl, String text, Paint paint)
	{
		return add (gl, null, text, paint, 0);
	}

	public int addInline (GL10 gl, Resources resources, int resId, Paint paint)
	{
		return addInline (gl, resources.getString (resId), paint);
	}

	/** Adds the label once per key; later calls with the same key return the first label. */
	public int addKeyed (GL10 gl, String key, String text, Paint paint)
	{
		Integer id = keyed.get (key);
		if (id == null)
		{
			id = add (gl, text, paint);
			keyed.put (key, id);
		}
		return id;
	}

	private int add (GL10 gl, Drawable background, String text, Paint paint, int padding)
	{
		// Text labels get padding only on the left and right. A background's getPadding overwrites
		// all four sides with its own insets.
		Rect pad = new Rect (padding, 0, padding, 0);
		if (background != null)
			background.getPadding (pad);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt ();
		int width = (int) Math.ceil (paint.measureText (text)) + pad.left + pad.right;
		// ascent is negative, so descent - ascent is the full text height: ascent -15 and descent
		// 4 give 19.
		int height = metrics.descent - metrics.ascent + pad.top + pad.bottom;
		if (background != null)
		{
			width = Math.max (width, background.getIntrinsicWidth ());
			height = Math.max (height, background.getIntrinsicHeight ());
		}
		// Wraps to the next row when the label does not fit. At u 950, a 100-wide label ends at
		// 1050 > 1024, so it starts at u 0 and v + lineHeight + 1.
		if (u + width > TEXTURE_SIZE)
		{
			u = 0;
			v += lineHeight + GAP;
			lineHeight = 0;
		}
		// Even after a wrap, a label wider than the texture, or one running past the bottom row,
		// cannot be placed. Labels added before it are kept.
		if (width > TEXTURE_SIZE || v + height > TEXTURE_SIZE)
			throw new IllegalArgumentException ("Out of texture space for \"" + text + "\"");
		if (background != null)
		{
			background.setBounds (u, v, u + width, v + height);
			background.draw (canvas);
		}
		// The baseline sits -ascent below the padded top, so the tops of the glyphs meet the
		// padded top of the place.
		canvas.drawText (text, u + pad.left, v + pad.top - metrics.ascent, paint);

		// The quad spans 0..width and -height/2..height/2: its origin is the left centre. Bitmap
		// row 0 is texture row 0, so the quad's top takes the place's top row.
		GridMesh grid = new GridMesh ();
		float s0 = u / (float) TEXTURE_SIZE, s1 = (u + width) / (float) TEXTURE_SIZE;
		float t0 = v / (float) TEXTURE_SIZE, t1 = (v + height) / (float) TEXTURE_SIZE;
		grid.setVertex (0, 0, 0, -height / 2f, s0, t1);
		grid.setVertex (1, 0, width, -height / 2f, s1, t1);
		grid.setVertex (0, 1, 0, height / 2f, s0, t0);
		grid.setVertex (1, 1, width, height / 2f, s1, t0);
		grid.buildVbos (gl);
		labels.add (new Label (width, height, grid));

		// Moves past the label and one gap. The next row starts below the tallest label of this
		// one.
		u += width + GAP;
		lineHeight = Math.max (lineHeight, height);
		return labels.size () - 1;
	}

	/** Uploads the labels added since beginAdding. */
	public void endAdding (GL10 gl)
	{
		gl.glBindTexture (GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D (GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// The bitmap is recycled and dropped here, so adding more labels needs a new beginAdding
		// first.
		bitmap.recycle ();
		bitmap = null;
		canvas = null;
	}

	/** Sets a pixel projection (origin bottom left) and binds the label texture. */
	public void beginDrawing (GL10 gl, float viewWidth, float viewHeight)
	{
		gl.glEnable (GL10.GL_TEXTURE_2D);
		gl.glBindTexture (GL10.GL_TEXTURE_2D, textureId);
		// Modulate multiplies each texel by the current GL colour, so labels take the colour set
		// with glColor. Blending then uses the resulting alpha.
		gl.glTexEnvx (GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glEnable (GL10.GL_BLEND);
		gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState (GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glMatrixMode (GL10.GL_PROJECTION);
		gl.glPushMatrix ();
		gl.glLoadIdentity ();
		// One unit per pixel, with y running up from the bottom edge, so draw positions are view
		// pixels.
		gl.glOrthof (0f, viewWidth, 0f, viewHeight, -1f, 1f);
		// Leaves modelview current with identity loaded, so the push and pop in drawScaled act on
		// the modelview matrix.
		gl.glMatrixMode (GL10.GL_MODELVIEW);
		gl.glPushMatrix ();
		gl.glLoadIdentity ();
	}

	public void draw (GL10 gl, float x, float y, float scale, Anchor anchor, int id)
	{
		drawScaled (gl, x, y, scale, scale, anchor, id);
	}

	/**
	 * Places the label as at layoutScale and draws it at drawScale around the same centre.
	 */
	public void drawScaled (GL10 gl, float x, float y, float layoutScale, float drawScale, Anchor anchor, int id)
	{
		Label label = labels.get (id);
		float centerX = x;
		// centerX is the label's centre at layoutScale. For width 40, CENTER_LEFT at x 10 and
		// layoutScale 1, it is 30.
		if (anchor == Anchor.CENTER_LEFT)
			centerX += label.width * layoutScale / 2f;
		else if (anchor == Anchor.CENTER_RIGHT)
			centerX -= label.width * layoutScale / 2f;
		gl.glPushMatrix ();
		// The quad's origin is its left centre, so it shifts left by half the drawn width. With
		// drawScale 2: 30 - 40 = -10, and the 80-wide quad is centred on 30 again.
		gl.glTranslatef (centerX - label.width * drawScale / 2f, y, 0f);
		gl.glScalef (drawScale, drawScale, 1f);
		label.grid.draw (gl);
		gl.glPopMatrix ();
	}

	/** Restores the matrices beginDrawing replaced. */
	public void endDrawing (GL10 gl)
	{
		// Pops in the same two modes that beginDrawing pushed, and leaves modelview current.
		gl.glMatrixMode (GL10.GL_PROJECTION);
		gl.glPopMatrix ();
		gl.glMatrixMode (GL10.GL_MODELVIEW);
		gl.glPopMatrix ();
		gl.glDisableClientState (GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable (GL10.GL_TEXTURE_2D);
	}

	/** Unscaled width in pixels. */
	public float getWidth (int id)
	{
		return labels.get (id).width;
	}

	/** Unscaled height in pixels. */
	public float getHeight (int id)
	{
		return labels.get (id).height;
	}

	public int getTextureId ()
	{
		return textureId;
	}

	private static final class Label
	{
		/**
		 * Size in unscaled pixels, with padding and background included. grid is the quad buffered
		 * by buildVbos when the label was added.
		 */
		final float		width;
		final float		height;
		final GridMesh	grid;

		Label (float width, float height, GridMesh grid)
		{
			this.width = width;
			this.height = height;
			this.grid = grid;
		}
	}
}
