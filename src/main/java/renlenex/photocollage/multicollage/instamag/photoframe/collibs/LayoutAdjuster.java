/*
 * Lets the user drag the straight dividers between the cells of one layout by shifting the corner
 * points of every cell that touches a divider. init turns each joint into an AdjustHandle holding
 * the cells on each side and the points lying on the line. moveHandle shifts those points along
 * one axis within limits, and updateLines places each handle at the middle of its line. The points
 * belong to cellPointLists, so a move changes the cells in place, and init must run before the
 * other two.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags the dividers of one layout. It moves the cells' own corner points, in page pixels.
 */
class LayoutAdjuster {
   /**
    * Raw list whose entries are cast to List<PointF>; the cell numbers in joints are positions in
    * it.
    */
   private final ArrayList cellPointLists;
   private final int width;
   private final int height;
   private final List<int[]> joints;
   /**
    * Smallest extent, in page pixels along the drag axis, that a cell on either side of a divider
    * may shrink to.
    */
   float minSize;
   boolean adjustable;
   ArrayList<AdjustHandle> handles = new ArrayList<>();
   /**
    * Index into handles of the divider being dragged; -1 means none, and moveHandle then does
    * nothing.
    */
   int selectedHandle = -1;

   LayoutAdjuster(ArrayList cellPointLists, int width, int height, List<int[]> joints) {
      this.cellPointLists = cellPointLists;
      this.width = width;
      this.height = height;
      this.joints = joints;
   }

   /**
    * Each joint names its axis, then the cells that end on the divider, then those that start on
    * it; so the divider lies at the first cell's far edge.
    */
   void init() {
      handles.clear();
      for (int[] joint : joints) {
         AdjustHandle handle = new AdjustHandle(joint[0]);
         // Joints list the cells ending on the divider first, so the first cell's largest
         // coordinate on the axis is the divider's position.
         float edge = edge((List<PointF>) cellPointLists.get(joint[1]), joint[0], true);
         for (int index = 1; index < joint.length; index++) {
            List<PointF> cell = (List<PointF>) cellPointLists.get(joint[index]);
            (edge(cell, joint[0], true) == edge ? handle.before : handle.after).add(cell);
            for (PointF point : cell) {
               // Every cell owns its own corner points, so the points of neighbouring cells at one
               // place are all collected and later move together.
               if (coordinate(point, joint[0]) == edge) {
                  handle.linePoints.add(point);
               }
            }
         }
         handles.add(handle);
      }
      adjustable = !handles.isEmpty();
      updateLines();
   }

   private static float coordinate(PointF point, int axis) {
      return axis == 0 ? point.x : point.y;
   }

   private static float edge(List<PointF> cell, int axis, boolean far) {
      float edge = coordinate(cell.get(0), axis);
      for (PointF point : cell) {
         edge = far ? Math.max(edge, coordinate(point, axis)) : Math.min(edge, coordinate(point, axis));
      }
      return edge;
   }

   /**
    * Moves the selected divider across itself, as far as the page and minSize on both sides let
    * it.
    */
   void moveHandle(float dx, float dy) {
      if (selectedHandle < 0) {
         return;
      }
      AdjustHandle handle = handles.get(selectedHandle);
      float line = coordinate(handle.linePoints.get(0), handle.axis);
      float move = handle.axis == 0 ? dx : dy;
      for (List<PointF> cell : handle.before) {
         // Example: divider at 540 on a 1080 wide page, cells 0..540 and 540..1080, minSize 100,
         // dx -500. This gives max(-500, 0 + 100 - 540) = -440; the after limit 1080 - 100 - 540 =
         // 440 and the page clamp leave it, so the line ends at 100.
         move = Math.max(move, edge(cell, handle.axis, false) + minSize - line);
      }
      for (List<PointF> cell : handle.after) {
         move = Math.min(move, edge(cell, handle.axis, true) - minSize - line);
      }
      move = Math.max(-line, Math.min(move, (handle.axis == 0 ? width : height) - line));
      // The handle's position is not moved here; updateLines recomputes it from the moved points.
      for (PointF point : handle.linePoints) {
         if (handle.axis == 0) {
            point.x += move;
         } else {
            point.y += move;
         }
      }
   }

   /**
    * Puts each handle in the middle of its divider.
    */
   void updateLines() {
      for (AdjustHandle handle : handles) {
         int along = 1 - handle.axis;
         float line = coordinate(handle.linePoints.get(0), handle.axis);
         float middle = (edge(handle.linePoints, along, false) + edge(handle.linePoints, along, true)) / 2.0F;
         handle.position.set(handle.axis == 0 ? line : middle, handle.axis == 0 ? middle : line);
      }
   }
}
