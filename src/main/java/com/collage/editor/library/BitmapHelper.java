/*
 * Holds one decoded photo in a public field and offers a plain crop helper over
 * Bitmap.createBitmap.
 */
package com.collage.editor.library;

import android.graphics.Bitmap;

/**
 * Holds a picked photo, such as the collage's background source.
 */
public class BitmapHelper {
   /**
    * The blur level a made background is shown at again when the page is rebuilt.
    */
   public static final int DEFAULT_LEVEL = 10;
   public Bitmap bitmap;

   public int getDefaultLevel() {
      return DEFAULT_LEVEL;
   }

   /**
    * Copies the region starting at x, y with the given width and height out of source, with no
    * matrix; filter is passed through unchanged.
    */
   public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, boolean filter) {
      return Bitmap.createBitmap(source, x, y, width, height, null, filter);
   }
}
