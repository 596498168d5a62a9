/*
 * Robolectric tests of LabelMaker. The first runs a real GLSurfaceView whose renderer builds two
 * labels on the GL thread, through a GL wrapper that copies every float array uploaded with
 * glBufferData. It then uses those copies to check where each label landed in the texture. The
 * second uses a GL proxy that only records the x arguments of glTranslatef and glScalef, so the
 * anchor arithmetic is checked without drawing.
 */
package com.fenrelio.glu.spritetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.PixelFormat;

import com.fenrelio.glu.view.GLSurfaceView;
import com.fenrelio.glu.view.Renderer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LabelMakerTest
{
	@Test
	public void eachLabelGetsItsOwnPlaceAndSizeInTheTexture() throws Exception
	{
		final List<float[]> arrays = Collections.synchronizedList(new ArrayList<float[]>());
		final LabelMaker labels = new LabelMaker();
		// Written on the GL thread; the test reads them only after frames.await(), which orders
		// those writes before the reads.
		final int[] ids = new int[2];
		final CountDownLatch frames = new CountDownLatch(3);
		// Labels are made and drawn on the view's GL thread, as the game's renderer does.
		Renderer renderer = new Renderer()
		{
			private GL10 gl;

			public void onSurfaceCreated(GL10 context)
			{
				// Kept in a field, so onDrawFrame draws through the same recording wrapper rather
				// than the raw context it is given.
				gl = recording(context, arrays);
				labels.initialize(gl);
				labels.beginAdding();
				Paint paint = new Paint();
				paint.setTextSize(24);
				ids[0] = labels.add(gl, "A", paint);
				ids[1] = labels.add(gl, "WIDE LABEL", paint);
				labels.endAdding(gl);
			}

			public void setScreenSize(GL10 context, int width, int height)
			{
			}

			public void onDrawFrame(GL10 context)
			{
				labels.beginDrawing(gl, 480, 320);
				labels.draw(gl, 240, 160, 1f, LabelMaker.Anchor.CENTER, ids[1]);
				labels.endDrawing(gl);
			}

			public void awaitFrameEnd()
			{
				frames.countDown();
			}

			public void pause()
			{
			}

			public void onResume()
			{
			}
		};
		GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
		view.setRenderer(renderer);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 480, 320);
		assertTrue(frames.await(20, TimeUnit.SECONDS));
		view.surfaceDestroyed(view.getHolder());

		// Each label uploaded its quad (4 x, y, z corners from bottom left) and then its texture
		// coordinates (4 s, t).
		assertEquals(4, arrays.size());
		// Each place is left, top, right, bottom in texture space. The s values come from the
		// first two corners, and the t values from the third corner and the bottom-left one. The
		// height checks need place[3] greater than place[1], so t grows downward.
		float[][] place = new float[2][];
		for (int i = 0; i < 2; i++)
		{
			float[] tex = arrays.get(2 * i + 1);
			place[i] = new float[] { tex[0], tex[5], tex[2], tex[1] };
		}
		assertTrue(place[1][2] - place[1][0] > 2 * (place[0][2] - place[0][0]));
		// Same texels per pixel in both labels and both directions: each place has its label's size.
		float texel = (place[0][2] - place[0][0]) / labels.getWidth(ids[0]);
		for (int i = 0; i < 2; i++)
		{
			assertEquals(texel, (place[i][2] - place[i][0]) / labels.getWidth(ids[i]), 1e-6f);
			assertEquals(texel, (place[i][3] - place[i][1]) / labels.getHeight(ids[i]), 1e-6f);
		}
		// The places do not overlap.
		assertTrue(place[0][2] <= place[1][0] || place[1][2] <= place[0][0]
			|| place[0][3] <= place[1][1] || place[1][3] <= place[0][1]);
	}

	@Test
	public void anchorsPlaceLabelsAndNumbers()
	{
		final List<Float> moves = new ArrayList<Float>();
		// Nothing is drawn: int results come back as 0 and all other results as null.
		GL10 gl = (GL10) Proxy.newProxyInstance(LabelMakerTest.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					// Only args[0] is kept, the x of each move and the x factor of each scale, so
					// moves alternates translate and scale for each draw.
					if (method.getName().equals("glTranslatef"))
						moves.add((Float) args[0]);
					if (method.getName().equals("glScalef"))
						moves.add((Float) args[0]);
					return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
				}
			});
		LabelMaker labels = new LabelMaker();
		labels.initialize(gl);
		labels.beginAdding();
		int id = labels.add(gl, "PLAY", new Paint());
		DigitSprites digits = new DigitSprites(gl, labels, new Paint());
		labels.endAdding(gl);
		float w = labels.getWidth(id);

		labels.beginDrawing(gl, 480, 320);
		labels.draw(gl, 100, 50, 2f, LabelMaker.Anchor.CENTER, id);
		labels.draw(gl, 100, 50, 2f, LabelMaker.Anchor.CENTER_LEFT, id);
		labels.draw(gl, 100, 50, 2f, LabelMaker.Anchor.CENTER_RIGHT, id);
		// A pressed item's copy: laid out at scale 1, drawn three times as large about its centre.
		labels.drawScaled(gl, 100, 50, 1f, 3f, LabelMaker.Anchor.CENTER_LEFT, id);
		labels.endDrawing(gl);
		// At x 100 and scale 2 the drawn width is 2w, so CENTER starts at 100 minus w, CENTER_LEFT
		// at 100 and CENTER_RIGHT at 100 minus 2w. drawScaled lays out at scale 1 with its left at
		// 100, so its centre is 100 plus w/2; three times the width about that centre starts at
		// 100 plus w/2 minus 1.5w.
		assertEquals(Arrays.asList(100 - w, 2f, 100f, 2f, 100 - 2 * w, 2f, 100 + w / 2 - 1.5f * w, 3f), moves);

		// A score right-aligned on x: its last digit ends there.
		moves.clear();
		digits.drawNumber(gl, 300, 20, 1f, LabelMaker.Anchor.CENTER_RIGHT, 42);
		// With a translate then a scale per digit, index 0 is where the 4 starts and index 2 is
		// where the 2 starts.
		assertEquals(300f, moves.get(2) + digits.getWidth(2), 1e-4f);
		assertEquals(300f - digits.getWidth(42), moves.get(0), 1e-4f);
	}

	/** The context's GL, keeping a copy of each float array uploaded into a buffer object. */
	private static GL10 recording(final GL10 gl, final List<float[]> arrays)
	{
		return (GL10) Proxy.newProxyInstance(LabelMakerTest.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
				{
					if (method.getName().equals("glBufferData") && args[2] instanceof FloatBuffer)
					{
						// A duplicate has its own position, so rewinding and reading it leave the
						// caller's buffer as it was before the real upload.
						FloatBuffer data = ((FloatBuffer) args[2]).duplicate();
						data.rewind();
						float[] copy = new float[data.remaining()];
						data.get(copy);
						arrays.add(copy);
					}
					return method.invoke(gl, args);
				}
			});
	}
}
