/*
 * Shows a form for registering a new shrine or temple record, or editing an existing one, and
 * submits it to the server. The form holds a main photo, a crest image, a main-shrine link and a
 * map location. onCreate reads the arguments, onCreateView fills the widgets from jbMap and wires
 * the buttons, and onActivityResult takes camera, gallery, crest-search, main-shrine-search and
 * map-picker results into the shared fields bitmap, bitmapKamon, kamonId, mainJbId, lastLatitude
 * and lastLongitude. Saving validates the form in onOptionsItemSelected, runs a similarity check
 * for new records, and then UpdateListener posts everything as a multipart form. The embedded
 * MapView depends on the lifecycle calls forwarded below, and onMapReady redraws the pin each time
 * coordinates change.
 */
package net.valmetro.goshuin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.myoji_yurai.util.string.StringUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that the first getMapAsync in onCreateView and the later ones
 * after geocoding or map picking all land in onMapReady, which clears and redraws the pin each
 * time.
 */
public class JbEditFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Argument keys read in onCreate; onSaveInstanceState writes the id, the record map and the
     * image path back under the first three of these same keys.
     */
    private static final String ARG_PARAM1 = "jbId";
    private static final String ARG_PARAM2 = "jbMap";
    private static final String ARG_PARAM3 = "imageUri";
    private static final String ARG_PARAM4 = "takePhoto";
    private static final String ARG_PARAM5 = "jbKind";
    /**
     * The value 1 serves twice: as the permission request code that onRequestPermissionsResult
     * checks, and as the gallery-pick request code handled in onActivityResult. The two never
     * clash because they arrive at different callbacks.
     */
    static final int REQUEST_CODE = 1;
    /**
     * Request code for LocationSelectActivity; its OK result carries latitude and longitude extras
     * that replace the current pin.
     */
    private static final int REQUEST_MAP = 1000;
    /**
     * Used when onRequestPermissionsResult starts the camera with a MediaStore URI from
     * getPhotoUri; onActivityResult turns that URI back into a file path with getPath before
     * decoding.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    /**
     * The value 200 is also used to launch the main-shrine search screen, so an OK result with
     * this code that carries a "jbId" extra is handled by the mainJbId branch in onActivityResult.
     */
    private static final int REQUEST_CAPTURE_IMAGE_KAMON = 200;
    // 1:神社 2:お寺
    private String jbKind = "1";
    private OnFragmentInteractionListener mListener;
    /**
     * Set in onMapReady to the map most recently delivered by getMapAsync.
     */
    private GoogleMap mGoogleMap;
    private MapView mMapView;
    /**
     * 0 means a new record: the kind toggles appear, saving first runs the similarity check, and
     * no jbId field is sent. Any other value edits that record and hides the toggles.
     */
    private int jbId = 0;
    /**
     * Fields of the record being edited, such as jbName, prefecture, latitude and kamonId, read
     * back through toString so numbers and strings both work. Geocoding and map picking write the
     * new latitude and longitude into it when it is non-empty, and both onMapReady and the save
     * task read coordinates from it.
     */
    private HashMap jbMap;
    /**
     * When the arguments set this, onCreate goes straight to the camera after its permission
     * checks instead of waiting for the photo button.
     */
    private boolean takePhoto = false;
    /**
     * Catalog crest id sent on save. "0" means no catalog crest, and it goes back to "0" whenever
     * the crest is deleted or replaced by the user's own crest photo.
     */
    private String kamonId = "0";
    /**
     * Id of the linked main shrine or hall. 0 means none, and the clear button restores it. It is
     * added to every save request.
     */
    int mainJbId = 0;
    /**
     * Spinner entries: index 0 is the prompt, 1 to 47 are the prefectures and 48 is overseas. The
     * selected position is sent as a two-digit code (index 13 becomes "13", index 1 becomes "01").
     * It is parsed back into an index when similar records are listed, and matched by name in
     * reverseGeocode.
     */
    private String[] prefectureStrings = {
            "都道府県を選択してください","北海道","青森県","岩手県","宮城県","秋田県","山形県"
            ,"福島県","茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県"
            ,"新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県"
            ,"静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県"
            ,"奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県"
            ,"徳島県","香川県","愛媛県","高知県","福岡県","佐賀県","長崎県"
            ,"熊本県","大分県","宮崎県","鹿児島県","沖縄県","海外"
    };
    /**
     * Shared by the geocoding, similarity and save tasks. Each onPreExecute replaces it, and each
     * onPostExecute dismisses whichever dialog is current at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Main photo to upload; null means none. Camera and gallery results set it, the turn button
     * replaces it with a rotated copy, and the delete button clears it. onBackPressed also counts
     * it as unsaved input.
     */
    Bitmap bitmap;
    /**
     * User-supplied crest photo. When it is non-null, it is uploaded as inputFileKamon and the
     * stored kamonImage name is not resent.
     */
    Bitmap bitmapKamon;
    /**
     * Camera output URI for the main photo. It is a FileProvider URI when set by the photo button
     * or the takePhoto path, and a MediaStore URI when set by onRequestPermissionsResult.
     */
    Uri mImageUri;
    /**
     * MediaStore URI from getPhotoUri that the crest camera writes into; onActivityResult reads
     * its file path back through getPath.
     */
    Uri mImageKamonUri;
    /**
     * App-private file that the FileProvider camera flow writes into. The request-10001 branch
     * decodes it, so it must still point at the capture when the result arrives.
     */
    File file;
    /**
     * Static, so the last value from setUserVisibleHint is shared by every instance of this
     * fragment.
     */
    static boolean isVisible;

    public JbEditFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the arguments in a fixed order. The kind stored in jbMap is applied first, and a
     * separate jbKind argument read at the end overrides it. This runs before any view exists, so
     * a decoded bitmap only becomes visible when onCreateView shows it in edit mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1)){
                jbId = getArguments().getInt(ARG_PARAM1);
            }
            if (getArguments().containsKey(ARG_PARAM2)){
                // When a record map is passed it must contain jbKind, since toString on a missing
                // entry throws here.
                jbMap = (HashMap)getArguments().get(ARG_PARAM2);
                jbKind = jbMap.get("jbKind").toString();
            }
            // The image-path argument is decoded in full into bitmap; any failure opening or
            // decoding the file is printed and leaves bitmap null, which shows the placeholder
            // later.
            if (getArguments().containsKey(ARG_PARAM3)){
                String path = getArguments().getString(ARG_PARAM3);
                // 回転情報を取得
                try {
                    ExifInterface exif = new ExifInterface(path);
                    int rotate = 0;
                    int orientation =
                            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    // EXIF orientation maps to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
                    // ROTATE_270 gives 270, and anything else, including UNDEFINED, gives 0.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                        default:
                            rotate = 0;
                    }
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    bitmap = BitmapFactory.decodeFile(path);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
            if (getArguments().containsKey(ARG_PARAM4)){
                takePhoto = getArguments().getBoolean(ARG_PARAM4);
                // Starts an immediate photo with the same permission checks as the photo button.
                // If any permission is not granted, this shows a settings dialog or sends a
                // request and does not start the camera. A grant then reaches
                // onRequestPermissionsResult, which starts the camera itself.
                if(takePhoto){
                    // Chooses the read permission by platform level:
                    // READ_MEDIA_VISUAL_USER_SELECTED from API 34, READ_MEDIA_IMAGES on API 33,
                    // and READ_EXTERNAL_STORAGE below that.
                    String permission = "android.permission.READ_EXTERNAL_STORAGE";
                    if(android.os.Build.VERSION.SDK_INT >= 34){
                        permission = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";
                    } else if(android.os.Build.VERSION.SDK_INT >= 33){
                        permission = "android.permission.READ_MEDIA_IMAGES";
                    }
                    // On API 34 and above, both the partial-access permission and
                    // READ_MEDIA_IMAGES must be granted to go on. Below 34 this test is false, so
                    // the else branch applies the per-level checks.
                    if(
                            (android.os.Build.VERSION.SDK_INT >= 34
                                    && (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED ||
                                    ActivityCompat.checkSelfPermission(getActivity(), "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED)
                            )
                    ){
                        // shouldShowRequestPermissionRationale is true after an earlier denial, so
                        // the user is sent to the app's settings page rather than asked again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.READ_MEDIA_IMAGES")) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("ストレージへのアクセスを許可してください")
                                    .setNegativeButton("キャンセル", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        } else {
                            // permissionの許可がない場合はpermissionを要求する
                            ArrayList<String> permissions = new ArrayList<>();
                            // Requests the level-specific permission together with
                            // READ_EXTERNAL_STORAGE; onRequestPermissionsResult only looks at the
                            // first result, which belongs to the level-specific permission.
                            permissions.add(permission);
                            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                            requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE);
                        }
                    }else{
                        // Below API 29, write access to external storage is checked first, and a
                        // missing grant stops here before the read check.
                        if(android.os.Build.VERSION.SDK_INT < 29){
                            if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("お知らせ")
                                            .setMessage("ストレージへのアクセスを許可してください")
                                            .setNegativeButton("キャンセル", null)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                                    startActivity(intent);
                                                }
                                            })
                                            .show();
                                } else {
                                    // permissionの許可がない場合はpermissionを要求する
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                }
                                return;
                            }
                        }
                        // On API 34 with both permissions granted this check passes, so control
                        // falls through to the camera launch.
                        if(ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED){
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("お知らせ")
                                        .setMessage("ストレージへのアクセスを許可してください")
                                        .setNegativeButton("キャンセル", null)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                                startActivity(intent);
                                            }
                                        })
                                        .show();
                            } else {
                                // permissionの許可がない場合はpermissionを要求する
                                requestPermissions(new String[]{permission}, REQUEST_CODE);
                            }
                            return;
                        }
                        // Builds a name from the current time with pattern yyyyMMdd_HHmmss plus
                        // ".jpg". Two captures within the same second therefore get the same name,
                        // and the second overwrites the first file.
                        long date = System.currentTimeMillis();
                        Date mDate = new Date(date);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String title = simpleDateFormat.format(mDate);
                        String jpg = ".jpg";
                        String dirPath = getDirPath();
                        String filePath = dirPath + "/" + title + jpg;
                        // 保存先きを指定
                        String fileName = title + jpg;
                        // The photo goes into the app's private files directory. The camera
                        // reaches it through the FileProvider authority packageName +
                        // ".fileprovider", which has to match a provider declared for the app or
                        // getUriForFile throws.
                        file = new File(getActivity().getFilesDir(), fileName);
                        mImageUri = FileProvider.getUriForFile(
                                //Context context,
                                getActivity(),
                                //String authority,
                                getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                                //File file
                                file);
                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                        // Write permission on the URI lets the camera app fill the file. Request
                        // 10001 comes back to the branch that decodes the file field at quarter
                        // size.
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The request is launched from the host activity, so its result reaches
                        // onActivityResult here only if that activity passes it on.
                        getActivity().startActivityForResult(intent, 10001);
                    }
                }
            }
            // 追加情報の種類
            if (getArguments().containsKey(ARG_PARAM5)){
                // Read last so that an explicit kind argument wins over the kind in jbMap; without
                // this key the value from jbMap, or the default "1", stays.
                jbKind = getArguments().getString(ARG_PARAM5);
            }
        }
    }

    /**
     * Saves the id, the record map and the current photo URI's path under the argument keys. For a
     * content URI, getPath is the path part of the URI, not a file-system path.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 回転時に消えるデータを保存
        outState.putInt(ARG_PARAM1, jbId);
        outState.putSerializable(ARG_PARAM2, jbMap);
        if(mImageUri != null){
            outState.putString(ARG_PARAM3, mImageUri.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the form and branches on mode. New records (jbId 0) get the kind toggles, and a
     * non-empty jbMap pre-fills every field. Both modes then wire the same buttons. Most handlers
     * look views up again through getView(), so they only work once this method has returned v.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu, which supplies the save item handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        final View v = inflater.inflate(R.layout.jb_edit, container, false);
        final ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
        final ToggleButton jinjaToggleButton = (ToggleButton)v.findViewById(R.id.jinjaToggleButton);
        final ToggleButton oteraToggleButton = (ToggleButton)v.findViewById(R.id.oteraToggleButton);
        // Kind toggles exist only for new records; an existing record keeps its stored jbKind and
        // the toggles are hidden.
        if(jbId == 0){
            if(jbKind != null && jbKind.equals("2")){
                jinjaToggleButton.setChecked(false);
                oteraToggleButton.setChecked(true);
            }else{
                jinjaToggleButton.setChecked(true);
                oteraToggleButton.setChecked(false);
            }
            // The two listeners keep exactly one toggle checked. Tapping the checked shrine toggle
            // unchecks it, so the temple toggle is set on. The temple listener then sets this
            // toggle to false, which is already its state, so no further callback fires and the
            // exchange ends.
            jinjaToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    oteraToggleButton.setChecked(!isChecked);
                    // Only the side that became checked updates jbKind and the placeholder, so
                    // each flip changes them once.
                    if(isChecked){
                        jbKind = "1";
                        // 写真が表示されていないときの画像
                        imageView.setImageResource(R.drawable.no_photo_jinja);
                    }
                }
            });
            oteraToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    jinjaToggleButton.setChecked(!isChecked);
                    if(isChecked) {
                        jbKind = "2";
                        // 写真が表示されていないときの画像
                        imageView.setImageResource(R.drawable.no_photo_otera);
                    }
                }
            });
        }else{
            jinjaToggleButton.setVisibility(View.GONE);
            oteraToggleButton.setVisibility(View.GONE);
        }

        // 都道府県のプルダウン
        Spinner prefectureSpinner= (Spinner)v.findViewById(R.id.prefectureSpinner);
        // The adapter shows prefectureStrings directly, so spinner positions equal array indices
        // everywhere this file uses them.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity()
                ,android.R.layout.simple_spinner_item,prefectureStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prefectureSpinner.setAdapter(adapter);

        // Edit mode. An empty map counts as a new record here, so the caution texts stay and no
        // fields are copied.
        if(jbMap != null && !jbMap.isEmpty()){
            // 変更の時
            v.findViewById(R.id.cautionTextView).setVisibility(View.GONE);
            v.findViewById(R.id.caution2TextView).setVisibility(View.GONE);
            final EditText jbNameEditText = (EditText)v.findViewById(R.id.jbNameEditText);
            jbNameEditText.setText(jbMap.get("jbName").toString());
            // A jbNameLock of "1" makes the name read-only; its text is still sent on save.
            if(jbMap.get("jbNameLock") != null && jbMap.get("jbNameLock").toString().equals("1")){
                jbNameEditText.setEnabled(false);
            }
            // mainJbId is taken only when StringUtil.isNumber accepts it; otherwise it stays 0,
            // and 0 is what save sends.
            if(jbMap.get("mainJbId") != null && StringUtil.isNumber(jbMap.get("mainJbId").toString())){
                mainJbId = Integer.parseInt(jbMap.get("mainJbId").toString());
            }
            if(jbMap.get("mainJbName") != null && !jbMap.get("mainJbName").toString().equals("")){
                TextView textView = (TextView)v.findViewById(R.id.mainJbNameTextView);
                textView.setText("本社・本堂:" + jbMap.get("mainJbName").toString());
            }
            if(jbMap.get("jbNameKana") != null && jbMap.get("jbNameKana").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.jbNameKanaEditText);
                editText.setText(jbMap.get("jbNameKana").toString());
            }
            // bitmap is non-null here only when onCreate decoded an image-path argument.
            if(bitmap == null){
                // 写真が表示されていないときの画像
                imageView.setImageResource(R.drawable.no_photo_jinja);
            }else{
                imageView.setImageBitmap(bitmap);
            }
            // prefecture must be present and parse as an integer index; a stored "13" selects
            // index 13.
            prefectureSpinner.setSelection(Integer.parseInt(jbMap.get("prefecture").toString()));
            if(jbMap.get("postCode") != null && jbMap.get("postCode").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.postCodeEditText);
                editText.setText(jbMap.get("postCode").toString());
            }
            if(jbMap.get("address") != null && jbMap.get("address").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.addressEditText);
                editText.setText(jbMap.get("address").toString());
            }
            if(jbMap.get("tel") != null && jbMap.get("tel").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.telEditText);
                editText.setText(jbMap.get("tel").toString());
            }
            if(jbMap.get("fax") != null && jbMap.get("fax").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.faxEditText);
                editText.setText(jbMap.get("fax").toString());
            }
            // url falls back to orgUrl when url is empty, so saving an untouched form sends
            // orgUrl's text in the url field.
            final EditText urlEditText = (EditText)v.findViewById(R.id.urlEditText);
            if(jbMap.get("url") != null && jbMap.get("url").toString().length() != 0){
                urlEditText.setText(jbMap.get("url").toString());
            }else if(jbMap.get("orgUrl") != null && jbMap.get("orgUrl").toString().length() != 0){
                urlEditText.setText(jbMap.get("orgUrl").toString());
            }
            if(jbMap.get("gods") != null && jbMap.get("gods").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.godsEditText);
                editText.setText(jbMap.get("gods").toString());
            }
            if(jbMap.get("establish") != null && jbMap.get("establish").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.establishEditText);
                editText.setText(jbMap.get("establish").toString());
            }
            if(jbMap.get("denomination") != null && jbMap.get("denomination").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.denominationEditText);
                editText.setText(jbMap.get("denomination").toString());
            }
            if(jbMap.get("jbRank") != null && jbMap.get("jbRank").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.jbRankEditText);
                editText.setText(jbMap.get("jbRank").toString());
            }
            if(jbMap.get("festDate") != null && jbMap.get("festDate").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.festDateEditText);
                editText.setText(jbMap.get("festDate").toString());
            }
            if(jbMap.get("yurai") != null && jbMap.get("yurai").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.yuraiEditText);
                editText.setText(jbMap.get("yurai").toString());
            }
            if(jbMap.get("comment") != null && jbMap.get("comment").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.commentEditText);
                editText.setText(jbMap.get("comment").toString());
            }
            if(jbMap.get("autographTime") != null && jbMap.get("autographTime").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.autographTimeEditText);
                editText.setText(jbMap.get("autographTime").toString());
            }
            if(jbMap.get("kamonName") != null && jbMap.get("kamonName").toString().length() != 0){
                EditText editText = (EditText)v.findViewById(R.id.kamonNameEditText);
                editText.setText(jbMap.get("kamonName").toString());
                // A non-zero catalog kamonId makes the crest name non-focusable, so the catalog
                // name can't be typed over; a name without a catalog id stays editable.
                if(jbMap.get("kamonId") != null && jbMap.get("kamonId").toString().length() != 0 && Integer.parseInt(jbMap.get("kamonId").toString()) != 0){
                    editText.setFocusable(false);
                }
            }
            // Image loading is wrapped so that a failure in the display lookup or in Picasso only
            // prints and leaves the rest of the form filled.
            try {
                final ImageView kamonImageView = (ImageView)v.findViewById(R.id.kamonImageView);
                // 画像サイズを指定
                WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                // Thumbnails are sized at 60 times the display density. At density 2.75 Picasso
                // resizes to 165 by 165 pixels, and centerInside fits the image inside that square
                // without cropping.
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                float density = metrics.density;
                // A catalog crest (non-empty kamonId other than "0") takes priority over an
                // uploaded kamonImage. Only the catalog case copies kamonId into the field, so
                // that it is resent on save.
                if(jbMap.get("kamonId") != null && jbMap.get("kamonId").toString().length() != 0 && ((jbMap.get("kamonId").toString().equals("0")) == false)){
                    RequestCreator creator = Picasso.get().load("https://assets-a.example/images/kamon/" + jbMap.get("kamonId")
                            .toString() + ".png");
                    creator.resize((int)(60*density),(int)(60*density)).centerInside().into(kamonImageView);
                    kamonId = jbMap.get("kamonId").toString();
                }else if(jbMap.get("kamonImage") != null && jbMap.get("kamonImage").toString().length() != 0){
                    RequestCreator creator = Picasso.get().load("https://assets-b.example/kamonImages/" + jbMap.get("kamonImage")
                            .toString());
                    creator.resize((int)(60*density),(int)(60*density)).centerInside().into(kamonImageView);
                }else{
                    // 写真が表示されていないときの画像
                    kamonImageView.setImageResource(R.drawable.no_photo_jinja);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Stored coordinates seed lastLatitude and lastLongitude, so the save check and the
            // map buttons see the existing location. A missing entry leaves 0, which those checks
            // treat as unset.
            if(jbMap.get("latitude") != null && jbMap.get("latitude").toString().length() != 0) {
                lastLatitude = Double.parseDouble(jbMap.get("latitude").toString());
            }
            if(jbMap.get("longitude") != null && jbMap.get("longitude").toString().length() != 0) {
                lastLongitude = Double.parseDouble(jbMap.get("longitude").toString());
            }
        }
        // Launches the main-shrine search under request 200. onActivityResult recognises its
        // answer by the jbId extra and not by the code alone.
        Button searchMainJbIdButton = (Button)v.findViewById(R.id.searchMainJbIdButton);
        searchMainJbIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // お墨付き情報が表示されている神社・お寺を表示
                Intent intent = new Intent(getActivity(), JbSearchAutographActivity.class);
                getActivity().startActivityForResult(intent, REQUEST_CAPTURE_IMAGE_KAMON);
            }
        });
        Button mainJbIdClearButton = (Button)v.findViewById(R.id.mainJbIdClearButton);
        mainJbIdClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlinks the main shrine: 0 is what the next save sends.
                mainJbId = 0;
                TextView textView = (TextView)v.findViewById(R.id.mainJbNameTextView);
                textView.setText("本社・本堂:設定なし");
            }
        });
        View image1Button = v.findViewById(R.id.image1Button);
        // imageListener opens the gallery for the main photo under REQUEST_CODE once the read
        // permission is granted.
        image1Button.setOnClickListener(imageListener);
        View imageDeleteButton = v.findViewById(R.id.imageDeleteButton);
        imageDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With bitmap null, save attaches no inputFile1 part. The placeholder follows the
                // current kind.
                bitmap = null;
                if(jbKind.equals("1")) {
                    imageView.setImageResource(R.drawable.no_photo_jinja);
                }else{
                    // 写真が表示されていないときの画像
                    imageView.setImageResource(R.drawable.no_photo_otera);
                }
            }
        });
        // The crest catalog search returns under request code 2 with image, kamonId and kamonName
        // extras.
        View kamonImageButton = v.findViewById(R.id.kamonImageButton);
        kamonImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KamonSearchActivity.class);
                getActivity().startActivityForResult(intent, 2);
            }
        });
        View kamonImageSelectButton = v.findViewById(R.id.kamonImageSelectButton);
        // kamonImageListener picks a crest from the gallery under request code 10.
        kamonImageSelectButton.setOnClickListener(kamonImageListener);
        final ImageView kamonImageView = (ImageView)v.findViewById(R.id.kamonImageView);
        View kamonImageDeleteButton = v.findViewById(R.id.kamonImageDeleteButton);
        kamonImageDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both the bitmap and kamonId means save sends "0" and no crest file, but
                // a kamonImage stored in jbMap is still resent because bitmapKamon is null.
                bitmapKamon = null;
                if(jbKind.equals("1")) {
                    kamonImageView.setImageResource(R.drawable.no_photo_jinja);
                }else{
                    // 写真が表示されていないときの画像
                    kamonImageView.setImageResource(R.drawable.no_photo_otera);
                }
                kamonId = "0";
            }
        });
        // Takes a main photo into an app-private file. It shares the timestamp naming and request
        // 10001 with onCreate's takePhoto path.
        Button photoButton = (Button)v.findViewById(R.id.photoButton);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // ソフトキーボードを閉じる
                inputMethodManager.hideSoftInputFromWindow(
                        v.getWindowToken()
                        , 0);
                // Checks permissions in order: write access below API 29, then
                // READ_EXTERNAL_STORAGE. Any missing grant shows the settings dialog or requests
                // it, then returns without opening the camera.
                if(android.os.Build.VERSION.SDK_INT < 29){
                    if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("ストレージへのアクセスを許可してください")
                                    .setNegativeButton("キャンセル", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        } else {
                            // permissionの許可がない場合はpermissionを要求する
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                        }
                        return;
                    }
                }
                if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        // permissionの許可がない場合はpermissionを要求する
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                    }
                    return;
                }
                // Same timestamped FileProvider capture as in onCreate. The result comes back as
                // request 10001 and is decoded at quarter size.
                long date = System.currentTimeMillis();
                Date mDate = new Date(date);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String title = simpleDateFormat.format(mDate);
                String jpg = ".jpg";
                String dirPath = getDirPath();
                String filePath = dirPath + "/" + title + jpg;
                // 保存先きを指定
                String fileName = title + jpg;
                file = new File(getActivity().getFilesDir(), fileName);
                mImageUri = FileProvider.getUriForFile(
                        //Context context,
                        getActivity(),
                        //String authority,
                        getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                        //File file
                        file);
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getActivity().startActivityForResult(intent, 10001);
            }
        });
        ImageButton turnButton = (ImageButton)v.findViewById(R.id.turnButton);
        // Each tap rotates the current bitmap 90 degrees clockwise and replaces it, swapping width
        // and height: 640 by 853 becomes 853 by 640. Four taps restore the original orientation.
        // Without a photo the tap only hides the keyboard.
        turnButton.setOnClickListener(new View.OnClickListener() {
            // 押されたときの処理
            @Override
            public void onClick(View v) {
                // ソフトキーボードを閉じる
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (bitmap != null) {
                    ImageView imageView = (ImageView)getView().findViewById(R.id.imageView);
                    // 画像を90度回転
                    Matrix mat = new Matrix();
                    mat.postRotate(90);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        Button kamonPhotoButton = (Button)v.findViewById(R.id.kamonPhotoButton);
        // Unlike the main photo button, the crest camera writes into a new MediaStore entry from
        // getPhotoUri. It returns under request 200 without a jbId extra, so onActivityResult
        // handles it as a crest photo.
        kamonPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // ソフトキーボードを閉じる
                inputMethodManager.hideSoftInputFromWindow(
                        v.getWindowToken()
                        , 0);
                if(android.os.Build.VERSION.SDK_INT < 29){
                    if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        // 以前に拒否されている場合は設定画面へ誘導する
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("ストレージへのアクセスを許可してください")
                                    .setNegativeButton("キャンセル", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        } else {
                            // permissionの許可がない場合はpermissionを要求する
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                        }
                        return;
                    }
                }
                if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    // 以前に拒否されている場合は設定画面へ誘導する
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        // permissionの許可がない場合はpermissionを要求する
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                    }
                    return;
                }
                mImageKamonUri = getPhotoUri();
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageKamonUri);
                getActivity().startActivityForResult(intent, REQUEST_CAPTURE_IMAGE_KAMON);
            }
        });
        // Rotates the crest photo the same way. A catalog crest shown through Picasso has no
        // bitmapKamon, so for it the tap only hides the keyboard.
        ImageButton turnKamonButton = (ImageButton)v.findViewById(R.id.turnKamonButton);
        turnKamonButton.setOnClickListener(new View.OnClickListener() {
            // 押されたときの処理
            @Override
            public void onClick(View v) {
                // ソフトキーボードを閉じる
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (bitmapKamon != null) {
                    ImageView imageView = (ImageView)getView().findViewById(R.id.kamonImageView);
                    // 画像を90度回転
                    Matrix mat = new Matrix();
                    mat.postRotate(90);
                    bitmapKamon = Bitmap.createBitmap(bitmapKamon, 0, 0, bitmapKamon.getWidth(), bitmapKamon.getHeight(), mat, true);
                    imageView.setImageBitmap(bitmapKamon);
                }
            }
        });
        // 地図表示
        mMapView = (MapView) v.findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before getMapAsync. The overrides below
        // forward resume, pause, destroy and low-memory calls to it.
        mMapView.onCreate(savedInstanceState);
        // 非同期で地図の初期化を行う
        mMapView.getMapAsync(this);

        // Turns the chosen prefecture and the typed address into a pin. Both are checked first
        // because the query is built from prefectureStrings at the selected index, and index 0 is
        // only the prompt.
        View toMapButton = v.findViewById(R.id.toMapButton);
        toMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Spinner prefectureSpinner= (Spinner)getView().findViewById(R.id.prefectureSpinner);
                // 都道府県
                if(prefectureSpinner.getSelectedItemPosition() == 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("都道府県を選択してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return;
                }
                EditText addressEditText = (EditText)getView().findViewById(R.id.addressEditText);
                // 住所
                if(addressEditText.getText().length() == 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("住所を入力してください")
                            .setPositiveButton("OK",null)
                            .show();
                    return;
                }
                // ジオコードは、処理に数秒掛かるため、非同期で行う
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    // Per-task copies: the view values are copied into these fields on the UI
                    // thread in onPreExecute, so doInBackground never touches views.
                    String result = "";
                    String searchCondition = "";
                    // lat and lng start as "0" and can only be replaced by Double.toString output,
                    // which always has a decimal point or exponent (zero prints as "0.0"). So "0"
                    // in both means no match or a failed lookup.
                    String lng = "0";
                    String lat = "0";
                    int prefecturePosition = 0;
                    @Override
                    protected void onPreExecute() {
                        Spinner prefectureSpinner= (Spinner)getView().findViewById(R.id.prefectureSpinner);
                        prefecturePosition = prefectureSpinner.getSelectedItemPosition();
                        EditText addressEditText = (EditText)getView().findViewById(R.id.addressEditText);
                        searchCondition = addressEditText.getText().toString();
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("データ取得中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Cancelable with back, but not by touching outside the dialog.
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Geocoder geocoder = new Geocoder(getContext(), Locale.JAPANESE);
                            List<Address> addresses;
                            // The query is the prefecture name followed directly by the address,
                            // with no separator, and asks for at most one match. Any geocoder
                            // exception, such as having no network, is swallowed and leaves the
                            // "0" markers.
                            addresses = geocoder.getFromLocationName(prefectureStrings[prefecturePosition] + searchCondition,1);
                            if (addresses.size() > 0) {
                                lat = Double.toString(addresses.get(0).getLatitude());
                                lng = Double.toString(addresses.get(0).getLongitude());
                            }
                        } catch(Exception e){
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void voids) {
                        try {
                            // 処理中ダイアログを閉じる
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // No match: only the not-found dialog is shown and the pin stays where
                            // it was.
                            if(lng.equals("0") && lat.equals("0")){
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("お知らせ")
                                        .setMessage("この住所では見つかりませんでした。")
                                        .setPositiveButton("OK", null)
                                        .show();
                                return;
                            }
                            // Coordinates go into lastLatitude/lastLongitude and, in edit mode,
                            // into jbMap, because onMapReady and the save task read coordinates
                            // from jbMap whenever it is present.
                            lastLatitude = Double.parseDouble(lat);
                            lastLongitude = Double.parseDouble(lng);
                            if(jbMap != null && !jbMap.isEmpty()){
                                jbMap.put("latitude", lastLatitude);
                                jbMap.put("longitude", lastLongitude);
                            }
                            // 地図表示
                            mMapView.getMapAsync(JbEditFragment.this);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                };
                // Runs on the thread pool, so it does not wait behind other AsyncTasks queued on
                // the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Fills prefecture, address and postal code from the current pin; an address already typed
        // is overwritten only after the user confirms.
        View toAddressButton = v.findViewById(R.id.toAddressButton);
        toAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs both coordinates to be 0 to count as no pin, while onMapReady treats
                // either one being 0 as unset.
                if(lastLatitude == 0 && lastLongitude == 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ピンを設定してください")
                            .setPositiveButton("OK",null)
                            .show();
                    return;
                }
                EditText addressEditText = (EditText)getView().findViewById(R.id.addressEditText);
                if(addressEditText.getText().length() != 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("すでに入力されている住所は上書きされます。よろしいですか？")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 逆ジオコード
                                    reverseGeocode();
                                }
                            })
                            .show();
                }else{
                    // 逆ジオコード
                    reverseGeocode();
                }
            }
        });
        // The picker receives the current pin only when both coordinates are non-zero. Its OK
        // result returns as REQUEST_MAP.
        View mapButton = v.findViewById(R.id.mapButton);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 地図上で位置を選択
                Intent intent = new Intent(getActivity(), LocationSelectActivity.class);
                if(lastLatitude == 0 || lastLongitude == 0) {
                    // 経度・緯度を保持していない場合なにもしない
                }else {
                    intent.putExtra("latitude", lastLatitude);
                    intent.putExtra("longitude", lastLongitude);
                }
                getActivity().startActivityForResult(intent, REQUEST_MAP);
            }
        });

        // Tapping the caution text opens a separately installed app by its package name.
        // getApplicationInfo throws NameNotFoundException when that app is absent, and
        // confirmMarketOtera then offers its store page.
        View cautionTextView = v.findViewById(R.id.cautionTextView);
        cautionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager pm = getActivity().getPackageManager();
                try {
                    pm.getApplicationInfo("net.valmetro.otera", 0);
                    Intent myIntent = pm.getLaunchIntentForPackage("net.valmetro.otera");
                    // Starts the other app in a new task of its own rather than on top of this
                    // activity's task.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(myIntent);
                } catch (PackageManager.NameNotFoundException e) {
                    // お寺のアプリがインストールされていない場合
                    confirmMarketOtera();
                }
            }
        });
        // Replaces the R.id.fragment container with the help page named "guideline" and adds the
        // change to the back stack, so pressing back returns to this form.
        View guidelineButton = v.findViewById(R.id.guidelineButton);
        guidelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // フラグメントマネージャーのインスタンスを取得
                FragmentManager manager = getFragmentManager();
                // トランザクションを開始
                FragmentTransaction transaction = manager.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("name","guideline");
                HowToUseFragment howToUseFragment = new HowToUseFragment();
                howToUseFragment.setArguments(bundle);
                transaction.replace(R.id.fragment, howToUseFragment, howToUseFragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                // トランザクションをコミット
                transaction.commit();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // Each forwarding override null-checks mMapView because it is only assigned once
        // onCreateView has run.
        if(mMapView != null)
            mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if(mMapView != null)
            mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        if(mMapView != null)
            mMapView.onPause();
        super.onPause();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action-bar background is set on every start, before the analytics call.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try{
            // Skips analytics once the fragment is no longer added. The screen is logged with the
            // class simple name as both screen name and class.
            if (!isAdded()) {
                return;
            }
            // Fragment 毎にログを記録
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(),
                    this.getClass().getSimpleName(),
                    this.getClass().getSimpleName());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Sets the action-bar title; failures such as a host without an action bar are printed
            // and ignored.
            getActivity().getActionBar().setTitle("神社・お寺情報登録");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Current pin. A 0 in a coordinate is treated as unset by the map and save checks. Filled from
     * jbMap in edit mode, from forward geocoding, or from LocationSelectActivity.
     */
    double lastLatitude = 0;
    double lastLongitude = 0;
    /**
     * Dispatches on request code, and the branch order matters. The map picker comes first. Next
     * is request 200 only when data has a jbId extra (the main-shrine search). Then the
     * FileProvider camera (10001). Last, every other OK result by code, where 200 without that
     * extra means the crest camera.
     */
    @Override
    public void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MAP && resultCode == getActivity().RESULT_OK) {
            // The map update waits one second on a worker thread and is then posted through a
            // Handler bound to the thread that called this method, so the fields and getMapAsync
            // change there and not on the worker.
            Handler mHandler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getDouble returns 0 for a missing extra, which the later checks read
                            // as no location.
                            Bundle extras = data.getExtras();
                            lastLatitude = extras.getDouble("latitude");
                            lastLongitude = extras.getDouble("longitude");
                            if(jbMap != null && !jbMap.isEmpty()){
                                jbMap.put("latitude", lastLatitude);
                                jbMap.put("longitude", lastLongitude);
                            }
                            // 地図表示
                            mMapView.getMapAsync(JbEditFragment.this);
                        }
                    });
                }
            }).start();
        }else if (requestCode == REQUEST_CAPTURE_IMAGE_KAMON && resultCode == getActivity().RESULT_OK
                && data != null && data.hasExtra("jbId")) {
            // お墨付き情報が表示されている神社・お寺を表示
            Bundle extras = data.getExtras();
            // Selected main shrine from the search screen, identified by its "jbId" extra.
            mainJbId = extras.getInt("jbId");
            // The jbName extra labels the link; mainJbId is kept for the next save.
            TextView textView = (TextView)getView().findViewById(R.id.mainJbNameTextView);
            textView.setText("本社・本堂:" + extras.getString("jbName"));
        }else if (requestCode == 10001 && resultCode == getActivity().RESULT_OK) {
            // カメラで撮影
            try {
                // Decodes the FileProvider capture with inSampleSize 4, so a 4000 by 3000 photo
                // becomes 1000 by 750. It reads from the file field set when the camera was
                // launched, so a null or unwritten file ends in the catch.
                FileInputStream  fileInputStream = new FileInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                ImageView imageView = (ImageView)getView().findViewById(R.id.imageView);
                imageView.setImageBitmap(bitmap);
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if (resultCode == getActivity().RESULT_OK) {
            try {
                // Request 2 is the crest catalog. Its kamonId replaces any earlier crest, and the
                // thumbnail is loaded from the catalog at 60 times density.
                if (requestCode == 2) {
                    // 家紋選択
                    Bundle extras = data.getExtras();
                    String image = extras.getString("image");
                    // kamonId is read as a String extra; a missing extra gives null, which would
                    // then be sent as the kamonId part on save.
                    kamonId = extras.getString("kamonId");
                    // 画像サイズを指定
                    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    float density = metrics.density;
                    final ImageView kamonImageView = (ImageView)getView().findViewById(R.id.kamonImageView);
                    RequestCreator creator = Picasso.get().load("https://assets-a.example/images/kamon/" + kamonId + ".png");
                    creator.resize((int) (60 * density), (int) (60 * density)).centerInside().into(kamonImageView);
                    EditText editText = (EditText) getView().findViewById(R.id.kamonNameEditText);
                    // The catalog name fills the crest name field; that field stays focusable
                    // here, since focus is only removed when edit mode loads a stored id.
                    editText.setText(extras.getString("kamonName"));
                } else if (requestCode == REQUEST_CAPTURE_IMAGE) {
                    // カメラで撮影
                    String path = getPath(getActivity(), mImageUri);

                    // 回転情報を取得
                    try {
                        // getPath returns "" when the URI can't be resolved. ExifInterface then
                        // fails on that path, the catch prints the error, and bitmap keeps its
                        // previous value.
                        ExifInterface exif = new ExifInterface(path);
                        int rotate = 0;
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            default:
                                rotate = 0;
                        }
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        // Decoded at full size, unlike the quarter-size decode for request 10001.
                        bitmap = BitmapFactory.decodeFile(path);
                        ImageView imageView = (ImageView) getView().findViewById(R.id.imageView);
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == REQUEST_CAPTURE_IMAGE_KAMON) {
                    // カメラで撮影(家紋)
                    String path = getPath(getActivity(), mImageKamonUri);
                    // 回転情報を取得
                    try {
                        // A user crest photo replaces any catalog crest, so kamonId returns to "0"
                        // before decoding.
                        kamonId = "0";
                        ExifInterface exif = new ExifInterface(path);
                        int rotate = 0;
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            default:
                                rotate = 0;
                        }
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        bitmapKamon = BitmapFactory.decodeFile(path);
                        ImageView imageView = (ImageView) getView().findViewById(R.id.kamonImageView);
                        imageView.setImageBitmap(bitmapKamon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == REQUEST_CODE) {
                    // アルバムから選択
                    InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                    // Gallery pick for the main photo. The stream is decoded first, and then the
                    // ORIENTATION column of the picked item gives the rotation.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();

                    // 画像の向きを取得して回転させる
                    Cursor cursor = getActivity().getContentResolver().query(data.getData(), new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                    // Assumes the query returns at least one row. A null cursor or an empty result
                    // throws into the outer catch, leaving the decoded but unscaled bitmap in the
                    // field while the view keeps its old image.
                    cursor.moveToFirst();
                    ImageView imageView = (ImageView) getView().findViewById(R.id.imageView);
                    int rot = cursor.getInt(0);
                    // The next line scales the width to 640 and keeps the ratio with integer
                    // arithmetic: 3000 by 4000 gives 4000*640/3000 = 853 rows. A source narrower
                    // than 640 is scaled up. The rotation from this matrix is applied after the
                    // scaling.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rot);
                    // 幅640にリサイズ
                    bitmap = Bitmap.createScaledBitmap(bitmap, 640, (int)(bitmap.getHeight() * 640/bitmap.getWidth()), false);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    imageView.setImageBitmap(bitmap);

                } else if (requestCode == 10) {
                    // Crest gallery pick (request 10), the same steps as the main-photo pick, but
                    // it clears the catalog kamonId first.
                    kamonId = "0";
                    // アルバムから選択(家紋)
                    InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                    bitmapKamon = BitmapFactory.decodeStream(in);
                    in.close();

                    // 画像の向きを取得して回転させる
                    Cursor cursor = getActivity().getContentResolver().query(data.getData(), new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                    cursor.moveToFirst();
                    ImageView imageView = (ImageView) getView().findViewById(R.id.kamonImageView);
                    int rot = cursor.getInt(0);
                    Matrix matrix = new Matrix();
                    // Same 640-wide scaling and rotation as the main photo; the save task later
                    // scales this crest down again to 200 wide.
                    matrix.postRotate(rot);
                    // 幅640にリサイズ
                    bitmapKamon = Bitmap.createScaledBitmap(bitmapKamon, 640, (int)(bitmapKamon.getHeight() * 640/bitmapKamon.getWidth()), false);
                    bitmapKamon = Bitmap.createBitmap(bitmapKamon, 0, 0, bitmapKamon.getWidth(), bitmapKamon.getHeight(), matrix, true);
                    imageView.setImageBitmap(bitmapKamon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * On a grant for REQUEST_CODE, starts the main-photo camera under REQUEST_CAPTURE_IMAGE,
     * whichever button asked for the permission. Only the first entry of grantResults is checked,
     * so a two-permission request goes ahead when the first one is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // requestPermissionsメソッドの第二引数の値で識別
            if (requestCode == REQUEST_CODE) {
                // 許可された場合はカメラを起動する
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The output URI comes from getPhotoUri, a MediaStore entry, which is why the
                    // result branch resolves the path with getPath.
                    mImageUri = getPhotoUri();
                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    getActivity().startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Runs the geocoder on the calling thread, which is the UI thread for the button and dialog
     * that call it. For the single returned address it sets the prefecture, address and postal
     * code fields. Any exception, including no network or an unexpected address format, is printed
     * and leaves the remaining fields as they were.
     */
    void reverseGeocode() {
        List<Address> addressList = null;
        try {
            // 緯度経度から住所を取得(日本語)
            Geocoder geocoder = new Geocoder(getContext(), Locale.JAPANESE);
            addressList = geocoder.getFromLocation(lastLatitude, lastLongitude, 1);

            // 取得できた住所をTextViewにセット
            for (Address addr : addressList) {
                // When the admin area equals a prefecture name, the spinner moves to it. A
                // non-null area that matches nothing leaves the spinner unchanged, and a null area
                // resets it to the prompt.
                Spinner prefectureSpinner= (Spinner) getView().findViewById(R.id.prefectureSpinner);
                if(addr.getAdminArea() != null) {
                    for (int i = 0; i < prefectureStrings.length; i++) {
                        if (prefectureStrings[i].equals(addr.getAdminArea())) {
                            prefectureSpinner.setSelection(i);
                            break;
                        }
                    }
                 }else{
                    prefectureSpinner.setSelection(0);
                }
                EditText addressEditText = (EditText) getView().findViewById(R.id.addressEditText);
                // Takes the second space-separated token of the first address line, so "A B C"
                // yields "B". A line without a space throws ArrayIndexOutOfBoundsException into
                // the catch, leaving the address and postal code fields untouched.
                String address = "" + addr.getAddressLine(0).split(" ")[1];
                // Strips a leading prefecture name, so a line starting with the Tokyo entry keeps
                // only what follows it. replaceFirst takes a regular expression, and none of the
                // names contain regex metacharacters, so each name matches literally.
                for(int i =0;i< prefectureStrings.length;i++){
                    if(address.startsWith(prefectureStrings[i])){
                        address = address.replaceFirst(prefectureStrings[i],"");
                    }
                }
                addressEditText.setText(address);
                EditText postCodeEditText = (EditText) getView().findViewById(R.id.postCodeEditText);
                if (addr.getPostalCode() != null){
                    // Hyphens are removed, so "123-4567" becomes "1234567", which passes the
                    // digits-only check on save.
                    postCodeEditText.setText(addr.getPostalCode().replace("-",""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Clears any items the activity added and shows only the insert menu, whose save item is
     * handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // メニューを全削除
        menu.clear();
        // 今回作成したメニューを設定
        inflater.inflate(R.menu.menu_insert, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Validates in a fixed order and stops at the first failure with a dialog: name,
        // prefecture, address, postal code, location. Edits go straight to the save confirmation,
        // and new records first ask the server for similar entries.
        if (item.getItemId() == R.id.menu_save) {
            try{
                EditText jbNameEditText = (EditText) getView().findViewById(R.id.jbNameEditText);
                // 名称
                if(jbNameEditText.getText().length() == 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("名称を入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                }

                Spinner prefectureSpinner= (Spinner)getView().findViewById(R.id.prefectureSpinner);
                // 都道府県
                if(prefectureSpinner.getSelectedItemPosition() == 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("都道府県を選択してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                }
                EditText addressEditText = (EditText)getView().findViewById(R.id.addressEditText);
                // 住所
                if(addressEditText.getText().length() == 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("住所を入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                }
                // The postal code is optional. When present it must pass StringUtil.isNumber and
                // be at most seven characters long, so "1234567" passes and "12345678" is
                // rejected.
                EditText postCodeEditText = (EditText)getView().findViewById(R.id.postCodeEditText);
                // 郵便番号
                if(postCodeEditText.getText().length() != 0 &&
                        (!StringUtil.isNumber(postCodeEditText.getText().toString())
                                || postCodeEditText.getText().length() >= 8)){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("郵便番号は7桁の数字で入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                }
                // Both coordinates being 0 counts as no location; a single 0 passes this check.
                if(lastLatitude == 0 && lastLongitude == 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("地図で所在地を設定してください")
                            .setNeutralButton("OK", null)
                            .show();
                    return true;
                }
                // Edits skip the similarity search because the record already exists;
                // UpdateListener then sends the jbId.
                if(jbId != 0) {
                    // 更新
                    new AlertDialog.Builder(getActivity())
                            .setTitle("保存")
                            .setMessage("神社・お寺情報を保存します")
                            .setPositiveButton("はい", new UpdateListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                } else {
                    // 登録
                    final String jbName = jbNameEditText.getText().toString();
                    // The spinner position is zero-padded to two digits, the same format
                    // UpdateListener sends.
                    final String prefecture = String.format("%02d",prefectureSpinner.getSelectedItemPosition());
                    final String address = addressEditText.getText().toString();
                    // 登録時の類似検索は、処理に数秒掛かるため、非同期で行う
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        String result = "";
                        // Filled by parseJSON in the background; it stays null when the request or
                        // the read fails.
                        List similarList;

                        @Override
                        protected void onPreExecute() {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle("通信中");
                            progressDialog.setMessage("類似の神社をチェックしています・・・");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // The query string appends the name, the two-digit prefecture, the
                            // address and the kind, form-encoded as UTF-8 after the "?".
                            String url = "https://" + getText(R.string.serverUrl) + "/mapp/searchSimilarJSON.htm?";

                            try {
                                List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                                params2.add(new BasicNameValuePair("jbName", jbName));
                                params2.add(new BasicNameValuePair("prefecture", prefecture));
                                params2.add(new BasicNameValuePair("address", address));
                                params2.add(new BasicNameValuePair("jbKind", jbKind));
                                String param = URLEncodedUtils.format(params2,"UTF-8");
                                url += param;
                                URL website = new URL(url);
                                HttpURLConnection urlConnection = (HttpURLConnection) website.openConnection();
                                // The ClientName header is also sent by the save request.
                                urlConnection.setRequestProperty ( "ClientName","myojiAndroid");
                                InputStream in = urlConnection.getInputStream();
                                InputStreamReader inputStreamReader = new InputStreamReader(in);
                                StringBuilder builder = new StringBuilder();
                                // Reads the whole body in 1024-character chunks until read returns
                                // -1.
                                char[] buffer = new char[1024];
                                int readSize = -1;
                                while ((readSize = inputStreamReader.read(buffer)) > -1) {
                                    builder.append(buffer, 0, readSize);
                                }

                                result = builder.toString();
                                // JSON文字列から、Map型のリストに変換
                                similarList = parseJSON( result );
                            } catch (Exception e) {
                            }
                            // Any network or parse failure is swallowed, so onPostExecute sees a
                            // null or empty similarList and treats it as no matches.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void voids) {
                            try {
                                // 処理中ダイアログを閉じる
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // No matches goes straight to the same save confirmation used for
                                // edits.
                                if(similarList == null || similarList.isEmpty()) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("保存")
                                            .setMessage("神社・お寺情報を保存します")
                                            .setPositiveButton("はい", new UpdateListener())
                                            .setNegativeButton("キャンセル", null)
                                            .show();
                                    return;
                                }
                                // Lists the matches. Choosing one opens that record's detail page
                                // instead of saving, OK closes the list and asks to save, and
                                // cancel only closes.
                                final Dialog searchSimilarDialog = new Dialog(getActivity());
                                searchSimilarDialog.setContentView(R.layout.search_similar_dialog);
                                searchSimilarDialog.setTitle("似た神社が見つかりました");
                                // リスト設定
                                ListView listView = (ListView)searchSimilarDialog.findViewById(R.id.listView);
                                final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
                                //ListAdapterの追加
                                listView.setAdapter(new BaseAdapter() {
                                    // Inflates a new row on every call instead of reusing
                                    // convertView. Each row shows the name, prefecture name plus
                                    // address, a kind icon, and a picture at 60 times density or
                                    // the placeholder.
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        //リスト要素のレイアウトの呼び出し
                                        View view = layoutInflater.inflate(R.layout.search_result_list, null);
                                        // リストビューの値を設定する
                                        Map map = (Map) similarList.get(position);
                                        TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                                        TextView addressTextView = (TextView)view.findViewById(R.id.addressTextView);
                                        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                                        nameTextView.setText(map.get("jbName").toString());
                                        // The prefecture comes back as a two-digit string and is
                                        // parsed to index prefectureStrings, so "01" shows the
                                        // entry at index 1.
                                        addressTextView.setText(prefectureStrings[Integer.parseInt(map.get("prefecture").toString())] + map
                                                .get("address").toString());
                                        ImageView jbImageView = (ImageView)view.findViewById(R.id.jbImageView);
                                        // jbKind "1" gets the shrine icon; any other value gets
                                        // the temple icon.
                                        if(map.get("jbKind").equals("1")) {
                                            // 1:神社
                                            jbImageView.setImageResource(R.drawable.search_result_jinja);
                                        }else{
                                            // 2:お寺
                                            jbImageView.setImageResource(R.drawable.search_result_otera);
                                        }

                                        // 画像サイズを指定
                                        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                                        DisplayMetrics metrics = new DisplayMetrics();
                                        wm.getDefaultDisplay().getMetrics(metrics);
                                        float density = metrics.density;
                                        try {
                                            if (map.get("jbPicture") != null && map.get("jbPicture").toString().length() != 0) {
                                                RequestCreator creator = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" +
                                                        map.get("jbPicture").toString());
                                                creator.resize((int)(60*density),(int)(60*density)).centerInside().into(imageView);
                                            }else {
                                                // 写真が表示されていないときの画像
                                                imageView.setImageResource(R.drawable.no_photo_jinja);
                                            }
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                        return view;
                                    }
                                    @Override
                                    public Object getItem(int position) {
                                        return similarList.get(position);
                                    }
                                    @Override
                                    public int getCount() {
                                        return similarList.size();
                                    }
                                    @Override
                                    public long getItemId(int position) {
                                        return position;
                                    }
                                });

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // parseJSON stored jbId as an Integer; it is parsed back
                                        // through toString and passed to DetailFragment as its
                                        // argument.
                                        int jbId = Integer.parseInt(((Map)similarList.get(position)).get("jbId").toString());
                                        // フラグメントマネージャーのインスタンスを取得
                                        FragmentManager manager = getFragmentManager();
                                        // トランザクションを開始
                                        FragmentTransaction transaction = manager.beginTransaction();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("jbId", jbId);
                                        // JB詳細画面へ遷移
                                        DetailFragment detailFragment = new DetailFragment();
                                        detailFragment.setArguments(bundle);
                                        // The detail page replaces this form and the transaction
                                        // is added to the back stack, so back returns to the
                                        // unsaved form.
                                        transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                        transaction.addToBackStack(null);
                                        transaction.commit(); // トランザクションをコミット
                                        // ダイアログを閉じる
                                        searchSimilarDialog.dismiss();
                                    }
                                });
                                View cancelButton = searchSimilarDialog.findViewById(R.id.cancelButton);
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        searchSimilarDialog.dismiss();
                                    }
                                });
                                View okButton = searchSimilarDialog.findViewById(R.id.okButton);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // ダイアログを閉じる
                                        searchSimilarDialog.dismiss();
                                        // Continues with the ordinary save confirmation after the
                                        // user has seen the matches.
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("保存")
                                                .setMessage("神社・お寺情報を保存します")
                                                .setPositiveButton("はい", new UpdateListener())
                                                .setNegativeButton("キャンセル", null)
                                                .show();
                                    }
                                });
                                // ダイアログを画面に表示
                                searchSimilarDialog.show();
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    // Runs on the thread pool rather than the serial default executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Returns true even after a validation dialog, marking the item as handled. Only
                // an exception falls through to the superclass.
                return true;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Expects an object whose "list" array has elements with jbId, jbKind, prefecture, jbName,
     * jbNameKana, address, longitude, latitude and jbPicture. A JSONException stops parsing but
     * keeps what was already added: if the third element lacks jbPicture, the first two are
     * returned. Input that is not such an object yields an empty list.
     */
    public List<Map<String, Object>> parseJSON(String jsonString){
        List<Map<String, Object>> ret = new ArrayList<>();
        try{
            JSONObject inputDate = new JSONObject(jsonString);
            JSONArray jsonArray = inputDate.getJSONArray("list");

            for( int i = 0; i < jsonArray.length(); i++){
                Map<String, Object> dataMap= new HashMap<String, Object>();
                dataMap.put("jbId", jsonArray.getJSONObject(i).getInt("jbId"));
                dataMap.put("jbKind", jsonArray.getJSONObject(i).getString("jbKind"));
                dataMap.put("prefecture", jsonArray.getJSONObject(i).getString("prefecture"));
                dataMap.put("jbName", jsonArray.getJSONObject(i).getString("jbName"));
                dataMap.put("jbNameKana", jsonArray.getJSONObject(i).getString("jbNameKana"));
                dataMap.put("address", jsonArray.getJSONObject(i).getString("address"));
                dataMap.put("longitude", jsonArray.getJSONObject(i).getDouble("longitude"));
                dataMap.put("latitude", jsonArray.getJSONObject(i).getDouble("latitude"));
                dataMap.put("jbPicture", jsonArray.getJSONObject(i).getString("jbPicture"));
                ret.add(dataMap);
            }
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * Records the visibility hint in the static isVisible field shared by all instances.
     */
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        isVisible = visible;
    }
    /**
     * Returns true after showing a discard confirmation when an existing record is being edited,
     * any listed text field is non-empty, or a main photo is set. Otherwise it returns false
     * without a dialog. The crest name, autographTime and crest photo are not part of the test.
     */
    public boolean onBackPressed() {
        // 保存せずに登録画面に戻る前の確認
        boolean ret = false;
        EditText jbNameEditText = (EditText)getView().findViewById(R.id.jbNameEditText);
        EditText jbNameKanaEditText = (EditText)getView().findViewById(R.id.jbNameKanaEditText);
        EditText postCodeEditText = (EditText)getView().findViewById(R.id.postCodeEditText);
        EditText addressEditText = (EditText)getView().findViewById(R.id.addressEditText);
        EditText telEditText = (EditText)getView().findViewById(R.id.telEditText);
        EditText faxEditText = (EditText)getView().findViewById(R.id.faxEditText);
        EditText urlEditText = (EditText)getView().findViewById(R.id.urlEditText);
        EditText godsEditText = (EditText)getView().findViewById(R.id.godsEditText);
        EditText establishEditText = (EditText)getView().findViewById(R.id.establishEditText);
        EditText denominationEditText = (EditText)getView().findViewById(R.id.denominationEditText);
        EditText jbRankEditText = (EditText)getView().findViewById(R.id.jbRankEditText);
        EditText festDateEditText = (EditText)getView().findViewById(R.id.festDateEditText);
        EditText yuraiEditText = (EditText)getView().findViewById(R.id.yuraiEditText);
        EditText commentEditText = (EditText)getView().findViewById(R.id.commentEditText);
        if((jbId != 0) || jbNameEditText.getText().length() != 0 || jbNameKanaEditText.getText().length() != 0 || postCodeEditText.getText().length() != 0 ||
                addressEditText.getText().length() != 0 || telEditText.getText().length() != 0 || faxEditText.getText().length() != 0 || urlEditText
                .getText().length() != 0 || godsEditText.getText().length() != 0 || establishEditText.getText().length() != 0 || denominationEditText
                .getText().length() != 0 || jbRankEditText.getText().length() != 0 || festDateEditText.getText().length() != 0 || yuraiEditText.getText()
                .length() != 0 || commentEditText.getText().length() != 0 || bitmap != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("神社・お寺情報登録")
                    .setMessage("保存せず前の画面に戻ります。よろしいですか？")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK pops the back stack, leaving the form without saving; cancel
                            // keeps the form as it is.
                            getFragmentManager().popBackStack();
                        }
                    })
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // なにもしない
                        }
                    })
                    .show();
            ret = true;
        }
        return ret;
    }

    /**
     * Opens the picker for the main photo once the read permission for this level
     * (READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE below) is granted. Otherwise it shows
     * the settings dialog or requests the permission under REQUEST_CODE, and the grant handler for
     * that code starts the camera, not the picker.
     */
    private View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String permission = "android.permission.READ_EXTERNAL_STORAGE";
            if(android.os.Build.VERSION.SDK_INT >= 33) {
                permission = "android.permission.READ_MEDIA_IMAGES";
            }
            if(ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED){
                // 以前に拒否されている場合は設定画面へ誘導する
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ストレージへのアクセスを許可してください")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else {
                    // permissionの許可がない場合はpermissionを要求する
                    requestPermissions(new String[]{permission}, REQUEST_CODE);
                }
                return;
            }else{
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                getActivity().startActivityForResult(intent, REQUEST_CODE);
            }
        }
    };
    /**
     * Same as imageListener but for the crest, returning under request code 10.
     */
    private View.OnClickListener kamonImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String permission = "android.permission.READ_EXTERNAL_STORAGE";
            if(android.os.Build.VERSION.SDK_INT >= 33) {
                permission = "android.permission.READ_MEDIA_IMAGES";
            }
            if(ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED){
                // 以前に拒否されている場合は設定画面へ誘導する
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ストレージへのアクセスを許可してください")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else {
                    // permissionの許可がない場合はpermissionを要求する
                    requestPermissions(new String[]{permission}, REQUEST_CODE);
                }
                return;
            }else{
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                getActivity().startActivityForResult(intent, 10);
            }
        }
    };
    /**
     * Positive-button handler for every save confirmation. On BUTTON_POSITIVE it builds and runs a
     * task that posts the whole form as multipart data and reports the server's answer.
     */
    public class UpdateListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    String result = "";
                    // These lookups run when the task object is created inside the click handler
                    // on the UI thread, so getView must still return the form at that point.
                    EditText jbNameEditText = (EditText)getView().findViewById(R.id.jbNameEditText);
                    EditText jbNameKanaEditText = (EditText)getView().findViewById(R.id.jbNameKanaEditText);
                    Spinner prefectureSpinner= (Spinner)getView().findViewById(R.id.prefectureSpinner);
                    EditText postCodeEditText = (EditText)getView().findViewById(R.id.postCodeEditText);
                    EditText addressEditText = (EditText)getView().findViewById(R.id.addressEditText);
                    EditText telEditText = (EditText)getView().findViewById(R.id.telEditText);
                    EditText faxEditText = (EditText)getView().findViewById(R.id.faxEditText);
                    EditText urlEditText = (EditText)getView().findViewById(R.id.urlEditText);
                    EditText godsEditText = (EditText)getView().findViewById(R.id.godsEditText);
                    EditText establishEditText = (EditText)getView().findViewById(R.id.establishEditText);
                    EditText denominationEditText = (EditText)getView().findViewById(R.id.denominationEditText);
                    EditText jbRankEditText = (EditText)getView().findViewById(R.id.jbRankEditText);
                    EditText festDateEditText = (EditText)getView().findViewById(R.id.festDateEditText);
                    EditText yuraiEditText = (EditText)getView().findViewById(R.id.yuraiEditText);
                    EditText commentEditText = (EditText)getView().findViewById(R.id.commentEditText);
                    EditText kamonNameEditText = (EditText)getView().findViewById(R.id.kamonNameEditText);
                    EditText autographTimeEditText = (EditText)getView().findViewById(R.id.autographTimeEditText);
                    String jbName;
                    String jbNameKana;
                    String prefecture;
                    String postCode;
                    String address;
                    String tel;
                    String fax;
                    String url;
                    String gods;
                    String establish;
                    String denomination;
                    String jbRank;
                    String festDate;
                    String yurai;
                    String comment;
                    String kamonName;
                    String autographTime;
                    @Override
                    protected void onPreExecute() {
                        // Every text value is copied into a string here, on the UI thread, before
                        // doInBackground starts.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("データ取得中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        jbName = jbNameEditText.getText().toString();
                        jbNameKana = jbNameKanaEditText.getText().toString();
                        prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
                        postCode = postCodeEditText.getText().toString();
                        address = addressEditText.getText().toString();
                        tel = telEditText.getText().toString();
                        fax = faxEditText.getText().toString();
                        url = urlEditText.getText().toString();
                        gods = godsEditText.getText().toString();
                        establish = establishEditText.getText().toString();
                        denomination = denominationEditText.getText().toString();
                        jbRank = jbRankEditText.getText().toString();
                        festDate = festDateEditText.getText().toString();
                        yurai = yuraiEditText.getText().toString();
                        comment = commentEditText.getText().toString();
                        kamonName = kamonNameEditText.getText().toString();
                        autographTime = autographTimeEditText.getText().toString();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The endpoint is the scheme resource, then the server resource, then
                            // the insert path; the same endpoint serves new records and edits.
                            String jsonUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() +"/mapp/insertJinjaBukkaku.htm";
                            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                            // jbId is sent only for edits; new records post without it.
                            if (jbId != 0) {
                                builder.addFormDataPart("jbId", Integer.toString(jbId));
                            }
                            builder.addFormDataPart("jbKind", jbKind);
                            builder.addFormDataPart("jbName", jbName);
                            builder.addFormDataPart("jbNameKana", jbNameKana);
                            builder.addFormDataPart("prefecture", prefecture);
                            builder.addFormDataPart("postCode", postCode);
                            builder.addFormDataPart("address", address);
                            builder.addFormDataPart("tel", tel);
                            builder.addFormDataPart("fax", fax);
                            builder.addFormDataPart("url", url);
                            builder.addFormDataPart("gods", gods);
                            builder.addFormDataPart("establish", establish);
                            builder.addFormDataPart("denomination", denomination);
                            builder.addFormDataPart("jbRank", jbRank);
                            builder.addFormDataPart("festDate", festDate);
                            builder.addFormDataPart("yurai", yurai);
                            builder.addFormDataPart("comment", comment);
                            builder.addFormDataPart("autographTime", autographTime);
                            // Edits send the coordinates from jbMap, which geocoding and map
                            // picking update alongside lastLatitude/lastLongitude whenever it is
                            // non-empty. New records send lastLatitude/lastLongitude only when
                            // both are non-zero.
                            if (jbId != 0 ) {
                                // 変更の場合、経度緯度は変更しない
                                builder.addFormDataPart("latitude", jbMap.get("latitude").toString());
                                builder.addFormDataPart("longitude", jbMap.get("longitude").toString());
                            }else if(lastLatitude == 0 || lastLongitude == 0) {
                                // 経度・緯度を保持していない場合なにもしない
                            }else {
                                builder.addFormDataPart("latitude", Double.toString(lastLatitude));
                                builder.addFormDataPart("longitude", Double.toString(lastLongitude));
                            }
                            builder.addFormDataPart("denomination" , "");
                            // These fields are not on the form. Edits carry them over from jbMap,
                            // and new records send empty strings.
                            builder.addFormDataPart("oldCountryName", jbMap == null || jbMap.get("oldCountryName") == null ? "" : jbMap.get("oldCountryName").toString());
                            builder.addFormDataPart("oldAreaName", jbMap == null || jbMap.get("oldAreaName") == null ? "" : jbMap.get("oldAreaName").toString());
                            builder.addFormDataPart("access", jbMap == null || jbMap.get("access") == null ? "" : jbMap.get("access").toString());
                            // "0" unless a catalog crest is currently chosen.
                            builder.addFormDataPart("kamonId", kamonId);
                            builder.addFormDataPart("kamonName", kamonName);
                            // The stored crest image name is resent only when no new crest photo
                            // is attached, so a new photo replaces it.
                            if(jbMap != null && bitmapKamon == null  && jbMap.get("kamonImage") != null && jbMap.get("kamonImage").toString().length() != 0) {
                                builder.addFormDataPart("kamonImage", jbMap.get("kamonImage").toString());
                            }
                            // Scales the photo to 640 wide with integer arithmetic (853 tall for a
                            // 3000 by 4000 source) and compresses it as JPEG at quality 60. The
                            // bytes go into a temp file in the app's files directory, which OkHttp
                            // streams as inputFile1.
                            if (bitmap != null) {
                                // リサイズ
                                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, 640, (int) (bitmap.getHeight() * 640 / bitmap.getWidth()), false);

                                // 一時ファイルを作成
                                File file = File.createTempFile("temp", ".jpg", getActivity().getFilesDir());
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                bitmap2.compress(Bitmap.CompressFormat.JPEG, 60, out);

                                //ファイルにBitmap情報を書き込み
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(out.toByteArray(), 0, out.toByteArray().length);
                                builder.addFormDataPart("inputFile1", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                            }
                            // The crest is scaled to 200 wide with the same arithmetic, so 1000 by
                            // 800 becomes 200 by 160, and it is uploaded as inputFileKamon.
                            if (bitmapKamon != null) {
                                // リサイズ
                                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmapKamon, 200, (int) (bitmapKamon.getHeight() * 200 / bitmapKamon.getWidth()), false);

                                // 一時ファイルを作成
                                File file = File.createTempFile("tempKamon", ".jpg", getActivity().getFilesDir());
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                bitmap2.compress(Bitmap.CompressFormat.JPEG, 60, out);

                                //ファイルにBitmap情報を書き込み
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(out.toByteArray(), 0, out.toByteArray().length);
                                builder.addFormDataPart("inputFileKamon", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                            }
                            // お墨付きに関連付けありの場合に送信
                            builder.addFormDataPart("mainJbId", Integer.toString(mainJbId));
                            // Account values come from the app's private shared preferences under
                            // keys taken from string resources; empty strings are sent when
                            // nothing is stored. mainJbId is added just before, 0 when unlinked.
                            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                            builder.addFormDataPart("email", prefs.getString(getText(R.string.email).toString(), ""));
                            builder.addFormDataPart("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), ""));
                            builder.addFormDataPart("appName", "御朱印帳Android");

                            RequestBody requestBody = builder.build();

                            // The ClientName header matches the one used by the similarity search.
                            Request request = new Request.Builder()
                                    .header("ClientName","myojiAndroid")
                                    .url(jsonUrl)
                                    .post(requestBody)
                                    .build();
                            OkHttpClient okHttpClient = new OkHttpClient();
                            // execute blocks this background thread until the server answers.
                            Response response = okHttpClient.newCall(request).execute();

                            // CallBack処理
                            if (response.isSuccessful()) {
                                // A successful response's body becomes result. A non-2xx status
                                // throws, the outer catch prints it, and result stays "", which
                                // onPostExecute reports as a failure.
                                try {
                                    result = response.body().string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                throw new IOException("Unexpected code " + response);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void voids) {
                        try {
                            // 処理中ダイアログを閉じる
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Compares the whole body to exact JSON texts. The photo-count,
                            // kind/name and address rejections each show their own message and
                            // leave the form on OK. Any other non-empty body except the plain fail
                            // result counts as saved.
                            if(result != null && result.length() != 0 && result.equals("{\"result\":\"photoCountOver\"}")) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("写真が規定の枚数を超過しているため、保存できませんでした。写真を削除してから再度保存してください。")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            }else
                            if(result != null && result.length() != 0 && result.equals("{\"result\":\"failJbName\"}")) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("保存できませんでした。神社とお寺の区分をご確認ください。")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            }else
                            if(result != null && result.length() != 0 && result.equals("{\"result\":\"addressIncorrect\"}")) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("保存できませんでした。住所が正しいかご確認ください。")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            }else
                            if(result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("保存しました。情報ありがとうございます。情報公開まで時間がかかる場合がございます。")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            }else{
                                // Only this generic failure has no OK listener, so the user stays
                                // on the form and can try again.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("保存できませんでした")
                                        .setNeutralButton("OK", null)
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Runs on the thread pool, like the other tasks in this class.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
    /**
     * Pops the back stack when the neutral OK is pressed, leaving the form after the server has
     * answered; other buttons do nothing.
     */
    public class SavedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    getFragmentManager();
                    getFragmentManager().popBackStack();
                    break;
                default:
                    // なにもしない
            }
        }
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Resolves a content URI to a file path through the DATA column of its first row. Any failure,
     * such as a null cursor, no row or a missing column, returns "", and the callers then fail
     * inside their own catch when opening that path.
     */
    public static String getPath(Context context, Uri uri) {
        try {
            String[] columns = new String[]{MediaStore.Images.Media.DATA};
            String path = null;
            Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
            cursor.moveToFirst();
            path = cursor.getString(0);
            cursor.close();
            return path;
        }catch(Exception e){
            return "";
        }
    }
    /**
     * Returns the path of a "jinja" folder on external storage, creating it when needed, or ""
     * when storage or the folder is not writable.
     */
    private String getDirPath(){
        String dirPath = "";
        File extDir = null;
        File dir = Environment.getExternalStorageDirectory();
        if(dir.canWrite()){
            extDir = new File(dir.getPath() + "/jinja");
        }
        if(extDir != null){
            if(!extDir.exists()){
                extDir.mkdirs();
            }
            if(extDir.canWrite()){
                dirPath = extDir.getPath();
            }
        }
        return dirPath;
    }
    /**
     * Inserts a new image row into external MediaStore with a timestamped title and file name,
     * JPEG type, the intended DATA path, orientation 0 and the capture time, and returns its
     * content URI for the camera to write into.
     */
    private Uri getPhotoUri(){
        long date = System.currentTimeMillis();
        Date mDate = new Date(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String title = simpleDateFormat.format(mDate);
        String jpg = ".jpg";
        String dirPath = getDirPath();
        // When getDirPath returns "", this path becomes "/" plus the file name.
        String filePath = dirPath + "/" + title + jpg;
        // 保存先きを指定
        String fileName = title + jpg;
        File cameraFile = new File(filePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE,title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME,fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
        values.put(MediaStore.Images.Media.DATA,filePath);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.DATE_TAKEN,date);
        // SIZE is set only when a file already exists at that path, for example from an earlier
        // capture within the same second.
        if(cameraFile.exists()) {
            values.put(MediaStore.Images.Media.SIZE, cameraFile.length());
        }
        return getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    /**
     * Runs after every getMapAsync, so it clears the map and redraws. Coordinates come from jbMap
     * whenever it is non-null and otherwise from lastLatitude/lastLongitude. If either is 0, the
     * camera shows a wide view centred on (37, 138.5) at zoom 3 with no marker. Otherwise one
     * shrine marker is placed and the camera zooms to 15 on it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mGoogleMap = googleMap;
        MapsInitializer.initialize(getActivity());
        mGoogleMap.clear();
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        double lat = 0, lng = 0;
        // A non-null jbMap must hold latitude and longitude here, since both are parsed from their
        // toString.
        if(jbMap != null) {
            lat = Double.parseDouble(jbMap.get("latitude").toString());
            lng = Double.parseDouble(jbMap.get("longitude").toString());
        }else{
            lat = lastLatitude;
            lng = lastLongitude;
        }
        if(lat == 0 || lng == 0) {
            // 経度・緯度を保持していない場合デフォルトの呈示
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37, 138.5), 3));
            return;
        }
        // マーカーを生成
        final MarkerOptions marker = new MarkerOptions();
        //マーカーの位置を緯度経度で設定
        marker.position(new LatLng(lat, lng));
        // 神社
        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja));
        // Only one marker exists at a time, because clear above removes the previous pin.
        mGoogleMap.addMarker(marker);
        builder.include(marker.getPosition());

        // カメラを移動する
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
    }
    /**
     * Asks whether to open the other app's store page. Yes sends an ACTION_VIEW intent with a
     * market: URI, and no only closes the dialog.
     */
    private void confirmMarketOtera() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // タイトル
        builder.setTitle(R.string.otera_not_installed);
        // メッセージ
        builder.setMessage(R.string.otera_confirm_goto_market);
        // YES
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // マーケットのアプリページを指定
                    Uri uri = Uri.parse("market://details?id=net.valmetro.otera");
                    // アプリを開くためのIntent発行
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // マーケットを起動
                    startActivity(i);
                }
            });
        // NO
        builder.setNegativeButton(R.string.no, null);
        // 表示
        builder.create().show();
    }
}
