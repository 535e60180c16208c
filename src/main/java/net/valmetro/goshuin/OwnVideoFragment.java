/*
 * Pages through the signed-in user's own videos, fetched from the server as JSON fifty at a time,
 * and shows each one as a tappable row that opens either playback or editing. getData shows a
 * progress dialog and starts a background thread on this Runnable. run calls doGet for the page
 * held in the page field, stores the body in responseText and signals the handler. The handler
 * runs on the main thread: it dismisses the dialog, parses the text with parseJSON into videos and
 * rebuilds the rows. The page field is shared by the buttons, the worker thread and the handler,
 * and onStart fetches the current page each time the fragment starts.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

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
 * 自分の動画の一覧（50件ずつ）。タップで再生または編集
 */
public class OwnVideoFragment extends Fragment implements Runnable {
    /**
     * One-based page number sent to the server; the buttons change it before each fetch, and the
     * handler uses it to enable Previous and to title the screen.
     */
    int page = 1;
    /**
     * Written by the worker thread in run and read by the handler once the message arrives; null
     * means the request failed.
     */
    String responseText;
    List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();
    /**
     * The index is the prefecture code from the server: 1 is 北海道 and 47 is 沖縄県, with empty strings
     * at 0 and 48 so those codes add no prefix to the address.
     */
    List<String> prefectureKanji = Arrays.asList("","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県",
            "茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県","富山県","石川県","福井県",
            "山梨県","長野県","岐阜県","静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県",
            "奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県",
            "福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県","");
    private ProgressDialog progressDialog;

    public OwnVideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.own_video, container, false);
        view.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Next is enabled only when the last page came back with exactly 50 items, so page
                // rises only past a full page.
                page++;
                getData();
            }
        });
        view.findViewById(R.id.previousButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Previous is enabled only while page is above 1, which keeps this button from
                // taking page to 0.
                page--;
                getData();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            if (!isAdded()) return;
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
            // Runs on every start, so returning from playback or editing fetches the current page
            // again.
            getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("自分の動画");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getData() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        // Back can cancel the dialog but a touch outside cannot; cancelling only hides it, and the
        // request still finishes and the handler still rebuilds the list.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        ((ScrollView) getView().findViewById(R.id.scrollView)).scrollTo(0, 0);
        // The network call must run off the main thread; the fragment itself is the Runnable, so
        // run does the work.
        new Thread(this).start();
    }

    @Override
    public void run() {
        responseText = doGet();
        // Only the signal crosses threads; the handler reads responseText itself, and the message
        // content is unused.
        handler.sendEmptyMessage(0);
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * fragment, and handleMessage runs there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Reset first so a failed request shows an empty list rather than the previous
                // page's rows.
                videos = new ArrayList<Map<String, Object>>();
                // doGet returns null on any exception, and a literal "fail" body is treated the
                // same; both leave videos empty.
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                    videos = parseJSON(responseText);
                }
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                // Rows from the previous page are cleared before the new ones are added.
                linearLayout.removeAllViews();
                for (int i = 0; i < videos.size(); i++) {
                    final Map<String, Object> video = videos.get(i);
                    View row = inflater.inflate(R.layout.visit_history_list, null);
                    ((TextView) row.findViewById(R.id.nameTextView)).setText(video.get("jbName").toString());
                    ((TextView) row.findViewById(R.id.addressTextView)).setText(prefectureKanji.get(Integer.parseInt(video.get("prefecture").toString())) + video.get("address").toString());
                    ((TextView) row.findViewById(R.id.dateTextView)).setText("参拝日:" + video.get("videoDate").toString().replace(" 00:00", ""));
                    ((TextView) row.findViewById(R.id.likeCountTextView)).setText(video.get("likeCount").toString());
                    ((TextView) row.findViewById(R.id.commentTextView)).setText(video.get("comment").toString());
                    // The access counters in the row layout are hidden for these rows.
                    row.findViewById(R.id.accessCountTextView).setVisibility(View.GONE);
                    row.findViewById(R.id.accessCountImageView).setVisibility(View.GONE);
                    ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
                    if (video.get("keyImage").toString().length() != 0) {
                        // 60dp converted to pixels: at density 3.0 the thumbnail is resized to fit
                        // 180 by 180 pixels, keeping its aspect ratio through centerInside.
                        int px = (int) (60 * getResources().getDisplayMetrics().density);
                        Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadVideo/" + video.get("keyImage").toString())
                                .resize(px, px).centerInside().into(imageView);
                    } else {
                        // An empty keyImage means there is no thumbnail, so a placeholder is
                        // shown.
                        imageView.setImageResource(R.drawable.no_photo_jinja);
                    }
                    row.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("動画")
                                    .setItems(new CharSequence[]{"動画を見る", "編集"}, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Bundle args = new Bundle();
                                            // parseJSON stored jbId and videoId as Integer; they
                                            // are turned back into int through their string form.
                                            args.putInt("jbId", Integer.parseInt(video.get("jbId").toString()));
                                            args.putInt("videoId", Integer.parseInt(video.get("videoId").toString()));
                                            args.putString("jbName", video.get("jbName").toString());
                                            // The whole map is passed on; the cast holds because
                                            // parseJSON builds each item as a HashMap.
                                            args.putSerializable("video", (HashMap) video);
                                            Fragment fragment;
                                            // which is the index of the tapped item: 0 is watch,
                                            // which also sets isOwn, and 1 is edit.
                                            if (which == 0) {
                                                args.putBoolean("isOwn", true);
                                                fragment = new VideoFragment();
                                            } else {
                                                fragment = new VideoEditFragment();
                                            }
                                            fragment.setArguments(args);
                                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                                            ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                            ft.addToBackStack(null);
                                            ft.commit();
                                        }
                                    })
                                    .show();
                        }
                    });
                    linearLayout.addView(row);
                }
                // 50件で1ページ
                ((Button) getView().findViewById(R.id.previousButton)).setEnabled(page > 1);
                ((Button) getView().findViewById(R.id.nextButton)).setEnabled(videos.size() == 50);
                // The title shows the page number, e.g. "自分の動画(2ページ)", replacing the plain title
                // set in onActivityCreated.
                getActivity().getActionBar().setTitle("自分の動画(" + page + "ページ)");
            } catch (Exception e) {
                // Any failure while building rows, such as a missing key, is printed and leaves
                // the rows built so far.
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds a GET request with page, jbKind 0, and the email and hashed password saved in shared
     * preferences, sends a ClientName header, and reads the whole body as text. Any exception,
     * including the one getInputStream throws for an HTTP error status, makes it return null.
     */
    public String doGet() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            params.add(new BasicNameValuePair("jbKind", "0"));
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // Missing preferences fall back to empty strings, which are still sent.
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            // URLEncodedUtils percent-encodes the values as UTF-8, so characters such as + and @
            // in the email come through the query string intact.
            String url = "https://" + getText(R.string.serverUrl) + "/mapp/ownVideoJSON.htm?" + URLEncodedUtils.format(params, "UTF-8");
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");
            InputStream is = con.getInputStream();
            // The reader decodes with the platform default charset.
            InputStreamReader reader = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] b = new char[1024];
            int line;
            // read returns -1 at the end of the stream, which ends the loop; each pass appends
            // only the number of chars actually read.
            while (0 <= (line = reader.read(b))) {
                sb.append(b, 0, line);
            }
            is.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the "list" array of the response object into maps with the keys that the row and
     * dialog code expect. On a JSONException it returns the items parsed so far, possibly none.
     */
    public List<Map<String, Object>> parseJSON(String str) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONArray array = new JSONObject(str).getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("jbId", obj.getInt("jbId"));
                item.put("videoId", obj.getInt("videoId"));
                item.put("jbName", obj.getString("jbName"));
                item.put("prefecture", obj.getString("prefecture"));
                item.put("address", obj.getString("address"));
                item.put("comment", obj.getString("comment"));
                item.put("privateFlg", obj.getString("privateFlg"));
                // VideoEditFragmentは時刻付きの形式を読む（00:00は日付のみ扱い）
                item.put("videoDate", new SimpleDateFormat("yyyy年M月d日 HH:mm").format(new Date(Long.parseLong(obj.getString("videoDate")))));
                item.put("keyImage", obj.getString("keyImage"));
                item.put("video", obj.getString("video"));
                // likeCount is stored as an Integer; the row shows it through toString.
                item.put("likeCount", obj.getInt("likeCount"));
                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
