/*
 * Applies each rotation step to the selected cell of the current layout and redraws; with no cell
 * selected the steps are ignored.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

/**
 * Rotates the selected cell with two fingers.
 */
class CellGestureHandler implements CellGestureListener {
   private final CollageView view;

   CellGestureHandler(CollageView view) {
      this.view = view;
   }

   @Override
   public void onRotate(float degrees) {
      if (view.selectedIndex >= 0) {
         ((CellGroup) view.cellGroups.get(view.currentLayout)).cells[view.selectedIndex].rotate(degrees);
         view.invalidate();
      }
   }
}
