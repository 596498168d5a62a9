/*
 * Builds a tube mesh of 31 rings of 13 vertices (403 in all) that follows a PathCurve, and stores
 * the coordinates as 16.16 fixed-point ints scaled by 65536. Each ring gets its own frame: a
 * tangent from the curve, a normal carried forward by rotating the previous normal through the
 * bend between tangents, and a binormal from their cross product. build lays out every ring, and
 * shiftSegments drops rings from the front and appends fresh ones from the curve. After either,
 * vertexData is copied into vertexBuffer. Colors are edited in colorData and reach colorBuffer
 * only through uploadColors. drawTube sets the client pointers that drawCaps then reuses.
 */
package com.fenrelio.speedx.legacy;

import com.fenrelio.glu.GLUtils2;
import com.fenrelio.glu.GLVector;
import com.fenrelio.speedx.AxisRotator;
import com.fenrelio.speedx.BaseMesh;
import com.fenrelio.speedx.PathCurve;

import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class FixedTunnelMesh extends BaseMesh
{
   /**
    * Thirteen offsets spaced tubeSpread apart, running from +6 tubeSpread at index 0 down to -6
    * tubeSpread at index 12. buildRing uses them to lay a ring out flat along the binormal.
    */
   private static final float[] ringOffsets= new float[13];
   /**
    * Sine and cosine at steps of one twelfth of a full turn; entry 12 repeats entry 0, so the
    * thirteenth vertex closes the seam of each ring.
    */
   private static final float[] sinTable= new float[13];
   private static final float[] cosTable= new float[13];
   private static final float tubeSpread= (float)(2D * Math.sin(0.2617993877991494D));

   static
   {
      for (int i= 0; i <= 12; i++)
         {
            ringOffsets[i]= (-i + 6) * tubeSpread;
            sinTable[i]= (float)Math.sin(i * 2.0 * 3.141592653589793 / 12.0);
            cosTable[i]= (float)Math.cos(i * 2.0 * 3.141592653589793 / 12.0);
         }
   }
   private int sideIndex = 0;
   private int laneIndex = 0;
   private GLVector[] positions;
   private GLVector[] tangents;
   private GLVector[] normals;
   private GLVector[] binormals;
   private PathCurve pathCurve;
   private AxisRotator rotator;
   private IntBuffer vertexBuffer;
   private ShortBuffer quadIndices;
   private ShortBuffer capIndices;
   private GLVector offsetScratch;
   private GLVector crossScratch;
   private GLVector diffScratch;
   /**
    * Current vertex positions, three fixed-point ints per vertex. Ring y starts at y*39, so vertex
    * (y, x) is at (y*13+x)*3.
    */
   private int[] vertexData;
   private IntBuffer colorBuffer;
   private int[] colorData;
   private IntBuffer texCoordBuffer;
   /**
    * Holds the round-ring positions from buildRing, which can differ from vertexData when
    * sideIndex is 1. It is passed to the native morph along with vertexData.
    */
   private int[] morphBaseVertices;
   private GLVector scratchA;
   private GLVector scratchB;
   private GLVector scratchC;
   /**
    * Temporary slots that let shiftSegments rotate the frame vector objects through the arrays
    * without allocating new ones.
    */
   private GLVector[] savedPositions;
   private GLVector[] savedTangents;
   private GLVector[] savedNormals;
   private GLVector[] savedBinormals;

   public FixedTunnelMesh(Random random)
   {
      positions= new GLVector[31];
      tangents= new GLVector[31];
      normals= new GLVector[31];
      binormals= new GLVector[31];
      offsetScratch= new GLVector();
      crossScratch= new GLVector();
      diffScratch= new GLVector();
      scratchA= new GLVector();
      scratchB= new GLVector();
      scratchC= new GLVector();
      savedPositions= new GLVector[31];
      savedTangents= new GLVector[31];
      savedNormals= new GLVector[31];
      savedBinormals= new GLVector[31];
      rotator= new AxisRotator();
      pathCurve= new PathCurve(random, tubeSpread, false);
      // The tube needs 30 rows of 12 quads at 6 indices each, which is 2160 indices; the buffer is
      // sized for twice that.
      quadIndices= GLUtils2.newShortBuffer(180 * 6 * 2);
      capIndices= GLUtils2.newShortBuffer(180 * 2);
      vertexBuffer= GLUtils2.newIntBuffer(403 * 3);
      colorBuffer= GLUtils2.newOrderedIntBuffer(403, ByteOrder.BIG_ENDIAN);
      texCoordBuffer= GLUtils2.newIntBuffer(403 * 2);
      short[] tmpIndices= new short[180 * 6 * 2];
      int[] tmpTexCoords = new int[403 * 2];
      vertexData= new int[403 * 3];
      colorData= new int[403];
      morphBaseVertices = new int[403 * 3];
      int k= 0;
      // Each quad between ring y and ring y+1 at column x becomes two triangles. For y=1, x=2
      // (yi=13) they are 28,16,15 and 27,28,15.
      for (int y= 0; y < 30; y++)
         {
            int yi= y * 13;
            for (int x= 0; x < 12; x++)
               {
                  tmpIndices[(k++)]= ((short)(yi + x + 12 + 1 + 1));
                  tmpIndices[(k++)]= ((short)(yi + x + 1));
                  tmpIndices[(k++)]= ((short)(yi + x));
                  tmpIndices[(k++)]= ((short)(yi + x + 12 + 1));
                  tmpIndices[(k++)]= ((short)(yi + x + 12 + 1 + 1));
                  tmpIndices[(k++)]= ((short)(yi + x));
               }
            // Frame vectors for rings 0 to 29 are made here; ring 30 gets its vectors after the
            // loop.
            positions[y]= new GLVector();
            tangents[y]= new GLVector();
            normals[y]= new GLVector();
            binormals[y]= new GLVector();
         }
      ((Buffer) quadIndices).position(0);
      quadIndices.put(tmpIndices);
      // tmpIndices is reused for the caps: column 0 and then column 11 of every row, 60 quads
      // times 6, which gives the 360 indices copied below.
      k= 0;
      for (int y= 0; y < 30; y++) {
         int yi= y * 13;
         tmpIndices[(k++)]= ((short)(yi + 0 + 12 + 1 + 1));
         tmpIndices[(k++)]= ((short)(yi + 0 + 1));
         tmpIndices[(k++)]= ((short)(yi + 0));
         tmpIndices[(k++)]= ((short)(yi + 0 + 12 + 1));
         tmpIndices[(k++)]= ((short)(yi + 0 + 12 + 1 + 1));
         tmpIndices[(k++)]= ((short)(yi + 0));
      }
      for (int y= 0; y < 30; y++) {
         int yi= y * 13;
         tmpIndices[(k++)]= ((short)(yi + 11 + 12 + 1 + 1));
         tmpIndices[(k++)]= ((short)(yi + 11 + 1));
         tmpIndices[(k++)]= ((short)(yi + 11));
         tmpIndices[(k++)]= ((short)(yi + 11 + 12 + 1));
         tmpIndices[(k++)]= ((short)(yi + 11 + 12 + 1 + 1));
         tmpIndices[(k++)]= ((short)(yi + 11));
      }
      ((Buffer) capIndices).position(0);
      capIndices.put(tmpIndices, 0, 360);
      ((Buffer) capIndices).position(0);
      int tmpIndex= 0;
      positions[30]= new GLVector();
      tangents[30]= new GLVector();
      normals[30]= new GLVector();
      binormals[30]= new GLVector();
      // Texture coordinates alternate between 0 and 1 from ring to ring and column to column, so
      // each quad spans the whole texture once.
      for (int v= 0; v <= 30; v++)
         for (int u= 0; u <= 12; u++)
            {
               tmpTexCoords[(tmpIndex++)]= GLUtils2.toFixed((float)(v % 2));
               tmpTexCoords[(tmpIndex++)]= GLUtils2.toFixed((float)(u % 2));
            }
      ((Buffer) texCoordBuffer).position(0);
      texCoordBuffer.put(tmpTexCoords);
   }

   public final void build(int sideIndex, int laneIndex)
   {
      this.sideIndex= sideIndex;
      this.laneIndex= laneIndex;
      // The turn angle handed to the curve depends only on whether sideIndex is 1.
      float turnParameter= (1 == this.sideIndex) ? 0.6981317F : 1.3089969F;
      pathCurve.setTurnAngle(turnParameter);
      pathCurve.start(positions[0], tangents[0]);
      // Ring 0 always starts with an up normal; every later normal is derived from it.
      normals[0] = new GLVector(0.0F, 1.0F, 0.0F);
      for (int i= 0; i <= 30; i++) {
         if (i > 0)
         {
            pathCurve.next(positions[i], tangents[i]);
            crossScratch= GLVector.normalizedCross(tangents[(i - 1)], tangents[i], crossScratch);
            float cosA= GLVector.dot(tangents[(i - 1)], tangents[i]);
            // For nearly parallel tangents, the cross product gives no usable axis and acos is
            // close to zero, so the previous normal is copied instead of rotated.
            if (cosA >= 0.9999999F)
            {
               normals[i].x = normals[(i - 1)].x;
               normals[i].y = normals[(i - 1)].y;
               normals[i].z = normals[(i - 1)].z;
            }
            else
            {
               rotator.setAxisAngle(crossScratch, (float)Math.acos(cosA));
               rotator.rotate(normals[(i - 1)], normals[i]);
            }
         }
         // The binormal completes the frame that buildRing uses to place the ring's vertices.
         GLVector.normalizedCross(tangents[i], normals[i], binormals[i]);
         buildRing(i, this.sideIndex, this.laneIndex);
      }
      ((Buffer) vertexBuffer).position(0);
      vertexBuffer.put(vertexData);
   }

   public final int[] getVertexData()
   {
      return vertexData;
   }

   @Override
   public final int getSideIndex() {
      return sideIndex;
   }

   @Override
   public final int getLaneIndex() {
      return laneIndex;
   }

   public final void setLane(int lane) {
      // The previous laneIndex becomes sideIndex before the new lane is stored. Rings already
      // built are left as they are until build or shiftSegments runs again.
      sideIndex = laneIndex;
      laneIndex = lane;
      pathCurve.setTurnAngle(1 == sideIndex ? 0.6981317F : 1.3089969F);
   }

   /**
    * capIndices is not rewound here; drawCaps rewinds it itself.
    */
   public final void rewindBuffers() {
      ((Buffer) quadIndices).position(0);
      ((Buffer) vertexBuffer).position(0);
      ((Buffer) texCoordBuffer).position(0);
      ((Buffer) colorBuffer).position(0);
   }

   public final void drawTube(GL10 gl, boolean drawColor)
   {
      // The color array is enabled only on request; colorBuffer holds whatever the last
      // uploadColors wrote.
      if (drawColor)
      {
         gl.glEnableClientState(32886);
         gl.glColorPointer(4, 5121, 0, colorBuffer);
      }
      gl.glEnableClientState(32888);
      gl.glEnableClientState(32884);
      gl.glTexCoordPointer(2, 5132, 0, texCoordBuffer);
      gl.glVertexPointer(3, 5132, 0, vertexBuffer);
      // Draws 2160 indices, every quad of the 30 rows; the second half of the quadIndices buffer
      // is not read.
      gl.glDrawElements(4, 2160, 5123, quadIndices);
   }

   public final void drawCaps(GL10 gl)
   {
      ((Buffer) capIndices).position(0);
      // Issues no pointer calls of its own, so it relies on the vertex and texture pointers left
      // by a preceding drawTube.
      gl.glDrawElements(4, 360, 5123, capIndices);
   }

   public final void fillColor(int color)
   {
      Arrays.fill(colorData, color);
   }

   /**
    * Writes color to column cx of rings from through to, inclusive, at index y*13+cx.
    */
   public final void setColorRange(int from, int to, int cx, int color) {
      int[] buffer = colorData;
      for (int y=to; y >= from; y--)
         buffer[y * 13 + cx]= color;
   }

   public final void blendColorRange(int from, int to, int cx, int color, float t)
   {
      // At t of about 1 the colors are overwritten outright; at t of 0 or below nothing changes.
      if (t >= 0.9999999F)
         setColorRange(from, to, cx, color);
      else if (t > 0.0F) {
         int[] buffer= colorData;
         // Fixed weights out of 256. For t=0.25 they are 64 and 192, so a stored byte of 200 mixed
         // with a color byte of 0 becomes (200*192)>>8 = 150.
         int t256= (int)(256F * t);
         int n256= (int)(256F * (1F - t));
         int a= color >> 24 & 255;
         int r= color >> 16 & 255;
         int g= color >> 8 & 255;
         for (int y= to; y >= from; y--) {
            int yi= y * 13;
            int bgr= buffer[(yi + cx)] >> 8 & 255;
            int bgg= buffer[(yi + cx)] >> 16 & 255;
            int bgb= buffer[(yi + cx)] >> 24 & 255;
            // Each of the top three bytes of the stored entry is mixed with the matching top byte
            // of color. The low byte, the last of the four bytes in the big-endian buffer, is set
            // to 0xFF.
            buffer[(yi + cx)]= ((bgb * n256 + a * t256 >> 8 << 24) | (bgg * n256 + r * t256 >> 8 << 16) | (bgr * n256 + g * t256 >> 8 << 8) | 0xFF);
         }
      }
   }

   public final void fadeColorRow(int y, float t)
   {
      int[] buffer= colorData;
      // Scales the top three bytes of every entry in row y by n256/256: t=0 leaves them unchanged
      // (256*b>>8 = b) and t=1 drives them to zero. The low byte is set to 0xFF.
      int t256= (int)(256F * t);
      int n256= (int)(256F * (1F - t));
      int yi= y * 13;
      for (int x= 0; x <= 12; x++) {
         int bgr= buffer[(yi + x)] >> 8 & 255;
         int bgg= buffer[(yi + x)] >> 16 & 255;
         int bgb= buffer[(yi + x)] >> 24 & 255;
         buffer[(yi + x)]= ((bgb * n256 + t256 * 0 >> 8 << 24) | (bgg * n256 + t256 * 0 >> 8 << 16) | (bgr * n256 + t256 * 0 >> 8 << 8) | 0xFF);
      }
   }

   public final void uploadColors()
   {
      ((Buffer) colorBuffer).position(0);
      // The buffer is rewound after the put so the next draw reads from the first color.
      colorBuffer.put(colorData);
      ((Buffer) colorBuffer).position(0);
   }

   public final void morph(int amount)
   {
      // When sideIndex is 1 the amount is mirrored as 256 minus amount before being passed on; the
      // flip flag comes from laneIndex in that case and from sideIndex otherwise.
      int eased = (1 == sideIndex) ? 256 - amount : amount;
      //native function
      morphTubeNative(morphBaseVertices, vertexData, normals, tangents, eased, (1 == sideIndex) ? laneIndex == 0 : sideIndex == 0);
      ((Buffer) vertexBuffer).position(0);
      // vertexData is re-uploaded after the native call so the next drawTube uses the current
      // array.
      vertexBuffer.put(vertexData);
   }

   private native void morphTubeNative(int[] id, int[] vd, GLVector[] np, GLVector[] nt, int morph, boolean morphFlip);

   public final GLVector getPoint(int y, int x, GLVector out) {
      // The vertex read is number i+1, one past (y, x); for example, y=0 and x=0 return vertex 1.
      int i= y * 13 + x;
      out.x= GLUtils2.fromFixed(vertexData[((i + 1) * 3 + 0)]);
      out.y= GLUtils2.fromFixed(vertexData[((i + 1) * 3 + 1)]);
      out.z= GLUtils2.fromFixed(vertexData[((i + 1) * 3 + 2)]);
      return out;
   }

   /**
    * Both arguments are vertex numbers, turned into array offsets by multiplying by 3. The result
    * is the from vertex minus the to vertex, converted back to float.
    */
   public final GLVector getSegmentDirection(int fromIndex, int toIndex, GLVector out) {
      int[] a= vertexData;
      fromIndex *= 3;
      toIndex *= 3;
      out.x= GLUtils2.fromFixed(a[(fromIndex + 0)] - a[(toIndex + 0)]);
      out.y= GLUtils2.fromFixed(a[(fromIndex + 1)] - a[(toIndex + 1)]);
      out.z= GLUtils2.fromFixed(a[(fromIndex + 2)] - a[(toIndex + 2)]);
      return out;
   }

   public final void computeFrame(int y, float t, int x, float s, boolean isPlayer, GLVector outPos, GLVector outUp) {
      int i= y * 13 + x;
      int[] vd= vertexData;
      // tx runs from vertex i+1 back to vertex i along the ring, and ty runs from vertex i+1 to
      // vertex i+14 on the next ring.
      GLVector tx= getSegmentDirection(i, i + 1, crossScratch);
      GLVector ty= getSegmentDirection(i + 13 + 1, i + 1, diffScratch);
      if (outPos != null) {
         // The position starts at vertex i+1 and moves s along tx and t along ty.
         outPos.x= (GLUtils2.fromFixed(vd[(i * 3 + 3)]) + s * tx.x + t * ty.x);
         outPos.y= (GLUtils2.fromFixed(vd[(i * 3 + 4)]) + s * tx.y + t * ty.y);
         outPos.z= (GLUtils2.fromFixed(vd[(i * 3 + 5)]) + s * tx.z + t * ty.z);
      }
      GLVector.normalizedCross(tx, ty, outUp);
      // The face normal is blended with a neighboring face's normal: column (x+11)%12 with
      // fraction s-0.5 when s is at least 0.5, otherwise column (x+1)%12 with fraction s+0.5. For
      // non-player callers the blend is skipped at x=0 or x=11 on the matching side.
      if (s >= 0.5F) {
         if ((isPlayer) || (x != 0)) {
            int lx= y * 13 + ((x + 12 - 1) % 12);
            GLVector.lerp(outUp, GLVector.normalizedCross(getSegmentDirection(lx, lx + 1, crossScratch), getSegmentDirection(lx + 13 + 1, lx + 1, diffScratch), crossScratch), s - 0.5F, outUp);
            GLVector.normalize(outUp);
         }
      } else if ((isPlayer) || (x != 11)) {
         int lx= y * 13 + ((x + 1) % 12);
         GLVector.lerp(GLVector.normalizedCross(getSegmentDirection(lx, lx + 1, crossScratch), getSegmentDirection(lx + 13 + 1, lx + 1, diffScratch), crossScratch), outUp, s + 0.5F, outUp);
         GLVector.normalize(outUp);
      }
   }

   final void shiftSegments(int offset)
   {
      // For offset 5, toKeep is 26, and 26*39 = 1014 ints are moved down from index 195. Rings 26
      // to 30 are then rebuilt from the curve.
      int toRemove= offset;
      int toKeep= 31 - toRemove;
      int copyCount= toKeep * 3 * (12 + 1);
      if (copyCount > 0)
      {
         System.arraycopy(vertexData, toRemove * 3 * (12 + 1), vertexData, 0, copyCount);
         System.arraycopy(morphBaseVertices, toRemove * 3 * (12 + 1), morphBaseVertices, 0, copyCount);
         GLVector[] pos= positions;
         GLVector[] tan= tangents;
         GLVector[] nor= normals;
         GLVector[] bin= binormals;
         GLVector[] spos= savedPositions;
         GLVector[] stan= savedTangents;
         GLVector[] snor= savedNormals;
         GLVector[] sbin= savedBinormals;
         // The frame vector objects for the dropped rings are rotated to the tail rather than
         // copied, so those objects are reused for the new rings.
         for (int orig= 0; orig < toRemove; orig++) {
            spos[orig]= pos[orig];
            stan[orig]= tan[orig];
            snor[orig]= nor[orig];
            sbin[orig]= bin[orig];
         }
         System.arraycopy(pos, toRemove, pos, 0, toKeep);
         System.arraycopy(tan, toRemove, tan, 0, toKeep);
         System.arraycopy(nor, toRemove, nor, 0, toKeep);
         System.arraycopy(bin, toRemove, bin, 0, toKeep);
         for (int orig= 0; orig < toRemove; orig++) {
            int i= toKeep + orig;
            pos[i]= spos[orig];
            tan[i]= stan[orig];
            nor[i]= snor[orig];
            bin[i]= sbin[orig];
         }
      }
      // When offset is 31 or more, copyCount is not positive, and every ring from 1 to 30 is
      // rebuilt while ring 0 keeps its old frame and vertices.
      for (int i= Math.max(1, toKeep); i <= 30; i++) {
         pathCurve.next(positions[i], tangents[i]);
         offsetScratch= GLVector.normalizedCross(tangents[(i - 1)], tangents[i], offsetScratch);
         GLVector n= normals[i];
         float cosA= GLVector.dot(tangents[(i - 1)], tangents[i]);
         if (cosA >= 0.9999999F)
         {
            n.x= normals[(i - 1)].x;
            n.y= normals[(i - 1)].y;
            n.z= normals[(i - 1)].z;
         }
         else
         {
            rotator.setAxisAngle(offsetScratch, (float)Math.acos(cosA));
            rotator.rotate(normals[(i - 1)], n);
            float x= n.x;
            float y= n.y;
            float z= n.z;
            // Here the rotated normal is renormalized, so small rotation errors do not build up as
            // rings keep being appended.
            float invNorm= GLUtils2.invSqrt(x * x + y * y + z * z);
            n.x= (x * invNorm);
            n.y= (y * invNorm);
            n.z= (z * invNorm);
         }
         GLVector.normalizedCross(tangents[i], normals[i], binormals[i]);
         buildRing(i, sideIndex, laneIndex);
      }

      ((Buffer) vertexBuffer).position(0);
      vertexBuffer.put(vertexData);
   }

   private void buildRing(int y, int sideIndex, int laneIndex)
   {
      int[] vd= vertexData;
      int[] id= morphBaseVertices;


      GLVector p= positions[y];
      GLVector t= tangents[y];
      GLVector n= normals[y];
      GLVector b= binormals[y];
      float[] ro= ringOffsets;
      float[] si= sinTable;
      float[] co= cosTable;
      GLVector worldPos= offsetScratch;
      AxisRotator r= rotator;

      // Each ring occupies 13 vertices times 3 ints, so ring y starts at y*39. A float coordinate
      // of 1.5 is stored as 98304.
      int index = y * 3 * (12 + 1);
      float px= p.x;
      float py= p.y;
      float pz= p.z;
      float bx= b.x;
      float by= b.y;
      float bz= b.z;
      // For sideIndex 1, morphBaseVertices gets the round ring while vertexData gets a flat strip:
      // it starts one normal length below the center and steps ringOffsets along the binormal.
      if (1 == sideIndex)
      {
         boolean signFlag= laneIndex == 0;
         // laneIndex 0 keeps the normal and positive angles; any other lane negates both, which
         // mirrors the ring.
         GLVector up= signFlag ? n : GLVector.negate(n, diffScratch);
         float ox= px - n.x;
         float oy= py - n.y;
         float oz= pz - n.z;
         for (int x= 0; x <= 12; x++)
         {
            float ofs = ro[x];
            float angle= signFlag ? si[x] : -si[x];
            r.setAxisSinCos(t.x, t.y, t.z, angle, co[x]);
            // The up vector is rotated about the tangent by each table angle; at x=3, a quarter
            // turn, the sine is 1 and the cosine is 0.
            r.rotate(up, worldPos);
            id[index]= ((int)(65536.0F * (px + worldPos.x)));
            vd[index]= ((int)(65536.0F * (ox + ofs * bx)));
            index++;
            id[index]= ((int)(65536.0F * (py + worldPos.y)));
            vd[index]= ((int)(65536.0F * (oy + ofs * by)));
            index++;
            id[index]= ((int)(65536.0F * (pz + worldPos.z)));
            vd[index]= ((int)(65536.0F * (oz + ofs * bz)));
            index++;
         }
      }
      else
      {
         boolean signFlag;
         if (sideIndex == 0)
         {
            signFlag = true;
         }
         else
         {
            signFlag = false;
         }
         GLVector up= signFlag ? n : GLVector.negate(n, diffScratch);
         for (int x= 0; x <= 12; x++)
         {
            float angle= signFlag ? si[x] : -si[x];
            r.setAxisSinCos(t.x, t.y, t.z, angle, co[x]);
            r.rotate(up, worldPos);
            // In this case both arrays get the same round ring; signFlag is true only for
            // sideIndex 0.
            id[index]= vd[index]= ((int)(65536.0F * (px + worldPos.x)));
            index++;
            id[index]= vd[index]= ((int)(65536.0F * (py + worldPos.y)));
            index++;
            id[index]= vd[index]= ((int)(65536.0F * (pz + worldPos.z)));
            index++;
         }
      }
   }

}
