/*
 * Draws one stage label on the main menu with a progress bar to its right, and turns a release
 * into a menu action. Text and sizes come from the shared label maker on MainMenu. The bar is
 * drawn as flat-colour quads stretched from menu.quadTexCoords. Presses are recorded only while
 * disabled is false, and progress is read as a fraction of the bar width.
 */
package com.fenrelio.speedx;

import android.graphics.Paint;

import com.fenrelio.glu.spritetext.LabelMaker;

import javax.microedition.khronos.opengles.GL10;

/**
 * Label with a progress bar beside it. It starts disabled at progress 0, and while disabled it is
 * dimmed and shows menu.labelHint over the bar.
 */
final class MenuLabelItem extends MenuItem {

     public MenuLabelItem(MainMenu menu, GL10 glcontext, int stage, Paint paint)
     {
          // The label text comes from the string resource formatted with stage,
          // and is built once here.
          super(menu, menu.labelMaker.add(glcontext, menu.gameActivity.getResources().getString(R.string.stage_label, new Object[] {
               Integer.valueOf(stage)
          }), paint));
          // With progress at 0, only the bar background and outline show until progress is set.
          progress = 0.0F;
          this.menu = menu;
          stageNumber = stage;
          disabled = true;
     }

     @Override
     public final void drawLabel(GL10 gl, long tickCount, float centerX, float centerY, int width, int height, 
               float scaleFactor, float alphaFactor)
     {
          // Label and bar share a width: the smaller of width and 1.5 times height, less 20 scaled
          // units. For 800 by 480 at scale 1 that is min(800, 720) - 20 = 700.
          int labelMaxWidth = (int)(Math.min(width, height * 3 / 2) - 20F * scaleFactor);
          applyColor(gl, tickCount, alphaFactor);
          menu.labelMaker.draw(gl, centerX, centerY, scaleFactor, LabelMaker.Anchor.CENTER, labelId);
          float timeSincePressed = tickCount - pressTime;
          // This ratio runs from 0 to 1 over 350 ticks after pressTime. At 175 ticks it is 0.5,
          // giving the copy half alpha and twice the scale.
          float timeAmount = timeSincePressed / 350F;
          if(timeAmount < 1.0F)
          {
               // fading, growing copy of the label right after a press
               gl.glColor4f(1.0F, 1.0F, 1.0F, (1.0F - timeAmount) * alphaFactor);
               menu.labelMaker.drawScaled(gl, centerX, centerY, scaleFactor, scaleFactor * (timeAmount * 2.0F + 1.0F), LabelMaker.Anchor.CENTER, labelId);
          }
               // The bar starts 20 units past the label's right edge, measured from centerX. For a
               // label 200 wide at scale 1, it starts at 100 + 20 = 120.
               int progressX = (int)((menu.labelMaker.getWidth(labelId) / 2.0F + 20F) * scaleFactor);
               // The bar takes what is left of the shared width after the label, the 20-unit gap
               // and a 10-unit right margin: 700 - 230 = 470 in the example above.
               int barWidth = labelMaxWidth - (int)((menu.labelMaker.getWidth(labelId) + 20F + 10F) * scaleFactor);
               int progressWidth = (int)(progress * (float)barWidth);
               // The bar is about two thirds of the label height and is centred on centerY by the
               // translate below.
               int barHeight = (int)(0.66499996F * menu.labelMaker.getHeight(labelId));
               // Each rectangle is this unit quad scaled by glScalef; with texturing off, the
               // quads draw in the current colour.
               gl.glVertexPointer(3, GL10.GL_FIXED, 0, menu.quadTexCoords);
               gl.glDisable(GL10.GL_TEXTURE_2D);
               gl.glLineWidth(2.0F);
               // bar background, filled part and outline
               gl.glPushMatrix();
               gl.glTranslatef(progressX + centerX, centerY - barHeight / 2, 0.0F);
               gl.glScalef(barWidth, barHeight, 0.0F);
               gl.glColor4f(0.0F, 0.0F, 0.0F, 0.5F * alphaFactor);
               gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
               gl.glPopMatrix();
               gl.glPushMatrix();
               gl.glTranslatef(progressX + centerX, centerY - barHeight / 2, 0.0F);
               gl.glScalef(progressWidth, barHeight, 0.0F);
               gl.glColor4f(1.0F, 0.7F, 0.2F, 0.8F * alphaFactor);
               gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
               gl.glPopMatrix();
               gl.glPushMatrix();
               gl.glTranslatef(progressX + centerX, centerY - barHeight / 2, 0.0F);
               gl.glScalef(barWidth, barHeight, 0.0F);
               gl.glColor4f(0.8F, 0.8F, 0.8F, 1.0F * alphaFactor);
               gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
               gl.glPopMatrix();
               if(disabled)
               {
                    // The dimming quad starts at the label's left edge and spans labelMaxWidth, so
                    // it covers both label and bar.
                    int faderLeft = (int)(centerX - (menu.labelMaker.getWidth(labelId) * scaleFactor) / 2.0F);
                    int faderTop = (int)(centerY - (0.95F * menu.labelMaker.getHeight(labelId) / 2.0F - 2.0F) * scaleFactor);
                    int faderHeight = (int)((0.95F * menu.labelMaker.getHeight(labelId) - 3F) * scaleFactor);
                    gl.glPushMatrix();
                    gl.glTranslatef(faderLeft, faderTop, 0.0F);
                    gl.glScalef(labelMaxWidth, faderHeight, 0.0F);
                    gl.glColor4f(0.0F, 0.0F, 0.0F, 0.7F * alphaFactor);
                    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
                    gl.glPopMatrix();
                    // Texturing must be back on for the hint text, which is centred on the bar's
                    // middle.
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F * alphaFactor);
                    menu.labelMaker.draw(gl, (float)(barWidth / 2) + (progressX + centerX), centerY, scaleFactor, LabelMaker.Anchor.CENTER, menu.labelHint);
               }
               gl.glEnable(GL10.GL_TEXTURE_2D);
     }

     /**
      * While menu.pressing is set, press changes are only recorded. Otherwise a held press is
      * released and -stageNumber is reported to the listener.
      */
     @Override
     public final void onPressChanged(long tickCount, boolean pressed, MenuActionListener listener)
     {
          if(menu.pressing)
          {
               // Only a change of state counts, so repeated reports of the same state do nothing.
               if(this.pressed != pressed)
                    if(!disabled)
                    {
                         this.pressed = pressed;
                         if(pressed)
                         {
                              com.fenrelio.util.SoundManager.getInstance().play(R.raw.button, 0.8F, 0.8F);
                              // pressTime drives both the flash in drawLabel and the long-press
                              // check on release.
                              pressTime = tickCount;
                         } else
                         {
                              releaseTime = tickCount;
                         }
                    }
          } else
          if(this.pressed)
          {
               // pressed is cleared before the listener runs, so one held press yields one action.
               this.pressed = false;
               // long presses replay the click sound on release
               if(tickCount - pressTime > 750L)
                    com.fenrelio.util.SoundManager.getInstance().play(R.raw.button, 0.8F, 0.8F);
               // The stage number is sent negated; stage 3 reports -3.
               listener.onMenuAction(tickCount, -stageNumber);
               releaseTime = tickCount;
          }
     }

     private MainMenu menu;
     float progress;
     int stageNumber;
}
