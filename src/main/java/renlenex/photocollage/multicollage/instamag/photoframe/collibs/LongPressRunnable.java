/*
 * Runs one step of a timed pulse on the CollageView each time it is posted, reposting itself until
 * the last step and then restoring the saved zoom and size.
 */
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
      // Clearing pulsing elsewhere ends the chain at the next posted run.
      if (!view.pulsing) {
         return;
      }
      if (view.pulseStep < view.maxPulseStep) {
         view.pulseStep++;
         view.changePageSize(view.currentLayout, view.pageMatrix, view.adjustProgress(view.pulseStep), false);
         view.postDelayed(this, view.dur_step);
      } else {
         view.pageMatrix.set(view.savedMat);
         view.sizeProgress = view.previous_progress;
         view.activity.sizeSeekBar.setProgress(view.previous_progress);
         view.pulsing = false;
         view.invalidate();
      }
   }
}
