/*
 * Shows a page of posted goshuin (temple and shrine stamp) records in three switchable views: a
 * grid of cells, a list inside a scroll view, and map markers. Opening the screen, choosing a sort
 * order or pressing next or previous sets page and sort, shows a progress dialog and starts a
 * thread that runs run(). run() calls doGet() and then signals the handler, which parses jsonText
 * on the UI thread and rebuilds all three views. A separate ad lookup can run at the same time and
 * fill adUrl and adImageUrl, which decide whether a banner entry is mixed into the records. The
 * shared fields page, sort, jsonText, autographs and progressDialog carry state between the worker
 * threads, the handler and the click listeners.
 */
package net.valmetro.goshuin;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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

import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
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

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutographFragment extends Fragment implements Runnable, OnMapReadyCallback {
	/**
	 * Raw response body, written by the worker thread in run() before the handler is signalled; it
	 * is null when doGet() failed.
	 */
	String jsonText;
	/**
	 * A new dialog replaces this field each time a fetch starts, and the handler dismisses
	 * whichever one is current.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Page number kept as a string because it is sent as a query parameter; the next and previous
	 * buttons parse it, add or subtract one, and format it back, so "3" becomes "4".
	 */
	String page = "1";
	/**
	 * Sort key "1" to "6", taken from the chosen menu position plus one; the handler also picks
	 * the action bar subtitle from it.
	 */
	String sort = "1";
	/**
	 * Indexed by each record's integer prefecture code, with empty strings at positions 0 and 48;
	 * a code outside 0 to 48 throws IndexOutOfBoundsException wherever it is looked up.
	 */
	List<String> prefectureKanji = Arrays.asList("", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "");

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
	 * setHasOptionsMenu makes the host call onCreateOptionsMenu for this fragment. The MapView
	 * receives the saved state here, and the other lifecycle methods forward their events to it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// オプションメニュー
		setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.autograph, container, false);

		Button nextButton=(Button)view.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextSearchListener);

		Button previousButton=(Button)view.findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousSearchListener);

        // The same MapView instance is used by the menu toggle, the handler and the lifecycle
        // forwards.
        mMapView = (MapView) view.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);

        return view;
    }
    @Override
    public void onResume() {
        if(mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        if(mMapView != null) {
            mMapView.onLowMemory();
        }
        super.onLowMemory();
    }
	
	/**
	 * Clears the sort subtitle that the handler sets, so the subtitle does not stay on other
	 * screens.
	 */
	@Override
	public void onPause() {
		getActivity().getActionBar().setSubtitle(null);
        if(mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
	}
	
    private OnFragmentInteractionListener mListener;
    @Override
	public void onDetach() {
        super.onDetach();
        mListener = null;
	}

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

	/**
	 * Each start fetches the current page and sort again, so returning to this fragment reloads
	 * its data. It shows the progress dialog first, then may start the ad lookup, then starts the
	 * page fetch; the two run on separate threads.
	 */
	@Override
	public void onStart() {
		super.onStart();

		getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
		
		try {
			// Stops before getActivity() is used when the fragment is no longer attached.
			if(!isAdded()) return;
			
			FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
			analytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
			
			progressDialog=new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);//ダイアログの領域をクリックした場合にキャンセルされないように
			progressDialog.show();

			// The ad lookup runs only when this application flag equals "0"; otherwise the ad
			// fields stay null and no banner is ever inserted.
			if(((GoshuinApplication)getActivity().getApplication()).isSuperPremium.equals("0")) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							getActivity().getSharedPreferences(
									getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

							// The URL is built from string resources and ends in "?" so the
							// encoded parameters can be appended directly.
							String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/autographAdJSON.htm?";

							// リクエストパラメータを付加
							List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("jbKind", "0"));
							params.add(new BasicNameValuePair("os", "android"));

							// format joins the pairs as key=value separated by "&", which gives
							// "jbKind=0&os=android" here.
							String paramString = URLEncodedUtils.format(params, "UTF-8");
							url += paramString;
							HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
							con.setRequestProperty("ClientName", "myojiAndroid");
							// アクセス
							final InputStream inputStream = con.getInputStream();
							// レスポンスの取得
							final InputStreamReader streamReader = new InputStreamReader(inputStream);
							final StringBuilder sb = new StringBuilder();
							// Reads up to 1024 chars per call and appends only the count actually
							// read; read returns -1 at end of stream, which ends the loop.
							char[] b = new char[1024];
							int line;
							while(0 <= (line = streamReader.read(b))) {
								sb.append(b, 0, line);
							}
							String result = sb.toString();
							// An empty body or the literal "fail" leaves both ad fields unchanged.
							// Any exception, including a missing key, is printed and skipped.
							if(result==null || result.length()==0 || result.equals("fail")) {

							} else {
								JSONObject json = new JSONObject(result);
								// These fields are written on a pool thread and read by the
								// handler. If the ad reply arrives after the page has been
								// handled, the banner appears only on a later fetch.
								adUrl = json.getString("url");
								adImageUrl = json.getString("imageUrl");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

	    	// Runs run() on a new thread; the handler then finishes the work on the UI thread.
	    	Thread thread = new Thread(this);
	    	thread.start();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// The handler later replaces this title with the page number once data arrives.
			getActivity().getActionBar().setTitle("みんなの御朱印");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	//オプションメニュー
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Clearing first keeps items added earlier from appearing twice beside this fragment's
		// menu.
		menu.clear();
		inflater.inflate(R.menu.menu_view_ranking_switch, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();
		
		// Each press moves to the next view in a cycle: grid, then list, then map, then grid
		// again.
		if(id == R.id.menu_switch){
			GridView gridView=(GridView)getView().findViewById(R.id.gridView);
			ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scrollView);

			if(gridView.getVisibility()==View.VISIBLE){
				gridView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
				mMapView.setVisibility(View.GONE);
			} else if(scrollView.getVisibility()==View.VISIBLE){
				// The map is asked to redraw before it is shown, so onMapReady puts markers on it
				// from the current autographs.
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
			
		} else if(id == R.id.menu_ranking_switch){

			// The order of these labels must match the sort codes: position which is sent as
			// which+1, so "投稿順" at index 1 becomes sort "2".
			final CharSequence[] items = {"御朱印日順","投稿順","ニックネーム順","御朱印日順(古い順)","投稿順(古い順)","ニックネーム順(逆順)"};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle("並び替え");

			builder.setItems(items, new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int which) {

			        sort = Integer.toString(which+1);
			        // A new order starts again from the first page.
			        page = "1";

			        progressDialog=new ProgressDialog(getActivity());
					progressDialog.setTitle("通信中");
					progressDialog.setMessage("データ取得中・・・");
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);//ダイアログの領域をクリックした場合にキャンセルされないように
					progressDialog.show();

					// Both scrollable views go back to the top so the new results are seen from
					// their start.
					ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
					scrollView.scrollTo(0, 0);

					GridView gridView = (GridView) getView().findViewById(R.id.gridView);
					gridView.scrollTo(0, 0);

					Thread thread = new Thread(AutographFragment.this);
					thread.start();
			    }
			});
			builder.setCancelable(true);

			AlertDialog dialog = builder.create();
			dialog.show();
			return true;

		} else{
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Runs on the worker thread. jsonText is assigned before the message is sent, so the handler
	 * reads the new body; message what 0 carries no data of its own.
	 */
	public void run() {
		jsonText = doGet();
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Requests one page, for example "page=2&jbKind=0&sort=1". It returns the body as it is,
	 * including "fail" or an empty string, and returns null on any exception, such as a network
	 * error or an error status from getInputStream.
	 */
	public String doGet() {
        String url = null;

        url = "https://"+getText(R.string.serverUrl).toString()+"/mapp/autographJSON.htm?";

        
        // リクエストパラメータを付加
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("page", page));
		params.add(new BasicNameValuePair("jbKind", "0"));
		params.add(new BasicNameValuePair("sort", sort));

        HttpURLConnection con = null;
        final StringBuilder sb = new StringBuilder();
        try {
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            url += paramString;
        	con = (HttpURLConnection)(new URL(url)).openConnection();
        	con.setRequestProperty("ClientName", "myojiAndroid");
            // アクセス
            final InputStream inputStream = con.getInputStream();
            // レスポンスの取得
            final InputStreamReader streamReader = new InputStreamReader(inputStream);
            char[] b = new char[1024];
            int line;
            while(0 <= (line = streamReader.read(b))) {
            	sb.append(b, 0, line);
            }
        } catch (Exception e) {
            // Null reaches the handler, which shows the "not registered" dialog, the same as it
            // does for an empty body or "fail".
            return null;
        }
        return sb.toString();
    }
	
	/*
	 * GridView
	 */
	List<Map<String, Object>> autographs;
	/**
	 * adUrl is opened when the banner cell is tapped and adImageUrl is the banner picture; both
	 * stay null until the ad lookup succeeds.
	 */
	String adUrl = null;
	String adImageUrl = null;

	/**
	 * Turns each element of the "list" array into a map. Ids are stored as Integer, coordinates as
	 * Double and the other fields as String. A JSONException stops the loop and returns the
	 * records parsed so far, so if the third element has no "comment" key, two maps come back. A
	 * non-numeric autographDate throws NumberFormatException, which is not caught here and reaches
	 * the handler's catch.
	 */
	public List<Map<String, Object>> parseJSON(String jsonText){

		List<Map<String, Object>> autographs = new ArrayList<Map<String, Object>>();

		try {
			Map<String, Object> autograph = null;
			JSONObject jsonObject = new JSONObject(jsonText);
			JSONArray list = jsonObject.getJSONArray("list");

			for (int i = 0; i < list.length(); i++) {
				autograph = new HashMap<String, Object>();
				autograph.put("jbId", list.getJSONObject(i).getInt("jbId"));
				autograph.put("autographId", list.getJSONObject(i).getInt("autographId"));
				autograph.put("jbName", list.getJSONObject(i).getString("jbName"));
				autograph.put("longitude", list.getJSONObject(i).getDouble("longitude"));
				autograph.put("latitude", list.getJSONObject(i).getDouble("latitude"));
				autograph.put("nickname", list.getJSONObject(i).getString("nickname"));
				autograph.put("prefecture", list.getJSONObject(i).getString("prefecture"));
				autograph.put("address", list.getJSONObject(i).getString("address"));
				autograph.put("comment", list.getJSONObject(i).getString("comment"));
				// The date arrives as a string of epoch milliseconds and is formatted in the
				// device's default time zone.
				Date autographDate = new Date(Long.parseLong(list.getJSONObject(i).getString("autographDate")));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");
				// A time that formats as exactly 00:00 is shown with the day only, so a stamp
				// recorded at midnight looks like a date with no time.
				if(sdf.format(autographDate).endsWith("00:00")){
					sdf = new SimpleDateFormat("yyyy年M月d日");
				}
				autograph.put("autographDate", sdf.format(autographDate));
				autograph.put("autographImage", list.getJSONObject(i).getString("autographImage"));
				autograph.put("accessCount", list.getJSONObject(i).getString("accessCount"));

				autographs.add(autograph);
			}

		} catch (JSONException e) {
			// 解析できた分までを返す
		}

		return autographs;
	}

	
	/**
	 * Created with the no-argument constructor, so it handles messages on the looper of the thread
	 * that builds the fragment. Every UI update after a fetch happens here.
	 */
	private Handler handler=new Handler(){
		//ハンドルメッセージ
		public void handleMessage(Message msg){
			try {
				// Null, empty and "fail" bodies all go to the "not registered" dialog instead of
				// the views.
				if(jsonText!=null && jsonText.length()!=0 && !jsonText.equals("fail")){
					autographs = parseJSON(jsonText);

					// A banner needs at least three records and a known ad image. It is inserted
					// at index 2, so it becomes the third cell.
					if(autographs.size()>=3 && adImageUrl!=null) {
						boolean containsBanner = false;
						for (Map<String, Object> item : autographs) {
							if (item.containsValue("banner")) {
								containsBanner = true;
							}
						}
						if (!containsBanner) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("banner", "banner");
							autographs.add(2, item);

							// When the server sent 50 records, the list holds 51 after the
							// insertion, and the same banner map is also added last, giving 52
							// entries.
							if(autographs.size()==51){
								autographs.add(item);
							}

						}
					}
					
					/*
					 * GridView
					 */
					LayoutInflater layoutInflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// dm.density is the scale from dp to pixels that the image sizes below use.
					final DisplayMetrics dm = new DisplayMetrics();
					WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(dm);

					float densityDPI = dm.density;

					final float scale = densityDPI;

					final GridView gridView=(GridView)getView().findViewById(R.id.gridView);

					// The adapter reads the autographs field on every call, so later fetches are
					// reflected only when a new adapter is set as it is here.
					gridView.setAdapter(new BaseAdapter(){
						public View getView(int position, View convertView, ViewGroup parent) {

							// A new cell is inflated for every position; convertView is not
							// reused.
							View view = layoutInflater.inflate(R.layout.autograph_cell, null);

							
							final Map<String, Object> map = autographs.get(position);
							// 写真設定
							ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
							Button detailButton = (Button)view.findViewById(R.id.detailButton);
							Button editButton = (Button)view.findViewById(R.id.editButton);
							// The edit button is hidden in every cell on this screen.
							editButton.setVisibility(View.GONE);

							if(!map.containsKey("banner")) {
								// 説明
								TextView jbNameTextView = (TextView) view.findViewById(R.id.jbNameTextView);
								TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);

								jbNameTextView.setText(map.get("jbName").toString());
								dateTextView.setText(map.get("autographDate").toString() + "\n(" + map.get("nickname").toString() + "さん)");

								TextView accessCountTextView = (TextView) view.findViewById(R.id.accessCountTextView);
								accessCountTextView.setText(map.get("accessCount").toString());

								// Opens the detail screen for this record's jbId in the
								// R.id.fragment container and adds the change to the back stack,
								// so Back returns here.
								detailButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										int jbId = Integer.parseInt(map.get("jbId").toString());

										FragmentManager manager = getFragmentManager();
										FragmentTransaction ft = manager.beginTransaction();
										Bundle args = new Bundle();
										args.putInt("jbId", jbId);
										DetailFragment detailFragment = new DetailFragment();
										detailFragment.setArguments(args);
										ft.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
										ft.addToBackStack(null);
										ft.commit();
									}
								});

								try{
									// Thumbnails are square, half the screen width minus 10 dp;
									// with a width of 1080 px and density 3 that is 540 - 30 = 510
									// px.
									if(map.get("autographImage")!=null && map.get("autographImage").toString().length()!=0){

										Picasso.get()
												.load("https://" + getText(R.string.serverUrl) + "/autographImages/" + map.get("autographImage").toString())
												.resize((int) (dm.widthPixels / 2 - 10 * scale), (int) (dm.widthPixels / 2 - 10 * scale)).centerInside()
												.into(imageView);
									} else {
										imageView.setImageResource(R.drawable.no_photo_jinja);
									}
								} catch(Exception e){}


								// 写真拡大
								imageView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										try {
											ImageView thumbNail = (ImageView) view.findViewById(R.id.imageView);
											TouchImageView mImageView = new TouchImageView(getActivity());
											Bitmap bitmap = ((BitmapDrawable) thumbNail.getDrawable()).getBitmap();

											Picasso.get()
													.load("https://" + getText(R.string.serverUrl) + "/autographImages/" + map.get("autographImage").toString())
													.into(mImageView);

											Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
											Point displaySize = new Point();
											defaultDisplay.getSize(displaySize);

											// Width ratio of the screen to the thumbnail, for
											// example 1080 / 510 ≈ 2.12; the dialog takes the
											// thumbnail's proportions at full screen width.
											float scale = (float) displaySize.x / bitmap.getWidth();
											mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

											final Dialog dialog = new Dialog(getActivity());
											// The window feature must be requested before
											// setContentView, or the call throws.
											dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

											dialog.setContentView(mImageView);
											dialog.getWindow().setLayout((int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale)); //サイズ指定画像のサイズにあわせる
											dialog.show();

											// The view is recorded only after the dialog is shown;
											// an earlier exception skips it.
											insertAccess(Integer.parseInt(map.get("autographId").toString()));

										} catch (Exception e) {
										}
									}
								});
								return view;
								
							} else {
								// Banner cells have no detail button; the whole cell is handled by
								// the grid's item click listener instead.
								detailButton.setVisibility(View.GONE);
								if(adImageUrl!=null && adImageUrl.length()!=0){
									Picasso.get()
											.load(adImageUrl)
											.resize((int)(dm.widthPixels/2-10*scale), (int)(dm.widthPixels/2-10*scale)).centerInside().into(imageView);
									TextView prTextView = (TextView) view.findViewById(R.id.prTextView);
									prTextView.setVisibility(View.VISIBLE);
									return view;

								} else {
									imageView.setImageResource(R.drawable.no_photo_jinja);
									return view;
								}
							}
						}

						// Returns the position rather than the map; callers read autographs
						// directly by index.
						public Object getItem(int position) {
							return position;
						}

						public int getCount() {
							return autographs.size();
						}

						public long getItemId(int position) {
							return position;
						}

					});
					
					// クリックリスナー
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Tapping a record opens its stamp detail with both jbId and
							// autographId. Tapping the banner opens adUrl in an external viewer,
							// but only when adUrl is not empty.
							final Map<String, Object> map = autographs.get(position);
							
							if(!map.containsKey("banner")) {
								int jbId = Integer.parseInt(map.get("jbId").toString());
								int autographId = Integer.parseInt(map.get("autographId").toString());
							
								FragmentManager manager = getFragmentManager();
								FragmentTransaction ft = manager.beginTransaction();
								Bundle args = new Bundle();
								args.putInt("jbId", jbId);
								args.putInt("autographId", autographId);
								AutographDetailFragment autographDetailFragment = new AutographDetailFragment();
								autographDetailFragment.setArguments(args);
								ft.replace(R.id.fragment, autographDetailFragment, autographDetailFragment.getClass().getSimpleName());
								ft.addToBackStack(null);
								ft.commit();
							} else {
								if(adUrl!=null && adUrl.length()!=0) {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
									startActivity(i);
								}
							}
						}
					});

					LinearLayout linearLayout=(LinearLayout)getView().findViewById(R.id.linearLayout);
					
					// The list is rebuilt from scratch on every fetch; without removeAllViews the
					// rows of earlier pages would stay above the new ones.
					linearLayout.removeAllViews();
					for(int i = 0; i < autographs.size(); i++){
						View view = layoutInflater.inflate(R.layout.autograph_list, null);
						final Map<String, Object> map = autographs.get(i);
						
						// Banner entries get no row, so the list shows only records.
						if(!map.containsKey("banner")) {
							// 説明
							TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
							TextView addressTextView = (TextView) view.findViewById(R.id.addressTextView);
							TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
							ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
							TextView commentTextView = (TextView) view.findViewById(R.id.commentTextView);
							nameTextView.setText(map.get("jbName").toString());
							// The prefecture name is looked up from its code and the street
							// address is appended to it.
							addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());
							dateTextView.setText(map.get("autographDate").toString() + " (" + map.get("nickname").toString() + "さん)");
							commentTextView.setText(map.get("comment").toString());

							TextView accessCountTextView=(TextView)view.findViewById(R.id.accessCountTextView);
							// The access count is shown only in the grid, not in the list.
							accessCountTextView.setVisibility(View.GONE);
							ImageView accessCountImageView =(ImageView)view.findViewById(R.id.accessCountImageView);
							accessCountImageView.setVisibility(View.GONE);

							// 写真設定
							try {
								if (map.get("autographImage") != null && map.get("autographImage").toString().length() != 0) {
									Picasso.get()
											.load("https://" + getText(R.string.serverUrl) + "/autographImages/" + map.get("autographImage").toString())
											.resize((int) (60 * densityDPI), (int) (60 * densityDPI)).centerInside().into(imageView);
								} else {
									imageView.setImageResource(R.drawable.no_photo_jinja);
								}
							} catch(Exception e){
							}

							// The listener keeps the index and reads autographs when it is
							// clicked, so it resolves against the list as it stands at that
							// moment.
							final int position = i;
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									final Map<String, Object> map = autographs.get(position);
									if (!map.containsKey("banner")) {

										int jbId = Integer.parseInt(map.get("jbId").toString());

										FragmentManager manager = getFragmentManager();
										FragmentTransaction ft = manager.beginTransaction();
										Bundle args = new Bundle();
										args.putInt("jbId", jbId);
										DetailFragment detailFragment = new DetailFragment();
										detailFragment.setArguments(args);
										ft.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
										ft.addToBackStack(null);
										ft.commit();

									}
								}
							});

							linearLayout.addView(view);
						}
					}


					
					
					// ボタン表示の制御
					Button previousButton =(Button)getView().findViewById(R.id.previousButton);
					Button nextButton =(Button)getView().findViewById(R.id.nextButton);
					
					// Previous is disabled on page "1", so the button alone cannot take page below
					// 1.
					if(!page.equals("1")){
						previousButton.setEnabled(true);
					} else {
						previousButton.setEnabled(false);
					}
					
					// The count includes any banner entries: 49 records plus one banner gives 50
					// and enables Next, while 48 records plus one banner gives 49 and disables it.
					if(autographs.size()>=50){
						nextButton.setEnabled(true);
					} else {
						nextButton.setEnabled(false);
					}
					
					ActionBar actionBar = getActivity().getActionBar();
					actionBar.setTitle("御朱印帳(" + page + "ページ)");
					// SubTitle
					String sortStr = "御朱印日順";
					if(sort.equals("2")) {
						sortStr = "投稿順";
					} else if(sort.equals("3")){
						sortStr = "名前順";
					} else if(sort.equals("4")) {
						sortStr = "御朱印日順(古い順)";
					} else if(sort.equals("5")){
						sortStr = "投稿順(古い順)";
					} else if(sort.equals("6")){
						sortStr = "名前順(逆順)";
					}

					actionBar.setSubtitle(sortStr);
					// Markers are rebuilt for the new page even while the map is hidden.
					mMapView.getMapAsync(AutographFragment.this);

				} else{
					// The message can arrive after the fragment is detached, when getActivity()
					// returns null.
					if(getActivity()!=null){
						new AlertDialog.Builder(getActivity())
								.setTitle("御朱印")
								.setMessage("まだ登録されていません")
								.setNeutralButton("OK", null).show();
					}
				}
				
				// Closes the dialog shown by whichever action started this fetch.
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			} catch(Exception e) {
				e.printStackTrace();
				if(getActivity()!=null){
					new AlertDialog.Builder(getActivity())
							.setTitle("御朱印")
							.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
							.setNeutralButton("OK", null).show();
				}
			}
		}
	};
	
	// 次へボタンのリスナー
	View.OnClickListener nextSearchListener=new View.OnClickListener(){
		// page goes up before the fetch starts and is not restored if the fetch fails, so the
		// title shows the new number on the next successful load.
		public void onClick(View v) {
			page=Integer.toString(Integer.parseInt(page)+1);
			progressDialog=new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);//ダイアログの領域をクリックした場合にキャンセルされないように
			progressDialog.show();
			
		    ScrollView scrollView=(ScrollView)getView().findViewById(R.id.scrollView);
		    scrollView.scrollTo(0, 0);

			GridView gridView=(GridView)getView().findViewById(R.id.gridView);
			gridView.scrollTo(0, 0);

	    	Thread thread = new Thread(AutographFragment.this);
	    	thread.start();
		}
	};

	
	// 前へボタンのリスナー
	View.OnClickListener previousSearchListener=new View.OnClickListener(){
		public void onClick(View v) {
			// Goes back one page; the button is enabled only when page is not "1".
			page=Integer.toString(Integer.parseInt(page)-1);
			progressDialog=new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);//ダイアログの領域をクリックした場合にもキャンセルされないように
			progressDialog.show();
			
		    ScrollView scrollView=(ScrollView)getView().findViewById(R.id.scrollView);
		    scrollView.scrollTo(0, 0);

			GridView gridView=(GridView)getView().findViewById(R.id.gridView);
			gridView.scrollTo(0, 0);

	    	Thread thread = new Thread(AutographFragment.this);
	    	thread.start();
		}
	};

	/**
	 * Set from the callback in onMapReady; it is null until the map has been requested at least
	 * once.
	 */
	private GoogleMap mGoogleMap;
	private MapView mMapView;

	/**
	 * Clears the map and adds one marker per record that has coordinates, while tracking the
	 * lowest and highest latitude and longitude. It centres at zoom 8 first, then fits all markers
	 * once the map has loaded.
	 */
	public void onMapReady(GoogleMap map) {
		mGoogleMap = map;

		MapsInitializer.initialize(getActivity());


		mGoogleMap.clear();
		mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
		mGoogleMap.getUiSettings().setMapToolbarEnabled(true);

		// Lows start at 90 and 180 and highs at 0, so for positive coordinates the first record
		// replaces each value. With no usable records the centre is (45, 90).
		double southWestLatitude = 90;
		double southWestLongitude = 180;
		double northEastLatitude = 0;
		double northEastLongitude = 0;

		final LatLngBounds.Builder builder = new LatLngBounds.Builder();

		if (autographs != null) {
			for (Map<String, Object> addedJinjaBukkaku : autographs) {
				if(!addedJinjaBukkaku.containsKey("banner")) {
					double latitude = Double.parseDouble(addedJinjaBukkaku.get("latitude").toString());
					double longitude = Double.parseDouble(addedJinjaBukkaku.get("longitude").toString());
					// A coordinate equal to 0 means the record has no location, so it gets no
					// marker and does not affect the bounds.
					if (latitude == 0 || longitude == 0) {
						continue;
					}

					if (southWestLatitude > latitude) {
						southWestLatitude = latitude;
					}
					if (northEastLatitude < latitude) {
						northEastLatitude = latitude;
					}

					if (southWestLongitude > longitude) {
						southWestLongitude = longitude;
					}
					if (northEastLongitude < longitude) {
						northEastLongitude = longitude;
					}

					// ピン表示
					MarkerOptions marker = new MarkerOptions();
					marker.position(new LatLng(latitude, longitude));
					marker.title(addedJinjaBukkaku.get("jbName").toString());
					marker.snippet(prefectureKanji.get(Integer.parseInt(addedJinjaBukkaku.get("prefecture").toString())) + addedJinjaBukkaku.get("address").toString());
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja));

					// The tag holds jbId as a string; the info window listener parses it back to
					// open the detail screen.
					mGoogleMap.addMarker(marker).setTag(addedJinjaBukkaku.get("jbId").toString());

					builder.include(marker.getPosition());
				}
			}

			mGoogleMap.setOnInfoWindowClickListener(
					new GoogleMap.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick(Marker marker) {
							final String jbId = marker.getTag().toString();

							FragmentManager manager = getFragmentManager();
							FragmentTransaction ft = manager.beginTransaction();
							Bundle args = new Bundle();
							args.putInt("jbId", Integer.parseInt(jbId));
							DetailFragment detailFragment = new DetailFragment();
							detailFragment.setArguments(args);
							ft.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
							ft.addToBackStack(null);
							ft.commit();
						}
					});
		}

		double centerLatitude = (southWestLatitude + northEastLatitude) / 2;
		double centerLongitude = (southWestLongitude + northEastLongitude) / 2;

		// This first move puts the camera near the markers until the map finishes loading and the
		// exact fit below is possible.
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLatitude, centerLongitude), 8));

		mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				try {
					// build() throws IllegalStateException when no point was included; the catch
					// then leaves the camera on the centre view.
					LatLngBounds bounds = builder.build();

					WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics metrics = new DisplayMetrics();
					wm.getDefaultDisplay().getMetrics(metrics);
					float densityDPI = metrics.density;
					// 30 dp of space at the edges, for example 90 px at density 3.
					int padding = (int) (30 * densityDPI); // offset from edges of the map in pixels
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

					mGoogleMap.moveCamera(cu);

				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Posts a multipart form with autographId on a pool thread to count a view of the image. A
	 * non-2xx status throws an IOException, which the catch swallows, so callers get no sign of
	 * success or failure.
	 */
	void insertAccess(final int autographId){
		new AsyncTask<Void, Void, Void>(){
			String result = "";
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertAutographAccess.htm";

					// パラメータ
					RequestBody body = null;
					body = new MultipartBody.Builder().setType(MultipartBody.FORM)
							.addFormDataPart("autographId", Integer.toString(autographId))
							.build();


					// A new client is built for every call.
					final OkHttpClient client = new OkHttpClient();
					Request request = new Request.Builder()
							.header("ClientName", "myojiAndroid")
							.url(url)
							.post(body)
							.build();

					// アクセス
					Response response = client.newCall(request).execute();

					if (!response.isSuccessful()) {
						throw new IOException("Unexpected code " + response);
					} else {
						result = response.body().string();
					}

				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
