/*
 * Shows the signed-in user's registered autograph books in a grid. onStart checks the saved
 * credentials, then either offers login or registration or starts a worker thread running run().
 * run() calls doGet, parses the reply with parseJSON into autographBooks and posts to handler. The
 * handler, on the handler's thread, builds the grid adapter and click listeners, or shows a "not
 * registered" or error dialog. The response and autographBooks fields are shared by the two
 * threads and are written before the message is sent.
 */
package net.valmetro.goshuin;

import android.app.Activity;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that the fragment itself is the body of the background fetch thread
 * started in onStart.
 */
public class OwnAutographBookFragment extends Fragment implements Runnable {

	private OnFragmentInteractionListener mListener;

	private ProgressDialog progressDialog;

	/**
	 * Raw server reply, set by run() on the worker thread and read by handler; null marks a failed
	 * fetch.
	 */
	String response;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * handleMessage runs there rather than on the fetch thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) { 
			
			try {
			
				// Dismisses the spinner first and then throws, so the outer catch shows the "could
				// not fetch" dialog.
				if (response == null) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					throw new IllegalStateException("fetch failed");
				}
				// An empty or "fail" response shows the "not registered yet" dialog. doGet returns
				// null on any exception, which is reported as a fetch failure above.
				if(response.length() == 0 || response.equals("fail")) {
					if (getActivity() != null) {
						new AlertDialog.Builder(getActivity())
						.setTitle("御朱印帳管理")
						.setMessage("まだ登録されていません。\n画面下部の「御朱印帳を登録」から御朱印帳を登録してください。")
						.setNeutralButton("OK", null)
						.show();
					}
				} else {

					final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics displayMetrics = new DisplayMetrics();
					windowManager.getDefaultDisplay().getMetrics(displayMetrics);
					// Screen density in pixels per dp, used below to turn a 10 dp margin into
					// pixels.
					final float ddp = displayMetrics.density;
					
					GridView gridView = (GridView)getView().findViewById(R.id.gridView);
					
					// アダプタを定義
					BaseAdapter baseAdapter = new BaseAdapter(){
						@Override
						public View getView(
								final int position,
								View convertView,
								ViewGroup parent) {

							// A fresh cell is inflated on every call, so convertView is never
							// reused.
							View cellView = layoutInflater.inflate(R.layout.autograph_cell, null);
							final Map<String, Object> autographBook = autographBooks.get(position);
							
							ImageView imageView = (ImageView)cellView.findViewById(R.id.imageView);
							
							Button detailButton = (Button)cellView.findViewById(R.id.detailButton);
							Button editButton = (Button)cellView.findViewById(R.id.editButton);

							
							if(autographBook.containsKey("banner")) {
								return cellView;
							}
							
							TextView jbNameTextView = (TextView)cellView.findViewById(R.id.jbNameTextView);
							
							TextView dateTextView = (TextView)cellView.findViewById(R.id.dateTextView);
							jbNameTextView.setText("");
							// The value is the display string already formatted by parseJSON, not
							// the raw server timestamp.
							dateTextView.setText(autographBook.get("autographBookDate").toString());
							
							TextView accessCountTextView = (TextView)cellView.findViewById(R.id.accessCountTextView);
							accessCountTextView.setText("");
							
							cellView.findViewById(R.id.accessCountImageView).setVisibility(View.GONE);
							
							detailButton.setVisibility(View.GONE);
							
							editButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									FragmentTransaction transaction = getFragmentManager().beginTransaction();
									
									Bundle arguments = new Bundle();
									// The id was stored as an Integer by parseJSON, so toString
									// then parseInt recovers it; the whole map goes along as a
									// Serializable, which HashMap is.
									arguments.putInt("autographBookId", Integer.parseInt(autographBook.get("autographBookId").toString()));
									arguments.putSerializable("autographBook", (Serializable)autographBook);
									
									AutographBookEditFragment nextFragment = new AutographBookEditFragment();
									nextFragment.setArguments(arguments);
									
									transaction.replace(R.id.fragment, nextFragment, nextFragment.getClass().getSimpleName());
									transaction.addToBackStack(null);
									transaction.commit();
								}
							});
							
							
							
							try {
								if(autographBook.get("autographBookImage") != null && autographBook.get("autographBookImage").toString().length() != 0) {
									// Each cell image is resized to half the screen width minus 10
									// dp, for example 1080 px wide at density 3 gives 540 - 30 =
									// 510 px square.
									Picasso.get().
									load("https://" + getText(R.string.serverUrl) + "/autographImages/" + autographBook.get("autographBookImage").toString()).
									resize((int)(displayMetrics.widthPixels/2-10*ddp), (int)(displayMetrics.widthPixels/2-10*ddp)).
									centerInside().
									into(imageView);
								} else {
									// Used when the image name is null or empty; any exception
									// while loading is swallowed and the cell keeps whatever the
									// layout shows.
									imageView.setImageResource(R.drawable.no_photo_jinja);
								}
							} catch(Exception e) {
							}
							
							return cellView;
						}

						@Override
						public Object getItem(int position) {
							// Items are identified only by position; callers read the data from
							// autographBooks directly.
							return (Integer)position;
						}
						@Override
						public int getCount() {
							return autographBooks.size();
						}
						@Override
						public long getItemId(int position) {
							return (long)position;
						}
					};

					gridView.setAdapter(baseAdapter);

					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							// Position indexes the same list the adapter draws from, so the tapped
							// cell and its map line up.
							final Map<String, Object> autographBook = autographBooks.get(position);
							
							if(autographBook.containsKey("banner")) {
								return;
							}
							
							
							try{
								
								ImageView imageView = (ImageView)view.findViewById(R.id.imageView);

								TouchImageView tiv = new TouchImageView(getActivity());

								// The cell's current drawable supplies the width and height for
								// the dialog; if it is not a BitmapDrawable or the image key is
								// missing, the exception is swallowed and no dialog opens.
								Bitmap photo = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
								Picasso.get().
								load("https://" + getText(R.string.serverUrl) + "/autographImages/" + autographBook.get("autographBookImage").toString()).
								into(tiv);

								Display disp = getActivity().getWindowManager().getDefaultDisplay();
								Point size = new Point();
								disp.getSize(size);

								float rate = size.x/photo.getWidth();

								tiv.setScaleType(ImageView.ScaleType.FIT_CENTER);

								Dialog dialog = new Dialog(getActivity());
								// Window features must be requested before setContentView,
								// otherwise Android throws.
								dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(tiv);
								dialog.getWindow().setLayout((int)(photo.getWidth()*rate), (int)(photo.getHeight()*rate));
								dialog.show();

							} catch(Exception e){
							}
							
						}

					});
					
				}

				// Reached on both the empty-reply and the success paths, so the spinner is
				// dismissed in either case.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}


			} catch (Exception e) {

				e.printStackTrace();
				if (getActivity() != null) {
					new AlertDialog.Builder(getActivity())
					.setTitle("御朱印帳管理")
					.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
					.setNeutralButton("OK", null)
					.show();
				}

			}
			
		}
	};

	/**
	 * Parsed book entries, each a map with autographBookId, memo, autographBookDate and
	 * autographBookImage; assigned only when the reply was neither empty nor "fail".
	 */
	List<Map<String, Object>> autographBooks;

	public OwnAutographBookFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getArguments();

	}

	@Override
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
	}

	

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.own_autograph_book,container, false);
		

		((Button)view.findViewById(R.id.addButton)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// Opens the edit screen with no arguments, unlike the per-cell edit button, which
				// passes an id and a map.
				AutographBookEditFragment nextFragment = new AutographBookEditFragment();
				transaction.replace(R.id.fragment, nextFragment, nextFragment.getClass().getSimpleName());

				transaction.addToBackStack(null);
				transaction.commit();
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

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onPause() {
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

			// Guards the rest of the method, which needs an attached activity for preferences and
			// dialogs.
			if(!isAdded()){
				return;
			}

			FirebaseAnalytics fa = FirebaseAnalytics.getInstance(getActivity());
			fa.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

			SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
					getText(R.string.prefs_name).toString(),
					Activity.MODE_PRIVATE
					);
			
			// The login prompt appears only when both email and hashed password are empty; if
			// either one is stored, the fetch goes ahead.
			if(
					sharedPreferences.getString(
							getText(
									R.string.email).toString(),
									"").length() == 0 &&
									sharedPreferences.getString(
											getText(
													R.string.hashedPassword).toString(),
													"").length() == 0) {
				new AlertDialog.Builder(getActivity())
				.setTitle("ログインされていません")
				.setMessage("御朱印帳管理を利用するには、無料会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
				.setPositiveButton("ログイン画面", new NoLoginListener())
				.setNeutralButton("新規登録", new NoLoginListener())
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Leaves this screen by returning to the previous back-stack entry.
						getFragmentManager().popBackStack();
					}
				})
				.show();
				
			} else {
				
			    progressDialog = new ProgressDialog( getActivity() );
			    progressDialog.setTitle( "通信中" );
			    progressDialog.setMessage( "データ取得中・・・" );						    
			    progressDialog.setIndeterminate( false );
			    progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			    progressDialog.setCancelable( true );
			    progressDialog.setCanceledOnTouchOutside(false);
			    progressDialog.show();
				
				// Each onStart starts a new fetch, so returning to the screen reloads the list.
				Thread thread = new Thread(this);
				thread.start();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			getActivity().getActionBar().setTitle("御朱印帳管理");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Removes all items already in the menu so this screen shows none.
		menu.clear();

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	
	/**
	 * Handles the two navigation buttons of the login prompt; a transaction is begun for every
	 * button but committed only for positive and neutral.
	 */
	public class NoLoginListener implements DialogInterface.OnClickListener{
		
		public void onClick(DialogInterface dialog,int which){
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			Fragment nextFragment = null;
			switch(which){
			case DialogInterface.BUTTON_POSITIVE:
				
				nextFragment = new PreferenceFragment();
				
				transaction.replace(R.id.fragment, nextFragment, "PreferenceFragment");
				transaction.addToBackStack(null);
				transaction.commit();
				
				break;
			// After committing, control continues into the negative case, whose only statement is
			// break, so nothing more happens.
			case DialogInterface.BUTTON_NEUTRAL:
				
				nextFragment = new UserRegistSelectFragment();
				
				transaction.replace(R.id.fragment, nextFragment, "UserRegistSelectFragment");
				transaction.addToBackStack(null);
				transaction.commit();
				
			case DialogInterface.BUTTON_NEGATIVE:
				
				break;
			default:
				break;
			}
			
		}
	}

	@Override
	public void run() {

		// response is assigned before the message is sent, so the handler always sees this fetch's
		// result.
		response = doGet();

		if(response != null && response.length() != 0 && !response.equals("fail")) {

			autographBooks = parseJSON(response);

		}

		handler.sendEmptyMessage(0);

	}

	/**
	 * Builds a GET query from jbKind=0 plus the stored email and hashed password and returns the
	 * whole body as a string.
	 */
	public String doGet() {

		String baseUrl = "https://" + getText(R.string.serverUrl) + "/mapp/ownAutographBookJSON.htm?";

		try {

			HttpURLConnection con = null;
			InputStream is = null;

			List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
			nvpList.add(new BasicNameValuePair("jbKind", "0"));
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
					getText(R.string.prefs_name).toString(),
					Activity.MODE_PRIVATE
					);
			nvpList.add(
					new BasicNameValuePair(
							"email",
							sharedPreferences.getString(
									getText(
											R.string.email
											).
									toString(),
									""
									)
							)
					);
			nvpList.add(
					new BasicNameValuePair(
							"hashedPassword",
							sharedPreferences.getString(
									getText(
											R.string.hashedPassword
											).
									toString(),
									""
									)
							)
					);
			
			// Encodes the pairs as application/x-www-form-urlencoded text, which is appended after
			// the "?" in baseUrl.
			String param = URLEncodedUtils.format(nvpList, "UTF-8");

			String url = baseUrl + param;

			URL urlObj = new URL(url);
			con = (HttpURLConnection) urlObj.openConnection();
			con.setRequestProperty("ClientName", "myojiAndroid");
			is = con.getInputStream();

			// Uses the platform default charset to decode the body.
			InputStreamReader in = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];

			int l = 0;
			// The first pass appends zero characters because l starts at 0; each later pass
			// appends what the previous read returned, and the loop stops when read returns -1 at
			// end of stream.
			while (l >= 0) {
				sb.append(buf, 0, l);
				l = in.read(buf);
			}

			return sb.toString();
		}catch(Exception e) {
			// Any failure (connection, HTTP error or read) becomes null, which the handler reports
			// as a fetch failure.
			return null;
		}
	}


	/**
	 * Expects an object with a "list" array; each element becomes one map in array order.
	 */
	public List<Map<String, Object>> parseJSON(String jsonText) {

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		try {
			
			JSONObject jsonObject = new JSONObject(jsonText);
			
			JSONArray jsonArray = jsonObject.getJSONArray("list");

			for(int i = 0; i < jsonArray.length(); i++) {

				Map<String, Object> autographBook = new HashMap<String, Object>();
				autographBook.put(
						"autographBookId",
						jsonArray.getJSONObject(i).getInt("autographBookId")
						);
				autographBook.put(
						"memo",
						jsonArray.getJSONObject(i).getString("memo"));
				// autographBookDate arrives as a string of epoch milliseconds and is formatted in
				// the device's default time zone, with month and day unpadded, so the fifth day of
				// March prints as 3月5日.
				Date date = new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("autographBookDate")));
				autographBook.put("autographBookDate", new SimpleDateFormat("yyyy年M月d日").format(date));
				autographBook.put(
						"autographBookImage",
						jsonArray.getJSONObject(i).getString("autographBookImage"));
				result.add(autographBook);

			}

		} catch (JSONException e) {
		}

		return result;

	}


}
