/*
 * Robolectric tests for the page background, stickers, text and saving, driving Act_collages
 * through button clicks, the Screen helpers and shadowed picker and dialog results. pageCorner
 * reads the drawn page just inside its top left corner. pickBackground answers the photo picker
 * with a flat colour picture. save and near read back the written JPEG and compare its colours
 * loosely.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.EditText;

import com.collage.editor.library.BitmapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import renlenex.photocollage.multicollage.instamag.photoframe.R;
import renlenex.photocollage.multicollage.instamag.photoframe.mytxt.TextStickerView;
import renlenex.photocollage.multicollage.instamag.photoframe.stiklibs.StickerView;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSaveTest {
   /**
    * The page background just inside the page's top left corner.
    */
   static int pageCorner(Act_collages activity) {
      // Two pixels in from offSetx and offSety, so the sample lands on the page background rather
      // than on its edge.
      return Screen.draw(activity).getPixel(activity.collageView.offSetx + 2, activity.collageView.offSety + 2);
   }

   /**
    * Presses Photo and answers the picker with a 500 x 400 picture of this colour.
    */
   static void pickBackground(Act_collages activity, int color) throws Exception {
      CellMenuTest.click(activity, R.id.btn_photo);
      // The picker must be an ACTION_GET_CONTENT request; its answer is a file Uri of the
      // generated picture, fed back as if a picker returned it.
      Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
      Bitmap picture = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
      picture.eraseColor(color);
      shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(Screen.file(picture))));
   }

   @Test
   public void colourPatternAndWhitePaintThePage() throws Exception {
      Act_collages activity = Screen.start(2);
      CellMenuTest.click(activity, R.id.btn_blue);
      assertEquals(0xFF1565C0, pageCorner(activity));
      CellMenuTest.click(activity, R.id.btn_pattern);
      // The pattern is painted through a shader, and choosing white removes it again.
      assertNotNull(activity.collageView.mBackgroundPaint.getShader());
      Screen.save(activity, "pattern");
      CellMenuTest.click(activity, R.id.btn_white);
      assertNull(activity.collageView.mBackgroundPaint.getShader());
      assertEquals(Color.WHITE, pageCorner(activity));
   }

   @Test
   public void aPickedPhotoShowsAsItIsAndBlurredCopiesFollowTheBar() throws Exception {
      Act_collages activity = Screen.start(2);
      CollageView view = activity.collageView;
      CellMenuTest.click(activity, R.id.tab_background);
      Screen.draw(activity);
      // Blurring before any photo is picked uses the first collage photo, in display mode 1.
      Screen.slide(activity.blurSeekBar, 0.4F);
      assertEquals(1, view.displayMode);
      assertEquals(activity.photoBitmaps[0].getWidth(), view.backgroundImage.getWidth());
      // A centred square of the shorter side, as for a 400 x 300 photo: left (400 - 300) / 2 = 50.
      assertEquals(new Rect(50, 0, 350, 300), view.backgroundSrcRect);

      Screen.slide(activity.blurSeekBar, 0.0F);
      pickBackground(activity, 0xFF8E24AA);
      // At blur level 0 the picked bitmap itself is shown, not a copy.
      assertSame(activity.backgroundSource.bitmap, view.backgroundImage);
      assertEquals(0, activity.backgroundLevel);
      assertEquals(0xFF8E24AA, pageCorner(activity));

      Screen.slide(activity.blurSeekBar, 0.4F);
      // A nonzero blur makes a new bitmap of the picture's size at the default level; its square
      // crop runs from (500 - 400) / 2 = 50 to 450.
      assertNotSame(activity.backgroundSource.bitmap, view.backgroundImage);
      assertEquals(500, view.backgroundImage.getWidth());
      assertEquals(new BitmapHelper().getDefaultLevel(), activity.backgroundLevel);
      assertEquals(new Rect(50, 0, 450, 400), view.backgroundSrcRect);
      Screen.save(activity, "blur");
   }

   @Test
   public void framesNestInsetCopiesAndTheSizeBarGoesToItsMaximum() throws Exception {
      Act_collages activity = Screen.start(2);
      CellMenuTest.click(activity, R.id.btn_frames);
      assertEquals(2, activity.collageView.displayMode);
      assertEquals(activity.sizeSeekBar.getMax(), activity.sizeSeekBar.getProgress());
      Screen.save(activity, "frames");
   }

   @Test
   public void thePickedBackgroundComesBackAfterTheFreeToggle() throws Exception {
      Act_collages activity = Screen.start(2);
      pickBackground(activity, 0xFF8E24AA);
      CellMenuTest.click(activity, R.id.btn_free);
      // Free mode keeps display mode 1 and the same picked bitmap; restoreBackground is cleared
      // once the background is back.
      assertEquals(1, activity.collageView.displayMode);
      assertSame(activity.backgroundSource.bitmap, activity.collageView.backgroundImage);
      assertFalse(activity.restoreBackground);
      assertEquals(0xFF8E24AA, pageCorner(activity));
   }

   @Test
   public void aStickerMovesWhenDraggedAndOtherTouchesReachTheCollage() throws Exception {
      Act_collages activity = Screen.start(2);
      CellMenuTest.click(activity, R.id.btn_sticker);
      StickerView sticker = (StickerView) activity.stickerLayout.getChildAt(0);
      Screen.draw(activity);
      RectF placed = new RectF();
      sticker.getStickerData().getMatrix().mapRect(placed, sticker.getStickerData().dstRect);
      // The sticker starts half a screen width below offSety, within a pixel; the later drag shows
      // it also starts half a screen width across.
      assertEquals(activity.collageView.offSety + activity.screenWidth / 2.0F, placed.centerY(), 1.0F);
      Screen.drag(activity, placed.centerX(), placed.centerY(), placed.centerX() - 60, placed.centerY() + 50);
      sticker.getStickerData().getMatrix().mapRect(placed, sticker.getStickerData().dstRect);
      assertEquals(activity.screenWidth / 2.0F - 60, placed.centerX(), 1.0F);
      // A drag that starts on the sticker is taken by it and selects no cell.
      assertEquals(-1, activity.collageView.selectedIndex);

      RectF cell = GridCollageTest.cell(activity, 1).bounds;
      // A point near the top of cell 1 and off the sticker, so the tap falls through to the
      // collage and selects that cell.
      Screen.tap(activity, cell.centerX() + 40, cell.top + 20);
      assertEquals(1, activity.collageView.selectedIndex);
      Screen.save(activity, "sticker");
   }

   static void addText(Act_collages activity, String text) {
      CellMenuTest.click(activity, R.id.btn_text);
      // The dialog's view is its EditText; idle lets the work posted by the positive button finish
      // before the test goes on.
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) shadowOf(dialog).getView()).setText(text);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Screen.idle();
   }

   @Test
   public void textIsAddedOnlyWhenTypedAndMovesWhenDragged() throws Exception {
      Act_collages activity = Screen.start(2);
      // Confirming an empty text adds no view.
      addText(activity, "");
      assertEquals(0, activity.stickerLayout.getChildCount());
      addText(activity, "Summer");
      TextStickerView text = (TextStickerView) activity.stickerLayout.getChildAt(0);
      assertTrue(text.getTextData().isDefaultPosition());
      Screen.draw(activity);
      float x = activity.screenWidth / 2.0F;
      float y = activity.collageView.offSety + activity.screenWidth / 2.0F;
      Screen.drag(activity, x, y, x, y + 100);
      assertFalse(text.getTextData().isDefaultPosition());
      float[] moved = {0, 0};
      text.getTextData().getMatrix().mapPoints(moved);
      // The drag's 100 pixels down show up as the matrix translation, since mapping the origin
      // gives the offset.
      assertEquals(100.0F, moved[1], 0.01F);
      Screen.save(activity, "text");
   }

   static Bitmap save(Act_collages activity) {
      CellMenuTest.click(activity, R.id.btn_save);
      // The success toast's text is the written file's path, so the file is decoded from there.
      String path = ShadowToast.getTextOfLatestToast();
      assertTrue(path.endsWith(".jpg"));
      assertTrue(path.contains(activity.getString(R.string.pic_directorys)));
      return BitmapFactory.decodeFile(path);
   }

   static boolean near(int expected, int actual) {
      // Each channel may differ by less than 20, since the file is JPEG and lossy compression
      // shifts colours slightly.
      return Math.abs(Color.red(expected) - Color.red(actual)) < 20
            && Math.abs(Color.green(expected) - Color.green(actual)) < 20
            && Math.abs(Color.blue(expected) - Color.blue(actual)) < 20;
   }

   @Test
   public void saveWritesTheBackgroundCellsAndStickersAtTheOutputSize() throws Exception {
      // Two photos, 300 x 400 and 400 x 300, filled with the first two Screen colours.
      Act_collages activity = Screen.start(new int[][]{{300, 400}, {400, 300}}, Screen.COLORS[0], Screen.COLORS[1]);
      CellMenuTest.click(activity, R.id.btn_blue);
      CellMenuTest.click(activity, R.id.btn_sticker);
      Screen.draw(activity);
      // a file where the picture folder belongs: nothing can be written, and the toast says so
      File folder = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.pic_directorys));
      // A plain file where the folder should be makes the write fail; deleting it lets the next
      // save through.
      assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
      CellMenuTest.click(activity, R.id.btn_save);
      assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
      assertTrue(folder.delete());
      Bitmap square = save(activity);
      // A square page saves at 1500 x 1500; the samples hit the background corner, the top middle
      // of each half-width cell, and the sticker in the centre.
      assertEquals(1500, square.getWidth());
      assertEquals(1500, square.getHeight());
      assertTrue(near(0xFF1565C0, square.getPixel(5, 5)));
      assertTrue(near(Screen.COLORS[0], square.getPixel(375, 200)));
      assertTrue(near(Screen.COLORS[1], square.getPixel(1125, 200)));
      assertTrue(near(0xFFFF8C00, square.getPixel(750, 750)));
      // Kept as a PNG under target for looking at by eye; nothing reads it back.
      try (OutputStream out = new FileOutputStream("target/saved.png")) {
         square.compress(Bitmap.CompressFormat.PNG, 100, out);
      }

      CellMenuTest.click(activity, R.id.btn_ratio);
      Bitmap tall = save(activity);
      // the page is 337 x 450 on screen (3:4, cut to 1.25 high)
      assertEquals(1500, tall.getHeight());
      // The height becomes 1500 and the width follows the page: 1500 x 337 / 450 = 1123.3, cut to
      // 1123.
      assertEquals(1123, tall.getWidth());
   }
}
