/*
 * Holds one shared, mutable screen value in a static field; no instances exist.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.util;

public final class ScreenInfo {
   /**
    * How far past the page's sides the zoomed cells may draw, in pixels.
    */
   public static int sideMargin;

   private ScreenInfo() {
   }
}
