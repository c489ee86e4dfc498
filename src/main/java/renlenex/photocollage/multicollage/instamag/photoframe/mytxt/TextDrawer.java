/*
 * Paints and measures collage texts with one shared paint setup, so the touch area that bounds
 * reports matches what draw paints.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.mytxt;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws a text centred on its place, dark with a white outline so that it reads on any photo. Its
 * size follows the view width.
 */
public class TextDrawer {
   private TextDrawer() {
   }

   private static Paint paint(int viewWidth) {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // Example: a view 1080 wide gives a text size of 90 pixels.
      paint.setTextSize(viewWidth / 12.0F);
      paint.setTextAlign(Paint.Align.CENTER);
      return paint;
   }

   public static void draw(Canvas canvas, TextData data, int viewWidth) {
      Paint paint = paint(viewWidth);
      // ascent is negative and descent positive, so this puts the baseline half the glyph height
      // below centerY, centring the text on it.
      float baseline = data.centerY - (paint.ascent() + paint.descent()) / 2.0F;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(paint.getTextSize() / 8.0F);
      paint.setColor(Color.WHITE);
      canvas.drawText(data.text, data.centerX, baseline, paint);
      // The fill is drawn after the outline, so it covers the inner half of the stroke.
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFF212121);
      canvas.drawText(data.text, data.centerX, baseline, paint);
   }

   /**
    * The area the text covers before the matrix moves it.
    */
   static RectF bounds(TextData data, int viewWidth) {
      Paint paint = paint(viewWidth);
      float halfWidth = paint.measureText(data.text) / 2.0F;
      float halfHeight = (paint.descent() - paint.ascent()) / 2.0F;
      return new RectF(data.centerX - halfWidth, data.centerY - halfHeight, data.centerX + halfWidth,
            data.centerY + halfHeight);
   }
}
