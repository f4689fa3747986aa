/*
 * The test has no assertions. It drives the main activity through create, start, resume and
 * visible, then prints its texts and saves a picture for a person to inspect. It passes unless
 * building, drawing or writing the file throws.
 */
package pl.quavelio.iftracker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the host would (`mvn -B test -Dtest=StartApp`): the manifest's application and
 * the launcher activity, a few seconds of the main looper, then the main screen's texts and a
 * screenshot in target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Three seconds of the main looper let the screen's posted clock updates run before its
        // texts are read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        for (int id : new int[]{R.id.headlineTV, R.id.clockTV, R.id.fromTimeTV, R.id.toTimeTV}) {
            TextView textView = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + textView.getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size the decor view was laid out to. Under NATIVE graphics mode,
        // draw renders the real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // This creates target/screens when it is missing; the boolean result is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
