/*
 * Launches the main activity under Robolectric, prints the text of every touchable button, and
 * saves a drawing of the window as a PNG.
 */
package com.raldefen.lwp.music.apple;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.raldefen.lwp.music.apple.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** Starts the app (not a test): prints the main screen's buttons and writes target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.getWindow().getDecorView();
        ArrayList<View> buttons = new ArrayList<>();
        // Collects the touchable views of the whole window tree, so buttons inside the fragment
        // are included.
        root.addTouchables(buttons);
        buttons.stream().filter(view -> view instanceof Button)
                .forEach(view -> System.out.println("Button: " + ((Button) view).getText()));
        // Sized from the decor view, which setupActivity has already laid out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, which must contain a target folder.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
