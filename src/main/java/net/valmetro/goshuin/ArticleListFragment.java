/*
 * Shows a paged list of recommended goshuin articles fetched as JSON from the server. onStart and
 * the next/previous button listeners each show a spinner dialog and start a worker thread that
 * runs run(). run() calls doGet for the current page, parses the body into articles and posts an
 * empty message to handler. On the UI thread, handler rebuilds the row views, sets which paging
 * buttons are enabled, sets the range text and action bar title, and dismisses the dialog. The
 * fields page, response and articles are the state shared between these steps, and tapping a row
 * opens DetailFragment with that row's jbId.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お勧め御朱印リスト表示
 */
public class ArticleListFragment extends Fragment implements Runnable {

    private ProgressDialog progressDialog;
    private OnFragmentInteractionListener mListener;
    /**
     * Null when doGet failed; written on the worker thread and read again by handler after the
     * message arrives.
     */
    String response;                  //JSONデータ
    /**
     * Kept as a string and re-parsed on every page step; handler disables Previous on "1", so the
     * buttons never move it below 1.
     */
    String page = "1";                //何ページ目か。この値を json 取得時にクエリパラメータにセットする
    /**
     * When this equals "1", handler skips the failure alert; otherwise the alert is shown.
     */
    String planFlg = "";
    /**
     * Indexed by the numeric "prefecture" value in standard prefecture-code order, so "13" gives
     * 東京都; entries 0 and 48 are empty, and any code outside 0–48 throws, which handler's outer
     * catch turns into the failure alert.
     */
    List<String> prefectureKanji = Arrays.asList("","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県","静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県","福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県","");
    /**
     * Rows built by parseJSON; row click listeners read it by position at click time, not a copy.
     */
    List<Map<String, Object>> articles;


    public ArticleListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // アクティビティから渡された値を取得
        getArguments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // メニュー有効化
        setHasOptionsMenu(true);

        // The paging buttons are only wired here; whether they are enabled is decided by handler
        // after each load.
        View v = inflater.inflate(R.layout.article_list, container, false);

        Button nextButton = (Button)v.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);
        Button previousButton = (Button)v.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);

        return v;
    }

    public void onResume(){
        super.onResume();
    }

    public void onDestroy(){
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onPause(){
        super.onPause();
    }

    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    //フラグメントの表示
    @Override
    public void onStart(){
        // Fragment が表示状態となったタイミングで呼ばれる。
        super.onStart();

        //ActionbarのBackgroundをリセット
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        // onStart runs again when returning from DetailFragment through the back stack, so the
        // current page is reloaded each time.
        try {
            //ここでダイアログ表示
            if (this.isAdded()) {
                // Reports the screen to Firebase Analytics, using the class simple name as both
                // screen name and class.
                FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
                progressDialog = new ProgressDialog(this.getActivity());
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Back dismisses the dialog but not the worker thread, so handler still rebuilds
                // the list when the request finishes.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // The thread runs this fragment's run(); its result comes back through handler,
                // not a return value.
                Thread thread = new Thread(this);
                thread.start();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //ActionBarのタイトルを設定する
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //get activity()から getActionBar()を直接叩く.
        try {
            // This title is overwritten by handler's page title once a load completes.
            getActivity().getActionBar().setTitle("お気に入り");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    //非同期通信をしてJSONを受け取ってくる
    @Override
    public void run() {
        // Runs on the worker thread and blocks on the network; doGet turns any exception into
        // null.
        response = doGet();
        if ( response != null &&  response.length() != 0 && !response.equals("fail") ) {
            // articles is replaced only on a usable body; the failure branch in handler never
            // reads it.
            articles = parseJSON(response);
        }
        // Sends the UI update to handler; response and articles must already be assigned, because
        // handleMessage reads those fields rather than the message.
        handler.sendEmptyMessage(0);
    }

    //ActivityからFragmentへの値渡しのためのメソッド
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    //取得したデータで画面を更新するハンドラ
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                int rowCount = 0;
                // The same validity test as in run(), so articles is read only when run() has just
                // assigned it.
                if( response != null  &&  response.length() != 0 && !response.equals("fail") ) {

                    // Reads "total"; 0 when it is missing, which blanks the range text below.
                    rowCount = parseJSONRowCounts(response);

                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // ピクセル密度を取得
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    display.getMetrics(metrics);

                    // Used to turn 60dp into pixels for the thumbnails; with density 2.0 images
                    // are resized to 120×120px.
                    float density = metrics.density;

                    //一旦リストを全削除する
                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Clears the previous page's rows so the new page replaces the list instead of
                    // being appended to it.
                    linearLayout.removeAllViews();

                    for (int i = 0; i < articles.size(); i++) {
                        View row = inflater.inflate(R.layout.article_list_list, null);
                        Map<String, Object> oneRow = articles.get(i);

                        //こんなかんじでキー名をつけて返してもらえる
                        TextView nameTextView = (TextView) row.findViewById(R.id.nameTextView);
                        TextView addressTextView = (TextView) row.findViewById(R.id.addressTextView);

                        ImageView imageView = (ImageView) row.findViewById(R.id.imageView);

                        nameTextView.setText(oneRow.get("jbName").toString());

                        //利用期間の追加 有無の判定
                        if (oneRow.containsKey("fromDate") && oneRow.get("fromDate") != null) {
                            // Prefecture name, then address: a row with prefecture "13" and
                            // address "千代田区…" shows "東京都千代田区…".
                            addressTextView.setText(prefectureKanji.get(Integer.parseInt(oneRow.get("prefecture").toString())) + oneRow.get("address").toString() + "\n" + oneRow.get("fromDate").toString());
                        } else {
                            addressTextView.setText(prefectureKanji.get(Integer.parseInt(oneRow.get("prefecture").toString())) + oneRow.get("address").toString());
                        }


                        // Thumbnail priority: image1 from /articleImages/, then jbPicture from
                        // /uploadImages/, then the bundled placeholder; the empty catch lets the
                        // rest of the list render even if one image setup throws.
                        try {
                            // image1 (ログインユーザ登録画像がある場合にはそれを読み出す）
                            if (oneRow.get("image1") != null && oneRow.get("image1").toString().length() != 0) {
                                int sizeInDp = (int) (60 * density);
                                Picasso.get()
                                    .load("https://" + getText(R.string.serverUrl) + "/articleImages/" + oneRow.get("image1").toString())
                                    .resize(sizeInDp, sizeInDp) //指定サイズに収めて中央寄せ
                                    .centerInside()
                                    .into(imageView);
                                }else if (oneRow.get("jbPicture") != null && oneRow.get("jbPicture").toString().length() != 0) {
                                int sizeInDp = (int) (60 * density);
                                Picasso.get()
                                    .load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + oneRow.get("jbPicture").toString())
                                    .resize(sizeInDp, sizeInDp) //指定サイズに収めて中央寄せ
                                    .centerInside()
                                    .into(imageView);
                            }else{
                                imageView.setImageResource(R.drawable.no_photo_jinja);
                            }
                        }catch (Exception e) {
                        }
                        // Final copy of the loop index so each click listener keeps its own row
                        // position.
                        final int position = i;
                        //クリックされた時のための処理
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //クリックされた位置からarticlesのi番目のリストを抜き出す。
                                HashMap<String, Object> temp = (HashMap<String, Object>) articles.get(position);
                                int id = Integer.parseInt(temp.get("jbId").toString());
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putInt("jbId", id);
                                DetailFragment detailFragment = new DetailFragment();
                                detailFragment.setArguments(bundle);
                                // Swaps the container's fragment for the detail view and adds it
                                // to the back stack, so Back returns here and onStart reloads the
                                // page.
                                ft.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                ft.addToBackStack(null);
                                ft.commit();

                            }
                        });
                        //LinearLayoutに入れる
                        linearLayout.addView(row);
                    }

                    Button nextButton = (Button)getView().findViewById(R.id.nextButton);
                    Button previousButton = (Button)getView().findViewById(R.id.previousButton);
                    if(!page.equals("1")){
                        previousButton.setEnabled(true);// ボタンを有効化
                    }else{
                        previousButton.setEnabled(false);// ボタンを無効化
                    }
                    //１ページに30件毎の出力となるので 30件未満なら次ページなし
                    if(articles.size() == 30){
                        nextButton.setEnabled(true);// ボタンを有効化
                    }else{
                        nextButton.setEnabled(false);// ボタンを無効化
                    }

                    //検索情報の表示
                    TextView tv = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    // Range text: total 75, page "3" and 15 rows give (3-1)*30+1 = 61 and 60+15 =
                    // 75, so "75件中61〜75件目"; total 0 gives an empty string.
                    tv.setText(rowCount != 0 ? rowCount + "件中" + (((Integer.parseInt(page) - 1) * 30)+1) + "〜" + (((Integer.parseInt(page) - 1) * 30) + articles.size()) + "件目" : "");

                    //ActionBarの表記も合わせて差し替え
                    getActivity().getActionBar().setTitle("おすすめ御朱印(" + page + "ページ)");


                } else {
                    //サーバーからデータが取得できなかった時のエラーハンドリング
                    LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.linearLayout);
                    // On failure the old rows and range text are cleared, so no rows from an
                    // earlier page stay on screen.
                    linearLayout.removeAllViews();

                    TextView tv = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    tv.setText("");

                    //ActionBarの表記も合わせて差し替え
                    getActivity().getActionBar().setTitle("おすすめ御朱印(" + page + "ページ)");

                    if( getActivity() != null && !planFlg.equals("1") && getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("おすすめ御朱印")
                                .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show();
                    }

                }
                // Reached after either branch completes normally, so the spinner closes once the
                // view has been updated.
                if( progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }catch (Exception e){
                // Any exception while building the view, such as a bad prefecture index or a
                // detached fragment, ends up here and shows the same alert.
                e.printStackTrace();
                if( getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("おすすめ御朱印")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }
    };



    //次ページ表示ボタンのリスナー
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // page is advanced before the thread starts because doGet reads the field, not a
            // parameter.
            page = Integer.toString(Integer.parseInt(page) + 1);

            //プログレス表示
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//円スタイル
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Scrolls back to the top so the new page is seen from its first row.
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);

            Thread thread = new Thread(ArticleListFragment.this);
            thread.start();
        }
    };


    //前ページ表示ボタンのリスナー
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Never reaches 0 from the UI, because handler disables Previous on page "1".
            page = Integer.toString(Integer.parseInt(page) - 1);

            //プログレス表示
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//円スタイル
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);

            Thread thread = new Thread(ArticleListFragment.this);
            thread.start();
        }
    };

    /*非同期処理でリソースを読み込む */
    public String doGet(){
        // Called on the worker thread; the query is form-encoded from the parameters below, so
        // page 2 becomes "page=2&jbKind=0".
        String baseUrl = "https://" + getText(R.string.serverUrl) + "/mapp/articleListJSON.htm?";
        String s = null;
        try {
            // リクエストパラメータをセット
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("page", page));
            params.add(new BasicNameValuePair("jbKind", "0"));

            // リクエストURLの構築
            String url = baseUrl + URLEncodedUtils.format(params, "UTF-8");

            // 接続先URLにconnectionを開く
            URL connectURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)connectURL.openConnection();
            // Extra request header sent to the server on every list request.
            connection.setRequestProperty("ClientName", "myojiAndroid");

            // HttpURLConnection throws here for HTTP error statuses, so those also end up as a
            // null result.
            InputStream is = connection.getInputStream();

            // No charset is given, so the platform default is used; on Android that is UTF-8.
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder builder = new StringBuilder();
            final int BUFFER_SIZE = 1024;
            char[] buff = new char[BUFFER_SIZE];
            int length = -1;
            // read returns -1 at end of stream; each chunk of up to 1024 chars is appended as it
            // arrives.
            while(0 <= (length = isr.read(buff))) {
                builder.append(buff, 0, length);
            }
            s = builder.toString();
            return s;
        } catch (Exception e) {
            // 通信失敗したらnullが帰ってくるようにする
        }
        // null stands for any failure; run() and handler treat null, empty and "fail" alike.
        return null;
    }

    /*JSON をパースして Mapを作成するメソッド*/
    public List<Map<String, Object>> parseJSON(String data) {

        //用意するリスト。JSONから取ってきた値をここに加えていく
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try{
            // Expects an object with a "list" array; a missing required key (jbId, jbName,
            // prefecture, address) throws, which stops the loop, and the rows parsed so far are
            // kept.
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i=0; i < jsonArray.length(); i++){
                //リストに追加していくための Map
                Map<String, Object> item = new HashMap<String, Object>();

                //実際にJSONから各keyの値を取り出していく
                item.put("jbId", jsonArray.getJSONObject(i).getInt("jbId"));
                item.put("jbName", jsonArray.getJSONObject(i).getString("jbName"));
                //登録者の画像
                if(jsonArray.getJSONObject(i).has("image1")){
                    item.put("image1", jsonArray.getJSONObject(i).getString("image1"));
                }
                //神社仏閣の画像
                if(jsonArray.getJSONObject(i).has("jbPicture")) {
                    item.put("jbPicture", jsonArray.getJSONObject(i).getString("jbPicture"));
                }
                item.put("prefecture", jsonArray.getJSONObject(i).getString("prefecture"));
                item.put("address", jsonArray.getJSONObject(i).getString("address"));

                //fromDateは戻り値のJSON にない場合がある。UNIX時間(ミリ秒)を日時文字列に変換する
                if( jsonArray.getJSONObject(i).has("fromDate") && jsonArray.getJSONObject(i).get("fromDate") != null  && !jsonArray.getJSONObject(i).getString("fromDate").equals("null")) {
                    final Date date = new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("fromDate")));
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                    item.put("fromDate", sdf1.format(date));
                }

                //List に追加していく
                list.add(item);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }

        // Never null: an unusable body gives an empty or partial list, and an empty page disables
        // Next in handler.
        return list;
    }

    /*JSON をパースして全件数を取得する*/
    public int parseJSONRowCounts(String data) {

        int i = 0;

        try{
            JSONObject jsonObject = new JSONObject(data);
            // Any parse error leaves 0, the same as a response with no total.
            i = jsonObject.getInt("total");
        } catch (JSONException e){
            //なにもしない...
        }
        return i;
    }
}
