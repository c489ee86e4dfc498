/*
 * Small static helpers for the collage: the stored export size and pointer angles.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.content.SharedPreferences;

final class CollageUtils {
   static final String OUTPUT_SIZE = "output_size";

   private CollageUtils() {
   }

   /**
    * The longest side of an exported collage, in pixels.
    */
   static int limitOutputSize(SharedPreferences settings, float defaultSize) {
      // A stored value wins; the default is truncated, so 1080.7 gives 1080.
      return settings.getInt(OUTPUT_SIZE, (int) defaultSize);
   }

   /**
    * Degrees of (x, y) around (cx, cy); clockwise on screen is positive.
    */
   static float angle(float x, float y, float cx, float cy) {
      // The result lies between -180 and 180; a point straight below the centre gives 90.
      return (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
   }
}
