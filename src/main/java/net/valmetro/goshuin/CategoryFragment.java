/*
 * Loads a list of search categories from the server and opens a search screen when a row is
 * tapped. onCreateView shows a spinner dialog and starts a worker thread whose run method stores
 * doGet's body in the shared response field, then posts to handler. On the thread that built the
 * fragment, handler turns that body into rows with parseJSON, binds them to the ListView and
 * dismisses the dialog. A tap is routed by the row's categoryId: "0", "00" and "000" open fixed
 * screens, with "00" first checking stored credentials and the host's premium flag. Any other id
 * opens SearchResultFragment; the two dialog listeners handle the login and premium prompts.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class CategoryFragment extends Fragment implements Runnable{

    /**
     * Written by the worker thread in run and read afterwards by handler; null when doGet failed.
     */
    String response;
    ListView listView;

    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;
    /**
     * FROM keys pair by position with TO view ids, so categoryName fills categoryNameTextView and
     * comment fills commentTextView; categoryId stays in each row map for click routing but is
     * never displayed.
     */
    private static final String[] FROM = {"categoryName", "comment"};
    private static final int[] TO = {R.id.categoryNameTextView, R.id.commentTextView};

    public CategoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.category, container, false);

        listView = (ListView) view.findViewById(R.id.listView);

        // Stays visible until handler dismisses it; the back key can cancel it, but a touch
        // outside cannot.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The request runs off this thread, so the view is returned at once and the list fills in
        // later.
        Thread thread = new Thread(this);
        thread.start();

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
        getActivity().getActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_tile));
        //アナリティクスにフラグメント名を送信
        try {
            // Returns early when the fragment is not attached, because getActivity would then be
            // null and Analytics needs an activity.
            if (!isAdded()) {
                return;
            }
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // The class's simple name is reported as both the screen name and the screen class.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set title
        try {
            // Caught so that a missing action bar does not stop the fragment from being created.
            this.getActivity().getActionBar().setTitle("カテゴリ検索");
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items that are already in the menu from showing up twice after the
        // shared menu resource is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int menuItemId = item.getItemId();
        // Only the share item is consumed here; it opens a plain-text chooser with a fixed subject
        // and text.
        if (menuItemId == R.id.menu_share) {
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
            builder.setChooserTitle("共有");
            builder.setSubject("【神社がいいね お寺がいいね】アクセスランキングはこちら");
            builder.setText("【神社がいいね お寺がいいね】アクセスランキングはこちら https://shrine-temple.example/");
            builder.setType("text/plain");
            builder.startChooser();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void run() {
        // sendEmptyMessage(0) only wakes handler; the message's what value is never read.
        response = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * handleMessage runs there rather than on the worker thread and can touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            // Rows are built only when the body is non-empty and is not the literal "fail";
            // otherwise the list is left as it is, but the dialog below is still dismissed.
            try {
                //通信OK！
                if (response != null && response.length() != 0 && !response.equals("fail")) {
                    //JSONパース
                    final List<Map<String, Object>> list = parseJSON(response);
                    // Each row map supplies the FROM keys to the category_list layout.
                    SimpleAdapter adapter = new SimpleAdapter(getActivity().getApplicationContext(), list, R.layout.category_list, FROM, TO);
                    listView.setAdapter(adapter);

                    // The listener closes over the same list the adapter shows, so position
                    // indexes the tapped row directly.
                    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Map<String, Object> item = list.get(position);
                            String categoryId = item.get("categoryId").toString();
                            // The transaction is begun up front but committed only on branches
                            // that navigate; branches that show a dialog leave it uncommitted.
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                            //旧国名
                            if (categoryId.equals("0")) {
                                // parseJSON always appends the "0" row last.
                                OldAreaFragment fragment = new OldAreaFragment();
                                fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                                return;
                            }

                            //お気に入り
                            if (categoryId.equals("00")) {
                                // An empty default means no account is stored; both the email and
                                // the hashed password must be non-empty to continue.
                                SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                String email = pref.getString(getText(R.string.email).toString(), "");
                                String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
                                //アカウント未取得だったら
                                if (email.length() == 0 || hashedPassword.length() == 0) {
                                    // The positive and neutral buttons share one NoLoginListener
                                    // class, which tells them apart by the which argument.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                    alertDialog.setTitle("お気に入り検索条件");
                                    alertDialog.setMessage("検索条件の保存には、プレミアム・Pro会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「基本情報設定」から登録をお願いします。");
                                    alertDialog.setPositiveButton("ログイン画面", new NoLoginListener());
                                    alertDialog.setNeutralButton("基本情報設定", new NoLoginListener());
                                    alertDialog.setNegativeButton("キャンセル", null);
                                    alertDialog.show();
                                    return;
                                }
                                //広告が表示されるユーザーだったら
                                if (((TemplateActivity) getActivity()).isPremium.equals("0")) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                    alertDialog.setMessage("この機能は、プレミアム・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。");
                                    alertDialog.setNeutralButton("登録", new JoinPremiumListener());
                                    alertDialog.setNegativeButton("キャンセル", null);
                                    alertDialog.show();
                                    return;
                                }

                                //広告が表示されないユーザーだったら
                                {
                                    SavedSearchFragment fragment = new SavedSearchFragment();
                                    fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();

                                }


                                return;
                            }

                            //位置検索
                            if (categoryId.equals("000")) {
                                // parseJSON always puts the "000" row first.
                                SearchLocationFragment fragment = new SearchLocationFragment();
                                fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                                return;
                            }

                            //カテゴリ検索
                            Bundle bundle = new Bundle();
                            // Server-supplied categories open SearchResultFragment with kind "4"
                            // and the tapped row's id and name as arguments.
                            bundle.putString("kind", "4");
                            bundle.putString("categoryId", categoryId);
                            bundle.putString("categoryName", item.get("categoryName").toString());
                            SearchResultFragment fragment = new SearchResultFragment();
                            fragment.setArguments(bundle);
                            fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();

                        }
                    });
                }

                //プログレスバーを止める
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Runs whether or not rows were built, so a failed or rejected request still
                    // clears the spinner.
                    progressDialog.dismiss();
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Called on the worker thread. It appends a fixed path with jbKind=0 to the scheme and host
     * from string resources, sends a ClientName header and reads the whole body with the platform
     * default charset. Any exception, including the IOException getInputStream throws for an error
     * status, makes it return null.
     */
    public String doGet () {
        //カテゴリ一覧取得APIのURL
        String urlStr   = getText(R.string.https).toString() + getText(R.string.serverUrl) + "/mapp/categoryJSON.htm?jbKind=0";

        String response = null;

        try {
            // URLオブジェクトの生成
            URL url = new URL(urlStr);

            // URLへの接続と接続設定
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");

            // レスポンスを受け取る
            final InputStream is = con.getInputStream();
            final InputStreamReader isr = new InputStreamReader(is);
            final StringBuilder sb = new StringBuilder();
            final char[] b = new char[1024];
            int line;
            // read returns -1 only at end of stream; for example, 2500 chars arrive as 1024, 1024
            // and 452, and the loop then stops.
            while (0 <= (line = isr.read(b))) {
                sb.append(b, 0, line);
            }
            response = sb.toString();
        }
        catch (Exception ex) {

        }

        return response;
    }

    /**
     * Expects {"list":[{categoryId, categoryName, comment}, ...]} and returns the fixed "000" row,
     * then the server rows in order, then the fixed "0" row; three server rows give five rows. If
     * the root or "list" cannot be read, the list is empty. If row i lacks a key, the result holds
     * "000" and rows 0 to i-1, without the "0" row.
     */
    public List<Map<String, Object>> parseJSON (final String json) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {

            JSONObject rootObject = new JSONObject(json);
            JSONArray resultsArray = rootObject.getJSONArray("list");
            //位置から検索
            Map<String, Object> mapData = new HashMap<String, Object>();
            mapData.put("categoryId", "000");
            mapData.put("categoryName", "位置から検索");
            mapData.put("comment", "位置や距離を指定して検索します");
            list.add(mapData);

            for (int i=0; i<resultsArray.length(); i++) {
                mapData = new HashMap<String, Object>();
                mapData.put("categoryId", resultsArray.getJSONObject(i).getString("categoryId"));
                mapData.put("categoryName", resultsArray.getJSONObject(i).getString("categoryName"));
                mapData.put("comment", resultsArray.getJSONObject(i).getString("comment"));
                list.add(mapData);
            }

            //旧国名
            mapData = new HashMap<String, Object>();
            mapData.put("categoryId", "0");
            mapData.put("categoryName", "五畿八道 旧国名検索");
            mapData.put("comment", "旧国名で検索できます");
            list.add(mapData);

        }
        catch (JSONException ex) {

        }

        return list;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Uses the enclosing fragment's FragmentManager, so the fragment must still be attached when a
     * button is pressed.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            // BUTTON_POSITIVE opens PreferenceFragment (the login screen); BUTTON_NEUTRAL opens
            // UserRegistSelectFragment under the tag "UserRegistSelectFragment".
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Declared in this case, the variable stays in scope for the later cases of
                    // the switch, which is why the neutral case assigns it without redeclaring it.
                    Fragment fragment = new PreferenceFragment();
                    fragmentTransaction.replace(R.id.fragment, fragment, "PreferenceFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:

                    return;
                case DialogInterface.BUTTON_NEUTRAL:
                    fragment = new UserRegistSelectFragment();
                    fragmentTransaction.replace(R.id.fragment, fragment, "UserRegistSelectFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
            }
        }
    }

    /**
     * Only the neutral button navigates; it pushes JoinPremiumFragment under its simple class name
     * so that back returns to this list.
     */
    public class JoinPremiumListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    return;
                case DialogInterface.BUTTON_NEUTRAL:
                    Fragment fragment = new JoinPremiumFragment();
                    fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
            }
        }
    }

}
