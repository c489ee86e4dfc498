/*
 * Holds one page-sized layout that LayoutFactory fills: the cells' corner points, options and
 * dividers, the index of the cell the others lie over, and an outline path per cell.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.layout;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * One layout scaled to a page: the corners of each cell in page pixels (top left, top right,
 * bottom right, bottom left) and what else its cells are built with.
 */
public class LayoutTemplate {
   public final List<PointF[]> cellPoints = new ArrayList<>();
   public final List<CellOption> options = new ArrayList<>();
   /**
    * One entry per divider: its axis (0 a vertical line, 1 a horizontal line) followed by the
    * cells that have an edge on it.
    */
   public final List<int[]> joints = new ArrayList<>();
   /**
    * -1 when no cell is the main one.
    */
   int mainIndex = -1;
   /**
    * One entry per cell, null unless the cell is an oval.
    */
   final List<Path> cellShapes = new ArrayList<>();

   public int getMainIndex() {
      return mainIndex;
   }

   /**
    * The page outline; every layout here has a plain page.
    */
   public Path getShape() {
      return null;
   }

   public Path getCellShape(int index) {
      return cellShapes.get(index);
   }
}
