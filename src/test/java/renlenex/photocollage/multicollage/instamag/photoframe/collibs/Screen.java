/*
 * Drives Act_collages as the platform would, for both test classes. It launches the activity from
 * a launcher intent, takes the photo picker request the activity starts and answers it with a
 * ClipData of file URIs. It then idles the main looper so that posted work runs. Test photos are
 * solid-colour bitmaps with a white disc, written to temporary PNG files. Screenshots measure and
 * lay out the decor view at display size before drawing it. Touches are MotionEvents with a shared
 * down time, dispatched to the decor view so that the normal view hit testing routes them.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts Act_collages as Android does, answers its picker, draws the screen and sends touches.
 */
final class Screen {
   private Screen() {
   }

   /**
    * Launches the app and answers the photo picker with these image files.
    */
   static Act_collages start(File... photos) {
      // setup() runs the activity through its start lifecycle, during which it asks for the
      // picker; that request is then read back from the shadow. photos must not be empty, since
      // photos[0] starts the clip.
      Act_collages activity = Robolectric.buildActivity(Act_collages.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
      ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
      ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(photos[0]));
      for (int index = 1; index < photos.length; index++) {
         clip.addItem(new ClipData.Item(Uri.fromFile(photos[index])));
      }
      Intent picked = new Intent();
      picked.setClipData(clip);
      // The result is sent with the request's own intent so that it is matched to the right
      // request.
      shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
      idle();
      return activity;
   }

   /**
    * Launches the app with photos of these sizes and colours, each with a white disc in its middle.
    */
   static Act_collages start(int[][] sizes, int... colors) throws IOException {
      File[] files = new File[colors.length];
      for (int index = 0; index < colors.length; index++) {
         // sizes and colors are parallel arrays, and the number of colours sets how many photos
         // are made. For a 400 x 300 photo the disc has radius 50 and is centred at (200, 150).
         Bitmap photo = Bitmap.createBitmap(sizes[index][0], sizes[index][1], Bitmap.Config.ARGB_8888);
         photo.eraseColor(colors[index]);
         Paint paint = new Paint();
         paint.setColor(Color.WHITE);
         new Canvas(photo).drawCircle(sizes[index][0] / 2.0F, sizes[index][1] / 2.0F,
               Math.min(sizes[index][0], sizes[index][1]) / 6.0F, paint);
         files[index] = file(photo);
      }
      return start(files);
   }

   /**
    * The picture as a PNG file, as the picker would hand it over.
    */
   static File file(Bitmap picture) throws IOException {
      File file = File.createTempFile("picture", ".png");
      try (OutputStream out = new FileOutputStream(file)) {
         // PNG is lossless, so the pixels written are the same ones a test later expects on
         // screen.
         picture.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      return file;
   }

   /**
    * There are four colours, so start(n) supports at most four photos; a larger n runs past the
    * array.
    */
   static final int[] COLORS = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835};

   /**
    * n photos of 400 x 300 in the COLORS.
    */
   static Act_collages start(int n) throws IOException {
      int[][] sizes = new int[n][];
      int[] colors = new int[n];
      for (int index = 0; index < n; index++) {
         sizes[index] = new int[]{400, 300};
         colors[index] = COLORS[index];
      }
      return start(sizes, colors);
   }

   static void idle() {
      // Runs every task already due on the main looper without moving its clock forward.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Lays out and draws the whole window.
    */
   static Bitmap draw(Activity activity) {
      View root = activity.getWindow().getDecorView();
      int width = activity.getResources().getDisplayMetrics().widthPixels;
      int height = activity.getResources().getDisplayMetrics().heightPixels;
      // EXACTLY specs at the display size make the window fill the screen, so views have their
      // real positions before drawing or touching.
      root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, width, height);
      Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(screen));
      return screen;
   }

   /**
    * Draws the window and saves it as target/NAME.png.
    */
   static Bitmap save(Activity activity, String name) throws IOException {
      Bitmap screen = draw(activity);
      // The path is relative to the working directory, and the target directory must already exist
      // or the stream fails to open.
      try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
         screen.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      return screen;
   }

   /**
    * Set by each ACTION_DOWN and reused by every later event until the next down, so all events of
    * a gesture share one down time.
    */
   private static long downTime;

   /**
    * A touch event from one or more pointers given as x, y pairs.
    */
   static MotionEvent event(int action, float... xy) {
      // Values come in x, y pairs, and a trailing odd value is dropped. Pointer ids equal their
      // index, so the second pair is pointer 1.
      int count = xy.length / 2;
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
      for (int index = 0; index < count; index++) {
         properties[index] = new MotionEvent.PointerProperties();
         properties[index].id = index;
         properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
         coords[index] = new MotionEvent.PointerCoords();
         coords[index].x = xy[2 * index];
         coords[index].y = xy[2 * index + 1];
         coords[index].pressure = 1.0F;
         coords[index].size = 1.0F;
      }
      if (action == MotionEvent.ACTION_DOWN) {
         downTime = SystemClock.uptimeMillis();
      }
      return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1.0F,
            1.0F, 0, 0, 0, 0);
   }

   /**
    * Sends a touch to the window, as the screen does.
    */
   static void touch(Activity activity, int action, float... xy) {
      // Sending the event through the decor view lets normal dispatch find the touched child view.
      activity.getWindow().getDecorView().dispatchTouchEvent(event(action, xy));
   }

   static void tap(Activity activity, float x, float y) {
      touch(activity, MotionEvent.ACTION_DOWN, x, y);
      touch(activity, MotionEvent.ACTION_UP, x, y);
   }

   /**
    * Presses a seek bar at this fraction of its width, as a finger does.
    */
   static void slide(SeekBar bar, float fraction) {
      // The fraction spans the track between the paddings: 0 hits paddingLeft and 1 hits width
      // minus paddingRight. The bar must already be laid out, or its width is 0.
      float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
      bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2.0F));
      bar.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, bar.getHeight() / 2.0F));
   }

   static void drag(Activity activity, float fromX, float fromY, float toX, float toY) {
      touch(activity, MotionEvent.ACTION_DOWN, fromX, fromY);
      for (int step = 1; step <= 4; step++) {
         // Four equal steps end at the target; for example, from x = 100 to 140 the moves go to
         // 110, 120, 130 and 140.
         touch(activity, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4);
      }
      touch(activity, MotionEvent.ACTION_UP, toX, toY);
   }
}
