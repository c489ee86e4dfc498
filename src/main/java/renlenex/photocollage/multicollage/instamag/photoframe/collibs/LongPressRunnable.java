package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

/**
 * The long-press pulse: steps the page size through adjustProgress, then puts the zoom and the
 * size bar back.
 */
class LongPressRunnable implements Runnable {
   private final CollageView view;

   LongPressRunnable(CollageView view) {
      this.view = view;
   }

   @Override
   public void run() {
      if (!view.clicked) {
         return;
      }
      if (view.numclk < view.maxAngle) {
         view.numclk++;
         view.changePageSize(view.currentLayout, view.img_Matrix, view.adjustProgress(view.numclk), false);
         view.postDelayed(this, view.dur_step);
      } else {
         view.img_Matrix.set(view.savedMat);
         view.sizeProgress = view.previous_progress;
         view.activity.sizeSeekBar.setProgress(view.previous_progress);
         view.clicked = false;
         view.invalidate();
      }
   }
}
