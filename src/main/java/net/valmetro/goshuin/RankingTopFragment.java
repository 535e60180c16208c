/*
 * Shows a list of shrine and temple ranking categories fetched from the server, and opens the
 * chosen category in RankingFragment. onCreateView shows a progress dialog and starts a worker
 * thread that runs run(). run() stores the doGet body in the shared response field and then
 * signals the handler. The handler runs on the thread that created the fragment, normally the main
 * thread. There it parses the JSON, binds the rows to the ListView, wires row clicks and closes
 * the dialog. The options menu adds a plain-text share action.
 */
package net.valmetro.goshuin;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 神社・お寺ランキング
 */
public class RankingTopFragment extends Fragment implements Runnable {
    //表示データ
    private static final String[] FROM = { "rankingTitle" };

    /**
     * FROM and TO pair by index: the "rankingTitle" value of each row map is shown in view col1 of
     * the other_list row layout.
     */
    private static final int[] TO = { R.id.col1,};

    //画面部品
    ListView listView;

    /**
     * Shown before the fetch thread starts and dismissed by the handler once the result is
     * handled, whether or not data arrived.
     */
    private ProgressDialog progressDialog;

    private OnFragmentInteractionListener mListener;

    public RankingTopFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.ranking_top,
                container, false);

        listView = (ListView)v.findViewById(R.id.listView);

        //ロード画面表示
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The back key can cancel the dialog, but a touch outside it cannot.
        progressDialog.show();

        //ウェブアクセス
        Thread t = new Thread(this);
        // The request runs off the main thread because Android rejects network access on the main
        // thread.
        t.start();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Skips the analytics call once the fragment is no longer attached to its activity.
            if (!isAdded()) return;

            //アナリティクス
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            getActivity().getActionBar().setTitle("神社・お寺いろいろランキング");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * オプションメニュー
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        // Clears items contributed by the activity or earlier fragments so that only this
        // fragment's menu shows.
        menu.clear();

        //メニュー項目のXMLの読み込み
        inflater.inflate(R.menu.menu,menu);

        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * オプションメニュー選択
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share item opens a chooser with a fixed subject and text; every other item goes to
        // the default handling.
        if (item.getItemId() == R.id.menu_share) {
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
            builder.setChooserTitle("共有");
            builder.setSubject("【神社がいいね お寺がいいね】神社・お寺いろいろランキングはこちら");
            builder.setText("【神社がいいね お寺がいいね】神社・お寺いろいろランキングはこちら https://ranking-app.example/");
            builder.setType("text/plain");
            builder.startChooser();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void run() {
        //ウェブアクセス
        response = doGet();

        // The message code 0 is not read; the message only moves the UI work from the worker
        // thread onto the handler's thread.
        handler.sendEmptyMessage(0);
    }

    /**
     * Written by the worker thread before the message is sent and read in handleMessage; null when
     * doGet failed.
     */
    String response;

    public String doGet()
    {
        // Host comes from the serverUrl string resource; the jbKind=0 query is fixed.
        String text = "https://" + getText(R.string.serverUrl) + "/mapp/jinjaBukkakuRankingMasterJSON.htm?jbKind=0";

        HttpURLConnection con = null;

        try {
            URL url = new URL(text);
            con = (HttpURLConnection)url.openConnection();

            //クライアント名を設定
            con.setRequestProperty("ClientName", "myojiAndroid");

            //リソース取得
            InputStream in = con.getInputStream();

            //レスポンス取得
            InputStreamReader inReader = new InputStreamReader(in);
            // Reads 1024-char chunks until read returns -1, using the platform default charset
            // because the reader is given none.
            StringBuilder sb = new StringBuilder();
            final char[] buf = new char[1024];
            for ( ; ; ) {
                final int rsz = inReader.read(buf);
                if ( rsz < 0 ) {
                    break;
                }
                sb.append(buf, 0, rsz);
            }

            //レスポンス文字列を返す
            return sb.toString();

        } catch (Exception ex) {
        }

        // Any failure, such as a bad URL, a connection error or an HTTP error status raised by
        // getInputStream, lands here.
        return null;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                //一覧
                if (response != null && response.length() != 0 && !response.equals("fail")) {
                    final List<Map<String, Object>> rankings = parseJSON(response);

                    listView.setAdapter(new SimpleAdapter(
                            getActivity().getApplicationContext(),
                            rankings,
                            R.layout.other_list,
                            FROM,
                            TO));

                    ///リスト行をクリックしたときの処理
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // position indexes the same list that backs the adapter, so the tapped
                            // row and its map always match.
                            Map item = (Map) rankings.get(position);
                            String categoryId = item.get("rankingKind").toString();

                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                            Bundle bundle = new Bundle();
                            // rankingKind was kept as a string, so it must be a decimal integer
                            // text; for example "3" becomes 3, and parseInt throws on anything
                            // else.
                            bundle.putInt("rankingKind", Integer.parseInt(categoryId));
                            bundle.putString("rankingTitle", item.get("rankingTitle").toString());
                            bundle.putString("comments", item.get("comments").toString());

                            Fragment rankingFragment = new RankingFragment();
                            rankingFragment.setArguments(bundle);
                            // Replaces the R.id.fragment container, tagged by class name; the back
                            // stack entry lets back return to this list.
                            fragmentTransaction.replace(R.id.fragment, rankingFragment, rankingFragment.getClass().getSimpleName());
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    });
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Expects {"list":[{...}]} where each element has rankingKind, rankingTitle and comments, read
     * with getString, which turns a number such as 3 into "3". A JSONException stops the loop and
     * keeps the rows already built, so invalid JSON yields an empty list.
     */
    public List<Map<String, Object>> parseJSON (String jsonStr) {
        List<Map<String, Object>> ranking = new ArrayList<Map<String, Object>>();

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray rankings = jsonObject.getJSONArray("list");
            for (int i = 0; i < rankings.length(); i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("rankingKind", rankings.getJSONObject(i).getString("rankingKind"));
                item.put("rankingTitle", rankings.getJSONObject(i).getString("rankingTitle"));
                item.put("comments", rankings.getJSONObject(i).getString("comments"));
                ranking.add(item);
            }
        } catch (JSONException e) {
        }

        return ranking;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
