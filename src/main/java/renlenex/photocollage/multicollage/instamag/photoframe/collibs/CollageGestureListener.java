/*
 * Passes single taps to CollageView.selectCell with their coordinates, and long presses to
 * startLongPress.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap selects or deselects a cell; a long press starts the size pulse.
 */
class CollageGestureListener extends GestureDetector.SimpleOnGestureListener {
   private final CollageView view;

   CollageGestureListener(CollageView view) {
      this.view = view;
   }

   @Override
   public boolean onSingleTapUp(MotionEvent event) {
      // The last argument is always true here; returning true marks the tap as handled.
      view.selectCell(event.getX(), event.getY(), true);
      return true;
   }

   @Override
   public void onLongPress(MotionEvent event) {
      view.startLongPress();
   }
}
