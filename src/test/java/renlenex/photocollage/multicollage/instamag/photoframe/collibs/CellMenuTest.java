/*
 * Robolectric tests for the actions on a selected cell: swap, fit and fill, crop, delete and the
 * filter screen. tapCell and click drive the activity. runFilterScreen runs the started Gpuefct
 * with the started intent and returns its result, so the tests cover both screens and the static
 * photo hand-off between them.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.collage.editor.library.Effect_parameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import renlenex.photocollage.multicollage.instamag.photoframe.R;
import renlenex.photocollage.multicollage.instamag.photoframe.gpugilter.Gpuefct;
import renlenex.photocollage.multicollage.instamag.photoframe.layout.LayoutFactory;

@RunWith(RobolectricTestRunner.class)
public class CellMenuTest {
   static void tapCell(Act_collages activity, int index) {
      RectF bounds = GridCollageTest.cell(activity, index).bounds;
      // Taps on the cell's centre line, three quarters of the way down.
      Screen.tap(activity, bounds.centerX(), bounds.centerY() + bounds.height() / 4);
   }

   static void click(Activity activity, int id) {
      // performClick runs the click listener directly, with no touch event.
      activity.findViewById(id).performClick();
   }

   @Test
   public void swapExchangesTwoPhotosWithTheirEffectsInEveryLayout() throws Exception {
      Act_collages activity = Screen.start(2);
      Bitmap first = activity.photoBitmaps[0];
      Bitmap second = activity.photoBitmaps[1];
      Effect_parameter effect = new Effect_parameter(1);
      activity.effectParams[0] = effect;
      tapCell(activity, 0);
      click(activity, R.id.btn_swap);
      assertEquals(View.VISIBLE, activity.swapHintView.getVisibility());
      // Tapping the first chosen cell again exchanges nothing.
      tapCell(activity, 0);
      assertSame(first, GridCollageTest.cell(activity, 0).getBitmap());

      tapCell(activity, 1);
      assertFalse(activity.swapMode);
      assertEquals(View.INVISIBLE, activity.swapHintView.getVisibility());
      // The exchange reaches every layout's cell group, not only the one shown.
      for (Object group : activity.collageView.cellGroups) {
         assertSame(second, ((CellGroup) group).cells[0].getBitmap());
         assertSame(first, ((CellGroup) group).cells[1].getBitmap());
      }
      assertSame(first, activity.photoBitmaps[1]);
      assertSame(effect, activity.effectParams[1]);
      // The effect moves with its photo; cell 1 had none, so slot 0 is now null.
      assertNull(activity.effectParams[0]);
      Bitmap screen = Screen.save(activity, "swap");
      assertEquals(Screen.COLORS[1], GridCollageTest.colorNearCorner(screen, GridCollageTest.cell(activity, 0).bounds));
   }

   @Test
   public void fitShowsTheWholePhotoAndFillCoversTheCell() throws Exception {
      Act_collages activity = Screen.start(2);
      Cell cell = GridCollageTest.cell(activity, 0);
      RectF photo = new RectF(0, 0, 400, 300);
      RectF shown = new RectF();
      tapCell(activity, 0);
      click(activity, R.id.btn_fit);
      cell.matrix.mapRect(shown, photo);
      // Fit scales to the cell width and leaves white bars; fill scales to the height and covers
      // the cell. For instance, in a cell 540 wide and 1080 high, fit gives 540 x 405 and fill
      // gives 1440 x 1080.
      assertEquals(cell.bounds.width(), shown.width(), 0.01F);
      assertTrue(shown.height() < cell.bounds.height());
      Bitmap screen = Screen.save(activity, "fit");
      assertEquals(Color.WHITE, GridCollageTest.colorNearCorner(screen, cell.bounds));

      click(activity, R.id.btn_fill);
      cell.matrix.mapRect(shown, photo);
      assertEquals(cell.bounds.height(), shown.height(), 0.01F);
      assertTrue(shown.contains(cell.bounds));
   }

   @Test
   public void cropCutsTheCentredLargestPartOfEachRatioAndKeepsTheFilter() throws Exception {
      Act_collages activity = Screen.start(2);
      tapCell(activity, 0);
      click(activity, R.id.btn_filter);
      // Filter 1 is applied first, so each crop below must also rebuild the filtered copy.
      runFilterScreen(activity, 1, R.id.effect_apply);
      Effect_parameter effect = activity.effectParams[0];
      int id = effect.id;
      // Each crop cuts the result of the previous one: 400 x 300 to 1:1 gives 300 x 300, then 4:3
      // gives 300 x 225, then 3:4 within 225 high gives 168 x 224.
      int[][] sizes = {{300, 300}, {300, 225}, {168, 224}};
      for (int ratio = 0; ratio < 3; ratio++) {
         click(activity, R.id.btn_crop);
         shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ratio);
         Bitmap photo = activity.photoBitmaps[0];
         Bitmap filtered = GridCollageTest.cell(activity, 0).getBitmap();
         assertEquals(sizes[ratio][0], photo.getWidth());
         assertEquals(sizes[ratio][1], photo.getHeight());
         assertEquals(photo.getWidth(), filtered.getWidth());
         assertEquals(photo.getHeight(), filtered.getHeight());
      }
      Bitmap filtered = GridCollageTest.cell(activity, 0).getBitmap();
      // the white disc in the middle of the photo stays in the middle
      assertEquals(Color.WHITE, filtered.getPixel(84, 112));
      // Red equal to blue shows the gray filter is still on.
      assertEquals(Color.red(filtered.getPixel(2, 2)), Color.blue(filtered.getPixel(2, 2)));
      // The same Effect_parameter object gets a new id after a crop.
      assertNotEquals(id, effect.id);
      Screen.save(activity, "crop");
   }

   @Test
   public void deleteTakesThePhotoOutAndTheLayoutsFollow() throws Exception {
      Act_collages activity = Screen.start(3);
      Bitmap[] photos = activity.photoBitmaps.clone();
      Effect_parameter effect = new Effect_parameter(2);
      activity.effectParams[2] = effect;
      tapCell(activity, 1);
      click(activity, R.id.btn_delete);
      // Deleting the middle of three photos shifts the third photo and its effect down one place
      // and rebuilds the layout list for two photos.
      assertEquals(2, activity.photoBitmaps.length);
      assertSame(photos[0], activity.photoBitmaps[0]);
      assertSame(photos[2], activity.photoBitmaps[1]);
      assertSame(effect, activity.effectParams[1]);
      assertSame(photos[2], GridCollageTest.cell(activity, 1).getBitmap());
      assertEquals(LayoutFactory.LAYOUTS[1].length, activity.layoutAdapter.getCount());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_swap).getVisibility());
      Screen.save(activity, "delete");

      tapCell(activity, 0);
      click(activity, R.id.btn_delete);
      assertSame(photos[2], activity.photoBitmaps[0]);
      // With one photo left, the swap button and row_space are hidden.
      assertEquals(View.GONE, activity.findViewById(R.id.btn_swap).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.row_space).getVisibility());
   }

   /**
    * Runs the filter screen that Act_collages started, picks a filter, presses a button and
    * hands its result back.
    */
   static void runFilterScreen(Act_collages activity, int filter, int button) {
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      // The filter screen must be started with the EFFECT request code.
      assertEquals(Act_collages.EFFECT, started.requestCode);
      Gpuefct screen = Robolectric.buildActivity(Gpuefct.class, started.intent).setup().get();
      ((ViewGroup) screen.findViewById(R.id.effect_filters)).getChildAt(filter).performClick();
      click(screen, button);
      // The result code and intent that Gpuefct set are handed back as if the system delivered
      // them.
      shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(),
            shadowOf(screen).getResultIntent());
   }

   @Test
   public void filterPutsTheFilteredPhotoInTheCellAndCancelLeavesIt() throws Exception {
      Act_collages activity = Screen.start(2);
      Bitmap photo = activity.photoBitmaps[1];
      click(activity, R.id.btn_filter);
      // Pressing filter with no cell chosen waits for a cell and shows the hint; the tap on cell 1
      // ends that mode and starts the screen.
      assertEquals(View.VISIBLE, activity.effectHintView.getVisibility());
      tapCell(activity, 1);
      assertFalse(activity.effectMode);
      runFilterScreen(activity, 1, R.id.effect_apply);
      Bitmap shown = GridCollageTest.cell(activity, 1).getBitmap();
      int gray = shown.getPixel(2, 2);
      // Gray output has equal channels.
      assertEquals(Color.red(gray), Color.green(gray));
      assertEquals(1, activity.effectParams[1].filter);
      // The original stays in photoBitmaps; only the cells get the filtered copy, shared by the
      // same cell of the third layout.
      assertSame(photo, activity.photoBitmaps[1]);
      assertSame(shown, ((CellGroup) activity.collageView.cellGroups.get(2)).cells[1].getBitmap());
      Screen.save(activity, "filter");

      click(activity, R.id.btn_filter);
      runFilterScreen(activity, 3, R.id.effect_cancel);
      // Cancel brings back no photo, so the cell keeps the bitmap it had before.
      assertSame(shown, GridCollageTest.cell(activity, 1).getBitmap());
   }
}
