/*
 * Holds a sticker's placement: the bitmap area it draws, the box it is drawn into, and the matrix
 * that positions that box on screen.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.stiklibs;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Where a sticker stands: its bitmap's srcRect drawn into dstRect, placed by the matrix in view
 * coordinates.
 */
public class Sticker_view_sidata {
   private final Matrix matrix = new Matrix();
   public final Rect srcRect = new Rect();
   public final RectF dstRect = new RectF();

   public Matrix getMatrix() {
      return matrix;
   }
}
