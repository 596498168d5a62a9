/*
 * Menu item that draws its usual label, then overlays a textured image centred on the same point.
 * The image is tinted orange, with alpha following alphaFactor.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.GLUtil;

import javax.microedition.khronos.opengles.GL10;

final class TexturedMenuItem extends MenuItem
{

     public TexturedMenuItem(MainMenu menu, int labelId, int textureId)
     {
          super(menu, labelId);
          this.menu = menu;
          this.textureId = textureId;
     }

     @Override
     public final void drawLabel(GL10 gl, long tickCount, float centerX, float centerY, int width, int height, 
               float scaleFactor, float alphaFactor)
     {
          super.drawLabel(gl, tickCount, centerX, centerY, width, height, scaleFactor, alphaFactor);
          int prevId = menu.labelMaker.getTextureId();
          // The image is 128 by 64 scaled; at scaleFactor 1.5 it is 192 by 96, drawn from centerX
          // - 96 and centerY - 48.
          float imageWidth = 128F * scaleFactor;
          float imageHeight = 64F * scaleFactor;
          gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
          gl.glColor4f(1.0F, 0.7F, 0.2F, 0.8F * alphaFactor);
          GLUtil.drawQuad(gl, textureId, centerX - imageWidth / 2.0F, centerY - imageHeight / 2.0F, imageWidth, imageHeight);
          // restore the label texture
          gl.glBindTexture(GL10.GL_TEXTURE_2D, prevId);
     }

     private MainMenu menu;
     private int textureId;
}
