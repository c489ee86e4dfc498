/*
 * Pairs a cell's index with the scale mode value it is built with; LayoutFactory uses 2 for FIT
 * cells.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.layout;

/**
 * Builds the cell at cellIndex with the scale mode value instead of the default.
 */
public class CellOption {
   public final int cellIndex;
   public final int value;

   public CellOption(int cellIndex, int value) {
      this.cellIndex = cellIndex;
      this.value = value;
   }
}
