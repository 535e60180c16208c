/*
 * Checks how the app starts: the splash hands over to TopActivity, and the application logs in
 * with stored credentials. An accepted login sets loginUserId and isSuperPremium with no dialog on
 * the top screen; a refused one sets showLoginFailDialog, which the top screen shows as a dialog
 * and then clears.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends JobTest {

    @Test
    public void splashLeadsToTheTopScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A second of clock lets the splash start TopActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself, so back does not return to it.
        assertTrue(splash.isFinishing());

        TopActivity top = Robolectric.buildActivity(TopActivity.class, next).setup().get();
        waitFor(() -> shown(top) instanceof TopFragment);
        assertEquals(View.VISIBLE, top.findViewById(R.id.keywordEditText).getVisibility());
    }

    @Test
    public void storedCredentialsFetchTheUsersData() {
        logIn(TARO, TARO_HASH);
        GoshuinApplication application = (GoshuinApplication) RuntimeEnvironment.getApplication();
        // getUserData runs the login in the background; the waits below poll its result.
        application.getUserData();
        waitFor(() -> application.loginUserId == 1);
        // The seeded user is not super premium: "0".
        assertEquals("0", application.isSuperPremium);
        startTop();
        // "" from message() means no alert dialog was raised.
        assertEquals("", message());
    }

    @Test
    public void refusedStoredCredentialsAreToldOnTheTopScreen() {
        // A hash the server refuses, for the same seeded user.
        logIn(TARO, "0000");
        GoshuinApplication application = (GoshuinApplication) RuntimeEnvironment.getApplication();
        application.getUserData();
        waitFor(() -> application.showLoginFailDialog);
        startTop();
        assertEquals("ログインできませんでした。メールアドレスとパスワードをご確認ください。", message());
        // The top screen clears the flag once it has shown the dialog.
        assertFalse(application.showLoginFailDialog);
    }
}
