/*
 * Shows a paged, sortable list of video posts fetched as JSON from the app's server, plus a map
 * view of the same posts that the user can switch to. Each load runs doGet on a worker thread
 * through run, which stores the raw text in jsonResponse and signals the handler. The handler then
 * parses it with parseJSON, rebuilds the list rows, sets the paging buttons and action bar titles,
 * and asks the MapView to redraw markers through onMapReady. The fields page and sort hold the
 * shared query state: the pager buttons and the sort dialog change them, show a progress dialog
 * and start a new thread, and the handler dismisses that dialog. Rows also let a logged-in user
 * like or unlike a video with a multipart POST, and they open detail or video screens by replacing
 * the fragment container.
 */
package net.valmetro.goshuin;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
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

import net.myoji_yurai.util.string.StringUtil;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the same instance can be handed to a new Thread for each fetch, and
 * OnMapReadyCallback so getMapAsync calls back into onMapReady to draw markers.
 */
public class VideoHistoryFragment  extends Fragment
                            implements Runnable,
									   OnMapReadyCallback {
	
    private OnFragmentInteractionListener mListener;
	/**
	 * Set each time onMapReady runs; the onMapLoaded callback reads it to refit the camera.
	 */
	private GoogleMap mGoogleMap;
	/**
	 * Created in onCreateView and driven by this fragment's lifecycle callbacks; the switch menu
	 * item shows it or hides it in place of the list's ScrollView.
	 */
	private MapView mMapView;
	
	/**
	 * Rows of the current page as built by parseJSON, one map per post. The handler, the row click
	 * listeners and onMapReady all read it by index, so it must match the rows on screen. It stays
	 * null until the first successful load.
	 */
	List<Map<String, Object>> videos;
	/**
	 * Recreated for every fetch and dismissed by the handler; only the most recently created
	 * dialog is referenced.
	 */
	private ProgressDialog progressDialog;
	
	// ページ番号
	String page = "1";
	// 1:参拝日順、2:投稿順、3:ニックネーム順
	String sort = "1";
	
    /**
     * The index is the prefecture number sent by the server, so 1 gives 北海道, 13 gives 東京都 and 47
     * gives 沖縄県; 0 and 48 map to an empty string.
     */
    List<String> prefectureKanji = Arrays.asList("",
    		"北海道",  "青森県",   "岩手県",  "宮城県",   "秋田県",
    		"山形県",   "福島県",  "茨城県",   "栃木県",  "群馬県",
    		"埼玉県",  "千葉県",  "東京都",   "神奈川県", "新潟県",
    		"富山県",   "石川県",   "福井県",  "山梨県",   "長野県",
    		"岐阜県",  "静岡県",  "愛知県",   "三重県",   "滋賀県",
    		"京都府",  "大阪府",  "兵庫県",  "奈良県",   "和歌山県",
    		"鳥取県",  "島根県",   "岡山県",  "広島県",   "山口県",
    		"徳島県",  "香川県",   "愛媛県",  "高知県",   "福岡県",
    		"佐賀県",  "長崎県",  "熊本県",   "大分県",   "宮崎県",
    		"鹿児島県","沖縄県",     "");
	
    /**
     * Written by the worker thread in run and read by the handler after the message arrives; it is
     * null when doGet fails.
     */
    String jsonResponse;
    
	/**
	 * Threadのハンドラ
	 */
	private Handler handler = new Handler(){
		
		// Runs on the thread whose looper this Handler was built on, after run has stored
		// jsonResponse. An exception anywhere, such as a missing key in a row, falls to the catch
		// below and shows a retry message.
		public void handleMessage(Message msg){
			try {
				// Null, empty and the literal fail are treated alike, so a network error from
				// doGet also shows the not-registered message.
				if(jsonResponse == null ||
					jsonResponse.length() == 0 ||
					jsonResponse.equals("fail")) {
					if(getActivity() != null){
						new AlertDialog.Builder(getActivity())
							.setTitle("みんなの動画")
							.setMessage("まだ登録されていません")
							.setNeutralButton("OK", null)
							.show();
					}
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					// Returns before touching the list, so the rows of the previous page stay on
					// screen.
					return;
				}
				// JSONのパース
				videos = parseJSON(jsonResponse);
				// Each row below is inflated with no parent and is added to the list at the end of
				// its iteration.
				LayoutInflater factory = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics(); 
				wm.getDefaultDisplay().getMetrics(metrics); 
				// Density scales the 60dp thumbnail size below; for example, a density of 2.0
				// gives a 120 by 120 pixel target.
				float density = metrics.density;
				
				LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
				// Clears the previous page so that a new fetch replaces the rows rather than
				// appending to them.
				linearLayout.removeAllViews();
				for (int i = 0, size = videos.size(); i < size; i++) {
					View view = factory.inflate(R.layout.visit_history_list, null);
					// リストデータをテキストビューにセット

					final Map<String, Object> item = videos.get(i);
					
					TextView nameTextView = view.findViewById(R.id.nameTextView);
					nameTextView.setText(item.get("jbName").toString());

					TextView addressTextView = view.findViewById(R.id.addressTextView);
					// The prefecture value is stored as a string and parsed to index
					// prefectureKanji; a value outside 0 to 48 throws and aborts the whole render.
					addressTextView.setText(  prefectureKanji.get(Integer.parseInt(item.get("prefecture").toString())) 
											+ item.get("address").toString());

					TextView likeCountTextView = view.findViewById(R.id.likeCountTextView);
					likeCountTextView.setText(item.get("likeCount").toString());
					
					TextView accessCountTextView = view.findViewById(R.id.accessCountTextView);
					// The row layout is shared with another list, so the access count text and
					// icon are hidden here and the like button is shown.
					accessCountTextView.setVisibility(TextView.GONE);
					ImageView accessCountImageView = view.findViewById(R.id.accessCountImageView);
					accessCountImageView.setVisibility(ImageView.GONE);

					// いいねボタン
					final ImageButton likeButton = view.findViewById(R.id.likeButton);
					likeButton.setVisibility(ImageButton.VISIBLE);
					// liked is kept as a string and only "1" counts as liked; onPostExecute below
					// rewrites it so the next tap sends the opposite request.
					if(item.get("liked").equals("1")) {
						likeButton.setImageResource(R.drawable.like_select);
					}
					likeButton.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 前提ログイン
							SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					        String email = sp.getString(getText(R.string.email).toString(), "");
					        String hashedPassword = sp.getString(getText(R.string.hashedPassword).toString(), "");
					        // Likes need stored credentials. If either value is empty, a dialog
					        // offers login or registration through NoLoginListener and no request
					        // is sent.
					        if(email.length() == 0 || hashedPassword.length() == 0){
				        		new AlertDialog.Builder(getActivity())
									.setTitle("いいね")
									.setMessage("いいねするには、基本情報設定が必要です。\n設定済みの方は「ログイン画面」からログインをお願いします。未設定の方は「基本情報設定」から設定をお願いします。")
									.setPositiveButton("ログイン画面", new NoLoginListener())
									.setNeutralButton("基本情報設定", new NoLoginListener())
									.setNegativeButton("キャンセル", null)
									.show();
								return;
					        }
					         
							// いいね・いいねキャンセル
							new AsyncTask<Void, Void, Void>() {
								// A failed request leaves result null, and onPostExecute then
								// changes nothing.
								String result = "";
								// "1" asks the server to remove the like and "0" asks it to add
								// one; onPreExecute decides this on the UI thread from the row's
								// current liked value.
								String flgDel = "0";
								@Override
								protected void onPreExecute() {
									if(item.get("liked").equals("1"))
										flgDel = "1";
								}
								@Override
								protected Void doInBackground(Void... params) {
									try {
										// The scheme and host both come from string resources
										// here, unlike the fixed https prefix used in doGet and
										// for thumbnails.
										String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertVideoLike.htm";
										
										MultipartBody.Builder builder = new MultipartBody.Builder()
									    .setType(MultipartBody.FORM);
	
										builder.addFormDataPart("jbId", item.get("jbId").toString());
										builder.addFormDataPart("videoId", item.get("videoId").toString());
										builder.addFormDataPart("flgDel", flgDel);
										// SharedPreferencesから読み込み
										SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
										builder.addFormDataPart("email", sp.getString(getText(R.string.email).toString(), ""));
										builder.addFormDataPart("hashedPassword", sp.getString(getText(R.string.hashedPassword).toString(), ""));
										
										MultipartBody requestBody = builder.build();
										OkHttpClient client = new OkHttpClient();
										Request request = new Request.Builder()
										.header("ClientName", "myojiAndroid")
										.url(url)
										.post(requestBody)
										.build();
										Response response = client.newCall(request).execute();
										// A non-2xx status is turned into an exception, so it ends
										// in the same null result as a network failure.
										if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
										result = response.body().string();
									}catch(Exception s) {
										result = null;
									}
									return null;
								}
	
								@Override
								protected void onPostExecute(Void aVoid) {
									// Only a body exactly equal to the fail JSON counts as a
									// rejection; any other body from a successful response is
									// treated as success.
									if (result == null || result.equals("{\"result\":\"fail\"}")) return;
									try {
										// Updates the row without refetching: removing a like from
										// a count of 5 shows 4, and adding one shows 6. If the
										// count text is not numeric, it starts from 0 and gives -1
										// or 1.
										if(flgDel.equals("1")){
											likeButton.setImageResource(R.drawable.like_unselect);
											Toast.makeText(getActivity(), "いいねを削除しました", Toast.LENGTH_SHORT).show();
											// Writing into the row's map, which is the same object
											// held in videos, keeps the next tap's flgDel choice
											// consistent.
											item.put("liked", "0");
											int intLikeCnt = 0;
											if(StringUtil.isNumber(likeCountTextView.getText().toString())){
												intLikeCnt = Integer.parseInt(likeCountTextView.getText().toString());
											}
											likeCountTextView.setText(Integer.toString(intLikeCnt-1));
										} else {
											likeButton.setImageResource(R.drawable.like_select);
											Toast.makeText(getActivity(), "いいねしました", Toast.LENGTH_SHORT).show();
											item.put("liked", "1");
											int intLikeCnt = 0;
											if(StringUtil.isNumber(likeCountTextView.getText().toString())){
												intLikeCnt = Integer.parseInt(likeCountTextView.getText().toString());
											}
											likeCountTextView.setText(Integer.toString(intLikeCnt+1));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
					
					TextView dateTextView = view.findViewById(R.id.dateTextView);
					// videoDate already holds the text formatted by parseJSON, with or without a
					// time.
					dateTextView.setText(	"参拝日:"
											+ item.get("videoDate").toString()
											+ " (" + item.get("nickname").toString() + "さん) ");
					
					// 内容
					TextView commentTextView = view.findViewById(R.id.commentTextView);
					commentTextView.setText(	item.get("comment").toString());

					ImageView imageView    = view.findViewById(R.id.imageView);
					// 参拝時写真の表示
					try{
			    		Uri bitmapUri = null;
					    // A post with a key image loads its thumbnail from the server's
					    // uploadVideo path, scaled to fit a 60dp square; otherwise a bundled
					    // placeholder is shown. Errors here are swallowed, so one bad image does
					    // not stop the list.
					    if(item.get("keyImage") != null && item.get("keyImage").toString().length() != 0) {
							bitmapUri = Uri.parse("https://" + getText(R.string.serverUrl) 
									    		   + "/uploadVideo/" + item.get("keyImage").toString());
							
 							Picasso.get()
							    .load(bitmapUri.toString())
							    .resize((int)(60 * density), (int)(60 * density))
							    .centerInside()
							    .into(imageView);
					    } else {
					      	imageView.setImageResource(R.drawable.no_photo_jinja);
					    }
						
					} catch(Exception e){
						
					}
					
					// 動画リンク
					if(item.get("video") != null && item.get("video").toString().length() != 0) {
						// Only posts with a non-empty video get a thumbnail tap handler; position
						// captures the loop index so that the click reads the matching map from
						// videos.
						final int position = i;
						imageView.setOnClickListener ( new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							try{
								
								// The cast holds because parseJSON builds each row as a HashMap,
								// which also lets the whole map travel in the bundle as a
								// Serializable.
								HashMap<String, Object> tappedJb = (HashMap<String, Object>)videos.get(position);
								int jbId = Integer.parseInt(tappedJb.get("jbId").toString());
								int videoId = Integer.parseInt(tappedJb.get("videoId").toString());
					    		String jbName = tappedJb.get("jbName").toString();
					    		
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								Bundle bundle = new Bundle();
								bundle.putInt("jbId", jbId);
								bundle.putInt("videoId", videoId);
								bundle.putString("jbName", jbName);
								bundle.putSerializable("video", tappedJb);
								Fragment targetFragment = new VideoFragment();
						        targetFragment.setArguments(bundle);
						        // Replaces the shared fragment container and pushes the
						        // transaction onto the back stack, so Back returns to this list.
						        ft.replace(R.id.fragment, targetFragment, targetFragment.getClass().getSimpleName());
						        ft.addToBackStack(null);
						        ft.commit();
							} catch(Exception e){
							}
						}
					});}
					
					// 詳細画面へ遷移
					final int position = i;
					// Tapping anywhere else on the row opens the detail screen for the post's
					// jbId.
					view.setOnClickListener(new Button.OnClickListener(){
			    		public void onClick(View view){
			    			int jbId = Integer.parseInt(videos.get(position).get("jbId").toString());
			    			
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							Bundle bundle = new Bundle();
							bundle.putInt("jbId", jbId);
							Fragment targetFragment = new DetailFragment();
					        targetFragment.setArguments(bundle);
					        ft.replace(R.id.fragment, targetFragment, targetFragment.getClass().getSimpleName());
					        ft.addToBackStack(null);
					        ft.commit();
			    		}
					});
					
					// リストレイアウトに追加
					linearLayout.addView(view);
				}
				
				// Paging rule: previous is disabled on page 1, and next is enabled only when the
				// page came back with exactly 50 posts.
				Button previousButton = (Button) getView().findViewById(R.id.previousButton);
				Button nextButton   = (Button) getView().findViewById(R.id.nextButton);
				
				// 1ページ目は前へボタンを押下させない
				if(!page.equals("1"))
					previousButton.setEnabled(true);
				else
					previousButton.setEnabled(false);
				
				// 取得したリストが50件の場合は、次へボタンを押下させる
				if(videos.size() == 50)
					nextButton.setEnabled(true);
				else
					nextButton.setEnabled(false);

				ActionBar actionBar = VideoHistoryFragment.this.getActivity().getActionBar();
				actionBar.setTitle("みんなの動画" + "(" + page + "ページ)");
				// Sort codes outside 2 to 8, including 1, fall back to the visit-date label;
				// onPause clears this subtitle again.
				String sortSt = "参拝日順";
		    	if(sort.equals("2")) {
		    		sortSt ="投稿順";
		    	} else if(sort.equals("3")) {
		    		sortSt ="名前順";
		    	} else if(sort.equals("4")) {
		    		sortSt ="いいね順";
		    	} else if(sort.equals("5")) {
		    		sortSt ="参拝日順(古い順)";
		    	} else if(sort.equals("6")) {
		    		sortSt ="投稿順(古い順)";
		    	} else if(sort.equals("7")) {
		    		sortSt ="名前順(逆順)";
		    	} else if(sort.equals("8")) {
		    		sortSt ="いいね順(少ない順)";
		    	}
		    	actionBar.setSubtitle(sortSt);
		    	
				// Markers are rebuilt after every load, even while the map is hidden, so the map
				// always reflects the page now listed.
				mMapView.getMapAsync(VideoHistoryFragment.this);
				
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch(Exception e){
				e.printStackTrace();
				if(getActivity() != null){
					new AlertDialog.Builder(getActivity())
					.setTitle("みんなの動画")
					.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
					.setNeutralButton("OK", null)
					.show();
				}
			}
			
		}
		
	};

	/**
	 * コンストラクタ
	 */
	public VideoHistoryFragment() {
		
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
	 * Enables this fragment's options menu, wires the pager buttons and forwards onCreate to the
	 * MapView, which has to come before the MapView's other lifecycle calls.
	 */
	@Override
	public View onCreateView(	LayoutInflater inflater, 
								ViewGroup container,
								Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.visit_history, container, false);
		
		Button nextButton = (Button)view.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextSearchListener);
		Button previousButton = (Button)view.findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousSearchListener);
	    
		// マップバックメニューを扱うためマップ生成のライフサイクルメソッドはすべて地図を表示する本クラスにする
		 mMapView = (MapView) view.findViewById(R.id.mapView);
	        mMapView.onCreate(savedInstanceState);
		
	        return view;
		
	}

	// MapView requires that the Fragment manage the lifecycle and
    // delegate the onResume method.
    @Override
    public void onResume() {
       // Forwarded before super so the map resumes with the fragment; the null check covers calls
       // made without a created view.
       if (mMapView != null) 
           mMapView.onResume();
        super.onResume();
    }

    // MapView requires that the Fragment manage the lifecycle and
    // delegate the onDestroy method.
    @Override
    public void onDestroy() {
        // Forwarded after super so the MapView is torn down along with the fragment.
        super.onDestroy();
        if (mMapView != null)
        	mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null) 
        	mMapView.onLowMemory();
        super.onLowMemory();
    }
    
    @Override
    public void onPause() {
		// Clears the sort subtitle set by the handler so it does not carry over to the next
		// screen.
		getActivity().getActionBar().setSubtitle(null);
		if (mMapView != null) 
            mMapView.onPause();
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
		// Every start, including a return from a pushed screen, shows the progress dialog and
		// refetches the current page and sort.
		getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

		// Fragmentが既にActivityに追加されていない場合は処理を終了する
		try {
			// Skips the fetch when the fragment is not attached, because doGet and the handler
			// both need the activity.
			if (!this.isAdded()){
				return;
			}
			
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

			// ProgressDialogの生成
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back can cancel the dialog but outside taps cannot; cancelling does not stop the
			// worker thread, and its result is still rendered.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			
	        Thread th = new Thread(this);
	        th.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 画面上部に表示する表示名
		try {
			getActivity().getActionBar().setTitle("みんなの動画");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes menu items left by other fragments before inflating this screen's menu.
		menu.clear();
 	    inflater.inflate(R.menu.menu_view_ranking_switch, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int id = item.getItemId();
		// menu_switch toggles between list and map, menu_ranking_switch opens the sort dialog, and
		// any other id falls through to super.
		if(id != R.id.menu_ranking_switch) {
			if(id == R.id.menu_switch) {
				ScrollView scrollView = (ScrollView) this.getView().findViewById(R.id.scrollView);
				// When the list is visible, the markers are refreshed from the current videos
				// before the map is shown.
				if(scrollView.getVisibility() == ScrollView.VISIBLE){
					// 切替で地図を表示する場合は、現在表示中の投稿一覧からマーカを設置する
					mMapView.getMapAsync(VideoHistoryFragment.this);
				
					scrollView.setVisibility(ScrollView.GONE);
					mMapView.setVisibility(MapView.VISIBLE);
				} else {
					scrollView.setVisibility(ScrollView.VISIBLE);
					mMapView.setVisibility(MapView.GONE);
				}
				return true;
			}
		} else {
			// Item order matters: the chosen index plus one becomes the sort code, so picking the
			// third item sends 3.
			final CharSequence[] items = {	"参拝日順",				// 1
											"投稿順",				// 2
											"ニックネーム順",		// 3
											"いいね順",			// 4
											"参拝日順(古い順)",	// 5
											"投稿順(古い順)",		// 6
											"ニックネーム順(逆順)",	// 7
											"いいね順(少ない順)"};	// 8

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
			builder.setTitle("並び替え")
			.setItems(items, new DialogInterface.OnClickListener() {
				// Any new sort restarts at page 1 and scrolls the list to the top before a new
				// fetch thread starts.
				public void onClick(DialogInterface dialog, int which) {

					// 1ページ目から表示させる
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

					// 投稿一覧を上にスクロールさせる
					ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
					scrollView.scrollTo(0, 0);
					
			        Thread th = new Thread(VideoHistoryFragment.this);
			        th.start();
				}
			}).setCancelable(true);
			
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * 次へ・前への実装
     */
	View.OnClickListener nextSearchListener = new View.OnClickListener() {
		// Advances page by parsing it, so "2" becomes "3", then shows a progress dialog, scrolls
		// to the top and starts a fetch thread that reads the new value in doGet.
		@Override
		public void onClick(View v) {
			
			// 次のページを表示させる
			page = Integer.toString(Integer.parseInt(page) + 1);
	    	
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// 投稿一覧を上にスクロールさせる
			ScrollView scrollView = (ScrollView) VideoHistoryFragment.this.getView().findViewById(R.id.scrollView);
			scrollView.scrollTo(0, 0);
			
	        Thread th = new Thread(VideoHistoryFragment.this);
	        th.start();
			
		}
	};

    /**
     * 次へ・前への実装
     */
	View.OnClickListener previousSearchListener = new View.OnClickListener() {
		// Mirror of nextSearchListener that decrements page; the handler keeps previous disabled
		// on page 1, so the button cannot be used to go below 1.
		@Override
		public void onClick(View v) {
			
			// 前のページを表示させる
			page = Integer.toString(Integer.parseInt(page) - 1);
	    	
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// 投稿一覧を上にスクロールさせる
			ScrollView scrollView = (ScrollView) VideoHistoryFragment.this.getView().findViewById(R.id.scrollView);
			scrollView.scrollTo(0, 0);
			
	        Thread th = new Thread(VideoHistoryFragment.this);
	        th.start();
			
		}
	};
	
    /**
     * Runs on a fresh worker thread for each fetch, and the empty message hands control to the
     * handler. Overlapping fetches each send their own message, and each message renders whatever
     * jsonResponse holds at that moment.
     */
    @Override
    public void run() {
    	jsonResponse = doGet();
        handler.sendEmptyMessage(0);
    }

	/*
	 * Web上のJSONを取得
	 */
    public String doGet(){
        // The trailing question mark lets the encoded query be appended directly.
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/videoJSON.htm?";
        String paramStr = "";
        try {
            //URLとパラメータの間に"?"をつけるのを忘れないように
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", page));
            // jbKind is always sent as 0 from this screen.
            params.add(new BasicNameValuePair("jbKind", "0"));
            params.add(new BasicNameValuePair("sort", sort));
            
	        // SharedPreferencesから読み込み
	        SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	        // With no credentials stored, both parameters are sent as empty strings.
	        params.add(new BasicNameValuePair("email", sp.getString(getText(R.string.email).toString(), "")));
	        params.add(new BasicNameValuePair("hashedPassword", sp.getString(getText(R.string.hashedPassword).toString(), "")));
            
        	// Encodes names and values as UTF-8 and joins them with ampersands, giving a query
        	// such as page=2&jbKind=0&sort=1 followed by the credentials.
        	paramStr = URLEncodedUtils.format(params, "UTF-8");
        	url = url + paramStr;
        	
        	URL uri2 = new URL(url);
            HttpURLConnection con = (HttpURLConnection)uri2.openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");

            InputStream in = con.getInputStream();
            InputStreamReader rd = new InputStreamReader(in);
            
            StringBuilder src = new StringBuilder();
            char[] buf = new char[1024];
            int cnt = 0;
            // Reads in chunks of up to 1024 characters until read returns -1 at end of stream.
            while((cnt = rd.read(buf)) >= 0){
                src.append(buf, 0, cnt);
            }
            return src.toString();
            
        } catch (Exception e) {
            // Any failure, including an HTTP error status that getInputStream reports as an
            // IOException or a detached activity, yields null, which the handler shows as no data.
            return null;
        }
    }
    
    /*
	 * JSONの解析
	 */
    public List<Map<String, Object>> parseJSON(String jsonStr){
        
    	// Builds one HashMap per element of the list array. A JSONException stops the loop and
    	// returns the rows completed so far, so a bad row drops itself and every row after it.
    	List<Map<String, Object>> videoList = new ArrayList<Map<String, Object>>();
        
        try {
			JSONObject videoJson = new JSONObject(jsonStr);
			
			JSONArray videoListArray= videoJson.getJSONArray("list");
			
			for(int i = 0; i < videoListArray.length(); i++) {
				Map<String, Object> videoMap = new HashMap<String, Object>();
				// jbId and likeCount are stored as Integer and the coordinates as Double, while
				// the other fields stay strings; readers call toString before parsing, so either
				// form works.
				videoMap.put("jbId"			, videoListArray.getJSONObject(i).getInt("jbId"));
				videoMap.put("videoId"		, videoListArray.getJSONObject(i).getString("videoId"));
				videoMap.put("jbName"		, videoListArray.getJSONObject(i).getString("jbName"));
				videoMap.put("longitude"		, videoListArray.getJSONObject(i).getDouble("longitude"));
				videoMap.put("latitude"		, videoListArray.getJSONObject(i).getDouble("latitude"));
				videoMap.put("nickname"		, videoListArray.getJSONObject(i).getString("nickname"));
				videoMap.put("prefecture"	, videoListArray.getJSONObject(i).getString("prefecture"));
				videoMap.put("address"		, videoListArray.getJSONObject(i).getString("address"));
				videoMap.put("comment"		, videoListArray.getJSONObject(i).getString("comment"));
				
				// videoDate arrives as epoch milliseconds in a string. A non-numeric value throws
				// NumberFormatException, which is not a JSONException, so it propagates to the
				// handler's catch.
				Date videoDate = new Date(Long.parseLong(videoListArray.getJSONObject(i).getString("videoDate"))) ;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");
				// A time of exactly 00:00 is treated as date-only, so such a post shows only the
				// year, month and day.
				if(sdf.format(videoDate).endsWith("00:00")) {
					sdf = new SimpleDateFormat("yyyy年M月d日");
				}
				videoMap.put("videoDate"		, sdf.format(videoDate));
				videoMap.put("video"		, videoListArray.getJSONObject(i).getString("video"));
				videoMap.put("keyImage"		, videoListArray.getJSONObject(i).getString("keyImage"));
				videoMap.put("liked"		, videoListArray.getJSONObject(i).getString("liked"));
				videoMap.put("likeCount"	, videoListArray.getJSONObject(i).getInt("likeCount"));
				videoList.add(videoMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return videoList;

    }

	@Override
	public void onMapReady(GoogleMap googleMap) {
		
		mGoogleMap = googleMap;
		
        MapsInitializer.initialize(getActivity());
		
		// マップ初期化
        mGoogleMap.clear();
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
        
        // １度表示した一覧を地図で表示した場合、2度目以降の切替で投稿一覧分のマーカを再設置
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// Start values for the running extremes: the minimums start at 90 and 180, and the
		// maximums start at 0.
		double minLatitude = 90;
		double maxLatitude = 0;
		double minLongitude = 180;
		double maxLongitude = 0;
		
        if(videos != null) {
			for(Map<String, Object> video : videos) {
				double lat = Double.parseDouble(video.get("latitude").toString());
		    	double lng = Double.parseDouble(video.get("longitude").toString());
		    		
		    	// A post with a latitude or longitude equal to 0 is left off the map and out of
		    	// the bounds.
		    	if(lat != 0 && lng != 0){
		    		
		    		minLatitude  = minLatitude  > lat ? lat : minLatitude ;
					maxLatitude  = maxLatitude  < lat ? lat : maxLatitude ;
					minLongitude = minLongitude > lng ? lng : minLongitude;
					maxLongitude = maxLongitude < lng ? lng : maxLongitude;
		    		
		    		String jbName = video.get("jbName").toString();

		    		// マーカーを一つ一つマップ上に配置
		    		MarkerOptions mo = new MarkerOptions();
		    		mo.position(new LatLng(lat, lng));
		    		mo.title(jbName);
		    		mo.snippet(prefectureKanji.get(Integer.parseInt(video.get("prefecture").toString())) + video.get("address").toString());
		    		mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja));
		    		Marker marker = mGoogleMap.addMarker(mo);
		    		// jbId is stored as the marker tag so the info window handler can open that
		    		// post's detail screen.
		    		marker.setTag(video.get("jbId").toString());
		    		builder.include(mo.getPosition());
				}
			}
			// 吹き出しのタップで詳細画面へ遷移
			mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					String jbId = marker.getTag().toString();
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putInt("jbId", Integer.parseInt(jbId));
					Fragment targetFragment = new DetailFragment();
			        targetFragment.setArguments(bundle);
			        ft.replace(R.id.fragment, targetFragment, targetFragment.getClass().getSimpleName());
			        ft.addToBackStack(null);
			        ft.commit();
				}
			});
		}
        
        // 緯度・経度を算出
		LatLng latLng =new LatLng((minLatitude + maxLatitude) / 2 ,(minLongitude + maxLongitude) / 2);
		// First centres the camera on the midpoint of the extremes at zoom 8; for example,
		// latitudes 35 and 36 give 35.5. With no marker placed, the centre stays at 45, 90.
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));

		// マーカーが追加された後に、マーカーがすべて表示され、且つ最大限の拡大率＋位置を出すように調整
		mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){
		     
		     @Override
		     public void onMapLoaded() {
			          try{
			               // Once the map has loaded, the camera is refit to include every marker
			               // with a 30dp margin. With no markers, build throws
			               // IllegalStateException, which is caught, and the midpoint view stays.
			               LatLngBounds bounds = builder.build();
			               WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			       		   DisplayMetrics metrics = new DisplayMetrics(); 
			       		   wm.getDefaultDisplay().getMetrics(metrics); 
			       		   int margeValue = (int)(30 * metrics.density);
			               CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, margeValue);
			               mGoogleMap.moveCamera(cu);
			          } catch(Exception e){
						e.printStackTrace();
			          }
		     }
		});
	}
	
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
    }
	
    /**
	 * 未ログイン時ダイアログのボタン押下処理
	 */
	public class NoLoginListener implements DialogInterface.OnClickListener {
		/**
		 * Maps the not-logged-in dialog's buttons to screens: positive opens PreferenceFragment
		 * and neutral opens UserRegistSelectFragment, each pushed onto the back stack, while
		 * negative does nothing.
		 */
		public void onClick(DialogInterface dlg, int which) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			switch (which) {
			// 「ログイン画面」
			case DialogInterface.BUTTON_POSITIVE:
				Fragment frag = new PreferenceFragment();
				ft.replace(R.id.fragment, frag, "PreferenceFragment");
				ft.addToBackStack(null);
				ft.commit();
				break;
				
			// 「基本情報設定」
			case DialogInterface.BUTTON_NEUTRAL:
				Fragment frg = new UserRegistSelectFragment();
				ft.replace(R.id.fragment, frg, "UserRegistSelectFragment");
				ft.addToBackStack(null);
				ft.commit();
				break;
			// 「キャンセル」
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	}


}
