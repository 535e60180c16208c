/*
 * Checks the info screens built on web views. The helpers find the fragment in the R.id.fragment
 * container and feed a URL to the web view's client as a tap would. They then check whether the
 * tap loaded in place, switched fragments or started an outside ACTION_VIEW activity. openByName
 * builds SetFragmentActivity from a fragment class name plus an optional map of extras, which the
 * last test uses to open a named section and to show that an unknown name leads to TopActivity.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest extends JobTest {

    static Fragment shownIn(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static WebView webView(FragmentActivity activity, int id) {
        // Looks the web view up inside the shown fragment's own view.
        return (WebView) shownIn(activity).getView().findViewById(id);
    }

    /** Taps a link of the web view as the user's tap would. */
    static void tap(WebView webView, String url) {
        // The client's return value is ignored; the effect is read afterwards from the shadow or
        // the activity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tapping the link leaves the app: the activity started next views that URL. */
    static void assertLeaves(FragmentActivity activity, WebView webView, String url) {
        // Clearing first ensures the intent read after the tap is the one this tap started.
        shadowOf(activity).clearNextStartedActivities();
        tap(webView, url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    static SetFragmentActivity openByName(String name, HashMap<String, String> extra) {
        // The class name goes under 'fragment' and the map under 'extra'; a null map adds no
        // extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class).putExtra("fragment", name);
        if (extra != null) {
            intent.putExtra("extra", extra);
        }
        SetFragmentActivity activity = Robolectric.buildActivity(SetFragmentActivity.class, intent).setup().get();
        // Idling lets any fragment transaction or redirect queued during setup run before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void surnameOmamori() {
        TopActivity top = startTop();
        click(top, R.id.topButton07);
        // The omamori link switches to its own how-to fragment, which loads its asset page.
        tap(webView(top, R.id.howToUseWebView), "file:///android_asset/html/myojiOmamori.html");
        assertTrue(shown(top) instanceof HowToUseMyojiOmamoriFragment);
        WebView page = webView(top, R.id.howToUseWebView);
        assertEquals("file:///android_asset/html/howToUseMyojiOmamori.html", shadowOf(page).getLastLoadedUrl());
        assertLeaves(top, page, "market://details?id=net.myoji_yurai.myojiAndroid");
    }

    @Test
    public void infoPages() {
        TopActivity top = startTop();
        click(top, R.id.topButton11);
        assertTrue(shown(top) instanceof BasicKnowledgeFragment);
        WebView page = webView(top, R.id.basicKnowledgeWebView);
        assertEquals("file:///android_asset/html/basicKnowledge.html", shadowOf(page).getLastLoadedUrl());
        assertLeaves(top, page, "https://www.example.com/");
        // An anchor within the same asset page loads in the web view instead of leaving the app.
        tap(page, "file:///android_asset/html/basicKnowledge.html#manner");
        assertEquals("file:///android_asset/html/basicKnowledge.html#manner", shadowOf(page).getLastLoadedUrl());

        // Back returns to the top screen so the next button can be tapped.
        top.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(top, R.id.topButton12);
        assertTrue(shown(top) instanceof AppsFragment);
        page = webView(top, R.id.webView);
        assertEquals("file:///android_asset/html/app/apps.html", shadowOf(page).getLastLoadedUrl());
        assertLeaves(top, page, "https://www.example.com/apps/");

        // the how-to page: its registration links open their screens, others leave the app
        SetFragmentActivity howTo = openByName(HowToUseFragment.class.getName(), null);
        // The registration link opens UserRegistFragment with isPremium false, while the premium
        // variant opens JoinPremiumFragment.
        tap(webView(howTo, R.id.howToUseWebView), "https://www.appmaker.example/mapp/userRegist.htm");
        assertTrue(shownIn(howTo) instanceof UserRegistFragment);
        assertFalse(shownIn(howTo).getArguments().getBoolean("isPremium"));
        // Popping back returns to the how-to page so its web view is found again.
        howTo.getSupportFragmentManager().popBackStackImmediate();
        tap(webView(howTo, R.id.howToUseWebView), "https://www.appmaker.example/mapp/userRegistPremium.htm");
        assertTrue(shownIn(howTo) instanceof JoinPremiumFragment);
        howTo.getSupportFragmentManager().popBackStackImmediate();
        assertLeaves(howTo, webView(howTo, R.id.howToUseWebView), "https://www.appmaker.example/contact_app.html");
    }

    @Test
    public void openScreenByName() {
        HashMap<String, String> extra = new HashMap<>();
        // The name 'faq' becomes the #faq anchor of the loaded page.
        extra.put("name", "faq");
        SetFragmentActivity activity = openByName(HowToUseFragment.class.getName(), extra);
        assertTrue(shownIn(activity) instanceof HowToUseFragment);
        assertEquals("https://www.appmaker.example/howToUseAndroid/goshuin/howToUse.html#faq",
                shadowOf(webView(activity, R.id.howToUseWebView)).getLastLoadedUrl());

        SetFragmentActivity bad = openByName("net.valmetro.goshuin.NoSuchFragment", extra);
        // An unknown class name makes the activity start TopActivity instead.
        assertEquals(TopActivity.class.getName(), shadowOf(bad).getNextStartedActivity().getComponent().getClassName());
    }
}
