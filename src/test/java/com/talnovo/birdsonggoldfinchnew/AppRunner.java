/*
 * A single Robolectric test that drives the app like a launch. It builds HomeActivity and, when
 * the screen property is set, taps that screen's home row and builds the activity from the intent
 * the tap produced. It then lets ServiceRunner run the service work, prints the visible text tree
 * and renders the decor view to a PNG. find and print both walk the view tree depth-first; nothing
 * is asserted, so the test passes whenever every step completes without an exception.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as Android does: the launcher's HomeActivity, or with
 * -Dscreen=Audio1591NN the screen that its row opens. Prints the text on screen and writes target/screen.png.
 * Run by name only (README): mvn -B test -Dtest=AppRunner [-Dscreen=Audio159092]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp") // tall enough for the home screen's 14 rows
public class AppRunner {
    @Test
    public void start() throws Exception {
        ServiceRunner services = new ServiceRunner();
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The property holds a screen class name; removing "Audio159" leaves the suffix that is
        // looked up in HomeActivity.SCREENS, so "Audio159092" looks up "092", and an unknown name
        // gives -1.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            ListView list = (ListView) find(activity.getWindow().getDecorView());
            int row = Arrays.asList(HomeActivity.SCREENS).indexOf(screen.replace("Audio159", ""));
            // The click only records the intent; Robolectric does not launch the activity, so it
            // is built here from that intent.
            list.performItemClick(null, row, row);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        }
        // Service work runs only after the final activity exists, so whatever that activity
        // requested is included before the screen is printed.
        services.run();
        View root = activity.getWindow().getDecorView();
        print(root);
        // setup() has laid out the decor view, so its width and height size the bitmap;
        // FileOutputStream does not create the target folder, so the folder must already exist.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/screen.png");
    }

    /**
     * Returns the first ListView in depth-first order, or null; the row tap above depends on the
     * home screen having one.
     */
    private static View find(View view) {
        if (view instanceof ListView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden labels
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
