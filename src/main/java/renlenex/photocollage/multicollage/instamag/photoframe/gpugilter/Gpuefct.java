/*
 * Shows the photo from Act_collages.effectBitmap with one button per filter name, and each press
 * redraws the photo through a colour matrix. The chosen index and its result stay in fields. Apply
 * writes the result back to the same static field and returns the index in an Effect_parameter;
 * Cancel returns only RESULT_CANCELED and leaves the field as it was.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.gpugilter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.collage.editor.library.Effect_parameter;

import renlenex.photocollage.multicollage.instamag.photoframe.R;
import renlenex.photocollage.multicollage.instamag.photoframe.collibs.Act_collages;

/**
 * The filter screen. A stand-in for the GPU filter renderer: its few colour filters are colour
 * matrices applied on the CPU. It shows Act_collages.effectBitmap; Apply hands the filtered photo
 * back through the same field, with an Effect_parameter naming the filter; Cancel hands back
 * nothing.
 */
public class Gpuefct extends Activity {
   /**
    * Colour matrices in the order of R.array.filters: none, gray, sepia, invert.
    */
   static final float[][] FILTERS = {
         null,
         {0.299F, 0.587F, 0.114F, 0, 0, 0.299F, 0.587F, 0.114F, 0, 0, 0.299F, 0.587F, 0.114F, 0, 0, 0, 0, 0, 1, 0},
         {0.393F, 0.769F, 0.189F, 0, 0, 0.349F, 0.686F, 0.168F, 0, 0, 0.272F, 0.534F, 0.131F, 0, 0, 0, 0, 0, 1, 0},
         {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}};
   private Bitmap source;
   private Bitmap filtered;
   /**
    * Stays 0 if no button is pressed, so Apply then returns filter 0 with the unchanged photo.
    */
   private int filter;
   private ImageView image;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.gpuefct);
      source = Act_collages.effectBitmap;
      filtered = source;
      image = findViewById(R.id.effect_image);
      image.setImageBitmap(source);
      LinearLayout row = findViewById(R.id.effect_filters);
      String[] names = getResources().getStringArray(R.array.filters);
      for (int index = 0; index < names.length; index++) {
         Button button = new Button(this);
         button.setText(names[index]);
         // The button's position is used directly as an index into FILTERS, so R.array.filters
         // must not list more names than FILTERS has rows.
         int chosen = index;
         button.setOnClickListener(view -> show(chosen));
         // Width 0 with weight 1 gives every button an equal share of the row.
         row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
      }
   }

   private void show(int index) {
      filter = index;
      // Always starts from source, so filters replace each other rather than stack.
      filtered = apply(source, index);
      image.setImageBitmap(filtered);
   }

   /**
    * Filter 0 gives the photo itself.
    */
   static Bitmap apply(Bitmap photo, int filter) {
      if (FILTERS[filter] == null) {
         return photo;
      }
      // Each of the four matrix rows builds one output channel from R, G, B, A and an offset; in
      // the invert rows a red of 200 becomes -200 + 255 = 55, and the fourth row keeps alpha.
      Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
      Paint paint = new Paint();
      paint.setColorFilter(new ColorMatrixColorFilter(FILTERS[filter]));
      new Canvas(result).drawBitmap(photo, 0.0F, 0.0F, paint);
      return result;
   }

   public void onApply(View button) {
      // Set before finish, so the filtered photo is in place when the result reaches the caller.
      Act_collages.effectBitmap = filtered;
      setResult(RESULT_OK, new Intent().putExtra(Effect_parameter.EXTRA, new Effect_parameter(filter)));
      finish();
   }

   public void onCancel(View button) {
      setResult(RESULT_CANCELED);
      finish();
   }
}
