/*
 * Builds the screen that registers a new video, or edits or deletes an existing one, for the
 * record identified by jbId, and sends the result to the server. onCreate reads the arguments and
 * loads an era table from the assets into two parallel lists, which onCreateView then uses for the
 * era spinner. When a video map was passed in, onCreateView fills the form from it and switches
 * into edit mode, hiding the controls that pick, record or trim a clip. A video chosen from the
 * gallery or recorded by the camera arrives through onActivityResult in mVideoUri, and the range
 * bar pins, counted in seconds, mark the part to keep. Saving or deleting runs through
 * UpdateListener, whose AsyncTask trims new clips with FFmpegKit, posts a multipart form with
 * OkHttp and reports the server's reply, after which SavedListener may show an interstitial ad
 * before popping the back stack.
 */
package net.valmetro.goshuin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.edmodo.rangebar.RangeBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.m4m.AudioFormat;
import org.m4m.IProgressListener;
import org.m4m.MediaComposer;
import org.m4m.MediaFileInfo;
import org.m4m.VideoFormat;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;

//動画登録
public class VideoEditFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    /**
     * Bundle keys shared by the arguments read in onCreate and the state written in
     * onSaveInstanceState. The keys for videoId and video are optional, because onCreate checks
     * containsKey for them, while jbId and jbName are read without a check.
     */
    private static final String ARG_PARAM1 = "videoId";
    private static final String ARG_PARAM2 = "jbId";
    private static final String ARG_PARAM3 = "jbName";
    private static final String ARG_PARAM4 = "video";


    /**
     * Zero marks a new registration: the insert menu is shown, a video must be chosen, and the
     * upload sends the trimmed file and a thumbnail. Any other value marks an edit, adds videoId
     * to the form and sends the stored file names instead of files.
     */
    private int videoId = 0;
    /**
     * Sent as the jbId form field with every save or delete request.
     */
    private int jbId = 0;
    /**
     * Shown after the "名称:" label at the top of the form.
     */
    private String jbName;

    /**
     * Server record being edited, read by the keys keyImage, videoDate, privateFlg, comment and
     * video. A non-null, non-empty map puts onCreateView into edit mode, and the date handlers
     * write a changed videoDate back into it.
     */
    private HashMap video;

    /**
     * Created and shown in the upload task's onPreExecute and dismissed in its onPostExecute; held
     * as a field so the later callback can reach the same dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code for the camera intent, told apart in onActivityResult from REQUEST_CODE, which
     * marks a gallery pick.
     */
    private static final int REQUEST_CAPTURE_VIDEO = 100;

    /**
     * Set when an ad finishes loading and cleared when it is dismissed, so a non-null value means
     * an ad is ready to show.
     */
    private InterstitialAd interstitial;

    /**
     * Video currently loaded in the VideoView: a server URL in edit mode, otherwise the picked or
     * recorded content URI. The thumbnail button, the prepared listeners and the upload all read
     * it.
     */
    Uri mVideoUri;
    /**
     * MediaStore entry created before the camera is launched. onActivityResult clears it once a
     * result arrives, so deleteCaptureUri cannot later remove the recorded video.
     */
    Uri mCaptureUri;
    /**
     * Seconds allowed for a clip: 60, raised to 180 in onCreate for super premium users. The
     * length checks in onOptionsItemSelected compare against their own 60 and 180 literals.
     */
    private int maxSecound = 60;
    /**
     * "1" when the delete menu item started the flow and "0" for save; sent as flgDel and used to
     * choose the wording of the result dialog.
     */
    String delFlg = "0";

    /**
     * Thumbnail frame, taken at time 0 when a new video loads or at the playback position when the
     * thumbnail button is pressed. A non-null value makes onBackPressed ask before leaving.
     */
    Bitmap bitmap;

    /**
     * Set to true by progressListener when the composer reports that it has finished.
     */
    boolean videoConvert = false;
    boolean videoConvertError = false;
    /**
     * Last pin indexes seen by the range bar listener, in seconds. Comparing new indexes against
     * these tells which pin moved, so only that end gets a preview.
     */
    int fromIndex = 0;
    int toIndex = 0;


    /**
     * Source URI read by getFileInfo and setTranscodeParameters; both need it set before they run.
     */
    org.m4m.Uri mediaUri;
    static final int REQUEST_CODE = 1;
    /**
     * Factory type for m4m media objects; getFileInfo builds its own factory instance rather than
     * reading this field.
     */
    protected AndroidMediaObjectFactory factory;
    protected AudioFormat audioFormat = null;
    protected VideoFormat videoFormat = null;
    /**
     * Output frame size for the m4m encoder. The width stays 640 and onPrepared in onCreateView
     * derives the height from the source's aspect ratio.
     */
    protected int videoWidthOut = 640;
    protected int videoHeightOut = 480;
    /**
     * Source frame size, defaulting to 640x480 and replaced by getFileInfo when the file reports a
     * video format.
     */
    protected int videoWidthIn = 640;
    protected int videoHeightIn = 480;
    protected final String videoMimeType = "video/avc";
    /**
     * Encoder settings passed on by configureVideoEncoder: H.264 ("video/avc") at this bit rate,
     * 30 frames per second and a one-second key frame interval.
     */
    protected int videoBitRateInKBytes = 500;
    protected final int videoFrameRate = 30;
    protected final int videoIFrameInterval = 1;
    protected final String audioMimeType = "audio/mp4a-latm";
    /**
     * configureAudioEncoder takes the sample rate and channel count from the source file's
     * audioFormat, and takes only the mime type and audioBitRate from these fields.
     */
    protected final int audioSampleRate = 22050;
    protected final int audioChannelCount = 2;
    protected final int audioBitRate = 98304;
    /**
     * Filled by getFileInfo; setTranscodeParameters reads its rotation, so getFileInfo has to run
     * first.
     */
    protected MediaFileInfo mediaFileInfo = null;
    /**
     * The upload task sets this to a fresh temp .mp4 in the app's files directory and gives it to
     * FFmpeg as the output; setTranscodeParameters also uses it as the composer's target file.
     */
    protected String dstMediaPath = null;

    /**
     * Era rows from jpnEra.csv, with "value" holding the first column and "key" the second.
     * jpnEraStringsList holds the same second column at the same index, so a spinner position or
     * an indexOf result can be used in either list; jpnToGre depends on this alignment.
     */
    ArrayList<Map<String, String>> jpnEraList = new ArrayList<>();
    /**
     * Feeds the spinner adapter and the indexOf lookups that turn an era name into a spinner
     * position.
     */
    ArrayList<String> jpnEraStringsList = new ArrayList<String>();

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; all input
     * arrives through getArguments().
     */
    public VideoEditFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the arguments, sets the clip length limit and loads the era table. It has to finish
     * before onCreateView, whose spinner adapter copies jpnEraStringsList at that moment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every field keeps its default: videoId 0 (new registration), jbId 0,
        // jbName null and video null.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1)) {
                videoId = getArguments().getInt(ARG_PARAM1);
            }
            // getInt returns 0 and getString returns null when the key is missing, so these two
            // need no containsKey check.
            jbId = getArguments().getInt(ARG_PARAM2);
            jbName = getArguments().getString(ARG_PARAM3);
            if (getArguments().containsKey(ARG_PARAM4)) {
                // Bundle.get returns the stored Serializable; the cast succeeds only when it was
                // stored as a HashMap.
                video = (HashMap) getArguments().get(ARG_PARAM4);
            }

        }

        //動画時間変更
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("1")) {
            // super premiumなら3分
            maxSecound = 180;
        }

        // Each CSV line is split on commas and must have at least two columns. A shorter line, or
        // a missing asset, throws inside the try; the empty catch ends the loop and leaves both
        // lists holding only the rows read before that point, possibly none.
        BufferedReader br = null;
        InputStream is = null;
        try {
            is = getResources().getAssets().open("jpnEra.csv");
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            String[] str;
            // Reads until readLine returns null at the end of the asset.
            while ((line = br.readLine()) != null) {
                // Example: a line "A,B" stores "A" under "value", stores "B" under "key", and
                // appends "B" to the spinner list, keeping both lists at the same length.
                str = line.split(",");
                Map<String, String> map = new HashMap<>();
                map.put("value", str[0]);
                map.put("key", str[1]);
                jpnEraList.add(map);
                jpnEraStringsList.add(str[1]);
            }

        } catch (Exception e) {

        } finally {
            // Closing is skipped when the reader was never created, which covers an open() failure
            // before either stream existed.
            if (br != null) {
                try {
                    is.close();
                    br.close();
                } catch (IOException e) {

                }
            }
        }

    }

    /**
     * Writes the four values under the same keys used for the arguments; onCreate itself reads
     * them from getArguments().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_PARAM1, videoId);
        outState.putInt(ARG_PARAM2, jbId);
        outState.putString(ARG_PARAM3, jbName);
        // The map is written as a Serializable, matching the cast onCreate applies when reading
        // the video argument.
        outState.putSerializable(ARG_PARAM4, video);
        super.onSaveInstanceState(outState);
    }
    /**
     * Inflates the form, wires every listener and, when an existing video map is present, fills
     * the fields and hides the controls that would replace the clip or its thumbnail.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu, which supplies the save and delete actions.
        setHasOptionsMenu(true);
        final View fragment = inflater.inflate(R.layout.video_edit, container, false);

        // 寺社名
        TextView jbNameTextView = (TextView) fragment.findViewById(R.id.jbNameTextView);
        // A null jbName is concatenated as the text "null".
        jbNameTextView.setText("名称:" + jbName);

        // 参拝日
        final TextView videoDateTextView = (TextView) fragment.findViewById(R.id.videoDateTextView);
        final Spinner videoJpnDateEraSpinner = (Spinner) fragment.findViewById(R.id.videoJpnDateEraSpinner);

        // The adapter receives the list as an array taken now, so rows added to jpnEraStringsList
        // later do not appear; adapter positions equal jpnEraStringsList indexes.
        ArrayAdapter<String> jpnDateAdapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                jpnEraStringsList.toArray(new String[0])
        );
        jpnDateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoJpnDateEraSpinner.setAdapter(jpnDateAdapter);

        final VideoView videoView = (VideoView) fragment.findViewById(R.id.videoView);
        // Gives the player its own play, pause and seek controls, separate from the range bar
        // previews.
        videoView.setMediaController(new MediaController(getActivity()));

        final RangeBar rangeBar = (RangeBar) fragment.findViewById(R.id.rangeBar);
        // Pin indexes are whole seconds, because the tick count is set to the duration in seconds
        // when a video is prepared.
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex) {
                Integer from = leftPinIndex;
                Integer to = rightPinIndex;

                // Formats seconds as mm:ss. Example: 125 gives 125/60 = 2 and 125 - 120 = 5, so
                // "02:05"; %02d only pads, so 6000 seconds would print as "100:00".
                String startTime = String.format("%02d:%02d", from / 60, from - (from / 60) * 60);
                TextView fromTextView = (TextView) fragment.findViewById(R.id.fromTextView);
                fromTextView.setText(startTime);

                String endTime = String.format("%02d:%02d", to / 60, to - (to / 60) * 60);
                TextView toTextView = (TextView) fragment.findViewById(R.id.toTextView);
                toTextView.setText(endTime);

                // Left pin moved: play three seconds from the new start so the user can see where
                // the clip begins.
                if (fromIndex != leftPinIndex) {
                    try {
                        videoView.seekTo(leftPinIndex * 1000);
                        videoView.start();
                        //3秒後に停止
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Each pin move posts its own pause, so quick moves leave several pending,
                        // and each one pauses playback when its three seconds run out.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                videoView.pause();
                            }
                        }, 3000);
                    } catch (Exception e) {
                    }
                }
                // Right pin moved: start three seconds before the new end so playback reaches the
                // end point when the pause fires.
                if (toIndex != rightPinIndex) {
                    // Example: right index 10 gives 10000 - 3000 = 7000 ms; right index 2 gives
                    // -1000, which is clamped to 0.
                    int tmp = rightPinIndex * 1000 - 3000;
                    if (tmp < 0) tmp = 0;
                    try {
                        videoView.seekTo(tmp);
                        videoView.start();
                        //3秒後に停止
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                videoView.pause();
                            }
                        }, 3000);
                    } catch (Exception e) {
                    }
                }

                // Stored after both comparisons so the next callback compares against this pair.
                fromIndex = leftPinIndex;
                toIndex = rightPinIndex;
            }
        });

        // Shows either the grabbed frame or, in edit mode, the stored thumbnail loaded from the
        // server.
        final ImageView thumbnailImageView = (ImageView) fragment.findViewById(R.id.thumbnailImageView);

        Button thumbnailButton = (Button) fragment.findViewById(R.id.thumbnailButton);
        // Grabs the frame at the current playback position as the thumbnail that a new upload
        // sends.
        thumbnailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(getActivity(), mVideoUri);
                    long currentPosition = videoView.getCurrentPosition();
                    // getCurrentPosition is in milliseconds and getFrameAtTime takes microseconds,
                    // hence the factor 1000: 4500 ms becomes 4,500,000 µs. Any failure, such as no
                    // video chosen yet, is swallowed and leaves the thumbnail as it was.
                    bitmap = retriever.getFrameAtTime(currentPosition * 1000);
                    thumbnailImageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                }
            }
        });

        // 変更なら値セット
        if (video != null && !video.isEmpty()) {
            // Edit mode: loads the stored thumbnail by name from the server's uploadVideo
            // directory with Picasso.
            if (video.get("keyImage") != null && video.get("keyImage").toString().length() != 0) {
                Picasso.get()
                        .load("https://" + getText(R.string.serverUrl) + "/uploadVideo/" + video.get("keyImage").toString())
                        .into(thumbnailImageView);
            }
            if (video.get("videoDate") != null && video.get("videoDate").toString().length() != 0) {
                // Newlines in the stored date become spaces so the text matches the "yyyy年M月d日
                // HH:mm" pattern parsed below.
                videoDateTextView.setText(video.get("videoDate").toString().replace("\n", " "));
                // A time of 00:00 is treated as date only: the " 00:00" suffix is removed, leaving
                // text that ends in 日, and the date-only checkbox is ticked.
                if (video.get("videoDate").toString().endsWith("00:00")) {
                    videoDateTextView.setText(video.get("videoDate").toString().replace(" 00:00", ""));
                    CheckBox timeCheckBox = (CheckBox) fragment.findViewById(R.id.timeCheckBox);
                    timeCheckBox.setChecked(true);
                }
                // 年号セット
                try {
                    // The parse pattern follows the text itself, since text ending in 日 has no
                    // time part. An empty field falls back to the current date.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                    Date choiceDate = new Date();
                    if (videoDateTextView.getText().length() != 0) {
                        if (videoDateTextView.getText().toString().endsWith("日")) {
                            simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
                        }
                        choiceDate = simpleDateFormat.parse(videoDateTextView.getText().toString());
                    }
                    Calendar mine = Calendar.getInstance();
                    mine.setTime(choiceDate);

                    // Calendar.MONTH is zero-based, hence the +1. greToJpn2 returns "era,year" or
                    // an empty string; for an empty string split yields a single empty element, so
                    // the year field is left unchanged.
                    String[] resultArray = greToJpn2(mine.get(Calendar.YEAR), mine.get(Calendar.MONTH)+1, mine.get(Calendar.DATE)).split(",");
                    // The era name's index in jpnEraStringsList is also its adapter position.
                    videoJpnDateEraSpinner.setSelection(jpnEraStringsList.indexOf(resultArray[0]));
                    if (resultArray.length >= 2) {
                        EditText videoJpnDateYearText = (EditText) fragment.findViewById(R.id.videoJpnDateYearText);
                        videoJpnDateYearText.setText(resultArray[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only the exact string "1" ticks the private checkbox; any other value leaves it
            // clear.
            if (video.get("privateFlg") != null && video.get("privateFlg").toString().equals("1")) {
                CheckBox privateCheckBox = (CheckBox) fragment.findViewById(R.id.privateCheckBox);
                privateCheckBox.setChecked(true);
            }
            if (video.get("comment") != null && video.get("comment").toString().length() != 0) {
                EditText commentEditText = (EditText) fragment.findViewById(R.id.commentEditText);
                commentEditText.setText(video.get("comment").toString());
            }

            // 選択した動画をセットする
            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/uploadVideo/" + video.get("video").toString();
            // Edit mode streams the stored video from the server. The range bar, the gallery and
            // recording buttons and the thumbnail button are hidden, so the clip and thumbnail
            // stay as stored and are sent back by name on save.
            mVideoUri = Uri.parse(url);
            videoView.setVideoURI(mVideoUri);
            fragment.findViewById(R.id.rangeLinearLayout).setVisibility(View.GONE);
            fragment.findViewById(R.id.rangeTextView).setVisibility(View.GONE);
            fragment.findViewById(R.id.videoButton).setVisibility(View.GONE);
            fragment.findViewById(R.id.videoRecButton).setVisibility(View.GONE);
            thumbnailButton.setVisibility(View.GONE);
        }
        // Runs once the player has loaded a video. onActivityResult installs its own listener for
        // newly chosen videos, replacing this one.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // 動画読み込み完了後の動作
            public void onPrepared(MediaPlayer mp) {

                // 最大時間セット
                int videoDuration = mp.getDuration() / 1000;
                // Duration in whole seconds, truncated: 65400 ms gives 65 ticks.
                rangeBar.setTickCount(videoDuration);

                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                // Keeps the source aspect ratio at a width of 640: a 1920x1080 source gives 1080 *
                // 640 / 1920 = 360.
                videoHeightOut =  videoHeight * videoWidthOut / videoWidth;
            }
        });

        // ローカルボタンリスナ
        fragment.findViewById(R.id.videoButton).setOnClickListener(videoListener);
        // 動画撮影ボタンリスナ
        fragment.findViewById(R.id.videoRecButton).setOnClickListener(videoRecListener);

        // 日時タップ時にダイアログを表示する
        videoDateTextView.setOnClickListener(new TextView.OnClickListener() {
            // Tapping the date opens a date picker and, unless the date-only box is ticked, a time
            // picker after it; the chosen value replaces the text and updates the era fields.
            @Override
            public void onClick(View v) {
                try {
                    // フォーカスを外す
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard and moves focus to the outer layout, which also fires the
                    // era year field's focus-loss handler if that field had focus.
                    inputMethodManager.hideSoftInputFromWindow(getView().findViewById(R.id.linearLayout1).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    getView().findViewById(R.id.linearLayout1).requestFocus();

                    // Seeds the picker with the current text, or with now when the text is empty.
                    // If the text does not parse, control jumps to the catch and no dialog opens.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                    Date choiceDate = new Date();
                    if (videoDateTextView.getText().length() != 0) {
                        if (videoDateTextView.getText().toString().endsWith("日")) {
                            simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
                        }
                        choiceDate = simpleDateFormat.parse(videoDateTextView.getText().toString());
                    }
                    // Shared by both picker callbacks, so the time picker builds on the date
                    // already chosen.
                    final Calendar myCalendar = Calendar.getInstance();
                    myCalendar.setTime(choiceDate);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // Ignores the callback when the picker view is not on screen.
                            if (!view.isShown()) return;
                            // DatePicker passes a zero-based month, the same base Calendar.MONTH
                            // uses, so it is stored unchanged.
                            myCalendar.set(Calendar.YEAR, year);
                            myCalendar.set(Calendar.MONTH, month);
                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            CheckBox timeCheckBox = (CheckBox) getView().findViewById(R.id.timeCheckBox);
                            // Date-only path: writes the date without a time. It does not touch
                            // the video map or the era fields; only the time path below updates
                            // those.
                            if (timeCheckBox.isChecked()) {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
                                videoDateTextView.setText(simpleDateFormat.format(myCalendar.getTime()));
                            } else {
                                // The trailing false argument opens the time picker in 12-hour
                                // mode.
                                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        if (!view.isShown()) return;
                                        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        myCalendar.set(Calendar.MINUTE, minute);
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                                        videoDateTextView.setText(simpleDateFormat.format(myCalendar.getTime()));
                                        // In edit mode the new value is also written into the map,
                                        // although the upload itself sends the text field's value.
                                        if (video != null && !video.isEmpty()) {
                                            video.put("videoDate", simpleDateFormat.format(myCalendar.getTime()));
                                        }
                                        // 年号セット
                                        int year = myCalendar.get(Calendar.YEAR);
                                        // Month goes back to one-based for greToJpn2. Example: a
                                        // year of 2020 falling after the 令和 boundary gives 2020 -
                                        // 2018 = 2, so the spinner moves to 令和 and the year field
                                        // shows 2.
                                        int month = myCalendar.get(Calendar.MONTH) + 1;
                                        int dayOfMonth = myCalendar.get(Calendar.DAY_OF_MONTH);
                                        String[] resultArray = greToJpn2(year, month, dayOfMonth).split(",");
                                        Spinner videoJpnDateEraSpinner = (Spinner) getView().findViewById(R.id.videoJpnDateEraSpinner);
                                        videoJpnDateEraSpinner.setSelection(jpnEraStringsList.indexOf(resultArray[0]));
                                        if (resultArray.length >= 2) {
                                            EditText videoJpnDateYearText = (EditText) getView().findViewById(R.id.videoJpnDateYearText);
                                            videoJpnDateYearText.setText(resultArray[1]);
                                        }
                                    }
                                }, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false);
                                timePickerDialog.show();
                            }
                        }
                    }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                    // The date dialog opens first; the time dialog is only created inside its
                    // callback.
                    datePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 参拝日（和暦フォーカス移動時）
        EditText videoJpnDateYearText = (EditText) fragment.findViewById(R.id.videoJpnDateYearText);
        // When the era year field loses focus with text in it, converts the selected era and year
        // to a Gregorian year and writes that year into the displayed date, keeping its month, day
        // and time.
        videoJpnDateYearText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // フォーカスはずれたときだけ
                if (!hasFocus && ((EditText) v).getText().length() != 0) {
                    try {
                        Spinner videoJpnDateEraSpinner = (Spinner) getView().findViewById(R.id.videoJpnDateEraSpinner);
                        // The spinner position doubles as the index into jpnEraStringsList.
                        int eraId = videoJpnDateEraSpinner.getSelectedItemPosition();
                        // 年
                        EditText videoJpnDateYearText = (EditText) getView().findViewById(R.id.videoJpnDateYearText);
                        // Non-numeric text throws NumberFormatException, caught below, and the
                        // date stays as it was.
                        int jpnEraYear = Integer.parseInt(videoJpnDateYearText.getText().toString());
                        // 西暦年
                        String choiceDateString = jpnToGre(jpnEraStringsList.get(eraId), jpnEraYear);

                        // Unlike the date tap handler, the pattern here follows the date-only
                        // checkbox rather than the text; when the two disagree the parse throws
                        // and nothing changes.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                        CheckBox timeCheckBox = (CheckBox) getView().findViewById(R.id.timeCheckBox);
                        if (timeCheckBox.isChecked()) {
                            simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
                        }
                        // With an empty date field the current date is used, so entering an era
                        // year alone fills in the present month, day and time with the converted
                        // year.
                        Date choiceDate = new Date();
                        if (videoDateTextView.getText().length() != 0) {
                            choiceDate = simpleDateFormat.parse(videoDateTextView.getText().toString());
                        }
                        // Date.setYear takes the year minus 1900: a converted year of 2020 is
                        // passed as 120.
                        choiceDate.setYear(Integer.parseInt(choiceDateString) - 1900);
                        videoDateTextView.setText(simpleDateFormat.format(choiceDate));
                        // Keeps the edit-mode map in step with the text, as the date picker path
                        // does.
                        if (video != null && !video.isEmpty()) {
                            video.put("videoDate", simpleDateFormat.format(choiceDate));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });

        // Super premium users don't see the upgrade entry; everyone else gets a button that swaps
        // in SuperPremiumFragment.
        if(((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("1")){
            // super premiumなら登録ボタン非表示
            fragment.findViewById(R.id.premiumButton).setVisibility(View.GONE);
            fragment.findViewById(R.id.premiumImageView).setVisibility(View.GONE);
        }else {
            // super premium登録ボタン
            fragment.findViewById(R.id.premiumButton).setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // 切り替えトランザクション
                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    Fragment newFragment = new SuperPremiumFragment();
                    // Replaces the container's content and records the transaction on the back
                    // stack, so Back returns to this form with its fragment instance.
                    ft.replace(R.id.fragment, newFragment, newFragment.getClass().getSimpleName());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }

        return fragment;


    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference when the fragment leaves its host.
        mListener = null;
    }

    @Override
    public void onStart(){
        super.onStart();

        Activity activity = getActivity(); // in Fragment
        // Uses the framework action bar from getActionBar; this line sits outside the try, so a
        // host without one throws here.
        activity.getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        try {
            // Skips screen logging when the fragment is no longer attached.
            if (isAdded() == false) return;
            //Firebase準備
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Logs the class's simple name as both the screen name and the screen class.
            firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch (
                Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        try{
            // Sets the title once the host activity exists; failures are only logged.
            getActivity().getActionBar().setTitle("動画登録");
        }catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles results for both ways of choosing a new video. Each successful path loads the URI
     * into the player and installs a prepared listener that sizes the range bar, grabs frame 0 as
     * the thumbnail and shows the full length as the end time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == REQUEST_CAPTURE_VIDEO ){
            // getActivity().RESULT_OK reads the static Activity.RESULT_OK through an instance.
            if( resultCode == getActivity().RESULT_OK ){
                try {
                    // The camera writes to the URI made by getPhotoUri. A different returned URI
                    // replaces it.
                    Uri returnedUri = (data != null) ? data.getData() : null;
                    // When the camera returns no URI, or returns the one supplied, the pre-created
                    // entry holds the recording and is kept.
                    if (returnedUri != null && !returnedUri.equals(mCaptureUri)) {
                        deleteCaptureUri();
                        mVideoUri = returnedUri;
                    } else {
                        mVideoUri = mCaptureUri;
                    }
                    // Cleared so that neither a later cancel nor deleteCaptureUri can delete the
                    // video now in use.
                    mCaptureUri = null;
                    final RangeBar rangeBar = (RangeBar) getView().findViewById(R.id.rangeBar);
                    final VideoView videoView = (VideoView) getView().findViewById(R.id.videoView);
                    videoView.setVideoURI(mVideoUri);
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        // 動画読み込み完了後の動作
                        public void onPrepared(MediaPlayer mp) {
                            try {
                                // Example: a 95-second clip gives 95 ticks and the end time
                                // "01:35".
                                int videoDuration = mp.getDuration() / 1000;
                                String endTime = String.format("%02d:%02d", videoDuration / 60, videoDuration - (videoDuration / 60) * 60);
                                // 最大時間セット
                                rangeBar.setTickCount(videoDuration);
                                // サムネイルセット
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(getActivity(), mVideoUri);
                                // Time 0 gives the opening frame as the default thumbnail; the
                                // thumbnail button can replace it later.
                                bitmap = retriever.getFrameAtTime(0);
                                ImageView thumbnailImageView = (ImageView) getView().findViewById(R.id.thumbnailImageView);
                                thumbnailImageView.setImageBitmap(bitmap);
                                // ToにEndTime
                                TextView toTextView = (TextView) getView().findViewById(R.id.toTextView);
                                toTextView.setText(endTime);
                                // Records the right pin as the full length so the listener's next
                                // comparison starts from the end of the clip.
                                toIndex = videoDuration;
                            } catch (Exception e) {
                            }
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
            } else {
                // 撮影されなかった出力先を削除
                deleteCaptureUri();
            }
        } else if(requestCode == REQUEST_CODE ) {
            // Gallery pick: data.getData() is the chosen video's content URI; a null data throws
            // and is only logged.
            if( resultCode == getActivity().RESULT_OK ){
                try {
                    // Unlike the camera path, no MediaStore entry is involved, so there is nothing
                    // to delete on cancel.
                    mVideoUri = data.getData();
                    final RangeBar rangeBar = (RangeBar) getView().findViewById(R.id.rangeBar);
                    final VideoView videoView = (VideoView) getView().findViewById(R.id.videoView);
                    videoView.setVideoURI(mVideoUri);
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        // 動画読み込み完了後の動作
                        public void onPrepared(MediaPlayer mp) {
                            try {
                                int videoDuration = mp.getDuration() / 1000;
                                String endTime = String.format("%02d:%02d", videoDuration / 60, videoDuration - (videoDuration / 60) * 60);
                                // 最大時間セット
                                rangeBar.setTickCount(videoDuration);
                                // サムネイルセット
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(getActivity(), mVideoUri);
                                bitmap = retriever.getFrameAtTime(0);
                                ImageView thumbnailImageView = (ImageView) getView().findViewById(R.id.thumbnailImageView);
                                thumbnailImageView.setImageBitmap(bitmap);
                                // ToにEndTime
                                TextView toTextView = (TextView) getView().findViewById(R.id.toTextView);
                                toTextView.setText(endTime);
                                toIndex = videoDuration;
                            } catch (Exception e) {
                            }
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }


    }

    /**
     * All permission requests in this class use request code 1, so any grant, including the
     * storage grant asked for by the gallery button, leads straight to the camera launch below.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                           int[] grantResults) {
        try {
            // An empty result array means the request was cancelled, and nothing happens.
            if (requestCode == 1 && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // レコーディング召喚（onActivityResultで帰ってくる
                    // 出力先を作成
                    mCaptureUri = getPhotoUri();
                    // Same launch as the recording button: the output goes to mCaptureUri when the
                    // MediaStore insert succeeded, with write permission granted to the camera
                    // app.
                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                    if (mCaptureUri != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // Launched through the host activity, so the result reaches the activity's
                    // onActivityResult first.
                    getActivity().startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts loading an interstitial ad. Once loaded it is stored in interstitial with a callback
     * that, on dismissal, clears the field, waits one second on a worker thread and then pops the
     * back stack through a Handler. A failed load leaves the field null, and showInterstitial then
     * pops at once.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // AdModの設定
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitial = null;
                // Handler bound to the looper of the thread running the dismissal callback; the
                // worker thread posts the navigation back through it instead of touching the
                // fragment manager itself.
                final Handler mHandler = new Handler();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // An interrupted sleep is ignored and navigation goes ahead.
                            java.lang.Thread.sleep(1000);     //1秒スリープ
                        } catch (InterruptedException e) {
                        }
                        // post()を使い、UIスレッドのキューにメッセージ(Runnable)を送る
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    // 画面遷移
                                    getFragmentManager().popBackStack();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();

            }
        };
        InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The dismissal callback is attached as soon as the ad arrives, before it
                        // can be shown.
                        interstitial = interstitialAd;
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }

                    // A failed load is ignored; interstitial keeps its previous value.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }
                });

    }

    /**
     * Shows the loaded ad, whose dismissal callback then does the navigation, or pops the back
     * stack right away when no ad is ready.
     */
    public void showInterstitial() {
        if (interstitial != null) {
            interstitial.show(getActivity());
        } else {
            // 画面遷移
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Gallery button: asks for read permission first and, once it is held, opens a picker for any
     * video type with REQUEST_CODE.
     */
    View.OnClickListener videoListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
            // From API 33 the permission checked is READ_MEDIA_IMAGES; older versions use
            // READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= 33) storage = Manifest.permission.READ_MEDIA_IMAGES;

            if (ActivityCompat.checkSelfPermission(getActivity(), storage) != PackageManager.PERMISSION_GRANTED) {

                // 許可を求める
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storage)) {
                    // When the system says a rationale is due, explains the need and offers the
                    // app's settings page instead of requesting again.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ストレージへのアクセスを許可してください")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent myappIntent = new Intent();
                                    myappIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    myappIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivity(myappIntent);
                                }
                            })
                            .show();
                } else {
                    // Request code 1 routes the answer to onRequestPermissionsResult.
                    requestPermissions(new String[]{storage}, 1);
                }
            }else{
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                getActivity().startActivityForResult(intent, REQUEST_CODE);
            }
        }

    };


    /**
     * Record button: hides the keyboard, checks permissions, then creates a MediaStore entry and
     * launches the camera into it.
     */
    View.OnClickListener videoRecListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // フォーカスを外す
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
            if( Build.VERSION.SDK_INT >= 33) storage = Manifest.permission.READ_MEDIA_IMAGES;

            // Below Android 10, write access to external storage is checked first. If it is
            // missing, this either shows the settings dialog or requests it, then returns without
            // recording; the read check follows only when write access is already held.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent myappIntent = new Intent();
                                        myappIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        myappIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(myappIntent);
                                    }
                                })
                                .show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                    return;
                }
            }

            // Same read permission check as the gallery button.
            if (ActivityCompat.checkSelfPermission(getActivity(), storage) != PackageManager.PERMISSION_GRANTED) {

                // 許可を求める
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storage)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ストレージへのアクセスを許可してください")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent myappIntent = new Intent();
                                    myappIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    myappIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivity(myappIntent);
                                }
                            })
                            .show();
                } else {
                    requestPermissions(new String[]{storage}, 1);
                }
            }else {

                // レコーディング召喚（onActivityResultで帰ってくる
                // 出力先を作成
                mCaptureUri = getPhotoUri();
                // If getPhotoUri returned null, no EXTRA_OUTPUT is set and the camera chooses
                // where to save, returning that URI in the result.
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                if (mCaptureUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                getActivity().startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
            }
        }
    };



    /**
     * Callback contract for the host; mListener holds an implementation of it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    // ファイル保存先取得
    public static String getPath(Context context, Uri uri) {
        // Returns the file path in the DATA column for a content URI, or an empty string when the
        // query fails, returns null or has no rows, since each of those throws inside the try.
        String ret = "";
        try {
            ContentResolver cr = context.getContentResolver();
            // MediaStore.Images.Media.DATA is the shared "_data" column name, so the same query
            // applies to video URIs.
            String[] columns = { MediaStore.Images.Media.DATA };
            Cursor c = cr.query(uri, columns, null, null, null);
            c.moveToFirst();
            ret = c.getString(0);
            c.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Rebuilds the menu each time it is created: the insert menu for a new video, the update menu
     * otherwise.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        if (videoId == 0) {
            inflater.inflate(R.menu.menu_insert, menu);
        }else{
            inflater.inflate(R.menu.menu_update, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        try {
            // Delete sets delFlg before the confirmation, because the task started from
            // UpdateListener reads it when the user confirms.
            if (id == R.id.menu_delete) {
                delFlg = "1";
                new AlertDialog.Builder(getActivity())
                        .setTitle("削除")
                        .setMessage("動画を削除します")
                        .setPositiveButton("はい", new UpdateListener())
                        .setNegativeButton("キャンセル", null)
                        .show();
                return true;
            } else if (id == R.id.menu_save) {
                // Save resets delFlg in case an earlier delete dialog was cancelled.
                delFlg = "0";
                TextView videoDateTextView = (TextView) getView().findViewById(R.id.videoDateTextView);
                // Validates in order: date present, video chosen for a new entry, then clip
                // length. The first failure shows a message and consumes the menu event.
                if (videoDateTextView.getText().length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("日付を入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                }
                if (mVideoUri == null && videoId == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("動画を選択してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                }

                // Clip length is the right minus the left index in seconds, and exactly 60 (or
                // 180) passes. Example: pins at 10 and 75 give 65, which is rejected for a
                // non-premium user. In edit mode the range bar is hidden but still checked.
                RangeBar rangeBar = (RangeBar) getView().findViewById(R.id.rangeBar);
                if(  ((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("1")) {
                    // super premiumなら3分
                    if(rangeBar.getRightIndex()-rangeBar.getLeftIndex()>180){
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("動画は3分以内にしてください")
                                .setNeutralButton("OK", null)
                                .show();
                        return true;
                    }
                } else {
                    if(rangeBar.getRightIndex()-rangeBar.getLeftIndex()>60){
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("動画は1分以内にしてください")
                                .setNeutralButton("OK", null)
                                .show();
                        return true;
                    }
                }

                // Both confirm dialogs use a new UpdateListener, which runs the save or delete on
                // the positive button.
                new AlertDialog.Builder(getActivity())
                        .setTitle("保存")
                        .setMessage("動画を保存します")
                        .setPositiveButton("はい", new UpdateListener())
                        .setNegativeButton("キャンセル", null)
                        .show();

                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the save or delete when a confirm dialog's positive button is pressed; other buttons
     * fall through the switch and do nothing.
     */
    public class UpdateListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The task's view lookups run when it is constructed on the UI thread.
                    // onPreExecute copies the values off the views on that thread, and
                    // doInBackground works only from these copies and fragment fields.
                    new AsyncTask<Void, Void, Void>() {

                        // Stays empty unless the server answers with a successful response;
                        // onPostExecute treats empty as failure.
                        String result = "";
                        TextView videoDateTextView = (TextView) getView().findViewById(R.id.videoDateTextView);
                        String videoDate;
                        CheckBox privateCheckBox = (CheckBox) getView().findViewById(R.id.privateCheckBox);
                        EditText commentEditText = (EditText) getView().findViewById(R.id.commentEditText);
                        String comment;
                        String privateFlg = "0";
                        RangeBar rangeBar = (RangeBar) getView().findViewById(R.id.rangeBar);
                        long from = 0;
                        long to = 0;

                        @Override
                        protected void onPreExecute() {
                            // プログレスダイアログの表示
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle("通信中");
                            progressDialog.setMessage("データ保存中・・・");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // The progress dialog can be cancelled with Back, which hides it
                            // without stopping the task.
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            videoDate = videoDateTextView.getText().toString();
                            if(privateCheckBox.isChecked()){
                                privateFlg = "1";
                            }
                            comment = commentEditText.getText().toString();
                            // Pin seconds converted to microseconds: a left index of 12 gives
                            // 12,000,000.
                            from = rangeBar.getLeftIndex()*1000*1000;
                            to = rangeBar.getRightIndex()*1000*1000;
                        }

                        // Builds and posts the multipart form. Any exception, including a failed
                        // trim, leaves result empty, which onPostExecute reports as a failure.
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                String urlStr = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertVideo.htm";// サーバサイドの処理が記述されたサービスのURL
                                // リクエストボディを作成
                                MultipartBody.Builder multipartbuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                                // Sent on every request; videoId is added only in edit mode, where
                                // the server record is updated or deleted.
                                multipartbuilder.addFormDataPart("jbId", Integer.toString(jbId));
                                if(videoId != 0) {
                                    multipartbuilder.addFormDataPart("videoId", Integer.toString(videoId));
                                }
                                multipartbuilder.addFormDataPart("videoDate",  videoDate);
                                multipartbuilder.addFormDataPart("privateFlg",  privateFlg);
                                multipartbuilder.addFormDataPart("comment",  comment);
                                multipartbuilder.addFormDataPart("flgDel",  delFlg);
                                // New video: copies the chosen content into a cache file, trims it
                                // with FFmpeg into a temp file in the app's files directory, and
                                // attaches that file as inputFile1.
                                if(videoId == 0){
                                    File temp = File.createTempFile("temp",".mp4",getActivity().getFilesDir());
                                    dstMediaPath = temp.getAbsolutePath();
                                    // Back to whole seconds: from 12,000,000 gives 12 and to
                                    // 75,000,000 gives 75, so the kept length is 63 seconds, which
                                    // formatCSeconds turns into "00:01:03".
                                    int toSecond = (int)(to/1000/1000);
                                    int fromSecond = (int)(from/1000/1000);

                                    InputStream inputStream = getActivity().getContentResolver().openInputStream(mVideoUri);
                                    // FFmpeg receives a plain file path, so the content URI is
                                    // first copied to tempFile.mp4 in the external cache.
                                    File tempFile = createTemporalFileFrom(inputStream);

                                    // -ss before -i seeks in the input before reading, -t limits
                                    // the output to the selected length, -y overwrites the temp
                                    // output that createTempFile already made, and -c copy copies
                                    // the streams without re-encoding.
                                    long executionId = FFmpegKit.executeWithArguments(new String[]{
                                            "-ss", formatCSeconds(fromSecond),
                                            // input video path
                                            "-y",
                                            "-i", tempFile.getPath(),
                                            // h/w
                                            "-s", "640x480",
                                            // duration
                                            "-t", formatCSeconds(toSecond - fromSecond),
                                            "-strict", "-2",
                                            "-c", "copy",
                                            // path to save output video.
                                            dstMediaPath
                                    }).getReturnCode().getValue();
                                    // Holds the session's return code value, where 0 means
                                    // success; for any other code the task returns with result
                                    // still empty.
                                    if(executionId==0) {
                                        File file = temp;
                                        multipartbuilder.addFormDataPart("inputFile1", file.getName(),
                                                RequestBody.create(MediaType.parse("video/avc"), file));
                                    }else {
                                        return null;
                                    }
                                }else {
                                    // Edit mode sends only the stored file name.
                                    multipartbuilder.addFormDataPart("video",  video.get("video").toString());
                                }

                                // New video: the thumbnail is scaled to 480 pixels high and
                                // uploaded as inputFile2. A null bitmap throws here, which ends
                                // the task before anything is sent.
                                if(videoId == 0) {
                                    // 画像をリサイズ
                                    int maxSmallImageHeight = 480;
                                    int imageHeight = maxSmallImageHeight;
                                    // Width keeps the aspect ratio with integer division: a
                                    // 1920x1080 frame gives 1920 * 480 / 1080 = 853.
                                    int imageWidth = bitmap.getWidth() * maxSmallImageHeight / bitmap.getHeight();
                                    Bitmap uploadBitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);
                                    File file = File.createTempFile("temp",".jpg",getActivity().getFilesDir());
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // JPEG at quality 60, written whole into a temp file in the
                                    // app's files directory.
                                    uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                                    FileOutputStream fos = new FileOutputStream(file);
                                    fos.write(baos.toByteArray(), 0, baos.toByteArray().length);
                                    multipartbuilder.addFormDataPart("inputFile2", file.getName(),
                                            RequestBody.create(MediaType.parse("image/jpg"), file));
                                }else{
                                    // Edit mode sends the stored thumbnail name back unchanged.
                                    multipartbuilder.addFormDataPart("keyImage",  video.get("keyImage").toString());
                                }
                                // Shared Preferenceからデータ取得
                                SharedPreferences data = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                // Account values read from the app's private preferences; missing
                                // entries are sent as empty strings.
                                multipartbuilder.addFormDataPart("email",  data.getString(getText(R.string.email).toString(), ""));
                                multipartbuilder.addFormDataPart("hashedPassword", data.getString(getText(R.string.hashedPassword).toString(), ""));
                                // Any premium value other than "1" is reported as false.
                                if( ((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("1")) {
                                    // super premiumの場合はサーバに連絡
                                    multipartbuilder.addFormDataPart("isSuperPremium",  "true");
                                } else {
                                    multipartbuilder.addFormDataPart("isSuperPremium",  "false");
                                }

                                MultipartBody body = multipartbuilder.build();
                                // OKHttpクライアントを準備、リクエストを作成
                                OkHttpClient client = new OkHttpClient();
                                // Every request carries a fixed ClientName header and is sent
                                // synchronously on this background thread.
                                Request request = new Request.Builder()
                                        .header("ClientName", "myojiAndroid") // ヘッダーを追加
                                        .url(urlStr)
                                        .post(body)
                                        .build();
                                // リクエストを投げる
                                Response response = client.newCall(request).execute();
                                // 返信をテキストで取得
                                if (response.isSuccessful()) {
                                    // The body text is kept as-is, because onPostExecute compares
                                    // it against exact JSON strings.
                                    result = response.body().string();
                                } else {
                                    // Non-2xx responses become an exception, so they take the same
                                    // empty-result path as network errors.
                                    throw new IOException("Unexpected code " + response);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        // Back on the UI thread: closes the progress dialog and shows one of three
                        // outcomes chosen from the raw result.
                        @Override
                        protected void onPostExecute(Void params){
                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Message wording comes from delFlg: 保存 for save, 削除 for delete.
                                String saveStr = "保存";
                                if (delFlg.equals("1")) {
                                    saveStr = "削除";
                                }

                                // Empty text or the exact fail JSON means failure. The match is
                                // literal, so a body with different spacing counts as success.
                                if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(saveStr + "できませんでした")
                                            .setNeutralButton("OK", null)
                                            .show();
                                    return;
                                }else if(result.equals("{\"result\":\"limitError\"}")) {
                                    // limitError gets its own message about the free plan's
                                    // monthly limit.
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(saveStr+"できませんでした。無料会員の方は1ヶ月間に3本までとなります。Pro会員になりますと、無制限に登録できます。")
                                            .setNeutralButton("OK", null)
                                            .show();
                                    return;
                                }

                                // Success: the OK button hands over to SavedListener for
                                // navigation.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(saveStr+"しました")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

            }
        }
    }

    /**
     * Leaves the screen after the success dialog, showing an interstitial first for users whose
     * premium flag is "0".
     */
    public class SavedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            switch (which) {
            // BUTTON3 is the neutral button, the one the success dialog sets.
            case DialogInterface.BUTTON3:
                // super premium以外は広告を表示する
                if( ((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
                    // showInterstitial repeats this null check; when an ad is shown, its dismissal
                    // callback does the pop.
                    if (interstitial != null) {
                        showInterstitial();
                    } else {
                        //画面遷移
                        getFragmentManager().popBackStack();
                    }
                }else {
                    // 画面遷移
                    getFragmentManager().popBackStack();
                }
                break;

            }
        }
    }

    /**
     * Static, so every instance shares it and it holds the last visibility hint any of them
     * received.
     */
    static boolean isVisible;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
    }

    /**
     * Called by the host on Back. Returns true when it has shown the discard confirmation and
     * consumed the press, and false when the form is untouched and the caller should handle Back.
     */
    public boolean onBackPressed() {

        TextView videoDateTextView = (TextView) getView().findViewById(R.id.videoDateTextView);
        EditText commentEditText = (EditText) getView().findViewById(R.id.commentEditText);

        // Edit mode always asks; a new entry asks once a date, a comment or a thumbnail exists.
        if (videoId != 0 || videoDateTextView.getText().length() != 0 || commentEditText.getText().length() != 0 || bitmap != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("動画登録")
                    .setMessage("保存せず前の画面に戻ります。よろしいですか？")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 戻るボタン処理
                            // 画面遷移
                            getFragmentManager().popBackStack();
                        }
                    })
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return true;
        }

        return false;
    }

    /**
     * Returns the writable "jinja" folder under external storage, creating it if needed, or an
     * empty string when storage or the folder cannot be written.
     */
    private String getDirPath() {
        String dirPath = "";
        File imageDir = null;
        File extStorageDir = Environment.getExternalStorageDirectory();
        if (extStorageDir.canWrite()) {
            imageDir = new File(extStorageDir.getPath() + "/jinja");
        }
        if (imageDir != null) {
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            if (imageDir.canWrite()) {
                dirPath = imageDir.getPath();
            }
        }
        return dirPath;
    }

    /**
     * Creates a MediaStore video entry named after the current time for the camera to write into,
     * and returns its URI.
     */
    private Uri getPhotoUri() {

        long currentTimeMillis = System.currentTimeMillis();
        Date today = new Date(currentTimeMillis);
        // Names follow yyyyMMdd_HHmmss plus ".mp4", so two recordings started in the same second
        // get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String title = dateFormat.format(today);
        String dirPath = getDirPath();
        String fileName = title  + ".mp4";

        // With an empty dirPath the path becomes "/" followed by the file name.
        String path = dirPath + "/" + fileName;
        File file = new File(path);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        //MediaStore.Video.Media.DATA が Android10以降廃止
        values.put(MediaStore.Video.Media.DATA, path);
        // Uses the same timestamp as the file name, so the name and the taken time agree.
        values.put(MediaStore.Video.Media.DATE_TAKEN, currentTimeMillis);

        // SIZE is only set when a file already exists at that path.
        if (file.exists()) {
            values.put(MediaStore.Video.Media.SIZE, file.length());
        }

        ContentResolver contentResolver = getActivity().getContentResolver();
        // Returns null if the insert is rejected. The result is stored as mCaptureUri before
        // capture.
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        return uri;

    }

    /**
     * Removes the pending MediaStore entry, used when recording is cancelled or the camera
     * returned a different URI. Errors are logged and the field is cleared either way.
     */
    private void deleteCaptureUri() {
        if (mCaptureUri != null) {
            try {
                getActivity().getContentResolver().delete(mCaptureUri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCaptureUri = null;
        }
    }

    /**
     * Sets the m4m composer's target video format: the given size with the class's codec, bit
     * rate, frame rate and key frame interval.
     */
    protected void configureVideoEncoder(MediaComposer mediaComposer, int vWidth, int vHeight) {
        VideoFormatAndroid targetFormat = new VideoFormatAndroid(videoMimeType, vWidth, vHeight);
        targetFormat.setVideoBitRateInKBytes(videoBitRateInKBytes);
        targetFormat.setVideoFrameRate(videoFrameRate);
        targetFormat.setVideoIFrameInterval(videoIFrameInterval);

        mediaComposer.setTargetVideoFormat(targetFormat);
    }

    protected void configureAudioEncoder(MediaComposer mediaComposer) {

        // No audio format was found in the source, so no audio target is set.
        if (audioFormat == null) return;

        AudioFormatAndroid targetFormat = new AudioFormatAndroid(audioMimeType, audioFormat.getAudioSampleRateInHz(), audioFormat.getAudioChannelCount());
        targetFormat.setAudioBitrateInBytes(audioBitRate);

        // Selects the AAC Low Complexity profile for the encoded audio.
        targetFormat.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        mediaComposer.setTargetAudioFormat(targetFormat);
    }

    /**
     * Needs getFileInfo to have filled mediaFileInfo and dstMediaPath to be set; the source's
     * rotation is passed on to the target file.
     */
    protected void setTranscodeParameters(MediaComposer mediaComposer) throws IOException {
        mediaComposer.addSourceFile(mediaUri);

        int rotation = mediaFileInfo.getRotation();

        mediaComposer.setTargetFile(dstMediaPath, rotation);
        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);
    }

    /**
     * Reads the source's audio and video formats through m4m and records the input frame size. On
     * an exception the fields keep the values they already had.
     */
    protected void getFileInfo(){

        try {
            mediaFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(getActivity().getApplicationContext()));

            mediaFileInfo.setUri(mediaUri);

            audioFormat = (AudioFormat) mediaFileInfo.getAudioFormat();

            videoFormat = (VideoFormat) mediaFileInfo.getVideoFormat();

            // Without a video track the 640x480 defaults stay in place.
            if( videoFormat != null){
                videoWidthIn = videoFormat.getVideoFrameSize().width();
                videoHeightIn = videoFormat.getVideoFrameSize().height();
            }
        }catch (Exception e){
            final String messageStr;
            if (e.getMessage() != null){
                messageStr = e.getMessage();
            }else{
                messageStr = e.toString();
            }
        }
    }

    /**
     * Listener for m4m composer events; only the completion event changes state.
     */
    public IProgressListener progressListener = new IProgressListener() {
        @Override
        public void onMediaStart() {
        }

        @Override
        public void onMediaProgress(float progress) {
        }

        @Override
        public void onMediaDone() {
            try {
                videoConvert = true;
            }catch (Exception e){
            }
        }

        @Override
        public void onMediaPause() {

        }

        @Override
        public void onMediaStop() {

        }

        @Override
        public void onError(Exception exception) {
        }

    };

    /**
     * Maps a Gregorian date to "era,year", or returns an empty string for years of 70 and below.
     * Before 1868 only the year is compared, and each era counts from the year after its boundary
     * year; from then on the packed date is compared, so era changes within a year fall on the
     * right day.
     */
    String greToJpn2(int year, int month, int day) {
        String jpnEra = "";
        String jpnYear = "";
        String result = "";
        int date;
        // Packs the date as yyyymmdd: month and day fill the last four digits, so numeric order
        // matches calendar order.
        date = year * 10000 + month * 100 + day;
        if (year > 70 && year <= 130) {
            jpnEra = "景行";
            // Era years start at 1: the first year past a boundary gives 1, for example 71 - 70 =
            // 1 here.
            jpnYear = "" + (year - 70);
        } else if (year > 130 && year <= 191) {
            jpnEra = "成務";
            jpnYear = "" + (year - 130);
        } else if (year > 191 && year <= 200) {
            jpnEra = "仲哀";
            jpnYear = "" + (year - 191);
        } else if (year > 200 && year <= 269) {
            jpnEra = "神功";
            jpnYear = "" + (year - 200);
        } else if (year > 269 && year <= 312) {
            jpnEra = "応神";
            jpnYear = "" + (year - 269);
        } else if (year > 312 && year <= 399) {
            jpnEra = "仁徳";
            jpnYear = "" + (year - 312);
        } else if (year > 399 && year <= 405) {
            jpnEra = "履中";
            jpnYear = "" + (year - 399);
        } else if (year > 405 && year <= 411) {
            jpnEra = "反正";
            jpnYear = "" + (year - 405);
        } else if (year > 411 && year <= 453) {
            jpnEra = "允恭";
            jpnYear = "" + (year - 411);
        } else if (year > 453 && year <= 456) {
            jpnEra = "安康";
            jpnYear = "" + (year - 453);
        } else if (year > 456 && year <= 479) {
            jpnEra = "雄略";
            jpnYear = "" + (year - 456);
        } else if (year > 479 && year <= 484) {
            jpnEra = "清寧";
            jpnYear = "" + (year - 479);
        } else if (year > 484 && year <= 487) {
            jpnEra = "顕宗";
            jpnYear = "" + (year - 484);
        } else if (year > 487 && year <= 498) {
            jpnEra = "仁賢";
            jpnYear = "" + (year - 487);
        } else if (year > 498 && year <= 506) {
            jpnEra = "武烈";
            jpnYear = "" + (year - 498);
        } else if (year > 506 && year <= 533) {
            jpnEra = "継体";
            jpnYear = "" + (year - 506);
        } else if (year > 533 && year <= 535) {
            jpnEra = "安閑";
            jpnYear = "" + (year - 533);
        } else if (year > 535 && year <= 539) {
            jpnEra = "宣化";
            jpnYear = "" + (year - 535);
        } else if (year > 539 && year <= 571) {
            jpnEra = "欽明";
            jpnYear = "" + (year - 539);
        } else if (year > 571 && year <= 585) {
            jpnEra = "敏達";
            jpnYear = "" + (year - 571);
        } else if (year > 585 && year <= 587) {
            jpnEra = "用明";
            jpnYear = "" + (year - 585);
        } else if (year > 587 && year <= 592) {
            jpnEra = "崇峻";
            jpnYear = "" + (year - 587);
        } else if (year > 592 && year <= 628) {
            jpnEra = "推古";
            jpnYear = "" + (year - 592);
        } else if (year > 628 && year <= 641) {
            jpnEra = "舒明";
            jpnYear = "" + (year - 628);
        } else if (year > 641 && year <= 644) {
            jpnEra = "皇極";
            jpnYear = "" + (year - 641);
        } else if (year > 644 && year <= 649) {
            jpnEra = "大化";
            jpnYear = "" + (year - 644);
        } else if (year > 649 && year <= 654) {
            jpnEra = "白雉";
            jpnYear = "" + (year - 649);
        } else if (year > 654 && year <= 661) {
            jpnEra = "斉明";
            jpnYear = "" + (year - 654);
        } else if (year > 661 && year <= 671) {
            jpnEra = "天智";
            jpnYear = "" + (year - 661);
        } else if (year > 671 && year <= 685) {
            jpnEra = "天武";
            jpnYear = "" + (year - 671);
        } else if (year > 685 && year <= 686) {
            jpnEra = "朱鳥";
            jpnYear = "" + (year - 685);
        } else if (year > 686 && year <= 696) {
            jpnEra = "持統";
            jpnYear = "" + (year - 686);
        } else if (year > 696 && year <= 700) {
            jpnEra = "文武";
            jpnYear = "" + (year - 696);
        } else if (year > 700 && year <= 703) {
            jpnEra = "大宝";
            jpnYear = "" + (year - 700);
        } else if (year > 703 && year <= 707) {
            jpnEra = "慶雲";
            jpnYear = "" + (year - 703);
        } else if (year > 707 && year <= 714) {
            jpnEra = "和銅";
            jpnYear = "" + (year - 707);
        } else if (year > 714 && year <= 716) {
            jpnEra = "霊亀";
            jpnYear = "" + (year - 714);
        } else if (year > 716 && year <= 723) {
            jpnEra = "養老";
            jpnYear = "" + (year - 716);
        } else if (year > 723 && year <= 728) {
            jpnEra = "神亀";
            jpnYear = "" + (year - 723);
        } else if (year > 728 && year <= 748) {
            jpnEra = "天平";
            jpnYear = "" + (year - 728);
        } else if (year > 748 && year <= 756) {
            jpnEra = "天平勝宝";
            jpnYear = "" + (year - 748);
        } else if (year > 756 && year <= 764) {
            jpnEra = "天平宝字";
            jpnYear = "" + (year - 756);
        } else if (year > 764 && year <= 766) {
            jpnEra = "天平神護";
            jpnYear = "" + (year - 764);
        } else if (year > 766 && year <= 769) {
            jpnEra = "神護景雲";
            jpnYear = "" + (year - 766);
        } else if (year > 769 && year <= 781) {
            jpnEra = "宝亀";
            jpnYear = "" + (year - 769);
        } else if (year > 780 && year <= 781) {
            jpnEra = "天応";
            jpnYear = "" + (year - 780);
        } else if (year > 781 && year <= 805) {
            jpnEra = "延暦";
            jpnYear = "" + (year - 781);
        } else if (year > 805 && year <= 809) {
            jpnEra = "大同";
            jpnYear = "" + (year - 805);
        } else if (year > 809 && year <= 823) {
            jpnEra = "弘仁";
            jpnYear = "" + (year - 809);
        } else if (year > 823 && year <= 833) {
            jpnEra = "天長";
            jpnYear = "" + (year - 823);
        } else if (year > 833 && year <= 847) {
            jpnEra = "承和";
            jpnYear = "" + (year - 833);
        } else if (year > 847 && year <= 850) {
            jpnEra = "嘉祥";
            jpnYear = "" + (year - 847);
        } else if (year > 850 && year <= 853) {
            jpnEra = "仁寿";
            jpnYear = "" + (year - 850);
        } else if (year > 853 && year <= 856) {
            jpnEra = "斉衡";
            jpnYear = "" + (year - 853);
        } else if (year > 856 && year <= 858) {
            jpnEra = "天安";
            jpnYear = "" + (year - 856);
        } else if (year > 858 && year <= 876) {
            jpnEra = "貞観";
            jpnYear = "" + (year - 858);
        } else if (year > 876 && year <= 884) {
            jpnEra = "元慶";
            jpnYear = "" + (year - 876);
        } else if (year > 884 && year <= 888) {
            jpnEra = "仁和";
            jpnYear = "" + (year - 884);
        } else if (year > 888 && year <= 897) {
            jpnEra = "寛平";
            jpnYear = "" + (year - 888);
        } else if (year > 897 && year <= 900) {
            jpnEra = "昌泰";
            jpnYear = "" + (year - 897);
        } else if (year > 900 && year <= 922) {
            jpnEra = "延喜";
            jpnYear = "" + (year - 900);
        } else if (year > 922 && year <= 930) {
            jpnEra = "延長";
            jpnYear = "" + (year - 922);
        } else if (year > 930 && year <= 937) {
            jpnEra = "承平";
            jpnYear = "" + (year - 930);
        } else if (year > 937 && year <= 946) {
            jpnEra = "天慶";
            jpnYear = "" + (year - 937);
        } else if (year > 946 && year <= 956) {
            jpnEra = "天暦";
            jpnYear = "" + (year - 946);
        } else if (year > 956 && year <= 960) {
            jpnEra = "天徳";
            jpnYear = "" + (year - 956);
        } else if (year > 960 && year <= 963) {
            jpnEra = "応和";
            jpnYear = "" + (year - 960);
        } else if (year > 963 && year <= 967) {
            jpnEra = "康保";
            jpnYear = "" + (year - 963);
        } else if (year > 967 && year <= 969) {
            jpnEra = "安和";
            jpnYear = "" + (year - 967);
        } else if (year > 969 && year <= 972) {
            jpnEra = "天禄";
            jpnYear = "" + (year - 969);
        } else if (year > 972 && year <= 975) {
            jpnEra = "天延";
            jpnYear = "" + (year - 972);
        } else if (year > 975 && year <= 977) {
            jpnEra = "貞元";
            jpnYear = "" + (year - 975);
        } else if (year > 977 && year <= 982) {
            jpnEra = "天元";
            jpnYear = "" + (year - 977);
        } else if (year > 982 && year <= 984) {
            jpnEra = "永観";
            jpnYear = "" + (year - 982);
        } else if (year > 984 && year <= 986) {
            jpnEra = "寛和";
            jpnYear = "" + (year - 984);
        } else if (year > 986 && year <= 988) {
            jpnEra = "永延";
            jpnYear = "" + (year - 986);
        } else if (year > 988 && year <= 989) {
            jpnEra = "永祚";
            jpnYear = "" + (year - 988);
        } else if (year > 989 && year <= 994) {
            jpnEra = "正暦";
            jpnYear = "" + (year - 989);
        } else if (year > 994 && year <= 998) {
            jpnEra = "長徳";
            jpnYear = "" + (year - 994);
        } else if (year > 998 && year <= 1003) {
            jpnEra = "長保";
            jpnYear = "" + (year - 998);
        } else if (year > 1003 && year <= 1011) {
            jpnEra = "寛弘";
            jpnYear = "" + (year - 1003);
        } else if (year > 1011 && year <= 1016) {
            jpnEra = "長和";
            jpnYear = "" + (year - 1011);
        } else if (year > 1016 && year <= 1020) {
            jpnEra = "寛仁";
            jpnYear = "" + (year - 1016);
        } else if (year > 1020 && year <= 1023) {
            jpnEra = "治安";
            jpnYear = "" + (year - 1020);
        } else if (year > 1023 && year <= 1027) {
            jpnEra = "万寿";
            jpnYear = "" + (year - 1023);
        } else if (year > 1027 && year <= 1036) {
            jpnEra = "長元";
            jpnYear = "" + (year - 1027);
        } else if (year > 1036 && year <= 1039) {
            jpnEra = "長暦";
            jpnYear = "" + (year - 1036);
        } else if (year > 1039 && year <= 1043) {
            jpnEra = "長久";
            jpnYear = "" + (year - 1039);
        } else if (year > 1043 && year <= 1045) {
            jpnEra = "寛徳";
            jpnYear = "" + (year - 1043);
        } else if (year > 1045 && year <= 1052) {
            jpnEra = "永承";
            jpnYear = "" + (year - 1045);
        } else if (year > 1052 && year <= 1057) {
            jpnEra = "天喜";
            jpnYear = "" + (year - 1052);
        } else if (year > 1057 && year <= 1064) {
            jpnEra = "康平";
            jpnYear = "" + (year - 1057);
        } else if (year > 1064 && year <= 1068) {
            jpnEra = "治暦";
            jpnYear = "" + (year - 1064);
        } else if (year > 1068 && year <= 1073) {
            jpnEra = "延久";
            jpnYear = "" + (year - 1068);
        } else if (year > 1073 && year <= 1076) {
            jpnEra = "承保";
            jpnYear = "" + (year - 1073);
        } else if (year > 1076 && year <= 1080) {
            jpnEra = "承暦";
            jpnYear = "" + (year - 1076);
        } else if (year > 1080 && year <= 1083) {
            jpnEra = "永保";
            jpnYear = "" + (year - 1080);
        } else if (year > 1083 && year <= 1086) {
            jpnEra = "応徳";
            jpnYear = "" + (year - 1083);
        } else if (year > 1086 && year <= 1093) {
            jpnEra = "寛治";
            jpnYear = "" + (year - 1086);
        } else if (year > 1093 && year <= 1095) {
            jpnEra = "嘉保";
            jpnYear = "" + (year - 1093);
        } else if (year > 1095 && year <= 1096) {
            jpnEra = "永長";
            jpnYear = "" + (year - 1095);
        } else if (year > 1096 && year <= 1098) {
            jpnEra = "承徳";
            jpnYear = "" + (year - 1096);
        } else if (year > 1098 && year <= 1103) {
            jpnEra = "康和";
            jpnYear = "" + (year - 1098);
        } else if (year > 1103 && year <= 1105) {
            jpnEra = "長治";
            jpnYear = "" + (year - 1103);
        } else if (year > 1105 && year <= 1107) {
            jpnEra = "嘉承";
            jpnYear = "" + (year - 1105);
        } else if (year > 1107 && year <= 1109) {
            jpnEra = "天仁";
            jpnYear = "" + (year - 1107);
        } else if (year > 1109 && year <= 1112) {
            jpnEra = "天永";
            jpnYear = "" + (year - 1109);
        } else if (year > 1112 && year <= 1117) {
            jpnEra = "永久";
            jpnYear = "" + (year - 1112);
        } else if (year > 1117 && year <= 1119) {
            jpnEra = "元永";
            jpnYear = "" + (year - 1117);
        } else if (year > 1119 && year <= 1123) {
            jpnEra = "保安";
            jpnYear = "" + (year - 1119);
        } else if (year > 1123 && year <= 1125) {
            jpnEra = "天治";
            jpnYear = "" + (year - 1123);
        } else if (year > 1125 && year <= 1130) {
            jpnEra = "大治";
            jpnYear = "" + (year - 1125);
        } else if (year > 1130 && year <= 1131) {
            jpnEra = "天承";
            jpnYear = "" + (year - 1130);
        } else if (year > 1131 && year <= 1134) {
            jpnEra = "長承";
            jpnYear = "" + (year - 1131);
        } else if (year > 1134 && year <= 1140) {
            jpnEra = "保延";
            jpnYear = "" + (year - 1134);
        } else if (year > 1140 && year <= 1141) {
            jpnEra = "永治";
            jpnYear = "" + (year - 1140);
        } else if (year > 1141 && year <= 1143) {
            jpnEra = "康治";
            jpnYear = "" + (year - 1141);
        } else if (year > 1143 && year <= 1144) {
            jpnEra = "天養";
            jpnYear = "" + (year - 1143);
        } else if (year > 1144 && year <= 1150) {
            jpnEra = "久安";
            jpnYear = "" + (year - 1144);
        } else if (year > 1150 && year <= 1153) {
            jpnEra = "仁平";
            jpnYear = "" + (year - 1150);
        } else if (year > 1153 && year <= 1155) {
            jpnEra = "久寿";
            jpnYear = "" + (year - 1153);
        } else if (year > 1155 && year <= 1158) {
            jpnEra = "保元";
            jpnYear = "" + (year - 1155);
        } else if (year > 1158 && year <= 1159) {
            jpnEra = "平治";
            jpnYear = "" + (year - 1158);
        } else if (year > 1159 && year <= 1160) {
            jpnEra = "永暦";
            jpnYear = "" + (year - 1159);
        } else if (year > 1160 && year <= 1162) {
            jpnEra = "応保";
            jpnYear = "" + (year - 1160);
        } else if (year > 1162 && year <= 1164) {
            jpnEra = "長寛";
            jpnYear = "" + (year - 1162);
        } else if (year > 1164 && year <= 1165) {
            jpnEra = "永万";
            jpnYear = "" + (year - 1164);
        } else if (year > 1165 && year <= 1168) {
            jpnEra = "仁安";
            jpnYear = "" + (year - 1165);
        } else if (year > 1168 && year <= 1170) {
            jpnEra = "嘉応";
            jpnYear = "" + (year - 1168);
        } else if (year > 1170 && year <= 1174) {
            jpnEra = "承安";
            jpnYear = "" + (year - 1170);
        } else if (year > 1174 && year <= 1176) {
            jpnEra = "安元";
            jpnYear = "" + (year - 1174);
        } else if (year > 1176 && year <= 1180) {
            jpnEra = "治承";
            jpnYear = "" + (year - 1176);
        } else if (year > 1180 && year <= 1181) {
            jpnEra = "養和";
            jpnYear = "" + (year - 1180);
        } else if (year > 1181 && year <= 1183) {
            jpnEra = "寿永";
            jpnYear = "" + (year - 1181);
        } else if (year > 1183 && year <= 1184) {
            jpnEra = "元暦";
            jpnYear = "" + (year - 1183);
        } else if (year > 1184 && year <= 1189) {
            jpnEra = "文治";
            jpnYear = "" + (year - 1184);
        } else if (year > 1189 && year <= 1198) {
            jpnEra = "建久";
            jpnYear = "" + (year - 1189);
        } else if (year > 1198 && year <= 1200) {
            jpnEra = "正治";
            jpnYear = "" + (year - 1198);
        } else if (year > 1200 && year <= 1203) {
            jpnEra = "建仁";
            jpnYear = "" + (year - 1200);
        } else if (year > 1203 && year <= 1205) {
            jpnEra = "元久";
            jpnYear = "" + (year - 1203);
        } else if (year > 1205 && year <= 1206) {
            jpnEra = "建永";
            jpnYear = "" + (year - 1205);
        } else if (year > 1206 && year <= 1210) {
            jpnEra = "承元";
            jpnYear = "" + (year - 1206);
        } else if (year > 1210 && year <= 1212) {
            jpnEra = "建暦";
            jpnYear = "" + (year - 1210);
        } else if (year > 1212 && year <= 1218) {
            jpnEra = "建保";
            jpnYear = "" + (year - 1212);
        } else if (year > 1218 && year <= 1221) {
            jpnEra = "承久";
            jpnYear = "" + (year - 1218);
        } else if (year > 1221 && year <= 1223) {
            jpnEra = "貞応";
            jpnYear = "" + (year - 1221);
        } else if (year > 1223 && year <= 1224) {
            jpnEra = "元仁";
            jpnYear = "" + (year - 1223);
        } else if (year > 1224 && year <= 1226) {
            jpnEra = "嘉禄";
            jpnYear = "" + (year - 1224);
        } else if (year > 1226 && year <= 1228) {
            jpnEra = "安貞";
            jpnYear = "" + (year - 1226);
        } else if (year > 1228 && year <= 1231) {
            jpnEra = "寛喜";
            jpnYear = "" + (year - 1228);
        } else if (year > 1231 && year <= 1232) {
            jpnEra = "貞永";
            jpnYear = "" + (year - 1231);
        } else if (year > 1232 && year <= 1233) {
            jpnEra = "天福";
            jpnYear = "" + (year - 1232);
        } else if (year > 1233 && year <= 1234) {
            jpnEra = "文暦";
            jpnYear = "" + (year - 1233);
        } else if (year > 1234 && year <= 1237) {
            jpnEra = "嘉禎";
            jpnYear = "" + (year - 1234);
        } else if (year > 1237 && year <= 1238) {
            jpnEra = "暦仁";
            jpnYear = "" + (year - 1237);
        } else if (year > 1238 && year <= 1239) {
            jpnEra = "延応";
            jpnYear = "" + (year - 1238);
        } else if (year > 1239 && year <= 1242) {
            jpnEra = "仁治";
            jpnYear = "" + (year - 1239);
        } else if (year > 1242 && year <= 1246) {
            jpnEra = "寛元";
            jpnYear = "" + (year - 1242);
        } else if (year > 1246 && year <= 1248) {
            jpnEra = "宝治";
            jpnYear = "" + (year - 1246);
        } else if (year > 1248 && year <= 1255) {
            jpnEra = "建長";
            jpnYear = "" + (year - 1248);
        } else if (year > 1255 && year <= 1256) {
            jpnEra = "康元";
            jpnYear = "" + (year - 1255);
        } else if (year > 1256 && year <= 1258) {
            jpnEra = "正嘉";
            jpnYear = "" + (year - 1256);
        } else if (year > 1258 && year <= 1259) {
            jpnEra = "正元";
            jpnYear = "" + (year - 1258);
        } else if (year > 1259 && year <= 1260) {
            jpnEra = "文応";
            jpnYear = "" + (year - 1259);
        } else if (year > 1260 && year <= 1263) {
            jpnEra = "弘長";
            jpnYear = "" + (year - 1260);
        } else if (year > 1263 && year <= 1274) {
            jpnEra = "文永";
            jpnYear = "" + (year - 1263);
        } else if (year > 1274 && year <= 1277) {
            jpnEra = "建治";
            jpnYear = "" + (year - 1274);
        } else if (year > 1277 && year <= 1287) {
            jpnEra = "弘安";
            jpnYear = "" + (year - 1277);
        } else if (year > 1287 && year <= 1292) {
            jpnEra = "正応";
            jpnYear = "" + (year - 1287);
        } else if (year > 1292 && year <= 1298) {
            jpnEra = "永仁";
            jpnYear = "" + (year - 1292);
        } else if (year > 1298 && year <= 1301) {
            jpnEra = "正安";
            jpnYear = "" + (year - 1298);
        } else if (year > 1301 && year <= 1302) {
            jpnEra = "乾元";
            jpnYear = "" + (year - 1301);
        } else if (year > 1302 && year <= 1305) {
            jpnEra = "嘉元";
            jpnYear = "" + (year - 1302);
        } else if (year > 1305 && year <= 1307) {
            jpnEra = "徳治";
            jpnYear = "" + (year - 1305);
        } else if (year > 1307 && year <= 1310) {
            jpnEra = "延慶";
            jpnYear = "" + (year - 1307);
        } else if (year > 1310 && year <= 1311) {
            jpnEra = "応長";
            jpnYear = "" + (year - 1310);
        } else if (year > 1311 && year <= 1316) {
            jpnEra = "正和";
            jpnYear = "" + (year - 1311);
        } else if (year > 1316 && year <= 1318) {
            jpnEra = "文保";
            jpnYear = "" + (year - 1316);
        } else if (year > 1318 && year <= 1320) {
            jpnEra = "元応";
            jpnYear = "" + (year - 1318);
        } else if (year > 1320 && year <= 1323) {
            jpnEra = "元亨";
            jpnYear = "" + (year - 1320);
        } else if (year > 1323 && year <= 1325) {
            jpnEra = "正中";
            jpnYear = "" + (year - 1323);
        } else if (year > 1325 && year <= 1328) {
            jpnEra = "嘉暦";
            jpnYear = "" + (year - 1325);
        } else if (year > 1328 && year <= 1330) {
            jpnEra = "元徳";
            jpnYear = "" + (year - 1328);
        } else if (year > 1330 && year <= 1333) {
            jpnEra = "元弘";
            jpnYear = "" + (year - 1330);
        } else if (year > 1333 && year <= 1335) {
            jpnEra = "建武";
            jpnYear = "" + (year - 1333);
        } else if (year > 1335 && year <= 1339) {
            jpnEra = "延元";
            jpnYear = "" + (year - 1335);
        } else if (year > 1339 && year <= 1345) {
            jpnEra = "興国";
            jpnYear = "" + (year - 1339);
        } else if (year > 1345 && year <= 1369) {
            jpnEra = "正平";
            jpnYear = "" + (year - 1345);
        } else if (year > 1369 && year <= 1371) {
            jpnEra = "建徳";
            jpnYear = "" + (year - 1369);
        } else if (year > 1371 && year <= 1374) {
            jpnEra = "文中";
            jpnYear = "" + (year - 1371);
        } else if (year > 1374 && year <= 1380) {
            jpnEra = "天授";
            jpnYear = "" + (year - 1374);
        } else if (year > 1380 && year <= 1383) {
            jpnEra = "弘和";
            jpnYear = "" + (year - 1380);
        } else if (year > 1383 && year <= 1389) {
            jpnEra = "元中";
            jpnYear = "" + (year - 1383);
        } else if (year > 1389 && year <= 1393) {
            jpnEra = "明徳";
            jpnYear = "" + (year - 1389);
        } else if (year > 1393 && year <= 1427) {
            jpnEra = "応永";
            jpnYear = "" + (year - 1393);
        } else if (year > 1427 && year <= 1428) {
            jpnEra = "正長";
            jpnYear = "" + (year - 1427);
        } else if (year > 1428 && year <= 1440) {
            jpnEra = "永享";
            jpnYear = "" + (year - 1428);
        } else if (year > 1440 && year <= 1443) {
            jpnEra = "嘉吉";
            jpnYear = "" + (year - 1440);
        } else if (year > 1443 && year <= 1448) {
            jpnEra = "文安";
            jpnYear = "" + (year - 1443);
        } else if (year > 1448 && year <= 1451) {
            jpnEra = "宝徳";
            jpnYear = "" + (year - 1448);
        } else if (year > 1451 && year <= 1454) {
            jpnEra = "享徳";
            jpnYear = "" + (year - 1451);
        } else if (year > 1454 && year <= 1456) {
            jpnEra = "康正";
            jpnYear = "" + (year - 1454);
        } else if (year > 1456 && year <= 1459) {
            jpnEra = "長禄";
            jpnYear = "" + (year - 1456);
        } else if (year > 1459 && year <= 1465) {
            jpnEra = "寛正";
            jpnYear = "" + (year - 1459);
        } else if (year > 1465 && year <= 1466) {
            jpnEra = "文正";
            jpnYear = "" + (year - 1465);
        } else if (year > 1466 && year <= 1468) {
            jpnEra = "応仁";
            jpnYear = "" + (year - 1466);
        } else if (year > 1468 && year <= 1486) {
            jpnEra = "文明";
            jpnYear = "" + (year - 1468);
        } else if (year > 1486 && year <= 1488) {
            jpnEra = "長享";
            jpnYear = "" + (year - 1486);
        } else if (year > 1488 && year <= 1491) {
            jpnEra = "延徳";
            jpnYear = "" + (year - 1488);
        } else if (year > 1491 && year <= 1500) {
            jpnEra = "明応";
            jpnYear = "" + (year - 1491);
        } else if (year > 1500 && year <= 1503) {
            jpnEra = "文亀";
            jpnYear = "" + (year - 1500);
        } else if (year > 1503 && year <= 1520) {
            jpnEra = "永正";
            jpnYear = "" + (year - 1503);
        } else if (year > 1520 && year <= 1527) {
            jpnEra = "大永";
            jpnYear = "" + (year - 1520);
        } else if (year > 1527 && year <= 1531) {
            jpnEra = "享禄";
            jpnYear = "" + (year - 1527);
        } else if (year > 1531 && year <= 1554) {
            jpnEra = "天文";
            jpnYear = "" + (year - 1531);
        } else if (year > 1554 && year <= 1557) {
            jpnEra = "弘治";
            jpnYear = "" + (year - 1554);
        } else if (year > 1557 && year <= 1569) {
            jpnEra = "永禄";
            jpnYear = "" + (year - 1557);
        } else if (year > 1569 && year <= 1572) {
            jpnEra = "元亀";
            jpnYear = "" + (year - 1569);
        } else if (year > 1572 && year <= 1591) {
            jpnEra = "天正";
            jpnYear = "" + (year - 1572);
        } else if (year > 1591 && year <= 1595) {
            jpnEra = "文禄";
            jpnYear = "" + (year - 1591);
        } else if (year > 1595 && year <= 1614) {
            jpnEra = "慶長";
            jpnYear = "" + (year - 1595);
        } else if (year > 1614 && year <= 1623) {
            jpnEra = "元和";
            jpnYear = "" + (year - 1614);
        } else if (year > 1623 && year <= 1643) {
            jpnEra = "寛永";
            jpnYear = "" + (year - 1623);
        } else if (year > 1643 && year <= 1647) {
            jpnEra = "正保";
            jpnYear = "" + (year - 1643);
        } else if (year > 1647 && year <= 1651) {
            jpnEra = "慶安";
            jpnYear = "" + (year - 1647);
        } else if (year > 1651 && year <= 1654) {
            jpnEra = "承応";
            jpnYear = "" + (year - 1651);
        } else if (year > 1654 && year <= 1657) {
            jpnEra = "明暦";
            jpnYear = "" + (year - 1654);
        } else if (year > 1657 && year <= 1660) {
            jpnEra = "万治";
            jpnYear = "" + (year - 1657);
        } else if (year > 1660 && year <= 1672) {
            jpnEra = "寛文";
            jpnYear = "" + (year - 1660);
        } else if (year > 1672 && year <= 1680) {
            jpnEra = "延宝";
            jpnYear = "" + (year - 1672);
        } else if (year > 1680 && year <= 1683) {
            jpnEra = "天和";
            jpnYear = "" + (year - 1680);
        } else if (year > 1683 && year <= 1687) {
            jpnEra = "貞享";
            jpnYear = "" + (year - 1683);
        } else if (year > 1687 && year <= 1703) {
            jpnEra = "元禄";
            jpnYear = "" + (year - 1687);
        } else if (year > 1703 && year <= 1710) {
            jpnEra = "宝永";
            jpnYear = "" + (year - 1703);
        } else if (year > 1710 && year <= 1715) {
            jpnEra = "正徳";
            jpnYear = "" + (year - 1710);
        } else if (year > 1715 && year <= 1735) {
            jpnEra = "享保";
            jpnYear = "" + (year - 1715);
        } else if (year > 1735 && year <= 1740) {
            jpnEra = "元文";
            jpnYear = "" + (year - 1735);
        } else if (year > 1740 && year <= 1743) {
            jpnEra = "寛保";
            jpnYear = "" + (year - 1740);
        } else if (year > 1743 && year <= 1747) {
            jpnEra = "延享";
            jpnYear = "" + (year - 1743);
        } else if (year > 1747 && year <= 1750) {
            jpnEra = "寛延";
            jpnYear = "" + (year - 1747);
        } else if (year > 1750 && year <= 1763) {
            jpnEra = "宝暦";
            jpnYear = "" + (year - 1750);
        } else if (year > 1763 && year <= 1771) {
            jpnEra = "明和";
            jpnYear = "" + (year - 1763);
        } else if (year > 1771 && year <= 1780) {
            jpnEra = "安永";
            jpnYear = "" + (year - 1771);
        } else if (year > 1780 && year <= 1788) {
            jpnEra = "天明";
            jpnYear = "" + (year - 1780);
        } else if (year > 1788 && year <= 1800) {
            jpnEra = "寛政";
            jpnYear = "" + (year - 1788);
        } else if (year > 1800 && year <= 1803) {
            jpnEra = "享和";
            jpnYear = "" + (year - 1800);
        } else if (year > 1803 && year <= 1817) {
            jpnEra = "文化";
            jpnYear = "" + (year - 1803);
        } else if (year > 1817 && year <= 1829) {
            jpnEra = "文政";
            jpnYear = "" + (year - 1817);
        } else if (year > 1829 && year <= 1843) {
            jpnEra = "天保";
            jpnYear = "" + (year - 1829);
        } else if (year > 1843 && year <= 1847) {
            jpnEra = "弘化";
            jpnYear = "" + (year - 1843);
        } else if (year > 1847 && year <= 1853) {
            jpnEra = "嘉永";
            jpnYear = "" + (year - 1847);
        } else if (year > 1853 && year <= 1859) {
            jpnEra = "安政";
            jpnYear = "" + (year - 1853);
        } else if (year > 1859 && year <= 1860) {
            jpnEra = "万延";
            jpnYear = "" + (year - 1859);
        } else if (year > 1860 && year <= 1863) {
            jpnEra = "文久";
            jpnYear = "" + (year - 1860);
        } else if (year > 1863 && year <= 1864) {
            jpnEra = "元治";
            jpnYear = "" + (year - 1863);
        } else if (year > 1864 && year <= 1867) {
            jpnEra = "慶應";
            jpnYear = "" + (year - 1864);
        } else if (year > 1867 && date <= 19120729) {
            jpnEra = "明治";
            jpnYear = "" + (year - 1867);
        } else if (date >= 19120730 && date <= 19261224) {
            jpnEra = "大正";
            jpnYear = "" + (year - 1911);
        } else if (date >= 19261225 && date <= 19890107) {
            jpnEra = "昭和";
            jpnYear = "" + (year - 1925);
        } else if (date >= 19890108 && date <= 20190430) {
            jpnEra = "平成";
            jpnYear = "" + (year - 1988);
        } else if (date >= 20190501) {
            jpnEra = "令和";
            jpnYear = "" + (year - 2018);
        } else {
            return "";
        }
        // Comma-joined so callers can split it into the era name and the year.
        result = jpnEra + "," + jpnYear;
        return result;
    }

    /**
     * Converts an era name and era year to a Gregorian year string by adding the year to the era's
     * "value" column. A name not in the list gives index -1 and get throws
     * IndexOutOfBoundsException; a non-numeric value column throws NumberFormatException.
     */
    String jpnToGre(String jpnEra, int jpnYear){
        int key = jpnEraStringsList.indexOf(jpnEra);
        Map<String, String> map = jpnEraList.get(key);

        // Example: a "value" of V and jpnYear 3 give V + 3.
        int greYear = Integer.parseInt(map.get("value").toString()) + jpnYear;
        return Integer.toString(greYear);
    }

    /**
     * 秒をフォーマットする。
     * @param seconds 秒
     * @return フォーマットした時間
     */
    public String formatCSeconds(long seconds) {
        // Splits seconds into hours, minutes and seconds, padding each below 10 with a zero: 3725
        // gives 1 h, 2 min, 5 s, so "01:02:05". Hours of 100 or more print in full.
        long hours = seconds / 3600;
        long minutes = (seconds - hours * 3600) / 60;
        long secs = seconds - hours * 3600 - minutes * 60;
        String timeTxt = "";
        timeTxt = timeTxt + (hours < 10 ? "0" + hours : hours);
        timeTxt = timeTxt + ":";
        timeTxt = timeTxt + (minutes < 10 ? "0" + minutes : minutes);
        timeTxt = timeTxt + ":";
        timeTxt = timeTxt + (secs < 10 ? "0" + secs : secs);
        return timeTxt;
    }

    /**
     * Copies the stream to tempFile.mp4 in the external cache in 8 KiB chunks and returns that
     * file, or returns null when the stream is null. Each call overwrites the same file.
     */
    private File createTemporalFileFrom(InputStream inputStream) throws IOException {
        File targetFile = null;

        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];

            targetFile = createTemporalFile();
            OutputStream outputStream = new FileOutputStream(targetFile);
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Flushes before closing so the buffered bytes reach the file before FFmpeg reads it.
            outputStream.flush();

            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return targetFile;
    }

    private File createTemporalFile() {
        // Fixed name, so every upload replaces the previous copy rather than adding a new file.
        return new File(getActivity().getExternalCacheDir(), "tempFile.mp4");
    }

}
