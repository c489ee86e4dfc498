/*
 * Renders and edits a photo collage page: photos sit in cells, with one CellGroup of cells per
 * layout template, over a background that is a solid or tiled paint or a background bitmap with
 * optional nested inset copies. The constructor computes page offsets from computePageRatio.
 * buildCells then makes one cell set per template and, outside free mode, applies default spacing,
 * page size and one LayoutAdjuster per layout. Ratio changes, layout changes and cell removal
 * relayout or rebuild every group, then refresh minCellSides before spacing and adjusters, which
 * read it by layout index. Touches select cells, drag divider handles in grid mode, and in free
 * mode move, rotate with right-angle snapping, and scale the selected cell. Photos, effect
 * parameters, ratios and menus live on the activity and are kept at the same indices as the cells.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Environment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.collage.editor.library.BitmapHelper;
import com.collage.editor.library.Effect_parameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import renlenex.photocollage.multicollage.instamag.photoframe.R;
import renlenex.photocollage.multicollage.instamag.photoframe.gpugilter.Gpuefct;
import renlenex.photocollage.multicollage.instamag.photoframe.layout.CellOption;
import renlenex.photocollage.multicollage.instamag.photoframe.layout.LayoutFactory;
import renlenex.photocollage.multicollage.instamag.photoframe.layout.LayoutTemplate;
import renlenex.photocollage.multicollage.instamag.photoframe.mytxt.TextData;
import renlenex.photocollage.multicollage.instamag.photoframe.mytxt.TextDrawer;
import renlenex.photocollage.multicollage.instamag.photoframe.mytxt.TextStickerView;
import renlenex.photocollage.multicollage.instamag.photoframe.stiklibs.StickerView;
import renlenex.photocollage.multicollage.instamag.photoframe.stiklibs.Sticker_view_sidata;
import renlenex.photocollage.multicollage.instamag.photoframe.util.ScreenInfo;

/**
 * Page geometry is in view pixels: the page's top-left corner is at offSetx, offSety, and its size
 * is widthRatio and heightRatio times the width. Outside free mode, pageMatrix then zooms it about
 * its center.
 */
class CollageView extends View {
   /**
    * Drawn into overlayRect after the cells and the selection frame, still inside the page clip.
    */
   Bitmap overlayBitmap;
   RectF overlayRect;
   /**
    * Last progress given to changePageSize; changeLayout passes it again so the zoom carries over
    * to the new layout.
    */
   int sizeProgress;
   /**
    * Last touch position in view coordinates, used for cell drag deltas and reset when the active
    * pointer changes.
    */
   float lastTouchX;
   /**
    * Last touch position relative to the page origin, used to turn handle drags into per-event
    * deltas.
    */
   float handleTouchX;
   float lastTouchY;
   float handleTouchY;
   Bitmap[] input_bitmap;
   /**
    * Left edge of the page in view coordinates, set by centerPage and handed to every Cell;
    * offSety is the matching top edge.
    */
   int offSetx;
   int offSety;
   Bitmap mShaderBitmap;
   /**
    * selectedIndex as it was at ACTION_DOWN, compared afterwards to detect a second tap on the
    * same cell.
    */
   int lastClick;
   /**
    * Center of the selected free-mode cell, used as the pivot for rotation and scale gestures.
    */
   float[] cellCenter;
   RectF rectBound;
   Cell touchedCell;
   /**
    * Copy of pageMatrix taken when a long press starts.
    */
   Matrix savedMat;
   Bitmap backgroundImage;
   BitmapHelper bitmapHelper;
   final Act_collages activity;
   /**
    * Pulse step at which adjustProgress starts counting down; with maxPulseStep 31 it is 31 / 2 +
    * 1 = 16.
    */
   int halfway;
   /**
    * Size seek bar progress when the long press began; adjustProgress adds its pulse offset to it.
    */
   int previous_progress;
   boolean pulsing;
   int pulseStep;
   int dur_step;
   int maxPulseStep;
   /**
    * Posted 150 ms after startLongPress.
    */
   private Runnable pulseRunnable;
   RectF backgroundRect;
   float frameAreaWidth;
   float frameAreaHeight;
   /**
    * Last corner radius, applied again by changeLayout and relayoutCells.
    */
   float cornerRadius;
   /**
    * Index into both cellGroups and layoutAdjusters for the layout on screen.
    */
   int currentLayout;
   RectF pageRect;
   int adjusted;
   Matrix img_px;
   Paint handleOutlinePaint;
   /**
    * Holds one LayoutAdjuster per layout, at the same index as cellGroups. It is filled by
    * buildAdjusters, which this class calls only outside free mode.
    */
   ArrayList layoutAdjusters;
   /**
    * Size progress saved on switching to the photo-ratio page, restored when the square page comes
    * back.
    */
   int oldSizeProgress;
   /**
    * Last spacing value, applied again by relayoutCells, changeLayout and handle drags.
    */
   float spaceValue;
   Paint mImagePaint;
   Paint mHandlePaint;
   Paint mBackgroundPaint;
   /**
    * Radius of the divider handles, set to viewWidth / 29 in the constructor; a 1080-pixel width
    * gives about 37.2.
    */
   float handleRadius;
   Rect backgroundImageSize;
   /**
    * -1 means no cell is selected; otherwise an index into the current group's cells.
    */
   int selectedIndex;
   /**
    * One CellGroup per layout template. Every group holds the same photos at the same indices, so
    * edits to one index are applied across all groups.
    */
   List cellGroups;
   /**
    * Zoom about the page center set by changePageSize. Outside free mode it is applied to the
    * canvas, and touches are mapped back through it to hit handles.
    */
   Matrix pageMatrix;
   float pageScale;
   /**
    * Smallest cell side of each layout, as Float values at the same index as cellGroups. Spacing,
    * page size and handle limits scale with it, so each entry must be rebuilt before those steps.
    */
   ArrayList minCellSides;
   long createdTime;
   /**
    * 0 keeps a square page; 1 takes the aspect ratio of the first photo.
    */
   int pageRatioMode;
   /**
    * Page width as a fraction of the width, set by computePageRatio; heightRatio is the page
    * height as a fraction of that same width.
    */
   float widthRatio;
   float heightRatio;
   /**
    * Inset rectangles for displayMode 2, one for each of the frameCount copies.
    */
   RectF[] frameRects;
   int frameCount;
   Matrix handleIconMatrix;
   Paint boldPaint;
   private int activePointerId;
   PointF mCurrentTouchPoint;
   private float mOldTouchAngle;
   /**
    * Below this cell scale a free-mode scale gesture may only enlarge the cell.
    */
   float scal_limit;
   /**
    * Set when ACTION_DOWN lands on the selected free-mode cell's transform handle; moves then
    * rotate and scale instead of translating.
    */
   boolean onTransformHandle;
   /**
    * While set, moves are ignored, and ACTION_UP reports a click through onCellButtonClicked.
    */
   boolean onCellButton;
   /**
    * True while a free-mode rotation sits on a right angle; passed to the cell's draw call.
    */
   boolean snapped;
   float[] pageMatrixValues;
   /**
    * Horizontal scale entry of the selected cell's matrix, recorded each time a cell is selected.
    */
   float initialScaleX;
   float[] selectedMatrixValues;
   float saved_update_time;
   final float TOUCH_SLOP;
   /**
    * Passed to the activity's CellGestureDetector, which receives touch events only in free mode.
    */
   CellGestureListener cellGestureListener;
   float[] rotationValues;
   /**
    * 0 paints the background paint, 1 draws backgroundImage, 2 draws backgroundImage plus nested
    * inset copies.
    */
   int displayMode;
   /**
    * Centered crop of backgroundImage with the page's aspect ratio, set by fitBitmap and used for
    * every background draw.
    */
   Rect backgroundSrcRect;
   Paint selectionPaint;
   int viewWidth;
   int viewHeight;
   Paint hotspotpaint;
   /**
    * The four quarters of the view, built in the constructor from its width and height.
    */
   RectF topLeft;
   RectF topRight;
   RectF bottomLeft;
   RectF bottomRight;
   private GestureDetectorCompat gestureDetector;
   private ScaleGestureDetector scaleGestureDetector;
   /**
    * Drawn over each visible divider handle and turned to lie across the divider.
    */
   Bitmap handleIcon;

   /**
    * Builds the view for a width by height area. Offsets are computed before the cells are built,
    * because every Cell takes offSetx and offSety.
    */
   @SuppressLint("NewApi")
   public CollageView(Act_collages activity, Context context, int width, int height) {
      super(context);
      this.activity = activity;
      previous_progress = 0;
      pulsing = false;
      pulseStep = 0;
      dur_step = 50;
      maxPulseStep = 31;
      // Pulse settings for the long press: 50 per step, 31 steps, turning back at step 16.
      halfway = maxPulseStep / 2 + 1;
      pulseRunnable = new LongPressRunnable(this);
      backgroundRect = new RectF();
      frameAreaWidth = 120.0F;
      frameAreaHeight = 120.0F;
      cornerRadius = 0.0F;
      currentLayout = 0;
      pageRect = new RectF();
      adjusted = 10;
      img_px = new Matrix();
      handleOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      layoutAdjusters = new ArrayList<>();
      oldSizeProgress = 0;
      spaceValue = 0.0F;
      mImagePaint = new Paint();
      mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      handleRadius = 45.0F;
      backgroundImageSize = new Rect();
      selectedIndex = -1;
      cellGroups = new ArrayList<>();
      pageMatrix = new Matrix();
      pageScale = 1.0F;
      minCellSides = new ArrayList<>();
      createdTime = System.nanoTime();
      pageRatioMode = 0;
      widthRatio = 1.0F;
      heightRatio = 1.0F;
      // Four rectangles, one for each inset copy drawn in displayMode 2.
      frameRects = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};
      frameCount = 4;
      handleIconMatrix = new Matrix();
      boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      activePointerId = -1;
      mCurrentTouchPoint = new PointF();
      mOldTouchAngle = 0.0F;
      scal_limit = 0.1F;
      onTransformHandle = false;
      onCellButton = false;
      snapped = false;
      pageMatrixValues = new float[9];
      initialScaleX = 1.0F;
      selectedMatrixValues = new float[9];
      saved_update_time = 0.0F;
      TOUCH_SLOP = 4.0F;
      cellGestureListener = new CellGestureHandler(this);
      rotationValues = new float[9];
      displayMode = 0;
      backgroundSrcRect = new Rect();
      selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      selectionPaint.setColor(Color.BLUE);
      selectionPaint.setStyle(Paint.Style.STROKE);
      this.viewWidth = width;
      viewHeight = height;
      // Stroke widths scale with the view width; a width of 1080 gives a selection stroke of 7.5
      // and a handle outline of 4.5.
      selectionPaint.setStrokeWidth(this.viewWidth / 144.0F);
      handleRadius = this.viewWidth / 29.0F;
      hotspotpaint = new Paint();
      hotspotpaint.setColor(Color.RED);
      img_px.reset();
      handleOutlinePaint.setStyle(Paint.Style.STROKE);
      // Handle outline color as a packed ARGB int.
      handleOutlinePaint.setColor(-15591619);
      handleOutlinePaint.setStrokeWidth(this.viewWidth / 240.0F);
      topLeft = new RectF(width * 0, height * 0, width * 0.5F, height * 0.5F);
      topRight = new RectF(width * 0.5F, height * 0.0F, width * 1.0F, height * 0.5F);
      bottomLeft = new RectF(width * 0, height * 0.5F, width * 0.5F, height * 1.0F);
      bottomRight = new RectF(width * 0.5F, height * 0.5F, width * 1.0F, height * 1.0F);
      gestureDetector = new GestureDetectorCompat(context, new CollageGestureListener(this));
      scaleGestureDetector = new ScaleGestureDetector(context, new CollageScaleListener(this));
      // The activity owns this detector; onTouchEvent feeds it only in free mode.
      activity.cellGestureDetector = new CellGestureDetector(cellGestureListener);
      // centerPage also sets widthRatio and heightRatio through computePageRatio, and buildCells
      // reads them to size the adjusters.
      centerPage();
      mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mBackgroundPaint.setColor(Color.WHITE);
      buildCells(activity.photoBitmaps.length, width, height);
      boldPaint.setColor(Color.DKGRAY);
      // A background kept on the activity is restored once, at its saved level, and the flag is
      // cleared so later views start without it.
      if (activity.restoreBackground && activity.backgroundSource != null && activity.backgroundSource.bitmap != null
            && !activity.backgroundSource.bitmap.isRecycled()) {
         loadSourceImage(activity.backgroundLevel, false);
         displayMode = 1;
         invalidate();
         activity.restoreBackground = false;
      }
      handleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.seconaro);
   }

   /**
    * Flips between the square page and the first photo's ratio, then passes the current edit state
    * back to the activity, as the other edits here do.
    */
   public void togglePageRatio() {
      pageRatioMode = pageRatioMode == 0 ? 1 : 0;
      applyPageRatio();
      activity.setEditState(activity.getEditState());
   }

   /**
    * The page ratio must be written to the activity before relayoutCells, since computePageRatio
    * reads it from there.
    */
   public void applyPageRatio() {
      if (pageRatioMode == 0) {
         activity.ratioWidth = 1.0F;
         activity.ratioHeight = 1.0F;
         relayoutCells(activity.screenWidth, activity.screenHeight);
         // Mode 1 leaves the seek bar at 0, so only then is the size saved before the switch
         // restored.
         if (activity.sizeSeekBar.getProgress() == 0) {
            changePageSize(0, pageMatrix, oldSizeProgress, true);
            Log.e(Act_collages.TAG, "oldSizeProgress " + oldSizeProgress);
            activity.sizeSeekBar.setProgress(oldSizeProgress);
         }
      } else if (pageRatioMode == 1) {
         // use the aspect ratio of the first photo
         activity.ratioWidth = (float) activity.photoBitmaps[0].getWidth() / activity.photoBitmaps[0].getHeight();
         // For example, a 1200x1600 first photo gives ratioWidth 0.75, a height ratio of 1.333,
         // which computePageRatio then caps.
         activity.ratioHeight = 1.0F;
         relayoutCells(activity.screenWidth, activity.screenHeight);
         // Keeps the current size so that switching back to the square page can restore it.
         oldSizeProgress = sizeProgress;
         changePageSize(0, pageMatrix, getResources().getInteger(R.integer.defu_sizvalue), true);
         activity.sizeSeekBar.setProgress(0);
      }
      invalidate();
   }

   /**
    * Centers the page horizontally on the screen and vertically between the top and bottom bars.
    * The page height is ratio.y times the screen width, because page sizes are relative to the
    * width. For example, a 1080 by 1920 screen with a square page, a bottom bar of 200 and a top
    * bar of 150 gives offSetx 0 and offSety (1920 - 200 - 1080) / 2 + 150 = 470.
    */
   private void centerPage() {
      PointF ratio = computePageRatio();
      offSetx = (int) ((activity.screenWidth - ratio.x * activity.screenWidth) / 2.0F);
      offSety = (int) ((activity.screenHeight - activity.bottomBarHeight - ratio.y * activity.screenWidth) / 2.0F
            + activity.topBarHeight);
   }

   /**
    * Renders the page at export size and writes it as a JPEG under external storage. Returns the
    * file path, or null when the file could not be written.
    */
   final String saveCollage(int baseWidth, int baseHeight) {
      // Both sides are derived from baseWidth, since widthRatio and heightRatio are fractions of
      // the page width.
      int width = (int) (baseWidth * activity.collageView.widthRatio);
      int height = (int) (baseWidth * activity.collageView.heightRatio);
      // Scales so the longer side matches the limit from limitOutputSize. If it returns 1500 for a
      // 1080 by 1350 page, scale is about 1.111 and the output is 1200 by 1500.
      float scale = (float) CollageUtils.limitOutputSize(activity.outputSettings, 1500.0F) / Math.max(width, height);
      int outWidth = (int) (width * scale);
      int outHeight = (int) (height * scale);
      // If scaling yields zero or less, the unscaled size is used instead.
      if (outWidth <= 0) {
         outWidth = width;
      }
      if (outHeight <= 0) {
         outHeight = height;
      }
      Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // Only the layout shown on screen is exported.
      CellGroup group = (CellGroup) cellGroups.get(currentLayout);
      Matrix matrix = new Matrix();
      matrix.reset();
      matrix.preScale(scale, scale);
      canvas.setMatrix(matrix);
      if (displayMode == 0) {
         canvas.drawRect(0.0F, 0.0F, width, height, mBackgroundPaint);
      }
      if (backgroundImage != null && !backgroundImage.isRecycled() && (displayMode == 1 || displayMode == 2)) {
         if (displayMode == 2) {
            // Insets split a quarter of the page size into frameCount + 1 steps. A 1080-wide page
            // with four frames gives stepX 54, so the insets run 54, 108, 162 and 216 pixels.
            float stepX = width / 4.0F / (frameCount + 1);
            float stepY = height / 4.0F / (frameCount + 1);
            for (int frame = 0; frame < frameCount; frame++) {
               int inset = frame + 1;
               frameRects[frame].set(inset * stepX, inset * stepY, width - inset * stepX, height - inset * stepY);
            }
         }
         RectF dest = new RectF(0.0F, 0.0F, width, height);
         if (backgroundImage != null && !backgroundImage.isRecycled()) {
            canvas.drawBitmap(backgroundImage, backgroundSrcRect, dest, mImagePaint);
         }
         if (displayMode == 2) {
            for (int frame = 0; frame < frameCount; frame++) {
               if (backgroundImage != null && !backgroundImage.isRecycled()) {
                  canvas.drawBitmap(backgroundImage, backgroundSrcRect, frameRects[frame], mImagePaint);
               }
            }
         }
      }
      // Cells are stored in view coordinates. Each point is first shifted by the page offsets,
      // then scaled to output size, then zoomed by pageScale about the output center.
      matrix.postScale(pageScale, pageScale, outWidth / 2.0F, outHeight / 2.0F);
      matrix.preTranslate(-offSetx, -offSety);
      canvas.setMatrix(matrix);
      // Layer bounds reach beyond the page so that zoomed-out cells are not cut.
      int saveLayer = canvas.saveLayer(-baseWidth / pageScale, -baseHeight / pageScale, offSetx + baseWidth / pageScale,
            offSety + baseHeight / pageScale, null, Canvas.ALL_SAVE_FLAG);
      // Free-mode cells draw without selection or snap marks; grid cells get the layer and true
      // for export.
      for (int index = 0; index < group.cells.length; index++) {
         boolean isMain = false;
         if (index == group.getMainIndex()) {
            isMain = true;
         }
         if (activity.freeMode) {
            group.cells[index].draw(canvas, outWidth, outHeight, false, false);
         } else {
            group.cells[index].draw(canvas, outWidth, outHeight, saveLayer, isMain, true, group.cells.length == 1);
         }
      }
      if (activity.stickerLayout != null) {
         // Stickers are composited in child order, so later children appear on top.
         for (int index = 0; index < activity.stickerLayout.getChildCount(); index++) {
            Matrix stickerMatrix = new Matrix();
            View child = activity.stickerLayout.getChildAt(index);
            if (child instanceof StickerView) {
               StickerView stickerView = (StickerView) child;
               Sticker_view_sidata stickerData = stickerView.getStickerData();
               stickerMatrix.set(stickerData.getMatrix());
               // Sticker matrices are in view coordinates, so they are shifted by the page offset
               // and then scaled. setMatrix replaces the canvas matrix, so pageScale does not
               // apply to stickers.
               stickerMatrix.postTranslate(-offSetx, -offSety);
               stickerMatrix.postScale(scale, scale);
               canvas.setMatrix(stickerMatrix);
               if (stickerView.bitmap != null && !stickerView.bitmap.isRecycled()) {
                  canvas.drawBitmap(stickerView.bitmap, stickerData.srcRect, stickerData.dstRect, stickerView.paint);
               }
            } else if (child instanceof TextStickerView) {
               TextData textData = ((TextStickerView) child).getTextData();
               // A text sticker still at its default position keeps an identity matrix before the
               // page shift and scale.
               if (!textData.isDefaultPosition()) {
                  stickerMatrix.set(textData.getMatrix());
               }
               stickerMatrix.postTranslate(-offSetx, -offSety);
               stickerMatrix.postScale(scale, scale);
               canvas.setMatrix(stickerMatrix);
               TextDrawer.draw(canvas, textData, viewWidth);
            }
         }
      }
      // Composites the layer into the bitmap before it is encoded.
      canvas.restoreToCount(saveLayer);
      String path = Environment.getExternalStorageDirectory() + activity.getString(R.string.pic_directorys)
            + System.currentTimeMillis() + ".jpg";
      // Creates the target directory chain if it does not exist yet.
      new File(path).getParentFile().mkdirs();
      try (OutputStream stream = new FileOutputStream(path)) {
         // A false result from compress is turned into an IOException so it takes the same cleanup
         // path as a failed write.
         if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
            throw new IOException("JPEG not written");
         }
         stream.flush();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         path = null;
      } catch (IOException e) {
         e.printStackTrace();
         new File(path).delete();
         path = null;
      }
      // On a write error the partial file is deleted and null is returned.
      bitmap.recycle();
      return path;
   }

   /**
    * Builds a cell array for every template that LayoutFactory offers for count photos and wraps
    * each array in a CellGroup.
    */
   private void buildCells(int count, int width, int height) {
      cellGroups.clear();
      minCellSides.clear();
      // Templates are built for a width by width square.
      LayoutFactory factory = LayoutFactory.create(count, width, width, activity.freeMode);
      // The array size comes from the first template's point count, and the first count entries
      // are filled with photos.
      int size = factory.templates.get(0).cellPoints.size();
      for (int layout = 0; layout < factory.templates.size(); layout++) {
         LayoutTemplate template = factory.templates.get(layout);
         Cell[] cells = new Cell[size];
         for (int index = 0; index < count; index++) {
            boolean hasOption = false;
            int optionValue = -1;
            // If several options name the same cell, the last one wins.
            if (template.options != null && !template.options.isEmpty()) {
               for (CellOption option : template.options) {
                  if (index == option.cellIndex) {
                     optionValue = option.value;
                     hasOption = true;
                  }
               }
            }
            // A cell with an option gets no per-cell shape, only the option value.
            if (hasOption) {
               cells[index] = new Cell(template.cellPoints.get(index), activity.photoBitmaps[index], null,
                     offSetx, offSety, activity.freeMode, index, false, activity.cellFrame, activity.cellMask,
                     viewWidth, template.getShape(), optionValue, width, width);
               if (activity.freeMode) {
                  cells[index].setStyle(activity.freeCellStyle);
               }
            } else {
               // The template's main cell gets mode 4, every other cell mode 1.
               int mode = 1;
               if (index == template.getMainIndex()) {
                  mode = 4;
               }
               cells[index] = new Cell(template.cellPoints.get(index), activity.photoBitmaps[index],
                     template.getCellShape(index), offSetx, offSety, activity.freeMode,
                     index, false, activity.cellFrame, activity.cellMask, viewWidth, mode, template.getShape(), width,
                     width);
               if (activity.freeMode) {
                  cells[index].setStyle(activity.freeCellStyle);
               }
            }
         }
         // Recorded per layout before changeSpace and buildAdjusters, which both read it by layout
         // index.
         minCellSides.add(minCellSide(cells));
         CellGroup group = new CellGroup(cells);
         group.joints = template.joints;
         group.setMainIndex(template.getMainIndex());
         cellGroups.add(group);
      }
      // In grid mode every layout gets the default spacing, then the page gets the default size
      // with fromSpace true. A single photo uses fromSpace false, so the zoom becomes 1 - progress
      // / 200.
      if (!activity.freeMode) {
         if (count != 1) {
            for (int layout = 0; layout < cellGroups.size(); layout++) {
               changeSpace(layout, getResources().getInteger(R.integer.deful_spvalues), false);
            }
            changePageSize(0, pageMatrix, getResources().getInteger(R.integer.defu_sizvalue), true);
         } else if (activity.photoBitmaps.length == 1) {
            changePageSize(0, pageMatrix, getResources().getInteger(R.integer.defu_sizvalue), false);
         }
      }
      if (!activity.freeMode) {
         // Adjusters are sized to the page: width times widthRatio by width times heightRatio.
         buildAdjusters((int) (width * widthRatio), (int) (width * heightRatio));
      }
   }

   /**
    * Replaces the adjusters with one per layout. Each gets a list holding one point list per cell,
    * filled from that cell's points array, plus the layout's joints. minCellSides must already
    * hold an entry for every layout.
    */
   void buildAdjusters(int width, int height) {
      if (layoutAdjusters == null) {
         layoutAdjusters = new ArrayList<>();
      }
      layoutAdjusters.clear();
      for (int layout = 0; layout < cellGroups.size(); layout++) {
         CellGroup group = (CellGroup) cellGroups.get(layout);
         ArrayList list = new ArrayList<>();
         for (int cell = 0; cell < group.cells.length; cell++) {
            list.add(new ArrayList());
            for (int point = 0; point < group.cells[cell].points.length; point++) {
               ((ArrayList) list.get(cell)).add(group.cells[cell].points[point]);
            }
         }
         LayoutAdjuster adjuster = new LayoutAdjuster(list, width, height, ((CellGroup) cellGroups.get(layout)).joints);
         adjuster.init();
         // A handle cannot shrink a cell below half of the layout's smallest cell side.
         adjuster.minSize = (Float) minCellSides.get(layout) / 2.0F;
         layoutAdjusters.add(adjuster);
      }
   }

   /**
    * Returns -1 when nothing is selected. Otherwise it returns what setScaleMode returns for the
    * selected cell of the current layout only.
    */
   final int setSelectedScaleMode(int mode) {
      int result;
      if (selectedIndex < 0) {
         result = -1;
      } else {
         result = ((CellGroup) cellGroups.get(currentLayout)).cells[selectedIndex].setScaleMode(mode);
         invalidate();
         activity.setEditState(activity.getEditState());
      }
      return result;
   }

   final void releaseCells() {
      for (int layout = 0; layout < cellGroups.size(); layout++) {
         for (int cell = 0; cell < ((CellGroup) cellGroups.get(layout)).cells.length; cell++) {
            ((CellGroup) cellGroups.get(layout)).cells[cell].release();
         }
      }
   }

   /**
    * Rebuilds every layout for one photo fewer. An index outside the first group's cells leaves
    * everything unchanged.
    */
   void removeCell(int index, int width, int height) {
      // Kept so that free mode can copy each remaining cell's transform into its new position.
      Cell[] oldCells = ((CellGroup) cellGroups.get(0)).cells;
      if (index >= 0 && index < ((CellGroup) cellGroups.get(0)).cells.length) {
         int count = ((CellGroup) cellGroups.get(0)).cells.length - 1;
         Bitmap[] cellBitmaps = new Bitmap[count];
         Bitmap[] photos = new Bitmap[count];
         Effect_parameter[] effects = new Effect_parameter[count];
         int kept = 0;
         // Walks the old count of cells and copies all but the removed one. Removing index 1 of
         // three moves old cells 0 and 2 to new positions 0 and 1.
         for (int cell = 0; cell < cellBitmaps.length + 1; cell++) {
            if (cell != index) {
               // Cell bitmaps may differ from the original photos, so both are carried over,
               // together with the effect parameters.
               cellBitmaps[kept] = ((CellGroup) cellGroups.get(0)).cells[cell].getBitmap();
               photos[kept] = activity.photoBitmaps[cell];
               effects[kept] = activity.effectParams[cell];
               kept++;
            }
         }
         // Both the removed photo and the removed cell's bitmap are recycled.
         activity.photoBitmaps[index].recycle();
         ((CellGroup) cellGroups.get(0)).cells[index].getBitmap().recycle();
         cellGroups.clear();
         minCellSides.clear();
         LayoutFactory factory = LayoutFactory.create(count, width, width, activity.freeMode);
         int size = factory.templates.get(0).cellPoints.size();
         // The activity's arrays are replaced before the new cells read photoBitmaps.
         activity.photoBitmaps = photos;
         activity.effectParams = effects;
         for (int layout = 0; layout < factory.templates.size(); layout++) {
            LayoutTemplate template = factory.templates.get(layout);
            Cell[] cells = new Cell[size];
            for (int cell = 0; cell < cellBitmaps.length; cell++) {
               boolean hasOption = false;
               int optionValue = -1;
               if (template.options != null && !template.options.isEmpty()) {
                  for (CellOption option : template.options) {
                     if (cell == option.cellIndex) {
                        optionValue = option.value;
                        hasOption = true;
                     }
                  }
               }
               if (hasOption) {
                  cells[cell] = new Cell(template.cellPoints.get(cell), activity.photoBitmaps[cell], null,
                        offSetx, offSety, activity.freeMode, cell, false, activity.cellFrame, activity.cellMask,
                        viewWidth, template.getShape(), optionValue, width, width);
                  if (activity.freeMode) {
                     cells[cell].setStyle(activity.freeCellStyle);
                  }
               } else {
                  int mode = 1;
                  if (cell == template.getMainIndex()) {
                     mode = 4;
                  }
                  // Cells without an option reuse the kept cell bitmaps rather than the original
                  // photos.
                  cells[cell] = new Cell(template.cellPoints.get(cell), cellBitmaps[cell],
                        template.getCellShape(cell), offSetx, offSety, activity.freeMode, cell, true,
                        activity.cellFrame, activity.cellMask, viewWidth, mode, template.getShape(), width, width);
                  if (activity.freeMode) {
                     cells[cell].setStyle(activity.freeCellStyle);
                  }
               }
            }
            if (activity.freeMode) {
               // keep the transforms of the remaining cells
               for (int old = 0; old < oldCells.length; old++) {
                  if (old < index) {
                     cells[old].matrix.set(oldCells[old].matrix);
                  }
                  if (old > index) {
                     cells[old - 1].matrix.set(oldCells[old].matrix);
                  }
               }
            }
            CellGroup group = new CellGroup(cells);
            group.joints = template.joints;
            group.setMainIndex(template.getMainIndex());
            cellGroups.add(group);
            minCellSides.add(minCellSide(cells));
         }
         // After a removal the view and the layout list go back to the first layout for the new
         // count.
         currentLayout = 0;
         activity.layoutAdapter.selectedPosition = 0;
         // LAYOUTS is indexed by photo count minus one.
         activity.layoutAdapter.setLayouts(LayoutFactory.LAYOUTS[count - 1]);
         activity.layoutAdapter.refresh();
         if (!activity.freeMode) {
            relayoutCells(width, height);
         }
         clearSelection();
         invalidate();
         if (cellBitmaps.length == 1) {
            activity.onSinglePhotoLeft();
         }
         // A single remaining photo gets no spacing, and gets the default page size if the page
         // was not zoomed.
         if (count == 1) {
            changeSpace(0, 0.0F, false);
            if (pageScale == 1.0F && !activity.freeMode) {
               changePageSize(0, pageMatrix, getResources().getInteger(R.integer.defu_sizvalue), true);
            }
         }
         if (!activity.freeMode) {
            buildAdjusters((int) (width * widthRatio), (int) (width * heightRatio));
         }
      }
   }

   /**
    * Returns the smallest getMinSide over the cells. It starts from cells[0], so the array must
    * not be empty.
    */
   public float minCellSide(Cell[] cells) {
      float min = cells[0].getMinSide();
      for (int index = 0; index < cells.length; index++) {
         float side = cells[index].getMinSide();
         if (side < min) {
            min = side;
         }
      }
      return min;
   }

   /**
    * Lays out the existing cells again for the current page ratio while keeping their bitmaps.
    * Then it rebuilds minCellSides and reapplies spacing, corners, the background crop and the
    * adjusters in that order.
    */
   final void relayoutCells(int width, int height) {
      int count = ((CellGroup) cellGroups.get(0)).cells.length;
      PointF ratio = computePageRatio();
      centerPage();
      // Template height is width times ratio.y, since page sizes are fractions of the width.
      LayoutFactory factory = LayoutFactory.create(count, (int) (ratio.x * width), (int) (width * ratio.y),
            activity.freeMode);
      minCellSides.clear();
      for (int layout = 0; layout < cellGroups.size(); layout++) {
         CellGroup group = (CellGroup) cellGroups.get(layout);
         LayoutTemplate template = factory.templates.get(layout);
         if (count == 1) {
            group.cells[0].layout(template.cellPoints.get(0), null, offSetx, offSety, activity.freeMode, 0,
                  (int) (ratio.x * width), (int) (width * ratio.y));
         } else {
            for (int cell = 0; cell < count; cell++) {
               group.cells[cell].layout(template.cellPoints.get(cell), null, offSetx, offSety,
                     activity.freeMode, cell, (int) (ratio.x * width), (int) (width * ratio.y));
            }
         }
         // Rebuilt before changeSpace, which reads this layout's entry.
         minCellSides.add(minCellSide(group.cells));
         changeSpace(layout, spaceValue, false);
         // In grid mode each cell's scale mode goes back to 1, to fit its new shape.
         if (!activity.freeMode) {
            for (int cell = 0; cell < group.cells.length; cell++) {
               group.cells[cell].setScaleMode(1);
            }
         }
      }
      changeCornerRadius(cornerRadius);
      if (backgroundImage != null) {
         // The background crop depends on the page ratio, so it is recomputed here.
         fitBitmap(backgroundImage.getWidth(), backgroundImage.getHeight());
      }
      if (!activity.freeMode) {
         buildAdjusters((int) (ratio.x * width), (int) (width * ratio.y));
      }
      postInvalidate();
      activity.setEditState(activity.getEditState());
   }

   /**
    * Returns the page width and height as fractions of the screen width and stores them in
    * widthRatio and heightRatio.
    */
   PointF computePageRatio() {
      heightRatio = 1.0F;
      widthRatio = 1.0F;
      heightRatio = activity.ratioHeight / activity.ratioWidth;
      // limit tall pages outside free mode
      if (!activity.freeMode && heightRatio > 1.25F) {
         // For example, ratioWidth 0.75 and ratioHeight 1 give heightRatio 1.333. That is capped
         // to 1.25, and widthRatio becomes 1.25 / 1.333 = 0.9375, keeping the aspect ratio.
         widthRatio = 1.25F / heightRatio;
         heightRatio = 1.25F;
      }
      return new PointF(widthRatio, heightRatio);
   }

   /**
    * Gives the selected cell of every layout the new bitmap; does nothing without a selection.
    */
   void setImg(Bitmap bitmap) {
      if (selectedIndex >= 0) {
         for (int layout = 0; layout < cellGroups.size(); layout++) {
            ((CellGroup) cellGroups.get(layout)).cells[selectedIndex].setBitmap(bitmap, true);
         }
      }
   }

   void setEffectParameter(Effect_parameter effectParameter) {
      if (selectedIndex >= 0) {
         // Stored as a copy made with the copy constructor.
         activity.effectParams[selectedIndex] = new Effect_parameter(effectParameter);
      }
   }

   /**
    * Swaps the bitmaps of two cells across all layouts, and the matching photos and effect
    * parameters on the activity, then clears the selection.
    */
   final void swapCells(int first, int second) {
      // Both bitmaps are read from layout 0 before the loop overwrites them.
      Bitmap firstBitmap = ((CellGroup) cellGroups.get(0)).cells[first].getBitmap();
      Bitmap secondBitmap = ((CellGroup) cellGroups.get(0)).cells[second].getBitmap();
      for (int layout = 0; layout < cellGroups.size(); layout++) {
         ((CellGroup) cellGroups.get(layout)).cells[first].setBitmap(secondBitmap, false);
         ((CellGroup) cellGroups.get(layout)).cells[first].setScaleMode(1);
         ((CellGroup) cellGroups.get(layout)).cells[second].setBitmap(firstBitmap, false);
         ((CellGroup) cellGroups.get(layout)).cells[second].setScaleMode(1);
      }
      Bitmap photo = activity.photoBitmaps[first];
      activity.photoBitmaps[first] = activity.photoBitmaps[second];
      activity.photoBitmaps[second] = photo;
      Effect_parameter effectParameter = activity.effectParams[first];
      activity.effectParams[first] = activity.effectParams[second];
      activity.effectParams[second] = effectParameter;
      activity.swapHintView.setVisibility(View.INVISIBLE);
      clearSelection();
   }

   /**
    * Wraps out-of-range indices around: with three layouts, 3 becomes 0 and -1 becomes 2.
    */
   void changeLayout(int layout) {
      this.currentLayout = layout;
      if (this.currentLayout >= cellGroups.size()) {
         this.currentLayout = 0;
      }
      if (this.currentLayout < 0) {
         this.currentLayout = cellGroups.size() - 1;
      }
      changeCornerRadius(cornerRadius);
      changeSpace(this.currentLayout, spaceValue, false);
      // fromSpace is true only when the stored size equals the default size value.
      changePageSize(this.currentLayout, pageMatrix, sizeProgress,
            sizeProgress == getResources().getInteger(R.integer.defu_sizvalue));
      activity.setEditState(activity.getEditState());
   }

   /**
    * Only the current layout's cells get the effect; changeLayout applies it again after a switch.
    */
   void changeCornerRadius(float radius) {
      this.cornerRadius = radius;
      // One effect object is shared by every cell of the layout.
      CornerPathEffect effect = new CornerPathEffect(radius);
      for (int cell = 0; cell < ((CellGroup) cellGroups.get(currentLayout)).cells.length; cell++) {
         ((CellGroup) cellGroups.get(currentLayout)).cells[cell].setCornerEffect(effect);
      }
      postInvalidate();
   }

   /**
    * Each cell's gap is the layout's smallest cell side / 500 × space, so a smallest side of 500
    * and a space of 20 give a gap of 20. In grid mode each cell path is rebuilt, and when
    * adjusting is true, the adjusting flag is set only for that rebuild.
    */
   void changeSpace(int layout, float space, boolean adjusting) {
      spaceValue = space;
      for (int cell = 0; cell < ((CellGroup) cellGroups.get(layout)).cells.length; cell++) {
         ((CellGroup) cellGroups.get(layout)).cells[cell].setSpace(
               ((Float) minCellSides.get(layout)).floatValue() / 500.0F * space, viewWidth, viewWidth);
         if (!activity.freeMode) {
            ((CellGroup) cellGroups.get(layout)).cells[cell].setAdjusting(adjusting);
            ((CellGroup) cellGroups.get(layout)).cells[cell].updatePath(adjusting);
            if (adjusting) {
               ((CellGroup) cellGroups.get(layout)).cells[cell].setAdjusting(!adjusting);
            }
         }
      }
      postInvalidate();
   }

   /**
    * Zooms the whole page about its center by the scale from sizeToScale.
    */
   void changePageSize(int layout, Matrix matrix, int progress, boolean fromSpace) {
      sizeProgress = progress;
      matrix.reset();
      pageScale = sizeToScale(layout, progress, fromSpace);
      // The pivot is the page center: the page offset plus half of the screen width times each
      // ratio.
      matrix.postScale(pageScale, pageScale, (offSetx + offSetx + activity.screenWidth * widthRatio) / 2.0F,
            (offSety + offSety + activity.screenWidth * heightRatio) / 2.0F);
      invalidate();
      activity.setEditState(activity.getEditState());
   }

   /**
    * Without fromSpace, scale is 1 - progress / 200, so 20 gives 0.9. With fromSpace, a gap of the
    * smallest side / 500 × 2 × progress gives a scale of W / (gap + W). A smallest side of 500 and
    * progress 10 give a gap of 20, and on a 1080 screen a scale of 1080 / 1100 = 0.982.
    */
   float sizeToScale(int layout, float progress, boolean fromSpace) {
      float scale;
      if (!fromSpace) {
         scale = 1.0F - progress / 200.0F;
      } else {
         float space = (Float) minCellSides.get(layout) / 500.0F * (2.0F * progress);
         scale = (activity.screenWidth - activity.screenWidth * space / (space + activity.screenWidth))
               / activity.screenWidth;
      }
      return scale;
   }

   /**
    * Index -1 clears the background to plain white. Otherwise a usable bitmap becomes a repeating
    * tile, and a null or recycled one leaves the paint unchanged. The paint is drawn only in
    * displayMode 0.
    */
   void setShaderBitmap(int index, Bitmap bitmap) {
      if (mBackgroundPaint == null) {
         mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
         mBackgroundPaint.setColor(Color.WHITE);
      }
      if (index == -1) {
         mBackgroundPaint.setShader(null);
         mBackgroundPaint.setColor(Color.WHITE);
         postInvalidate();
      } else if (bitmap != null && !bitmap.isRecycled()) {
         mShaderBitmap = bitmap;
         mBackgroundPaint.setShader(new BitmapShader(mShaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
         postInvalidate();
      }
   }

   void setSolidColor(int color) {
      if (mBackgroundPaint == null) {
         mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      }
      // The shader is cleared first because a shader on a paint overrides its color.
      mBackgroundPaint.setShader(null);
      mBackgroundPaint.setColor(color);
      postInvalidate();
   }

   /**
    * Saves the seek bar progress and the page matrix as the pulse baseline, then restarts the
    * pulse from step 0.
    */
   public void startLongPress() {
      if (activity.sizeSeekBar != null) {
         previous_progress = activity.sizeSeekBar.getProgress();
      } else {
         previous_progress = 0;
      }
      savedMat = new Matrix(pageMatrix);
      pulseStep = 0;
      pulsing = true;
      // Removing pending callbacks first keeps two pulse runs from being queued at once.
      removeCallbacks(pulseRunnable);
      postDelayed(pulseRunnable, 150L);
   }

   /**
    * Steps at or beyond halfway count down from maxPulseStep. For example, step 30 with
    * maxPulseStep 31 gives offset 1, which adds 2.
    */
   int adjustProgress(int step) {
      // Below halfway the offset equals the step, so steps 15 and 16 both give offset 15, the peak
      // of +30 on the progress.
      int offset = step >= halfway ? maxPulseStep - step : step;
      return previous_progress + offset * 2;
   }

   @Override
   public void onDraw(Canvas canvas) {
      int width = getWidth();
      int height = getHeight();
      // Frame insets for displayMode 2 span a quarter of the page size on each axis.
      frameAreaWidth = width * widthRatio / 4.0F;
      frameAreaHeight = width * heightRatio / 4.0F;
      canvas.save();
      if (displayMode == 2) {
         float stepX = frameAreaWidth / (frameCount + 1);
         float stepY = frameAreaHeight / (frameCount + 1);
         for (int frame = 0; frame < frameCount; frame++) {
            int inset = frame + 1;
            // Same insets as in saveCollage, shifted by the page origin in view coordinates.
            frameRects[frame].set(offSetx + inset * stepX, offSety + inset * stepY,
                  offSetx + width * widthRatio - inset * stepX, offSety + width * heightRatio - inset * stepY);
         }
      }
      pageRect.set(offSetx, offSety, offSetx + width * widthRatio, offSety + width * heightRatio);
      // Keeps the background, cells and overlay inside the page.
      canvas.clipRect(pageRect);
      if (displayMode == 0) {
         canvas.drawRect(pageRect, mBackgroundPaint);
      }
      if (backgroundImage != null && !backgroundImage.isRecycled() && (displayMode == 1 || displayMode == 2)) {
         backgroundRect.set(pageRect);
         canvas.drawBitmap(backgroundImage, backgroundSrcRect, backgroundRect, mImagePaint);
         if (displayMode == 2) {
            for (int frame = 0; frame < frameCount; frame++) {
               canvas.drawBitmap(backgroundImage, backgroundSrcRect, frameRects[frame], mImagePaint);
            }
         }
      }
      if (!activity.freeMode) {
         // Outside free mode the page zoom applies to cells, the selection frame and the overlay.
         canvas.setMatrix(pageMatrix);
      }
      // The layer reaches ScreenInfo.sideMargin beyond each side of the view; free-mode cells draw
      // without it.
      int layer = !activity.freeMode
            ? canvas.saveLayer(-ScreenInfo.sideMargin, 0.0F, width + ScreenInfo.sideMargin, height, null,
                  Canvas.ALL_SAVE_FLAG) : 0;
      CellGroup group = (CellGroup) cellGroups.get(currentLayout);
      for (int index = 0; index < group.cells.length; index++) {
         boolean isMain = false;
         if (index == group.getMainIndex()) {
            isMain = true;
         }
         if (activity.freeMode) {
            group.cells[index].draw(canvas, width, height, index == selectedIndex, snapped);
         } else {
            group.cells[index].draw(canvas, width, height, layer, isMain, false, group.cells.length == 1);
         }
      }
      // The selection frame is drawn only in grid mode and only when there is more than one cell.
      if (!activity.freeMode && selectedIndex >= 0 && ((CellGroup) cellGroups.get(0)).cells.length > 1) {
         rectBound = group.cells[selectedIndex].bounds;
         canvas.drawLine(rectBound.left, rectBound.top, rectBound.right, rectBound.top, selectionPaint);
         canvas.drawLine(rectBound.left, rectBound.top, rectBound.left, rectBound.bottom, selectionPaint);
         canvas.drawLine(rectBound.right, rectBound.top, rectBound.right, rectBound.bottom, selectionPaint);
         canvas.drawLine(rectBound.left, rectBound.bottom, rectBound.right, rectBound.bottom, selectionPaint);
      }
      if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
         canvas.drawBitmap(overlayBitmap, null, overlayRect, mImagePaint);
      }
      // Restoring drops the page clip, so handles near the edge can draw outside the page.
      canvas.restore();
      // draw the handles used to move the lines between cells
      if (!activity.freeMode && layoutAdjusters != null
            && ((LayoutAdjuster) layoutAdjusters.get(currentLayout)).adjustable) {
         // Handle positions are page-local, so the zoom is applied first and then the page offset.
         canvas.setMatrix(pageMatrix);
         canvas.translate(offSetx, offSety);
         ArrayList handles = ((LayoutAdjuster) layoutAdjusters.get(currentLayout)).handles;
         if (handles != null && !handles.isEmpty()) {
            for (int index = 0; index < handles.size(); index++) {
               AdjustHandle handle = (AdjustHandle) handles.get(index);
               if (!handle.hidden) {
                  mHandlePaint.setColor(Color.WHITE);
                  if (((LayoutAdjuster) layoutAdjusters.get(currentLayout)).selectedHandle == index) {
                     mHandlePaint.setColor(-567676);
                  }
                  canvas.drawCircle(handle.position.x, handle.position.y, handleRadius, mHandlePaint);
                  canvas.drawCircle(handle.position.x, handle.position.y, handleRadius, handleOutlinePaint);
                  handleIconMatrix.reset();
                  // The icon is centered on the handle, using integer halves of its size.
                  handleIconMatrix.postTranslate(handle.position.x - handleIcon.getWidth() / 2,
                        handle.position.y - handleIcon.getHeight() / 2);
                  // Turns the handle icon across the divider; 57.2957... is degrees per radian.
                  // Slope 1 gives 45 degrees, and slope 0 makes 1/slope infinite, giving 90.
                  handleIconMatrix.postRotate(-(float) (Math.atan(1.0F / handle.slope) * 57.29577951308232),
                        handle.position.x, handle.position.y);
                  canvas.drawBitmap(handleIcon, handleIconMatrix, mHandlePaint);
               }
            }
         }
      }
   }

   @Override
   @SuppressLint("ClickableViewAccessibility")
   public boolean onTouchEvent(MotionEvent event) {
      // Used both as a loop counter and as the index of the pointer that stays down after another
      // lifts.
      int i = 0;
      scaleGestureDetector.onTouchEvent(event);
      gestureDetector.onTouchEvent(event);
      if (activity.freeMode) {
         activity.cellGestureDetector.onTouchEvent(event);
      }
      int action = event.getAction();
      switch (action & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_DOWN: {
            // Recorded before any selection change, so a tap on the already selected cell can be
            // detected.
            lastClick = selectedIndex;
            float x = event.getX();
            float y = event.getY();
            lastTouchX = x;
            lastTouchY = y;
            snapped = false;
            activePointerId = event.getPointerId(0);
            // With a free-mode cell already selected, a touch only records the start point and
            // angle and checks the handle and the button; no new hit test is made.
            if (activity.freeMode && selectedIndex >= 0) {
               Cell cell = ((CellGroup) cellGroups.get(currentLayout)).cells[selectedIndex];
               mCurrentTouchPoint.set(x, y);
               cellCenter = cell.getCenter();
               if (cellCenter != null) {
                  mOldTouchAngle = -CollageUtils.angle(x, y, cellCenter[0], cellCenter[1]);
               }
               onTransformHandle = cell.isOnTransformHandle(x, y);
               onCellButton = cell.isOnCellButton(x, y);
            } else {
               selectCell(x, y, false);
            }
            if (!activity.freeMode && layoutAdjusters != null && !layoutAdjusters.isEmpty()
                  && ((LayoutAdjuster) layoutAdjusters.get(currentLayout)).adjustable) {
               LayoutAdjuster adjuster = (LayoutAdjuster) layoutAdjusters.get(currentLayout);
               // Maps the touch back through pageMatrix into page-local coordinates. With scale
               // 0.9, translation 54, x 540 and offSetx 0, localX is (540 - 54) / 0.9 = 540.
               pageMatrix.getValues(pageMatrixValues);
               float scale = pageMatrixValues[0];
               float translateX = pageMatrixValues[2];
               float translateY = pageMatrixValues[5];
               handleTouchX = x - offSetx;
               handleTouchY = y - offSety;
               float localX = (x - translateX) / scale - offSetx;
               float localY = (y - translateY) / scale - offSety;
               adjuster.selectedHandle = -1;
               for (; i < adjuster.handles.size(); i++) {
                  AdjustHandle handle = (AdjustHandle) adjuster.handles.get(i);
                  // The hit radius is twice the handle radius divided by the zoom, so the area on
                  // screen stays the same size. If several handles match, the last one wins.
                  if (handle.contains(localX, localY, 2.0F * handleRadius / scale) && !handle.hidden) {
                     adjuster.selectedHandle = i;
                  }
               }
               if (adjuster.selectedHandle >= 0) {
                  // Grabbing a handle drops the cell selection.
                  clearSelection();
               }
               // Returns early, so setEditState is not called for this event.
               return true;
            }
            break;
         }
         case MotionEvent.ACTION_UP:
            // Releasing a handle commits the divider lines, updates each cell's points and
            // rebuilds the cell paths.
            if (!activity.freeMode && layoutAdjusters != null && !layoutAdjusters.isEmpty()
                  && ((LayoutAdjuster) layoutAdjusters.get(currentLayout)).adjustable
                  && ((LayoutAdjuster) layoutAdjusters.get(currentLayout)).selectedHandle >= 0) {
               CellGroup group = (CellGroup) cellGroups.get(currentLayout);
               ((LayoutAdjuster) layoutAdjusters.get(currentLayout)).updateLines();
               for (int cell = 0; cell < group.cells.length; cell++) {
                  group.cells[cell].updatePoints(group.cells[cell].points);
                  changeSpace(currentLayout, spaceValue, true);
               }
               ((LayoutAdjuster) layoutAdjusters.get(currentLayout)).selectedHandle = -1;
            }
            snapped = false;
            activePointerId = -1;
            // The cell button fires only when ACTION_DOWN landed on it.
            if (onCellButton) {
               activity.onCellButtonClicked();
            }
            onTransformHandle = false;
            onCellButton = false;
            invalidate();
            break;
         case MotionEvent.ACTION_MOVE:
            if (!onCellButton) {
               // Coordinates come from the active pointer, which may change in ACTION_POINTER_UP.
               int pointerIndex = event.findPointerIndex(activePointerId);
               float x = event.getX(pointerIndex);
               float y = event.getY(pointerIndex);
               if (!activity.freeMode && layoutAdjusters != null && !layoutAdjusters.isEmpty()
                     && ((LayoutAdjuster) layoutAdjusters.get(currentLayout)).adjustable
                     && ((LayoutAdjuster) layoutAdjusters.get(currentLayout)).selectedHandle >= 0) {
                  CellGroup group = (CellGroup) cellGroups.get(currentLayout);
                  LayoutAdjuster adjuster = (LayoutAdjuster) layoutAdjusters.get(currentLayout);
                  pageMatrix.getValues(pageMatrixValues);
                  // The handle moves by the distance since the previous event, in page-local
                  // pixels.
                  adjuster.moveHandle(x - handleTouchX - offSetx, y - handleTouchY - offSety);
                  handleTouchX = x - offSetx;
                  handleTouchY = y - offSety;
                  adjuster.updateLines();
                  // i is still 0 here, so every cell is updated.
                  for (; i < group.cells.length; i++) {
                     group.cells[i].updatePoints(group.cells[i].points);
                     changeSpace(currentLayout, spaceValue, true);
                  }
                  invalidate();
                  return true;
               }
               // A drag that starts off any cell selects the first cell the finger passes over.
               if (selectedIndex < 0) {
                  selectCell(x, y, false);
               }
               if (selectedIndex >= 0) {
                  Cell cell = ((CellGroup) cellGroups.get(currentLayout)).cells[selectedIndex];
                  if (activity.freeMode && onTransformHandle) {
                     cellCenter = cell.getCenter();
                     // Touch angle around the cell center, negated to match getViewRotation.
                     float angle = -CollageUtils.angle(x, y, cellCenter[0], cellCenter[1]);
                     float rotation = getViewRotation(cell.matrix);
                     // snap the rotation to multiples of 90 degrees
                     if (rotation != 0.0F && rotation != 90.0F && rotation != 180.0F && rotation != -180.0F
                           && rotation != -90.0F || !(Math.abs(mOldTouchAngle - angle) < 4.0F)) {
                        // If the rotation after this step, rotation - mOldTouchAngle + angle,
                        // comes within 4 degrees of 0, 90, 180, -180 or -90, angle is moved so it
                        // lands there exactly. With rotation 87, old angle 10 and new angle 11,
                        // the sum is 88, so angle becomes 13 and the sum becomes exactly 90.
                        if (Math.abs(rotation - mOldTouchAngle + angle) < 4.0F) {
                           angle = mOldTouchAngle - rotation;
                           snapped = true;
                        } else if (Math.abs(90.0F - (rotation - mOldTouchAngle + angle)) < 4.0F) {
                           angle = 90.0F + mOldTouchAngle - rotation;
                           snapped = true;
                        } else if (Math.abs(180.0F - (rotation - mOldTouchAngle + angle)) < 4.0F) {
                           angle = 180.0F + mOldTouchAngle - rotation;
                           snapped = true;
                        } else if (Math.abs(-180.0F - (rotation - mOldTouchAngle + angle)) < 4.0F) {
                           angle = -180.0F + mOldTouchAngle - rotation;
                           snapped = true;
                        } else if (Math.abs(-90.0F - (rotation - mOldTouchAngle + angle)) < 4.0F) {
                           angle = mOldTouchAngle - 90.0F - rotation;
                           snapped = true;
                        } else {
                           snapped = false;
                        }
                        // Rotates by the change in touch angle since the last event, then makes
                        // the current angle the reference.
                        cell.rotate(mOldTouchAngle - angle);
                        mOldTouchAngle = angle;
                     } else {
                        // Already on a right angle and moved less than 4 degrees: the cell stays
                        // put and snapped.
                        snapped = true;
                     }
                     float distance = (float) Math.sqrt((x - cellCenter[0]) * (x - cellCenter[0])
                           + (y - cellCenter[1]) * (y - cellCenter[1]));
                     // Ratio of the current to the previous distance from the center; going from
                     // 200 to 220 pixels scales the cell by 1.1.
                     float ratio = distance / (float) Math.sqrt((mCurrentTouchPoint.x - cellCenter[0])
                           * (mCurrentTouchPoint.x - cellCenter[0])
                           + (mCurrentTouchPoint.y - cellCenter[1]) * (mCurrentTouchPoint.y - cellCenter[1]));
                     float currentScale = cell.getScale();
                     // The reference point moves only when a scale is applied, so a blocked shrink
                     // keeps measuring from the old point.
                     if (currentScale >= scal_limit || currentScale < scal_limit && ratio > 1.0F) {
                        cell.scale(ratio, ratio);
                        mCurrentTouchPoint.set(x, y);
                     }
                     invalidate();
                     activity.setEditState(activity.getEditState());
                     return true;
                  }
                  // A plain drag translates the cell by the movement since the last event, in both
                  // modes.
                  cell.translate(x - lastTouchX, y - lastTouchY);
                  lastTouchX = x;
                  lastTouchY = y;
                  invalidate();
               }
            }
            break;
         case MotionEvent.ACTION_CANCEL:
            activePointerId = -1;
            onTransformHandle = false;
            onCellButton = false;
            break;
         case MotionEvent.ACTION_POINTER_UP: {
            saved_update_time = 0.0F;
            // The action holds the index of the lifted pointer.
            int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                  >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            if (event.getPointerId(pointerIndex) == activePointerId) {
               // the active pointer went up, continue with the other one
               if (pointerIndex == 0) {
                  i = 1;
               }
               lastTouchX = event.getX(i);
               lastTouchY = event.getY(i);
               activePointerId = event.getPointerId(i);
            }
            break;
         }
         default:
            break;
      }
      // Events that are not consumed by an early return pass the current edit state back to the
      // activity.
      activity.setEditState(activity.getEditState());
      return true;
   }

   /**
    * Free-mode cells are drawn in array order, so the search runs from the last index down and the
    * topmost cell under the touch wins.
    */
   private void selectCellFreeMode(float x, float y, boolean toggle) {
      Cell[] cells = ((CellGroup) cellGroups.get(currentLayout)).cells;
      int length = cells.length;
      boolean hit = false;
      for (int index = length - 1; index >= 0; index--) {
         if (cells[index].containsPoint(x, y)) {
            selectedIndex = index;
            hit = true;
            break;
         }
      }
      // A second tap on the same cell with toggle set, or a tap on empty space, clears the
      // selection.
      if (lastClick == selectedIndex && toggle) {
         clearSelection();
      } else if (!hit) {
         clearSelection();
      } else if (activity.effectMode) {
         openFilter();
      } else if (selectedIndex >= 0 && selectedIndex < length) {
         // move the touched cell to the top of the stack
         Cell touched = cells[selectedIndex];
         Bitmap bitmap = activity.photoBitmaps[selectedIndex];
         Effect_parameter effectParameter = activity.effectParams[selectedIndex];
         // Shifts the cells above the touched one down and puts the touched one last. Photos and
         // effect parameters move the same way. With four cells and cell 1 touched, the order
         // becomes 0, 2, 3, 1.
         for (int index = 0; index < length; index++) {
            if (index >= selectedIndex) {
               if (index < length - 1) {
                  cells[index] = cells[index + 1];
                  activity.photoBitmaps[index] = activity.photoBitmaps[index + 1];
                  activity.effectParams[index] = activity.effectParams[index + 1];
               } else {
                  cells[index] = touched;
                  activity.photoBitmaps[index] = bitmap;
                  activity.effectParams[index] = effectParameter;
               }
            }
         }
         // lastClick follows its cell to its new index, either the top or one place lower.
         if (lastClick == selectedIndex) {
            lastClick = length - 1;
         } else if (lastClick > selectedIndex) {
            lastClick--;
         }
         selectedIndex = length - 1;
         if (selectedIndex >= 0 && ((CellGroup) cellGroups.get(0)).cells.length > 0) {
            activity.cellMenu.setVisibility(View.VISIBLE);
            activity.showMenu(Act_collages.CELL_MENU);
         }
      }
      // Keeps the selected cell's horizontal scale as the reference for later gestures.
      if (selectedIndex >= 0) {
         ((CellGroup) cellGroups.get(currentLayout)).cells[selectedIndex].getMatrixValues(selectedMatrixValues);
         initialScaleX = selectedMatrixValues[0];
      }
      postInvalidate();
   }

   void selectCell(float x, float y, boolean toggle) {
      if (activity.freeMode) {
         selectCellFreeMode(x, y, toggle);
      } else {
         selectCellGridMode(x, y, toggle);
      }
   }

   /**
    * The last cell whose touchRect contains the point wins. A miss leaves selectedIndex as it was,
    * in effect mode as well as in swap mode.
    */
   private void selectCellGridMode(float x, float y, boolean toggle) {
      int previous = selectedIndex;
      for (int index = 0; index < ((CellGroup) cellGroups.get(currentLayout)).cells.length; index++) {
         if (((CellGroup) cellGroups.get(currentLayout)).cells[index].touchRect.contains((int) x, (int) y)) {
            selectedIndex = index;
         }
      }
      if (activity.effectMode) {
         openFilter();
      } else if (activity.swapMode) {
         // Swap mode waits for a second, different cell; swapCells then clears the selection, and
         // swap mode ends.
         if (previous != selectedIndex && previous > -1 && selectedIndex > -1) {
            swapCells(selectedIndex, previous);
            activity.swapMode = false;
         }
      } else if (lastClick == selectedIndex && toggle) {
         clearSelection();
      } else if (selectedIndex >= 0 && ((CellGroup) cellGroups.get(0)).cells.length > 0) {
         activity.cellMenu.setVisibility(View.VISIBLE);
         activity.showMenu(Act_collages.CELL_MENU);
      }
      if (selectedIndex >= 0) {
         ((CellGroup) cellGroups.get(currentLayout)).cells[selectedIndex].getMatrixValues(selectedMatrixValues);
         initialScaleX = selectedMatrixValues[0];
      }
      postInvalidate();
   }

   /**
    * Hides the cell menu and clears the selection.
    */
   void clearSelection() {
      activity.cellMenu.setVisibility(View.INVISIBLE);
      selectedIndex = -1;
      postInvalidate();
   }

   /**
    * Effect mode ends even if no cell is selected. With a selection, the selected photo and its
    * size and index are stored on the activity before Gpuefct starts.
    */
   public void openFilter() {
      activity.effectHintView.setVisibility(View.INVISIBLE);
      activity.effectMode = false;
      if (selectedIndex >= 0) {
         // The photo is handed over through a static field; the result returns under request code
         // EFFECT.
         Act_collages.effectBitmap = activity.photoBitmaps[selectedIndex];
         activity.effectBitmapWidth = Act_collages.effectBitmap.getWidth();
         activity.effectBitmapHeight = Act_collages.effectBitmap.getHeight();
         activity.effectIndex = selectedIndex;
         Intent intent = new Intent(getContext(), Gpuefct.class);
         activity.startActivityForResult(intent, Act_collages.EFFECT);
      }
   }

   /**
    * Reads the angle from the matrix's horizontal scale and skew entries, rounded to whole
    * degrees. The rounding lets the snap test in onTouchEvent compare against exact right angles.
    */
   float getViewRotation(Matrix matrix) {
      matrix.getValues(rotationValues);
      return Math.round(Math.atan2(rotationValues[1], rotationValues[0]) * 57.29577951308232);
   }

   public void loadSourceImage(int level, boolean framed) {
      if (bitmapHelper == null) {
         bitmapHelper = new BitmapHelper();
      }
      // A framed background sets displayMode 2 and, in grid mode, moves the size seek bar to its
      // maximum.
      if (framed) {
         displayMode = 2;
         if (!activity.freeMode) {
            activity.sizeSeekBar.setProgress(activity.sizeSeekBar.getMax());
         }
      } else {
         displayMode = 1;
      }
      // Level 0 with a usable source uses the source bitmap as it is. Any other level makes a new
      // background from the source, or from the first photo if there is no usable source, and then
      // sets the level to the helper's default.
      if (activity.backgroundSource != null && activity.backgroundSource.bitmap != null
            && !activity.backgroundSource.bitmap.isRecycled() && level == 0) {
         backgroundImage = activity.backgroundSource.bitmap;
         activity.backgroundLevel = 0;
      } else {
         if (activity.backgroundSource != null && activity.backgroundSource.bitmap != null
               && !activity.backgroundSource.bitmap.isRecycled()) {
            backgroundImage = Act_collages.createBackground(activity, activity.backgroundSource.bitmap, level);
         } else {
            backgroundImage = Act_collages.createBackground(activity, activity.photoBitmaps[0], level);
         }
         activity.backgroundLevel = bitmapHelper.getDefaultLevel();
      }
      if (backgroundImage != null) {
         fitBitmap(backgroundImage.getWidth(), backgroundImage.getHeight());
      }
      postInvalidate();
   }

   /**
    * Picks the largest centered crop of the source with the page's aspect ratio. For a square page
    * and an 800 by 600 source, the crop is 600 by 600 at (100, 0, 700, 600).
    */
   void fitBitmap(float sourceWidth, float sourceHeight) {
      float fitHeight;
      float fitWidth;
      if (activity.ratioHeight * sourceWidth / activity.ratioWidth < sourceHeight) {
         fitHeight = activity.ratioHeight * sourceWidth / activity.ratioWidth;
         fitWidth = sourceWidth;
      } else {
         fitWidth = activity.ratioWidth * sourceHeight / activity.ratioHeight;
         fitHeight = sourceHeight;
      }
      int left = (int) ((sourceWidth - fitWidth) / 2.0F);
      int top = (int) ((sourceHeight - fitHeight) / 2.0F);
      backgroundSrcRect.set(left, top, (int) (fitWidth + left), (int) (fitHeight + top));
   }

   public void cropSelected(int left, int top, int right, int bottom) {
      if (selectedIndex >= 0) {
         Bitmap bitmap = activity.photoBitmaps[selectedIndex];
         // A cell bitmap that differs from the original photo is taken to carry a filter, and then
         // both are cropped.
         boolean filtered = bitmap != ((CellGroup) cellGroups.get(0)).cells[selectedIndex].getBitmap();
         if (filtered) {
            // The photo crop replaces the stored photo but leaves the cells alone; the cell bitmap
            // crop updates the cells but keeps the photo.
            cropBitmap(left, top, right, bottom, bitmap, false, false);
            cropBitmap(left, top, right, bottom, ((CellGroup) cellGroups.get(0)).cells[selectedIndex].getBitmap(),
                  true, true);
         } else {
            cropBitmap(left, top, right, bottom, bitmap, false, true);
         }
         if (filtered && activity.effectParams != null && activity.effectParams[selectedIndex] != null) {
            // The effect parameters get a new id from ID_COUNTER.
            activity.effectParams[selectedIndex].setId(Effect_parameter.ID_COUNTER.getAndIncrement());
         }
         invalidate();
      }
   }

   public void cropBitmap(int left, int top, int right, int bottom, Bitmap bitmap, boolean cropKeepFilters,
         boolean updateCells) {
      // Right and bottom are clamped to the bitmap size; left and top are used as given. An empty
      // or inverted crop does nothing.
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      if (right > width) {
         right = width;
      }
      if (bottom > height) {
         bottom = height;
      }
      if (right - left > 0 && bottom - top > 0) {
         Bitmap cropped;
         // Releases before HONEYCOMB_MR1 use the BitmapHelper copy path.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            cropped = BitmapHelper.createBitmap(bitmap, left, top, right - left, bottom - top, false);
         } else {
            cropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
         }
         // The source is recycled only when a new bitmap came back, since Bitmap.createBitmap can
         // return the source itself.
         if (bitmap != cropped) {
            bitmap.recycle();
         }
         if (!cropKeepFilters) {
            activity.photoBitmaps[selectedIndex] = cropped;
         }
         if (updateCells) {
            for (int layout = 0; layout < cellGroups.size(); layout++) {
               ((CellGroup) cellGroups.get(layout)).cells[selectedIndex].setBitmap(cropped, false);
               // Free-mode cells are centered again on the cropped bitmap.
               if (activity.freeMode) {
                  ((CellGroup) cellGroups.get(layout)).cells[selectedIndex].centerBitmap();
               }
            }
         }
      }
   }
}
