/*
 * Runs the app's start as a test: it builds SplashActivity, moves the clock one second so the
 * splash starts the top screen, builds that screen visibly, then prints the title, the action bar
 * title and every visible non-empty text. It finally draws the window's decor view into
 * target/start.png. Native graphics mode makes the drawing produce real pixels.
 */
package net.valmetro.goshuin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in server, SplashActivity, the clock past the splash to the
 * top screen; prints the screen's title and visible texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobTest {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One second of clock is enough for the splash to start its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // visible() attaches the window, so the decor view is laid out and has a size to draw.
        TopActivity top = Robolectric.buildActivity(TopActivity.class, next).setup().visible().get();
        waitFor(() -> shown(top) instanceof TopFragment);
        // Two more seconds of clock let the top screen's delayed main-looper work run before its
        // texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("title: " + top.getTitle() + " / action bar: " + top.getActionBar().getTitle());
        print(top.getWindow().getDecorView());
        View root = top.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /**
     * Walks the view tree depth first, in child order.
     */
    private static void print(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts inside hidden
        // groups are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass counts, such as a button or an edit field, but empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() != 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
