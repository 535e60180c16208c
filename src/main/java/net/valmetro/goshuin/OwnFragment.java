/*
 * Shows the signed-in user's own posts in a paged list filtered by kind, with tab buttons that
 * show per-kind totals and shortcuts to favorites, saved searches, rankings and new-post screens.
 * getData marks a load as running, shows a spinner and starts a worker thread on run(), which
 * calls doGet with the current page and kind and hands the body to the handler; the handler parses
 * it with parseJSON, appends it to l and redraws the list. getUserData separately fetches the
 * nickname and totals, which the scroll listener compares with l.size() to stop paging. The fields
 * kind, page, l and isLoading are shared by the tab buttons, the scroll listener, the worker
 * thread and the handler, so a tab change must reset l and page and set kind before calling
 * getData. Row and image clicks open an image dialog, a picture page or an edit screen, depending
 * on whether the row carries a worship id or an autograph image.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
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
 * Implements Runnable so that getData can start a plain Thread on this fragment; run() is the
 * background half of each list load.
 */
public class OwnFragment extends Fragment implements Runnable {

    private OnFragmentInteractionListener mListener;
    /**
     * Recreated on every getData call and dismissed by the handler on both the success path and
     * the error path.
     */
    private ProgressDialog progressDialog;
    /**
     * Static, so the flag is shared by every instance of this fragment; onScrollStateChanged sets
     * it and onScroll reads it, so extra pages load only while the user is touch-scrolling or
     * flinging and not when the list merely lays out with its end in view.
     */
    private static Boolean sScrolling = false;
    ListView listView;
    /**
     * Body of the latest list request, written by the worker thread in run() and read by the
     * handler; null when doGet failed.
     */
    String response;
    /**
     * 1-based page number sent to the server; each tab change resets it to 1 and the scroll
     * listener increments it before each extra load.
     */
    int page = 1;
    /**
     * Which list is shown, going by the tab button that sets each value: "0" all posts, "1" visit
     * records, "2" autographs, "3" likes; sent as the kind parameter and used to pick the total
     * that stops paging.
     */
    String kind = "0";
    /**
     * Keeps loads from overlapping: getData sets it and returns early while it is true, and run()
     * clears it after the handler message is queued.
     */
    boolean isLoading = false;
    /**
     * Indexed by the numeric prefecture field of a row; index 0 and the last index are empty
     * strings, so 1 through 47 map to names, e.g. prefecture "13" gives 東京都 followed by the
     * address text.
     */
    List<String> prefectureKanji = Arrays.asList("", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県",
            "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県",
            "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県",
            "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "");
    /**
     * Rows currently shown, one map per post as built by parseJSON; tab changes replace it with a
     * new empty list and the handler appends each page to it.
     */
    List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
    /**
     * Server totals per kind from getUserData, compared with l.size() to stop paging; they stay 0
     * until that request succeeds.
     */
    int allCount = 0;
    int visitHistoryCount = 0;
    int autographCount = 0;
    int likeCount = 0;
    /**
     * True while the new-post overlay is attached, so repeated taps on the add button don't stack
     * overlays.
     */
    boolean showPopup = false;

    public OwnFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the starting kind before the view exists so onStart can load and highlight the
     * matching tab; with no arguments the all-posts list ("0") is kept.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // kind "1" from TopFragment opens the visit records
        if (getArguments() != null) kind = getArguments().getString("kind", "0");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, which puts the edit item in the action bar.
        setHasOptionsMenu(true);

        final View rootView = inflater.inflate(R.layout.own, container, false);
        ((Button) rootView.findViewById(R.id.favoriteListButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPremium "0" blocks the feature: the dialog offers the join screen through
                // JoinPremiumListener and the navigation below is skipped.
                if (((TemplateActivity) getActivity()).isPremium.equals("0")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お気に入り神社")
                            .setMessage("この機能は、プレミアム・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                            .setNeutralButton("登録", new JoinPremiumListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                    return;
                }
                // Replaces the shared fragment container and adds to the back stack; on Back this
                // instance returns with l still filled, so onStart skips the load and only
                // restores the tab highlight.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                FavoriteFragment favoriteFragment = new FavoriteFragment();
                ft.replace(R.id.fragment, favoriteFragment, favoriteFragment.getClass().getSimpleName());
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        ((Button) rootView.findViewById(R.id.favoriteSearchButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same premium gate as the favorites list button, with its own dialog title.
                if (((TemplateActivity) getActivity()).isPremium.equals("0")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お気に入り検索")
                            .setMessage("この機能は、プレミアム・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                            .setNeutralButton("登録", new JoinPremiumListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                    return;
                }

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                SavedSearchFragment savedSearchFragment = new SavedSearchFragment();
                ft.replace(R.id.fragment, savedSearchFragment, savedSearchFragment.getClass().getSimpleName());
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        ((Button) rootView.findViewById(R.id.evalRankingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same premium gate again, in front of the ranking screen.
                if (((TemplateActivity) getActivity()).isPremium.equals("0")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("おすすめ度ランキング")
                            .setMessage("この機能は、プレミアム・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                            .setNeutralButton("登録", new JoinPremiumListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                    return;
                }

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                EvalRankingFragment evalRankingFragment = new EvalRankingFragment();
                ft.replace(R.id.fragment, evalRankingFragment, evalRankingFragment.getClass().getSimpleName());
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        ((Button) rootView.findViewById(R.id.allButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already active only scrolls to the top; any other tab
                // resets the list state and loads page 1 of that kind.
                if (kind.equals("0")) {
                    listView.scrollTo(0, 0);
                } else {
                    // Order matters: l and page are reset and kind is set before getData, because
                    // doGet reads page and kind on the worker thread; invalidateViews drops the
                    // old rows at once since getCount now returns 0.
                    l = new ArrayList<>();
                    page = 1;
                    kind = "0";
                    listView.invalidateViews();
                    ((Button) getView().findViewById(R.id.allButton)).setBackgroundResource(R.drawable.own_button_selected);
                    ((Button) getView().findViewById(R.id.visitHistoryButton)).setBackground(null);
                    ((Button) getView().findViewById(R.id.autographButton)).setBackground(null);
                    ((Button) getView().findViewById(R.id.likeButton)).setBackground(null);

                    // getData does nothing while isLoading is true, so this call depends on no
                    // other load running.
                    getData();
                }
            }
        });
        ((Button) rootView.findViewById(R.id.visitHistoryButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the all-posts tab, here for kind "1".
                if (kind.equals("1")) {
                    listView.scrollTo(0, 0);
                } else {
                    l = new ArrayList<>();
                    page = 1;
                    kind = "1";
                    listView.invalidateViews();
                    ((Button) getView().findViewById(R.id.allButton)).setBackground(null);
                    ((Button) getView().findViewById(R.id.visitHistoryButton)).setBackgroundResource(R.drawable.own_button_selected);
                    ((Button) getView().findViewById(R.id.autographButton)).setBackground(null);
                    ((Button) getView().findViewById(R.id.likeButton)).setBackground(null);

                    getData();
                }
            }
        });
        ((Button) rootView.findViewById(R.id.autographButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for kind "2".
                if (kind.equals("2")) {
                    listView.scrollTo(0, 0);
                } else {
                    l = new ArrayList<>();
                    page = 1;
                    kind = "2";
                    listView.invalidateViews();
                    ((Button) getView().findViewById(R.id.allButton)).setBackground(null);
                    ((Button) getView().findViewById(R.id.visitHistoryButton)).setBackground(null);
                    ((Button) getView().findViewById(R.id.autographButton)).setBackgroundResource(R.drawable.own_button_selected);
                    ((Button) getView().findViewById(R.id.likeButton)).setBackground(null);

                    getData();
                }
            }
        });
        ((Button) rootView.findViewById(R.id.likeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for kind "3".
                if (kind.equals("3")) {
                    listView.scrollTo(0, 0);
                } else {
                    l = new ArrayList<>();
                    page = 1;
                    kind = "3";
                    listView.invalidateViews();
                    ((Button) getView().findViewById(R.id.allButton)).setBackground(null);
                    ((Button) getView().findViewById(R.id.visitHistoryButton)).setBackground(null);
                    ((Button) getView().findViewById(R.id.autographButton)).setBackground(null);
                    ((Button) getView().findViewById(R.id.likeButton)).setBackgroundResource(R.drawable.own_button_selected);

                    getData();
                }
            }
        });
        ((Button) rootView.findViewById(R.id.addButton)).setOnClickListener(addListener);

        // The scroll listener drives paging by calling getData when the end of the list comes into
        // view.
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnScrollListener(new ListViewOnScrollListener());

        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Screen width and density are read once here and captured by the adapter to size every
        // thumbnail.
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(metrics);
        final float density = metrics.density;

        // Rows are built straight from l; getItem and getItemId return the position, so the click
        // handlers read the map from l themselves.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = layoutInflater.inflate(R.layout.own_list, null);

                // Returns a blank row when the ListView asks for a position beyond l, which can
                // happen right after a tab change replaces l.
                if (l.size() <= position) {
                    return view;
                }
                final Map item = l.get(position);

                TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                TextView addressTextView = (TextView) view.findViewById(R.id.addressTextView);
                TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

                nameTextView.setText(item.get("jbName").toString());
                // prefecture is stored as a string and parsed into an index into prefectureKanji;
                // e.g. "27" yields 大阪府 followed by the address text.
                addressTextView.setText(prefectureKanji.get(Integer.parseInt(item.get("prefecture").toString())) + item.get("address").toString());
                TextView likeCountTextView = (TextView) view.findViewById(R.id.likeCountTextView);
                likeCountTextView.setText(item.get("likeCount").toString());
                ((TextView) view.findViewById(R.id.accessCountTextView)).setText(item.get("accessCount").toString());
                ImageView likeButton = (ImageView) view.findViewById(R.id.likeButton);
                // A non-zero worshipId marks a visit record, which shows the like count and icon;
                // other rows hide them with INVISIBLE so the layout keeps its space.
                if (Integer.parseInt(item.get("worshipId").toString()) != 0) {
                    likeCountTextView.setVisibility(View.VISIBLE);
                    likeButton.setVisibility(View.VISIBLE);
                } else {
                    likeCountTextView.setVisibility(View.INVISIBLE);
                    likeButton.setVisibility(View.INVISIBLE);
                }

                dateTextView.setText(item.get("date").toString());

                // Image choice: the autograph image first, else the first worship picture, else a
                // placeholder drawable chosen by jbKind ("1" one image, anything else the other);
                // parseJSON stores these with getString, so an empty string means the field is
                // empty.
                try {
                    if (item.get("autographImage") != null && item.get("autographImage").toString().length() != 0) {
                        // Thumbnails are squared to half the screen width minus 10 dp, e.g. 1080
                        // px wide at density 3 gives 540 - 30 = 510 px; centerInside keeps the
                        // aspect ratio inside that box.
                        Picasso.get()
                        .load("https://" + getText(R.string.serverUrl) + "/autographImages/" + item.get("autographImage").toString())
                        .resize((int)(metrics.widthPixels / 2 - (10 * density)), (int)(metrics.widthPixels / 2 - (10 * density)))
                        .centerInside()
                        .into(imageView);
                    } else if (item.get("worshipPicture1") != null && item.get("worshipPicture1").toString().length() != 0) {
                        Picasso.get()
                        .load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + item.get("worshipPicture1").toString())
                        .resize((int)(metrics.widthPixels / 2 - (10 * density)), (int)(metrics.widthPixels / 2 - (10 * density)))
                        .centerInside()
                        .into(imageView);
                    } else {
                        if (item.get("jbKind").equals("1")) {
                            imageView.setImageResource(R.drawable.no_photo_jinja);
                        } else {
                            imageView.setImageResource(R.drawable.no_photo_otera);
                        }
                    }
                } catch (Exception e) {}

                // Autograph rows open a zoomable dialog as wide as the window, visit records open
                // a web page of the record's pictures, and other rows ignore the tap.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (item.get("autographImage").toString().length() != 0) {
                                ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                                TouchImageView imageView2 = new TouchImageView(getActivity());
                                // The thumbnail already in the cell supplies the aspect ratio,
                                // while Picasso loads the full image into the TouchImageView
                                // asynchronously; if the cell holds no bitmap drawable yet, this
                                // line throws and the catch below drops the tap.
                                Bitmap image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                Picasso.get()
                                    .load("https://" + getText(R.string.serverUrl) + "/autographImages/" + item.get("autographImage").toString())
                                    .into(imageView2);
                                Display display = getActivity().getWindowManager().getDefaultDisplay();
                                Point windowSize = new Point();
                                display.getSize(windowSize);
                                // ratio stretches the dialog to the window width: a 1080 px window
                                // and a 510 x 680 thumbnail give ratio about 2.12 and a 1080 x
                                // 1440 dialog.
                                float ratio = (float)windowSize.x / image.getWidth();
                                imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                Dialog dialog = new Dialog(getActivity());
                                // requestFeature has to come before setContentView, or Android
                                // throws when content is already set.
                                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(imageView2);
                                dialog.getWindow().setLayout((int)(image.getWidth() * ratio), (int)(image.getHeight() * ratio));
                                dialog.show();
                            } else if (Integer.parseInt(item.get("worshipId").toString()) != 0) {
                                // JavaScript and zoom are enabled for the picture page; jbKind is
                                // fixed at 0 as in the list requests.
                                WebView webView = new WebView(getActivity());
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.getSettings().setBuiltInZoomControls(true);
                                webView.loadUrl("https://app-host.example/mapp/worshipPicture.htm?jbKind=0&worshipId=" +
                                        item.get("worshipId").toString());

                                WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                                DisplayMetrics metrics = new DisplayMetrics();
                                Display disp = wm.getDefaultDisplay();
                                disp.getMetrics(metrics);
                                float density = metrics.density;

                                Dialog dialog = new Dialog(getActivity());
                                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(webView);
                                // Fixed 310 dp square, e.g. 930 x 930 px at density 3.
                                dialog.getWindow().setLayout((int)(310 * density), (int)(310 * density));
                                dialog.show();
                            } else {
                                return;
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                return view;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return l.size();
            }
        });
        // Opens the editor for the tapped row, passing the row map along so the editor starts from
        // what the list already shows.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The callback parameter named l shadows the field, hence OwnFragment.this.l; the
                // cast works because parseJSON builds each row as a HashMap.
                HashMap map = (HashMap) OwnFragment.this.l.get(i);
                try {
                    // A missing key or a non-numeric id makes the click do nothing, through the
                    // catch at the end.
                    final int jbId = Integer.parseInt(map.get("jbId").toString());

                    FragmentManager fm = getFragmentManager();
                    final FragmentTransaction ft = fm.beginTransaction();
                    Bundle arguments = new Bundle();
                    // A non-zero worshipId selects the visit record editor; otherwise the row is
                    // treated as an autograph and autographId is used.
                    if (Integer.parseInt(map.get("worshipId").toString()) != 0) {
                        arguments.putInt("jbId", jbId);
                        arguments.putString("jbName", map.get("jbName").toString());
                        arguments.putInt("worshipId", Integer.parseInt(map.get("worshipId").toString()));
                        // Copies the formatted date under worshipDate; the map is the same object
                        // held in l, so the extra key stays on that row, and it travels as a
                        // Serializable HashMap.
                        map.put("worshipDate", map.get("date"));
                        arguments.putSerializable("worshipCard", map);
                        VisitHistoryEditFragment visitHistoryEditFragment = new VisitHistoryEditFragment();
                        visitHistoryEditFragment.setArguments(arguments);
                        ft.replace(R.id.fragment, visitHistoryEditFragment, visitHistoryEditFragment.getClass().getSimpleName());
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        arguments.putInt("jbId", jbId);
                        arguments.putString("jbName", map.get("jbName").toString());
                        arguments.putInt("autographId", Integer.parseInt(map.get("autographId").toString()));
                        // Same copy as above, under autographDate, before the map goes to the
                        // autograph editor.
                        map.put("autographDate", map.get("date"));
                        arguments.putSerializable("autograph", map);
                        AutographEditFragment autographEditFragment = new AutographEditFragment();
                        autographEditFragment.setArguments(arguments);
                        ft.replace(R.id.fragment, autographEditFragment, autographEditFragment.getClass().getSimpleName());
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                } catch (Exception e) {}
            }
        });

        return rootView;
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
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        // サブタイトル非表示
        getActivity().getActionBar().setSubtitle(null);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        // Runs on every return to this screen, including Back from the screens opened here, so
        // loading and highlighting are decided from the current l and kind.
        super.onStart();

        // アクションバーの背景
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        try {
            // Stops early when the fragment is not attached, since everything below needs the
            // activity and the view.
            if (!isAdded()) {
                return;
            }

            // Firebase Analytics
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

            // バックから戻ってきた場合、ボタンの色を復元
            if ((l == null || l.isEmpty()) && kind.equals("0")) {
                // First display of all posts: this branch only loads and does not touch the tab
                // backgrounds.
                getData();
            } else {
                // a kind given as argument starts with its own list
                if (l == null || l.isEmpty()) getData();
                ((Button) getView().findViewById(R.id.allButton)).setBackground(null);
                ((Button) getView().findViewById(R.id.visitHistoryButton)).setBackground(null);
                ((Button) getView().findViewById(R.id.autographButton)).setBackground(null);
                ((Button) getView().findViewById(R.id.likeButton)).setBackground(null);

                // Clears every tab and then highlights the one for kind, so a kind from the
                // arguments or a return via Back shows the right tab.
                if (kind.equals("0")) {
                    ((Button) getView().findViewById(R.id.allButton)).setBackgroundResource(R.drawable.own_button_selected);
                } else if (kind.equals("1")) {
                    ((Button) getView().findViewById(R.id.visitHistoryButton)).setBackgroundResource(R.drawable.own_button_selected);
                } else if (kind.equals("2")) {
                    ((Button) getView().findViewById(R.id.autographButton)).setBackgroundResource(R.drawable.own_button_selected);
                } else if (kind.equals("3")) {
                    ((Button) getView().findViewById(R.id.likeButton)).setBackgroundResource(R.drawable.own_button_selected);
                }
            }

            // Refreshes the nickname and totals on every start, so the paging limits reflect posts
            // added on other screens.
            getUserData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle data) {
        super.onActivityCreated(data);
        try {
            // タイトル
            getActivity().getActionBar().setTitle("自分の部屋");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // アクションメニュー
        menu.clear();
        // The menu was cleared just before, so only this screen's items remain after inflating.
        inflater.inflate(R.menu.menu_own, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item opens the user page on the back stack; other items go to the default
        // handling.
        if (item.getItemId() == R.id.menu_edit) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            UserMyPageFragment userMyPageFragment = new UserMyPageFragment();
            ft.replace(R.id.fragment, userMyPageFragment, userMyPageFragment.getClass().getSimpleName());
            ft.addToBackStack(null);
            ft.commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the nickname and per-kind totals on the AsyncTask thread pool, separately from the
     * thread that getData starts for the list.
     */
    private void getUserData() {
        new AsyncTask<Void, Void, Void>() {
            // Stays empty when the request fails, so parsing fails in onPostExecute and the labels
            // and totals keep their previous values.
            String result = "";
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                String url = "https://" + getText(R.string.serverUrl) + "/mapp/userOwnJSON.htm?";
                StringBuilder sb;

                try {
                    // Parameters
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("jbKind", "0"));
                    // Credentials come from the app's private preferences; when they are missing,
                    // empty values are sent.
                    SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
                    params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
                    // URLEncodedUtils.format percent-encodes each value as UTF-8 and joins the
                    // pairs with &, appended after the ? already in the URL.
                    String paramString = URLEncodedUtils.format(params, "UTF-8");
                    url += paramString;

                    HttpURLConnection con = null;
                    con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestProperty("ClientName", "myojiAndroid");

                    InputStream in = con.getInputStream();
                    String encoding = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
                    sb = new StringBuilder();
                    // Reads the body in 1024-char chunks until read returns -1, appending only the
                    // chars actually read each time.
                    char[] b = new char[1024];
                    int line2;
                    while((line2 = reader.read(b)) >= 0) {
                        sb.append(b, 0, line2);
                    }
                    // レスポンス
                    result = sb.toString();

                } catch (Exception e) {

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // Each tab label puts the title and the count on two lines; a missing key
                    // throws and leaves the remaining labels unchanged.
                    JSONObject jsonObject = new JSONObject(result);
                    ((TextView) getView().findViewById(R.id.nameTextView)).setText(jsonObject.getString("NICKNAME") + "さん");
                    ((Button) getView().findViewById(R.id.allButton)).setText("総投稿数\n" + jsonObject.getString("allCount"));
                    ((Button) getView().findViewById(R.id.visitHistoryButton)).setText("参拝記録\n" + jsonObject.getString("visitHistoryCount"));
                    ((Button) getView().findViewById(R.id.autographButton)).setText("御朱印\n" + jsonObject.getString("autographCount"));
                    ((Button) getView().findViewById(R.id.likeButton)).setText("いいね\n" + jsonObject.getString("likeCount"));

                    // These are the totals that onScroll compares with l.size(); the like total is
                    // read from likeWorshipCount, while the label above uses likeCount.
                    allCount = jsonObject.getInt("allCount");
                    visitHistoryCount = jsonObject.getInt("visitHistoryCount");
                    autographCount = jsonObject.getInt("autographCount");
                    likeCount = jsonObject.getInt("likeWorshipCount");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Entry point for every list load: it shows a spinner and starts run() on a new thread, using
     * the page and kind set by the caller.
     */
    private void getData() {
        if (isLoading) {
            return;
        }

        isLoading = true;

        // setCancelable(true) lets Back close the spinner without stopping the thread; touches
        // outside the dialog don't close it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        new Thread(this).start();
    }

    @Override
    public void run() {
        response = doGet();
        // isLoading is cleared only after the message is queued, so a scroll between the two
        // cannot start a second load.
        handler.sendEmptyMessage(0);
        isLoading = false;
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this fragment, and handleMessage runs there; the message itself carries nothing,
     * and response is read instead.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A null, empty or "fail" body adds nothing and shows no alert; the spinner is
                // still dismissed below.
                if (response != null && response.length() != 0 && !response.equals("fail")) {
                    // Appends rather than replaces, so pages accumulate; parseJSON returns the
                    // rows it parsed before any JSON error.
                    l.addAll(parseJSON(response));
                    ((ListView) getView().findViewById(R.id.listView)).invalidateViews();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // Reached by exceptions from parsing dates, appending or redrawing, such as a
                // missing view; it closes the spinner and, if still attached, shows the retry
                // message.
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("自分の部屋")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }
    };

    /**
     * Shows an overlay offering a new visit record or a new autograph; each exit path removes it
     * and clears showPopup.
     */
    View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (showPopup) {
                return;
            } else {
                showPopup = true;
            }

            // The overlay goes into the activity's top-level frame, outside this fragment's view,
            // so it has to be removed explicitly on each exit path.
            final FrameLayout friendOwnerLayout = (FrameLayout) getActivity().findViewById(R.id.topFrameLayout);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final FrameLayout newview = (FrameLayout) inflater.inflate(R.layout.timeline_new_post, null);
            friendOwnerLayout.addView(newview);

            ((ImageButton) newview.findViewById(R.id.visitHistoryButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    String email = prefs.getString(getText(R.string.email).toString(), "");
                    String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

                    // Both stored credentials must be non-empty; otherwise the login dialog is
                    // shown, and the overlay stays attached with showPopup still true.
                    if (email.length() == 0 || hashedPassword.length() == 0) {
                        // 未登録メッセージ
                        new AlertDialog.Builder(getActivity())
                                .setTitle("参拝記録")
                                .setMessage("参拝記録を登録するには、無料会員登録が必要です。\n" +
                                        "登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                .setPositiveButton("ログイン画面", new NoLoginListener())
                                .setNeutralButton("新規登録", new NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();
                        return;
                    }
                    // Navigation is committed first, then the overlay is removed and showPopup
                    // cleared so the add button works again on return.
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    VisitHistoryEditFragment visitHistoryEditFragment = new VisitHistoryEditFragment();
                    ft.replace(R.id.fragment, visitHistoryEditFragment, visitHistoryEditFragment.getClass().getSimpleName());
                    ft.addToBackStack(null);
                    ft.commit();
                    friendOwnerLayout.removeView(newview);
                    showPopup = false;
                }
            });
            ((ImageButton) newview.findViewById(R.id.autographButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    String email = prefs.getString(getText(R.string.email).toString(), "");
                    String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

                    // Same credential check as the visit record choice, with the autograph title
                    // and message.
                    if (email.length() == 0 || hashedPassword.length() == 0) {
                        // 未登録メッセージ
                        new AlertDialog.Builder(getActivity())
                                .setTitle("御朱印")
                                .setMessage("御朱印を登録するには、無料会員登録が必要です。\n" +
                                        "登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                .setPositiveButton("ログイン画面", new NoLoginListener())
                                .setNeutralButton("新規登録", new NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();
                        return;
                    }

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    AutographEditFragment autographEditFragment = new AutographEditFragment();
                    ft.replace(R.id.fragment, autographEditFragment, autographEditFragment.getClass().getSimpleName());
                    ft.addToBackStack(null);
                    ft.commit();
                    friendOwnerLayout.removeView(newview);
                    showPopup = false;
                }
            });
            ((ImageButton) newview.findViewById(R.id.cancelImageButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel only removes the overlay and re-enables the add button.
                    friendOwnerLayout.removeView(newview);
                    showPopup = false;
                }
            });
        }
    };

    /**
     * Called on the worker thread and reads page and kind at call time, so callers set them before
     * getData starts the thread.
     */
    public String doGet() {
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/ownJSON.htm?";
        StringBuilder sb;

        try {
            // Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            params.add(new BasicNameValuePair("jbKind", "0"));
            params.add(new BasicNameValuePair("kind", kind));
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            url += paramString;

            HttpURLConnection con = null;
            con = (HttpURLConnection) new URL(url).openConnection();
            // The same ClientName header is sent by getUserData.
            con.setRequestProperty("ClientName", "myojiAndroid");

            InputStream in = con.getInputStream();
            String encoding = "UTF-8";
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
            sb = new StringBuilder();
            char[] b = new char[1024];
            int line2;
            while((line2 = reader.read(b)) >= 0) {
                sb.append(b, 0, line2);
            }

        } catch (Exception e) {
            // Any exception, including one thrown when the fragment has no activity for the
            // preferences lookup, returns null, which the handler treats as no data.
            return null;
        }

        //レスポンス
        return sb.toString();
    }

    /**
     * Expects an object holding a list array; each element becomes a HashMap with the same keys,
     * numbers kept as Integer and text as String, which the adapter and click handlers read back
     * with toString().
     */
    public List<Map<String, Object>> parseJSON(String jsonString) {

        List<Map<String, Object>> ll = new ArrayList<Map<String, Object>>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("list");

            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                // getInt and getString throw JSONException on a missing key, which ends the loop;
                // rows already added are kept and returned.
                map.put("worshipId", jsonArray.getJSONObject(i).getInt("worshipId"));
                map.put("worshipPicture1", jsonArray.getJSONObject(i).getString("worshipPicture1"));
                map.put("worshipPicture2", jsonArray.getJSONObject(i).getString("worshipPicture2"));
                map.put("worshipPicture3", jsonArray.getJSONObject(i).getString("worshipPicture3"));
                map.put("worshipPicture4", jsonArray.getJSONObject(i).getString("worshipPicture4"));
                map.put("worshipPicture5", jsonArray.getJSONObject(i).getString("worshipPicture5"));
                map.put("worshipPicture6", jsonArray.getJSONObject(i).getString("worshipPicture6"));
                map.put("worshipPicture7", jsonArray.getJSONObject(i).getString("worshipPicture7"));
                map.put("worshipPicture8", jsonArray.getJSONObject(i).getString("worshipPicture8"));
                map.put("worshipPicture9", jsonArray.getJSONObject(i).getString("worshipPicture9"));
                map.put("worshipPicture10", jsonArray.getJSONObject(i).getString("worshipPicture10"));
                map.put("likeCount", jsonArray.getJSONObject(i).getInt("likeCount"));
                map.put("autographId", jsonArray.getJSONObject(i).getInt("autographId"));
                map.put("jbId", jsonArray.getJSONObject(i).getInt("jbId"));
                map.put("autographImage", jsonArray.getJSONObject(i).getString("autographImage"));

                // date arrives as epoch milliseconds in a string; a non-numeric value throws
                // NumberFormatException, which is not caught here and reaches the handler's catch.
                Date date = new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")));
                // Formats in the device's default time zone; a post at exactly 00:00 local time
                // shows the day only, any other time also shows hours and minutes.
                SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                if (format.format(date).endsWith("00:00")) {
                    format = new SimpleDateFormat("yyyy年M月d日");
                }
                map.put("date", format.format(date));
                map.put("privateFlg", jsonArray.getJSONObject(i).getString("privateFlg"));
                map.put("createdUserId", jsonArray.getJSONObject(i).getInt("createdUserId"));
                map.put("prefecture", jsonArray.getJSONObject(i).getString("prefecture"));
                map.put("address", jsonArray.getJSONObject(i).getString("address"));
                map.put("jbName", jsonArray.getJSONObject(i).getString("jbName"));
                map.put("jbKind", jsonArray.getJSONObject(i).getString("jbKind"));
                map.put("accessCount", jsonArray.getJSONObject(i).getInt("accessCount"));
                ll.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ll;
    }

    /**
     * Tracks whether the user is scrolling and asks for the next page when the end of the list is
     * in view.
     */
    public class ListViewOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            switch (scrollState) {
                // スクロール操作中
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    sScrolling = true;
                    break;

                // フリックでスクロール
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    sScrolling = true;
                    break;

                // スクロール停止(アイドリング)状態
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    sScrolling = false;
                    // Redraws the rows once scrolling stops.
                    listView.invalidateViews();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // スクロール中に追加読み込みするか判断する場合
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                if (sScrolling) {
                    // No further page once l holds the server total for the current kind, e.g.
                    // autographCount 12 with 12 rows loaded.
                    if ((kind.equals("0") && l.size() == allCount)
                        || (kind.equals("1") && l.size() == visitHistoryCount)
                        || (kind.equals("2") && l.size() == autographCount)
                        || (kind.equals("3") && l.size() == likeCount)) {
                        return;
                    }
                    // 追加読み込み
                    if (isLoading) {
                        return;
                    }
                    // page is incremented before getData so that doGet, on the worker thread,
                    // requests the next page.
                    page += 1;
                    getData();
                }
            }
        }
    }

    /**
     * Only the neutral button navigates; the dialogs here give the negative button no listener, so
     * that choice never reaches this method.
     */
    public class JoinPremiumListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    JoinPremiumFragment joinPremiumFragment = new JoinPremiumFragment();
                    ft.replace(R.id.fragment, joinPremiumFragment, joinPremiumFragment.getClass().getSimpleName());
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
            }
        }
    }

    /**
     * Positive opens the login preferences screen, neutral the registration choice; both go on the
     * back stack.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ft.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    ft.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
            }
        }
    }

    /**
     * Callback type for the host; in this class only the mListener field refers to it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
