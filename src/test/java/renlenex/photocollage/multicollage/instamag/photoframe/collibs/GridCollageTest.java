/*
 * Robolectric tests of the default grid mode of Act_collages, launched through Screen with
 * coloured photos. They cover the first layout, layout picking from panel_layouts, divider drags,
 * tap selection, moving and pinching a photo inside its cell, the size, space and corner seek
 * bars, the ratio toggle and the long-press pulse. A last test checks LayoutFactory's templates
 * directly. cell() reads cells from the current layout's CellGroup and is also used by
 * FreeModeTest. Pixel checks sample near a cell's corner because each test photo has a white disc
 * in its middle and a solid fill around it.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import renlenex.photocollage.multicollage.instamag.photoframe.R;
import renlenex.photocollage.multicollage.instamag.photoframe.layout.LayoutFactory;
import renlenex.photocollage.multicollage.instamag.photoframe.layout.LayoutTemplate;

@RunWith(RobolectricTestRunner.class)
public class GridCollageTest {
   /**
    * The index follows the current CellGroup's cells array; FreeModeTest shows this order changes
    * when a free cell is brought to the top.
    */
   static Cell cell(Act_collages activity, int index) {
      CollageView view = activity.collageView;
      return ((CellGroup) view.cellGroups.get(view.currentLayout)).cells[index];
   }

   /**
    * The colour shown a little inside the top left corner of the area.
    */
   static int colorNearCorner(Bitmap screen, RectF area) {
      // Sampling 12 px inward keeps the pixel inside the cell rather than on the space between
      // cells.
      return screen.getPixel((int) area.left + 12, (int) area.top + 12);
   }

   @Test
   public void startShowsThePickedPhotosInTheFirstLayout() throws Exception {
      Act_collages activity = Screen.start(3);
      CollageView view = activity.collageView;
      assertEquals(0, view.currentLayout);
      // The layouts for n photos are LAYOUTS[n - 1], so three photos use LAYOUTS[2].
      assertEquals(LayoutFactory.LAYOUTS[2].length, view.cellGroups.size());
      // The page starts square, with a spacing of 20 and a size progress of 10.
      assertEquals(1.0F, view.heightRatio / view.widthRatio, 0.0F);
      assertEquals(20.0F, view.spaceValue, 0.0F);
      assertEquals(10, view.sizeProgress);
      Bitmap screen = Screen.save(activity, "start");
      for (int index = 0; index < 3; index++) {
         assertSame(activity.photoBitmaps[index], cell(activity, index).getBitmap());
         // Each cell shows its own photo's fill colour, so the order of the photos is kept in the
         // layout.
         assertEquals(Screen.COLORS[index], colorNearCorner(screen, cell(activity, index).bounds));
      }
   }

   @Test
   public void pickingALayoutLaysTheSamePhotosOutInIt() throws Exception {
      Act_collages activity = Screen.start(2);
      GridView list = activity.findViewById(R.id.panel_layouts);
      Screen.draw(activity);
      // Picking item 1 switches both the view and the adapter's selection, and in that layout cell
      // 1 lies wholly below cell 0.
      list.performItemClick(list.getChildAt(1), 1, 1);
      assertEquals(1, activity.collageView.currentLayout);
      assertEquals(1, activity.layoutAdapter.selectedPosition);
      assertTrue(cell(activity, 1).bounds.top > cell(activity, 0).bounds.bottom);
      Bitmap screen = Screen.save(activity, "layouts");
      assertEquals(Screen.COLORS[1], colorNearCorner(screen, cell(activity, 1).bounds));
   }

   @Test
   public void draggingADividerResizesBothSidesDownToMinSize() throws Exception {
      Act_collages activity = Screen.start(2);
      CollageView view = activity.collageView;
      LayoutAdjuster adjuster = (LayoutAdjuster) view.layoutAdjusters.get(0);
      PointF handle = ((AdjustHandle) adjuster.handles.get(0)).position;
      // The handle position is in page units. The offsets move it onto the view and pageMatrix
      // maps it to screen pixels, where the touch must land.
      float[] at = {handle.x + view.offSetx, handle.y + view.offSety};
      view.pageMatrix.mapPoints(at);
      float left = cell(activity, 0).bounds.width();
      float right = cell(activity, 1).bounds.width();
      // A 40 px drag widens the left cell and narrows the right one by the same amount, within
      // half a pixel. After the up event no handle stays selected.
      Screen.drag(activity, at[0], at[1], at[0] + 40, at[1]);
      assertEquals(left + 40, cell(activity, 0).bounds.width(), 0.5F);
      assertEquals(right - 40, cell(activity, 1).bounds.width(), 0.5F);
      assertEquals(-1, adjuster.selectedHandle);
      Screen.save(activity, "divider");

      // Dragging to x = 0 goes past the limit, so the left cell's width, taken from its first two
      // points, stops at minSize.
      Screen.drag(activity, at[0] + 40, at[1], 0, at[1]);
      PointF[] points = cell(activity, 0).points;
      assertEquals(adjuster.minSize, points[1].x - points[0].x, 0.01F);
   }

   @Test
   public void aTapSelectsACellAndASecondTapDeselectsIt() throws Exception {
      Act_collages activity = Screen.start(2);
      RectF bounds = cell(activity, 1).bounds;
      // The first tap on cell 1 selects it and shows the cell menu; a second tap on it hides the
      // menu again.
      Screen.tap(activity, bounds.centerX(), bounds.centerY());
      assertEquals(1, activity.collageView.selectedIndex);
      assertEquals(View.VISIBLE, activity.cellMenu.getVisibility());
      Screen.save(activity, "select");
      Screen.tap(activity, bounds.centerX(), bounds.centerY());
      assertEquals(-1, activity.collageView.selectedIndex);
      assertEquals(View.INVISIBLE, activity.cellMenu.getVisibility());
   }

   @Test
   public void dragMovesAndPinchZoomsTheSelectedPhoto() throws Exception {
      Act_collages activity = Screen.start(2);
      Cell cell = cell(activity, 0);
      float x = cell.bounds.centerX();
      float y = cell.bounds.centerY();
      Screen.tap(activity, x, y);
      float[] center = cell.getCenter();
      // A drag from inside the selected cell moves its photo centre by exactly the drag offset on
      // both axes.
      Screen.drag(activity, x, y, x + 30, y + 20);
      assertEquals(center[0] + 30, cell.getCenter()[0], 0.01F);
      assertEquals(center[1] + 20, cell.getCenter()[1], 0.01F);

      float scale = cell.getScale();
      // The two fingers start 240 px apart and spread by 15 px each per step, ending 360 px apart,
      // which is a 1.5 times spread. The test only asserts more than 10% growth. The second
      // pointer is given by index 1 in the action's pointer-index bits.
      Screen.touch(activity, MotionEvent.ACTION_DOWN, x, y - 120);
      Screen.touch(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, x, y - 120, x, y + 120);
      for (int step = 1; step <= 4; step++) {
         Screen.touch(activity, MotionEvent.ACTION_MOVE, x, y - 120 - 15 * step, x, y + 120 + 15 * step);
      }
      Screen.touch(activity, MotionEvent.ACTION_POINTER_UP | 1 << 8, x, y - 180, x, y + 180);
      Screen.touch(activity, MotionEvent.ACTION_UP, x, y - 180);
      assertTrue(cell.getScale() > scale * 1.1F);
      Screen.save(activity, "move_zoom");
   }

   @Test
   public void seekBarsZoomSpaceAndRoundOnTheUsersChangesOnly() throws Exception {
      Act_collages activity = Screen.start(2);
      CollageView view = activity.collageView;
      // A progress set from code is ignored, and sizeProgress stays 10; only a touch on the bar
      // changes the view.
      activity.sizeSeekBar.setProgress(40);
      assertEquals(10, view.sizeProgress);
      // The adjust tab is opened and drawn so the seek bars have a width before slide computes a
      // touch position.
      activity.findViewById(R.id.tab_adjust).performClick();
      Screen.draw(activity);
      Screen.slide(activity.sizeSeekBar, 0.5F);
      // The page scale is 1 minus progress / 200, so a progress of 40 would give 0.8.
      assertEquals(1.0F - activity.sizeSeekBar.getProgress() / 200.0F, view.pageScale, 1e-4F);

      float width = cell(activity, 0).bounds.width();
      // The full space setting gives 60, and the wider gaps make cell 0 more than 5 px narrower.
      Screen.slide(activity.spaceSeekBar, 1.0F);
      assertEquals(60.0F, view.spaceValue, 0.0F);
      assertTrue(cell(activity, 0).bounds.width() < width - 5);

      Bitmap square = Screen.draw(activity);
      Screen.slide(activity.cornerSeekBar, 1.0F);
      assertEquals(100.0F, view.cornerRadius, 0.0F);
      // The sample is 4 px inside cell 0's top left corner, mapped to the screen. With square
      // corners it shows the photo colour. With radius 100 it shows -1, the ARGB int for opaque
      // white.
      float[] corner = {cell(activity, 0).bounds.left + 4, cell(activity, 0).bounds.top + 4};
      view.pageMatrix.mapPoints(corner);
      Bitmap round = Screen.save(activity, "seekbars");
      assertEquals(Screen.COLORS[0], square.getPixel((int) corner[0], (int) corner[1]));
      assertEquals(-1, round.getPixel((int) corner[0], (int) corner[1]));
   }

   @Test
   public void ratioToggleSwitchesToTheFirstPhotosRatioAndBack() throws Exception {
      // The first photo is 300 x 400, so it is taller than wide, and the toggle takes its ratio
      // from that photo.
      Act_collages activity = Screen.start(new int[][]{{300, 400}, {400, 300}}, Screen.COLORS[0], Screen.COLORS[1]);
      CollageView view = activity.collageView;
      activity.findViewById(R.id.btn_ratio).performClick();
      // 3:4 would be 1.333 high; the page is capped at 1.25
      assertEquals(0.9375F, view.widthRatio, 1e-4F);
      // 1.25 high with the photo's 3:4 shape gives 1.25 × 0.75 = 0.9375 wide. Switching the ratio
      // also sets the size bar to 0.
      assertEquals(1.25F, view.heightRatio, 1e-4F);
      assertEquals(0, activity.sizeSeekBar.getProgress());
      RectF right = cell(activity, 1).bounds;
      // The right edge of cell 1 lies at the page's left offset plus widthRatio times the screen
      // width, within 12 px of spacing.
      assertEquals(view.offSetx + activity.screenWidth * 0.9375F, right.right, 12.0F);
      Screen.save(activity, "ratio");
      // A second press returns to a square page and to the starting size progress of 10.
      activity.findViewById(R.id.btn_ratio).performClick();
      assertEquals(1.0F, view.widthRatio, 0.0F);
      assertEquals(1.0F, view.heightRatio, 0.0F);
      assertEquals(10, activity.sizeSeekBar.getProgress());
   }

   @Test
   public void longPressPulsesThePageAndPutsItBack() throws Exception {
      Act_collages activity = Screen.start(2);
      CollageView view = activity.collageView;
      Matrix zoom = new Matrix(view.pageMatrix);
      RectF bounds = cell(activity, 0).bounds;
      // The finger stays down and is never lifted, so only the long-press timer drives what
      // follows.
      Screen.touch(activity, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY());
      // the size rises by 2 a step from 10 to 40 at the midpoint, then falls back
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 150));
      assertEquals(12, view.sizeProgress);
      // 700 ms later the size has reached its peak of 40. The pulse is still running, and the page
      // matrix differs from the one saved at the start.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
      assertEquals(40, view.sizeProgress);
      assertTrue(view.pulsing);
      assertNotEquals(zoom, view.pageMatrix);
      // After the pulse ends, the page matrix, the seek bar and sizeProgress are all back to their
      // starting values.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
      assertFalse(view.pulsing);
      assertEquals(zoom, view.pageMatrix);
      assertEquals(10, activity.sizeSeekBar.getProgress());
      assertEquals(10, view.sizeProgress);
   }

   @Test
   public void everyLayoutHasOneCellPerPhotoInsideThePage() {
      // Each photo count from 1 up to the number of layout groups builds every template for a 500
      // x 400 page. Each template must have one cell per photo, with all its points inside the
      // page.
      for (int count = 1; count <= LayoutFactory.LAYOUTS.length; count++) {
         for (LayoutTemplate template : LayoutFactory.create(count, 500, 400, false).templates) {
            assertEquals(count, template.cellPoints.size());
            for (PointF[] points : template.cellPoints) {
               for (PointF point : points) {
                  assertTrue(point.x >= 0 && point.x <= 500 && point.y >= 0 && point.y <= 400);
               }
            }
         }
      }
   }
}
