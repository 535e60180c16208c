package net.valmetro.goshuin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import com.squareup.picasso.PicassoProvider;

import net.valmetro.goshuin.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the job tests: the stand-in server, the app's top screen, the stored login and a bounded
 * wait for the app's background work (which posts to the main looper).
 */
abstract class JobTest {
    /** The seeded user of stubs/server/seed.sql and the hash of its password "sanpai-taro". */
    static final String TARO = "taro@example.com";
    static final String TARO_HASH = "a36c70de8d28a32a0e25146b67adfe08e260878e84ccbe44e6fab598193a2944";

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
        // Robolectric installs no content provider of the manifest: Picasso's gives Picasso.get() its context
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Lets the screens' last background answers arrive within this test, not in the next one. */
    @After
    public void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void logIn(String email, String hashedPassword) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.email), email)
                .putString(context.getString(R.string.hashedPassword), hashedPassword).commit();
    }

    static TopActivity startTop() {
        return topScreen().get();
    }

    /** The top screen's controller, for a test that recreates the activity. */
    static ActivityController<TopActivity> topScreen() {
        ActivityController<TopActivity> screen = Robolectric.buildActivity(TopActivity.class).setup();
        waitFor(() -> shown(screen.get()) instanceof TopFragment);
        return screen;
    }

    static Fragment shown(TopActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static void click(TopActivity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert dialog's message, "" when there is none. */
    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Presses a button of the latest alert dialog. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first column of the query's row in the stand-in server's store. */
    static int count(String sql, Object... args) throws Exception {
        PreparedStatement statement = StubServer.db().prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        try (ResultSet rs = statement.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
