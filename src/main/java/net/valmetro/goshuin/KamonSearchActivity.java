/*
 * Searches a remote family-crest catalogue and lets the user pick one crest to hand back to the
 * calling screen. A search, next or previous click updates the shared page, keyword and genre
 * fields, shows a progress dialog and starts a worker thread on this activity. run fetches the
 * reply with doGet, stores it in response and posts an empty message to handler. The handler,
 * running on the main thread, parses the text with parseJSON, rebuilds the result rows, sets the
 * paging buttons and dismisses the dialog. Tapping a row returns that crest with RESULT_OK and
 * finishes; ads are shown only when isSuperPremium is "0".
 */
package net.valmetro.goshuin;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KamonSearchActivity extends TemplateKamonSearchActivity implements Runnable {
	/**
	 * Spinner labels; the selected position, 0 to 7, becomes genre, and position 0 means every
	 * type rather than a type of its own.
	 */
	private String[] strings = { "家紋の種類", "植物", "動物", "自然", "建物", "家具・道具", "文字", "文様" };

	ListView listView;
	/**
	 * Query state read by doGet on the worker thread; page is kept as a decimal string and changed
	 * by parsing it, adding or subtracting one, and formatting it back.
	 */
	String page = "1";
	String keyword = "";
	String genre = "0";
	/**
	 * Raw body of the last request, written by run and read by handler; it is null when the
	 * request threw.
	 */
	String response;
	// URLリスト表示処理用ハンドラ
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				// 何も取れなかった場合エラー、それ以外の場合一覧
				if (response == null || response.length() == 0 || response.equals("fail")) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(KamonSearchActivity.this);
					alertDialog.setTitle("家紋検索");
					alertDialog.setMessage("この条件では見つかりませんでした。");
					alertDialog.setNeutralButton("OK", null);
					alertDialog.show();
				} else {
					final List<Map<String, Object>> itemList = parseJSON(response);
					final LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// 件数ループ
					LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
					// Old rows are removed first so each page replaces the list instead of
					// extending it.
					linearLayout.removeAllViews();
					// 解像度
					WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
					DisplayMetrics dm = new DisplayMetrics();
					Display disp = windowManager.getDefaultDisplay();
					disp.getMetrics(dm);
					// density converts the 60 dp thumbnail size to pixels below, e.g. a density of
					// 2.0 gives 120 px.
					float density = dm.density;
					for (int i = 0; i < itemList.size(); i++) {
						View item = layoutInflater.inflate(R.layout.kamon_search_result_list, null);
						TextView nameTextView = (TextView) item.findViewById(R.id.nameTextView);
						final ImageView kamonImageView = (ImageView) item.findViewById(R.id.kamonImageView);
						final Map<String, Object> itemMap = itemList.get(i);

						nameTextView.setText(itemMap.get("kamonName").toString());
						// Copied into a final local so the click listener can look its row up in
						// itemList later.
						final int position = i;
						try {
							// Picasso loads the image asynchronously from an address built from
							// kamonId, resizes it to a 60 dp square and fits it inside without
							// cropping; any exception here leaves the image view as inflated and
							// does not stop the loop.
							RequestCreator requestCreator = Picasso.get()
									.load("https://images.crest-catalog.example/images/kamon/" + itemMap.get("kamonId").toString() + ".png");
							int sizePx = (int) (60 * density);
							requestCreator.resize(sizePx, sizePx).centerInside().into(kamonImageView);
						} catch (Exception e) {

						}
						// アイテムのリスナ
						item.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								Map<String, Object> m = itemList.get(position);
								String kamonName = m.get("kamonName").toString();
								Drawable kamonDrawable = kamonImageView.getDrawable();
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								// The caller receives the same image address used for the
								// thumbnail plus the id and name, so it can show the crest without
								// another search.
								bundle.putString("image", "https://images.crest-catalog.example/images/kamon/" + m.get("kamonId").toString() + ".png");
								bundle.putString("kamonId", m.get("kamonId").toString());
								bundle.putString("kamonName", kamonName);
								intent.putExtras(bundle);
								// Setting the result before finish is what delivers these extras
								// to the activity that started this one.
								setResult(RESULT_OK, intent);
								finish();
							}
						});
						linearLayout.addView(item);
					}
					// TopまでScroll
					ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
					// Scrolled back to the top so a new page starts at its first row.
					scrollView.scrollTo(0, 0);
					// 次・前ボタンのEnable設定
					Button previousButton = (Button) findViewById(R.id.previousButton);
					Button nextButton = (Button) findViewById(R.id.nextButton);
					// Once results are shown, previous is enabled only away from page 1, so these
					// buttons never step page below 1.
					if (!page.equals("1")) {
						previousButton.setEnabled(true);
					} else {
						previousButton.setEnabled(false);
					}
					// Exactly 50 rows is taken as a full page and enables next; 49 rows, or any
					// other count, is treated as the last page and disables it.
					if (itemList.size() == 50) {
						nextButton.setEnabled(true);
					} else {
						nextButton.setEnabled(false);
					}
				}
				// Dismissed on both branches; the dialog may already be gone because the user can
				// cancel it.
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	// 検索ボタンのリスナ
	View.OnClickListener searchListener = new View.OnClickListener() {
		public void onClick(View view) {
			// trimUni is applied to the typed text before it becomes the keyword and before it is
			// echoed in the condition line.
			String keywordString = StringUtil.trimUni(((EditText) findViewById(R.id.keywordEditText)).getText().toString());
			Spinner spinner = (Spinner) findViewById(R.id.spinner);

			// キーボード閉じる処理
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

			keyword = keywordString;
			// The spinner position becomes the genre code, and a new search restarts at page 1.
			genre = Integer.toString(spinner.getSelectedItemPosition());
			page = "1";

			progressDialog = new ProgressDialog(KamonSearchActivity.this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back can cancel the dialog while outside touches cannot; cancelling does not stop
			// the thread, whose result still reaches handler.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// The activity itself is the Runnable, so run reads the fields assigned just above;
			// they must be set before start.
			Thread thread = new Thread(KamonSearchActivity.this);
			thread.start();
			// The condition summary is built as HTML with red values; with an empty keyword and
			// genre "2" it reads 【条件】キーワード：なし 種類：動物.
			String message = "【条件】";

			if (keywordString.length() == 0) {
				message += "キーワード：<font color=#ff0000>なし</font> ";
			} else {
				message += "キーワード：<font color=#ff0000>" + keywordString + "</font> ";
			}
			// Only one of these tests can match because genre is a single position from 0 to 7;
			// position 0 is shown as すべて, all types.
			if (genre.equals("0")) {
				message += "種類：<font color=#ff0000>すべて</font>";
			}
			if (genre.equals("1")) {
				message += "種類：<font color=#ff0000>植物</font>";
			}
			if (genre.equals("2")) {
				message += "種類：<font color=#ff0000>動物</font>";
			}
			if (genre.equals("3")) {
				message += "種類：<font color=#ff0000>自然</font>";
			}
			if (genre.equals("4")) {
				message += "種類：<font color=#ff0000>建物</font>";
			}
			if (genre.equals("5")) {
				message += "種類：<font color=#ff0000>家具・道具</font>";
			}
			if (genre.equals("6")) {
				message += "種類：<font color=#ff0000>文字</font>";
			}
			if (genre.equals("7")) {
				message += "種類：<font color=#ff0000>文様</font>";
			}
			TextView searchConditionTextView = (TextView) findViewById(R.id.searchConditionTextView);
			searchConditionTextView.setText(Html.fromHtml(message));

		}
	};
	// 次検索のリスナ
	View.OnClickListener nextSearchListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Reuses the keyword and genre of the last search, not the current text box or
			// spinner; e.g. page 3 becomes 4.
			page = Integer.toString(Integer.parseInt(page) + 1);
			progressDialog = new ProgressDialog(KamonSearchActivity.this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			Thread thread = new Thread(KamonSearchActivity.this);
			thread.start();
		}
	};
	// 前検索のリスナ
	View.OnClickListener previousSearchListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Steps back with the same stored conditions, e.g. page 2 becomes 1.
			page = Integer.toString(Integer.parseInt(page) - 1);
			progressDialog = new ProgressDialog(KamonSearchActivity.this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			Thread thread = new Thread(KamonSearchActivity.this);
			thread.start();
		}
	};
	// 広告
	private AdView adView;
	// 進捗ダイアログ
	private ProgressDialog progressDialog;

	/** アクティビティが最初に呼び出されたとき */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Acvitiyの作成
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kamon_search);

		if (savedInstanceState == null || savedInstanceState.isEmpty()) {

		} else {

		}
		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				strings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// テキストエリア
		EditText keywordEditText = ((EditText) findViewById(R.id.keywordEditText));
		// keyword is "" on a new activity, so the box starts empty.
		if (keyword != null) {
			keywordEditText.setText(keyword);
		}

		keywordEditText.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Enter only hides the keyboard and consumes the key; it does not start a search,
				// which is left to the search button.
				if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// キーボード閉じる処理
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
							INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);
					return true;
				}

				return false;
			}
		});

		// 次検索
		Button nextButton = ((Button) findViewById(R.id.nextButton));
		nextButton.setOnClickListener(nextSearchListener);
		// 前検索
		Button previousButton = ((Button) findViewById(R.id.previousButton));
		previousButton.setOnClickListener(previousSearchListener);
		// 検索ボタン
		Button searchButton = ((Button) findViewById(R.id.searchButton));
		searchButton.setOnClickListener(searchListener);

		adView = (AdView) findViewById(R.id.adView);
		// Only a flag of exactly "0" loads ads; any other value hides the ad view.
		if (((GoshuinApplication) this.getApplication()).isSuperPremium.equals("0")) {
			if (adView != null) {
				// リクエストを出す
				AdRequest adRequest = new AdRequest.Builder().build();
				// The AdView from the layout is swapped for one built in code so its size can come
				// from getAdSize; the new view keeps the same id and is appended to the same
				// parent.
				ViewGroup layout = (ViewGroup) adView.getParent();
				layout.removeView(adView);

				adView = new AdView(KamonSearchActivity.this);
				adView.setId(R.id.adView);
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				AdSize adsize = getAdSize();

				// AdViewを追加
				adView.setAdSize(adsize);
				layout.addView(adView);
				adView.loadAd(adRequest);

			}
		} else {
			if (adView != null) {
				findViewById(R.id.adView).setVisibility(View.GONE);
			}
		}
		// タイトル変換
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("家紋検索");

	}

	@Override
	protected void onPause() {
		// The AdView is paused, resumed and destroyed along with the activity here and in the next
		// two methods.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

	}

	/**
	 * 非同期 処理
	 */
	public void run() {
		// Runs on the worker thread; the network call happens here and only the empty message
		// crosses to the main thread, where handler reads response.
		response = doGet();
		handler.sendEmptyMessage(0);
	}

	public String doGet() {
		String response = null;
		try {
			// リクエストを初期化
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("page", page));
			params.add(new BasicNameValuePair("keyword", keyword));
			params.add(new BasicNameValuePair("genre", genre));

			// Parameters are URL-encoded as UTF-8, e.g. page 1, keyword "a b" and genre 0 give
			// page=1&keyword=a+b&genre=0.
			String query = URLEncodedUtils.format(params, "UTF-8"); // クエリ文字列参照

			// リクエストオブジェクト生成
			@SuppressWarnings("deprecation")
			HttpURLConnection connection = (HttpURLConnection) new URL(
					"https://www.crest-catalog.example/mapp/kamonSearchResultJSON.htm" + "?" + query).openConnection();
			// GETでリクエストを送信
			connection.setRequestProperty("ClientName", "myojiAndroid");
			// Opening the input stream sends the GET; an error status throws, which leaves
			// response null.
			InputStream is = connection.getInputStream();
			// The body is decoded with the platform default charset.
			InputStreamReader isr = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			char[] b = new char[1024];
			int line;
			// read fills up to 1024 chars per call and returns -1 at end of stream, ending the
			// loop; only the count actually read is appended.
			while (0 <= (line = isr.read(b))) {
				sb.append(b, 0, line);
			}
			response = sb.toString();
		} catch (Exception e) {

		}

		// null reports any failure to the handler, which then shows the not-found alert.
		return response;
	}

	/**
	 * JSONパースメソッド
	 * 
	 * @param jsonString
	 * @return 一覧のリスト
	 */
	public List<Map<String, Object>> parseJSON(String jsonString) {
		List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
		try {
			// Expects an object whose list array holds entries with the string fields KAMONID,
			// KAMONNAME and FAMOUS.
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				// 以下は必須

				item.put("kamonId", jsonArray.getJSONObject(i).getString("KAMONID"));
				item.put("kamonName", jsonArray.getJSONObject(i).getString("KAMONNAME"));
				item.put("famous", jsonArray.getJSONObject(i).getString("FAMOUS"));

				itemList.add(item);
			}
		} catch (JSONException e) {
		}
		// If parsing fails partway, rows already added are kept and returned; if the outer object
		// is bad, the list is empty.
		return itemList;
	}

}
