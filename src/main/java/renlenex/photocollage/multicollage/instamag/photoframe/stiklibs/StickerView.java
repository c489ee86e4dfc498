/*
 * Draws one bitmap at its natural size, placed by the matrix in its Sticker_view_sidata, and moves
 * it by translating that matrix while it is dragged.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.stiklibs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A picture over the collage. A drag that starts on it moves it; other touches pass to the views
 * below.
 */
public class StickerView extends View {
   public final Bitmap bitmap;
   public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
   private final Sticker_view_sidata data = new Sticker_view_sidata();
   private float lastX;
   private float lastY;

   public StickerView(Context context, Bitmap bitmap, float centerX, float centerY) {
      super(context);
      this.bitmap = bitmap;
      data.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
      data.dstRect.set(data.srcRect);
      // Centres the bitmap on the given point; example: a 200 x 100 bitmap at (540, 700) is
      // translated by (440, 650).
      data.getMatrix().setTranslate(centerX - bitmap.getWidth() / 2.0F, centerY - bitmap.getHeight() / 2.0F);
   }

   public Sticker_view_sidata getStickerData() {
      return data;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      canvas.save();
      canvas.concat(data.getMatrix());
      canvas.drawBitmap(bitmap, data.srcRect, data.dstRect, paint);
      canvas.restore();
   }

   @Override
   @SuppressLint("ClickableViewAccessibility")
   public boolean onTouchEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
         RectF placed = new RectF();
         // Hit test on the rectangle the sticker now covers on screen, which follows every earlier
         // drag.
         data.getMatrix().mapRect(placed, data.dstRect);
         if (!placed.contains(event.getX(), event.getY())) {
            // A touch outside is refused at ACTION_DOWN, so the whole gesture reaches the views
            // below, such as the collage.
            return false;
         }
      } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
         data.getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
         invalidate();
      }
      // Updated for every accepted event, so ACTION_MOVE translates by the step since the previous
      // one.
      lastX = event.getX();
      lastY = event.getY();
      return true;
   }
}
