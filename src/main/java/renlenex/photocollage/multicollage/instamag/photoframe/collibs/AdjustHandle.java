/*
 * Holds one draggable divider handle: its centre, the direction the divider runs, and the corner
 * points on it and in the cells on each side, so that a drag can move them together.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * The handle in the middle of one divider, with the cell corners that lie on the divider and the
 * cells on each side of it.
 */
class AdjustHandle {
   final PointF position = new PointF();
   /**
    * 0 for a horizontal divider, infinite for a vertical one.
    */
   final float slope;
   boolean hidden;
   /**
    * 0 when the divider is a vertical line, 1 when it is horizontal.
    */
   final int axis;
   final List<PointF> linePoints = new ArrayList<>();
   final List<List<PointF>> before = new ArrayList<>();
   final List<List<PointF>> after = new ArrayList<>();

   AdjustHandle(int axis) {
      this.axis = axis;
      slope = axis == 0 ? Float.POSITIVE_INFINITY : 0.0F;
   }

   /**
    * A round hit test; a point exactly radius away counts as inside.
    */
   boolean contains(float x, float y, float radius) {
      return Math.hypot(x - position.x, y - position.y) <= radius;
   }
}
