/*
 * Shows one autograph entry fetched from the server and lets a logged-in user post a comment on it
 * or open a report page in the browser. Each onStart shows a progress dialog and starts a worker
 * thread on the fragment's run method. run fetches JSON through doGet, stores it in detailJson and
 * signals the handler, which parses it with parseJSON into autographMap and fills the views. A
 * successful comment post starts that same thread again, so the comment list is rebuilt. The
 * shared progressDialog field is dismissed by whichever step finishes last, and onCreate
 * separately records an access for the entry.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own Runnable, so every fetch, whether from onStart or after a comment post,
 * runs the same run method on a new Thread.
 */
public class AutographDetailFragment extends Fragment implements Runnable {
    // fragment argument keys
    private static final String ARG_PARAM1 = "jbId";
    /**
     * onSaveInstanceState writes under these same keys as the fragment arguments.
     */
    private static final String ARG_PARAM2 = "autographId";

    private int jbId;
    /**
     * Stays -1 when no arguments were supplied, and that value is then sent to both the access and
     * detail endpoints.
     */
    private int autographId = -1;
    /**
     * Shared by the initial fetch, the comment post and the refetch. Each one overwrites the field
     * before showing its dialog, and the handler's finally block dismisses whatever the field
     * currently holds.
     */
    private ProgressDialog progressDialog;
    private OnFragmentInteractionListener mListener;
    /**
     * Written on the worker thread in run and read in the handler. The handler message is sent
     * after the write, so the handler sees the new value.
     */
    String detailJson;
    /**
     * Null until the handler has parsed a successful response. The comment post reads autographId
     * from it, so a post made before the detail loads throws inside doInBackground and is reported
     * as a failure.
     */
    HashMap<String, Object> autographMap;

    /**
     * Index 0 and the last index are empty strings, so indices 1 through 47 hold the prefecture
     * names in their usual numbered order.
     */
    List<String> prefectureKanji = Arrays.asList("", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県",
            "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県",
            "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            jbId = getArguments().getInt(ARG_PARAM1);
            autographId = getArguments().getInt(ARG_PARAM2);
        }
        // Runs on every onCreate, so recreating the fragment records another access for the same
        // id.
        insertAccess(autographId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_PARAM1, jbId);
        outState.putInt(ARG_PARAM2, autographId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.autograph_detail, container, false);

        // コメント投稿ボタン
        view.findViewById(R.id.commentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A comment may be posted only when both the stored email and the stored hashed
                // password are non-empty. If either is empty, the registration prompt in the else
                // branch is shown instead.
                SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String email = pref.getString(getText(R.string.email).toString(), "");
                String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
                if (email.length() != 0
                        && hashedPassword.length() != 0) {
                    final Dialog commentDialog = new Dialog(getActivity());
                    // ダイアログにレイアウト設定
                    commentDialog.setContentView(R.layout.comment_dialog);
                    commentDialog.setTitle("コメント投稿");
                    // 投稿する
                    commentDialog.findViewById(R.id.postButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The text is read once, when the post button is pressed, and captured
                            // as a final for the background task.
                            final String comment = ((TextView) commentDialog.findViewById(R.id.commentText)).getText().toString();
                            new AsyncTask<Void, Void, Void>() {
                                // Stays "" on success paths that write it and is set to null on
                                // any exception. onPostExecute uses it to decide which alert to
                                // show.
                                String result = "";

                                @Override
                                protected void onPreExecute() {
                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage("投稿しています。しばらくお待ちください。");
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.show();
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        String actionURL = getText(R.string.https).toString()
                                                + getText(R.string.serverUrl).toString()
                                                + "/mapp/insertAutographComment.htm";
                                        // Sends a multipart form with five parts: jbId,
                                        // autographId, comment, email and hashedPassword.
                                        MultipartBody.Builder mb = new MultipartBody.Builder()
                                                .setType(MultipartBody.FORM);
                                        mb.addFormDataPart("jbId", Integer.toString(jbId));
                                        // Takes the id from the loaded detail rather than the
                                        // argument field, so the post needs the handler to have
                                        // run first.
                                        mb.addFormDataPart("autographId", autographMap.get("autographId").toString());
                                        mb.addFormDataPart("comment", comment);
                                        SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                        String email = pref.getString(getText(R.string.email).toString(), "");
                                        mb.addFormDataPart("email", email);
                                        String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
                                        mb.addFormDataPart("hashedPassword", hashedPassword);
                                        RequestBody requestBody = mb.build();
                                        OkHttpClient okHttpClient = new OkHttpClient();
                                        Request postRequest = new Request
                                                .Builder()
                                                .header("ClientName", "myojiAndroid")
                                                .url(actionURL)
                                                .post(requestBody)
                                                .build();

                                        // Runs synchronously because it is already on the
                                        // executor's background thread. A non-2xx status is turned
                                        // into an exception so it lands in the same catch as
                                        // network errors.
                                        Response response = okHttpClient.newCall(postRequest).execute();
                                        if (!response.isSuccessful()) {
                                            throw new IOException("Unexpected code " + response);
                                        }
                                        result = response.body().string();
                                    } catch (Exception e) {
                                        // Null marks a failure for onPostExecute, whatever the
                                        // cause: network, HTTP status, or a missing autographMap.
                                        result = null;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void v) {
                                    try {
                                        // Dismisses the posting spinner before either alert is
                                        // shown.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        // Only a null result or the exact body {"result":"fail"}
                                        // counts as failure. Any other body, including an empty
                                        // one, is treated as success.
                                        if (result == null || result.equals("{\"result\":\"fail\"}")) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("コメント")
                                                    .setMessage("コメント投稿できませんでした。再度お試しください。")
                                                    .setPositiveButton("OK", null)
                                                    .show();
                                        } else {
                                            // On success, pressing OK shows a new spinner and
                                            // restarts the detail fetch, so the new comment can
                                            // appear in the list.
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("コメント")
                                                    .setMessage(
                                                            "コメント投稿完了しました。反映まで時間がかかる場合があります。")
                                                    .setPositiveButton("OK",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // 詳細データ取得スレッドを起動
                                                                    progressDialog = new ProgressDialog(getActivity());
                                                                    // The refetch spinner uses the same settings as the
                                                                    // one in onStart: it can be cancelled with Back but
                                                                    // not by touching outside.
                                                                    progressDialog.setTitle("通信中");
                                                                    progressDialog.setMessage("データ取得中・・・");
                                                                    progressDialog.setIndeterminate(false);
                                                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                                    progressDialog.setCancelable(true);
                                                                    progressDialog.setCanceledOnTouchOutside(false);
                                                                    progressDialog.show();
                                                                    (new Thread(AutographDetailFragment.this)).start();
                                                                }
                                                            }
                                                    )
                                                    .show();

                                            // The comment dialog closes only on success. After a
                                            // failure it stays open with the typed text, so the
                                            // user can retry.
                                            commentDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    // キャンセルする
                    commentDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the dialog without sending anything.
                            commentDialog.dismiss();

                        }
                    });
                    commentDialog.show();
                } else {
                    // Both the login and register buttons share one NoLoginListener, which tells
                    // them apart by the button code it receives.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("コメント")
                            .setMessage("コメントを投稿するには、会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン画面", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                }

            }
        });

        // 違反報告ボタン
        view.findViewById(R.id.reportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a GET URL, and the query string is appended after the trailing question
                // mark.
                String url = getText(R.string.https).toString()
                        + getText(R.string.serverUrl).toString()
                        + "/mapp/autographReport.htm?";
                try {
                    // Five parameters in total: the stored email and hashed password, jbId, the
                    // argument autographId, and the app label.
                    List<NameValuePair> params = new ArrayList<>();
                    SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    String email = pref.getString(getText(R.string.email).toString(), "");
                    params.add(new BasicNameValuePair("email", email));
                    String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
                    params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                    params.add(new BasicNameValuePair("jbId", Integer.toString(jbId)));
                    params.add(new BasicNameValuePair("autographId", Integer.toString(autographId)));
                    params.add(new BasicNameValuePair("app", "御朱印帳Android"));
                    // format percent-encodes each value as UTF-8 and joins the pairs with &,
                    // giving for example jbId=3&autographId=12 in the middle of the query.
                    url += URLEncodedUtils.format(params, "UTF-8");
                    Uri uri = Uri.parse(url);
                    // ACTION_VIEW hands the URL to whichever app handles it, usually a browser. An
                    // exception, for example when no handler exists, is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener reference once the fragment leaves its activity.
        mListener = null;
    }

    /**
     * Handles the two buttons of the registration prompt. The login button replaces the current
     * fragment with the settings screen and the register button with the registration choice
     * screen.
     */
    public class NoLoginListener implements  DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // ログイン画面または新規登録画面へ遷移
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The dialog passes the pressed button's constant. The positive button is ログイン画面 and
            // the neutral one is 新規登録.
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Added to the back stack, so pressing Back returns to this detail screen.
                    ft.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment").addToBackStack(null);
                    ft.commit();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    ft.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment").addToBackStack(null);
                    ft.commit();
                    break;
                // Any other code does nothing. The cancel button has a null listener and never
                // reaches this method.
                default:
                    break;
            }

        }
    }

    /**
     * Starts a fetch on every onStart, so returning to this screen from another one reloads the
     * detail and comments.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // Skips everything when the fragment is not attached, since getActivity would
            // otherwise be used without an activity.
            if (!isAdded()) return;
            // Logs the screen under the class's simple name, used for both the screen name and the
            // class override.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
            // 詳細データ取得スレッドを起動
            progressDialog = new ProgressDialog(getActivity());
            // Back cancels the spinner, but the worker thread keeps running and the handler still
            // updates the views.
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            (new Thread(AutographDetailFragment.this)).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a fixed title that the handler later replaces with the shrine name once the detail
     * loads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActionBar returns the framework action bar, and an activity without one makes this
        // throw. The exception is logged and the title is left unchanged.
        try {
            // タイトルを設定
            getActivity().getActionBar().setTitle("御朱印詳細情報");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so the shared menu resource is not inflated on top of items that
        // are already there.
        menu.clear();
        // オプションメニュー
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hosting activities implement this to receive a Uri from the fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs on a worker thread. The network result is stored in the shared field, and all view work
     * is handed to the handler.
     */
    public void run() {
        detailJson = doGet(autographId);
        // The message carries no data; the handler reads detailJson directly.
        handler.sendEmptyMessage(0);
    }

    /**
     * Returns the raw response body for the given id, or null on any exception, including an error
     * status from getInputStream.
     */
    public String doGet(int autographId) {
        // サーバーURL
        String url = getText(R.string.https).toString()
                + getText(R.string.serverUrl).toString()
                + "/mapp/autographDetailJSON.htm?";
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("autographId", Integer.toString(autographId)));
            url += URLEncodedUtils.format(params, "UTF-8");
            // The same ClientName header is sent here as on the okhttp posts.
            HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");
            InputStream is = con.getInputStream();
            // No charset is given, so the platform default is used to decode the body.
            InputStreamReader isr = new InputStreamReader(is);
            // Reads 1024 chars at a time. Each read returns the count actually filled, and the
            // loop ends at -1. For example, a 2500-char body arrives as reads of 1024, 1024 and
            // 452.
            char[] b = new char[1024];
            StringBuilder sb = new StringBuilder();
            int line;
            while ((line = isr.read(b)) >= 0) {
                sb.append(b, 0, line);
            }
            return sb.toString();
        } catch (Exception e) {
        }
        // Reached only after an exception, so a null return means the fetch failed.
        return null;
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the fragment.
     * handleMessage therefore runs there and not on the worker.
     */
    private Handler handler = new Handler() {
        // ハンドラメッセージ受信時に呼ばれる
        public void handleMessage(Message msg) {
            try {
                // A null, empty or literal "fail" body is treated as not found. Pressing OK on the
                // alert pops this screen off the back stack.
                if (detailJson == null || detailJson.length() == 0 || detailJson.equals("fail")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("御朱印詳細")
                            .setMessage("御朱印の情報が見つかりませんでした")
                            .setNeutralButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,int which) {
                                            getFragmentManager().popBackStack();
                                        }
                                    }).show();

                } else {
                    // density and nf are computed here but not read later in this method.
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    float density = metrics.density;
                    NumberFormat nf = NumberFormat.getNumberInstance();

                    // If parsing fails partway, parseJSON returns a map filled only up to the
                    // failing key. A later get(...).toString() on a missing key then throws into
                    // the outer catch, and the finally block still dismisses the spinner.
                    autographMap = parseJSON(detailJson);
                    // タイトルを変更
                    getActivity().getActionBar().setTitle(autographMap.get("jbName").toString());
                    ((TextView)getView().findViewById(R.id.nicknameTextView)).setText(
                        autographMap.get("nickname").toString() + "さんの御朱印"
                    );

                    // 詳細データを表示
                    // 御朱印画像
                    final ImageView autographImageView = getView().findViewById(R.id.imageView);
                    try {
                        // Both a null and an empty image name fall back to the bundled placeholder
                        // drawable.
                        if (autographMap.get("autographImage") == null || autographMap.get("autographImage").toString().length() == 0) {
                            autographImageView.setImageResource(R.drawable.no_photo_jinja);
                        } else {
                            Picasso.get().load("https://"
                                    + getText(R.string.serverUrl) + "/autographImages/" + autographMap.get("autographImage").toString())
                                    .into(autographImageView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 参拝日時
                    TextView dateTextView = getView().findViewById(R.id.dateTextView);
                    // parseJSON has already made the date its display text
                    dateTextView.setText("御朱印日：" + autographMap.get("autographDate"));


                    // Uses the application context's inflater. Rows are inflated with a null
                    // parent and given explicit layout params when they are added.
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout commentLinearLayout = getView().findViewById(R.id.commentLinearLayout);
                    // Clears the old rows first, so a refetch after posting does not duplicate the
                    // list.
                    commentLinearLayout.removeAllViews();
                    // parseJSON stores HashMap instances in this list, so the elements work with
                    // the HashMap-typed loop below.
                    List<HashMap<String, Object>> commentList = (List<HashMap<String, Object>>) autographMap.get("commentList");
                    // The key is absent when the response has no commentList, and that case shows
                    // the same single placeholder row as an empty array.
                    if (commentList == null || commentList.isEmpty()) {
                        View commentView = inflater.inflate(R.layout.other_list, null);
                        TextView col1 = commentView.findViewById(R.id.col1);
                        col1.setText("まだコメントが登録されていません。");
                        commentLinearLayout.addView(commentView,
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        // Adds one full-width row per comment in server order, showing the text,
                        // the nickname with さん, and the creation time formatted in parseJSON.
                        for (HashMap<String, Object> commentMap : commentList) {
                            View commentView = inflater.inflate(R.layout.comment_list, null);
                            TextView commentTextView = commentView.findViewById(R.id.commentTextView);
                            commentTextView.setText(commentMap.get("comment").toString());
                            TextView nameTextView = commentView.findViewById(R.id.nameTextView);
                            nameTextView.setText(commentMap.get("nickname").toString() + "さん");
                            TextView dateTextView2 = commentView.findViewById(R.id.dateTextView);
                            dateTextView2.setText("投稿日時:" + commentMap.get("createdDate").toString());
                            commentLinearLayout.addView(commentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every outcome, including exceptions, so the spinner never stays up after
                // the handler runs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Converts the detail JSON into a flat map, with the shrine name from the nested jbMap. Only a
     * JSONException is caught and logged, so a malformed number string throws to the caller.
     */
    public HashMap<String, Object> parseJSON(String jsonText) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(jsonText);
            // Ids arrive as any JSON type and are converted through their string form. A
            // non-numeric value throws NumberFormatException.
            map.put("autographId", Integer.parseInt(json.get("autographId").toString()));
            map.put("jbId", Integer.parseInt(json.get("jbId").toString()));
            map.put("autographImage", json.get("autographImage").toString());
            // autographDate is an epoch-millisecond string, and it is formatted in the device's
            // default time zone.
            Date autographDate = new Date(Long.parseLong(json.getString("autographDate")));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");
            // A time that formats to exactly 00:00 is shown with the date only. A time of 09:05
            // keeps the HH:mm part.
            if (sdf.format(autographDate).endsWith("00:00"))
                sdf = new SimpleDateFormat("yyyy年M月d日");
            map.put("autographDate", sdf.format(autographDate));
            map.put("privateFlg", json.get("privateFlg").toString());
            map.put("comment", json.get("comment").toString());
            map.put("nickname", json.get("nickname").toString());
            // getJSONObject throws when jbMap is missing, which stops filling the map at this
            // point.
            JSONObject jbMapJSON = json.getJSONObject("jbMap");
            map.put("jbName", jbMapJSON.get("jbName").toString());
            // commentList is optional, and without it no key is added to the map.
            if (json.has("commentList")) {
                JSONArray commentListJSON = json.getJSONArray("commentList");
                List<Map<String ,Object>> commentList = new ArrayList<>();
                for (int i = 0; i < commentListJSON.length(); i++) {
                    Map<String, Object> commentMap = new HashMap<>();
                    commentMap.put("commentId", Integer.parseInt(commentListJSON.getJSONObject(i).get("commentId").toString()));
                    commentMap.put("comment", commentListJSON.getJSONObject(i).getString("comment"));
                    // Comment times are also epoch-millisecond strings, but they always keep the
                    // HH:mm part, even at midnight.
                    Date createdDate = new Date(Long.parseLong(commentListJSON.getJSONObject(i).getString("createdDate")));
                    // A fresh formatter per comment also undoes any switch to the date-only
                    // pattern made above.
                    sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                    commentMap.put("createdDate", sdf.format(createdDate));
                    commentMap.put("nickname", commentListJSON.getJSONObject(i).getString("nickname"));
                    commentList.add(commentMap);
                }
                map.put("commentList", commentList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // May be partly filled if a JSONException stopped parsing early.
        return map;
    }

    /**
     * Records one view of the entry on the server as a background multipart POST. The task has no
     * UI work, and every failure is swallowed so it never reaches the user.
     */
    void insertAccess(int autographId) {
        new AsyncTask<Void, Void, Void>() {
            String result = "";

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String actionURL = getText(R.string.https).toString()
                            + getText(R.string.serverUrl).toString()
                            + "/mapp/insertAutographAccess.htm";
                    MultipartBody.Builder mb = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM);
                    // The only form part is the id passed in, which can be the -1 default.
                    mb.addFormDataPart("autographId", Integer.toString(autographId));
                    RequestBody requestBody = mb.build();
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request postRequest = new Request
                            .Builder()
                            .header("ClientName", "myojiAndroid")
                            .url(actionURL)
                            .post(requestBody)
                            .build();

                    // Blocks the executor thread until the server responds. A non-2xx status
                    // becomes an exception that the empty catch drops.
                    Response response = okHttpClient.newCall(postRequest).execute();
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    result = response.body().string();
                } catch (Exception e) {
                }
                return null;
            }

            // Nothing is shown, so the access is recorded silently, whatever the response.
            @Override
            protected void onPostExecute(Void v) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
