/*
 * Loads one visit record from the server by its worshipId and shows its author's nickname, a
 * picture page, the visit date and its comments. It also lets a logged-in user post a comment and
 * lets anyone open a report page in the browser. Loading starts in onStart, which shows a progress
 * dialog and starts a thread on this Runnable; run and doGet leave the raw JSON in jsonString, and
 * the handler parses it into worshipDetail and fills the views. onCreate separately posts an
 * access count for the record. After a successful comment post the same thread-and-handler load
 * runs again, so the new comment appears.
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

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

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitHistoryDetailFragment extends Fragment implements Runnable{

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "jbId";
    /**
     * Both keys are used for the fragment arguments read in onCreate and for the saved state, so
     * they must match whatever code builds this fragment's arguments.
     */
    private static final String ARG_PARAM2 = "worshipId";

    private int jbId;
    /**
     * Stays -1 when the fragment has no arguments, and that -1 is then sent both to the access
     * counter and to the detail request.
     */
    private int worshipId = -1;

    private OnFragmentInteractionListener mListener;

    /**
     * Shared by the initial load, the comment post and the reload after posting; each step assigns
     * a new dialog here, and the handler's finally block dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by run on a background thread and read by the handler afterwards; it is null when
     * doGet failed.
     */
    String jsonString;
    /**
     * Null until the first load parses; the comment post reads worshipId from it, so posting
     * before a load finishes ends in the failure dialog.
     */
    HashMap<String, Object> worshipDetail;

    /**
     * Index 0 and the last index hold empty strings, so the 47 prefecture names sit at indexes 1
     * to 47.
     */
    List<String> prefectureKanji = Arrays.asList("",
            "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県",
            "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県",
            "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "");

    public VisitHistoryDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are the only source of jbId and worshipId here, and insertAccess runs each
        // time onCreate runs, so a recreated fragment registers one more access.
        if (getArguments() != null) {
            jbId = getArguments().getInt(ARG_PARAM1);
            worshipId = getArguments().getInt(ARG_PARAM2);
        }
        // 参拝レコードへのアクセス件数を登録
        insertAccess(worshipId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same keys as the arguments so the ids survive recreation.
        outState.putInt(ARG_PARAM1, jbId);
        outState.putInt(ARG_PARAM2, worshipId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.visit_history_detail, container, false);

        // コメントボタンのイベントリスナーを登録
        Button commentButton = (Button)view.findViewById(R.id.commentButton);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login counts as done when both the email and the hashed password stored in these
                // preferences are non-empty; a missing key reads as an empty string and so counts
                // as logged out.
                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String email = prefs.getString(getText(R.string.email).toString(), "");
                String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

                // When either value is empty the else branch shows an explanation dialog instead,
                // and its two action buttons share one NoLoginListener that tells them apart by
                // the button code.
                if(email.length() != 0 && hashedPassword.length() != 0) {
                    // ログインしている場合はコメント投稿ダイアログを表示
                    final Dialog commentDialog = new Dialog(getActivity());
                    commentDialog.setContentView(R.layout.comment_dialog);
                    commentDialog.setTitle("コメント投稿");

                    // 投稿ボタンのイベントリスナー追加
                    View postButton = commentDialog.findViewById(R.id.postButton);
                    postButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The text is read when Post is pressed, not when the dialog opens, so
                            // edits up to that moment are sent.
                            final String comment = ((TextView) commentDialog.findViewById(R.id.commentText)).getText().toString();
                            new AsyncTask<Void, Void, Void>() {
                                String result = "";

                                @Override
                                protected void onPreExecute() {
                                    // Replaces the shared progressDialog field, so this spinner is
                                    // what onPostExecute later dismisses.
                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage("投稿しています。しばらくお待ちください。");
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.show();
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        // コメントの登録を依頼
                                        String postURL = getText(R.string.https).toString() + getText(R.string.serverUrl).toString()
                                                + "/mapp/insertWorshipComment.htm";
                                        // Sends a multipart form with jbId, worshipId, the comment
                                        // text and the stored email and hashed password.
                                        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                                        builder.addFormDataPart("jbId", Integer.toString(jbId));
                                        // If worshipDetail is still null this throws, the catch
                                        // below swallows it, and result stays empty, which leads
                                        // to the failure dialog.
                                        builder.addFormDataPart("worshipId", worshipDetail.get("worshipId").toString());
                                        builder.addFormDataPart("comment", comment);
                                        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                        builder.addFormDataPart("email", prefs.getString(getText(R.string.email).toString(), ""));
                                        builder.addFormDataPart("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), ""));
                                        RequestBody requestBody = builder.build();
                                        Request request = new Request.Builder()
                                                .header("ClientName", "myojiAndroid")
                                                .url(postURL)
                                                .post(requestBody)
                                                .build();
                                        Response response = new OkHttpClient().newCall(request).execute();
                                        // A non-2xx status is turned into an exception so it takes
                                        // the same path as a network error and leaves result
                                        // empty.
                                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                                        result = response.body().string();
                                    } catch (Exception e) {
                                        // Every failure is signalled only by result staying empty;
                                        // onPostExecute decides success from that string alone.
                                        ; // 何もしない
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void bitmap) {
                                    try {
                                        // The spinner is closed before either outcome dialog is
                                        // shown.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        // 通信に失敗した場合は result が空のまま
                                        if (result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")) {
                                            // Reached only when result is non-empty and not
                                            // exactly {"result":"fail"}; any other body, even one
                                            // that is not JSON, counts as success.
                                            new AlertDialog.Builder(getActivity()).setTitle("コメント")
                                                    .setMessage("コメント投稿完了しました。反映まで時間がかかる場合があります。")
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // Pressing OK reloads the record with a new spinner,
                                                            // the same way onStart does, so the posted comment
                                                            // can show up.
                                                            progressDialog = new ProgressDialog(getActivity());
                                                            progressDialog.setTitle("通信中");
                                                            progressDialog.setMessage("データ取得中・・・");
                                                            progressDialog.setIndeterminate(false);
                                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                            progressDialog.setCancelable(true);
                                                            progressDialog.setCanceledOnTouchOutside(false);
                                                            progressDialog.show();
                                                            // Reruns run on a new thread; the handler then
                                                            // clears and rebuilds the comment list, so old rows
                                                            // are not duplicated.
                                                            new Thread(VisitHistoryDetailFragment.this).start();
                                                        }
                                                    })
                                                    .show();
                                            // The comment dialog is closed only on success; on
                                            // failure it stays open with the typed text so the
                                            // user can retry.
                                            commentDialog.dismiss();
                                        } else {
                                            // Covers network errors, non-2xx statuses, an empty
                                            // body and the exact fail body alike.
                                            new AlertDialog.Builder(getActivity()).setTitle("コメント")
                                                    .setMessage("コメント投稿できませんでした。再度お試しください。")
                                                    .setPositiveButton("OK", null)
                                                    .show();
                                        }
                                    } catch (Exception e) {
                                        ; // 何もしない
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    // キャンセルボタンのイベントリスナー追加
                    View cancelButton = commentDialog.findViewById(R.id.cancelButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            commentDialog.dismiss();
                        }
                    });
                    commentDialog.show();
                } else {
                    // ログインしていない場合はコメント投稿の説明とログイン画面表示のダイアログを表示
                    new AlertDialog.Builder(getActivity()).setTitle("コメント")
                            .setMessage("コメントを投稿するには、会員登録が必要です。" +
                                    "\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン画面", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                }
            }
        });

        // 開発者通知ボタンのイベントリスナを登録
        Button reportButton = (Button)view.findViewById(R.id.reportButton);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a GET URL from the scheme and server resources, then the stored login,
                // jbId, worshipId and an app label as query parameters.
                String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString()
                        + "/mapp/worshipReport.htm?";
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // ログイン情報と参拝IDと神社IDとアプリ名をパラメータに追加
                    SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
                    params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
                    params.add(new BasicNameValuePair("jbId", Integer.toString(jbId)));
                    params.add(new BasicNameValuePair("worshipId", Integer.toString(worshipId)));
                    params.add(new BasicNameValuePair("app", "御朱印帳Android"));
                    // URLEncodedUtils joins the pairs with ampersands and percent-encodes them in
                    // UTF-8, so jbId 3 and worshipId 15 appear as jbId=3&worshipId=15 after the
                    // encoded email and password.
                    url = url + URLEncodedUtils.format(params, "UTF-8");
                    Uri uri = Uri.parse(url);
                    // ACTION_VIEW hands the URL to whatever app handles it, usually a browser,
                    // instead of requesting it from here.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    // A failure, such as no app to handle the intent, is only printed and the
                    // click does nothing.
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
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Stops early if the fragment is not attached, because getActivity below would then be
            // null.
            if (isAdded() == false) {
                return;
            }
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the class's simple name as both the screen name and the screen class
            // override.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

            // 通信中ダイアログ
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            //プログレスダイアログのキャンセルが可能かどうかを設定します
            progressDialog.setCancelable(true);
            //プログレスダイアログ以外の領域をタッチ時に、キャンセルが可能かどうかを指定します
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Runs on every start, so returning to this screen reloads the record; cancelling the
            // spinner only hides it, and the thread still finishes and the handler still fills the
            // view.
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActionBar returns the platform action bar and may be null, in which case the
        // exception is printed; the handler later replaces this title with jbName after a load.
        try {
            // アクションバーのタイトルを変更
            getActivity().getActionBar().setTitle("参拝記録詳細");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps menu items added by earlier screens from piling up with the ones
        // inflated here.
        menu.clear();
        // システムメニュー
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void run() {
        // 参拝記録を取得
        jsonString = this.doGet(worshipId);
        // jsonString is assigned before the message is sent, so the handler sees this run's value;
        // the what code 0 is not checked.
        handler.sendEmptyMessage(0);
    }

    /**
     * Fetches the detail JSON with a GET such as worshipDetailJSON.htm?worshipId=15 and returns
     * the whole body as one string, or null on any exception.
     */
    public String doGet(int worshipId) {
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString()
                + "/mapp/worshipDetailJSON.htm?";
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("worshipId", Integer.toString(worshipId)));
            url = url + URLEncodedUtils.format(params, "UTF-8");
            // The ClientName header is the same one the POST requests send.
            HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL(url)).openConnection();
            httpURLConnection.setRequestProperty("ClientName","myojiAndroid");
            // HttpURLConnection throws here on an HTTP error status, which lands in the catch and
            // returns null.
            InputStream inputStream = httpURLConnection.getInputStream();
            // No charset is given, so the body is decoded with the platform default charset.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            // Reads 1024 chars at a time until read returns -1, appending only the part of the
            // buffer that was filled.
            while (true) {
                int readSize = inputStreamReader.read(buffer);
                if (readSize < 0) break;
                stringBuilder.append(buffer, 0, readSize);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            // Null here makes the handler take the "not found" branch.
            return null;
        }
    }

    /**
     * Turns the detail JSON into a flat map of display-ready values, with ids as Integer, dates as
     * formatted strings and comments as a list of maps under commentList.
     */
    public HashMap<String, Object> parseJSON(String jsonString) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            JSONObject worshipJson = new JSONObject(jsonString);
            // Integer.parseInt throws NumberFormatException, which this method does not catch; it
            // reaches the handler's catch and the screen stays unfilled.
            result.put("worshipId", Integer.parseInt(worshipJson.get("worshipId").toString()));
            result.put("jbId", Integer.parseInt(worshipJson.get("jbId").toString()));
            // worshipDate is epoch milliseconds sent as a string, formatted in the device's
            // default time zone.
            Date date = new Date(Long.parseLong(worshipJson.getString("worshipDate")));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月d日 HH:mm");
            // A time that formats as 00:00 is treated as "no time given", and the value is
            // reformatted with the date part alone.
            if (formatter.format(date).endsWith("00:00")) {
                formatter = new SimpleDateFormat("yyyy年M月d日");
            }
            result.put("worshipDate", formatter.format(date));
            result.put("privateFlg", worshipJson.get("privateFlg").toString());
            result.put("comment", worshipJson.get("comment").toString());
            result.put("nickname", worshipJson.get("nickname").toString());
            // jbName comes from a nested jbMap object, not from the top level.
            result.put("jbName", worshipJson.getJSONObject("jbMap").get("jbName").toString());
            // commentList is optional; when absent the key is not put at all, and the handler
            // treats that like an empty list.
            if (worshipJson.has("commentList")) {
                JSONArray worshipCommentJsonList = worshipJson.getJSONArray("commentList");
                List<HashMap<String, Object>> commentList = new ArrayList<>();
                for (int i = 0; i < worshipCommentJsonList.length(); i++) {
                    HashMap<String, Object> commentMap = new HashMap<String, Object>();
                    commentMap.put("commentId", Integer.parseInt(worshipCommentJsonList.getJSONObject(i).get("commentId").toString()));
                    commentMap.put("comment", worshipCommentJsonList.getJSONObject(i).getString("comment"));
                    Date date2 = new Date(Long.parseLong(worshipCommentJsonList.getJSONObject(i).getString("createdDate")));
                    // Comment timestamps keep their hour and minute even at midnight, unlike
                    // worshipDate.
                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                    commentMap.put("createdDate", formatter2.format(date2));
                    commentMap.put("nickname", worshipCommentJsonList.getJSONObject(i).getString("nickname"));
                    commentList.add(commentMap);
                }
                result.put("commentList", commentList);
            }
        } catch (JSONException e) {
            // On a JSON error the map returned holds only the keys put before the failure, so
            // readers must expect missing keys.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * handleMessage runs there and may touch views after the fetch thread finishes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The literal body "fail", an empty body or a null from doGet all go to the "not
                // found" dialog.
                if(jsonString!=null && jsonString.length() != 0 && !jsonString.equals("fail")) {
                    // 表示用解像度を取得
                    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display disp = wm.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    disp.getMetrics(metrics);
                    final float DPI = metrics.density;
                    // 数値書式オブジェクト
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();

                    // After parsing, the action bar title is set to jbName; a missing key makes
                    // toString throw, and the outer catch ends the update.
                    worshipDetail = parseJSON(jsonString);
                    // タイトル
                    getActivity().getActionBar().setTitle(worshipDetail.get("jbName").toString());

                    // ニックネーム設定
                    TextView nicknameTextView = (TextView)getView().findViewById(R.id.nicknameTextView);
                    nicknameTextView.setText(worshipDetail.get("nickname").toString() + "さんの参拝記録");

                    // The picture view has its own try block so a WebView failure does not stop
                    // the date and comments from being filled.
                    try {
                        WebView webView = (WebView) getView().findViewById(R.id.webView);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                        // Loads the picture page for this record's worshipId, with JavaScript and
                        // built-in zoom enabled.
                        String url = "https://shrine-app.example/mapp/worshipPicture.htm?jbKind=1&worshipId=" + worshipDetail.get("worshipId").toString();
                        webView.loadUrl(url);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // 参拝日
                    TextView dateTextView = (TextView)getView().findViewById(R.id.dateTextView);
                    // The date is checked because a partial parse can leave worshipDate out.
                    if(worshipDetail.get("worshipDate") != null) {
                        dateTextView.setText("参拝日：" + worshipDetail.get("worshipDate").toString());
                    }

                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout commentLinearLayout = (LinearLayout)getView().findViewById(R.id.commentLinearLayout);
                    // Clearing first matters because this handler runs again on every reload.
                    commentLinearLayout.removeAllViews();
                    // Unchecked cast matching the List of HashMap put by parseJSON; the key is
                    // absent when the JSON had no commentList.
                    List<HashMap<String, Object>> commentList = (List<HashMap<String, Object>>)worshipDetail.get("commentList");
                    if(commentList != null && !commentList.isEmpty()) {
                        for(HashMap<String, Object> commentMap : commentList) {
                            // Inflated with no parent, so the row gets its width and height from
                            // the LayoutParams given to addView.
                            View commentContentView = layoutInflater.inflate(R.layout.comment_list, null);
                            TextView commentTextView = (TextView)commentContentView.findViewById(R.id.commentTextView);
                            commentTextView.setText(commentMap.get("comment").toString());
                            TextView nameTextView = (TextView)commentContentView.findViewById(R.id.nameTextView);
                            nameTextView.setText(commentMap.get("nickname").toString() + "さん");
                            TextView createdDateTextView = (TextView)commentContentView.findViewById(R.id.dateTextView);
                            createdDateTextView.setText("投稿日時:" + commentMap.get("createdDate").toString());
                            commentLinearLayout.addView(commentContentView, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                    } else {
                        // A single placeholder row is shown when there are no comments or no
                        // commentList key.
                        View commentContentView = layoutInflater.inflate(R.layout.other_list, null);
                        TextView col1TextView = (TextView) commentContentView.findViewById(R.id.col1);
                        col1TextView.setText("まだコメントが登録されていません。");
                        commentLinearLayout.addView(commentContentView, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                } else {
                    // 参拝情報が取得できなかった
                    new AlertDialog.Builder(getActivity()).setTitle("参拝記録詳細")
                            .setMessage("参拝の情報が見つかりませんでした")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK pops the back stack, leaving this screen.
                                    getFragmentManager().popBackStack();
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success, on the "not found" path and after any exception, so a spinner
                // left showing is closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Fire-and-forget POST of worshipId to the access counter; the response is read but not used,
     * and any failure is silently dropped.
     */
    void insertAccess(final int worshipId) {
        // アクセス件数登録サービスを呼び出す
        new AsyncTask<Void, Void, Void>() {
            String result = "";

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // アクセス件数の登録を依頼
                    String postURL = getText(R.string.https).toString() + getText(R.string.serverUrl).toString()
                            + "/mapp/insertWorshipCardAccess.htm";
                    // The multipart form carries only worshipId, with no login data.
                    MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    builder.addFormDataPart("worshipId", Integer.toString(worshipId));
                    RequestBody requestBody = builder.build();
                    Request request = new Request.Builder()
                            .header("ClientName","myojiAndroid")
                            .url(postURL)
                            .post(requestBody)
                            .build();
                    // Runs on the thread pool executor, so it does not wait behind other
                    // AsyncTasks on the default serial executor.
                    Response response = new OkHttpClient().newCall(request).execute();
                    if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                    result = response.body().string();
                } catch (Exception e) {
                    ; // 何もしない
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void bitmap) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles the two action buttons of the not-logged-in dialog; its Cancel button has a null
     * listener and never reaches here.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            FragmentTransaction transaction;
            // Any button code other than positive or neutral falls through the switch and does
            // nothing.
            switch(which)
            {
                // どのボタンが押されたのか判別
                case DialogInterface.BUTTON_POSITIVE:
                    // ログイン画面へ
                    transaction = getFragmentManager().beginTransaction();
                    // Replaces the content of R.id.fragment and adds the change to the back stack
                    // so Back returns to this record.
                    transaction.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
                    transaction.addToBackStack( null );
                    transaction.commit();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    // 新規登録へ
                    transaction = getFragmentManager().beginTransaction();
                    // Same replacement pattern as the login case, with a different fragment and
                    // tag.
                    transaction.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment");
                    transaction.addToBackStack( null );
                    transaction.commit();
                    break;
            }
        }
    }

    /**
     * Callback interface with a single method that receives a Uri.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
