/*
 * Shows one TextData over the collage, drawing it through the data's matrix and moving that matrix
 * while the finger drags.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.mytxt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * A text over the collage, drawn by TextDrawer. A drag that starts on the text moves it; other
 * touches pass to the views below.
 */
public class TextStickerView extends View {
   private final TextData data;
   private float lastX;
   private float lastY;

   public TextStickerView(Context context, TextData data) {
      super(context);
      this.data = data;
   }

   public TextData getTextData() {
      return data;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      canvas.save();
      canvas.concat(data.getMatrix());
      TextDrawer.draw(canvas, data, getWidth());
      canvas.restore();
   }

   @Override
   @SuppressLint("ClickableViewAccessibility")
   public boolean onTouchEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
         // The touch is mapped back through the inverse matrix, so it can be tested against the
         // text's unmoved bounds.
         Matrix inverse = new Matrix();
         data.getMatrix().invert(inverse);
         float[] point = {event.getX(), event.getY()};
         inverse.mapPoints(point);
         if (!TextDrawer.bounds(data, getWidth()).contains(point[0], point[1])) {
            // Returning false on ACTION_DOWN means this view gets no more events of the gesture,
            // so they go to the views below.
            return false;
         }
      } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
         data.moveBy(event.getX() - lastX, event.getY() - lastY);
         invalidate();
      }
      // Kept for every accepted event, so each move adds only the distance since the previous
      // event.
      lastX = event.getX();
      lastY = event.getY();
      return true;
   }
}
