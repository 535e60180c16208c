/*
 * Robolectric test of the kamon omamori flow, from the top screen to the made image. It walks the
 * how-to pages into crest and surname selection and answers the crest search result by hand. After
 * checking the preview it buys twice: first with no purchase set, which makes nothing, then with a
 * purchase set, which makes one image and one history row. It then recreates the activity to check
 * that the retained screen still shows the image without a second row, and ends in the history
 * list, saving the entry to the album.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.widget.FontFitTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OmamoriTest extends JobTest {

    /**
     * Taps the buy button and confirms its dialog; idling the main looper lets the purchase flow's
     * posted work run before the caller checks the outcome.
     */
    static void buy(TopActivity top) {
        click(top, R.id.omamoriImageButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kamonOmamori() throws Exception {
        ActivityController<TopActivity> screen = topScreen();
        TopActivity top = screen.get();
        click(top, R.id.topButton07);
        assertTrue(shown(top) instanceof OmamoriTopFragment);
        // Taps the kamon omamori link inside the how-to web view, then that page's link on to the
        // selection screen.
        InfoPagesTest.tap(InfoPagesTest.webView(top, R.id.howToUseWebView), "file:///android_asset/html/kamonOmamori.html");
        assertTrue(shown(top) instanceof HowToUseOmamoriFragment);
        InfoPagesTest.tap(InfoPagesTest.webView(top, R.id.howToUseWebView), "file:///android_asset/html/kamonOmamoriSelect.html");
        assertTrue(shown(top) instanceof KamonOmamoriSelectFragment);
        assertEquals("こちらから壁紙などにお使いいただける家紋御守が作成できます", ShadowToast.getTextOfLatestToast());

        // the crest comes back from the crest search as that activity returns it
        click(top, R.id.kamonButton);
        // The crest button starts KamonSearchActivity for a result; the test answers it itself
        // with the extras that activity returns: crest id 1 with its name and image.
        Intent search = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(KamonSearchActivity.class.getName(), search.getComponent().getClassName());
        Intent crest = new Intent().putExtra("image", "https://images.crest-catalog.example/images/kamon/1.png")
                .putExtra("kamonId", "1").putExtra("kamonName", "五三桐");
        shadowOf(top).receiveResult(search, Activity.RESULT_OK, crest);
        ((EditText) top.findViewById(R.id.myojiKanjiEditText)).setText("鈴木");
        LinearLayout designs = (LinearLayout) top.findViewById(R.id.linearLayout1);
        // Eight design thumbnails are listed, and the third one opens the preview with the typed
        // surname.
        assertEquals(8, designs.getChildCount());
        designs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown(top) instanceof KamonOmamoriPreviewFragment);
        FontFitTextView myoji = (FontFitTextView) top.findViewById(R.id.myojiTextView);
        assertEquals("鈴木", myoji.getText().toString());
        assertNotNull(myoji.getTypeface());
        assertNotNull(((ImageView) top.findViewById(R.id.omamoriImageView)).getDrawable());

        // unpaid: the purchase flow ends without a purchase and nothing is made
        SqliteUserData data = SqliteUserData.getInstance(top, top.getAssets());
        // Counts are taken relative to this value, because the history database belongs to the
        // process and may already hold rows.
        int before = data.getOmamoriHistory().size();
        buy(top);
        assertTrue(shown(top) instanceof KamonOmamoriPreviewFragment);
        assertEquals(before, data.getOmamoriHistory().size());

        // With an in-app purchase of product 25210 set, the next buy succeeds and shows the
        // purchased message.
        BillingClient.setPurchase(BillingClient.SkuType.INAPP, new Purchase("{\"productId\":\"25210\",\"purchaseToken\":\"t1\"}", ""));
        buy(top);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("御守を購入しました。", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(top) instanceof KamonOmamoriCreatedFragment);
        // The image is made on a background thread, so the test polls until the ImageView holds a
        // bitmap.
        waitFor(() -> ((ImageView) top.findViewById(R.id.omamoriImageView)).getDrawable() instanceof BitmapDrawable);
        List<Map<String, Object>> made = data.getOmamoriHistory();
        assertEquals(before + 1, made.size());
        // The new row is expected at index 0, with the surname under namae and the saved file's
        // name under imageName.
        assertEquals("鈴木", made.get(0).get("namae"));
        assertTrue(new File(top.getFilesDir(), made.get(0).get("imageName").toString()).isFile());

        // turned, the screen is made anew and shows the same omamori without making a second one
        screen.recreate();
        // The controller's activity is a new one after recreate, so its views are looked up again;
        // an unchanged count shows that the image came from the retained fragment and not from a
        // second run.
        TopActivity turned = screen.get();
        waitFor(() -> ((ImageView) turned.findViewById(R.id.omamoriImageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals(before + 1, data.getOmamoriHistory().size());

        // back to the design screen, its history lists the omamori and saves it to the album
        turned.onBackPressed();
        // Two back presses leave the made screen and the preview and return to the design screen.
        turned.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(turned, R.id.historyButton);
        assertTrue(shown(turned) instanceof OmamoriHistoryFragment);
        ListView list = (ListView) turned.findViewById(R.id.list);
        assertEquals(before + 1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.textView)).getText().toString().contains("名前：鈴木"));
        // Tapping an item asks whether to save it; the positive button saves, and a dialog titled
        // with the saved notice follows.
        list.performItemClick(row, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("フォトアルバムへ保存しました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
