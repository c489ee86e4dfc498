/*
 * Runs the app once on real image files named in the photos system property and saves the
 * resulting screen, using Screen for the launch and the capture.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start command: launches the app, answers its picker with the files named by
 * -Dphotos=a.jpg,b.jpg and saves the screen to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
   @Test
   public void start() throws Exception {
      // The photos property must be set, or getProperty returns null and the split fails.
      String[] names = System.getProperty("photos").split(",");
      File[] photos = new File[names.length];
      for (int index = 0; index < names.length; index++) {
         photos[index] = new File(names[index]).getAbsoluteFile();
      }
      Screen.save(Screen.start(photos), "screen");
   }
}
