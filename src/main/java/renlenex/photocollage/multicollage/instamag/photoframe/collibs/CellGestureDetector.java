/*
 * Turns two-finger movement into rotation steps: each event measures the angle of pointer 1 around
 * pointer 0, and a move during a rotation reports the change since the previous event.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.view.MotionEvent;

/**
 * Reports how far the line between the first two pointers turns from one move to the next.
 */
class CellGestureDetector {
   private final CellGestureListener listener;
   private float lastAngle;
   private boolean rotating;

   CellGestureDetector(CellGestureListener listener) {
      this.listener = listener;
   }

   boolean onTouchEvent(MotionEvent event) {
      // Fewer than two pointers ends the rotation.
      if (event.getPointerCount() < 2) {
         rotating = false;
         return false;
      }
      float angle = CollageUtils.angle(event.getX(1), event.getY(1), event.getX(0), event.getY(0));
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_POINTER_DOWN:
            rotating = true;
            break;
         case MotionEvent.ACTION_MOVE:
            if (rotating) {
               listener.onRotate(angle - lastAngle);
            }
            break;
         case MotionEvent.ACTION_POINTER_UP:
            rotating = false;
            break;
         default:
            break;
      }
      // Saved on every event, so a move from 10 to 25 degrees reports 15.
      lastAngle = angle;
      return rotating;
   }
}
