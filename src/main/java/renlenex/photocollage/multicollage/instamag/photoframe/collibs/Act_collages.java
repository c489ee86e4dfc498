/*
 * Runs the collage editor from launch: it opens the system picker for several images, decodes up
 * to as many as there are photo-count layouts, and builds a fresh CollageView from them in the
 * page holder. Every button goes through onControl and every seek bar through onProgressChanged;
 * both either switch the visible panel and mode flags or call into the current CollageView. Picker
 * and filter-screen results return through onActivityResult, keyed by the request codes.
 * createCollage reads photoBitmaps, so it runs only after they are decoded, and it replaces the
 * view on each call, including when free mode is toggled.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.collage.editor.library.BitmapHelper;
import com.collage.editor.library.Effect_parameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import renlenex.photocollage.multicollage.instamag.photoframe.R;
import renlenex.photocollage.multicollage.instamag.photoframe.layout.LayoutFactory;
import renlenex.photocollage.multicollage.instamag.photoframe.mytxt.TextData;
import renlenex.photocollage.multicollage.instamag.photoframe.mytxt.TextStickerView;
import renlenex.photocollage.multicollage.instamag.photoframe.stiklibs.StickerView;

/**
 * The collage screen and the app's start: it asks the system picker for the photos, builds the
 * CollageView from them and wires the bars, panels and the cell menu to it.
 */
public class Act_collages extends Activity implements SeekBar.OnSeekBarChangeListener {
   static final String TAG = "Act_collages";
   /**
    * Request codes that onActivityResult uses to tell which launch came back.
    */
   static final int PICK_PHOTOS = 1;
   static final int PICK_BACKGROUND = 2;
   static final int EFFECT = 666;
   /**
    * Not a request code: the only value for which showMenu makes the cell menu visible.
    */
   static final int CELL_MENU = 7;
   /**
    * PANELS and TABS are parallel arrays: tab i opens panel i, so their order must match.
    */
   private static final int[] PANELS = {R.id.panel_layouts, R.id.panel_adjust, R.id.panel_background,
         R.id.panel_add};
   private static final int[] TABS = {R.id.tab_layouts, R.id.tab_adjust, R.id.tab_background, R.id.tab_add};
   /**
    * The photo handed to the filter screen, and the filtered photo it hands back.
    */
   public static Bitmap effectBitmap;

   CollageView collageView;
   Bitmap[] photoBitmaps;
   Effect_parameter[] effectParams;
   boolean freeMode;
   boolean swapMode;
   boolean effectMode;
   /**
    * Set just before a free-mode toggle rebuilds the page: true only when the old view's
    * displayMode was not 0 and a background photo has been picked.
    */
   boolean restoreBackground;
   BitmapHelper backgroundSource;
   int backgroundLevel;
   /**
    * The page ratio; createCollage resets both parts to a square.
    */
   float ratioWidth = 1.0F;
   float ratioHeight = 1.0F;
   int screenWidth;
   int screenHeight;
   int topBarHeight;
   int bottomBarHeight;
   SeekBar sizeSeekBar;
   SeekBar spaceSeekBar;
   SeekBar cornerSeekBar;
   SeekBar blurSeekBar;
   View cellMenu;
   View swapHintView;
   View effectHintView;
   ViewGroup stickerLayout;
   LayoutAdapter layoutAdapter;
   CellGestureDetector cellGestureDetector;
   SharedPreferences outputSettings;
   Bitmap cellFrame;
   Bitmap cellMask;
   Paint freeCellStyle;
   int effectBitmapWidth;
   int effectBitmapHeight;
   int effectIndex;
   /**
    * Holds the id of the visible panel, not a tab index.
    */
   private int editState;
   private ViewGroup pageHolder;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.act_collages);
      // The screen size in pixels sizes the page, the cells and the free-cell border.
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      screenWidth = metrics.widthPixels;
      screenHeight = metrics.heightPixels;
      topBarHeight = getResources().getDimensionPixelSize(R.dimen.top_bar);
      bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar);
      outputSettings = getSharedPreferences("settings", MODE_PRIVATE);
      freeCellStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
      freeCellStyle.setStyle(Paint.Style.STROKE);
      freeCellStyle.setColor(Color.WHITE);
      // The border width scales with the screen, so a 1080-pixel-wide screen gives 9 pixels.
      freeCellStyle.setStrokeWidth(screenWidth / 120.0F);
      pageHolder = findViewById(R.id.page_holder);
      stickerLayout = findViewById(R.id.sticker_layout);
      cellMenu = findViewById(R.id.cell_menu);
      swapHintView = findViewById(R.id.swap_hint);
      effectHintView = findViewById(R.id.effect_hint);
      sizeSeekBar = findViewById(R.id.seek_size);
      spaceSeekBar = findViewById(R.id.seek_space);
      cornerSeekBar = findViewById(R.id.seek_corner);
      blurSeekBar = findViewById(R.id.seek_blur);
      // One listener serves all four bars; onProgressChanged tells them apart by identity.
      for (SeekBar bar : new SeekBar[]{sizeSeekBar, spaceSeekBar, cornerSeekBar, blurSeekBar}) {
         bar.setOnSeekBarChangeListener(this);
      }
      layoutAdapter = new LayoutAdapter(this);
      GridView layouts = findViewById(R.id.panel_layouts);
      layouts.setAdapter(layoutAdapter);
      // The tapped position is stored and the grid redrawn before the view switches, so the
      // highlight matches the layout shown.
      layouts.setOnItemClickListener((parent, view, position, id) -> {
         layoutAdapter.selectedPosition = position;
         layoutAdapter.refresh();
         collageView.changeLayout(position);
      });
      // The editor opens on the layouts panel.
      setEditState(R.id.panel_layouts);
      // Several images may be picked; a cancel here finishes the activity, since no collage exists
      // yet.
      startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_PHOTOS);
   }

   /**
    * Builds a new CollageView for photoBitmaps on a square page, with the controls at their
    * defaults.
    */
   private void createCollage() {
      ratioWidth = 1.0F;
      ratioHeight = 1.0F;
      layoutAdapter.selectedPosition = 0;
      // LAYOUTS is indexed by photo count minus one, so 3 photos use LAYOUTS[2]; photoBitmaps must
      // be non-empty and no longer than LAYOUTS, which onActivityResult ensures.
      layoutAdapter.setLayouts(LayoutFactory.LAYOUTS[photoBitmaps.length - 1]);
      layoutAdapter.refresh();
      cellMenu.setVisibility(View.INVISIBLE);
      // A new view each time; the previous one is removed from pageHolder.
      collageView = new CollageView(this, this, screenWidth, screenHeight);
      pageHolder.removeAllViews();
      pageHolder.addView(collageView);
      // Set in code, so fromUser is false and onProgressChanged ignores these changes.
      sizeSeekBar.setProgress(getResources().getInteger(R.integer.defu_sizvalue));
      spaceSeekBar.setProgress(getResources().getInteger(R.integer.deful_spvalues));
      cornerSeekBar.setProgress(0);
      // With one photo the controls that need two are hidden.
      if (photoBitmaps.length == 1) {
         onSinglePhotoLeft();
      }
   }

   int getEditState() {
      return editState;
   }

   /**
    * Shows the bottom panel with the given id and hides the others.
    */
   void setEditState(int state) {
      editState = state;
      for (int panel : PANELS) {
         // A state that matches no panel id hides every panel.
         findViewById(panel).setVisibility(panel == state ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Any other value hides the menu while keeping its space in the layout.
    */
   void showMenu(int menu) {
      cellMenu.setVisibility(menu == CELL_MENU ? View.VISIBLE : View.INVISIBLE);
   }

   /**
    * Hides what needs two photos: swapping, spacing and deleting.
    */
   void onSinglePhotoLeft() {
      findViewById(R.id.btn_swap).setVisibility(View.GONE);
      findViewById(R.id.btn_delete).setVisibility(View.GONE);
      findViewById(R.id.row_space).setVisibility(View.GONE);
   }

   /**
    * The button on the selected free-mode cell removes its photo; the last photo stays. The tap has
    * already toggled the selection off, so the cell is the one selected when the touch began.
    */
   void onCellButtonClicked() {
      if (freeMode && photoBitmaps.length > 1) {
         collageView.removeCell(collageView.lastClick, screenWidth, screenHeight);
      }
   }

   /**
    * Both coordinates scale screenWidth by the view's ratios; on a square page 1080 pixels wide
    * the centre is each offset plus 540.
    */
   private PointF pageCenter() {
      return new PointF(collageView.offSetx + screenWidth * collageView.widthRatio / 2.0F,
            collageView.offSety + screenWidth * collageView.heightRatio / 2.0F);
   }

   /**
    * The click handler of every button in act_collages.xml.
    */
   public void onControl(View control) {
      int id = control.getId();
      // A tab id matches no button id below, so a tab only switches the panel.
      for (int tab = 0; tab < TABS.length; tab++) {
         if (id == TABS[tab]) {
            setEditState(PANELS[tab]);
         }
      }
      if (id == R.id.btn_ratio) {
         collageView.togglePageRatio();
      } else if (id == R.id.btn_free) {
         freeMode = !freeMode;
         // Read from the old view before createCollage replaces it.
         restoreBackground = collageView.displayMode != 0 && backgroundSource != null;
         createCollage();
      } else if (id == R.id.btn_save) {
         // saveCollage returns the saved path, or null when saving failed.
         String path = collageView.saveCollage(screenWidth, screenHeight);
         Toast.makeText(this, path != null ? path : getString(R.string.save_failed), Toast.LENGTH_LONG).show();
      } else if (id == R.id.btn_swap) {
         swapMode = true;
         swapHintView.setVisibility(View.VISIBLE);
      } else if (id == R.id.btn_filter) {
         // With a cell selected the filter opens at once; otherwise effect mode waits for a cell
         // tap and shows the hint.
         if (collageView.selectedIndex >= 0) {
            collageView.openFilter();
         } else {
            effectMode = true;
            effectHintView.setVisibility(View.VISIBLE);
         }
      } else if (id == R.id.btn_crop) {
         new AlertDialog.Builder(this).setItems(R.array.crop_ratios, (dialog, which) -> crop(which)).show();
      } else if (id == R.id.btn_fit || id == R.id.btn_fill) {
         // Fit maps to scale mode 2 and fill to 1, the values Cell.setScaleMode reads as fit and
         // fill.
         collageView.setSelectedScaleMode(id == R.id.btn_fit ? 2 : 1);
      } else if (id == R.id.btn_delete) {
         collageView.removeCell(collageView.selectedIndex, screenWidth, screenHeight);
      } else if (id == R.id.btn_black || id == R.id.btn_blue || id == R.id.btn_pink) {
         collageView.displayMode = 0;
         // The colour is read from the button's own background tint, so it is set where the button
         // is declared.
         collageView.setSolidColor(control.getBackgroundTintList().getDefaultColor());
      } else if (id == R.id.btn_pattern) {
         collageView.displayMode = 0;
         collageView.setShaderBitmap(0, BitmapFactory.decodeResource(getResources(), R.drawable.pattern));
      } else if (id == R.id.btn_white) {
         collageView.displayMode = 0;
         collageView.setShaderBitmap(-1, null);
      } else if (id == R.id.btn_photo) {
         startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_BACKGROUND);
      } else if (id == R.id.btn_frames) {
         collageView.loadSourceImage(blurSeekBar.getProgress(), true);
      } else if (id == R.id.btn_sticker) {
         // Stickers and text start at the page centre.
         PointF center = pageCenter();
         stickerLayout.addView(new StickerView(this, BitmapFactory.decodeResource(getResources(), R.drawable.sticker),
               center.x, center.y));
      } else if (id == R.id.btn_text) {
         EditText input = new EditText(this);
         new AlertDialog.Builder(this).setView(input).setNegativeButton(android.R.string.cancel, null)
               .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                  PointF center = pageCenter();
                  // Empty text adds nothing.
                  if (input.getText().length() > 0) {
                     stickerLayout.addView(new TextStickerView(this, new TextData(input.getText().toString(),
                           center.x, center.y)));
                  }
               }).show();
      }
   }

   /**
    * Crops the selected photo to the centred largest part with the ratio of crop_ratios[which].
    */
   private void crop(int which) {
      Bitmap photo = photoBitmaps[collageView.selectedIndex];
      // which 0 gives 1:1, 1 gives 4:3 and 2 gives 3:4; a cell must be selected, since
      // selectedIndex indexes photoBitmaps.
      int ratioW = which == 1 ? 4 : which == 2 ? 3 : 1;
      int ratioH = which == 1 ? 3 : which == 2 ? 4 : 1;
      // For a 4000 x 3000 photo at 3:4, width = min(4000, 3000 * 3 / 4) = 2250 and height = 2250 *
      // 4 / 3 = 3000, so left = 875 and top = 0; integer division truncates.
      int width = Math.min(photo.getWidth(), photo.getHeight() * ratioW / ratioH);
      int height = width * ratioH / ratioW;
      int left = (photo.getWidth() - width) / 2;
      int top = (photo.getHeight() - height) / 2;
      collageView.cropSelected(left, top, left + width, top + height);
   }

   @Override
   public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      // Only user drags edit the page; values set in code are skipped.
      if (!fromUser) {
         return;
      }
      if (bar == sizeSeekBar) {
         collageView.changePageSize(collageView.currentLayout, collageView.pageMatrix, progress, false);
      } else if (bar == spaceSeekBar) {
         collageView.changeSpace(collageView.currentLayout, progress, false);
      } else if (bar == cornerSeekBar) {
         collageView.changeCornerRadius(progress);
      } else {
         // Any other bar is the blur bar, whose progress is the blur level.
         collageView.loadSourceImage(progress, false);
      }
   }

   @Override
   public void onStartTrackingTouch(SeekBar bar) {
   }

   @Override
   public void onStopTrackingTouch(SeekBar bar) {
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A cancel or empty result ends the activity only before the first collage; later cancels
      // leave the editor as it is.
      if (resultCode != RESULT_OK || data == null) {
         if (collageView == null) {
            finish();
         }
      } else if (requestCode == PICK_PHOTOS) {
         List<Uri> uris = new ArrayList<>();
         // A multiple pick returns ClipData; a single pick may come only as getData.
         ClipData clip = data.getClipData();
         if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
               uris.add(clip.getItemAt(index).getUri());
            }
         } else if (data.getData() != null) {
            uris.add(data.getData());
         }
         if (uris.isEmpty()) {
            finish();
            return;
         }
         // Photos beyond the number of photo-count layouts are dropped.
         photoBitmaps = new Bitmap[Math.min(uris.size(), LayoutFactory.LAYOUTS.length)];
         for (int index = 0; index < photoBitmaps.length; index++) {
            // decode returns null when an image cannot be read, and that null is stored.
            photoBitmaps[index] = decode(uris.get(index));
         }
         effectParams = new Effect_parameter[photoBitmaps.length];
         createCollage();
      } else if (requestCode == PICK_BACKGROUND) {
         backgroundSource = new BitmapHelper();
         backgroundSource.bitmap = decode(data.getData());
         collageView.loadSourceImage(blurSeekBar.getProgress(), false);
      } else if (requestCode == EFFECT) {
         // The filter screen leaves its result in the static effectBitmap, and its parameters come
         // back in the result extra.
         collageView.setImg(effectBitmap);
         collageView.setEffectParameter((Effect_parameter) data.getSerializableExtra(Effect_parameter.EXTRA));
         collageView.invalidate();
      }
   }

   private Bitmap decode(Uri uri) {
      // The stream is closed by try-with-resources; decodeStream also returns null for data it
      // cannot decode.
      try (InputStream stream = getContentResolver().openInputStream(uri)) {
         return BitmapFactory.decodeStream(stream);
      } catch (IOException e) {
         Log.e(TAG, "cannot read " + uri, e);
         return null;
      }
   }

   /**
    * A copy of the photo blurred by level: shrunk by level + 1 and stretched back with filtering.
    * Level 0 gives an unchanged copy.
    */
   static Bitmap createBackground(Act_collages activity, Bitmap source, int level) {
      if (level <= 0) {
         return source.copy(Bitmap.Config.ARGB_8888, false);
      }
      // A 1000 x 800 photo at level 9 shrinks to 100 x 80 and is stretched back to 1000 x 800;
      // Math.max keeps at least one pixel when the level is high.
      Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / (level + 1)),
            Math.max(1, source.getHeight() / (level + 1)), true);
      Bitmap blurred = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
      // Only the temporary small copy is recycled; source is left as it was.
      small.recycle();
      return blurred;
   }

   @Override
   protected void onDestroy() {
      // collageView is still null when the first pick was cancelled.
      if (collageView != null) {
         collageView.releaseCells();
      }
      super.onDestroy();
   }
}
