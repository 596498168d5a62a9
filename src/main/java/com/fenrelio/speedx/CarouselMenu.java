package com.fenrelio.speedx;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;
import com.fenrelio.glu.spritetext.DigitSprites;
import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.glu.view.GLSurfaceView;
import com.fenrelio.util.SoundManager;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Vertical menu driven by touch and by keyboard moves. The input methods and draw() are
 * synchronized because they share the item flags.
 */
public final class CarouselMenu implements View.OnTouchListener {

    private TextLabel[] items;
    
    ValueListener listener;

    private GLSurfaceView surfaceView;

    private DigitSprites digitSprites;

    private String title;

    private int titleLabelId;

    private int line1LabelId;

    private boolean touching;

    private float touchX;

    private float touchY;

    private int line2LabelId;

    private boolean padded;

    private IntBuffer quadBuffer;

    private long lastTime;

    private int scoreLabelId;

    private int bestLabelId;

    /**
     * valueSet must not be empty, because draw() reads items[items.length - 1]. padded
     * adds 20 units, scaled by r, above and below the box.
     */
    @SuppressWarnings("boxing") public CarouselMenu(GLSurfaceView glView, String title, String[] valueSet,
                    ValueListener listener, boolean padded) {
        this.surfaceView = glView;
        this.title = title;
        this.listener = listener;

        items = new TextLabel[valueSet.length];
        this.padded = padded;
        for (int i = 0; i < valueSet.length; i++)
            items[i] = new TextLabel(this, i, valueSet[i]);

        // One quad of four vertices with three components each, which draw() reads as GL_FIXED.
        // The corners go in fan order around the -1..1 square, and the buffer is rewound so
        // reading starts at the first vertex.
        quadBuffer = GLUtil.createIntBuffer(4 * 3);
        new GLVector(-1.0f, -1.0f, 0.0f).put(quadBuffer);
        new GLVector(-1.0f, 1.0f, 0.0f).put(quadBuffer);
        new GLVector(1.0f, 1.0f, 0.0f).put(quadBuffer);
        new GLVector(1.0f, -1.0f, 0.0f).put(quadBuffer);
        ((Buffer) quadBuffer).position(0);
    }

    /**
     * Needs a current GL context and must run before draw(). The paint is reused, so each size
     * change applies to every label built after it: title 32 bold, items 22, hints and arrows 9.
     */
    public void loadLabels(GL10 gl, Context context, LabelMaker lm) {
        final Paint textPaint = new Paint();
        Typeface normalFont = Typeface.createFromAsset(context.getAssets(), "fonts/quer.ttf");

        textPaint.setTypeface(normalFont);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setSubpixelText(true);
        textPaint.setTextSize(32);
        textPaint.setColor(0xffffffff);

        titleLabelId = lm.add(gl, title, textPaint);

        textPaint.setTextSize(22);
        textPaint.setFakeBoldText(false);

        for (int i = 0; i < items.length; i++)
            items[i].buildTexture(gl, lm, textPaint);

        textPaint.setTextSize(9);
        scoreLabelId = lm.addInline(gl, context.getResources(), R.string.menu_score_label, textPaint);
        bestLabelId = lm.addInline(gl, context.getResources(), R.string.menu_best_label, textPaint);

        digitSprites = new DigitSprites(gl, lm, textPaint);
    }

    /**
     * Passing false disables the item. Keyboard moves skip disabled items and touch cannot press
     * them.
     */
    public void setItemEnabled(int index, boolean enabled) {
        items[index].disabled = !enabled;
    }

    /**
     * line1LabelId and line2LabelId hold the two numbers shown (a score and the best score);
     * a line2LabelId of zero or less hides the second hint row. This also clears the keyboard
     * selection.
     */
    public void resetItems(int line1LabelId, int line2LabelId) {
        this.line1LabelId = line1LabelId;
        this.line2LabelId = line2LabelId;
        for (int i = 0; i < items.length; i++) {
            items[i].disabled = false;
            items[i].selected = false;
        }
    }

    /**
     * Any action other than down or move ends the touch, and draw() then activates the item still
     * marked pressed. Returning true keeps the following events coming here.
     */
    @Override
    public synchronized boolean onTouch(View view, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        touching = event.getAction() == MotionEvent.ACTION_DOWN
                        || MotionEvent.ACTION_MOVE == event.getAction();
        return true;
    }

    /**
     * The keyboard selection is the item with selected set. The highest such index wins, and -1
     * means there is none.
     */
    private int findSelectedIndex() {
        for (int i = items.length - 1; i >= 0; i--)
            if (items[i].selected)
                return i;

        return -1;
    }

    /**
     * Steps backward from item, wrapping to the end and skipping hidden or disabled items.
     * Returns -1 after a full lap finds nothing. item must be a valid index.
     */
    private int findPreviousEnabled(int item) {
        final int start = item;
        while (items[item].hidden || items[item].disabled) {
            item--;
            if (item < 0)
                item = items.length - 1;

            if (item == start) {
                item = -1;
                break;
            }
        }

        return item;
    }

    /**
     * Mirror of findPreviousEnabled, stepping forward and wrapping to 0.
     */
    private int findNextEnabled(int item) {
        final int start = item;
        while (items[item].hidden || items[item].disabled) {
            item++;
            if (item > items.length - 1)
                item = 0;

            if (item == start) {
                item = -1;
                break;
            }
        }

        return item;
    }

    /**
     * Ignored during a touch. With no selection, previous starts from the last item and next from
     * the first.
     */
    private void moveSelection(boolean previous) {
        if (touching)
            return;

        int index = findSelectedIndex();
        if (-1 == index) {
            if (previous)
                index = findPreviousEnabled(items.length - 1);
            else
                index = findNextEnabled(0);
        } else {
            items[index].selected = false;
            items[index].releaseTime = lastTime;

            if (previous) {
                index--;
                if (index < 0)
                    index = items.length - 1;
                index = findPreviousEnabled(index);
            } else {
                index++;
                if (index > items.length - 1)
                    index = 0;

                index = findNextEnabled(index);
            }
        }

        // The click plays only when an item actually became selected.
        if (-1 != index) {
            items[index].selected = true;
            items[index].pressTime = lastTime;
            SoundManager.getInstance().play(R.raw.button, 0.8f, 0.8f);
        }
    }

    public synchronized void selectPrevious() {
        moveSelection(true);
    }

    public synchronized void selectNext() {
        moveSelection(false);
    }

    /**
     * The click is skipped if the item's pressTime is within 750 units of draw's t.
     */
    public synchronized void activateSelected() {
        if (touching)
            return;

        int index = findSelectedIndex();
        if (-1 == index)
            return;

        if ((lastTime - items[index].pressTime) > 750)
            SoundManager.getInstance().play(R.raw.button, 0.8f, 0.8f);

        surfaceView.queueEvent(items[index]);
    }

    public synchronized void draw(GL10 gl, LabelMaker lm, long t, int width, int height) {
        // Items with hidden set are neither drawn nor counted, so the box shrinks with them.
        int itemCount = items.length;
        for (int i = items.length - 1; i >= 0; i--)
            if (items[i].hidden)
                --itemCount;

        lastTime = t;

        // Scales a layout 320 high to the screen: height 480 gives r = 1.5.
        float r = height / 320f; // resolution related scaling

        // Pixel gap above and below the box, whose height is 0.3 plus 0.15 per item of the screen.
        // With 3 items at height 320: (1 - 0.75) * 160 = 40.
        int footerHeight = (int) ((1 - (0.3f + (0.15f * itemCount))) * height / 2.0f);
        int top = footerHeight - (int) (getPadding() * r);
        int bottom = footerHeight + (int) (getPadding() * r);

        // background
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        float bs = getPadding();
        gl.glTranslatef(0, 2 * bs * r / height, 0);

        gl.glScalef(0.8f, 0.3f + 0.15f * itemCount, 1);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(0, 0, 0, 0.6f);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, quadBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);

        // frame
        gl.glColor4f(1, 0.7f, 0.2f, 0.8f);
        gl.glLineWidth(3);
        // Drawn under the same matrix as the fill, so the frame traces its edges.
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);

        gl.glPopMatrix();

        lm.beginDrawing(gl, width, height);

        // title bar
        gl.glColor4f(1, 0.7f, 0.2f, 0.8f);
        // Y grows upward. The title centre sits half its height plus height / 30 below the top
        // gap.
        int currentY = (int) (height - top - (lm.getHeight(titleLabelId) * r / 2.0f
                        + (height / 30)));
        lm.draw(gl, width / 2, currentY, r, LabelMaker.Anchor.CENTER, titleLabelId);

        currentY -= lm.getHeight(titleLabelId) * r / 2.0f;

        // values hint
        gl.glColor4f(1, 1, 1, 1);
        drawRow(gl, lm, width, r, currentY, scoreLabelId, line1LabelId);

        currentY -= lm.getHeight(scoreLabelId) * r;

        if (line2LabelId > 0)
            drawRow(gl, lm, width, r, currentY, bestLabelId, line2LabelId);

        // menu items
        gl.glColor4f(1, 1, 1, 0.8f);

        // A touch clears the keyboard selection so only the finger drives the menu.
        if (touching) {
            for (int i = items.length - 1; i >= 0; i--)
                items[i].selected = false;
        }

        // Items stack upward from bottom, with the last item lowest and item 0 highest. The first
        // centre is half the last label's height plus height / 30 above bottom.
        int menuStartY = (int) (bottom
                + (lm.getHeight(items[items.length - 1].labelId) * r / 2.0f
                + (height / 30)));

        int itemId = items.length - 1;
        int pressedItem = -1;
        while (itemId >= 0) {
            final TextLabel text = items[itemId];
            if (!text.hidden) {
                if (touching) {
                    // top exceeds bottom because layout Y grows upward, so the touch Y is flipped
                    // with height - touchY.
                    RectF bounds = new RectF(width / 2
                                    - lm.getWidth(text.labelId) * r / 2.0f, menuStartY
                                    + lm.getHeight(text.labelId) * r / 2.0f, width / 2
                                    + lm.getWidth(text.labelId) * r / 2.0f, menuStartY
                                    - lm.getHeight(text.labelId) * r / 2.0f);

                    // Only the first frame of a press on a pressable item starts the fade and the
                    // click. pressedItem is recorded even for disabled items.
                    if (touchX >= bounds.left
                                    && touchX <= bounds.right
                                    && (height - touchY) <= bounds.top
                                    && (height - touchY) >= bounds.bottom) {
                        // item is touched
                        if (!text.pressed && !text.disabled) {
                            text.pressed = true;
                            text.pressTime = lastTime;
                            SoundManager.getInstance().play(R.raw.button, 0.8f, 0.8f);
                        }
                        pressedItem = itemId;
                    }
                } else {

                    // Release over an item activates it once, since the loop below clears pressed
                    // when nothing is under the finger.
                    if (text.pressed) {
                        if ((lastTime - items[itemId].pressTime) > 750)
                            SoundManager.getInstance().play(R.raw.button, 0.8f, 0.8f);

                        surfaceView.queueEvent(text);
                    }
                }

                menuStartY += 1.0f * r * lm.getHeight(text.labelId);
            }

            itemId--;
        }

        // release items that are no longer touched
        for (int i = items.length - 1; i >= 0; i--) {
            final TextLabel text = items[i];

            // Sliding off an item cancels its press.
            if (pressedItem != i && text.pressed) {
                text.pressed = false;
                text.releaseTime = lastTime;
            }
        }

        // items' alpha (fade), color

        menuStartY = (int) (bottom
                        + (lm.getHeight(items[items.length - 1].labelId) * r / 2.0f
                        + (height / 30)));

        for (int i = items.length - 1; i >= 0; i--) {
            final TextLabel text = items[i];
            if (text.hidden)
                continue;

            // Within 350 units of pressTime, an outline grows and fades. At 175 the factor is 0.5,
            // giving alpha 0.4 and scale 2; at 0 it is alpha 0.8 and scale 1.
            final int bounceScale = lastTime - text.pressTime < 350f ? 1 : 0;

            float scale = 1.0f;
            float linescale = 1.0f;
            if (bounceScale > 0) {
                float bounceFactor = ((lastTime - text.pressTime)) / 350.0f;
                linescale = (1 - bounceFactor) * 0.8f;
                scale = 1 + 2 * bounceFactor;
            }

            // Colours the plain label only; the outline below switches to white.
            text.applyColor(gl, lastTime);

            // original label
            lm.draw(gl, width / 2, menuStartY, r, LabelMaker.Anchor.CENTER, text.labelId);

            if (bounceScale > 0) {
                // outlined label
                gl.glColor4f(1, 1, 1, linescale);
                lm.drawScaled(gl, width / 2, menuStartY, r, r * scale, LabelMaker.Anchor.CENTER,
                                text.labelId);
            }

            menuStartY += 1.0f * r * lm.getHeight(text.labelId);
        }

        lm.endDrawing(gl);
    }

    /**
     * Centres hint, gap and number as one row. Width 480, number 100, gap 20 and hint 60
     * leave 300, so the hint starts at 150 and the number at 230.
     */
    private void drawRow(GL10 gl, LabelMaker lm, int width, float r, float currentY,
                    int leftLabel, int value) {
        float labelRightMargin = digitSprites.getWidth(value) * r;
        float gapWidth = digitSprites.getWidth(0) * r;
        float leftHintWidth = lm.getWidth(leftLabel) * r;
        float leftHintHeight = lm.getHeight(leftLabel) * r;
        float remainingWidth = width - labelRightMargin - gapWidth - leftHintWidth;
        float labelStartX = (remainingWidth) / 2.0f;

        lm.draw(gl, labelStartX + leftHintWidth / 2.0f, currentY - leftHintHeight / 2.0f, r,
                        LabelMaker.Anchor.CENTER, leftLabel);

        digitSprites.drawNumber(gl, labelStartX + (leftHintWidth + gapWidth), currentY
                        - leftHintHeight / 2.0f, r, LabelMaker.Anchor.CENTER_LEFT, value);
    }

    /**
     * Unscaled units; callers multiply by r.
     */
    private float getPadding() {
        return padded ? 20 : 0;
    }

}
