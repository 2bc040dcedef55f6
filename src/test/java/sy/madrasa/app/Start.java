/*
 * Launches MainActivity with the launcher intent under native graphics, then prints whether setup
 * or the web view is showing, along with setup's texts or the loaded URL. It also saves a PNG of
 * the whole window to target/start.png.
 */
package sy.madrasa.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher does and tells what its screen shows; not one of the tests.
 * Run alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void launch() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("sy.madrasa.app", MainActivity.class.getName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch)
        .create().start().resume().visible().get();

    WebView web = activity.findViewById(R.id.web);
    // Setup shows when no school is saved, which is the case in a fresh run.
    if (activity.findViewById(R.id.setup).getVisibility() == View.VISIBLE) {
      System.out.println("Setup screen is showing.");
      for (int id : new int[] {R.id.setup_title_text, R.id.setup_help_text, R.id.switch_mode}) {
        System.out.println("  " + ((TextView) activity.findViewById(id)).getText());
      }
    } else {
      System.out.println("Web view is showing: " + shadowOf(web).getLastLoadedUrl());
    }

    View screen = activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      // PNG is lossless, so the quality argument has no effect.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture of the screen: target/start.png");
  }
}
