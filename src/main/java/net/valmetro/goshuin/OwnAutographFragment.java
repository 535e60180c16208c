/*
 * Fetches the signed-in user's saved autograph records from the server one page at a time and
 * shows them three ways: a tiled grid, a scrolling list and map markers. onStart, the search and
 * paging buttons and the sort menu each set the shared page, prefecture and sort fields, show a
 * progress dialog and start a background thread. That thread runs run(), which calls doGet and
 * parseJSON, may insert an ad banner entry, and then posts to the handler. The handler rebuilds
 * all three views on the main thread from the shared autographList. The grid background can be
 * changed from a design dialog, and seven of its ten designs are unlocked through in-app
 * purchases.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ortiz.touchview.TouchImageView;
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

import net.myoji_yurai.util.billing.BillingManager;
import net.myoji_yurai.util.billing.BillingManager.BillingUpdatesListener;
import net.myoji_yurai.util.widget.SquareFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own Runnable, so every fetch starts with new Thread(this) and ends in run().
 * It is also its own map callback, so onMapReady can be requested again whenever fresh data or the
 * map view needs markers.
 */
public class OwnAutographFragment extends Fragment implements Runnable, OnMapReadyCallback {
	private OnFragmentInteractionListener mListener;
	private ProgressDialog progressDialog;
	/**
	 * Raw body of the last list request. run() writes it on the worker thread and the handler
	 * reads it afterwards. It is null when the request threw, and may be empty or the literal
	 * "fail" when there is nothing to show.
	 */
	String response;
	/**
	 * One-based page number kept as a string because it is sent directly as a query value. The
	 * buttons parse it, add or subtract one, and store it back as a string.
	 */
	String page = "1";
	/**
	 * Sort key sent to the server, from "1" to "8". The sort dialog sets it to the chosen item's
	 * index plus one.
	 */
	String sort = "1";
	/**
	 * Index 0 is the nationwide choice shown first in the spinner, and indexes 1 to 47 are
	 * prefecture names. The same list turns a record's numeric "prefecture" field back into a name
	 * for the list rows and the marker snippets.
	 */
	List<String> prefectureKanji=Arrays.asList("全国","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","茨城県",
			"栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県","富山県","石川県","福井県","山梨県",
			"長野県","岐阜県","静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県",
			"鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県","福岡県","佐賀県",
			"長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県","");
	/**
	 * Two-digit prefecture code taken from the spinner position, or empty for no prefecture
	 * filter.
	 */
	String prefecture = "";
	/**
	 * Link and image for the banner cell, filled in by the ad request in onStart. They stay null
	 * when that request was skipped, failed or has not finished yet.
	 */
	String adUrl = null;
	String adImageUrl = null;
	/**
	 * Index of the chosen grid background, from 0 to 9. It is persisted under "backgroundId", and
	 * the same numbers are used by onCreateView, the design dialog cells and the design dialog's
	 * click handler.
	 */
	int backgroundId = 0;
	private BillingManager mBillingManager;
	/**
	 * Set to true once the billing client reports that setup is finished.
	 */
	boolean isBillingManagerActive = false;
    private GoogleMap mGoogleMap;
    private MapView mMapView;
    /**
     * Records of the current page, shared by the worker thread, the handler's adapters and
     * listeners, and onMapReady. Each entry is either a parsed record or a one-key map holding
     * "banner".
     */
    List<Map<String, Object>> autographList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The update listener has to exist before BillingManager is built, because it is handed to
		// the constructor. The stored background is read here so that it is already known when
		// onCreateView applies it.
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mUpdateListener = new UpdateListener();
		mBillingManager = new BillingManager(getActivity(), mUpdateListener);
		try {
			SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			backgroundId = prefs.getInt("backgroundId", 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Lets this fragment add its switch, design and sort items to the action bar.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.own_autograph, container, false);
		try {
			Spinner prefectureSpinner = (Spinner)view.findViewById(R.id.prefectureSpinner);
			// The adapter shows every entry of prefectureKanji. The click listeners later turn the
			// spinner position straight into the prefecture code, so the order of that list has to
			// match the server's numbering.
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, prefectureKanji);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			prefectureSpinner.setAdapter(spinnerAdapter);
			Button nextButton = (Button)view.findViewById(R.id.nextButton);
			nextButton.setOnClickListener(nextSearchListener);
			Button previousButton = (Button)view.findViewById(R.id.previousButton);
			previousButton.setOnClickListener(previousSearchListener);
			Button searchButton = (Button)view.findViewById(R.id.searchButton);
			searchButton.setOnClickListener(searchListener);
			mMapView = (MapView) view.findViewById(R.id.mapView);
			// MapView needs the host's lifecycle calls forwarded to it, starting with onCreate.
			// onResume, onPause, onLowMemory and onDestroy below pass on the rest.
			mMapView.onCreate(savedInstanceState);
			GridView gridView = (GridView)view.findViewById(R.id.gridView);
			// Applies the stored background using the same index-to-look mapping as the design
			// dialog: 0 to 2 are flat colours and 3 to 9 are tiled drawables. Any other value
			// leaves the layout's default.
			if(backgroundId == 0) {
				gridView.setBackgroundColor(Color.parseColor("#ffffff"));
			} else if(backgroundId == 1) {
				gridView.setBackgroundColor(Color.parseColor("#81afc1"));
			} else if(backgroundId == 2) {
				gridView.setBackgroundColor(Color.parseColor("#dd4827"));
			} else if(backgroundId == 3) {
				gridView.setBackgroundResource(R.drawable.autograph_background_tile_3);
			} else if(backgroundId == 4) {
				gridView.setBackgroundResource(R.drawable.autograph_background_tile_4);
			} else if(backgroundId == 5) {
				gridView.setBackgroundResource(R.drawable.autograph_background_tile_5);
			} else if(backgroundId == 6) {
				gridView.setBackgroundResource(R.drawable.autograph_background_tile_6);
			} else if(backgroundId == 7) {
				gridView.setBackgroundResource(R.drawable.autograph_background_tile_7);
			} else if(backgroundId == 8) {
				gridView.setBackgroundResource(R.drawable.autograph_background_tile_8);
			} else if(backgroundId == 9) {
				gridView.setBackgroundResource(R.drawable.autograph_background_tile_9);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (mBillingManager != null) {
			mBillingManager.destroy();
		}
		super.onDestroy();
		// The map is torn down after super.onDestroy, while the billing connection is released
		// before it.
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
		super.onLowMemory();
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the interaction listener so that the detached activity is no longer referenced.
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

			// Stops here if the fragment is no longer attached, before analytics or a fetch can
			// use a missing activity.
			if(!isAdded()) {
				return;
			}

            //Analytics
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

			SharedPreferences sharedPref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			// The user counts as logged out only when both the stored email and the stored hashed
			// password are empty. In that case no fetch starts, and the dialog offers the login
			// screen, the setup screen, or going back.
			if(sharedPref.getString(getText(R.string.email).toString(), "").length() == 0 && sharedPref.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
				new AlertDialog.Builder(getActivity())
						.setTitle("ログインされていません")
						.setMessage("御朱印帳を利用するには、基本情報設定が必要です。\n設定済みの方は「ログイン画面」からログインをお願いします。未登録の方は「基本情報設定」から設定をお願いします。")
						.setPositiveButton("ログイン画面", new NoLoginListener())
						.setNeutralButton("基本情報設定", new NoLoginListener())
						.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Cancelling pops this fragment off the back stack, because it
									// cannot show anything without credentials.
									getFragmentManager().popBackStack();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						})
						.show();
				return;
			}

			// The dialog stays up until the handler dismisses it after the fetch. It can be
			// cancelled with the back key but not by touching outside it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// The ad request is made only when the application's isSuperPremium flag is "0". It
			// runs on the thread pool, alongside the list fetch started below.
			if(((GoshuinApplication)getActivity().getApplication()).isSuperPremium.equals("0")) {
				new AsyncTask<Void, Void, Void>() {
					// 非同期で行う
					@Override
					protected Void doInBackground(Void... params) {
						try {
							SharedPreferences sharedPref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

							String spec = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/autographAdJSON.htm?";
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("jbKind", "0"));
							nameValuePairs.add(new BasicNameValuePair("os", "android"));
							String param = URLEncodedUtils.format(nameValuePairs, "UTF-8");

							URL url = new URL(spec + param);
							HttpURLConnection con = (HttpURLConnection) url.openConnection();
							con.setRequestProperty("ClientName", "myojiAndroid");
							InputStream in = con.getInputStream();
							InputStreamReader inReader = new InputStreamReader(in);
							StringBuilder sb = new StringBuilder();
							char[] szBuffer = new char[1024];
							int length = 0;
							// Reads until read returns -1, appending only the characters filled on
							// each pass, so a partly filled last buffer adds no stale characters.
							while ((length = inReader.read(szBuffer)) >= 0) {
								sb.append(szBuffer, 0, length);
							}
							String resultAdJson = sb.toString();

							// An empty body or the literal "fail" leaves adUrl and adImageUrl as
							// they were. A JSON body without "url" or "imageUrl" throws, and the
							// catch below logs it.
							if(resultAdJson != null && resultAdJson.length() != 0 && !resultAdJson.equals("fail")) {
								JSONObject jObject = new JSONObject(resultAdJson);
								adUrl = jObject.getString("url");
								adImageUrl = jObject.getString("imageUrl");
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					// 終了時に呼ばれる
					@Override
					protected void onPostExecute(Void result) {
					}

					// 開始時に呼ばれる
					@Override
					protected void onPreExecute() {

					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			// Starts the first list fetch for page 1 with the current sort. run() works on the
			// shared fields and reports back through the handler.
			Thread t = new Thread(this);
			t.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Sets the title early. The handler later replaces it with one that includes the page
			// number.
			getActivity().getActionBar().setTitle("御朱印帳");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
    	// Clearing first leaves only this fragment's items in the action bar, whatever was
    	// inflated before.
    	menu.clear();
    	menuInflater.inflate(R.menu.menu_own_autograph, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each press cycles grid, then list, then map, then back to grid. The map is requested
		// only when switching to it, so onMapReady redraws the markers for the current page.
		if (id == R.id.menu_switch) {
			GridView gridView = (GridView)getView().findViewById(R.id.gridView);
			ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scrollView);
			if(gridView.getVisibility() == View.VISIBLE) {
				gridView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
				mMapView.setVisibility(View.GONE);
			} else if(scrollView.getVisibility() == View.VISIBLE) {
				mMapView.getMapAsync(this);
				gridView.setVisibility(View.GONE);
				scrollView.setVisibility(View.GONE);
				mMapView.setVisibility(View.VISIBLE);
			} else {
				gridView.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
				mMapView.setVisibility(View.GONE);
			}
			return true;
		} else if(id == R.id.menu_design) {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.autograph_background_dialog);
			TextView titleTextView = (TextView)dialog.findViewById(R.id.title);
			titleTextView.setText("デザイン変更");
			// The inflater is taken from the application context and is used by the cell adapter
			// below.
			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			GridView gridView = (GridView)dialog.findViewById(R.id.gridView);
			// The adapter always has ten cells, one per background index. It does not reuse
			// convertView, so each call inflates a fresh cell that shows the current unlock state
			// and selection mark.
			final BaseAdapter adapter = new BaseAdapter(){
				public int getCount(){
					return 10;
				}
				public Object getItem(int position){
					return position;
				}
				public long getItemId(int position){
					return position;
				}
				public View getView(int position, View convertView, ViewGroup parent){
					View cellView = inflater.inflate(R.layout.autograph_background_cell, null);
					// Preferences are read on every getView, so a design bought while the dialog
					// is open loses its purchase badge as soon as the grid redraws.
					SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					SquareFrameLayout backgroundFrameLayout = (SquareFrameLayout)cellView.findViewById(R.id.frameLayout);
					ImageView buyImageView = (ImageView)cellView.findViewById(R.id.buyImageView);
					if(position == 0) {
						backgroundFrameLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					} else if(position == 1) {
						backgroundFrameLayout.setBackgroundColor(Color.parseColor("#81afc1"));
					} else if(position == 2) {
						backgroundFrameLayout.setBackgroundColor(Color.parseColor("#dd4827"));
					} else if(position == 3) {
						backgroundFrameLayout.setBackgroundResource(R.drawable.autograph_background_tile_3);
						// The purchase badge shows unless the flag for that design is exactly "1".
						// The billing listener stores that flag after a purchase.
						if(!prefs.getString("item25243", "").equals("1")) {
							buyImageView.setVisibility(View.VISIBLE);
						}
					} else if(position == 4) {
						backgroundFrameLayout.setBackgroundResource(R.drawable.autograph_background_tile_4);
						if(!prefs.getString("item25244", "").equals("1")) {
							buyImageView.setVisibility(View.VISIBLE);
						}
					} else if(position == 5) {
						backgroundFrameLayout.setBackgroundResource(R.drawable.autograph_background_tile_5);
						if(!prefs.getString("item25245", "").equals("1")) {
							buyImageView.setVisibility(View.VISIBLE);
						}
					} else if(position == 6) {
						backgroundFrameLayout.setBackgroundResource(R.drawable.autograph_background_tile_6);
						if(!prefs.getString("item25246", "").equals("1")) {
							buyImageView.setVisibility(View.VISIBLE);
						}
					} else if(position == 7) {
						backgroundFrameLayout.setBackgroundResource(R.drawable.autograph_background_tile_7);
						if(!prefs.getString("item25247", "").equals("1")) {
							buyImageView.setVisibility(View.VISIBLE);
						}
					} else if(position == 8) {
						backgroundFrameLayout.setBackgroundResource(R.drawable.autograph_background_tile_8);
						if(!prefs.getString("item25248", "").equals("1")) {
							buyImageView.setVisibility(View.VISIBLE);
						}
					} else if(position == 9) {
						backgroundFrameLayout.setBackgroundResource(R.drawable.autograph_background_tile_9);
						if(!prefs.getString("item25249", "").equals("1")) {
							buyImageView.setVisibility(View.VISIBLE);
						}
					}
					ImageView activeImageView = (ImageView)cellView.findViewById(R.id.activeImageView);
					// Marks the cell whose index equals the current backgroundId, so the check
					// moves after notifyDataSetChanged.
					if(backgroundId == position) {
						activeImageView.setVisibility(View.VISIBLE);
					} else {
						activeImageView.setVisibility(View.GONE);
					}
					return cellView;
				}
			};
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					// This looks up the fragment's own grid, not the dialog's, so the page behind
					// the dialog changes background at once.
					GridView gridView = (GridView)getView().findViewById(R.id.gridView);
					// Free designs 0 to 2 are applied straight away. Designs 3 to 9 are applied
					// only if their flag is "1"; otherwise the purchase flow for that design's id
					// starts and backgroundId stays unchanged.
					if(position == 0) {
						backgroundId = position;
						gridView.setBackgroundColor(Color.parseColor("#ffffff"));
					} else if(position == 1) {
						backgroundId = position;
						gridView.setBackgroundColor(Color.parseColor("#81afc1"));
					} else if(position == 2) {
						backgroundId = position;
						gridView.setBackgroundColor(Color.parseColor("#dd4827"));
					} else if(position == 3) {
						if(prefs.getString("item25243", "").equals("1")) {
							backgroundId = position;
							gridView.setBackgroundResource(R.drawable.autograph_background_tile_3);
						} else {
							mBillingManager.initiatePurchaseFlow("25243", BillingClient.SkuType.INAPP);
						}
					} else if(position == 4) {
						if(prefs.getString("item25244", "").equals("1")) {
							backgroundId = position;
							gridView.setBackgroundResource(R.drawable.autograph_background_tile_4);
						} else {
							mBillingManager.initiatePurchaseFlow("25244", BillingClient.SkuType.INAPP);
						}
					} else if(position == 5) {
						if(prefs.getString("item25245", "").equals("1")) {
							backgroundId = position;
							gridView.setBackgroundResource(R.drawable.autograph_background_tile_5);
						} else {
							mBillingManager.initiatePurchaseFlow("25245", BillingClient.SkuType.INAPP);
						}
					} else if(position == 6) {
						if(prefs.getString("item25246", "").equals("1")) {
							backgroundId = position;
							gridView.setBackgroundResource(R.drawable.autograph_background_tile_6);
						} else {
							mBillingManager.initiatePurchaseFlow("25246", BillingClient.SkuType.INAPP);
						}
					} else if(position == 7) {
						if(prefs.getString("item25247", "").equals("1")) {
							backgroundId = position;
							gridView.setBackgroundResource(R.drawable.autograph_background_tile_7);
						} else {
							mBillingManager.initiatePurchaseFlow("25247", BillingClient.SkuType.INAPP);
						}
					} else if(position == 8) {
						if(prefs.getString("item25248", "").equals("1")) {
							backgroundId = position;
							gridView.setBackgroundResource(R.drawable.autograph_background_tile_8);
						} else {
							mBillingManager.initiatePurchaseFlow("25248", BillingClient.SkuType.INAPP);
						}
					} else if(position == 9) {
						if(prefs.getString("item25249", "").equals("1")) {
							backgroundId = position;
							gridView.setBackgroundResource(R.drawable.autograph_background_tile_9);
						} else {
							mBillingManager.initiatePurchaseFlow("25249", BillingClient.SkuType.INAPP);
						}
					}
					// backgroundId is written even when only a purchase was started. In that case
					// it still holds the earlier choice, so the saved value does not change.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("backgroundId", backgroundId);
					editor.commit();
					adapter.notifyDataSetChanged();
				}
			});

			Button okButton = (Button)dialog.findViewById(R.id.positive_button);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			Button stampButton = (Button)dialog.findViewById(R.id.neutral_button);
			// The shared dialog layout has a neutral button that this dialog does not use, so it
			// is hidden.
			stampButton.setVisibility(View.GONE);
			Window window = dialog.getWindow();
			// A transparent window background lets the layout's own shape show without the default
			// dialog frame.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
		} else if(id == R.id.menu_ranking_switch) {
			final CharSequence[] items = { "御朱印日順", "投稿順", "住所順", "名称順", "御朱印日順(古い順)", "投稿順(古い順)", "住所順(逆順)", "名称順(逆順)" };
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("並び替え")
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The chosen index is shifted to the one-based key the server expects.
							// For example, "名称順" at index 3 becomes sort "4". The page goes back
							// to 1 because the new order starts over.
							sort = Integer.toString(which + 1);
							page = "1";
							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setTitle("通信中");
							progressDialog.setMessage("データ取得中・・・");
							progressDialog.setIndeterminate(false);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setCancelable(true);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();
							ScrollView sv = (ScrollView)getView().findViewById(R.id.scrollView);
							sv.scrollTo(0, 0);
							GridView gridView = (GridView)getView().findViewById(R.id.gridView);
							// Both scrollable views go back to the top so that the new first page
							// is not shown part-way down.
							gridView.scrollTo(0, 0);
							Thread t = new Thread(OwnAutographFragment.this);
							t.start();
						}
					}).setCancelable(true);
			builder.create().show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the two navigation buttons of the not-logged-in dialog. Positive opens the login
	 * preferences and neutral opens the registration choice, each on the back stack so that back
	 * returns here. Any other button does nothing.
	 */
	public class NoLoginListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			FragmentManager manager = getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			if (which == DialogInterface.BUTTON_POSITIVE) {
				transaction.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
				transaction.addToBackStack(null);
				transaction.commit();
			} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				transaction.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
	}

	/**
	 * Moves to the next page while keeping the current sort. The prefecture filter is read again
	 * from the spinner, so a changed selection takes effect even without pressing search.
	 */
	OnClickListener nextSearchListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			page = Integer.toString(Integer.parseInt(page) + 1);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			ScrollView sv = (ScrollView)getView().findViewById(R.id.scrollView);
			sv.scrollTo(0, 0);
			Spinner prefectureSpinner = (Spinner)getView().findViewById(R.id.prefectureSpinner);
			// Formats the spinner position as two digits, for example position 5 becomes "05".
			// Position 0, the nationwide choice, is turned into an empty value, which sends no
			// prefecture filter.
			prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
			if(prefectureSpinner.getSelectedItemPosition() == 0) {
				prefecture = "";
			}
			Thread t = new Thread(OwnAutographFragment.this);
			t.start();
		}
	};
	
	OnClickListener previousSearchListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The handler enables this button only when page is not "1", so in normal use the page
			// does not drop below 1.
			page = Integer.toString(Integer.parseInt(page) - 1);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			ScrollView sv = (ScrollView)getView().findViewById(R.id.scrollView);
			sv.scrollTo(0, 0);
			Spinner prefectureSpinner = (Spinner)getView().findViewById(R.id.prefectureSpinner);
			prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
			if(prefectureSpinner.getSelectedItemPosition() == 0) {
				prefecture = "";
			}
			Thread t = new Thread(OwnAutographFragment.this);
			t.start();
		}
	};

	OnClickListener searchListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new search always starts from page 1 and keeps the current sort. The name filter
			// is read from the text field inside doGet.
			page = "1";
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			ScrollView sv = (ScrollView)getView().findViewById(R.id.scrollView);
			sv.scrollTo(0, 0);
			Spinner prefectureSpinner = (Spinner)getView().findViewById(R.id.prefectureSpinner);
			prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
			if(prefectureSpinner.getSelectedItemPosition() == 0) {
				prefecture = "";
			}
			Thread t = new Thread(OwnAutographFragment.this);
			t.start();
		}
	};

	/**
	 * Created on the main thread as a field, so handleMessage runs on the UI thread and can touch
	 * views that the worker thread in run() must not. It uses response and autographList as run()
	 * left them.
	 */
	private Handler handler = new Handler(){
		@Override
        public void handleMessage(Message msg){
			try {
				// A null response means doGet threw. The dialog is closed first, then the thrown
				// exception jumps to the catch, which shows the generic failure alert.
				if (response == null) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					throw new IllegalStateException("fetch failed");
				}
				// An empty body or "fail" is treated as no records yet. The alert can open the
				// tutorial page, and the views keep whatever they showed before.
				if(response.length() == 0 || response.equals("fail")) {
					if(getActivity() != null) {
						new AlertDialog.Builder(getActivity())
								.setTitle("御朱印帳")
								.setMessage("まだ登録されていません。\nアプリのトップから神社を検索し、神社の詳細情報画面の「御朱印を登録」から御朱印を登録してください。")
								.setNeutralButton("OK", null)
								.setPositiveButton("使い方を確認", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										FragmentManager manager = getFragmentManager();
										FragmentTransaction transaction = manager.beginTransaction();
										Bundle args = new Bundle();
										args.putString("name", "tutorial");
										HowToUseFragment howToUseFragment = new HowToUseFragment();
										howToUseFragment.setArguments(args);
										transaction.replace(R.id.fragment, howToUseFragment, howToUseFragment.getClass().getSimpleName());
										transaction.addToBackStack(null);
										transaction.commit();
									}
								})
								.show();
					}
				} else {
					// The total row count comes from the same response. A missing field gives 0,
					// which leaves the range label empty.
					int rowCounts = parseJSONRowCounts(response);
					LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics metrics = new DisplayMetrics();
					wm.getDefaultDisplay().getMetrics(metrics);
					// Cell sizes below are worked out in pixels from the screen width and density.
					float scale = metrics.density;

					GridView gridView = (GridView)getView().findViewById(R.id.gridView);
					// Cells are inflated fresh on every call and read autographList directly, so
					// the grid always shows the list set by the most recent run().
					gridView.setAdapter(new BaseAdapter() {
						@Override
						public int getCount() {
							return autographList.size();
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
						public View getView(int position, View convertView, ViewGroup parent) {
							View cellView = inflater.inflate(R.layout.autograph_cell, null);
							final HashMap autograph = (HashMap)autographList.get(position);

							ImageView autographImageView = (ImageView)cellView.findViewById(R.id.imageView);
							Button detailButton = (Button)cellView.findViewById(R.id.detailButton);
							Button editButton = (Button)cellView.findViewById(R.id.editButton);

							// A banner entry hides both buttons. It shows the ad image with the PR
							// label, or the placeholder when no ad image URL is known.
							if(autograph.containsKey("banner")) {
								detailButton.setVisibility(View.GONE);
								editButton.setVisibility(View.GONE);
								if(adImageUrl == null || adImageUrl.length() == 0) {
									autographImageView.setImageResource(R.drawable.no_photo_jinja);
								} else {
									// The image is fitted into a square of half the screen width
									// minus 10dp. For example, 1080px at density 3 gives 540 - 30
									// = 510px per side.
									Picasso.get().load(adImageUrl).resize((int) (metrics.widthPixels / 2 - scale * 10), (int) (metrics.widthPixels / 2 - scale * 10)).centerInside().into(autographImageView);
									TextView prTextView = (TextView)cellView.findViewById(R.id.prTextView);
									prTextView.setVisibility(View.VISIBLE);
								}
							} else {
								TextView jbNameTextView = (TextView) cellView.findViewById(R.id.jbNameTextView);
								TextView dateTextView = (TextView) cellView.findViewById(R.id.dateTextView);
								jbNameTextView.setText(autograph.get("jbName").toString());
								dateTextView.setText(autograph.get("autographDate").toString());
								TextView accessCountTextView = (TextView)cellView.findViewById(R.id.accessCountTextView);
								accessCountTextView.setText(autograph.get("accessCount").toString());
								// A jbId of 0 means there is no linked shrine or temple page.
								// INVISIBLE hides the detail button but keeps its space, so the
								// cell layout stays the same.
								if(Integer.parseInt(autograph.get("jbId").toString()) == 0) {
									detailButton.setVisibility(View.INVISIBLE);
								} else {
									detailButton.setVisibility(View.VISIBLE);
								}
								detailButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										int jbId = Integer.parseInt(autograph.get("jbId").toString());
										FragmentManager manager = getFragmentManager();
										FragmentTransaction transaction = manager.beginTransaction();
										Bundle args = new Bundle();
										args.putInt("jbId", jbId);
										DetailFragment detailFragment = new DetailFragment();
										detailFragment.setArguments(args);
										transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
										transaction.addToBackStack(null);
										transaction.commit();
									}
								});
								editButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										int jbId = Integer.parseInt(autograph.get("jbId").toString());
										FragmentManager manager = getFragmentManager();
										FragmentTransaction transaction = manager.beginTransaction();
										Bundle args = new Bundle();
										args.putInt("jbId", jbId);
										args.putString("jbName", autograph.get("jbName").toString());
										args.putInt("autographId", Integer.parseInt(autograph.get("autographId").toString()));
										// The whole record map is passed as a Serializable so that
										// the edit screen starts from the values already loaded.
										args.putSerializable("autograph", autograph);
										AutographEditFragment editFragment = new AutographEditFragment();
										editFragment.setArguments(args);
										transaction.replace(R.id.fragment, editFragment, editFragment.getClass().getSimpleName());
										transaction.addToBackStack(null);
										transaction.commit();
									}
								});

								try {
									// A missing or empty image name shows the placeholder.
									// Otherwise the image is loaded from the server's image folder
									// at the same square size as the banner.
									if(autograph.get("autographImage") == null || autograph.get("autographImage").toString().length() == 0) {
										autographImageView.setImageResource(R.drawable.no_photo_jinja);
									} else {
										Picasso.get().load("https://" + getText(R.string.serverUrl) + "/autographImages/" + autograph.get("autographImage").toString()).resize((int) (metrics.widthPixels / 2 - scale * 10), (int) (metrics.widthPixels / 2 - scale * 10)).centerInside().into(autographImageView);
									}
								} catch (Exception e) {
								}
							}
							return cellView;
						}
					});
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							HashMap autograph = (HashMap)autographList.get(position);
							// A banner opens its link in the browser when one is known. A tap on
							// it never opens the image popup.
							if(autograph.containsKey("banner")) {
								if(adUrl != null && adUrl.length() != 0) {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
									startActivity(browserIntent);
								}
								return;
							}
							//カスタムポップアップ
							try {
								ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
								TouchImageView touchImageView = new TouchImageView(getActivity());

								//BitmapとしてImageViewから画像を取得
								BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
								Bitmap bitmap = drawable.getBitmap();

								//ImageViewに先程選択した画像をセット
								Picasso.get().load("https://" + getText(R.string.serverUrl) + "/autographImages/" + autograph.get("autographImage").toString()).into(touchImageView);

								Display display = getActivity().getWindowManager().getDefaultDisplay();
								Point size = new Point();
								display.getSize(size);
								// The ratio of screen width to thumbnail width scales both sides
								// of the popup. For example, a 1080px screen and a 510px thumbnail
								// give 2, so the window is 1020px wide.
								float scaleWidth = size.x / bitmap.getWidth();

								touchImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
								final Dialog popupDialog = new Dialog(getActivity());
                                // The title feature has to be requested before setContentView, or
                                // the window refuses it.
                                popupDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
								popupDialog.setContentView(touchImageView);
								popupDialog.getWindow().setLayout((int)(bitmap.getWidth() * scaleWidth), (int)(bitmap.getHeight() * scaleWidth));
								popupDialog.show();
							} catch (Exception e) {
							}
						}
					});


					LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.linearLayout);
					// The list view is rebuilt in full for each page, so old rows are removed
					// first.
					linearLayout.removeAllViews();

					for(int i = 0; i < autographList.size(); i++){
						View rankingView = inflater.inflate(R.layout.autograph_list, null);
						final Map autograph = (Map)autographList.get(i);

						// Banners appear only in the grid. Skipping them here means list rows
						// follow the records alone, while each click still looks up its entry by
						// index i in autographList.
						if(autograph.containsKey("banner")) {
							continue;
						}

						TextView nameTextView = (TextView)rankingView.findViewById(R.id.nameTextView);
						TextView addressTextView = (TextView)rankingView.findViewById(R.id.addressTextView);
						TextView dateTextView = (TextView)rankingView.findViewById(R.id.dateTextView);
						final ImageView autographImageView = (ImageView)rankingView.findViewById(R.id.imageView);
						TextView commentTextView = (TextView)rankingView.findViewById(R.id.commentTextView);

						nameTextView.setText(autograph.get("jbName").toString());
						// The address is shown with the prefecture name looked up by the record's
						// numeric prefecture code.
						addressTextView.setText(prefectureKanji.get(Integer.parseInt(autograph.get("prefecture").toString())) + autograph.get("address").toString());
						// The stored date may hold a newline before the time, made for the
						// two-line grid cell; the list shows it on one line.
						dateTextView.setText(autograph.get("autographDate").toString().replace("\n", " "));
						commentTextView.setText(autograph.get("comment").toString());
						TextView accessCountTextView = (TextView)rankingView.findViewById(R.id.accessCountTextView);
						ImageView accessCountImageView = (ImageView)rankingView.findViewById(R.id.accessCountImageView);
						// Access counts are shown only in the grid, so the list hides both the
						// count and its icon.
						accessCountTextView.setVisibility(View.GONE);
						accessCountImageView.setVisibility(View.GONE);
						try {
							if(autograph.get("autographImage") == null || autograph.get("autographImage").toString().length() == 0) {
								autographImageView.setImageResource(R.drawable.no_photo_jinja);
							} else {
								Picasso.get().load("https://" + getText(R.string.serverUrl) + "/autographImages/" + autograph.get("autographImage").toString()).resize((int) (60 * scale), (int) (60 * scale)).centerInside().into(autographImageView);
							}
						} catch (Exception e) {
						}

						// The loop index is copied into a final local so that the click listener
						// can capture it.
						final int position = i;
						rankingView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								//リスト表示の時の動き
								HashMap autograph = (HashMap)autographList.get(position);
								final int jbId = Integer.parseInt(autograph.get("jbId").toString());

								// The three choices open the shrine or temple detail, the
								// autograph detail, or a zoomable popup of the image, using the
								// same sizing as the grid popup.
								final CharSequence[] items = { "神社・お寺情報を見る", "御朱印を確認", "画像を表示" };
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(autograph.get("jbName").toString()).setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										FragmentManager manager = getFragmentManager();
										FragmentTransaction transaction = manager.beginTransaction();
										if(which == 0) {
											Bundle args = new Bundle();
											args.putInt("jbId", jbId);
											DetailFragment detailFragment = new DetailFragment();
											detailFragment.setArguments(args);
											transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
											transaction.addToBackStack(null);
											transaction.commit();
										} else if(which == 1) {
											Bundle args = new Bundle();
											args.putInt("jbId", jbId);
											args.putInt("autographId", Integer.parseInt(autograph.get("autographId").toString()));
											AutographDetailFragment autographDetailFragment = new AutographDetailFragment();
											autographDetailFragment.setArguments(args);
											transaction.replace(R.id.fragment, autographDetailFragment, autographDetailFragment.getClass().getSimpleName());
											transaction.addToBackStack(null);
											transaction.commit();
										} else if(which == 2) {
											try {
												ImageView imageView = autographImageView;
												TouchImageView touchImageView = new TouchImageView(getActivity());

												//BitmapとしてImageViewから画像を取得
												BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
												Bitmap bitmap = drawable.getBitmap();

												//ImageViewに先程選択した画像をセット
												Picasso.get().load("https://" + getText(R.string.serverUrl) + "/autographImages/" + autograph.get("autographImage").toString()).into(touchImageView);

												Display display = getActivity().getWindowManager().getDefaultDisplay();
												Point size = new Point();
												display.getSize(size);
												float scaleWidth = size.x / bitmap.getWidth();

												touchImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
												final Dialog popupDialog = new Dialog(getActivity());
												popupDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
												popupDialog.setContentView(touchImageView);
												popupDialog.getWindow().setLayout((int)(bitmap.getWidth() * scaleWidth), (int)(bitmap.getHeight() * scaleWidth));
												popupDialog.show();
											} catch (Exception e) {
											}
										}
									}
								}).setCancelable(true);
								builder.create().show();
							}
						});
						linearLayout.addView(rankingView);
					}

					Button nextButton = (Button)getView().findViewById(R.id.nextButton);
					Button previousButton = (Button)getView().findViewById(R.id.previousButton);
					// Previous is enabled on any page but the first.
					if(page.equals("1") == false) {
						previousButton.setEnabled(true);
					} else {
						previousButton.setEnabled(false);
					}
					// Next is enabled only when the page holds at least 50 entries, counting any
					// banners. A shorter page is taken to be the last.
					if(autographList.size() >= 50) {
						nextButton.setEnabled(true);
					} else {
						nextButton.setEnabled(false);
					}
					TextView searchConditionTextView = (TextView)getView().findViewById(R.id.searchConditionTextView);
					String search = "";
					// Builds a range label such as "120件中51〜100件目". For a page-1 list of 10
					// records with a banner inserted (11 entries), the first branch subtracts one
					// and shows 1〜10. The last number is reduced by one only when at least 4
					// entries exist and an ad image URL is known.
					if (rowCounts != 0) {
						if(autographList.size() >= 4 && adImageUrl != null) {
							search = rowCounts + "件中" + ((Integer.parseInt(page) - 1) * 50 + 1) + "〜" + ((Integer.parseInt(page) - 1) * 50 + autographList.size() - 1) + "件目";
						} else {
							search = rowCounts + "件中" + ((Integer.parseInt(page) - 1) * 50 + 1) + "〜" + ((Integer.parseInt(page) - 1) * 50 + autographList.size()) + "件目";
						}
					}
					searchConditionTextView.setText(search);
					getActivity().getActionBar().setTitle("御朱印帳(" + page + "ページ)");
					// Redraws the map markers for the new page whether or not the map is currently
					// visible.
					mMapView.getMapAsync(OwnAutographFragment.this);
				}

				// Reached after both the empty-result branch and the populated branch, so the
				// progress dialog closes in either case.
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Any exception while filling the views, including the thrown null-response case,
				// shows a retry message as long as the fragment is still attached.
				if(getActivity() != null) {
					new AlertDialog.Builder(getActivity())
							.setTitle("御朱印帳")
							.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
							.setNeutralButton("OK", null)
							.show();
				}
			}
        }
    };
    
	/**
	 * Runs on a worker thread. It fetches and parses the current page into the shared fields and
	 * always posts one message, so the handler runs even after a failed request.
	 */
	@Override
	public void run() {
		response = doGet();
		
		if(response != null && response.length() != 0 && !response.equals("fail")) {
			autographList = parseJSON(response);
			//ブロードキャストの広告を追加
			if(autographList.size() >= 3 && adImageUrl != null) {
				boolean isExistBroadcast = false;
				for(Map autograph: autographList) {
					//bannerがある時はtrue
					if(autograph.containsValue("banner")) {
						isExistBroadcast = true;
					}
				}
				if(! isExistBroadcast) {
					Map bannerValue = new HashMap();
					bannerValue.put("banner", "banner");
					// The banner goes in at index 2, as the third cell. A full page of 50 records
					// becomes 51 entries after that, and a second reference to the same banner map
					// is then appended at the end.
					autographList.add(2, bannerValue);
					if(autographList.size() == 51) {
						autographList.add(bannerValue);
					}
				}
			}

			try {
				// Asks the activity to rebuild the options menu. Any exception, such as a detached
				// fragment, is ignored so that the message below is still sent.
				getActivity().invalidateOptionsMenu();
			} catch (Exception e) {
			}
		}
		
		handler.sendEmptyMessage(0);
	}

	/**
	 * Builds the list query from the shared page, prefecture and sort fields, the stored email and
	 * hashed password, and the name field when it is not empty. It returns the body as text, or
	 * null on any exception, which the handler treats as a failed fetch.
	 */
	public String doGet() {
		String spec = "https://" + getText(R.string.serverUrl) + "/mapp/ownAutographJSON.htm?";
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("page", page));
			nameValuePairs.add(new BasicNameValuePair("jbKind", "0"));
			nameValuePairs.add(new BasicNameValuePair("prefecture", prefecture));
			SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			nameValuePairs.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
			nameValuePairs.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), "")));
			// Reads the name field from the view even though this runs on the worker thread.
			EditText nameEditText = (EditText)getView().findViewById(R.id.nameEditText);
			if(nameEditText.getText().length() != 0) {
				nameValuePairs.add(new BasicNameValuePair("jbName", nameEditText.getText().toString()));
			}
			nameValuePairs.add(new BasicNameValuePair("sort", sort));

			// URLEncodedUtils encodes each name and value as UTF-8 and joins them with "&", so
			// kanji names and an empty prefecture are sent safely.
			String param = URLEncodedUtils.format(nameValuePairs, "UTF-8");

			URL url = new URL(spec + param);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("ClientName", "myojiAndroid");
			InputStream in = con.getInputStream();
			InputStreamReader inReader = new InputStreamReader(in);
			StringBuilder sb = new StringBuilder();
			char[] szBuffer = new char[1024];
			int length = 0;
			while((length = inReader.read(szBuffer)) >= 0) {
				sb.append(szBuffer, 0, length);
			}

			return sb.toString();
		} catch (Exception e) {
			return null;
		}
    }
    
	/**
	 * Turns the "list" array into one map per record. A JSONException stops the loop and returns
	 * the records parsed before the bad entry, or an empty list if the top level could not be
	 * read.
	 */
	public List<Map<String, Object>> parseJSON(String jsonString) {

		List<Map<String, Object>> autographList = new ArrayList<Map<String, Object>>();

		try {
		  JSONObject jsonObject = new JSONObject(jsonString);
		  JSONArray jsonArray = jsonObject.getJSONArray("list");

		  for (int i = 0; i < jsonArray.length(); i++) {
              Map autograph = new HashMap<String, Object>();
              // Numbers are boxed as Integer or Double while the other fields stay strings.
              // Callers always go through toString before parsing, so both forms work there.
              autograph.put("jbId", jsonArray.getJSONObject(i).getInt("jbId"));
              autograph.put("autographId", jsonArray.getJSONObject(i).getInt("autographId"));
			  autograph.put("jbName", jsonArray.getJSONObject(i).getString("jbName"));
			  autograph.put("longitude", jsonArray.getJSONObject(i).getDouble("longitude"));
			  autograph.put("latitude", jsonArray.getJSONObject(i).getDouble("latitude"));
              autograph.put("prefecture", jsonArray.getJSONObject(i).getString("prefecture"));
              autograph.put("address", jsonArray.getJSONObject(i).getString("address"));
              autograph.put("comment", jsonArray.getJSONObject(i).getString("comment"));
              autograph.put("privateFlg", jsonArray.getJSONObject(i).getString("privateFlg"));

              // autographDate arrives as epoch milliseconds in a string and is formatted in the
              // device's time zone.
              Date date = new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("autographDate")));
              SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日\nHH:mm");
              String dateText = sdf.format(date);
              // A time of exactly 00:00 is taken to mean no time was recorded, so only the date is
              // kept. For example, midnight on a given day shows as a single date line.
              if(dateText.endsWith("00:00")) {
                  sdf = new SimpleDateFormat("yyyy年M月d日");
              }
              autograph.put("autographDate", sdf.format(date));

              autograph.put("autographImage", jsonArray.getJSONObject(i).getString("autographImage"));
			  autograph.put("accessCount", jsonArray.getJSONObject(i).getString("accessCount"));

		    autographList.add(autograph);
		  }
		} catch (JSONException e) {
		}
		return autographList;
	}

	/**
	 * Reads the total match count. It returns 0 when the field is missing or the body is not JSON.
	 */
	public int parseJSONRowCounts(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			return jsonObject.getInt("rowCounts");
		} catch (JSONException e) {
			return 0;
		}
	}

    /**
     * Contract for a host activity to receive a Uri from this fragment; only the field that holds
     * it, cleared on detach, appears here.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Called when the map is first shown and again after each page load. It clears old markers,
     * adds one per located record, centres at zoom 8, and then fits all markers into view once the
     * map has loaded.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        MapsInitializer.initialize(getActivity());
        mGoogleMap.clear();
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // south and north become the lowest and highest latitude, and east and west the lowest and
        // highest longitude, of the records placed. For two records at latitude 35 and 36 and
        // longitude 135 and 139, the first camera centre is 35.5, 137.
        double south = 90;
        double north = 0;
        double east = 180;
        double west = 0;
        if(autographList != null) {
            for(Map autograph: autographList){
            	if(autograph.containsKey("banner")) {
            		continue;
				}
                double latitude = Double.parseDouble(autograph.get("latitude").toString());
                double longitude = Double.parseDouble(autograph.get("longitude").toString());
                // A zero latitude or longitude is treated as having no location, so the record
                // gets no marker and is left out of the bounds.
                if(latitude == 0 || longitude == 0) {
                    continue;
                }
                if(south > latitude) south = latitude;
                if(north < latitude) north = latitude;
                if(east > longitude) east = longitude;
                if(west < longitude) west = longitude;
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(latitude, longitude));
                options.title(autograph.get("jbName").toString());
                options.snippet(prefectureKanji.get(Integer.parseInt(autograph.get("prefecture").toString())) + autograph.get("address").toString());
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja));
                final Marker marker = mGoogleMap.addMarker(options);
                //markerにjbId(tag)を保存(詳細画面へ飛ぶ時にjbIdが必要)
                marker.setTag(autograph.get("jbId").toString());
                builder.include(options.getPosition());
            }
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                	String jbId = marker.getTag().toString();
                    FragmentManager manager = getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    Bundle args = new Bundle();
                    args.putInt("jbId", Integer.parseInt(jbId));
                    DetailFragment detailFragment = new DetailFragment();
                    detailFragment.setArguments(args);
                    transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        } else {
            // Before any data has loaded, the map centres on a fixed point at zoom 8.
            south = 35.68;
            north = 35.68;
            east = 139.76;
            west = 139.76;
        }
        double centerLatitude = (south + north) / 2;
        double centerLongitude = (east + west) / 2;
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLatitude, centerLongitude), 8));
        // Fitting to bounds with padding needs the map's laid-out size, so it waits for the loaded
        // callback. If no point was included, build throws and the catch keeps the first camera
        // position.
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    LatLngBounds bounds = builder.build();
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    float scale = metrics.density;
                    // The 30dp margin keeps edge markers clear of the map border. At density 3
                    // that is 90px.
                    int padding = (int) (30 * scale); // offset from edges of the map in pixels
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    mGoogleMap.moveCamera(cu);
                } catch(Exception e) {
					e.printStackTrace();
				}
            }
        });

    }

	/**
	 * Created in onCreate before BillingManager, which takes it as its callback.
	 */
	private BillingUpdatesListener mUpdateListener;

	private class UpdateListener implements BillingUpdatesListener {
		@Override
		public void onBillingClientSetupFinished() {
			isBillingManagerActive = true;
		}

		@Override
		public void onConsumeFinished(String token, int result) {
		}

		/**
		 * Each purchased item is acknowledged. Only purchases made less than 24 hours ago unlock a
		 * design, so older restored purchases leave the stored flags as they are. For example, a
		 * purchase at time T counts while the current time is before T + 86,400,000 ms.
		 */
		@Override
		public void onPurchasesUpdated(List<Purchase> purchases) {
			for (Purchase purchase : purchases) {
				if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					continue;
				}
				mBillingManager.acknowledgePurchase(purchase.getPurchaseToken());

				// 購入完了
				long purchaseTime = purchase.getPurchaseTime() + 24 * 60 * 60 * 1000;
				if(purchaseTime > System.currentTimeMillis()) {
					// 購入完了
					String orderId = purchase.getOrderId();
					// Only the first SKU of a purchase is checked against the seven design ids.
					String sku = purchase.getSkus().get(0);
					long purchaseTime2 = purchase.getPurchaseTime();
					String jsonString = purchase.getOriginalJson();
					String signature = purchase.getSignature();
					List<String> itemList = new ArrayList<String>();
					itemList.add("25243");
					itemList.add("25244");
					itemList.add("25245");
					itemList.add("25246");
					itemList.add("25247");
					itemList.add("25248");
					itemList.add("25249");
					if(itemList.contains(sku)) {
						SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
						// The thank-you dialog and the flag write happen only the first time, when
						// no flag is stored yet. A repeated callback for the same purchase just
						// redraws the grid.
						if(prefs.getString("item" + sku, "").length() == 0) {
							new AlertDialog.Builder(getActivity())
									.setTitle("購入完了")
									.setMessage("購入ありがとうございました。購入いただいたデザインをタップすると、背景が変更できます。")
									.setNegativeButton("OK", null).show();
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("item" + sku, "1");
							editor.commit();
						}
						GridView gridView = (GridView)getView().findViewById(R.id.gridView);
						// Redraws the main grid's cells.
						gridView.invalidateViews();
					}
				}
			}
		}

	}

}
