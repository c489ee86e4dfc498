/*
 * Robolectric tests of the collage screen's free arrangement mode. Each test launches Act_collages
 * through Screen with coloured 400 x 300 photos and turns free mode on with the btn_free button.
 * It then drives selection, dragging, handle turns and pinches with touch events sent to the
 * window. Cells are read back through GridCollageTest.cell, and the assertions check cell
 * matrices, the view's selection and snapping state, and pixels of drawn screens. Points such as
 * (400, 300) and (0, 0) are corners in the photo's own coordinates, which cell.matrix maps to the
 * screen to find the handle and the button.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renlenex.photocollage.multicollage.instamag.photoframe.R;

@RunWith(RobolectricTestRunner.class)
public class FreeModeTest {
   /**
    * The click replaces the collage view, so the screen is drawn once more to lay out the new view
    * before any test computes positions or sends touches.
    */
   static Act_collages startFree(int photos) throws Exception {
      Act_collages activity = Screen.start(photos);
      CellMenuTest.click(activity, R.id.btn_free);
      Screen.draw(activity);
      return activity;
   }

   /**
    * getCenter is in the same screen coordinates that Screen.tap takes, so the touch lands on the
    * cell's middle.
    */
   static void tapCenter(Act_collages activity, Cell cell) {
      float[] center = cell.getCenter();
      Screen.tap(activity, center[0], center[1]);
   }

   /**
    * Drags the selected cell's transform handle to the point turned by degrees about the cell's
    * centre, at factor times its distance.
    */
   static void turnHandle(Act_collages activity, Cell cell, float degrees, float factor, boolean release) {
      // The centre is read once before the gesture, so every step turns and scales about where the
      // cell started. The gesture begins at the handle's screen position. The rotation and the
      // scale both grow linearly over ten MOVE events. For example, degrees 30 and factor 1.5 at
      // step 5 give a 15 degree turn and a scale of 1.25. With release false the finger stays
      // down, so a test can inspect mid-gesture state.
      float[] center = cell.getCenter();
      float[] handle = {400, 300};
      cell.matrix.mapPoints(handle);
      Screen.touch(activity, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
      for (int step = 1; step <= 10; step++) {
         float[] point = handle.clone();
         Matrix part = new Matrix();
         part.setRotate(degrees * step / 10, center[0], center[1]);
         float scale = 1 + (factor - 1) * step / 10;
         part.postScale(scale, scale, center[0], center[1]);
         part.mapPoints(point);
         Screen.touch(activity, MotionEvent.ACTION_MOVE, point[0], point[1]);
      }
      if (release) {
         Screen.touch(activity, MotionEvent.ACTION_UP, 0, 0);
      }
   }

   /**
    * The old view is kept so the test can show that the toggle builds a new CollageView.
    * assertSame then shows that the photo bitmaps are carried across unchanged.
    */
   @Test
   public void theToggleRebuildsTheSamePhotosFreeAndBack() throws Exception {
      Act_collages activity = Screen.start(2);
      CollageView grid = activity.collageView;
      CellMenuTest.click(activity, R.id.btn_free);
      assertTrue(activity.freeMode);
      assertNotSame(grid, activity.collageView);
      assertSame(activity.photoBitmaps[1], GridCollageTest.cell(activity, 1).getBitmap());
      Screen.save(activity, "free");
      CellMenuTest.click(activity, R.id.btn_free);
      assertFalse(activity.freeMode);
      // After toggling back, the first layout adjuster is adjustable again, which shows that grid
      // mode was rebuilt.
      assertTrue(((LayoutAdjuster) activity.collageView.layoutAdjusters.get(0)).adjustable);
   }

   @Test
   public void theSelectedCellShowsItsHandleAndButton() throws Exception {
      Act_collages activity = startFree(2);
      Cell cell = GridCollageTest.cell(activity, 0);
      tapCenter(activity, cell);
      // The first pair is the photo's far corner, where the transform handle is drawn. The second
      // pair is the near corner, and the button is sampled 12 px to its right.
      float[] corners = {400, 300, 0, 0};
      cell.matrix.mapPoints(corners);
      Bitmap screen = Screen.save(activity, "free_selected");
      assertEquals(0xFF2979FF, screen.getPixel((int) corners[0], (int) corners[1]));
      assertEquals(0xFFE53935, screen.getPixel((int) corners[2] + 12, (int) corners[3]));
   }

   @Test
   public void aTapSelectsTheTopmostCellAndBringsItToTheTop() throws Exception {
      Act_collages activity = startFree(2);
      GridView list = activity.findViewById(R.id.panel_layouts);
      Screen.draw(activity);
      // Layout 2 for two photos overlaps its cells: the centre of cell 0 also lies inside cell 1,
      // which is drawn on top, so the first tap selects index 1.
      list.performItemClick(list.getChildAt(2), 2, 2);
      CollageView view = activity.collageView;
      Bitmap main = activity.photoBitmaps[0];
      Bitmap inset = activity.photoBitmaps[1];
      float[] center = GridCollageTest.cell(activity, 0).getCenter();
      Screen.tap(activity, center[0], center[1]);
      assertEquals(1, view.selectedIndex);
      // A second tap on the selected cell clears the selection to -1.
      Screen.tap(activity, center[0], center[1]);
      assertEquals(-1, view.selectedIndex);

      // 150 px to the left only cell 0 is hit. Selecting it brings it to the top, so both the
      // cells and photoBitmaps swap order and index 1 now holds the main photo.
      Screen.tap(activity, center[0] - 150, center[1]);
      assertEquals(1, view.selectedIndex);
      assertSame(main, activity.photoBitmaps[1]);
      assertSame(inset, activity.photoBitmaps[0]);
      assertSame(main, GridCollageTest.cell(activity, 1).getBitmap());
      // 170 px above the centre no cell is hit, and the selection is cleared.
      Screen.tap(activity, center[0], center[1] - 170);
      assertEquals(-1, view.selectedIndex);
   }

   @Test
   public void dragMovesTheHandleTurnsAndScalesTwoFingersRotate() throws Exception {
      Act_collages activity = startFree(2);
      CollageView view = activity.collageView;
      Cell cell = GridCollageTest.cell(activity, 0);
      tapCenter(activity, cell);
      float[] center = cell.getCenter();
      // Dragging the selected cell from its middle moves its centre by exactly the drag offset.
      Screen.drag(activity, center[0], center[1], center[0] + 20, center[1] + 10);
      assertEquals(center[0] + 20, cell.getCenter()[0], 0.01F);

      float scale = cell.getScale();
      // The assertion expects the view rotation with the opposite sign to the degrees passed to
      // Matrix.setRotate, so a 30 degree handle turn reads as -30.
      turnHandle(activity, cell, 30, 1.5F, true);
      assertEquals(-30, view.getViewRotation(cell.matrix), 1.0F);
      assertEquals(scale * 1.5F, cell.getScale(), scale * 0.02F);

      center = cell.getCenter();
      // The second pointer, at index 1 in the action's pointer-index bits, starts 100 px right of
      // the first and moves to (+94, +34). That point is about 99.96 px away, so the scale barely
      // changes. Its angle is atan(34 / 94), about 19.9 degrees, which takes the rotation from -30
      // to about -50.
      Screen.touch(activity, MotionEvent.ACTION_DOWN, center[0], center[1]);
      Screen.touch(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, center[0], center[1], center[0] + 100, center[1]);
      Screen.touch(activity, MotionEvent.ACTION_MOVE, center[0], center[1], center[0] + 94, center[1] + 34);
      Screen.touch(activity, MotionEvent.ACTION_POINTER_UP | 1 << 8, center[0], center[1], center[0] + 94, center[1] + 34);
      Screen.touch(activity, MotionEvent.ACTION_UP, center[0], center[1]);
      assertEquals(-50, view.getViewRotation(cell.matrix), 1.0F);
      Screen.save(activity, "free_turned");
   }

   @Test
   public void rotationSnapsToRightAnglesAndSmallCellsOnlyGrow() throws Exception {
      Act_collages activity = startFree(1);
      CollageView view = activity.collageView;
      Cell cell = GridCollageTest.cell(activity, 0);
      // The cell is shrunk first so that the later pinch starts from a known smaller scale.
      cell.scale(0.6F, 0.6F);
      tapCenter(activity, cell);
      // A 3 degree turn is held at exactly 0 while the finger is down, and the handle is drawn in
      // its snapped colour.
      turnHandle(activity, cell, 3, 1.2F, false);
      assertEquals(0, view.getViewRotation(cell.matrix), 0.0F);
      assertTrue(view.snapped);
      float[] handle = {400, 300};
      cell.matrix.mapPoints(handle);
      assertEquals(0xFF00C853, Screen.draw(activity).getPixel((int) handle[0], (int) handle[1]));
      Screen.touch(activity, MotionEvent.ACTION_UP, 0, 0);

      // 87 degrees from 0 snaps to a full right angle, which reads as -90. Another 10 degrees ends
      // at -100 exactly, because it is too far from a right angle to snap.
      turnHandle(activity, cell, 87, 1, true);
      assertEquals(-90, view.getViewRotation(cell.matrix), 0.0F);
      turnHandle(activity, cell, 10, 1, true);
      assertEquals(-100, view.getViewRotation(cell.matrix), 0.0F);

      // from 0.12 a pinch-in stops once the cell is below scal_limit; then it only grows
      float start = 0.12F / cell.getScale();
      // The factor is chosen so that the absolute scale becomes 0.12, whatever the earlier turns
      // left it at.
      cell.scale(start, start);
      // Halving from 0.12 would reach 0.06. The asserted result stays above 0.09 but below
      // scal_limit, so shrinking stopped part way.
      turnHandle(activity, cell, 0, 0.5F, true);
      assertTrue(cell.getScale() < view.scal_limit && cell.getScale() > 0.09F);
      float small = cell.getScale();
      tapCenter(activity, cell);
      // Doubling from below scal_limit succeeds within 5%, so a cell below the limit can still
      // grow.
      turnHandle(activity, cell, 0, 2, true);
      assertEquals(small * 2, cell.getScale(), small * 0.05F);
   }

   @Test
   public void theCellButtonRemovesThePhotoAndTheOthersStay() throws Exception {
      Act_collages activity = startFree(3);
      Cell kept = GridCollageTest.cell(activity, 2);
      // The cell is moved so that its matrix differs from the layout's start, and a copy is kept
      // to show that removing another photo leaves it untouched.
      kept.translate(-30, 40);
      Matrix transform = new Matrix(kept.matrix);
      Bitmap keptPhoto = kept.getBitmap();
      Cell cell = GridCollageTest.cell(activity, 0);
      tapCenter(activity, cell);
      // the tap brought it to the top
      cell = GridCollageTest.cell(activity, 2);
      // The button sits at the photo's (0, 0) corner, and the tap lands 3 px inside it.
      float[] button = {0, 0};
      cell.matrix.mapPoints(button);
      Screen.tap(activity, button[0] + 3, button[1] + 3);
      // The tapped photo was moved to index 2, so the order is the old 1, old 2, old 0. Removing
      // index 2 leaves the kept photo at index 1 with the same matrix.
      assertEquals(2, activity.photoBitmaps.length);
      assertSame(keptPhoto, GridCollageTest.cell(activity, 1).getBitmap());
      assertEquals(transform, GridCollageTest.cell(activity, 1).matrix);
   }

   @Test
   public void hitTestsFollowTheRotatedCell() throws Exception {
      Cell cell = GridCollageTest.cell(startFree(2), 0);
      float[] center = cell.getCenter();
      // The points are the middle of the right edge, the handle corner and the button corner,
      // mapped before the turn.
      float[] points = {399, 150, 400, 300, 0, 0};
      cell.matrix.mapPoints(points);
      // A 400 x 300 photo turned by 90 degrees no longer reaches the old right edge, and its
      // handle and button move with it.
      cell.rotate(90);
      assertTrue(cell.containsPoint(center[0], center[1]));
      assertFalse(cell.containsPoint(points[0], points[1]));
      assertFalse(cell.isOnTransformHandle(points[2], points[3]));
      assertFalse(cell.isOnCellButton(points[4], points[5]));
      // The same features read through the turned matrix: (0, 150) is the middle of the left edge,
      // so one pixel inward on either axis lies inside the cell whichever way the turn went.
      float[] turned = {0, 150, 400, 300, 0, 0};
      cell.matrix.mapPoints(turned);
      assertTrue(cell.containsPoint(turned[0] + 1, turned[1]) || cell.containsPoint(turned[0], turned[1] + 1));
      assertTrue(cell.isOnTransformHandle(turned[2], turned[3]));
      assertTrue(cell.isOnCellButton(turned[4], turned[5]));
   }
}
