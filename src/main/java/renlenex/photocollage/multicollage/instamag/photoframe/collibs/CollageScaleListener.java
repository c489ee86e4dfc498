/*
 * Multiplies the selected cell's scale by each pinch step around the photo centre, then redraws.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.view.ScaleGestureDetector;

/**
 * A pinch scales the selected cell's photo in grid mode, the whole cell in free mode.
 */
class CollageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
   private final CollageView view;

   CollageScaleListener(CollageView view) {
      this.view = view;
   }

   @Override
   public boolean onScale(ScaleGestureDetector detector) {
      if (view.selectedIndex >= 0) {
         // Each factor is relative to the last step, so 1.05 twice gives 1.1025.
         float factor = detector.getScaleFactor();
         ((CellGroup) view.cellGroups.get(view.currentLayout)).cells[view.selectedIndex].scale(factor, factor);
         view.invalidate();
      }
      // Returning true lets the detector measure the next step from the current span.
      return true;
   }
}
