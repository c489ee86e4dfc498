/*
 * Turns the fractional cell tables in LAYOUTS into LayoutTemplates for one photo count and page
 * size. create scales each cell's four sides to pixels and records its kind: an oval path, the
 * main index or a CellOption. Unless free mode is on, it asks addJoints to find the dividers on
 * each axis. addJoints writes each divider as its axis followed by cell indexes, with the cells
 * ending on it before those starting on it, which is the order LayoutAdjuster.init reads.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.layout;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Scales the layouts of one photo count to a page.
 */
public class LayoutFactory {
   static final int PLAIN = 0;
   static final int MAIN = 1;
   static final int OVAL = 2;
   static final int FIT = 3;
   /**
    * LAYOUTS[count - 1] holds the layouts for count photos; each cell is left, top, right, bottom
    * as parts of the page, then its kind: PLAIN, MAIN (the cell the others lie over), OVAL, or FIT
    * (built with scale mode 2 through a CellOption).
    */
   public static final float[][][][] LAYOUTS = {
         {
               {{0, 0, 1, 1, PLAIN}},
               {{0.05F, 0.05F, 0.95F, 0.95F, OVAL}}},
         {
               {{0, 0, 0.5F, 1, PLAIN}, {0.5F, 0, 1, 1, PLAIN}},
               {{0, 0, 1, 0.5F, PLAIN}, {0, 0.5F, 1, 1, PLAIN}},
               {{0, 0, 1, 1, MAIN}, {0.3F, 0.3F, 0.7F, 0.7F, FIT}}},
         {
               {{0, 0, 0.5F, 1, PLAIN}, {0.5F, 0, 1, 0.5F, PLAIN}, {0.5F, 0.5F, 1, 1, PLAIN}},
               {{0, 0, 1, 0.5F, PLAIN}, {0, 0.5F, 0.5F, 1, PLAIN}, {0.5F, 0.5F, 1, 1, PLAIN}},
               {{0, 0, 1F / 3, 1, PLAIN}, {1F / 3, 0, 2F / 3, 1, PLAIN}, {2F / 3, 0, 1, 1, PLAIN}}},
         {
               {{0, 0, 0.5F, 0.5F, PLAIN}, {0.5F, 0, 1, 0.5F, PLAIN}, {0, 0.5F, 0.5F, 1, PLAIN},
                     {0.5F, 0.5F, 1, 1, PLAIN}},
               {{0, 0, 0.6F, 1, PLAIN}, {0.6F, 0, 1, 1F / 3, PLAIN}, {0.6F, 1F / 3, 1, 2F / 3, PLAIN},
                     {0.6F, 2F / 3, 1, 1, PLAIN}},
               {{0, 0, 1, 1, MAIN}, {0.06F, 0.06F, 0.36F, 0.36F, PLAIN}, {0.64F, 0.06F, 0.94F, 0.36F, PLAIN},
                     {0.25F, 0.55F, 0.75F, 0.94F, OVAL}}}};

   public final List<LayoutTemplate> templates = new ArrayList<>();

   /**
    * Free mode places the same cells but gets no dividers.
    */
   public static LayoutFactory create(int count, int w, int h, boolean freeMode) {
      LayoutFactory factory = new LayoutFactory();
      // count must be 1 to 4; any other value falls outside LAYOUTS.
      for (float[][] layout : LAYOUTS[count - 1]) {
         LayoutTemplate template = new LayoutTemplate();
         for (int index = 0; index < layout.length; index++) {
            float[] cell = layout[index];
            // Example: the right cell of the first two-photo layout on a 1000 x 800 page gets left
            // 500, top 0, right 1000, bottom 800.
            float left = cell[0] * w;
            float top = cell[1] * h;
            float right = cell[2] * w;
            float bottom = cell[3] * h;
            template.cellPoints.add(new PointF[]{new PointF(left, top), new PointF(right, top),
                  new PointF(right, bottom), new PointF(left, bottom)});
            // Shapes stay null for every kind but OVAL, so cellShapes lines up with cellPoints by
            // index.
            Path shape = null;
            if (cell[4] == OVAL) {
               shape = new Path();
               shape.addOval(left, top, right, bottom, Path.Direction.CW);
            } else if (cell[4] == MAIN) {
               // A layout without a MAIN cell leaves mainIndex at -1.
               template.mainIndex = index;
            } else if (cell[4] == FIT) {
               template.options.add(new CellOption(index, 2));
            }
            template.cellShapes.add(shape);
         }
         if (!freeMode) {
            addJoints(template, layout, 0);
            addJoints(template, layout, 1);
         }
         factory.templates.add(template);
      }
      return factory;
   }

   /**
    * A divider stands at each inner edge value that some cell ends on and another starts on.
    */
   private static void addJoints(LayoutTemplate template, float[][] layout, int axis) {
      List<Float> done = new ArrayList<>();
      for (float[] edgeCell : layout) {
         float edge = edgeCell[axis + 2];
         // An edge at 1 is the page side, not a divider; done keeps an edge shared by several
         // cells from giving more than one joint.
         if (edge >= 1 || done.contains(edge)) {
            continue;
         }
         done.add(edge);
         List<Integer> before = new ArrayList<>();
         List<Integer> after = new ArrayList<>();
         for (int index = 0; index < layout.length; index++) {
            // The cell that supplied the edge always lands in before, so joint[1] always ends on
            // the divider. Exact equality works because the same literals, such as 1F / 3, give
            // the same float.
            if (layout[index][axis + 2] == edge) {
               before.add(index);
            } else if (layout[index][axis] == edge) {
               after.add(index);
            }
         }
         // Edges that no cell starts on, such as those of inset cells lying over a MAIN cell, give
         // no divider. Example: the four-photo grid gives {0, 0, 2, 1, 3} on axis 0 and {1, 0, 1,
         // 2, 3} on axis 1.
         if (!after.isEmpty()) {
            int[] joint = new int[1 + before.size() + after.size()];
            joint[0] = axis;
            before.addAll(after);
            for (int index = 0; index < before.size(); index++) {
               joint[index + 1] = before.get(index);
            }
            template.joints.add(joint);
         }
      }
   }
}
