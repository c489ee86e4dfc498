/*
 * Holds one text and its place: a fixed centre in view coordinates plus a translation matrix that
 * drags add to.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.mytxt;

import android.graphics.Matrix;

/**
 * A text over the collage: centred on (centerX, centerY) in view coordinates, then moved by the
 * matrix once it is dragged.
 */
public class TextData {
   public final String text;
   final float centerX;
   final float centerY;
   private final Matrix matrix = new Matrix();
   private boolean defaultPosition = true;

   public TextData(String text, float centerX, float centerY) {
      this.text = text;
      this.centerX = centerX;
      this.centerY = centerY;
   }

   public Matrix getMatrix() {
      return matrix;
   }

   public boolean isDefaultPosition() {
      return defaultPosition;
   }

   /**
    * Any call, even a zero move, clears defaultPosition; postTranslate adds onto earlier moves.
    */
   void moveBy(float dx, float dy) {
      matrix.postTranslate(dx, dy);
      defaultPosition = false;
   }
}
