/*
 * Lists the omamori images the user has created and copies a tapped one into the device's shared
 * photo storage. onCreate obtains SqliteUserData, and onCreateView reads the history rows from it
 * into omamoriHistory. The inline adapter then reads that list by position for each row's date,
 * name and thumbnail. The thumbnail and the copy both read the same file, named by the row's
 * imageName, from the app's private files directory. A tap first checks the storage write
 * permission before API 29, then asks for confirmation and calls saveImage, which writes through a
 * file path before API 29 and through MediaStore from API 29.
 */
package net.valmetro.goshuin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 作成した御守の履歴を表示
 */
public class OmamoriHistoryFragment extends Fragment {


    private OnFragmentInteractionListener mListener;

    SqliteUserData sqliteUserData;
    private ProgressDialog progressDialog;

    /**
     * Request code handed to requestPermissions when asking for WRITE_EXTERNAL_STORAGE.
     */
    static final int REQUEST_CODE = 1;

    /**
     * リストに表示する項目の一時格納リスト
     */
    List<Map<String, Object>> omamoriHistory = new ArrayList<>();

    /**
     * Return codes of sdcardWriteReady: SAVE_TO_SD when external storage is mounted writable,
     * SAVE_TO_LOCAL otherwise.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;

    /**
     * ListView
     */
    ListView listView;

    // メディアスキャン完了時のログ出力
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Called once the scanner has indexed a file passed to scanFile in saveImage; it only
            // logs the path.
            Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
        }
    };

    public OmamoriHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Fetched here so the helper is ready before onCreateView reads the history from it.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // menuをonCreateOptionsMenu()でセットする、という設定
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.omamori_history, container, false);

        // 画面の密度を取得
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Pixels per density-independent pixel, used to size thumbnails; at a density of 2.0 the
        // 84 dp thumbnail becomes 168 by 168 pixels.
        float scale = metrics.density;

        // 御守履歴を一覧にする
        omamoriHistory = sqliteUserData.getOmamoriHistory();
        listView = (ListView) view.findViewById(R.id.list);

        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BaseAdapter sai = new BaseAdapter() {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View v = layoutInflater.inflate(R.layout.omamori_history_list, null);

                try {
                    TextView textview = (TextView) v.findViewById(R.id.textView);
                    // createdDate is stored in seconds and Date expects milliseconds, hence the
                    // factor 1000; a stored 60 becomes 60000 ms.
                    Date data_date = new Date(Long.parseLong(omamoriHistory.get(i).get("createdDate").toString()) * 1000L);
                    textview.setText("作成日時：" + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(data_date) + "\n名前：" + omamoriHistory.get(i).get("namae").toString());

                    ImageView images = (ImageView) v.findViewById(R.id.imageView);
                    // imageName names a file in the app's internal files directory, the same one
                    // openFileInput reads in saveImage.
                    File file = new File(getActivity().getFilesDir(), omamoriHistory.get(i).get("imageName").toString());
                    // When the file is missing, the ImageView keeps what the row layout defines.
                    // Any exception for a row, such as a missing key or a non-numeric date, is
                    // caught so the row is still returned.
                    if (file.exists()) {
                        // Picasso loads the image off the main thread, and centerInside fits it
                        // inside the square without cropping.
                        Picasso.get().load(file)
                                .resize((int) (84 * scale), (int) (84 * scale)).centerInside().into(images);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return v;
            }

            @Override
            public Object getItem(int i) {
                return omamoriHistory.get(i);
            }

            @Override
            public int getCount() {
                return omamoriHistory.size();
            }

            @Override
            public long getItemId(int i) {
                // The row position doubles as the id.
                return i;
            }
        };
        listView.setAdapter(sai);

        // 選んだ画像をアルバムへコピーする
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                // Before API 29, writing to the shared folder needs WRITE_EXTERNAL_STORAGE; from
                // API 29 saveImage writes through MediaStore and this check is skipped.
                if(Build.VERSION.SDK_INT <29) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When the system says a rationale should be shown, the user is offered
                        // this app's details page in system settings instead of being asked again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("ストレージへのアクセスを許可してください")
                                    .setNegativeButton("キャンセル", null)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            startActivity(intent);
                                        }
                                    }).show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                        }
                        // Without the permission this tap ends here; the copy dialog appears only
                        // on a tap made once the permission is granted.
                        return;
                    }
                }
                // Captured as final so the dialog's click listener can read the selected row
                // later.
                final Map<String, Object> selectedGoshuinLog = omamoriHistory.get(pos);
                new AlertDialog.Builder(getActivity())
                        .setTitle("画像をコピー")
                        .setMessage("アルバムに画像をコピーすると、待ち受け画面などで画像が利用できるようになります")
                        .setNegativeButton("キャンセル", null)
                        .setPositiveButton("画像をコピー", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 外部ストレージへ保存
                                if (saveImage(selectedGoshuinLog.get("imageName").toString())) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("フォトアルバムへ保存しました")
                                            .setPositiveButton("OK", null)
                                            .show();
                                } else {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("お知らせ")
                                            .setMessage("画像を保存できませんでした")
                                            .setPositiveButton("OK", null).show();
                                }
                            }
                        })
                        .show();
            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().getActionBar().setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_tile));

        // google analytics
        try {
            if (!isAdded()) {
                return;
            }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("御守履歴");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 親Activityに実装させるメソッド
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * 御守画像をフォトアルバムに保存
     */
    private boolean saveImage(String fileName) {
        // Checks that external storage is mounted writable before either write path runs.
        if (sdcardWriteReady() == SAVE_TO_SD) {
            // sd/jinjaへコピーする準備
            if (Build.VERSION.SDK_INT < 29) {
                // Images go to a "jinja" folder at the root of external storage, created on first
                // use.
                File sdDir = new File(Environment.getExternalStorageDirectory().getPath() + "/jinja/");
                if (!sdDir.exists()) {
                    sdDir.mkdir();
                }

                String outFilePath = sdDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                File outFile = new File(outFilePath);
                // The name is the current time in milliseconds; if a file of that name already
                // exists, a new time is taken until the name is free.
                while (outFile.exists()) {
                    outFilePath = sdDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                    outFile = new File(outFilePath);
                }
                try {
                    FileOutputStream outputStream = null;
                    outputStream = new FileOutputStream(outFile);
                    // decodeStream returns null for a file it cannot decode, and the exception
                    // that then follows in compress lands in the catch and yields false.
                    Bitmap bitmap = BitmapFactory.decodeStream(getActivity().openFileInput(fileName), null, null);
                    // Re-encoded as JPEG at quality 70 whatever the source format.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                    outputStream.flush();
                    outputStream.close();

                    String[] paths = {outFilePath};
                    String[] mimeTypes = {"image/jpeg"};
                    // Asks the media scanner to index the new file so gallery apps list it without
                    // waiting for a rescan.
                    MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else{
                ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
                ContentValues values = new ContentValues();
                String nowDate = System.currentTimeMillis() + ".jpg";
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, nowDate);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are
                // being written.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                // Targets the images collection on the primary external volume.
                Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri uri = resolver.insert(collection, values);
                // insert can return null, which is reported as a failure. A failed write removes
                // the pending entry and is reported as a failure too.
                if (uri == null) {
                    return false;
                }
                // try-with-resources closes the stream before the pending flag is cleared, so the
                // entry is published only once its bytes are complete; this path encodes at JPEG
                // quality 80.
                try (OutputStream outputStream = getActivity().getContentResolver().openOutputStream(uri)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(getActivity().openFileInput(fileName), null, null);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    resolver.delete(uri, null, null);
                    return false;
                }
                // コピー完了後の、pendingフラグを解除
                values.clear();
                // The earlier values are cleared first so only IS_PENDING is updated; setting it
                // to 0 makes the image visible to gallery apps.
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
        } else if (sdcardWriteReady() == 1) {
            // Shown when external storage is not mounted writable; nothing is written in that
            // case.
            Toast.makeText(getActivity(), "外部ストレージが利用できないため、保存できませんでした。", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * 外部ストレージがマウントされているかを返す
     */
    private int sdcardWriteReady() {
        // Any state other than MEDIA_MOUNTED, including read-only mounts and removed media, maps
        // to SAVE_TO_LOCAL.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return SAVE_TO_SD;
        }
        return SAVE_TO_LOCAL;
    }

}
