/*
 * Shows an editor for one record made of a date, a memo and an image, and posts it as a multipart
 * form to a server to insert, update or delete it. onCreate reads the record from the arguments
 * and loads the era table from a CSV asset before onCreateView builds the era spinner from that
 * table. The date is shown in Gregorian form and mirrored as an era name plus a year, converted
 * one way by greToJpn2 and back by jpnToGre. A new photo comes from the camera or the gallery
 * after runtime permission checks, lands in onActivityResult, and is held in the bitmap field that
 * rotation, validation, back handling and upload all read. autographBookId of 0 marks a new
 * record, which picks the insert menu, requires an image and omits the id from the upload.
 */
package net.valmetro.goshuin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

/**
 * Fragment holding the edit form; arguments must be set before onCreate, because onCreate reads
 * them and the CSV that onCreateView needs for the era spinner.
 */
public class AutographBookEditFragment extends Fragment {
    /**
     * Id of the record being edited; 0 means a new record, which selects the insert menu, makes an
     * image mandatory on save and leaves the id out of the upload.
     */
    private int autographBookId = 0;
	/**
	 * Record fields as received in the arguments, read by the keys autographBookImage,
	 * autographBookDate and memo; null or empty means the form opens blank for a new record.
	 */
	private HashMap autographBook;

    /**
     * Sent as the flgDel form field; set to "1" by the delete menu item and "0" by save, and also
     * picks the word used in the result message.
     */
    String delFlg = "0";

    /**
     * Parallel lists filled row by row from the CSV, so index i in jpnEraStringsList names the
     * same era as row i in jpnEraList; jpnToGre relies on that alignment.
     */
    ArrayList<Map<String, String>> jpnEraList = new ArrayList<>();
    ArrayList<String> jpnEraStringsList = new ArrayList<>();

    /**
     * Bundle keys shared by the arguments read in onCreate and the state written in
     * onSaveInstanceState.
     */
    private static final String ARG_PARAM1 = "autographBookId";
    private static final String ARG_PARAM2 = "autographBook";

    private OnFragmentInteractionListener mListener;

    /**
     * Created in the upload task's onPreExecute and dismissed in its onPostExecute; kept as a
     * field so both callbacks reach the same dialog.
     */
    private ProgressDialog progressDialog;

    private InterstitialAd interstitial;
    String str;

    public AutographBookEditFragment(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both keys are optional: a missing id leaves 0 (new record) and a missing map leaves
		// autographBook null.
		if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1)) {
                autographBookId = getArguments().getInt(ARG_PARAM1);
            }
            if (getArguments().containsKey(ARG_PARAM2)) {
                autographBook = (HashMap) getArguments().get(ARG_PARAM2);
            }
		}

        // Loads the era table from the jpnEra.csv asset; each line must hold at least two
        // comma-separated cells, the first a number later parsed by jpnToGre and the second the
        // label shown in the spinner.
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = getResources().getAssets().open("jpnEra.csv");
            br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                // A line with fewer than two cells throws here; the empty catch then stops
                // loading, so rows read before it stay in both lists and later rows are dropped.
                String cells[] = line.split(",");
                Map<String, String> row = new HashMap<>();
                row.put("value", cells[0]);
                row.put("key", cells[1]);
                jpnEraList.add(row);
                jpnEraStringsList.add(cells[1]);
            }
        } catch (Exception e) {
        } finally {
            // The streams are closed only when the reader was created; if opening the asset
            // failed, is stays null and nothing needs closing.
            if (br != null) {
                try {
                    is.close();
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the current id and map under the same keys the arguments use.
		outState.putInt(ARG_PARAM1, autographBookId);
        outState.putSerializable(ARG_PARAM2, autographBook);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Needed so onCreateOptionsMenu is called and the insert or update menu appears.
		setHasOptionsMenu(true);

		// Fragmentのレイアウトを元にビューを作成
		View view = inflater.inflate(R.layout.autograph_book_edit,container, false);

        final TextView autographDateTextView = (TextView)view.findViewById(R.id.autographDateTextView);

        final Spinner autographJpnDateEraSpinner =
                (Spinner)view.findViewById(R.id.autographJpnDateEraSpinner);
        // Spinner items are the era labels in CSV order, so a spinner position is also an index
        // into jpnEraStringsList and jpnEraList.
        ArrayAdapter jpnDateEraAdapter =
                new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_spinner_item,
                        jpnEraStringsList.toArray(new String[0]));
        jpnDateEraAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        autographJpnDateEraSpinner.setAdapter(jpnDateEraAdapter);

        // A new record has nothing to delete, so the checkbox that removes the stored image is
        // hidden; the else branch fills the form from the existing record.
        if (autographBook == null || autographBook.isEmpty()) {
            final CheckBox delete1CheckBox = (CheckBox)view.findViewById(R.id.delete1CheckBox);
            delete1CheckBox.setVisibility(View.GONE);
        } else {
            ImageView autographBookImage = (ImageView)view.findViewById(R.id.imageView1);
            if (autographBook.get("autographBookImage") != null &&
                    autographBook.get("autographBookImage").toString().length() != 0) {

                // The stored image is loaded by name from the autographImages path on the
                // configured server; this does not set the bitmap field, so the rotate button has
                // no effect until a new photo is picked.
                Picasso.get().load("https://"+this.getText(R.string.serverUrl)+
                        "/autographImages/" +
                        autographBook.get("autographBookImage").toString())
                        .into(autographBookImage);
            }

            if (autographBook.get("autographBookDate") != null &&
                    autographBook.get("autographBookDate").toString().length() != 0) {

                // Stored dates may contain a line break between the date and the time; replacing
                // it with a space gives one line that the date formats below can parse.
                autographDateTextView.setText(
                        autographBook.get("autographBookDate").toString().replace("\n", " ")
                );

                // SimpleDateFormat.parse(String) reads only as much of the text as the pattern
                // needs, so a value with a trailing time such as " 10:30" still parses to its
                // date.
                SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日");
                Date gregorianDate = new Date();
                try {
                    if (autographDateTextView.getText().length() != 0) {
                        gregorianDate = format.parse(autographDateTextView.getText().toString());
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(gregorianDate);

                    int yearPart = calendar.get(Calendar.YEAR);
                    int monthPart = calendar.get(Calendar.MONTH);
                    int datePart = calendar.get(Calendar.DATE);
                    // Calendar.MONTH is zero-based, so it is raised by one to get the calendar
                    // month greToJpn2 expects.
                    monthPart++;

                    // greToJpn2 returns "era,year", for example 1990, month 5, day 1 gives a
                    // packed value 19900501 inside the range for 平成, so the result is "平成,2" and
                    // the split yields the era label and "2".
                    String jpnDate = greToJpn2(yearPart, monthPart, datePart);
                    String[] jpnDateArray = jpnDate.split(",");

                    // 和暦列挙
                    autographJpnDateEraSpinner.setSelection(jpnEraStringsList.indexOf(jpnDateArray[0]));
                    // For years outside greToJpn2's table the result is an empty string, whose
                    // split has a single element, so the year field is left untouched.
                    if (jpnDateArray.length >= 2) {
                        EditText autographJpnDateYearText = (EditText) view.findViewById(R.id.autographJpnDateYearText);
                        autographJpnDateYearText.setText((jpnDateArray[1]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (autographBook.get("memo") != null &&
                    autographBook.get("memo").toString().length() != 0) {

                final EditText commentEditText = (EditText) view.findViewById(R.id.commentEditText);

                commentEditText.setText(autographBook.get("memo").toString());
            }

            TextView attentionTextView = (TextView)view.findViewById(R.id.attentionTextView);
            // Shown only when editing an existing record; it tells the user that the orientation
            // buttons apply only after the photo has been changed.
            attentionTextView.setText("※写真の向きが異なる場合、上記ボタンで調整できます(写真変更の場合のみ)");

        }

        // Gallery picker; imageListener checks permissions and starts the pick only when the view
        // is this button.
        view.findViewById(R.id.image1Button).
                setOnClickListener(imageListener);

        autographDateTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Hiding the keyboard and moving focus to the layout also takes focus
                            // from the era year field, which fires its focus listener and rewrites
                            // the date from the era before the picker reads it.
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager)getActivity().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(
                                    getView().findViewById(
                                            R.id.linearLayout1).
                                            getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            getView().findViewById(
                                    R.id.linearLayout1).requestFocus();

                            // The text may hold a date with a time or, after a picker selection, a
                            // date alone ending in 日; the shorter pattern is chosen for the latter
                            // so parsing succeeds. Empty text leaves mdate at the current time.
                            SimpleDateFormat format2 = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                            Date mdate = new Date();
                            if (autographDateTextView.getText().length() != 0) {
                                if (autographDateTextView.
                                        getText().
                                        toString().endsWith("日")) {
                                    format2 = new SimpleDateFormat("yyyy年M月d日");
                                }
                                mdate = format2.parse(
                                        autographDateTextView.getText().toString()
                                );
                            }

                            // The calendar seeds the dialog's initial year, month and day and is
                            // updated in place when the user confirms.
                            final Calendar myCalendar = Calendar.getInstance();
                            myCalendar.setTime(mdate);

                            DatePickerDialog DatePickerDialog =
                                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Ignores date-set callbacks that arrive while the picker view
                                    // is not on screen, so only a confirmed choice changes the
                                    // text.
                                    if (!view.isShown()) {
                                        return;
                                    }
                                    myCalendar.set(Calendar.YEAR, year);
                                    myCalendar.set(Calendar.MONTH, monthOfYear);
                                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                    // The chosen date is written without a time, which is why the
                                    // other handlers switch to the date-only pattern when the text
                                    // ends in 日.
                                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy年M月d日");

                                    autographDateTextView.setText(format2.
                                            format(myCalendar.getTime()));

                                }
                            }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                    myCalendar.get(Calendar.DAY_OF_MONTH));

                            DatePickerDialog.show();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
        );
        // When the user leaves the era year field, converts the era and year to a Gregorian year
        // and replaces only the year of the date text, keeping month, day and any time.
        EditText editText = (EditText)view.findViewById(R.id.autographJpnDateYearText);
        editText.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Runs only on focus loss and only with a non-empty year, so tabbing
                        // through an empty field changes nothing.
                        if (hasFocus) {
                            return;
                        }
                        EditText editText = (EditText)v;
                        if (editText.getText().length() == 0) {
                            return;
                        }

                        try {
                            int selectedIndex = autographJpnDateEraSpinner.getSelectedItemPosition();
                            // findViewById on a view whose own id matches returns that view, so
                            // yearText is the same field as v.
                            EditText yearText = (EditText) v.findViewById(R.id.autographJpnDateYearText);
                            int jpnYear = Integer.parseInt(
                                    yearText.getText().toString()
                            );
                            // Converts through the CSV row of the selected era; a non-numeric year
                            // makes parseInt throw, and the catch below leaves the date text
                            // unchanged.
                            String greYear = jpnToGre(jpnEraStringsList.get(selectedIndex), jpnYear);

                            SimpleDateFormat format2 = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                            CheckBox dateTimeCheckBox = (CheckBox)getView().findViewById(R.id.timeCheckBox);
                            // When the time checkbox is checked, or the text ends in "日" and so
                            // has no time, the date is read and written without the time part.
                            if (dateTimeCheckBox.isChecked() ||
                                    autographDateTextView.getText().toString().endsWith("日")) {
                                format2 = new SimpleDateFormat("yyyy年M月d日");
                            }

                            // With no date text yet, the current date and time are used as the
                            // base that receives the new year.
                            Date mdate = new Date();
                            if (autographDateTextView.getText().length() != 0) {
                                mdate = format2.parse(autographDateTextView.getText().toString());
                            }
                            // Date.setYear takes the year minus 1900; for greYear "2020" the
                            // argument is 120, and month, day and time keep their parsed values.
                            mdate.setYear(Integer.parseInt(greYear) - 1900);
                            autographDateTextView.setText(format2.format(mdate));

                            // Mirrors the rewritten date into the record map under the
                            // autographDate key.
                            autographBook.put("autographDate", format2.format(mdate));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );


        final Button photo1Button =
                (Button)view.findViewById(R.id.photo1Button);

        // Camera button: checks the storage or media permission for the running API level and,
        // once granted, launches the camera writing into a file owned by the app.
        photo1Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Permission name by API level: READ_MEDIA_VISUAL_USER_SELECTED from API 34,
                // READ_MEDIA_IMAGES on API 33, READ_EXTERNAL_STORAGE below that.
                String checkPermissionString = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    checkPermissionString = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    checkPermissionString = Manifest.permission.READ_MEDIA_IMAGES;
                }
                // On API 34 and later both the partial-access permission and READ_MEDIA_IMAGES
                // must be held; missing either one leads to the rationale dialog or a new request
                // instead of the camera.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    &&
                    (ActivityCompat.checkSelfPermission(
                        getActivity(),
                        checkPermissionString) !=
                            PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                            getActivity(),
                            Manifest.permission.READ_MEDIA_IMAGES) !=
                            PackageManager.PERMISSION_GRANTED)
                ) {
                    // Fragment内なのでthisの代わりにactivityを指定する
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            getActivity(),
                            checkPermissionString)
                            ||
                        ActivityCompat.shouldShowRequestPermissionRationale(
                                getActivity(),
                                Manifest.permission.READ_MEDIA_IMAGES)) {
                        // 許可しない選択時に実行
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        );
                                        intent.setData(Uri.parse("package:" +
                                                getActivity().
                                                        getPackageName()
                                        ));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        // Requested with code 1, the same value as REQUEST_CODE, so a grant is
                        // handled in onRequestPermissionsResult, which then starts the camera
                        // through the MediaStore flow rather than this one.
                        requestPermissions(
                                new String[] {
                                        checkPermissionString,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                },
                                1);
                    }
                } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
                        ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // パーミッション取得が許可されていない場合
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 許可しない選択時に実行
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル",null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        // Below API 29 writing to shared storage needs WRITE_EXTERNAL_STORAGE;
                        // this request also arrives under code 1.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                    // Ends the click after asking for the write permission, so the camera is
                    // launched only on a later press or from the permission result.
                    return;
                } else if (ActivityCompat.checkSelfPermission(
                        getActivity(),
                        checkPermissionString) !=
                        PackageManager.PERMISSION_GRANTED) {

                    // If the user denied before, the system lets the app explain; the dialog's OK
                    // opens this app's settings screen, since a repeated request could be refused
                    // without showing a prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            getActivity(),
                            checkPermissionString)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル",null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        );
                                        intent.setData(Uri.parse("package:" +
                                                getActivity().
                                                        getPackageName()
                                        ));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        requestPermissions(
                                new String[]{checkPermissionString},
                                1
                        );
                    }
                } else {
                    // Builds a name from the current time with the pattern yyyyMMdd_HHmmss, a
                    // 15-character name, so two shots within the same second share one file name.
                    long mTime = System.currentTimeMillis();
                    Date mDate  = new Date(mTime);
                    String picturName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(mDate);

                    // getDirPath is called for its side effect of creating the directory on
                    // writable external storage; the returned path string is not read afterwards.
                    String filePath = getDirPath() + "/" + picturName + ".jpg";

                    // The camera output goes to the app's internal files directory; file is kept
                    // as a field so onActivityResult can decode and read EXIF from it.
                    file = new File(
                            getActivity().getFilesDir(),
                            picturName + ".jpg"
                    );
                    // The authority must match the FileProvider declared in the manifest as the
                    // package name plus ".fileprovider", otherwise getUriForFile throws.
                    mImageUri = FileProvider.getUriForFile(
                            getActivity(),
                            getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                            file
                    );

                    Intent intent2 =
                            new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    // Grants the camera app temporary write access to the content URI so it can
                    // store the picture in the app's private file.
                    intent2.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                /*** カメラ起動時にURIを渡すかわりにParceableとしてMediaStore.EXTRA_OUTPUTにURIを渡す ***/
                    getActivity().startActivityForResult(intent2, 10001);
                }
            }
        });

        ImageButton turn1Button =
                (ImageButton)view.findViewById(R.id.turn1Button);
        // Turns the current new photo a quarter turn clockwise on each press.
        turn1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // bitmap is null until a photo is taken or picked in this screen, so the button
                // does nothing for an image only loaded from the server.
                if (bitmap != null) {
                    ImageView imageView = (ImageView)getView().findViewById(R.id.imageView1);
                    Matrix mat = new Matrix();
                    // A positive angle turns clockwise, so a 640x480 bitmap becomes 480x640; four
                    // presses return it to the start.
                    mat.postRotate(90);
                    bitmap = Bitmap.createBitmap(
                            bitmap,
                            0, 0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            mat,
                            true
                    );
                    imageView.setImageBitmap(bitmap);
                }
            }
        });

		// ビューを返す
		return view;
	}

	@Override
	public void onDetach() {
        super.onDetach();
        // The listener reference is released so the detached activity is not held.
        mListener = null;
	}

    @Override
    public void onStart() {
        super.onStart();

        // Get Analytics instance.
        FirebaseAnalytics mFirebaseAnalytics = null;
        try {
            // Analytics needs an attached activity; a fragment not yet added skips reporting.
            if (!isAdded()) {
                return;
            }
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

            // Reports the screen under the class's simple name for both screen name and screen
            // class.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar returns the framework action bar, which can be null; the resulting
            // exception is caught so a missing bar only skips the title.
            getActivity().getActionBar().setTitle("御朱印帳登録");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }



    /**
     * New photo chosen in this screen; null means none, which the save check, back check, rotate
     * button and upload all read.
     */
    Bitmap bitmap;
    /**
     * Request code for the camera flow started from onRequestPermissionsResult with a MediaStore
     * URI.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    /**
     * Set when the camera is launched and read when its result arrives; they are instance fields,
     * not saved in the state bundle, so they last only as long as this instance.
     */
    File file;
    Uri mImageUri;


    /**
     * Dispatches on request code: 100 is the MediaStore camera flow, 1 the gallery pick, 10001 the
     * FileProvider camera flow; each decodes the image into bitmap, corrects its orientation and
     * shows it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CAPTURE_IMAGE) {
            // カメラ起動時
            if (resultCode == Activity.RESULT_OK) {
                try {
                    ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
                    // Reads the picture the camera wrote to the MediaStore URI created by
                    // getPhotoUri.
                    InputStream is = cr.openInputStream(mImageUri);
                    bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));

                    String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
                    int orientation = 0;
                    // The ORIENTATION column holds the rotation in degrees; if the query fails or
                    // returns no row, orientation stays 0 and the bitmap is not turned.
                    try (Cursor cur = cr.query(mImageUri, orientationColumn, null, null, null)) {
                        if (cur != null && cur.moveToFirst()) {
                            orientation = cur.getInt(cur.getColumnIndexOrThrow(orientationColumn[0]));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (bitmap != null) {
                        Matrix mat = new Matrix();
                        // Turns the bitmap clockwise by the stored degrees, for example 90 makes a
                        // 4000x3000 image 3000x4000.
                        mat.postRotate(orientation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                    }

                    ImageView imageView = (ImageView) getView().findViewById(R.id.imageView1);
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CODE) {
            // A cancelled pick leaves the previous bitmap in place.
            if(resultCode != Activity.RESULT_OK) {
                return;
            }

            try {
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());

                bitmap = BitmapFactory.decodeStream(in);
                in.close();

                ContentResolver cr = getActivity().getContentResolver();
                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};

                // The first column of the query result is the ORIENTATION value, read by index 0.
                Cursor cur = cr.query(data.getData(), orientationColumn, null, null, null);
                cur.moveToFirst();
                int orientation = cur.getInt(0);
                ImageView imageView = (ImageView) getView().findViewById(R.id.imageView1);
                Matrix mat = new Matrix();
                mat.postRotate(orientation);
                // Scales to a width of 640 keeping the aspect ratio with integer division:
                // 4000x3000 gives 640 * 3000 / 4000 = 480 rows.
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        640,
                        640 * bitmap.getHeight() / bitmap.getWidth(),
                        false
                );
                // Rotation happens after scaling, so a 90-degree turn of the 640x480 result gives
                // 480x640.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                imageView.setImageBitmap(bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(requestCode == 10001) {
            try {
                // A cancelled capture leaves the previous bitmap unchanged and the empty file in
                // place.
                if(resultCode != Activity.RESULT_OK) {
                    return;
                }

                FileInputStream fis=new FileInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes every fourth pixel in each direction, so a 4000x3000 photo becomes
                // 1000x750 and uses a sixteenth of the memory.
                options.inSampleSize = 4;

                bitmap = BitmapFactory.decodeStream(fis, null,options);

                // EXIF data is read from the file itself because the FileProvider file has no
                // MediaStore orientation column.
                ExifInterface exif = new ExifInterface(file.getPath());
                // Exifの向き情報に合わせて画像を補正する
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                Matrix mat = new Matrix();
                // Maps the EXIF orientation tag to a transform; an undefined or unlisted tag
                // leaves the identity matrix, so the bitmap is copied unchanged.
                switch(orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        mat.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        mat.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // A turn of -90 degrees equals 270 degrees clockwise.
                        mat.postRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        // Scaling x by -1 mirrors the image left to right.
                        mat.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        mat.postScale(1, -1);
                        break;
                    // Turns a quarter clockwise and then mirrors top to bottom.
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        mat.postRotate(90);
                        mat.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        mat.postRotate(-90);
                        break;
                }
                // decodeStream returns null for unreadable data, in which case the view is cleared
                // with a null bitmap.
                if (bitmap != null) {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                }
                ImageView imageView = (ImageView)getView().findViewById(R.id.imageView1);
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code shared by the gallery pick result and all permission requests in this class.
     */
    static final int REQUEST_CODE = 1;
    /**
     * Gallery button handler: asks for the read permission for the running API level, and once
     * held opens a picker limited to images.
     */
    View.OnClickListener imageListener = new View.OnClickListener(){
        public void onClick(View v){
            // READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE below; unlike the camera button
            // there is no separate API 34 partial-access check.
            String checkPermissionString = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                checkPermissionString = Manifest.permission.READ_MEDIA_IMAGES;
            }
            if (ActivityCompat.checkSelfPermission(
                    getActivity(),
                    checkPermissionString) !=
                    PackageManager.PERMISSION_GRANTED) {
                // 許可しない選択時に実行
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(),
                        checkPermissionString)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ストレージへのアクセスを許可してください")
                            .setNegativeButton("キャンセル",null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else {
                    // A grant for this request also reaches onRequestPermissionsResult under
                    // REQUEST_CODE, which starts the camera rather than the picker.
                    requestPermissions(
                            new String[]{checkPermissionString},
                            REQUEST_CODE
                    );
                }
            } else {
                // Intent番号（今回はフォトライブラリからの写真選択）を指定。
                Intent intent = new Intent(Intent.ACTION_PICK);

                // 画像のみを表示
                intent.setType("image/*");

                // The handler only launches the picker for the image1Button view, so attaching it
                // to another view has no effect.
                if(v == getView().findViewById(R.id.image1Button)) {
                    getActivity().startActivityForResult(intent, REQUEST_CODE);
                }
            }
        }
    };

    /**
     * Looks up the DATA column for a content URI; any failure, including a null cursor or a URI
     * without that column, returns an empty string.
     */
    public static String getPath(Context context, Uri originalUri){
        String pathStr = "";
        try {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(
                    originalUri, projection, null, null, null);
            cursor.moveToFirst();
            pathStr = cursor.getString(0);

            cursor.close();
            return pathStr;
        } catch (Exception e) {
            e.printStackTrace();
            pathStr = "";
        }
        return pathStr;

    }

    /**
     * On a grant for REQUEST_CODE, creates a MediaStore entry and starts the camera writing to it;
     * denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == REQUEST_CODE) {
                // Only the first result is checked, so for the two-permission request from the
                // camera button only the version-specific permission decides.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // パーミッションが使用可能
                    mImageUri = getPhotoUri();

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    // The picture's result comes back under REQUEST_CAPTURE_IMAGE, decoded from
                    // mImageUri in onActivityResult.
                    getActivity().startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the jinja directory under external storage, creating it if needed; returns an empty
     * string when the storage root or the directory cannot be written.
     */
    private String getDirPath() {
        String dirPath = "";
        File imageDir = null;
        File extDir = Environment.getExternalStorageDirectory();
        if (extDir.canWrite()) {
            imageDir = new File(extDir.getPath() + "/jinja");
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
     * Inserts a new row into the external images collection and returns its content URI, which the
     * camera then fills.
     */
    private Uri getPhotoUri() {
        long mTime = System.currentTimeMillis();
        Date mDate  = new Date(mTime);
        String picturName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(mDate);

        // With an empty directory path the DATA value becomes "/" followed by the file name.
        String filePath = getDirPath() + "/" + picturName + ".jpg";
        File mFile = new File(filePath);
        ContentValues mContentValues =  new ContentValues();
        ContentResolver contentResolver = getActivity().getContentResolver();
        mContentValues.put(MediaStore.Images.Media.TITLE, picturName);
        mContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, picturName + ".jpg");
        mContentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        mContentValues.put(MediaStore.Images.Media.DATA, filePath);
        mContentValues.put(MediaStore.Images.Media.DATE_TAKEN, mTime);
        // The file normally does not exist yet, so SIZE is set only when a file of that name is
        // already present.
        if (mFile.exists()) {
            mContentValues.put(MediaStore.Images.Media.SIZE, mFile.length());
        }

        // insert can return null when the provider refuses the row; the camera would then get no
        // output URI.
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContentValues);
        return uri;
    }

    /**
     * Clears earlier items so the activity's menu entries do not mix with this screen's.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // A new record gets the insert menu and an existing one the update menu.
        if (autographBookId == 0) {
            inflater.inflate(R.menu.menu_insert,menu);
        } else {
            inflater.inflate(R.menu.menu_update,menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    String override;

    /**
     * Handles delete and save by setting delFlg and confirming through a dialog whose positive
     * button runs UpdateListener.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        try {
            if (itemId == R.id.menu_delete) {
                // override is set to "0" on both paths and not read elsewhere in this class.
                delFlg = "1";
                override = "0";
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("削除")
                        .setMessage("御朱印帳から削除します")
                        .setPositiveButton("はい", new UpdateListener())
                        .setNegativeButton("キャンセル",null)
                        .show();
                return true;
            }
            if (itemId == R.id.menu_save) {

                delFlg = "0";
                override = "0";

                TextView dateText = (TextView) getView().findViewById(R.id.autographDateTextView);
                // An empty date blocks saving for both new and existing records.
                if (dateText.getText().length() == 0) {
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("日付を入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                } else if (bitmap == null && autographBookId == 0) {
                    // A new record needs a freshly chosen photo; an existing record may be saved
                    // without one and keeps its stored image.
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("御朱印帳画像を選択してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                } else {
                    // Returning true marks the item handled; the upload runs only if the user
                    // confirms.
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("保存")
                            .setMessage("御朱印帳を保存します")
                            .setPositiveButton("はい", new UpdateListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                    return true;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Other items, and any exception above, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the visibility hint in a static field, so every instance of this class shares one
     * value.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
    }

    static boolean isVisible;

    /**
     * Returns false when a new record has no date, memo or photo, letting the caller continue with
     * normal back handling; otherwise asks before leaving and returns true to consume the press.
     */
    public boolean onBackPressed()
    {
        TextView dateText = (TextView)getView().findViewById(
                R.id.autographDateTextView);
        EditText memoEdit =
                (EditText) getView().findViewById(
                        R.id.commentEditText);
        // An existing record always prompts, even when nothing was changed.
        if (autographBookId == 0 && dateText.getText().length() == 0 &&
                memoEdit.getText().length() == 0 &&
                bitmap == null) {
            return false;
        } else {
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle("御朱印帳登録")
                    .setMessage("保存せず前の画面に戻ります。よろしいですか？")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaves by popping the back stack without saving.
                            getFragmentManager().popBackStack();
                        }
                    })

                    .setNegativeButton("キャンセル",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })

                    .show();
            return true;
        }
    }

    /**
     * Positive-button handler for the save and delete dialogs: starts a background task that posts
     * the form and reports the server's answer.
     */
    public class UpdateListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    // Runs on the thread pool executor so it does not wait behind other AsyncTasks
                    // in the serial queue.
                    new AsyncTask<Void, Void, Void>() {

                        String result = "";

                        // Field initializers run on the UI thread when the task is created inside
                        // onClick, so the views are looked up before any background work.
                        TextView autographDateTextView = (TextView)getView().findViewById(R.id.autographDateTextView);
                        EditText commentEditText = (EditText)getView().findViewById(R.id.commentEditText);
                        CheckBox delete1CheckBox = (CheckBox)getView().findViewById(R.id.delete1CheckBox);

                        String autographBookDate;
                        String memo;
                        boolean image1Delete = false;



                        // Reads the form values on the UI thread so doInBackground only touches
                        // plain strings and flags.
                        @Override
                        protected void onPreExecute() {

                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle("通信中");
                            progressDialog.setMessage("データ取得中・・・");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            autographBookDate = autographDateTextView.getText().toString();
                            memo = commentEditText.getText().toString();

                            // A checked delete box suppresses the photo upload and sends an empty
                            // image name, clearing the stored image.
                            if (delete1CheckBox.isChecked()) {
                                image1Delete = true;
                            }
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {

                                // URL is the https prefix resource, the server host resource and
                                // the insert path; the same endpoint handles new and existing
                                // records.
                                String requestURL = getText(R.string.https).
                                        toString() + getText(R.string.serverUrl).
                                        toString()+ "/mapp/insertAutographBook.htm";

                                MultipartBody.Builder multipartBodyBuilder =
                                        new MultipartBody.Builder().setType(MultipartBody.FORM);
                                // The id is sent only for an existing record; a new record omits
                                // the field.
                                if (autographBookId != 0) {
                                    multipartBodyBuilder.addFormDataPart(
                                            "autographBookId",
                                            Integer.toString(autographBookId)
                                    );
                                }
                                multipartBodyBuilder.addFormDataPart("autographBookDate", autographBookDate);
                                multipartBodyBuilder.addFormDataPart("memo", memo);

                                multipartBodyBuilder.addFormDataPart("jbKind", "0");
                                // delFlg is "1" when the task was started from the delete menu
                                // item.
                                multipartBodyBuilder.addFormDataPart("flgDel", delFlg);

                                // A photo is attached only when one was chosen in this screen and
                                // image deletion was not requested.
                                if (bitmap != null) {
                                    if (!image1Delete) {
                                        // Scales to width 640 with the aspect ratio kept by
                                        // integer division, for example 3000x4000 gives 640 * 4000
                                        // / 3000 = 853 rows.
                                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                                bitmap,
                                                640,
                                                640 * bitmap.getHeight() / bitmap.getWidth(),
                                                false
                                        );

                                        // The JPEG is written to a uniquely named temp file in the
                                        // app's files directory, and the form part streams from
                                        // that file.
                                        File file = File.createTempFile(
                                                "temp",
                                                ".jpg",
                                                getActivity().getFilesDir()
                                        );
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        // Quality 60 of 100 trades detail for a smaller upload.
                                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                                        FileOutputStream fos = new FileOutputStream(file);

                                        fos.write(baos.toByteArray(), 0, baos.toByteArray().length);

                                        multipartBodyBuilder.addFormDataPart("inputFile1", file.getName(),
                                                RequestBody.create(MediaType.parse("image/jpg"), file));
                                    }
                                }

                                // Deletion sends an empty image name; otherwise an existing record
                                // resends its current name, and a new record sends no name field.
                                if (image1Delete) {
                                    multipartBodyBuilder.addFormDataPart("autographBookImage","");
                                } else if (autographBookId != 0
                                        && autographBook.get("autographBookImage") != null) {
                                    multipartBodyBuilder.addFormDataPart(
                                            "autographBookImage",
                                            autographBook.get("autographBookImage").toString()
                                    );
                                }

                                // Credentials come from private preferences under the email and
                                // hashedPassword resource keys; missing values are sent as empty
                                // strings.
                                SharedPreferences prefs
                                        = getActivity().getSharedPreferences(getText(
                                        R.string.prefs_name).
                                        toString(), Context.MODE_PRIVATE);
                                multipartBodyBuilder.addFormDataPart(
                                        "email",
                                        prefs.getString(getText(R.string.email).toString(), "")
                                );
                                multipartBodyBuilder.addFormDataPart(
                                        "hashedPassword",
                                        prefs.getString(getText(R.string.hashedPassword).
                                                toString(), "")
                                );

                                RequestBody requestBody = multipartBodyBuilder.build();

                                OkHttpClient client = new OkHttpClient();

                                // Every request carries the ClientName header alongside the form
                                // body.
                                Request request = new Request.Builder()
                                        .header("ClientName", "myojiAndroid")
                                        .url(requestURL)
                                        .post(requestBody)
                                        .build();

                                Response response = client.newCall(request).execute();

                                // Any non-2xx status becomes an exception, which the empty catch
                                // below absorbs, leaving result empty.
                                if (!response.isSuccessful()) {
                                    throw new IOException("Unexpected code " + response);
                                }

                                // The response body is read as a string so onPostExecute can
                                // compare it to the success text.
                                result = response.body().string();

                            } catch (Exception e) {
                            }
                            // Network, file and HTTP failures all end here with result left as the
                            // empty string, which onPostExecute reports as a failure.
                            return null;
                        }

                        // Runs on the UI thread: closes the progress dialog and shows a
                        // saved/deleted or failed message.
                        @Override
                        protected void onPostExecute(Void param) {
                            try {
                                // The dialog may already be closed because it is cancelable, so it
                                // is dismissed only while showing.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                String saveString = "保存";
                                if (delFlg.equals("1")) {
                                    saveString = "削除";
                                }
                                // Success requires the body to equal {"result":"success"} exactly;
                                // added whitespace or extra fields count as a failure.
                                if (result == null ||
                                        result.length() == 0 ||
                                        !result.equals("{\"result\":\"success\"}")) {
                                    new android.app.AlertDialog.Builder(getActivity())
                                            .setMessage(
                                                    saveString + "できませんでした"
                                            )
                                            .setNeutralButton(
                                                    "OK",
                                                    null
                                            )
                                            .show();
                                } else {
                                    // On success the OK button runs SavedListener, which returns
                                    // to the previous screen.
                                    new android.app.AlertDialog.Builder(getActivity())
                                            .setMessage(
                                                    saveString + "しました"
                                            )
                                            .setNeutralButton(
                                                    "OK",
                                                    new SavedListener()
                                            )
                                            .show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The positive case has no break, so it continues into default, which only breaks.
                default:
                    break;
            }
        }
    }

    /**
     * Neutral-button handler that replaces the R.id.fragment container with JoinPremiumFragment
     * and adds the change to the back stack so back returns here.
     */
    public class JoinPremiumListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_NEUTRAL:
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Fragment fragment = new JoinPremiumFragment();
                    transaction.replace(R.id.fragment, fragment,fragment.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Neutral-button handler for the success message: pops the back stack to leave this screen
     * after a save or delete.
     */
    public class SavedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    getFragmentManager().popBackStack();
                    break;
            }
        }
    }

    /**
     * Converts a Gregorian date to "era,year" by walking half-open year ranges (start, end] and
     * subtracting the start, so the first year of an era is 1; years up to 70 match no range and
     * give an empty string.
     */
    String greToJpn2(int greYear, int greMonth, int greDate) {
        String jpnDate = "";

        // Packs the date as yyyymmdd so the last eras can switch on exact days; for example
        // 2019-05-01 gives 20190501.
        int gregorianDate = greYear * 10000 + greMonth * 100 + greDate;

        // For 100 the first range matches and returns the era name with 100 - 70 = 30.
        if (greYear > 70 && greYear <= 130){
            jpnDate =  "景行,"+(greYear-70);
        }
        else if (greYear > 130 && greYear <= 191){
            jpnDate =  "成務,"+(greYear-130);
        }
        else if (greYear > 191 && greYear <= 200){
            jpnDate =  "仲哀,"+(greYear-191);
        }
        else if (greYear > 200 && greYear <= 269){
            jpnDate =  "神功,"+(greYear-200);
        }
        else if (greYear > 269 && greYear <= 312){
            jpnDate =  "応神,"+(greYear-269);
        }
        else if (greYear > 312 && greYear <= 399){
            jpnDate =  "仁徳,"+(greYear-312);
        }
        else if (greYear > 399 && greYear <= 405){
            jpnDate =  "履中,"+(greYear-399);
        }
        else if (greYear > 405 && greYear <= 411){
            jpnDate =  "反正,"+(greYear-405);
        }
        else if (greYear > 411 && greYear <= 453){
            jpnDate =  "允恭,"+(greYear-411);
        }
        else if (greYear > 453 && greYear <= 456){
            jpnDate =  "安康,"+(greYear-453);
        }
        else if (greYear > 456 && greYear <= 479){
            jpnDate =  "雄略,"+(greYear-456);
        }
        else if (greYear > 479 && greYear <= 484){
            jpnDate =  "清寧,"+(greYear-479);
        }
        else if (greYear > 484 && greYear <= 487){
            jpnDate =  "顕宗,"+(greYear-484);
        }
        else if (greYear > 487 && greYear <= 498){
            jpnDate =  "仁賢,"+(greYear-487);
        }
        else if (greYear > 498 && greYear <= 506){
            jpnDate =  "武烈,"+(greYear-498);
        }
        else if (greYear > 506 && greYear <= 533){
            jpnDate =  "継体,"+(greYear-506);
        }
        else if (greYear > 533 && greYear <= 535){
            jpnDate =  "安閑,"+(greYear-533);
        }
        else if (greYear > 535 && greYear <= 539){
            jpnDate =  "宣化,"+(greYear-535);
        }
        else if (greYear > 539 && greYear <= 571){
            jpnDate =  "欽明,"+(greYear-539);
        }
        else if (greYear > 571 && greYear <= 585){
            jpnDate =  "敏達,"+(greYear-571);
        }
        else if (greYear > 585 && greYear <= 587){
            jpnDate =  "用明,"+(greYear-585);
        }
        else if (greYear > 587 && greYear <= 592){
            jpnDate =  "崇峻,"+(greYear-587);
        }
        else if (greYear > 592 && greYear <= 628){
            jpnDate =  "推古,"+(greYear-592);
        }
        else if (greYear > 628 && greYear <= 641){
            jpnDate =  "舒明,"+(greYear-628);
        }
        else if (greYear > 641 && greYear <= 644){
            jpnDate =  "皇極,"+(greYear-641);
        }
        else if (greYear > 644 && greYear <= 649){
            jpnDate =  "大化,"+(greYear-644);
        }
        else if (greYear > 649 && greYear <= 654){
            jpnDate =  "白雉,"+(greYear-649);
        }
        else if (greYear > 654 && greYear <= 661){
            jpnDate =  "斉明,"+(greYear-654);
        }
        else if (greYear > 661 && greYear <= 671){
            jpnDate =  "天智,"+(greYear-661);
        }
        else if (greYear > 671 && greYear <= 685){
            jpnDate =  "天武,"+(greYear-671);
        }
        else if (greYear > 685 && greYear <= 686){
            jpnDate =  "朱鳥,"+(greYear-685);
        }
        else if (greYear > 686 && greYear <= 696){
            jpnDate =  "持統,"+(greYear-686);
        }
        else if (greYear > 696 && greYear <= 700){
            jpnDate =  "文武,"+(greYear-696);
        }
        else if (greYear > 700 && greYear <= 703){
            jpnDate =  "大宝,"+(greYear-700);
        }
        else if (greYear > 703 && greYear <= 707){
            jpnDate =  "慶雲,"+(greYear-703);
        }
        else if (greYear > 707 && greYear <= 714){
            jpnDate =  "和銅,"+(greYear-707);
        }
        else if (greYear > 714 && greYear <= 716){
            jpnDate =  "霊亀,"+(greYear-714);
        }
        else if (greYear > 716 && greYear <= 723){
            jpnDate =  "養老,"+(greYear-716);
        }
        else if (greYear > 723 && greYear <= 728){
            jpnDate =  "神亀,"+(greYear-723);
        }
        else if (greYear > 728 && greYear <= 748){
            jpnDate =  "天平,"+(greYear-728);
        }
        else if (greYear > 748 && greYear <= 756){
            jpnDate =  "天平勝宝,"+(greYear-748);
        }
        else if (greYear > 756 && greYear <= 764){
            jpnDate =  "天平宝字,"+(greYear-756);
        }
        else if (greYear > 764 && greYear <= 766){
            jpnDate =  "天平神護,"+(greYear-764);
        }
        else if (greYear > 766 && greYear <= 769){
            jpnDate =  "神護景雲,"+(greYear-766);
        }
        else if (greYear > 769 && greYear <= 781){
            jpnDate =  "宝亀,"+(greYear-769);
        }
        else if (greYear > 780 && greYear <= 781){
            jpnDate =  "天応,"+(greYear-780);
        }
        else if (greYear > 781 && greYear <= 805){
            jpnDate =  "延暦,"+(greYear-781);
        }
        else if (greYear > 805 && greYear <= 809){
            jpnDate =  "大同,"+(greYear-805);
        }
        else if (greYear > 809 && greYear <= 823){
            jpnDate =  "弘仁,"+(greYear-809);
        }
        else if (greYear > 823 && greYear <= 833){
            jpnDate =  "天長,"+(greYear-823);
        }
        else if (greYear > 833 && greYear <= 847){
            jpnDate =  "承和,"+(greYear-833);
        }
        else if (greYear > 847 && greYear <= 850){
            jpnDate =  "嘉祥,"+(greYear-847);
        }
        else if (greYear > 850 && greYear <= 853){
            jpnDate =  "仁寿,"+(greYear-850);
        }
        else if (greYear > 853 && greYear <= 856){
            jpnDate =  "斉衡,"+(greYear-853);
        }
        else if (greYear > 856 && greYear <= 858){
            jpnDate =  "天安,"+(greYear-856);
        }
        else if (greYear > 858 && greYear <= 876){
            jpnDate =  "貞観,"+(greYear-858);
        }
        else if (greYear > 876 && greYear <= 884){
            jpnDate =  "元慶,"+(greYear-876);
        }
        else if (greYear > 884 && greYear <= 888){
            jpnDate =  "仁和,"+(greYear-884);
        }
        else if (greYear > 888 && greYear <= 897){
            jpnDate =  "寛平,"+(greYear-888);
        }
        else if (greYear > 897 && greYear <= 900){
            jpnDate =  "昌泰,"+(greYear-897);
        }
        else if (greYear > 900 && greYear <= 922){
            jpnDate =  "延喜,"+(greYear-900);
        }
        else if (greYear > 922 && greYear <= 930){
            jpnDate =  "延長,"+(greYear-922);
        }
        else if (greYear > 930 && greYear <= 937){
            jpnDate =  "承平,"+(greYear-930);
        }
        else if (greYear > 937 && greYear <= 946){
            jpnDate =  "天慶,"+(greYear-937);
        }
        else if (greYear > 946 && greYear <= 956){
            jpnDate =  "天暦,"+(greYear-946);
        }
        else if (greYear > 956 && greYear <= 960){
            jpnDate =  "天徳,"+(greYear-956);
        }
        else if (greYear > 960 && greYear <= 963){
            jpnDate =  "応和,"+(greYear-960);
        }
        else if (greYear > 963 && greYear <= 967){
            jpnDate =  "康保,"+(greYear-963);
        }
        else if (greYear > 967 && greYear <= 969){
            jpnDate =  "安和,"+(greYear-967);
        }
        else if (greYear > 969 && greYear <= 972){
            jpnDate =  "天禄,"+(greYear-969);
        }
        else if (greYear > 972 && greYear <= 975){
            jpnDate =  "天延,"+(greYear-972);
        }
        else if (greYear > 975 && greYear <= 977){
            jpnDate =  "貞元,"+(greYear-975);
        }
        else if (greYear > 977 && greYear <= 982){
            jpnDate =  "天元,"+(greYear-977);
        }
        else if (greYear > 982 && greYear <= 984){
            jpnDate =  "永観,"+(greYear-982);
        }
        else if (greYear > 984 && greYear <= 986){
            jpnDate =  "寛和,"+(greYear-984);
        }
        else if (greYear > 986 && greYear <= 988){
            jpnDate =  "永延,"+(greYear-986);
        }
        else if (greYear > 988 && greYear <= 989){
            jpnDate =  "永祚,"+(greYear-988);
        }
        else if (greYear > 989 && greYear <= 994){
            jpnDate =  "正暦,"+(greYear-989);
        }
        else if (greYear > 994 && greYear <= 998){
            jpnDate =  "長徳,"+(greYear-994);
        }
        else if (greYear > 998 && greYear <= 1003){
            jpnDate =  "長保,"+(greYear-998);
        }
        else if (greYear > 1003 && greYear <= 1011){
            jpnDate =  "寛弘,"+(greYear-1003);
        }
        else if (greYear > 1011 && greYear <= 1016){
            jpnDate =  "長和,"+(greYear-1011);
        }
        else if (greYear > 1016 && greYear <= 1020){
            jpnDate =  "寛仁,"+(greYear-1016);
        }
        else if (greYear > 1020 && greYear <= 1023){
            jpnDate =  "治安,"+(greYear-1020);
        }
        else if (greYear > 1023 && greYear <= 1027){
            jpnDate =  "万寿,"+(greYear-1023);
        }
        else if (greYear > 1027 && greYear <= 1036){
            jpnDate =  "長元,"+(greYear-1027);
        }
        else if (greYear > 1036 && greYear <= 1039){
            jpnDate =  "長暦,"+(greYear-1036);
        }
        else if (greYear > 1039 && greYear <= 1043){
            jpnDate =  "長久,"+(greYear-1039);
        }
        else if (greYear > 1043 && greYear <= 1045){
            jpnDate =  "寛徳,"+(greYear-1043);
        }
        else if (greYear > 1045 && greYear <= 1052){
            jpnDate =  "永承,"+(greYear-1045);
        }
        else if (greYear > 1052 && greYear <= 1057){
            jpnDate =  "天喜,"+(greYear-1052);
        }
        else if (greYear > 1057 && greYear <= 1064){
            jpnDate =  "康平,"+(greYear-1057);
        }
        else if (greYear > 1064 && greYear <= 1068){
            jpnDate =  "治暦,"+(greYear-1064);
        }
        else if (greYear > 1068 && greYear <= 1073){
            jpnDate =  "延久,"+(greYear-1068);
        }
        else if (greYear > 1073 && greYear <= 1076){
            jpnDate =  "承保,"+(greYear-1073);
        }
        else if (greYear > 1076 && greYear <= 1080){
            jpnDate =  "承暦,"+(greYear-1076);
        }
        else if (greYear > 1080 && greYear <= 1083){
            jpnDate =  "永保,"+(greYear-1080);
        }
        else if (greYear > 1083 && greYear <= 1086){
            jpnDate =  "応徳,"+(greYear-1083);
        }
        else if (greYear > 1086 && greYear <= 1093){
            jpnDate =  "寛治,"+(greYear-1086);
        }
        else if (greYear > 1093 && greYear <= 1095){
            jpnDate =  "嘉保,"+(greYear-1093);
        }
        else if (greYear > 1095 && greYear <= 1096){
            jpnDate =  "永長,"+(greYear-1095);
        }
        else if (greYear > 1096 && greYear <= 1098){
            jpnDate =  "承徳,"+(greYear-1096);
        }
        else if (greYear > 1098 && greYear <= 1103){
            jpnDate =  "康和,"+(greYear-1098);
        }
        else if (greYear > 1103 && greYear <= 1105){
            jpnDate =  "長治,"+(greYear-1103);
        }
        else if (greYear > 1105 && greYear <= 1107){
            jpnDate =  "嘉承,"+(greYear-1105);
        }
        else if (greYear > 1107 && greYear <= 1109){
            jpnDate =  "天仁,"+(greYear-1107);
        }
        else if (greYear > 1109 && greYear <= 1112){
            jpnDate =  "天永,"+(greYear-1109);
        }
        else if (greYear > 1112 && greYear <= 1117){
            jpnDate =  "永久,"+(greYear-1112);
        }
        else if (greYear > 1117 && greYear <= 1119){
            jpnDate =  "元永,"+(greYear-1117);
        }
        else if (greYear > 1119 && greYear <= 1123){
            jpnDate =  "保安,"+(greYear-1119);
        }
        else if (greYear > 1123 && greYear <= 1125){
            jpnDate =  "天治,"+(greYear-1123);
        }
        else if (greYear > 1125 && greYear <= 1130){
            jpnDate =  "大治,"+(greYear-1125);
        }
        else if (greYear > 1130 && greYear <= 1131){
            jpnDate =  "天承,"+(greYear-1130);
        }
        else if (greYear > 1131 && greYear <= 1134){
            jpnDate =  "長承,"+(greYear-1131);
        }
        else if (greYear > 1134 && greYear <= 1140){
            jpnDate =  "保延,"+(greYear-1134);
        }
        else if (greYear > 1140 && greYear <= 1141){
            jpnDate =  "永治,"+(greYear-1140);
        }
        else if (greYear > 1141 && greYear <= 1143){
            jpnDate =  "康治,"+(greYear-1141);
        }
        else if (greYear > 1143 && greYear <= 1144){
            jpnDate =  "天養,"+(greYear-1143);
        }
        else if (greYear > 1144 && greYear <= 1150){
            jpnDate =  "久安,"+(greYear-1144);
        }
        else if (greYear > 1150 && greYear <= 1153){
            jpnDate =  "仁平,"+(greYear-1150);
        }
        else if (greYear > 1153 && greYear <= 1155){
            jpnDate =  "久寿,"+(greYear-1153);
        }
        else if (greYear > 1155 && greYear <= 1158){
            jpnDate =  "保元,"+(greYear-1155);
        }
        else if (greYear > 1158 && greYear <= 1159){
            jpnDate =  "平治,"+(greYear-1158);
        }
        else if (greYear > 1159 && greYear <= 1160){
            jpnDate =  "永暦,"+(greYear-1159);
        }
        else if (greYear > 1160 && greYear <= 1162){
            jpnDate =  "応保,"+(greYear-1160);
        }
        else if (greYear > 1162 && greYear <= 1164){
            jpnDate =  "長寛,"+(greYear-1162);
        }
        else if (greYear > 1164 && greYear <= 1165){
            jpnDate =  "永万,"+(greYear-1164);
        }
        else if (greYear > 1165 && greYear <= 1168){
            jpnDate =  "仁安,"+(greYear-1165);
        }
        else if (greYear > 1168 && greYear <= 1170){
            jpnDate =  "嘉応,"+(greYear-1168);
        }
        else if (greYear > 1170 && greYear <= 1174){
            jpnDate =  "承安,"+(greYear-1170);
        }
        else if (greYear > 1174 && greYear <= 1176){
            jpnDate =  "安元,"+(greYear-1174);
        }
        else if (greYear > 1176 && greYear <= 1180){
            jpnDate =  "治承,"+(greYear-1176);
        }
        else if (greYear > 1180 && greYear <= 1181){
            jpnDate =  "養和,"+(greYear-1180);
        }
        else if (greYear > 1181 && greYear <= 1183){
            jpnDate =  "寿永,"+(greYear-1181);
        }
        else if (greYear > 1183 && greYear <= 1184){
            jpnDate =  "元暦,"+(greYear-1183);
        }
        else if (greYear > 1184 && greYear <= 1189){
            jpnDate =  "文治,"+(greYear-1184);
        }
        else if (greYear > 1189 && greYear <= 1198){
            jpnDate =  "建久,"+(greYear-1189);
        }
        else if (greYear > 1198 && greYear <= 1200){
            jpnDate =  "正治,"+(greYear-1198);
        }
        else if (greYear > 1200 && greYear <= 1203){
            jpnDate =  "建仁,"+(greYear-1200);
        }
        else if (greYear > 1203 && greYear <= 1205){
            jpnDate =  "元久,"+(greYear-1203);
        }
        else if (greYear > 1205 && greYear <= 1206){
            jpnDate =  "建永,"+(greYear-1205);
        }
        else if (greYear > 1206 && greYear <= 1210){
            jpnDate =  "承元,"+(greYear-1206);
        }
        else if (greYear > 1210 && greYear <= 1212){
            jpnDate =  "建暦,"+(greYear-1210);
        }
        else if (greYear > 1212 && greYear <= 1218){
            jpnDate =  "建保,"+(greYear-1212);
        }
        else if (greYear > 1218 && greYear <= 1221){
            jpnDate =  "承久,"+(greYear-1218);
        }
        else if (greYear > 1221 && greYear <= 1223){
            jpnDate =  "貞応,"+(greYear-1221);
        }
        else if (greYear > 1223 && greYear <= 1224){
            jpnDate =  "元仁,"+(greYear-1223);
        }
        else if (greYear > 1224 && greYear <= 1226){
            jpnDate =  "嘉禄,"+(greYear-1224);
        }
        else if (greYear > 1226 && greYear <= 1228){
            jpnDate =  "安貞,"+(greYear-1226);
        }
        else if (greYear > 1228 && greYear <= 1231){
            jpnDate =  "寛喜,"+(greYear-1228);
        }
        else if (greYear > 1231 && greYear <= 1232){
            jpnDate =  "貞永,"+(greYear-1231);
        }
        else if (greYear > 1232 && greYear <= 1233){
            jpnDate =  "天福,"+(greYear-1232);
        }
        else if (greYear > 1233 && greYear <= 1234){
            jpnDate =  "文暦,"+(greYear-1233);
        }
        else if (greYear > 1234 && greYear <= 1237){
            jpnDate =  "嘉禎,"+(greYear-1234);
        }
        else if (greYear > 1237 && greYear <= 1238){
            jpnDate =  "暦仁,"+(greYear-1237);
        }
        else if (greYear > 1238 && greYear <= 1239){
            jpnDate =  "延応,"+(greYear-1238);
        }
        else if (greYear > 1239 && greYear <= 1242){
            jpnDate =  "仁治,"+(greYear-1239);
        }
        else if (greYear > 1242 && greYear <= 1246){
            jpnDate =  "寛元,"+(greYear-1242);
        }
        else if (greYear > 1246 && greYear <= 1248){
            jpnDate =  "宝治,"+(greYear-1246);
        }
        else if (greYear > 1248 && greYear <= 1255){
            jpnDate =  "建長,"+(greYear-1248);
        }
        else if (greYear > 1255 && greYear <= 1256){
            jpnDate =  "康元,"+(greYear-1255);
        }
        else if (greYear > 1256 && greYear <= 1258){
            jpnDate =  "正嘉,"+(greYear-1256);
        }
        else if (greYear > 1258 && greYear <= 1259){
            jpnDate =  "正元,"+(greYear-1258);
        }
        else if (greYear > 1259 && greYear <= 1260){
            jpnDate =  "文応,"+(greYear-1259);
        }
        else if (greYear > 1260 && greYear <= 1263){
            jpnDate =  "弘長,"+(greYear-1260);
        }
        else if (greYear > 1263 && greYear <= 1274){
            jpnDate =  "文永,"+(greYear-1263);
        }
        else if (greYear > 1274 && greYear <= 1277){
            jpnDate =  "建治,"+(greYear-1274);
        }
        else if (greYear > 1277 && greYear <= 1287){
            jpnDate =  "弘安,"+(greYear-1277);
        }
        else if (greYear > 1287 && greYear <= 1292){
            jpnDate =  "正応,"+(greYear-1287);
        }
        else if (greYear > 1292 && greYear <= 1298){
            jpnDate =  "永仁,"+(greYear-1292);
        }
        else if (greYear > 1298 && greYear <= 1301){
            jpnDate =  "正安,"+(greYear-1298);
        }
        else if (greYear > 1301 && greYear <= 1302){
            jpnDate =  "乾元,"+(greYear-1301);
        }
        else if (greYear > 1302 && greYear <= 1305){
            jpnDate =  "嘉元,"+(greYear-1302);
        }
        else if (greYear > 1305 && greYear <= 1307){
            jpnDate =  "徳治,"+(greYear-1305);
        }
        else if (greYear > 1307 && greYear <= 1310){
            jpnDate =  "延慶,"+(greYear-1307);
        }
        else if (greYear > 1310 && greYear <= 1311){
            jpnDate =  "応長,"+(greYear-1310);
        }
        else if (greYear > 1311 && greYear <= 1316){
            jpnDate =  "正和,"+(greYear-1311);
        }
        else if (greYear > 1316 && greYear <= 1318){
            jpnDate =  "文保,"+(greYear-1316);
        }
        else if (greYear > 1318 && greYear <= 1320){
            jpnDate =  "元応,"+(greYear-1318);
        }
        else if (greYear > 1320 && greYear <= 1323){
            jpnDate =  "元亨,"+(greYear-1320);
        }
        else if (greYear > 1323 && greYear <= 1325){
            jpnDate =  "正中,"+(greYear-1323);
        }
        else if (greYear > 1325 && greYear <= 1328){
            jpnDate =  "嘉暦,"+(greYear-1325);
        }
        else if (greYear > 1328 && greYear <= 1330){
            jpnDate =  "元徳,"+(greYear-1328);
        }
        else if (greYear > 1330 && greYear <= 1333){
            jpnDate =  "元弘,"+(greYear-1330);
        }
        else if (greYear > 1333 && greYear <= 1335){
            jpnDate =  "建武,"+(greYear-1333);
        }
        else if (greYear > 1335 && greYear <= 1339){
            jpnDate =  "延元,"+(greYear-1335);
        }
        else if (greYear > 1339 && greYear <= 1345){
            jpnDate =  "興国,"+(greYear-1339);
        }
        else if (greYear > 1345 && greYear <= 1369){
            jpnDate =  "正平,"+(greYear-1345);
        }
        else if (greYear > 1369 && greYear <= 1371){
            jpnDate =  "建徳,"+(greYear-1369);
        }
        else if (greYear > 1371 && greYear <= 1374){
            jpnDate =  "文中,"+(greYear-1371);
        }
        else if (greYear > 1374 && greYear <= 1380){
            jpnDate =  "天授,"+(greYear-1374);
        }
        else if (greYear > 1380 && greYear <= 1383){
            jpnDate =  "弘和,"+(greYear-1380);
        }
        else if (greYear > 1383 && greYear <= 1389){
            jpnDate =  "元中,"+(greYear-1383);
        }
        else if (greYear > 1389 && greYear <= 1393){
            jpnDate =  "明徳,"+(greYear-1389);
        }
        else if (greYear > 1393 && greYear <= 1427){
            jpnDate =  "応永,"+(greYear-1393);
        }
        else if (greYear > 1427 && greYear <= 1428){
            jpnDate =  "正長,"+(greYear-1427);
        }
        else if (greYear > 1428 && greYear <= 1440){
            jpnDate =  "永享,"+(greYear-1428);
        }
        else if (greYear > 1440 && greYear <= 1443){
            jpnDate =  "嘉吉,"+(greYear-1440);
        }
        else if (greYear > 1443 && greYear <= 1448){
            jpnDate =  "文安,"+(greYear-1443);
        }
        else if (greYear > 1448 && greYear <= 1451){
            jpnDate =  "宝徳,"+(greYear-1448);
        }
        else if (greYear > 1451 && greYear <= 1454){
            jpnDate =  "享徳,"+(greYear-1451);
        }
        else if (greYear > 1454 && greYear <= 1456){
            jpnDate =  "康正,"+(greYear-1454);
        }
        else if (greYear > 1456 && greYear <= 1459){
            jpnDate =  "長禄,"+(greYear-1456);
        }
        else if (greYear > 1459 && greYear <= 1465){
            jpnDate =  "寛正,"+(greYear-1459);
        }
        else if (greYear > 1465 && greYear <= 1466){
            jpnDate =  "文正,"+(greYear-1465);
        }
        else if (greYear > 1466 && greYear <= 1468){
            jpnDate =  "応仁,"+(greYear-1466);
        }
        else if (greYear > 1468 && greYear <= 1486){
            jpnDate =  "文明,"+(greYear-1468);
        }
        else if (greYear > 1486 && greYear <= 1488){
            jpnDate =  "長享,"+(greYear-1486);
        }
        else if (greYear > 1488 && greYear <= 1491){
            jpnDate =  "延徳,"+(greYear-1488);
        }
        else if (greYear > 1491 && greYear <= 1500){
            jpnDate =  "明応,"+(greYear-1491);
        }
        else if (greYear > 1500 && greYear <= 1503){
            jpnDate =  "文亀,"+(greYear-1500);
        }
        else if (greYear > 1503 && greYear <= 1520){
            jpnDate =  "永正,"+(greYear-1503);
        }
        else if (greYear > 1520 && greYear <= 1527){
            jpnDate =  "大永,"+(greYear-1520);
        }
        else if (greYear > 1527 && greYear <= 1531){
            jpnDate =  "享禄,"+(greYear-1527);
        }
        else if (greYear > 1531 && greYear <= 1554){
            jpnDate =  "天文,"+(greYear-1531);
        }
        else if (greYear > 1554 && greYear <= 1557){
            jpnDate =  "弘治,"+(greYear-1554);
        }
        else if (greYear > 1557 && greYear <= 1569){
            jpnDate =  "永禄,"+(greYear-1557);
        }
        else if (greYear > 1569 && greYear <= 1572){
            jpnDate =  "元亀,"+(greYear-1569);
        }
        else if (greYear > 1572 && greYear <= 1591){
            jpnDate =  "天正,"+(greYear-1572);
        }
        else if (greYear > 1591 && greYear <= 1595){
            jpnDate =  "文禄,"+(greYear-1591);
        }
        else if (greYear > 1595 && greYear <= 1614){
            jpnDate =  "慶長,"+(greYear-1595);
        }
        else if (greYear > 1614 && greYear <= 1623){
            jpnDate =  "元和,"+(greYear-1614);
        }
        else if (greYear > 1623 && greYear <= 1643){
            jpnDate =  "寛永,"+(greYear-1623);
        }
        else if (greYear > 1643 && greYear <= 1647){
            jpnDate =  "正保,"+(greYear-1643);
        }
        else if (greYear > 1647 && greYear <= 1651){
            jpnDate =  "慶安,"+(greYear-1647);
        }
        else if (greYear > 1651 && greYear <= 1654){
            jpnDate =  "承応,"+(greYear-1651);
        }
        else if (greYear > 1654 && greYear <= 1657){
            jpnDate =  "明暦,"+(greYear-1654);
        }
        else if (greYear > 1657 && greYear <= 1660){
            jpnDate =  "万治,"+(greYear-1657);
        }
        else if (greYear > 1660 && greYear <= 1672){
            jpnDate =  "寛文,"+(greYear-1660);
        }
        else if (greYear > 1672 && greYear <= 1680){
            jpnDate =  "延宝,"+(greYear-1672);
        }
        else if (greYear > 1680 && greYear <= 1683){
            jpnDate =  "天和,"+(greYear-1680);
        }
        else if (greYear > 1683 && greYear <= 1687){
            jpnDate =  "貞享,"+(greYear-1683);
        }
        else if (greYear > 1687 && greYear <= 1703){
            jpnDate =  "元禄,"+(greYear-1687);
        }
        else if (greYear > 1703 && greYear <= 1710){
            jpnDate =  "宝永,"+(greYear-1703);
        }
        else if (greYear > 1710 && greYear <= 1715){
            jpnDate =  "正徳,"+(greYear-1710);
        }
        else if (greYear > 1715 && greYear <= 1735){
            jpnDate =  "享保,"+(greYear-1715);
        }
        else if (greYear > 1735 && greYear <= 1740){
            jpnDate =  "元文,"+(greYear-1735);
        }
        else if (greYear > 1740 && greYear <= 1743){
            jpnDate =  "寛保,"+(greYear-1740);
        }
        else if (greYear > 1743 && greYear <= 1747){
            jpnDate =  "延享,"+(greYear-1743);
        }
        else if (greYear > 1747 && greYear <= 1750){
            jpnDate =  "寛延,"+(greYear-1747);
        }
        else if (greYear > 1750 && greYear <= 1763){
            jpnDate =  "宝暦,"+(greYear-1750);
        }
        else if (greYear > 1763 && greYear <= 1771){
            jpnDate =  "明和,"+(greYear-1763);
        }
        else if (greYear > 1771 && greYear <= 1780){
            jpnDate =  "安永,"+(greYear-1771);
        }
        else if (greYear > 1780 && greYear <= 1788){
            jpnDate =  "天明,"+(greYear-1780);
        }
        else if (greYear > 1788 && greYear <= 1800){
            jpnDate =  "寛政,"+(greYear-1788);
        }
        else if (greYear > 1800 && greYear <= 1803){
            jpnDate =  "享和,"+(greYear-1800);
        }
        else if (greYear > 1803 && greYear <= 1817){
            jpnDate =  "文化,"+(greYear-1803);
        }
        else if (greYear > 1817 && greYear <= 1829){
            jpnDate =  "文政,"+(greYear-1817);
        }
        else if (greYear > 1829 && greYear <= 1843){
            jpnDate =  "天保,"+(greYear-1829);
        }
        else if (greYear > 1843 && greYear <= 1847){
            jpnDate =  "弘化,"+(greYear-1843);
        }
        else if (greYear > 1847 && greYear <= 1853){
            jpnDate =  "嘉永,"+(greYear-1847);
        }
        else if (greYear > 1853 && greYear <= 1859){
            jpnDate =  "安政,"+(greYear-1853);
        }
        else if (greYear > 1859 && greYear <= 1860){
            jpnDate =  "万延,"+(greYear-1859);
        }
        else if (greYear > 1860 && greYear <= 1863){
            jpnDate =  "文久,"+(greYear-1860);
        }
        else if (greYear > 1863 && greYear <= 1864){
            jpnDate =  "元治,"+(greYear-1863);
        }
        else if (greYear > 1864 && greYear <= 1867){
            jpnDate =  "慶應,"+(greYear-1864);
        }
        else if (greYear > 1867 && gregorianDate <= 19120729){
            // Covers years after 1867 up to 1912-07-29; 1868 gives year 1 and 1912-07-29 gives 45.
            jpnDate =  "明治,"+(greYear-1867);
        }
        else if (gregorianDate >= 19120730 && gregorianDate <= 19261224){
            // Starts on 1912-07-30, so that day gives 1912 - 1911 = 1.
            jpnDate =  "大正,"+(greYear-1911);
        }
        else if (gregorianDate >= 19261225 && gregorianDate <= 19890107){
            // 1926-12-25 gives 1926 - 1925 = 1 and 1989-01-07 gives 64.
            jpnDate =  "昭和,"+(greYear-1925);
        }
        else if (gregorianDate >= 19890108 && gregorianDate <= 20190430){
            // 1989-01-08 gives 1989 - 1988 = 1 and 2019-04-30 gives 31.
            jpnDate =  "平成,"+(greYear-1988);
        }
        else if (gregorianDate >= 20190501){
            // 2019-05-01 gives 2019 - 2018 = 1; there is no upper bound.
            jpnDate =  "令和,"+(greYear-2018);
        }

        // The returned era label must match a CSV label for the spinner selection in onCreateView
        // to find it.
        return jpnDate;
    }
    /**
     * Converts an era label and year to a Gregorian year string by adding the year to the first
     * CSV cell of that era's row; if that cell were 1988, year 2 would give "1990".
     */
    String jpnToGre(String jpnDate, int jpnYear) {
        String greYear = "";
        // 和暦列挙
        int index = jpnEraStringsList.indexOf(jpnDate);

        // A label not in the list gives index -1, and get then throws; the focus listener's catch
        // leaves the date unchanged.
        Map<String, String> row = jpnEraList.get(index);
        int indexGreYear = Integer.parseInt(row.get("value").toString());
        // Returned as a string; the caller parses it back with Integer.parseInt before calling
        // setYear.
        greYear = Integer.toString(indexGreYear + jpnYear);

        return greYear;
    }
}
