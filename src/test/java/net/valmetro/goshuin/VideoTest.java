/*
 * Covers the video screens against the server started by JobTest: everyone's list with sorting,
 * liking and playback, posting a trimmed clip, editing and deleting the user's own videos, and one
 * user's videos. Results are checked in the server's video and video_like tables, and uploaded
 * files are fetched back over HTTP from localhost. postATrimmedVideo makes real clips with ffmpeg
 * and measures the upload with ffprobe, so it needs both tools on the path. Rows are found by
 * their comment text through list, row and find, which read the list of whichever fragment is
 * shown.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.edmodo.rangebar.RangeBar;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Scanner;

import net.valmetro.goshuin.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends JobTest {

    @Test
    public void everyonesVideosSortPlayAndLike() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        // The first top button opens the everyone's-videos list.
        click(top, R.id.topButton01);
        waitFor(() -> row(top, "千本鳥居を歩きました。") != null);
        assertNotNull(row(top, "初詣の様子。"));
        // One seeded video does not appear in this list.
        assertNull(row(top, "舞台からの眺め。"));

        // いいね順: taro's video, liked once, comes first
        menu(top, R.id.menu_ranking_switch);
        // Item 3 of the sort dialog is the like ordering, as the subtitle check confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // The row object itself is compared with the list's first child, so this holds only when
        // that video sorts to the top.
        waitFor(() -> row(top, "初詣の様子。") == list(top).getChildAt(0));
        assertEquals("いいね順", top.getActionBar().getSubtitle());

        View inari = row(top, "千本鳥居を歩きました。");
        // The first press adds a like; the request answers in the background, so the toast is
        // awaited.
        inari.findViewById(R.id.likeButton).performClick();
        waitFor(() -> "いいねしました".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", ((TextView) inari.findViewById(R.id.likeCountTextView)).getText().toString());
        // The button's image now comes from the like_select drawable resource.
        assertEquals(R.drawable.like_select,
                shadowOf(((ImageButton) inari.findViewById(R.id.likeButton)).getDrawable()).getCreatedFromResId());
        assertEquals(1, count("SELECT COUNT(*) FROM video_like WHERE user_id = 1 AND video_id = 1"));
        // A second press on the same row removes the like again.
        inari.findViewById(R.id.likeButton).performClick();
        waitFor(() -> "いいねを削除しました".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", ((TextView) inari.findViewById(R.id.likeCountTextView)).getText().toString());
        assertEquals(0, count("SELECT COUNT(*) FROM video_like WHERE user_id = 1 AND video_id = 1"));

        // The thumbnail opens the player screen.
        inari.findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(top) instanceof VideoFragment);
        String clip = shadowOf((VideoView) top.findViewById(R.id.videoView)).getVideoURIString();
        assertEquals("https://localhost/uploadVideo/inari.mp4", clip);
        // The clip URL is served by the server on localhost.
        assertEquals(200, ((HttpURLConnection) new URL(clip).openConnection()).getResponseCode());
        assertEquals("2024年3月10日 10:00", ((TextView) top.findViewById(R.id.videoDateTextView)).getText().toString());
    }

    @Test
    public void postATrimmedVideo() throws Exception {
        // 3 s of 64x48 at 10 fps with a keyframe every 10 frames and no B-frames, which puts a
        // keyframe at each whole second (0, 1 and 2 s), so a cut from 1 s to 2 s starts on one.
        File shortClip = clip("short.mp4", "testsrc=s=64x48:r=10:d=3", "-g", "10", "-bf", "0");
        // 70 s at 1 fps, past the one-minute limit for a free user.
        File longClip = clip("long.mp4", "color=c=red:s=16x16:r=1:d=70");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        click(top, R.id.topButton01);
        waitFor(() -> row(top, "千本鳥居を歩きました。") != null);
        // The row opens the place's detail, 伏見稲荷大社, whose jb_id 7 is checked on the saved row.
        row(top, "千本鳥居を歩きました。").performClick();
        waitFor(() -> ((TextView) top.findViewById(R.id.nameTextView)).getText().toString().equals("伏見稲荷大社"));
        click(top, R.id.videoButton);
        assertTrue(shown(top) instanceof VideoEditFragment);

        ((CheckBox) top.findViewById(R.id.timeCheckBox)).setChecked(true);
        click(top, R.id.videoDateTextView);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 5 is June, shown as 6月1日.
        datePicker.updateDate(2023, 5, 1);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2023年6月1日", ((TextView) top.findViewById(R.id.videoDateTextView)).getText().toString());
        ((EditText) top.findViewById(R.id.commentEditText)).setText("本殿の前で。");
        // Counted before both save attempts, so the count after them proves that only one video
        // was added.
        int before = count("SELECT COUNT(*) FROM video");

        // a free user's clip of more than a minute: the app's own message, nothing sent
        pick(top, longClip, 70000);
        // The long clip is refused before any confirmation dialog is shown.
        menu(top, R.id.menu_save);
        assertEquals("動画は1分以内にしてください", message());

        // The reported length of 3000 ms matches the clip's 3 s.
        pick(top, shortClip, 3000);
        ((RangeBar) top.findViewById(R.id.rangeBar)).setThumbIndices(1, 2);
        menu(top, R.id.menu_save);
        assertEquals("動画を保存します", message());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "保存しました".equals(message()));
        // Only the second attempt added a row: the long clip sent nothing.
        assertEquals(before + 1, count("SELECT COUNT(*) FROM video"));

        ResultSet video = StubServer.db().createStatement().executeQuery("SELECT * FROM video WHERE comment = '本殿の前で。'");
        assertTrue(video.next());
        assertEquals(1, video.getInt("user_id"));
        assertEquals(7, video.getInt("jb_id"));
        assertEquals("0", video.getString("private_flg"));
        // Only a date was picked, so the stored time is midnight.
        assertEquals("2023-06-01 00:00:00.0", video.getTimestamp("video_date").toString());
        assertFalse(video.getString("key_image").isEmpty());
        // served back: the second from 1 to 2 of the clip
        File served = new File(shortClip.getParentFile(), "served.mp4");
        // The stored video name is resolved under uploadVideo on the server and saved next to the
        // clips.
        try (InputStream in = new URL("https://localhost/uploadVideo/" + video.getString("video")).openStream()) {
            Files.copy(in, served.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(1.0, Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                served.getPath())), 0.2);

        // The neutral button closes the result; back returns to the list, which shows the new
        // video once it has reloaded.
        press(DialogInterface.BUTTON_NEUTRAL);
        top.onBackPressed();
        waitFor(() -> row(top, "本殿の前で。") != null);
    }

    @Test
    public void myVideosEditAndDelete() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        // The sixth top button and item 3 of its dialog open the user's own videos, which include
        // private ones.
        click(top, R.id.topButton06);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> row(top, "下見の記録。") != null);
        assertNotNull(row(top, "初詣の様子。"));
        assertNull(row(top, "千本鳥居を歩きました。"));

        edit(top, "下見の記録。");
        // The form opens with the stored private flag and date; saving keeps the flag, as the
        // query below checks.
        assertTrue(((CheckBox) top.findViewById(R.id.privateCheckBox)).isChecked());
        assertEquals("2024年6月2日", ((TextView) top.findViewById(R.id.videoDateTextView)).getText().toString());
        assertEquals("6", ((EditText) top.findViewById(R.id.videoJpnDateYearText)).getText().toString());
        ((EditText) top.findViewById(R.id.commentEditText)).setText("本番の下見。");
        menu(top, R.id.menu_save);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "保存しました".equals(message()));
        // video_id 4 is the seeded video edited here.
        assertEquals(1, count("SELECT COUNT(*) FROM video WHERE video_id = 4 AND comment = '本番の下見。' AND private_flg = '1'"));
        press(DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> row(top, "本番の下見。") != null);

        edit(top, "本番の下見。");
        // Deletion starts from the edit screen's menu and is confirmed with the positive button.
        menu(top, R.id.menu_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "削除しました".equals(message()));
        assertEquals(0, count("SELECT COUNT(*) FROM video WHERE video_id = 4"));
        press(DialogInterface.BUTTON_NEUTRAL);
        // After the result is closed, the own-videos list shows again without the deleted video.
        waitFor(() -> shown(top) instanceof OwnVideoFragment && row(top, "初詣の様子。") != null);
        assertNull(row(top, "本番の下見。"));
    }

    @Test
    public void oneUsersVideos() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        // The third top button opens a screen of tabs; the first tab must load before the video
        // tab is chosen.
        click(top, R.id.topButton03);
        // the 動画数 tab, once the first tab has loaded
        waitFor(() -> ((ViewGroup) top.findViewById(R.id.userLinearLayout)).getChildCount() > 0);
        ((TabHost) top.findViewById(R.id.tabHost)).setCurrentTab(3);
        waitFor(() -> ((ViewGroup) top.findViewById(R.id.videoLinearLayout)).getChildCount() > 0);
        // The row is found by the user name shown in it.
        find(top.findViewById(R.id.videoLinearLayout), R.id.nameTextView, "御朱印花子さん").performClick();
        waitFor(() -> shown(top) instanceof UserVideoFragment && find(list(top), R.id.nameTextView, "伏見稲荷大社") != null);
        // her public videos only
        int n = count("SELECT COUNT(*) FROM video WHERE user_id = 2 AND private_flg = '0'");
        // All n public videos on one page: for n = 2 the text is 2件中1〜2件目.
        assertEquals(n + "件中1〜" + n + "件目", ((TextView) top.findViewById(R.id.searchConditionTextView)).getText().toString());
    }

    /** The list rows of the screen shown. */
    static ViewGroup list(TopActivity top) {
        // Reads the list of whichever fragment is shown at the time of the call, so the same
        // helper serves every list screen.
        return (ViewGroup) shown(top).getView().findViewById(R.id.linearLayout);
    }

    static View row(TopActivity top, String comment) {
        // Matches the comment text exactly.
        return find(list(top), R.id.commentTextView, comment);
    }

    /** The row of the list whose text view shows the text. */
    static View find(ViewGroup list, int id, String text) {
        // Every child must hold a TextView with this id; otherwise the cast or the null fails,
        // which waitFor treats as not yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(id)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // null when no row shows the text, which the assertNull checks rely on.
        return null;
    }

    /** A row of my videos → 編集. */
    static void edit(TopActivity top, String comment) {
        // Clicking an own video raises a dialog whose item 1 is the edit entry.
        row(top, comment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(top) instanceof VideoEditFragment);
    }

    static void menu(TopActivity top, int id) {
        // The fragment's menu handler is called directly, with no menu inflated, then the looper
        // is idled so its dialogs and screen changes appear.
        shown(top).onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The gallery button, and the picker's answer: the clip. The device's player and frame reader
     * report its length and a first frame.
     */
    static void pick(TopActivity top, File clip, int durationMs) {
        // On the edit screen the video button asks for ACTION_PICK.
        click(top, R.id.videoButton);
        Intent picker = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Uri uri = Uri.fromFile(clip);
        // The length is registered for this URI's data source, so a MediaPlayer for it reports
        // durationMs; addFrame supplies a 64x48 frame at time 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(top, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addFrame(top, uri, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(top).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        VideoView videoView = top.findViewById(R.id.videoView);
        // The VideoView's prepared listener is called directly with a MediaPlayer built for the
        // same URI, so its duration is the one registered above.
        shadowOf(videoView).getOnPreparedListener().onPrepared(MediaPlayer.create(top, uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A test clip made by ffmpeg from one of its generated sources. */
    static File clip(String name, String source, String... options) throws Exception {
        // Each clip gets a new temporary directory, so calls never overwrite each other.
        File file = new File(Files.createTempDirectory("clips").toFile(), name);
        // Reads from ffmpeg's lavfi generated source, writes yuv420p and overwrites with -y.
        String[] head = {"ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-pix_fmt", "yuv420p"};
        // The command is head, then options, then the output path: for the short clip 10 + 4 + 1 =
        // 15 entries.
        String[] command = Arrays.copyOf(head, head.length + options.length + 1);
        System.arraycopy(options, 0, command, head.length, options.length);
        command[command.length - 1] = file.getPath();
        run(command);
        return file;
    }

    static String run(String... command) throws Exception {
        // Error output is merged into standard output, so a single read collects both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The \A delimiter makes the whole output one token; empty output gives "".
        Scanner scanner = new Scanner(process.getInputStream()).useDelimiter("\\A");
        String out = scanner.hasNext() ? scanner.next() : "";
        // A non-zero exit fails the test, with the tool's output as the message.
        assertEquals(out, 0, process.waitFor());
        // Trimmed so ffprobe's duration parses as a number.
        return out.trim();
    }
}
