/*
 * Shows a paged grid of posts fetched as JSON from the server, filtered by one of three kind codes
 * "0", "1" and "2" chosen by the filter buttons. getData shows a progress dialog and starts a
 * thread on run(), which calls doGet for the current page and kind and then messages handler; the
 * handler appends parseJSON's maps to the shared list l and redraws the grid. Changing kind
 * replaces l with an empty list and resets page to 1 before fetching, while scrolling to the
 * bottom increments page and fetches more. Each cell can toggle a like, open a detail screen, or
 * open a larger image or page and record an access; a post popup and the login-required dialogs
 * lead to edit, settings or registration screens.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ortiz.touchview.TouchImageView;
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
 * Implements Runnable so getData can hand the fragment itself to a new Thread, keeping the network
 * fetch off the UI thread.
 */
public class TimelineFragment extends Fragment implements Runnable{
	GridView gridView;
	/**
	 * Rows read by the grid adapter and click handlers, one map per post as built by parseJSON;
	 * pages are appended to it, and a kind change swaps in a new empty list.
	 */
	List<Map<String, Object>> l;
	/**
	 * 1-based page number sent to the server; reset to 1 on a kind change and incremented by the
	 * scroll listener before each follow-up fetch.
	 */
	int page = 1;
	/**
	 * Raw response from doGet, written on the worker thread and read by handler on the UI thread.
	 */
	String str;
	private ProgressDialog progressDialog;
	/**
	 * Set by the scroll-state callback and read by onScroll; static, so every instance of this
	 * fragment shares one flag.
	 */
	private static Boolean sScrolling = false ;
	/**
	 * Filter code sent as the kind query parameter and used to pick which filter button is
	 * highlighted.
	 */
	String kind = "0";
	/**
	 * Set by getData before the worker starts and cleared by run; getData and onScroll both refuse
	 * to start a fetch while it is true.
	 */
	boolean isLoading = false;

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


	//リスナー
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	private OnFragmentInteractionListener mListener;

	public TimelineFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// kind "1" from TopFragment opens the visit records
		if (getArguments() != null) kind = getArguments().getString("kind", "0");
		// Created once per fragment instance; onStart fetches only while this list is empty, so
		// rows already loaded survive the view being recreated on return from the back stack.
		l= new ArrayList<Map<String,Object>>();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment


		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.timeline, container, false);

		//全て
		final Button bAll = (Button)  view.findViewById(R.id.allButton);
		// Each filter button either scrolls back to the top when its kind is already active, or
		// starts a fresh list: new empty l, new kind, page 1, redraw, updated highlights, then
		// getData.
		bAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (kind.equals("0")) {
					gridView.scrollTo(0, 0);
					return;
				}
				// A new list rather than clear(): the adapter reads the field l on every call, so
				// it picks up the replacement.
				l = new ArrayList<Map<String,Object>>();
				kind = "0";
				page = 1;
				// Redraws with the empty list before the fetch so rows of the previous kind
				// disappear at once.
				gridView.invalidateViews();
				((Button)getView().findViewById(R.id.allButton)).setBackgroundResource(R.drawable.timeline_all_selected);
				((Button)getView().findViewById(R.id.visitHistoryButton)).setBackgroundResource(R.drawable.timeline_visit_history);
				((Button)getView().findViewById(R.id.autographButton)).setBackgroundResource(R.drawable.timeline_autograph);
				// getData returns without fetching while isLoading is set; kind and page have
				// already changed by then.
				getData();
			}
		});
		//参拝記録
		final Button bVisitHistory = (Button)  view.findViewById(R.id.visitHistoryButton);
		// Same steps as the first filter button, for kind "1".
		bVisitHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (kind.equals("1")) {
					gridView.scrollTo(0, 0);
					return;
				}
				l = new ArrayList<Map<String,Object>>();
				kind = "1";
				page = 1;
				gridView.invalidateViews();
				((Button)getView().findViewById(R.id.allButton)).setBackgroundResource(R.drawable.timeline_all);
				((Button)getView().findViewById(R.id.visitHistoryButton)).setBackgroundResource(R.drawable.timeline_visit_history_selected);
				((Button)getView().findViewById(R.id.autographButton)).setBackgroundResource(R.drawable.timeline_autograph);
				getData();
			}
		});
		//御朱印
		final Button bAutograph = (Button)  view.findViewById(R.id.autographButton);
		// Same steps as the first filter button, for kind "2".
		bAutograph.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (kind.equals("2")) {
					gridView.scrollTo(0, 0);
					return;
				}
				l = new ArrayList<Map<String,Object>>();
				kind = "2";
				page = 1;
				gridView.invalidateViews();
				((Button)getView().findViewById(R.id.allButton)).setBackgroundResource(R.drawable.timeline_all);
				((Button)getView().findViewById(R.id.visitHistoryButton)).setBackgroundResource(R.drawable.timeline_visit_history);
				((Button)getView().findViewById(R.id.autographButton)).setBackgroundResource(R.drawable.timeline_autograph_selected);
				getData();
			}
		});

		//投稿ボタン
		((Button)view.findViewById(R.id.addButton)).setOnClickListener(addListener);

		//以下GridView関連
		final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getApplicationContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(metrics);
		final float density = metrics.density;

		gridView = (GridView)view.findViewById(R.id.gridView);
		// The scroll listener drives paging; see GridViewOnScrollListener.
		gridView.setOnScrollListener(new GridViewOnScrollListener());
		// getCount, getItem and getItemId all come straight from l and the position; no separate
		// copy of the data is kept.
		gridView.setAdapter(new BaseAdapter()
		{
			@Override
			public View getView(int position, View convertVIew, ViewGroup parent)
			{
				// A cell is inflated on every call, so the listeners set below capture only this
				// position's row map c.
				View view = layoutInflater.inflate(R.layout.timeline_cell, null);

				// A position beyond l gets a blank cell instead of an IndexOutOfBoundsException.
				if (l.size() <= position) {
					return view;
				}
				final Map<String, Object> c = l.get(position);
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
				
				//インフォボタン
				Button infoButton = (Button)view.findViewById(R.id.detailButton);
				// jbKind "1" selects one info button image and any other value the other; the same
				// split chooses the placeholder image further down.
				if (c.get("jbKind").equals("1")) {
					infoButton.setBackgroundResource(R.drawable.timeline_info_button);
				} else {
					infoButton.setBackgroundResource(R.drawable.timeline_info_button_otera);
				}
				TextView jbNameTextView = (TextView)view.findViewById(R.id.jbNameTextView); 
				TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView); 
				jbNameTextView.setText(c.get("jbName").toString());
				// The date is already formatted by parseJSON; the nickname follows on a second
				// line with the さん suffix.
				dateTextView.setText(c.get("date").toString() + "\n" + c.get("nickname").toString() + "さん");
				
				TextView accessCountTextView = (TextView)view.findViewById(R.id.accessCountTextView); 
				accessCountTextView.setText(c.get("accessCount").toString());
				
				LinearLayout likeLinearLayout = (LinearLayout)view.findViewById(R.id.likeLinearLayout);
				// Only rows with a nonzero worshipId show the like row and button; a worshipId of
				// 0 hides it.
				if (Integer.parseInt(c.get("worshipId").toString()) != 0 ) {
					likeLinearLayout.setVisibility(View.VISIBLE);
					TextView likeCountTextView = (TextView)view.findViewById(R.id.likeCountTextView);
					likeCountTextView.setText(c.get("likeCount").toString());
					Button likeButton = (Button)view.findViewById(R.id.likeButton);
					likeButton.setVisibility(View.VISIBLE);
					// liked is present only when the server sent it; "1" shows the selected image,
					// anything else keeps the layout's default.
					if (c.get("liked") != null && c.get("liked").equals("1")) {
						likeButton.setBackgroundResource(R.drawable.like_select);
					}
					likeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
							String email = pref.getString(getText(R.string.email).toString(), "");
							String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
							// Liking needs both stored account values; if either is empty the user
							// gets a dialog leading to login or registration and no request is
							// sent.
							if (email.length() == 0 || hashedPassword.length() == 0) {
								new AlertDialog.Builder(getActivity())
										.setTitle("いいね")
										.setMessage("いいねするには、会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
										.setPositiveButton("ログイン画面", new NoLoginListener())
										.setNeutralButton("新規登録", new NoLoginListener())
										.setNegativeButton("キャンセル", null)
										.show();
								return;
							}


							// onPreExecute reads c on the UI thread to decide whether this click
							// adds or removes a like, then the POST runs on the thread pool.
							new AsyncTask<Void, Void, Void>() {
								String result = "";
								String flgDel = "0";

								@Override
								protected void onPreExecute() {
									// flgDel "1" asks the server to remove the existing like; the
									// default "0" adds one.
									if (c.get("liked") != null && c.get("liked").equals("1")) {
										flgDel = "1";
									}
								}

								@Override
								protected Void doInBackground(Void... params) {
									try {
										// Posts jbId, worshipId, flgDel and the stored account
										// values as multipart form data with a fixed ClientName
										// header.
										String serverUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertWorshipLike.htm";
										MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
										builder.addFormDataPart("jbId", c.get("jbId").toString());
										builder.addFormDataPart("worshipId", c.get("worshipId").toString());
										builder.addFormDataPart("flgDel", flgDel);
										SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
										builder.addFormDataPart("email", pref.getString(getText(R.string.email).toString(), ""));
										builder.addFormDataPart("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), ""));
										MultipartBody requestBody = builder.build();
										OkHttpClient client = new OkHttpClient();
										Request request = new Request.Builder().header("ClientName", "myojiAndroid").url(serverUrl).post(requestBody).build();
										Response response = client.newCall(request).execute();
										// A non-2xx status becomes an exception, so result is set
										// to null and onPostExecute leaves the UI and c untouched.
										if (!response.isSuccessful()) {
											throw new IOException("Unexpected code " + response);
										}
										result = response.body().string();
									} catch (Exception e) {
										result = null;
									}
									return null;
								}

								// The UI and c are toggled only when the request succeeded. The
								// count is read back from the text view, with a non-number treated
								// as 0. For example,
								// "5" becomes 6 when liking and 4 when removing a like.
								protected void onPostExecute(Void params) {
									// The fail body is matched as an exact string; any other body
									// counts as success.
									if (result == null || result.equals("{\"result\":\"fail\"}")) return;
									try {
										int likeCount;
										if (flgDel.equals("1")) {
											likeButton.setBackgroundResource(R.drawable.like_unselect);
											Toast toast = Toast.makeText(getActivity(), "いいねを削除しました", Toast.LENGTH_SHORT);
											toast.show();
											// Updating c as well as the views keeps the liked flag
											// and count when the grid later rebuilds this cell
											// from l.
											c.put("liked", "0");
											likeCount = StringUtil.isNumber(likeCountTextView.getText().toString()) ? Integer.parseInt(likeCountTextView.getText().toString()) : 0;
											likeCount--;
											likeCountTextView.setText(Integer.toString(likeCount));
											c.put("likeCount", likeCount);
										} else {
											likeButton.setBackgroundResource(R.drawable.like_select);
											Toast toast = Toast.makeText(getActivity(), "いいねしました", Toast.LENGTH_SHORT);
											toast.show();
											c.put("liked", "1");
											likeCount = StringUtil.isNumber(likeCountTextView.getText().toString()) ? Integer.parseInt(likeCountTextView.getText().toString()) : 0;
											likeCount++;
											likeCountTextView.setText(Integer.toString(likeCount));
											c.put("likeCount", likeCount);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
				} else {
					likeLinearLayout.setVisibility(View.GONE);
				}

				// Opens DetailFragment for the row's jbId in the main container and adds it to the
				// back stack so Back returns to this timeline.
				infoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int jbId = Integer.parseInt(c.get("jbId").toString());
						FragmentTransaction transaction2 = getFragmentManager().beginTransaction();

						Bundle args = new Bundle();
						args.putInt("jbId", jbId);

						DetailFragment fragment = new DetailFragment();
						fragment.setArguments(args);

						transaction2.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
						transaction2.addToBackStack(null);
						transaction2.commit();
					}
				});

				// An autograph image takes priority over the first visit photo; with neither, a
				// placeholder chosen by jbKind is shown. Any exception here leaves the image view
				// as inflated.
				try {
					if (c.get("autographImage") != null && c.get("autographImage").toString().length() != 0) {
						// Target square is half the screen width minus 10dp: a 1080 px screen at
						// density 3.0 gives 1080/2 − 30 = 510 px, and centerInside keeps the
						// image's aspect ratio within it.
						Picasso.get().load("https://" + getText(R.string.serverUrl) + "/autographImages/" + c.get("autographImage").toString())
								.resize((int)(metrics.widthPixels/2 - density*10), (int)(metrics.widthPixels/2 - density*10) )
								.centerInside()
								.into(imageView);
					}
					else if (c.get("worshipPicture1") != null && c.get("worshipPicture1").toString().length() != 0) {
						Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + c.get("worshipPicture1").toString())
								.resize((int)(metrics.widthPixels/2 - density*10), (int)(metrics.widthPixels/2 - density*10) )
								.centerInside()
								.into(imageView);
					}
					else {
						if (c.get("jbKind").equals("1")) {
							imageView.setImageResource(R.drawable.no_photo_jinja);
						} else {
							imageView.setImageResource(R.drawable.no_photo_otera);
						}

					}

				} catch (Exception e) {

				}

				return view;
			}
			@Override
			public Object getItem(int position)
			{
				return position;
			}
			@Override
			public int getCount()
			{
				return l.size();
			}
			@Override
			public long getItemId(int position)
			{
				return position;
			}
		});

		// Tapping a cell opens a larger view: an autograph image in a zoomable dialog, or, for a
		// visit record with a photo, a web page in a fixed-size dialog; each also records an
		// access on the server. Any exception silently ignores the tap.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Map<String, Object> c = l.get(position);

				try {
					// Rows with an autograph image take the zoom path; others fall through to the
					// visit-record check.
					if (c.get("autographImage").toString().length() != 0) {
						ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
						
						TouchImageView zoomimageview = new TouchImageView(getActivity());  

						// The thumbnail bitmap already shown in the cell supplies the dimensions
						// used to size the dialog, while Picasso loads the full image into the
						// zoom view.
						Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
						
						Picasso.get().load("https://" + getText(R.string.serverUrl) +
								"/autographImages/" + c.get("autographImage").toString())
								.into(zoomimageview);
						
						//画像のリサイズと作成
						Display display = getActivity().getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						float ratio = size.x / bitmap.getWidth();
						zoomimageview.setScaleType(ImageView.ScaleType.FIT_CENTER);

						Dialog dialog = new Dialog(getActivity());
						// requestFeature has to be called before setContentView, otherwise Android
						// throws.
						dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(zoomimageview);
						//ダイアログのレイアウトを維持
						dialog.getWindow().setLayout((int)(bitmap.getWidth() * ratio), (int)(bitmap.getHeight() * ratio));
						dialog.show();
						// Records one view of this autograph; the response is not acted on.
						insertAccess(Integer.parseInt(c.get("autographId").toString()));
					}
					else if (Integer.parseInt(c.get("worshipId").toString()) != 0 && c.get("worshipPicture1") != null && c.get("worshipPicture1").toString().length() != 0) {
						WebView web = new WebView(getActivity());
						web.getSettings().setJavaScriptEnabled(true);
						web.getSettings().setBuiltInZoomControls(true);
						web.loadUrl("https://shrine-timeline.example/mapp/worshipPicture.htm?jbKind=0&worshipId=" + c.get("worshipId").toString());

						WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics metrics = new DisplayMetrics();
						manager.getDefaultDisplay().getMetrics(metrics);
						final float density = metrics.density;

						Dialog dialog = new Dialog(getActivity());
						dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(web);
						//ダイアログのレイアウトを維持
						dialog.getWindow().setLayout((int)(310 * density), (int)(310 * density));
						dialog.show();
						// Records one view of this visit record; the response is not acted on.
						insertAccessVisitHistory(Integer.parseInt(c.get("worshipId").toString()));
					}


				} catch (Exception e) {

				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//メモリ不足が発生した時に実行される。
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onPause() {
		// Clears the action bar subtitle when this screen stops being in front.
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
		super.onStart();

		getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
		try {
			// isAdded ensures an activity and view exist before analytics and getView are used.
			if (isAdded()) {
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
				mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

				// With no rows and kind "0" only a fetch starts; in every other case the button
				// highlights are set from kind, which matters when kind came from the arguments or
				// the view was recreated.
				if ((l == null || l.isEmpty()) && kind.equals("0")) {
					getData();
				} else {
					// a kind given as argument starts with its own list
					if (l == null || l.isEmpty()) getData();
					if (kind.equals("0")) {
						((Button) getView().findViewById(R.id.allButton)).setBackgroundResource(R.drawable.timeline_all_selected);
						((Button) getView().findViewById(R.id.visitHistoryButton)).setBackgroundResource(R.drawable.timeline_visit_history);
						((Button) getView().findViewById(R.id.autographButton)).setBackgroundResource(R.drawable.timeline_autograph);
					} else if (kind.equals("1")) {
						((Button) getView().findViewById(R.id.allButton)).setBackgroundResource(R.drawable.timeline_all);
						((Button) getView().findViewById(R.id.visitHistoryButton)).setBackgroundResource(R.drawable.timeline_visit_history_selected);
						((Button) getView().findViewById(R.id.autographButton)).setBackgroundResource(R.drawable.timeline_autograph);
					} else if (kind.equals("2")) {
						((Button) getView().findViewById(R.id.allButton)).setBackgroundResource(R.drawable.timeline_all);
						((Button) getView().findViewById(R.id.visitHistoryButton)).setBackgroundResource(R.drawable.timeline_visit_history);
						((Button) getView().findViewById(R.id.autographButton)).setBackgroundResource(R.drawable.timeline_autograph_selected);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle("最新の投稿");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	//アクションバーにメニューを表示する場合の処理
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items other fragments left in the shared action bar menu before inflating this
		// one.
		menu.clear();

		inflater.inflate(R.menu.menu_timeline, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The menu_own item opens OwnFragment on the back stack; other items go to the default
		// handling.
		if (item.getItemId() == R.id.menu_own) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				OwnFragment fragment = new OwnFragment();
				transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
				transaction.addToBackStack(null);
				transaction.commit();
		}
		return super.onOptionsItemSelected(item);	
	}

	//データを取得する
	private void getData() {
		// Prevents parallel fetches from repeated taps or scroll callbacks while one is still in
		// flight.
		if (isLoading) {
			return;
		}
		isLoading = true;
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back dismisses the dialog but a touch outside does not; dismissing it does not stop the
		// worker thread.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		
		progressDialog.show();
		//別スレッドで通信処理を実行
        Thread thread = new Thread(this);
		thread.start();
	}

	//通信結果を取得してハンドラに通知する
	public void run() {
		// Network work happens on this worker thread; the result travels through str and the
		// handler to the UI thread, because views may only be touched there.
		str = doGet();
		// The handler ignores the message code and always reads str.
		handler.sendEmptyMessage(0);
		isLoading = false;
	}
	
	//HTTP(GET)通信から取得した文字列を返す
	public String doGet() {
		// The query carries page, jbKind fixed to "0", the current kind and the two stored account
		// values, URL-encoded as UTF-8; page 2 of kind "1" starts page=2&jbKind=0&kind=1.
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/timelineJSON.htm?";
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("page", Integer.toString(page)));
			params.add(new BasicNameValuePair("jbKind", "0"));
			params.add(new BasicNameValuePair("kind", kind));
			SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			params.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), "") ));
			String paramString = URLEncodedUtils.format(params, "UTF-8");
			
			HttpURLConnection con = (HttpURLConnection) new URL(url + paramString).openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");
            // Reads the whole body in 1024-char chunks into one string using the platform default
            // charset.
            InputStream is = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] b = new char[1024];
            int line;
            while (0 <= (line = isr.read(b))) { sb.append(b, 0, line); }

            
			return sb.toString();
		}
		catch (Exception e)
		{
			// Any failure, including an error status thrown by getInputStream, gives null, which
			// the handler reports as a failed fetch.
			return null;
		}
	}

	//JSON文字列を配列に変換する
	public List<Map<String, Object>> parseJSON(String str) {
		// Expects an object whose "list" array holds one object per post; each becomes a map with
		// the keys the adapter and click handlers read.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		

		try
		{
			JSONObject jObject = new JSONObject(str);
			JSONArray jArray = jObject.getJSONArray("list");
			
			// A missing or mistyped field throws JSONException, which ends the loop: rows parsed
			// so far are returned and the rest are dropped; input that is not JSON gives an empty
			// list.
			for (int i=0;i<jArray.length();i++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("worshipId", jArray.getJSONObject(i).getInt("worshipId"));
				map.put("worshipPicture1", jArray.getJSONObject(i).getString("worshipPicture1"));
				map.put("likeCount", jArray.getJSONObject(i).getInt("likeCount"));
				map.put("autographId", jArray.getJSONObject(i).getInt("autographId"));
				map.put("jbId", jArray.getJSONObject(i).getInt("jbId"));
				map.put("autographImage", jArray.getJSONObject(i).getString("autographImage"));

				// date arrives as epoch milliseconds in a string; when the formatted time in the
				// device's zone is exactly 00:00 the time is dropped and only 年月日 is shown.
				Date fromDb = new Date(Long.parseLong(jArray.getJSONObject(i).getString("date")));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");
				if (sdf.format(fromDb).endsWith("00:00")) {
					sdf = new SimpleDateFormat("yyyy年M月d日");
				}
				String date = sdf.format(fromDb);
				
				map.put("date", date);

				map.put("createdUserId", jArray.getJSONObject(i).getInt("createdUserId")); 
				map.put("prefecture", jArray.getJSONObject(i).getString("prefecture")); 
				map.put("address", jArray.getJSONObject(i).getString("address")); 
				map.put("jbName", jArray.getJSONObject(i).getString("jbName")); 
				map.put("jbKind", jArray.getJSONObject(i).getString("jbKind")); 
				map.put("nickname", jArray.getJSONObject(i).getString("nickname")); 
				map.put("accessCount", jArray.getJSONObject(i).getInt("accessCount"));
				// liked is optional; when absent the key stays unset and the adapter treats the
				// row as not liked.
				if (jArray.getJSONObject(i).has("liked"))
					map.put("liked", jArray.getJSONObject(i).getString("liked"));
				
				list.add(map);

			}
			
		} catch (JSONException e) {
		}

		return list;
	}

	//ハンドラ
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try {

				//取得したデータをリストに格納
				if (str == null || str.length() == 0 || str.equals("fail")) {
					//通信できなかった場合
			        if (getActivity() != null) {
				        new AlertDialog.Builder(getActivity())
							.setTitle("お知らせ")
							.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
							.setNeutralButton("OK", null)
							.show();  
			        }
				} else {

					// Appends rather than replaces, so each new page extends the rows of earlier
					// pages of the same kind.
					l.addAll(parseJSON(str));

					LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics metrics = new DisplayMetrics();
					manager.getDefaultDisplay().getMetrics(metrics);
					final float density = metrics.density;

					gridView.invalidateViews();



				}
				// Reached after both the failure dialog and a successful append.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (getActivity() != null) {
					new AlertDialog.Builder(getActivity())
							.setTitle("お知らせ")
							.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
							.setNeutralButton("OK", null)
							.show();
				}
			}
		}
	};


	/**
	 * Stops a second tap on the post button from stacking another popup; cleared whenever the
	 * popup is removed.
	 */
	boolean showPopup = false;

	/**
	 * Adds the new-post popup over the activity's top frame layout; its two buttons open edit
	 * screens when logged in or the login dialog otherwise, and its close button removes it.
	 */
	View.OnClickListener addListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (showPopup) {
				return;
			}
			showPopup = true;
			FrameLayout fL = (FrameLayout)getActivity().findViewById(R.id.topFrameLayout);
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final FrameLayout newPostLayout = (FrameLayout)inflater.inflate(R.layout.timeline_new_post, null);
			// Added to the activity's layout, not this fragment's view, so it stays on top until
			// one of the buttons removes it.
			fL.addView(newPostLayout);

			//参拝記録ボタンのイベントリスナー
			ImageButton bRegistFukuoka = (ImageButton)newPostLayout.findViewById(R.id.visitHistoryButton);
			bRegistFukuoka.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					String email = pref.getString(getText(R.string.email).toString(), "");
					String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
					// With both account values present the edit screen opens and the popup is
					// removed; otherwise the popup stays behind the login dialog.
					if (!(email.length() == 0 || hashedPassword.length() == 0)) {
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						VisitHistoryEditFragment fragment = new VisitHistoryEditFragment();
						transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
						transaction.addToBackStack(null);
						transaction.commit();
						// Removing the popup after the transaction keeps it from covering the next
						// screen, and resetting showPopup lets the post button open it again.
						fL.removeView(newPostLayout);
						showPopup = false;
					} else {
						new AlertDialog.Builder(getActivity())
								.setTitle("参拝記録")
								.setMessage("参拝記録を登録するには、無料会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
								.setPositiveButton("ログイン画面", new NoLoginListener())
								.setNeutralButton("新規登録", new NoLoginListener())
								.setNegativeButton("キャンセル", null)
								.show();
					}
				}
			});

			//御朱印ボタンのイベントリスナー
			ImageButton bRegistGotandabuchi = (ImageButton)newPostLayout.findViewById(R.id.autographButton);
			bRegistGotandabuchi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					String email = pref.getString(getText(R.string.email).toString(), "");
					String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
					if (!(email.length() == 0 || hashedPassword.length() == 0)) {
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						AutographEditFragment fragment = new AutographEditFragment();
						transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
						transaction.addToBackStack(null);
						transaction.commit();
						fL.removeView(newPostLayout);
						showPopup = false;
					} else {
						new AlertDialog.Builder(getActivity())
								.setTitle("御朱印")
								.setMessage("御朱印を登録するには、無料会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
								.setPositiveButton("ログイン画面", new NoLoginListener())
								.setNeutralButton("新規登録", new NoLoginListener())
								.setNegativeButton("キャンセル", null)
								.show();
					}
				}
			});

			//閉じるボタンのイベントリスナー
			ImageButton bCancel = (ImageButton)newPostLayout.findViewById(R.id.cancelImageButton);
			bCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fL.removeView(newPostLayout);
					showPopup = false;
				}
			});

		}
	};

	/**
	 * Shared by the login-required dialogs: the positive button opens PreferenceFragment and the
	 * neutral one UserRegistSelectFragment; the negative button has a null listener and never
	 * reaches here.
	 */
	public class NoLoginListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The transaction is committed only in the two handled cases.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					PreferenceFragment fragment1 = new PreferenceFragment();
					String TAG = "PreferenceFragment";
					transaction.replace(R.id.fragment, fragment1, TAG);
					transaction.addToBackStack(null);
					transaction.commit();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					UserRegistSelectFragment fragment3 = new UserRegistSelectFragment();
					transaction.replace(R.id.fragment, fragment3, "UserRegistSelectFragment");
					transaction.addToBackStack(null);
					transaction.commit();
					break;

			}
		}
	}


	/**
	 * Posts the autographId as form data to record an access; every error is swallowed and the
	 * response is not acted on.
	 */
	void insertAccess(final int autographId) {
		new AsyncTask<Void, Void, Void>() {
			String result = "";
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String serverUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertAutographAccess.htm";
					MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
					builder.addFormDataPart("autographId", Integer.toString(autographId));
					MultipartBody requestBody = builder.build();
					OkHttpClient client = new OkHttpClient();
					Request request = new Request.Builder().header("ClientName", "myojiAndroid").url(serverUrl).post(requestBody).build();
					Response response = client.newCall(request).execute();
					if (!response.isSuccessful()) {
						throw new IOException("Unexpected code " + response);
					}
					result = response.body().string();
				} catch (Exception e) {

				}
				return null;
			}

			protected void onPostExecute(Void params) {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same as insertAccess, recording an access to a visit record by worshipId.
	 */
	void insertAccessVisitHistory(final int worshipId) {
		new AsyncTask<Void, Void, Void>() {
			String result = "";
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String serverUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertWorshipCardAccess.htm";
					MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
					builder.addFormDataPart("worshipId", Integer.toString(worshipId));
					MultipartBody requestBody = builder.build();
					OkHttpClient client = new OkHttpClient();
					Request request = new Request.Builder().header("ClientName", "myojiAndroid").url(serverUrl).post(requestBody).build();
					Response response = client.newCall(request).execute();
					if (!response.isSuccessful()) {
						throw new IOException("Unexpected code " + response);
					}
					result = response.body().string();
				} catch (Exception e) {

				}
				return null;
			}

			protected void onPostExecute(Void params) {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads the next page when the last item comes into view while the user is scrolling.
	 */
	public class GridViewOnScrollListener implements AbsListView.OnScrollListener {
		public GridViewOnScrollListener() {

		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Tracks whether the user is scrolling; onScroll is also called after layout and data
			// changes, and requiring this flag keeps those calls from triggering a fetch.
			switch (scrollState) {

				case SCROLL_STATE_IDLE:
					//スクロールがない場合
					sScrolling = false;
					break;

				case SCROLL_STATE_TOUCH_SCROLL:
					//上または下にスクロールされるかもしれない位置をユーザーが移動させた場合
					sScrolling = true;
					break;

				case SCROLL_STATE_FLING:
					//上または下にスクロールされるかもしれない位置をユーザーが移動させて離した場合
					sScrolling = true;
					break;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, first visible 18, 6 visible and 24 in total gives 24 ≥ 24, so the next
			// page loads; an idle grid or a running fetch skips it.
			if (firstVisibleItem + visibleItemCount >= totalItemCount && sScrolling && !isLoading) {
				//データ継ぎ足し
				page++;
				getData();
			}

		}
	}

}
