/*
 * Shows one shrine or temple, loaded off the main thread. onCreateView shows a progress dialog and
 * starts a thread whose run() stores the body in response and signals handler. The handler parses
 * it into jbMap, fills the views, places a map marker and records the visit in SqliteUserData.
 * jbMap stays null until a load succeeds, and the button listeners ignore taps until then.
 * Favourite changes go to the server and are then mirrored in jbMap's "favorite" value. The
 * MapView receives the fragment's lifecycle calls.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 神社・お寺詳細
 * One shrine or temple from /mapp/jinjaBukkakuDetailJSON.htm, with its position on a map. Each
 * load is written to the browsing history that HistoryFragment lists. The buttons add a goshuin, a visit record or a video for the
 * place, open its record for editing, and add it to or remove it from the favourites.
 */
public class DetailFragment extends Fragment implements Runnable {
    /**
     * Argument keys; the edit screens opened from here get jbId under the same key.
     */
    private static final String ARG_PARAM1 = "jbId";
    private static final String ARG_PARAM2 = "from";

    private int jbId;
    /** "rank" when opened from a ranking; sent to the server as is. */
    private String from = "";

    /**
     * Cancelable only with Back: cancelling dismisses it, and the load goes on.
     */
    private ProgressDialog progressDialog;
    /**
     * Must receive onCreate, onResume, onPause and onDestroy from the fragment, which the
     * overrides below forward.
     */
    private MapView mapView;
    /**
     * Written by the worker thread in run() and read in handleMessage; null when the request
     * failed.
     */
    String response;
    /** Every key of the detail JSON as a string; also the record JbEditFragment edits. */
    HashMap<String, Object> jbMap;

    /**
     * Index is the prefecture code: 1 is 北海道, 13 is 東京都, 47 is 沖縄県; indexes 0 and 48 are empty.
     */
    List<String> prefectureKanji = Arrays.asList("",
            "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県",
            "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県",
            "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "");

    /** Keys shown in the information text, with their labels; empty values are left out. */
    private static final String[][] INFO = {
            {"jbNameKana", "よみがな"}, {"gods", "御祭神・御本尊"}, {"denomination", "宗派"}, {"jbRank", "社格"},
            {"establish", "創建"}, {"festDate", "例祭日"}, {"yurai", "由緒"}, {"autographTime", "御朱印受付時間"},
            {"postCode", "郵便番号"}, {"tel", "電話番号"}, {"fax", "FAX"}, {"url", "URL"}, {"access", "アクセス"},
            {"kamonName", "紋"}, {"comment", "備考"}};

    public DetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing argument leaves jbId 0.
            jbId = getArguments().getInt(ARG_PARAM1);
            from = getArguments().getString(ARG_PARAM2, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detail, container, false);
        v.findViewById(R.id.favoriteButton).setOnClickListener(favoriteListener);
        // The three add buttons and the edit button share one listener, which tells them apart by
        // view id.
        v.findViewById(R.id.autographButton).setOnClickListener(editListener);
        v.findViewById(R.id.visitHistoryButton).setOnClickListener(editListener);
        v.findViewById(R.id.videoButton).setOnClickListener(editListener);
        v.findViewById(R.id.editButton).setOnClickListener(editListener);
        mapView = (MapView) v.findViewById(R.id.mapView);
        // Passes the saved state so the map can restore itself.
        mapView.onCreate(savedInstanceState);

        //ロード画面表示
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        //ウェブアクセス
        new Thread(this).start();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            if (!isAdded()) return;
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("神社・お寺詳細");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Runs on the thread started in onCreateView; the result goes through the field, and the
        // handler does the UI work.
        response = doGet();
        // The message's what value is not examined.
        handler.sendEmptyMessage(0);
    }

    public String doGet() {
        try {
            // The URL ends in "?", so the encoded params follow directly, e.g.
            // "...?jbId=12&from=rank&email=...&hashedPassword=...".
            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/jinjaBukkakuDetailJSON.htm?";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("jbId", Integer.toString(jbId)));
            params.add(new BasicNameValuePair("from", from));
            // With the login the answer tells whether the place is a favourite.
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            // Values are UTF-8 URL-encoded and joined with "&"; an empty value is sent as "key=".
            url += URLEncodedUtils.format(params, "UTF-8");

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");
            InputStreamReader in = new InputStreamReader(con.getInputStream());
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            while ((len = in.read(buf)) >= 0) {
                sb.append(buf, 0, len);
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives null, which the handler shows as not found.
            return null;
        }
    }

    /**
     * Every key of the object, with its value as a string.
     */
    public HashMap<String, Object> parseJSON(String jsonStr) {
        // Every value is stored through toString, so numbers, nested objects and JSON null all
        // become strings, a JSON null being "null".
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.get(key).toString());
            }
        } catch (JSONException e) {
            // Invalid JSON yields an empty or partly filled map; without jbName the handler treats
            // it as not found.
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Bound to the looper of the thread that builds the fragment, so handleMessage runs there and
     * not on the network thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                HashMap<String, Object> map = null;
                // A plain "fail" body is treated like a failed request.
                if (response != null && response.length() != 0 && !response.equals("fail")) {
                    map = parseJSON(response);
                }
                // No jbName means nothing was found; the dialog's OK button leaves the screen.
                if (map == null || map.get("jbName") == null) {
                    new AlertDialog.Builder(getActivity()).setTitle("神社・お寺詳細")
                            .setMessage("神社・お寺の情報が見つかりませんでした")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getFragmentManager().popBackStack();
                                }
                            })
                            .show();
                    return;
                }
                // Set only after a successful load, so the buttons start working from here.
                jbMap = map;
                String jbName = jbMap.get("jbName").toString();
                String jbKind = jbMap.get("jbKind").toString();
                String prefecture = jbMap.get("prefecture").toString();
                String address = jbMap.get("address").toString();
                String jbPicture = jbMap.get("jbPicture").toString();
                getActivity().getActionBar().setTitle(jbName);

                View v = getView();
                ((TextView) v.findViewById(R.id.nameTextView)).setText(jbName);
                ((TextView) v.findViewById(R.id.addressTextView)).setText(prefectureKanji.get(Integer.parseInt(prefecture)) + address);
                ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                if (jbPicture.length() != 0) {
                    // Server photo scaled to fit inside the view; without a photo a placeholder is
                    // chosen by jbKind.
                    Picasso.get().load(getText(R.string.https).toString() + getText(R.string.serverUrl) + "/uploadImages/" + jbPicture).fit().centerInside().into(imageView);
                } else {
                    // jbKind "2" gets the otera placeholder, every other value the jinja one.
                    imageView.setImageResource(jbKind.equals("2") ? R.drawable.no_photo_otera : R.drawable.no_photo_jinja);
                }
                StringBuilder info = new StringBuilder();
                // Lines follow INFO's order, e.g. with only jbNameKana and tel set: "よみがな: …" then
                // "電話番号: …".
                for (String[] item : INFO) {
                    if (jbMap.get(item[0]) != null && jbMap.get(item[0]).toString().length() != 0) {
                        info.append(item[1]).append(": ").append(jbMap.get(item[0]).toString()).append("\n");
                    }
                }
                ((TextView) v.findViewById(R.id.infoTextView)).setText(info.toString().trim());
                // The label follows the favorite value the server sent with the detail.
                setFavoriteButton();

                // 地図: the place's position
                final double longitude = Double.parseDouble(jbMap.get("longitude").toString());
                final double latitude = Double.parseDouble(jbMap.get("latitude").toString());
                final String title = jbName;
                ((MapView) v.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // LatLng takes latitude first, the reverse of the order the two values
                        // were read above.
                        LatLng position = new LatLng(latitude, longitude);
                        googleMap.addMarker(new MarkerOptions().position(position).title(title));
                        // Zoom level 15 centred on the marker.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
                    }
                });

                // 閲覧履歴 (historyDate in seconds, as HistoryFragment reads it)
                SqliteUserData sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
                // Seconds since the epoch, not milliseconds.
                long historyDate = System.currentTimeMillis() / 1000;
                // One history row per jbId: a repeat visit only updates its data and date.
                if (sqliteUserData.hasHistory(jbId)) {
                    sqliteUserData.updateHistory(jbId, jbName, prefecture, address, longitude, latitude, jbKind, jbPicture, historyDate);
                } else {
                    sqliteUserData.insertHistory(jbId, jbName, prefecture, address, longitude, latitude, jbKind, jbPicture, historyDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    void setFavoriteButton() {
        Button favoriteButton = (Button) getView().findViewById(R.id.favoriteButton);
        // Only "1" means a favourite; any other value or no value shows the add label.
        favoriteButton.setText("1".equals(jbMap.get("favorite")) ? "お気に入りから削除" : "お気に入りに追加");
    }

    /**
     * True when logged in; otherwise offers the login and the registration.
     */
    boolean isLogin() {
        // Logged in means both the stored email and the stored hashed password are non-empty.
        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        if (prefs.getString(getText(R.string.email).toString(), "").length() != 0
                && prefs.getString(getText(R.string.hashedPassword).toString(), "").length() != 0) {
            return true;
        }
        // Both route buttons share NoLoginListener, which tells them apart by which button was
        // pressed.
        new AlertDialog.Builder(getActivity())
                .setTitle("ログインされていません")
                .setMessage("この機能のご利用には基本情報設定が必要です。\n設定済みの方は「ログイン画面」からログインをお願いします。未設定の方は「基本情報設定」から登録をお願いします。")
                .setPositiveButton("ログイン画面", new NoLoginListener())
                .setNeutralButton("基本情報設定", new NoLoginListener())
                .setNegativeButton("キャンセル", null)
                .show();
        return false;
    }

    /**
     * Opens, for this place, a new goshuin, visit record or video, or the edit of its record.
     */
    View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored before a load succeeds; when logged out, isLogin shows its dialog and
            // nothing opens.
            if (jbMap == null || !isLogin()) return;
            Bundle bundle = new Bundle();
            bundle.putInt("jbId", jbId);
            Fragment fragment;
            // The edit screen gets the whole jbMap; the others get only jbId and jbName.
            if (v.getId() == R.id.editButton) {
                bundle.putSerializable("jbMap", jbMap);
                fragment = new JbEditFragment();
            } else {
                bundle.putString("jbName", jbMap.get("jbName").toString());
                if (v.getId() == R.id.autographButton) {
                    fragment = new AutographEditFragment();
                } else if (v.getId() == R.id.visitHistoryButton) {
                    fragment = new VisitHistoryEditFragment();
                } else {
                    // Any other view using this listener opens the video form; videoButton is the
                    // only other one.
                    fragment = new VideoEditFragment();
                }
            }
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // replace with addToBackStack: Back returns here with a new view, so onCreateView
            // fetches the detail and records the visit again.
            fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    /**
     * Adds the place to the favourites FavoriteFragment lists, or removes it (premium).
     */
    View.OnClickListener favoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (jbMap == null || !isLogin()) return;
            // Favourites need premium; "0" offers JoinPremiumFragment instead of sending anything.
            if (((TemplateActivity) getActivity()).isPremium.equals("0")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お気に入り神社・お寺")
                        .setMessage("この機能は、プレミアム・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                        .setNeutralButton("登録", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                JoinPremiumFragment fragment = new JoinPremiumFragment();
                                fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
                return;
            }
            // "1" asks the server to remove the favourite, "0" to add it.
            final String flgDel = "1".equals(jbMap.get("favorite")) ? "1" : "0";
            new AsyncTask<Void, Void, Void>() {
                // Stays "" on any failure, which onPostExecute reports as an error.
                String result = "";

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String serverUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertFavorite.htm";
                        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        builder.addFormDataPart("jbId", Integer.toString(jbId));
                        builder.addFormDataPart("flgDel", flgDel);
                        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                        builder.addFormDataPart("email", prefs.getString(getText(R.string.email).toString(), ""));
                        builder.addFormDataPart("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), ""));
                        Request request = new Request.Builder().header("ClientName", "myojiAndroid").url(serverUrl).post(builder.build()).build();
                        Response response = new OkHttpClient().newCall(request).execute();
                        // A non-2xx answer is thrown into the catch below, leaving result "".
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response);
                        }
                        result = response.body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void params) {
                    try {
                        // Same success rule as the other forms: any non-empty body other than
                        // {"result":"fail"}.
                        if (result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")) {
                            // The state is flipped locally instead of reloading: after a removal
                            // ("1") favorite becomes "0", after an add it becomes "1".
                            jbMap.put("favorite", flgDel.equals("1") ? "0" : "1");
                            setFavoriteButton();
                            Toast.makeText(getActivity(), flgDel.equals("1") ? "お気に入りから削除しました" : "お気に入りに追加しました", Toast.LENGTH_SHORT).show();
                        } else {
                            new AlertDialog.Builder(getActivity()).setTitle("お気に入り")
                                    .setMessage("お気に入りを更新できませんでした。再度お試しください。")
                                    .setNeutralButton("OK", null)
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Opens PreferenceFragment for the positive button and UserRegistSelectFragment for any other
     * button given this listener.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ログイン画面へ, or (neutral) 新規登録へ; the negative button has no listener.
            Fragment fragment = which == DialogInterface.BUTTON_POSITIVE ? new PreferenceFragment() : new UserRegistSelectFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
