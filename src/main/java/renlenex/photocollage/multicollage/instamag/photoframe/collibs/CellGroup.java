/*
 * Groups one layout's cells with its joints and the index of its main cell, which stays -1 until
 * it is set.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import java.util.List;

/**
 * The cells of one layout, one per photo, and the layout's dividers.
 */
class CellGroup {
   final Cell[] cells;
   List<int[]> joints;
   private int mainIndex = -1;

   CellGroup(Cell[] cells) {
      this.cells = cells;
   }

   int getMainIndex() {
      return mainIndex;
   }

   void setMainIndex(int mainIndex) {
      this.mainIndex = mainIndex;
   }
}
