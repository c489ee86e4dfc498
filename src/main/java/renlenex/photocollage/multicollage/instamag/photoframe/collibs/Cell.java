/*
 * Draws one photo of the collage and answers touch tests for it. buildPath turns the corner points
 * into the unspaced rect, an inset clip path shaped by cellShape and the corner effect, and trims
 * that path to the page shape; setScaleMode then places the photo in that area through matrix.
 * Grid cells draw clipped through the seven-argument draw; free cells draw whole through the
 * five-argument draw, where translate, rotate and scale change matrix directly. matrix, bounds and
 * placedScale are shared by drawing, hit tests and getScale, and a new space or points only take
 * effect when buildPath runs again.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * One photo of the collage. In grid mode matrix places the photo on screen and the photo is
 * clipped to the cell: its corners inset by half the spacing, rounded by the corner effect, or its
 * own shape such as an oval. In free mode the cell is the photo itself, placed on the page by
 * matrix.
 */
class Cell {
   final Matrix matrix = new Matrix();
   /**
    * Layout coordinates; offX and offY move them onto the screen.
    */
   PointF[] points;
   /**
    * On screen: the clipped area in grid mode, the placed photo in free mode.
    */
   final RectF bounds = new RectF();
   /**
    * The unspaced rect rounded to whole pixels.
    */
   final Rect touchRect = new Rect();
   private Bitmap bitmap;
   private Path cellShape;
   private final Path pageShape;
   private final boolean freeMode;
   private int offX;
   private int offY;
   /**
    * The scale mode last applied; setBitmap and updatePath apply it again.
    */
   private int mode;
   private float space;
   private CornerPathEffect cornerEffect;
   private Paint style;
   /**
    * The cell on screen before spacing, the area it clears of the cells below it, and the path its
    * photo is clipped to.
    */
   private final RectF rect = new RectF();
   private final Path outerPath = new Path();
   private final Path path = new Path();
   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
   private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Paint clear = new Paint();
   /**
    * Also the size of the drawn handle and button; hit tests allow 1.5 times this.
    */
   private final float radius;
   /**
    * Scratch array for getScale, reused on every call.
    */
   private final float[] values = new float[9];
   /**
    * The scale setScaleMode last chose; construction sets it through layout.
    */
   private float placedScale = 1.0F;

   Cell(PointF[] points, Bitmap bitmap, Path cellShape, int offX, int offY, boolean freeMode, int index,
         boolean rebuilt, Bitmap frame, Bitmap mask, int viewWidth, int mode, Path pageShape, int w, int h) {
      this.bitmap = bitmap;
      this.freeMode = freeMode;
      this.mode = mode;
      this.pageShape = pageShape;
      // The free-mode handle and button radius and the outline width follow the view width.
      radius = viewWidth / 24.0F;
      outline.setStrokeWidth(viewWidth / 180.0F);
      // Drawing with this paint makes pixels transparent.
      clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      // layout builds the paths and places the photo, so bitmap must be non-null and points
      // non-empty.
      layout(points, cellShape, offX, offY, freeMode, index, w, h);
   }

   Cell(PointF[] points, Bitmap bitmap, Path cellShape, int offX, int offY, boolean freeMode, int index,
         boolean rebuilt, Bitmap frame, Bitmap mask, int viewWidth, Path pageShape, int optionMode, int w, int h) {
      // Only the order of the mode and page-shape arguments differs.
      this(points, bitmap, cellShape, offX, offY, freeMode, index, rebuilt, frame, mask, viewWidth, optionMode,
            pageShape, w, h);
   }

   /**
    * A null shape keeps the cell's own shape, which is stretched over the new corners.
    */
   void layout(PointF[] points, Path shape, int offX, int offY, boolean freeMode, int index, int w, int h) {
      this.points = points;
      if (shape != null) {
         cellShape = shape;
      }
      this.offX = offX;
      this.offY = offY;
      updatePath(false);
   }

   void updatePoints(PointF[] points) {
      this.points = points;
      buildPath();
   }

   /**
    * Stored only; the inset changes at the next buildPath.
    */
   void setSpace(float space, int w, int h) {
      this.space = space;
   }

   void setCornerEffect(CornerPathEffect effect) {
      cornerEffect = effect;
      // Rebuilds the paths but leaves the photo where it was.
      buildPath();
   }

   /**
    * Photos are drawn unfiltered while a divider drag reshapes the cell.
    */
   void setAdjusting(boolean adjusting) {
      paint.setFilterBitmap(!adjusting);
   }

   /**
    * Rebuilds the clip path and places the photo in the cell again by its scale mode.
    */
   void updatePath(boolean adjusting) {
      // The paths are built first so that bounds is current when the photo is scaled into it.
      buildPath();
      setScaleMode(mode);
   }

   private void buildPath() {
      // Starts from the first point and unions the rest, giving the bounding box of all corners.
      rect.set(points[0].x, points[0].y, points[0].x, points[0].y);
      for (PointF point : points) {
         rect.union(point.x, point.y);
      }
      rect.offset(offX, offY);
      rect.round(touchRect);
      RectF inner = new RectF(rect);
      // Each side moves in by half the spacing, so two neighbouring cells leave a gap of the full
      // spacing: 20 gives 10 on each side.
      inner.inset(space / 2.0F, space / 2.0F);
      // Free cells take bounds from their placed photo in setScaleMode and draw instead.
      if (!freeMode) {
         bounds.set(inner);
      }
      shapeIn(rect, outerPath);
      shapeIn(inner, path);
      // A copy is offset so the shared page shape is never moved.
      if (pageShape != null) {
         Path page = new Path(pageShape);
         page.offset(offX, offY);
         path.op(page, Path.Op.INTERSECT);
      }
   }

   /**
    * The cell's shape stretched over the area, rounded by the corner effect.
    */
   private void shapeIn(RectF area, Path out) {
      Path shaped = new Path();
      if (cellShape == null) {
         shaped.addRect(area, Path.Direction.CW);
      } else {
         RectF shapeBounds = new RectF();
         cellShape.computeBounds(shapeBounds, true);
         Matrix stretch = new Matrix();
         // FILL stretches the shape on each axis separately, so a circle shape becomes an ellipse
         // in a 300 x 200 area.
         stretch.setRectToRect(shapeBounds, area, Matrix.ScaleToFit.FILL);
         cellShape.transform(stretch, shaped);
      }
      Paint effectPaint = new Paint();
      effectPaint.setPathEffect(cornerEffect);
      out.reset();
      // The fill path carries the corner effect, which rounds the shape's corners.
      effectPaint.getFillPath(shaped, out);
   }

   /**
    * 1 and 4 fill the cell (centre crop), 2 fits the whole photo in it. Free cells are always
    * placed whole in the layout's cell.
    */
   int setScaleMode(int mode) {
      this.mode = mode;
      // Free cells are placed in the unspaced rect, grid cells in the spaced bounds.
      RectF target = freeMode ? rect : bounds;
      float scaleX = target.width() / bitmap.getWidth();
      float scaleY = target.height() / bitmap.getHeight();
      // For 400 x 300 bounds and an 800 x 400 photo, scaleX is 0.5 and scaleY 0.75: filling uses
      // 0.75, giving 600 x 300 with the sides cut off, and fitting uses 0.5, giving 400 x 200 with
      // bands above and below.
      float scale = mode == 2 || freeMode ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
      placedScale = scale;
      matrix.setScale(scale, scale);
      matrix.postTranslate(target.centerX() - bitmap.getWidth() * scale / 2.0F,
            target.centerY() - bitmap.getHeight() * scale / 2.0F);
      if (freeMode) {
         // In free mode bounds becomes the placed photo's rect.
         matrix.mapRect(bounds, new RectF(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight()));
      }
      return mode;
   }

   /**
    * Grid mode. A cell that is not the main one first clears the area around it, so that a main
    * cell below shows the background in the gap.
    */
   void draw(Canvas canvas, int w, int h, int layer, boolean isMain, boolean exporting, boolean single) {
      if (!isMain) {
         // outerPath is the unspaced cell, so this also erases the gap around the cell.
         canvas.drawPath(outerPath, clear);
      }
      // save and restore keep this cell's clip from reaching the cells drawn after it.
      canvas.save();
      canvas.clipPath(path);
      canvas.drawBitmap(bitmap, matrix, paint);
      canvas.restore();
   }

   /**
    * Free mode: the photo with its border; when selected also the outline, the transform handle
    * at the bottom right and the cell button at the top left.
    */
   void draw(Canvas canvas, int w, int h, boolean selected, boolean snapped) {
      // The photo's corners in the order top-left, top-right, bottom-right, bottom-left, so after
      // mapping, entries 4 and 5 are the handle and 0 and 1 the button.
      float[] corners = {0.0F, 0.0F, bitmap.getWidth(), 0.0F, bitmap.getWidth(), bitmap.getHeight(), 0.0F,
            bitmap.getHeight()};
      matrix.mapPoints(corners);
      // bounds is refreshed on every draw so that it follows moves and rotations.
      matrix.mapRect(bounds, new RectF(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight()));
      Path frame = new Path();
      frame.moveTo(corners[0], corners[1]);
      for (int index = 2; index < corners.length; index += 2) {
         frame.lineTo(corners[index], corners[index + 1]);
      }
      frame.close();
      canvas.drawBitmap(bitmap, matrix, paint);
      // The border set through setStyle; with none set the photo is drawn bare.
      if (style != null) {
         canvas.drawPath(frame, style);
      }
      if (selected) {
         outline.setStyle(Paint.Style.STROKE);
         // The outline colour shows whether the cell is snapped.
         outline.setColor(snapped ? 0xFF00C853 : 0xFF2979FF);
         canvas.drawPath(frame, outline);
         outline.setStyle(Paint.Style.FILL);
         canvas.drawCircle(corners[4], corners[5], radius, outline);
         outline.setColor(0xFFE53935);
         canvas.drawCircle(corners[0], corners[1], radius, outline);
         outline.setColor(Color.WHITE);
         // Two crossing diagonals with arms of half the radius draw the cross on the button.
         float arm = radius / 2.0F;
         canvas.drawLine(corners[0] - arm, corners[1] - arm, corners[0] + arm, corners[1] + arm, outline);
         canvas.drawLine(corners[0] - arm, corners[1] + arm, corners[0] + arm, corners[1] - arm, outline);
      }
   }

   void setStyle(Paint style) {
      this.style = style;
   }

   void release() {
      // The cell cannot draw again after this.
      bitmap.recycle();
   }

   Bitmap getBitmap() {
      return bitmap;
   }

   void setBitmap(Bitmap bitmap, boolean keepMatrix) {
      this.bitmap = bitmap;
      // keepMatrix leaves the current placement; free cells are never placed again here.
      if (!keepMatrix && !freeMode) {
         setScaleMode(mode);
      }
   }

   /**
    * Moves the photo so that its centre lies where the last drawn photo's centre was.
    */
   void centerBitmap() {
      float[] center = getCenter();
      matrix.postTranslate(bounds.centerX() - center[0], bounds.centerY() - center[1]);
   }

   float getMinSide() {
      // Measured on the unspaced rect.
      return Math.min(rect.width(), rect.height());
   }

   float[] getCenter() {
      return mapped(bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F);
   }

   private float[] mapped(float x, float y) {
      float[] point = {x, y};
      matrix.mapPoints(point);
      return point;
   }

   boolean containsPoint(float x, float y) {
      Matrix inverse = new Matrix();
      // Hit testing happens in photo coordinates, so the test follows rotation and scale.
      matrix.invert(inverse);
      float[] point = {x, y};
      inverse.mapPoints(point);
      return point[0] >= 0.0F && point[1] >= 0.0F && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
   }

   boolean isOnTransformHandle(float x, float y) {
      // The handle is the photo's bottom-right corner after mapping.
      float[] handle = mapped(bitmap.getWidth(), bitmap.getHeight());
      return Math.hypot(x - handle[0], y - handle[1]) <= radius * 1.5F;
   }

   boolean isOnCellButton(float x, float y) {
      float[] button = mapped(0.0F, 0.0F);
      return Math.hypot(x - button[0], y - button[1]) <= radius * 1.5F;
   }

   void translate(float dx, float dy) {
      matrix.postTranslate(dx, dy);
   }

   void rotate(float degrees) {
      // Rotating about the photo's mapped centre turns it in place.
      float[] center = getCenter();
      matrix.postRotate(degrees, center[0], center[1]);
   }

   void scale(float sx, float sy) {
      float[] center = getCenter();
      matrix.postScale(sx, sy, center[0], center[1]);
   }

   /**
    * The photo's size relative to where setScaleMode last placed it.
    */
   float getScale() {
      matrix.getValues(values);
      // hypot of the scale and skew entries gives the scale at any rotation: at 90 degrees and
      // scale 2 they are 0 and 2, giving 2, and with a placed scale of 0.5 the result is 4.
      return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]) / placedScale;
   }

   void getMatrixValues(float[] out) {
      matrix.getValues(out);
   }
}
