/*
 * Shows the signed-in user's saved search conditions as a list fetched from the server, 50 rows
 * per page. onStart checks the stored credentials. When both the email and the hashed password are
 * empty it offers login or registration; otherwise it shows a progress dialog and starts a thread
 * on this fragment's run, which calls doGet and parseJSON and then messages handler. The handler,
 * on the UI thread, builds one row per entry, sets the paging buttons and count text, and
 * dismisses the dialog. The fields page, response and searchList are shared between that thread
 * and the handler, and the next and previous listeners change page before starting the same fetch
 * again.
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
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// お気に入り検索条件の一覧画面
public class SavedSearchFragment extends Fragment implements Runnable {
    private OnFragmentInteractionListener mListener;
    /**
     * Created anew for each fetch by onStart and by both paging listeners; the handler dismisses
     * it after drawing either the list or the failure state.
     */
    private ProgressDialog progressDialog;
    /**
     * Raw body written by the worker thread in run and read afterwards by the handler. It is null
     * when doGet hit any exception, and the literal "fail" is treated the same as null or empty.
     */
    String response;
    /**
     * Current page number kept as a decimal string, starting at "1". It is sent as the page
     * parameter, parsed when a paging button steps it, and used to compute the row range shown.
     */
    String page = "1";

    // 都道府県
    List<String> prefectureKanji = Arrays.asList(
            "",
            "北海道",
            "青森県",
            "岩手県",
            "宮城県",
            "秋田県",
            "山形県",
            "福島県",
            "茨城県",
            "栃木県",
            "群馬県",
            "埼玉県",
            "千葉県",
            "東京都",
            "神奈川県",
            "新潟県",
            "富山県",
            "石川県",
            "福井県",
            "山梨県",
            "長野県",
            "岐阜県",
            "静岡県",
            "愛知県",
            "三重県",
            "滋賀県",
            "京都府",
            "大阪府",
            "兵庫県",
            "奈良県",
            "和歌山県",
            "鳥取県",
            "島根県",
            "岡山県",
            "広島県",
            "山口県",
            "徳島県",
            "香川県",
            "愛媛県",
            "高知県",
            "福岡県",
            "佐賀県",
            "長崎県",
            "熊本県",
            "大分県",
            "宮崎県",
            "鹿児島県",
            "沖縄県",
            ""
    );

    // おきにいり検索一覧
    List<Map<String, Object>> searchList;

    /**
     * Handles the buttons of the not-logged-in dialog. The positive button replaces the content
     * with PreferenceFragment and the neutral button with UserRegistSelectFragment, both added to
     * the back stack so that Back returns here. A transaction is begun for every click, but only
     * those two cases commit it.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 各ボタンで処理を分ける
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // which is the DialogInterface button constant; the negative button has its own
            // listener, so it never reaches this switch.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // ログイン画面へ
                    PreferenceFragment preferenceFragment = new PreferenceFragment();
                    transaction.replace(R.id.fragment, preferenceFragment, preferenceFragment.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    // 基本設定値入力
                    UserRegistSelectFragment tutorialFragment = new UserRegistSelectFragment();
                    transaction.replace(R.id.fragment, tutorialFragment, tutorialFragment.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Enables the options menu and wires the paging buttons; no data is loaded here, because
     * fetching starts from onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Menuの作成
        setHasOptionsMenu(true);
        View retView = inflater.inflate(R.layout.saved_search, container, false);

        // イベントの追加
        Button nextButton = (Button) retView.findViewById(R.id.nextButton);
        // Both listeners are field initialisers, so they already exist by the time the view is
        // created.
        nextButton.setOnClickListener(nextSearchListener);
        Button prevButton = (Button) retView.findViewById(R.id.previousButton);
        prevButton.setOnClickListener(previousSearchListener);

        return retView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Runs on every start, so coming back to this fragment from the back stack fetches again the
     * page currently held in page.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.getActivity().getActionBar().setBackgroundDrawable(
                this.getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Returns early when the fragment is no longer attached, before the analytics and
            // preference calls that need the activity.
            if (!isAdded()) return;
            // GoogleAnalytics対応
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
            analytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
            // ログイン済みかチェックして、未ログインならメッセージを出す
            SharedPreferences pref = getActivity().getSharedPreferences(
                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // The dialog appears only when both stored values are empty; having either one stored
            // is enough to go on and fetch.
            if (pref.getString(getText(R.string.email).toString(), "").length() == 0
                    && pref.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {

                // データがない場合(未ログイン)はダイアログ表示
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("ログインされていません")
                        .setMessage("お気に入り検索条件を利用するには、基本情報設定が必要です。\n"
                                + "設定済みの方は「ログイン画面」からログインをお願いします。"
                                + "未設定の方は「基本情報設定」から設定をお願いします。")
                        .setPositiveButton("ログイン画面", new NoLoginListener())
                        .setNeutralButton("基本情報設定", new NoLoginListener())
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            // Cancel pops the back stack and leaves this screen, since the list
                            // cannot be loaded without login.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 前の画面へ戻る
                                getFragmentManager().popBackStack();
                            }
                        })
                        .show();

                // Returns without starting a fetch, so the list area stays as inflated.
                return;
            } else {
                // 一覧を作成する
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The dialog can be dismissed with Back but not by touching outside it. Dismissing
                // it does not stop the worker thread, and the handler still redraws the list when
                // the thread finishes.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // run does network I/O through doGet, so it runs off the UI thread; the results
                // come back through handler.
                Thread thread = new Thread(this);
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The handler later replaces this title with one that includes the page number.
            this.getActivity().getActionBar().setTitle("お気に入り検索条件");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 最初にすべてのメニューを削除する
        menu.clear();
        // MainMenuを生成
        inflater.inflate(R.menu.menu_add, menu);
        // menu.clear above removes items added by the activity or other fragments, so only the
        // menu_add item is shown here.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens SearchEditFragment without arguments. The row edit button supplies searchId and
        // savedSearch when an existing entry is edited.
        if (item.getItemId() == R.id.menu_add) {
            // 新規登録
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment fragment = new SearchEditFragment();
            transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // 一覧データの取得
    @Override
    public void run() {
        // searchList is replaced only for a usable response, so after a failure it still holds the
        // previous list, although the failure branch of the handler does not draw it.
        response = doGet();

        if (response != null && response.length() != 0 && !response.equals("fail")) {
            searchList = parseJSON(response);
        }

        // Sent on every path, so the handler always runs after a fetch, whether it succeeded or
        // not.
        handler.sendEmptyMessage(0);
    }

    /**
     * Created during field initialisation with no looper argument, so it delivers on the looper of
     * the thread that constructs the fragment, which is where the view changes below must happen.
     * The message code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Uses the same test as run: a null, empty or "fail" response clears the rows and
                // the count text and leaves the paging buttons as they were.
                if (response == null || response.length() == 0 || response.equals("fail")) {
                    LinearLayout layout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    layout.removeAllViews();
                    TextView tx1 = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    tx1.setText("");
                    // タイトルを変える
                    getActivity().getActionBar().setTitle("お気に入り(" + page + "ページ)");

                } else {
                    // Total row count for the count text; 0 when rowCounts is missing or the body
                    // is not a JSON object.
                    int rowCounts = parseJSONRowCounts(response);
                    LayoutInflater layoutInflater =
                            (LayoutInflater) getActivity()
                                    .getApplicationContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // スクリーンサイズの取得
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    float density = dm.density;

                    LinearLayout layout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Removes the rows of the previous page before the new ones are added.
                    layout.removeAllViews();

                    for (int i = 0; i < searchList.size(); i++) {
                        // 直接リソースからLayoutViewを作成する
                        final View view = layoutInflater.inflate(R.layout.saved_search_list, null);
                        Map<String, Object> saveSearch = searchList.get(i);
                        // 検索条件の取得
                        TextView kind = (TextView) view.findViewById(R.id.kindTextView);
                        TextView condition = (TextView) view.findViewById(R.id.conditionTextView);

                        // 検索条件を生成
                        String conditionStr = "";
                        // The prefecture code indexes prefectureKanji directly, so "13" parses to
                        // 13 and gives the entry at index 13, 東京都. Codes that are "00", empty or
                        // not numeric add nothing. Index 48 holds an empty string, so code "48"
                        // adds the label with no name, and a larger number throws, which the catch
                        // below turns into the error dialog.
                        if (saveSearch.get("prefecture") != null
                                && saveSearch.get("prefecture").toString().length() != 0
                                && !saveSearch.get("prefecture").equals("00")
                                && StringUtil.isNumber(saveSearch.get("prefecture").toString())) {
                            conditionStr += "都道府県：<font color=#ff0000>" +
                                    prefectureKanji.get(Integer.parseInt(saveSearch.get("prefecture").toString())) +
                                    "</font>";
                        }

                        // kindによって検索キーワードの設定
                        if (saveSearch.get("kind").equals("0")) {
                            // Keywords pass through htmlEncode before being wrapped in font tags,
                            // so characters such as < in a saved keyword show literally after
                            // Html.fromHtml. Kinds 0 and 1 both label the keyword as 名称.
                            conditionStr += " 名称：<font color=#ff0000>" + TextUtils.htmlEncode(saveSearch.get("keyword").toString()) + "</font>";
                            kind.setText("【名称で検索】");
                        } else if (saveSearch.get("kind").equals("1")) {
                            kind.setText("【祭神・本尊で検索】");
                            conditionStr += " 名称：<font color=#ff0000>" + TextUtils.htmlEncode(saveSearch.get("keyword").toString()) + "</font>";
                        } else if (saveSearch.get("kind").equals("2")) {
                            kind.setText("【住所で検索】");
                            conditionStr += " 住所：<font color=#ff0000>" + TextUtils.htmlEncode(saveSearch.get("keyword").toString()) + "</font>";
                        } else if (saveSearch.get("kind").equals("3")) {
                            kind.setText("【近くの神社・お寺を検索】");
                            // Coordinates are shown to four decimals, so 35.681236 becomes
                            // 35.6812. The stored Double is turned into text and parsed back
                            // first.
                            conditionStr += " 緯度：<font color=#ff0000>" +
                                    String.format("%.4f", Double.parseDouble(saveSearch.get("latitude").toString())) +
                                    "</font>";
                            conditionStr += " 経度：<font color=#ff0000>" +
                                    String.format("%.4f", Double.parseDouble(saveSearch.get("longitude").toString())) +
                                    "</font>";
                        } else if (saveSearch.get("kind").equals("4")) {
                            // Kind 4 shows only the category name as its label and adds no
                            // keyword, so the condition line holds at most the prefecture part.
                            // When categoryName is absent, because parseJSON skips a JSON null,
                            // the label is a single space.
                            kind.setText(" " + (saveSearch.get("categoryName") != null ? saveSearch.get("categoryName").toString() : ""));
                        } else if (saveSearch.get("kind").equals("5")) {
                            kind.setText("【旧国名で検索】");
                            conditionStr += " 旧国名：<font color=#ff0000>" + TextUtils.htmlEncode(saveSearch.get("keyword").toString()) + "</font>";
                        } else if (saveSearch.get("kind").equals("6")) {
                            kind.setText("【位置から検索】");
                            // distance is an Integer from parseJSON, so it is inserted without
                            // escaping; for example, 5 gives 5km以内.
                            conditionStr += "指定位置から<font color=#ff0000>" + saveSearch.get("distance").toString() + "km以内</font>";
                        } else if (saveSearch.get("kind").equals("8")) {
                            kind.setText("【全文検索】");
                            conditionStr += "<font color=#ff0000>" + TextUtils.htmlEncode(saveSearch.get("keyword").toString()) + "</font>";
                        } else {
                            // Any kind not matched above shows the saved name instead. This branch
                            // assigns rather than appends, so a prefecture part built earlier is
                            // dropped.
                            kind.setText("【お気に入り検索条件】");
                            conditionStr = "名称：" + TextUtils.htmlEncode(saveSearch.get("name").toString());
                        }
                        // Html.fromHtml applies the font tags, so the values appear in red.
                        condition.setText(Html.fromHtml(conditionStr));
                        View edit = view.findViewById(R.id.editButton);
                        // Copied into a final local so that each row's listeners look up their own
                        // entry in searchList when tapped.
                        final int position = i;
                        edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cast holds because parseJSON builds each entry as a HashMap,
                                // which is also what lets putSerializable accept it.
                                HashMap<String, Object> editSearch = (HashMap<String, Object>) searchList.get(position);
                                // 編集画面を開く
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putInt("searchId",
                                        Integer.parseInt(editSearch.get("searchId").toString()));
                                bundle.putSerializable("savedSearch", editSearch);
                                Fragment editFragment = new SearchEditFragment();
                                editFragment.setArguments(bundle);
                                transaction.replace(R.id.fragment, editFragment, editFragment.getClass().getSimpleName());
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        });

                        // Tapping the row itself runs the saved search: each stored condition is
                        // copied into the bundle for SearchResultFragment, and unset values are
                        // skipped.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HashMap<String, Object> searchResult = (HashMap<String, Object>) searchList.get(position);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putString("kind", searchResult.get("kind").toString());
                                // "00" means no prefecture, so the key is left out of the bundle.
                                if (!searchResult.get("prefecture").equals("00"))
                                    bundle.putString("prefecture", searchResult.get("prefecture").toString());

                                if (searchResult.get("jbKind") != null)
                                    bundle.putString("jbKind", searchResult.get("jbKind").toString());

                                if (searchResult.get("keyword") != null)
                                    bundle.putString("keyword", searchResult.get("keyword").toString());

                                if (searchResult.get("categoryName") != null)
                                    bundle.putString("categoryName", searchResult.get("categoryName").toString());

                                if (searchResult.get("categoryId") != null)
                                    bundle.putString("categoryId", searchResult.get("categoryId").toString());

                                // Zero coordinates, zoom and distance count as unset and are left
                                // out. The values are stored as Double and Integer, so toString
                                // followed by a parse gives back the same numbers.
                                if (Double.parseDouble(searchResult.get("longitude").toString()) != 0)
                                    bundle.putDouble("longitude", Double.parseDouble(searchResult.get("longitude").toString()));

                                if (Double.parseDouble(searchResult.get("latitude").toString()) != 0)
                                    bundle.putDouble("latitude", Double.parseDouble(searchResult.get("latitude").toString()));

                                if (Integer.parseInt(searchResult.get("zoom").toString()) != 0)
                                    bundle.putInt("zoom", Integer.parseInt(searchResult.get("zoom").toString()));

                                if (Integer.parseInt(searchResult.get("distance").toString()) != 0)
                                    bundle.putInt("distance", Integer.parseInt(searchResult.get("distance").toString()));

                                if (searchResult.get("oldCountry") != null)
                                    bundle.putString("oldCountry", searchResult.get("oldCountry").toString());

                                if (searchResult.get("jbName") != null)
                                    bundle.putString("jbName", searchResult.get("jbName").toString());

                                if (searchResult.get("gods") != null)
                                    bundle.putString("gods", searchResult.get("gods").toString());

                                // The five flags default to "0" when absent, so the bundle always
                                // carries every flag key.
                                if (searchResult.get("visitedFlg") != null)
                                    bundle.putString("visitedFlg", searchResult.get("visitedFlg").toString());
                                else
                                    bundle.putString("visitedFlg", "0");

                                if (searchResult.get("planFlg") != null)
                                    bundle.putString("planFlg", searchResult.get("planFlg").toString());
                                else
                                    bundle.putString("planFlg", "0");

                                if (searchResult.get("unVisitedFlg") != null)
                                    bundle.putString("unVisitedFlg", searchResult.get("unVisitedFlg").toString());
                                else
                                    bundle.putString("unVisitedFlg", "0");

                                if (searchResult.get("autographFlg") != null)
                                    bundle.putString("autographFlg", searchResult.get("autographFlg").toString());
                                else
                                    bundle.putString("autographFlg", "0");

                                if (searchResult.get("favoriteFlg") != null)
                                    bundle.putString("favoriteFlg", searchResult.get("favoriteFlg").toString());
                                else
                                    bundle.putString("favoriteFlg", "0");

                                if (searchResult.get("address") != null)
                                    bundle.putString("address", searchResult.get("address").toString());

                                Fragment searchResultFragment = new SearchResultFragment();
                                searchResultFragment.setArguments(bundle);
                                transaction.replace(R.id.fragment, searchResultFragment, searchResultFragment.getClass().getSimpleName());
                                transaction.addToBackStack(null);
                                transaction.commit();

                            }
                        });

                        layout.addView(view);
                    }

                    // 次の検索、前の検索の制御
                    Button nextButton = (Button) getView().findViewById(R.id.nextButton);
                    Button previousButton = (Button) getView().findViewById(R.id.previousButton);
                    // Previous is enabled on every page except "1", so using that button can never
                    // take page below 1.
                    if (!page.equals("1")) {
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }
                    // Exactly 50 rows counts as a full page that may be followed by more. When the
                    // total is a multiple of 50, Next therefore stays enabled on the last page.
                    if (searchList.size() == 50) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }

                    // 検索結果件数、ページの文字表示
                    String conditionStr = "";
                    TextView tx1 = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    if (rowCounts != 0) {
                        String rowCountsStr = Integer.toString(rowCounts);
                        // The range assumes pages of 50 rows. For example, page "3" with 20 rows
                        // and rowCounts 120 gives 120件中101〜120件目. When rowCounts is 0 the text
                        // stays empty.
                        conditionStr = rowCountsStr + "件中"
                                + ((Integer.parseInt(page) - 1) * 50 + 1)
                                + "〜"
                                + ((Integer.parseInt(page) - 1) * 50 + searchList.size())
                                + "件目";
                    }
                    tx1.setText(conditionStr);

                    // タイトルを変える
                    getActivity().getActionBar().setTitle("お気に入り検索条件(" + page + "ページ)");


                }

                // Reached after either branch. An exception above skips this step and goes to the
                // catch, which shows the error dialog instead.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // getActivity is null once the fragment is detached, for example when the fetch
                // finishes after the user has left the screen; in that case the failure is only
                // logged.
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お気に入り検索条件")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }
    };

    // 次の検索
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        // Steps page up by one before the fetch, so "2" becomes "3" and doGet sends the new value.
        // The scroll view is moved to the top so the new page starts at its first row.
        @Override
        public void onClick(View v) {
            // ページを進める
            page = Integer.toString(Integer.parseInt(page) + 1);
            // 一覧を作成する
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);

            // SavedSearchFragment.this is needed because inside the anonymous listener, this
            // refers to the listener.
            Thread thread = new Thread(SavedSearchFragment.this);
            thread.start();
        }
    };

    // 前の検索
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        // Steps page down by one. The button is enabled only when page is not "1", so the result
        // is at least 1 when reached through it.
        @Override
        public void onClick(View v) {
            // ページを戻す
            page = Integer.toString(Integer.parseInt(page) - 1);
            // 一覧を作成する
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);

            Thread thread = new Thread(SavedSearchFragment.this);
            thread.start();
        }
    };


    /**
     * Sends a GET to the savedSearchJSON endpoint on the configured server, with page, a fixed
     * jbKind of 0, and the stored email and hashed password as form-encoded query parameters, and
     * returns the whole body as a string. Any exception, including the IOException that
     * getInputStream throws for an HTTP error status, yields null. It runs on the worker thread
     * but reads preferences through getActivity, so the fragment must still be attached.
     */
    public String doGet() {
        HttpURLConnection con = null;
        InputStream is = null;
        String result = null;

        // データを送る変数
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The URL ends with ?, so the encoded parameters are appended directly after it.
        String url = "https://"
                + getText(R.string.serverUrl)
                + "/mapp/savedSearchJSON.htm?";

        try {
            // データ設定
            params.add(new BasicNameValuePair("page", page));
            // 種別は固定で0を指定
            params.add(new BasicNameValuePair("jbKind", "0"));

            // SharedPreferencesからEmailアドレスとパスワードを取得する
            SharedPreferences pref = getActivity().getSharedPreferences(
                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email",
                    pref.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword",
                    pref.getString(getText(R.string.hashedPassword).toString(), "")));
            // 検索の実行条件部分の追加
            String param = URLEncodedUtils.format(params, "UTF-8");
            url += param;
            URL httpUrl = new URL(url);
            con = (HttpURLConnection) httpUrl.openConnection();
            // Every request carries a fixed ClientName header.
            con.setRequestProperty("ClientName", "myojiAndroid");

            is = con.getInputStream();

            // レスポンスを返す
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder responseData = new StringBuilder();
            // Reads in chunks of 1024 chars until read returns -1, appending only the number of
            // chars actually read each time.
            char[] buf = new char[1024];
            int readSize = 0;
            while (true) {
                readSize = isr.read(buf);
                if (readSize < 0) {
                    break;
                }
                responseData.append(buf, 0, readSize);
            }
            result = responseData.toString();

        } catch (Exception ex) {
            return null;
        }

        return result;
    }

    /**
     * Turns the list array of the body into one HashMap per saved search. getInt, getString and
     * getDouble throw when a key is missing, which ends the loop; the catch then returns the
     * entries built so far, so a bad item cuts the list short at that point. categoryName is the
     * only field left out when its JSON value is null, which the row code checks for.
     */
    public List<Map<String, Object>> parseJSON(String jsonStr) {

        // JSONをパースして検索結果が入ったHashを返す
        List<Map<String, Object>> savedSearchList = new ArrayList<Map<String, Object>>();
        Map<String, Object> saveSearch = null;
        try {
            JSONObject theJSON = new JSONObject(jsonStr);
            // A body without a list array throws at the first loop test, so the result is an empty
            // list.
            for (int i = 0; i < theJSON.getJSONArray("list").length(); i++) {
                // ループするたびに初期化して実体を作る
                saveSearch = new HashMap<String, Object>();
                // Hashに結果が入ったものを検索一覧に追加する
                saveSearch.put("searchId", (theJSON.getJSONArray("list").getJSONObject(i).getInt("searchId")));
                saveSearch.put("jbKind", theJSON.getJSONArray("list").getJSONObject(i).getString("jbKind"));
                saveSearch.put("name", theJSON.getJSONArray("list").getJSONObject(i).getString("name"));
                saveSearch.put("kind", theJSON.getJSONArray("list").getJSONObject(i).getString("kind"));
                saveSearch.put("keyword", theJSON.getJSONArray("list").getJSONObject(i).getString("keyword"));
                saveSearch.put("prefecture", theJSON.getJSONArray("list").getJSONObject(i).getString("prefecture"));
                // Coordinates are stored as Double, and distance and zoom as Integer; the row
                // click handler turns these back into text and parses them again.
                saveSearch.put("longitude", theJSON.getJSONArray("list").getJSONObject(i).getDouble("longitude"));
                saveSearch.put("latitude", theJSON.getJSONArray("list").getJSONObject(i).getDouble("latitude"));
                saveSearch.put("categoryId", theJSON.getJSONArray("list").getJSONObject(i).getString("categoryId"));
                if (!theJSON.getJSONArray("list").getJSONObject(i).isNull("categoryName"))
                    saveSearch.put("categoryName", theJSON.getJSONArray("list").getJSONObject(i).getString("categoryName"));
                saveSearch.put("distance", theJSON.getJSONArray("list").getJSONObject(i).getInt("distance"));
                saveSearch.put("oldCountry", theJSON.getJSONArray("list").getJSONObject(i).getString("oldCountry"));
                saveSearch.put("zoom", theJSON.getJSONArray("list").getJSONObject(i).getInt("zoom"));
                saveSearch.put("gods", theJSON.getJSONArray("list").getJSONObject(i).getString("gods"));
                saveSearch.put("jbName", theJSON.getJSONArray("list").getJSONObject(i).getString("jbName"));
                saveSearch.put("visitedFlg", theJSON.getJSONArray("list").getJSONObject(i).getString("visitedFlg"));
                saveSearch.put("planFlg", theJSON.getJSONArray("list").getJSONObject(i).getString("planFlg"));
                saveSearch.put("unVisitedFlg", theJSON.getJSONArray("list").getJSONObject(i).getString("unVisitedFlg"));
                saveSearch.put("favoriteFlg", theJSON.getJSONArray("list").getJSONObject(i).getString("favoriteFlg"));
                saveSearch.put("autographFlg", theJSON.getJSONArray("list").getJSONObject(i).getString("autographFlg"));
                saveSearch.put("address", theJSON.getJSONArray("list").getJSONObject(i).getString("address"));

                savedSearchList.add(saveSearch);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return savedSearchList;
    }

    /**
     * Reads the top-level rowCounts total. Invalid JSON or a missing key gives 0, which leaves the
     * count text empty.
     */
    public int parseJSONRowCounts(String jsonStr) {

        int rowCounts = 0;
        try {
            JSONObject theJSON = new JSONObject(jsonStr);
            rowCounts = theJSON.getInt("rowCounts");
        } catch (JSONException e) {
            rowCounts = 0;
        }

        return rowCounts;
    }

    /**
     * Callback type held in mListener, which onDetach resets to null.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
