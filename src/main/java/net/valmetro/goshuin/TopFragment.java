/*
 * Runs the app's home screen. It builds the search form, wires a grid of buttons and menu dialogs
 * that each swap a new fragment into R.id.fragment with a back-stack entry, and keeps a device
 * position ready for nearby searches. Location state flows from onCreate (client and request)
 * through onStart (connect), onConnected and onResume (last fix, permission, settings check,
 * updates) into lastLatitude and lastLongitude, which the two search listeners read at click time.
 * onStart also launches background downloads of small HTML pages whose div ids fill two scrolling
 * notices, a one-time popup and two randomly chosen banners. The values from the last submitted
 * search are saved in shared preferences and put back into the form each time its view is created.
 */
package net.valmetro.goshuin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.myoji_yurai.util.string.StringUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements the GoogleApiClient connection callbacks, the fused LocationListener and a settings
 * ResultCallback itself, so the same instance is registered with the client and passed to
 * requestLocationUpdates. removeLocationUpdates in stopLocationUpdates must receive this same
 * instance to unsubscribe it.
 */
public class TopFragment extends TemplateFragment
		implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener, ResultCallback<LocationSettingsResult>
{
	private OnFragmentInteractionListener mListener;
	Dialog tutorialDialog;
	/**
	 * The four notice fields are written by the background task started in onStart from divs with
	 * ids message, url, message2 and url2. A non-empty message shows its marquee, and the url
	 * beside it is what a tap on that marquee opens.
	 */
	String message = "";
	String url = "";
	String message2 = "";
	String url2 = "";
	String sign01 = "", sign02 = "", sign03 = "", sign04 = "", sign05 = "", sign06 = "", sign07 = "", sign08 = "", sign09 = "", sign10 = "", sign11 = "", sign12 = "", sign13 = "", sign14 = "", sign15 = "";
	/**
	 * The spinner position chosen here decides the search kind. Positions 0 to 2 are sent as kind
	 * "0" to "2", position 3 geocodes a station into kind "6", and position 4 is sent as kind "8".
	 * onItemSelected sets the hint by the same positions, so reordering this array means changing
	 * searchListener and the hint listener together.
	 */
	private String[] strings = {"寺社名称検索", "祭神・本尊で検索", "住所検索", "駅名検索", "全文検索"};
	/**
	 * Index 0 is a placeholder. The selected position itself is saved as the "prefecture"
	 * preference and sent zero-padded as the prefecture code. For example, 東京都 at index 13 goes
	 * out as "13", 海外 at index 48 as "48", and the placeholder as "00".
	 */
	private String[] prefectureStrings = {"都道府県を選択", "北海道",
			"青森県", "岩手県", "宮城県", "秋田県",
			"山形県", "福島県", "茨城県", "栃木県",
			"群馬県", "埼玉県", "千葉県", "東京都",
			"神奈川県", "新潟県", "富山県", "石川県",
			"福井県", "山梨県", "長野県", "岐阜県",
			"静岡県", "愛知県", "三重県", "滋賀県",
			"京都府", "大阪府", "兵庫県", "奈良県",
			"和歌山県", "鳥取県", "島根県", "岡山県",
			"広島県", "山口県", "徳島県", "香川県",
			"愛媛県", "高知県", "福岡県", "佐賀県",
			"長崎県", "熊本県", "大分県", "宮崎県",
			"鹿児島県", "沖縄県", "海外"};
	/**
	 * Set while the popup page is parsed. popupId is compared with the stored lastPopupId to
	 * decide whether to show the popup at all, and the image and link are read afterwards by the
	 * popup's button and its click handler.
	 */
	String popupId = "";
	String popupImageUrl = "";
	String popupLinkUrl = "";
	/**
	 * These hold the index of the banner picked at random from each slot's list. The click
	 * handlers read these fields when tapped, so the index used for the link and analytics is the
	 * one chosen for the displayed image.
	 */
	int rand = 0;
	int rand2 = 0;
	/**
	 * Holds the latest known position. A value of exactly 0 on either axis is treated by
	 * searchNearListener as having no fix yet. These are written only by onLocationChanged and by
	 * updateLocationUI after the last-location lookup.
	 */
	double lastLatitude = 0;
	double lastLongitude = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getArguments();

		try
		{
			// The client and LocationRequest are built first because onStart connects
			// mGoogleApiClient and onPause reads it unconditionally. The fused client is created
			// once, guarded by mRequestingLocationUpdates, and only when the Play Services check
			// passes. Otherwise mFusedLocationClient stays null.
			buildGoogleApiClient();

			if (isPlayServicesAvailable(getActivity()))
			{
				if (!mRequestingLocationUpdates)
				{
					mRequestingLocationUpdates = true;
					mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception here is only printed, so creation carries on with whatever fields were
			// set before the failure.
			ex.printStackTrace();
		}
	}

	/**
	 * Google Play Servicesが利用可能か判定します。
	 * @param context
	 * @return 利用可能なら true
	 */
	public static boolean isPlayServicesAvailable(Context context)
	{
		// Any result other than ConnectionResult.SUCCESS shows the Play Services error dialog for
		// that code with request code 2 and returns false. The context is cast to Activity for the
		// dialog, so a non-Activity context would fail with a ClassCastException before anything
		// is shown.
		int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

		if (errorCode != ConnectionResult.SUCCESS)
		{
			GoogleApiAvailability.getInstance().getErrorDialog((Activity)context, errorCode, 2).show();
			return false;
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// Without this call onCreateOptionsMenu is not invoked, and the add item from menu_top
		// would not appear while this screen is shown.
		setHasOptionsMenu(true);
		final View v = inflater.inflate(R.layout.top, container, false);
		// Opens the autograph edit screen only for a logged-in user. Login is judged purely by
		// both the email and the hashed password being non-empty in the preferences file named by
		// R.string.prefs_name.
		Button addAutographButton = (Button) v.findViewById(R.id.addAutographButton);
		addAutographButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				String email = prefs.getString(getText(R.string.email).toString(), "");
				String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

				// Either value missing counts as logged out. For example, an email stored with an
				// empty password still gets the login dialog, whose positive and neutral buttons
				// are both handled by NoLoginListener.
				if (email.length() == 0 || hashedPassword.length() == 0)
				{
					//ログイン情報が無い場合
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
					alertDlg.setTitle("御朱印");
					alertDlg.setMessage("この機能のご利用には基本情報設定が必要です。\n" +
							"設定済みの方は「ログイン画面」からログインをお願いします。未設定の方は「基本情報設定」から登録をお願いします。");
					alertDlg.setPositiveButton(
							"ログイン画面",
							new NoLoginListener());
					alertDlg.setNeutralButton(
							"基本情報設定",
							new NoLoginListener());
					alertDlg.setNegativeButton(
							"キャンセル",
							null);
					alertDlg.create().show();
				}
				else
				{
					// Replacing the container and adding the transaction to the back stack lets
					// Back return to this top screen. Every navigation handler in this class
					// repeats this pattern, tagging with the class simple name.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					AutographEditFragment viewAutographEdit = new AutographEditFragment();
					ft.replace(R.id.fragment, viewAutographEdit, viewAutographEdit.getClass().getSimpleName());
					//バックスタックに追加
					ft.addToBackStack(null);
					// フラグメント切り替え
					ft.commit();
				}
			}
		});

		// The prefecture spinner shows prefectureStrings in array order, so its selected position
		// is directly the prefecture index that searchListener saves and sends.
		Spinner prefectureSpinner = (Spinner) v.findViewById(R.id.prefectureSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, prefectureStrings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prefectureSpinner.setAdapter(adapter);

		final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, strings);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter2);
		// Only the hint text changes here. The selected position itself is read from the spinner
		// again when a search is submitted, so this listener holds no state.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			/**
			 * AdapterView<?>・・・イベントが起こったAdapterView
			 * View・・・選択されたアイテムを表示しているView
			 * Int・・・選択されたアイテムのposition
			 * long・・・選択されたアイテムのID
			 */
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				EditText editText = (EditText) v.findViewById(R.id.keywordEditText);
				if (position == 0)
				{
					editText.setHint("寺社名称(漢字/よみがな)");
				}
				else if (position == 1)
				{
					editText.setHint("祭神/本尊を入力");
				}
				else if (position == 2)
				{
					editText.setHint("市区町村を入力");
				}
				else if (position == 3)
				{
					editText.setHint("駅名や施設名を入力");
				}
				else if (position == 4)
				{
					editText.setHint("キーワードを入力");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				//何も選択されなかった時に呼ばれる
			}
		});

		// Both search buttons use listener fields declared later in the class. Those listeners
		// look up every input through getView() at click time instead of capturing the views
		// created here.
		ImageButton searchNearButton = (ImageButton) v.findViewById(R.id.searchNearButton);
		searchNearButton.setOnClickListener(searchNearListener);
		ImageButton searchButton = (ImageButton) v.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(searchListener);

		v.findViewById(R.id.timelineButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				TimelineFragment timeline = new TimelineFragment();
				ft.replace(R.id.fragment, timeline, timeline.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});

		EditText editText = (EditText) v.findViewById(R.id.keywordEditText);

		// Enter only closes the keyboard and does not start a search. Returning true on key down
		// consumes that press so the field does not act on it, while every other key event and the
		// Enter key-up return false and pass through.
		editText.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Enterキーが押されたかどうか判定する
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					// ソフトキーボードを閉じる
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					return true;
				}

				return false;
			}
		});

		// These toggles are looked up here only so their saved state can be restored at the end of
		// this method. The search listeners fetch them again by id.
		final ToggleButton recordToggleButton = (ToggleButton) v.findViewById(R.id.recordToggleButton);
		final ToggleButton autographExistToggleButton = (ToggleButton) v.findViewById(R.id.autographExistToggleButton);
		final ToggleButton mainJbToggleButton = (ToggleButton) v.findViewById(R.id.mainJbToggleButton);

		Button autographButton = (Button) v.findViewById(R.id.autographButton);
		autographButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				AutographFragment autograph = new AutographFragment();
				ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button ownAutographButton = (Button) v.findViewById(R.id.ownAutographButton);
		ownAutographButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				OwnAutographFragment autograph = new OwnAutographFragment();
				ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});

		Button articleListButton = (Button) v.findViewById(R.id.articleListButton);
		articleListButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ArticleListFragment autograph = new ArticleListFragment();
				ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button topButton01 = (Button) v.findViewById(R.id.topButton01);
		topButton01.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				VideoHistoryFragment autograph = new VideoHistoryFragment();
				ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		// Opens the same timeline screen as timelineButton but passes kind "1" in the arguments,
		// so TimelineFragment can tell the two entry points apart.
		Button topButton02 = (Button) v.findViewById(R.id.topButton02);
		topButton02.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				TimelineFragment autograph = new TimelineFragment();
				Bundle args = new Bundle();
				args.putString("kind", "1");
				autograph.setArguments(args);
				ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button topButton03 = (Button) v.findViewById(R.id.topButton03);
		topButton03.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				UserRankingFragment autograph = new UserRankingFragment();
				ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button topButton04 = (Button) v.findViewById(R.id.topButton04);
		topButton04.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				// The indices 0 to 4 in the click handler follow the order of this array.
				final CharSequence[] items = {"日別ランキング", "月間ランキング", "参拝数ランキング", "御朱印数ランキング", "年間ランキング"};

				AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
				alertDlg.setTitle("ランキング")
						.setItems(items, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// A transaction is begun for every tap, but only the branch
								// matching the tapped index commits it. An index outside 0 to 4
								// leaves it uncommitted, and the screen stays as it is.
								FragmentTransaction ft = getFragmentManager().beginTransaction();

								if (which == 0)
								{
									RankingDailyFragment autograph = new RankingDailyFragment();
									ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
									//バックスタックに追加
									ft.addToBackStack(null);
									// フラグメント切り替え
									ft.commit();
								}
								else if (which == 1)
								{
									RankingMonthlyFragment autograph = new RankingMonthlyFragment();
									ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
									//バックスタックに追加
									ft.addToBackStack(null);
									// フラグメント切り替え
									ft.commit();
								}
								else if (which == 2)
								{
									VisitHistoryRankingFragment autograph = new VisitHistoryRankingFragment();
									ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
									//バックスタックに追加
									ft.addToBackStack(null);
									// フラグメント切り替え
									ft.commit();
								}
								else if (which == 3)
								{
									AutographRankingFragment autograph = new AutographRankingFragment();
									ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
									//バックスタックに追加
									ft.addToBackStack(null);
									// フラグメント切り替え
									ft.commit();
								}
								else if (which == 4)
								{
									OneYearRankingFragment autograph = new OneYearRankingFragment();
									ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
									//バックスタックに追加
									ft.addToBackStack(null);
									// フラグメント切り替え
									ft.commit();
								}
							}
						})
						.setCancelable(true);
				AlertDialog alert = alertDlg.create();
				alert.show();
			}
		});
		Button topButton05 = (Button) v.findViewById(R.id.topButton05);
		topButton05.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				CategoryFragment beginner = new CategoryFragment();
				ft.replace(R.id.fragment, beginner, beginner.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button topButton06 = (Button) v.findViewById(R.id.topButton06);
		topButton06.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				// Uses the same login gate as addAutographButton. Once logged in, the user gets an
				// eight-item menu in which some entries also check membership flags before
				// navigating.
				SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				String email = prefs.getString(getText(R.string.email).toString(), "");
				String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

				if (email.length() == 0 || hashedPassword.length() == 0)
				{
					//ログイン情報が無い場合
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
					alertDlg.setTitle("自分の部屋");
					alertDlg.setMessage("この機能のご利用には基本情報設定が必要です。\n" +
							"設定済みの方は「ログイン画面」からログインをお願いします。未設定の方は「基本情報設定」から設定をお願いします。");
					alertDlg.setPositiveButton(
							"ログイン画面",
							new NoLoginListener());
					alertDlg.setNeutralButton(
							"基本情報設定",
							new NoLoginListener());
					alertDlg.setNegativeButton(
							"キャンセル",
							null);
					alertDlg.create().show();
				}
				else
				{
					// Item positions map to screens as follows. 0 is the timeline (OwnFragment
					// without arguments), 1 is OwnFragment with kind "1", 2 is own autographs, and
					// 3 is own videos. 4 is favorites, 5 is saved searches, 6 is book management,
					// and the final else covers position 7.
					final CharSequence[] items = {"タイムライン表示", "自分の参拝記録", "自分の御朱印帳", "自分の動画", "お気に入り神社・お寺一覧", "お気に入り検索条件", "御朱印帳管理", "おすすめ度ランキング"};

					AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
					alertDlg.setTitle("自分の部屋")
							.setItems(items, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									FragmentTransaction ft = getFragmentManager().beginTransaction();

									if (which == 0)
									{
										OwnFragment own = new OwnFragment();
										ft.replace(R.id.fragment, own, own.getClass().getSimpleName());
										//バックスタックに追加
										ft.addToBackStack(null);
										// フラグメント切り替え
										ft.commit();
									}
									else if (which == 1)
									{
										OwnFragment autograph = new OwnFragment();
										Bundle args = new Bundle();
										args.putString("kind", "1");
										autograph.setArguments(args);
										ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
										//バックスタックに追加
										ft.addToBackStack(null);
										// フラグメント切り替え
										ft.commit();
									}
									else if (which == 2)
									{
										OwnAutographFragment autograph = new OwnAutographFragment();
										ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
										//バックスタックに追加
										ft.addToBackStack(null);
										// フラグメント切り替え
										ft.commit();
									}
									else if (which == 3)
									{
										OwnVideoFragment own = new OwnVideoFragment();
										ft.replace(R.id.fragment, own, own.getClass().getSimpleName());
										//バックスタックに追加
										ft.addToBackStack(null);
										// フラグメント切り替え
										ft.commit();
									}
									else if (which == 4)
									{
										// Premium status is read from the activity's isPremium,
										// where "0" means not a member. A non-member gets a dialog
										// whose neutral button opens JoinPremiumFragment through
										// JoinPremiumListener, and the transaction begun above is
										// left uncommitted.
										if (((TemplateActivity) getActivity()).isPremium.equals("0"))
										{
											//プレミアム会員ではない場合
											AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
											alertDlg.setTitle("お気に入り神社・お寺");
											alertDlg.setMessage("この機能は、プレミアム・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。");
											alertDlg.setNeutralButton(
													"登録",
													new JoinPremiumListener());
											alertDlg.setNegativeButton(
													"キャンセル",
													null);
											alertDlg.create().show();
										}
										else
										{
											FavoriteFragment timeline = new FavoriteFragment();
											ft.replace(R.id.fragment, timeline, timeline.getClass().getSimpleName());
											//バックスタックに追加
											ft.addToBackStack(null);
											// フラグメント切り替え
											ft.commit();
										}
									}
									else if (which == 5)
									{
										if (((TemplateActivity) getActivity()).isPremium.equals("0"))
										{
											//プレミアム会員ではない場合
											AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
											alertDlg.setTitle("お気に入り検索条件");
											alertDlg.setMessage("この機能は、プレミアム・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。");
											alertDlg.setNeutralButton(
													"登録",
													new JoinPremiumListener());
											alertDlg.setNegativeButton(
													"キャンセル",
													null);
											alertDlg.create().show();
										}
										else
										{
											SavedSearchFragment timeline = new SavedSearchFragment();
											ft.replace(R.id.fragment, timeline, timeline.getClass().getSimpleName());
											//バックスタックに追加
											ft.addToBackStack(null);
											// フラグメント切り替え
											ft.commit();
										}
									}
									else if (which == 6)
									{
										// Unlike positions 4, 5 and 7, this entry checks
										// isSuperPremium on the application object. Only a Pro
										// member passes, and isPremium alone does not open it.
										if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0"))
										{
											//Pro会員ではない場合
											AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
											alertDlg.setTitle("御朱印帳管理");
											alertDlg.setMessage("この機能は、Pro会員になりますと利用できますので、こちらより登録をお願いいたします。");
											alertDlg.setNeutralButton(
													"Pro会員登録",
													new JoinPremiumListener());
											alertDlg.setNegativeButton(
													"キャンセル",
													null);
											alertDlg.create().show();
										}
										else
										{
											OwnAutographBookFragment autograph = new OwnAutographBookFragment();
											ft.replace(R.id.fragment, autograph, autograph.getClass().getSimpleName());
											//バックスタックに追加
											ft.addToBackStack(null);
											// フラグメント切り替え
											ft.commit();
										}
									}
									else
									{
										// The final else is reached for position 7 and any other
										// index, gated by the same isPremium test as positions 4
										// and 5.
										if (((TemplateActivity) getActivity()).isPremium.equals("0"))
										{
											//プレミアム会員ではない場合
											AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
											alertDlg.setTitle("おすすめ度ランキング");
											alertDlg.setMessage("この機能は、プレミアム・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。");
											alertDlg.setNeutralButton(
													"登録",
													new JoinPremiumListener());
											alertDlg.setNegativeButton(
													"キャンセル",
													null);
											alertDlg.create().show();
										}
										else
										{
											EvalRankingFragment evalFragment = new EvalRankingFragment();
											ft.replace(R.id.fragment, evalFragment, evalFragment.getClass().getSimpleName());
											//バックスタックに追加
											ft.addToBackStack(null);
											// フラグメント切り替え
											ft.commit();
										}
									}
								}
							})
							.setCancelable(true);
					AlertDialog alert = alertDlg.create();
					alert.show();
				}
			}
		});
		Button topButton07 = (Button) v.findViewById(R.id.topButton07);
		topButton07.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				OmamoriTopFragment fragment = new OmamoriTopFragment();
				ft.replace(R.id.fragment, fragment,fragment.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button topButton08 = (Button) v.findViewById(R.id.topButton08);
		topButton08.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				// Probes for the other app by package name. getApplicationInfo throws
				// NameNotFoundException when the app is absent, which leads to the store prompt.
				// When it is present, an explicit activity in that package is started in a new
				// task with the int extra tab set to 8.
				PackageManager pm = getActivity().getPackageManager();
				try
				{
					//インストールされているかどうかを確認する
					//インストールされていない場合は例外(NameNotFoundException)が発生する
					pm.getApplicationInfo("net.mnk_news.mnkNews", 0);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.setClassName("net.mnk_news.mnkNews", "net.mnk_news.mnkNews.SearchResultActivity");
					intent.putExtra("tab", 8);
					startActivity(intent);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					confirmMarketMnkNews();
				}
			}
		});
		Button topButton09 = (Button) v.findViewById(R.id.topButton09);
		topButton09.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				// Uses the same install probe, but starts the package's default launcher intent
				// instead of a named activity. NEW_TASK together with MULTIPLE_TASK opens it in
				// its own task, separate from this app's.
				PackageManager pm = getActivity().getPackageManager();
				try
				{
					//インストールされているかどうかを確認する
					//インストールされていない場合は例外(NameNotFoundException)が発生する
					pm.getApplicationInfo("net.myoji_yurai.myojiAndroid", 0);
					Intent launchIntent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiAndroid");
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(launchIntent);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					confirmMarketMyojiAndroid();
				}
			}
		});
		Button topButton10 = (Button) v.findViewById(R.id.topButton10);
		topButton10.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				PackageManager pm = getActivity().getPackageManager();
				try
				{
					//インストールされているかどうかを確認する
					//インストールされていない場合は例外(NameNotFoundException)が発生する
					pm.getApplicationInfo("net.myoji_yurai.myojiKamon", 0);
					Intent launchIntent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiKamon");
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(launchIntent);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					confirmMarketMyojiKamon();
				}
			}
		});
		Button topButton11 = (Button) v.findViewById(R.id.topButton11);
		topButton11.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				BasicKnowledgeFragment fragment = new BasicKnowledgeFragment();
				ft.replace(R.id.fragment, fragment,fragment.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button topButton12 = (Button) v.findViewById(R.id.topButton12);
		topButton12.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				AppsFragment fragment = new AppsFragment();
				ft.replace(R.id.fragment, fragment,fragment.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button topButton13 = (Button) v.findViewById(R.id.topButton13);
		topButton13.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				// The two entries follow the same probe-then-launch pattern as the buttons above.
				// Each one falls back to its own store confirmation dialog when the package is not
				// installed.
				final CharSequence[] items = {"お城を調べる", "戦国村を作ろう3"};

				AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
				alertDlg.setTitle("お城・戦国村")
						.setItems(items, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								FragmentTransaction ft = getFragmentManager().beginTransaction();

								if (which == 0)
								{
									PackageManager pm = getActivity().getPackageManager();
									try
									{
										//インストールされているかどうかを確認する
										//インストールされていない場合は例外(NameNotFoundException)が発生する
										pm.getApplicationInfo("net.oshiro_iine.oshiro", 0);
										Intent launchIntent = pm.getLaunchIntentForPackage("net.oshiro_iine.oshiro");
										launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
										startActivity(launchIntent);
									}
									catch (PackageManager.NameNotFoundException e)
									{
										confirmMarketOshiro();
									}
								}
								else if (which == 1)
								{
									PackageManager pm = getActivity().getPackageManager();
									try
									{
										//インストールされているかどうかを確認する
										//インストールされていない場合は例外(NameNotFoundException)が発生する
										pm.getApplicationInfo("net.myoji_yurai.myojiSengoku3", 0);
										Intent launchIntent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku3");
										launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
										startActivity(launchIntent);
									}
									catch (PackageManager.NameNotFoundException e)
									{
										confirmMarketMyojiSengoku3();
									}
								}
							}
						})
						.setCancelable(true);
				AlertDialog alert = alertDlg.create();
				alert.show();
			}
		});
		Button topButton14 = (Button) v.findViewById(R.id.topButton14);
		topButton14.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				JoinPremiumFragment fragment = new JoinPremiumFragment();
				ft.replace(R.id.fragment, fragment,fragment.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button topButton15 = (Button) v.findViewById(R.id.topButton15);
		topButton15.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				SuperPremiumFragment fragment = new SuperPremiumFragment();
				ft.replace(R.id.fragment, fragment,fragment.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});
		Button topButton16 = (Button) v.findViewById(R.id.topButton16);
		topButton16.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//ソフトキーボード消去
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				PreferenceFragment fragment = new PreferenceFragment();
				ft.replace(R.id.fragment, fragment,fragment.getClass().getSimpleName());
				//バックスタックに追加
				ft.addToBackStack(null);
				// フラグメント切り替え
				ft.commit();
			}
		});

		Button colorButton = (Button) v.findViewById(R.id.colorButton);
		colorButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Shows a static legend dialog built from color_dialog. The OK button only
				// dismisses it, and nothing is read or saved.
				final Dialog dialog = new Dialog(getActivity());

				dialog.setTitle("寺社のマップ色分け");
				dialog.setContentView(R.layout.color_dialog);

				View okButton = dialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});

		// Restores the values saved by searchListener on the last submitted search.
		// mainJbToggleButton defaults to on, the other two toggles to off, and both spinner
		// positions to 0 when nothing is stored. The restored kind also drives the keyword hint
		// through the spinner listener above.
		SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		//値を埋め込み
		//キーワード
		editText.setText(prefs.getString("keyword", ""));
		//種類
		spinner.setSelection(prefs.getInt("kind", 0));
		//都道府県
		prefectureSpinner.setSelection(prefs.getInt("prefecture", 0));
		//参拝記録
		recordToggleButton.setChecked(prefs.getBoolean("recordToggleButton", false));
		//御朱印有り
		autographExistToggleButton.setChecked(prefs.getBoolean("autographExistToggleButton", false));
		mainJbToggleButton.setChecked(prefs.getBoolean("mainJbToggleButton", true));

		return v;
	}

	/**
	 * This is the shared button handler for the login-required dialogs. Positive opens the login
	 * screen, neutral opens registration, and negative does nothing. The transaction is begun
	 * before the switch and committed only in the two navigating cases.
	 */
	public class NoLoginListener implements DialogInterface.OnClickListener
	{
		// コンストラクタ
		public NoLoginListener()
		{
		}

		// ボタン押下時処理
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					PreferenceFragment preference = new PreferenceFragment();
					// The login screen is tagged with the literal "PreferenceFragment". This
					// equals the simple-name tag topButton16 uses for the same class, so a lookup
					// by tag finds either instance.
					ft.replace(R.id.fragment, preference, "PreferenceFragment");
					//バックスタックに追加
					ft.addToBackStack(null);
					// フラグメント切り替え
					ft.commit();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancelled.
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					UserRegistSelectFragment basicsetting = new UserRegistSelectFragment();
					// The fragment is tagged "UserRegistSelectFragment".
					// Lookups by tag must use that string.
					ft.replace(R.id.fragment, basicsetting, "UserRegistSelectFragment");
					//バックスタックに追加
					ft.addToBackStack(null);
					// フラグメント切り替え
					ft.commit();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Only the neutral button does anything, and the premium dialogs in this class attach this
	 * listener to their neutral button alone. It opens JoinPremiumFragment with a back-stack
	 * entry.
	 */
	public class JoinPremiumListener implements DialogInterface.OnClickListener
	{
		// コンストラクタ
		public JoinPremiumListener()
		{
		}

		// ボタン押下時処理
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					JoinPremiumFragment history = new JoinPremiumFragment();
					ft.replace(R.id.fragment, history, history.getClass().getSimpleName());
					//バックスタックに追加
					ft.addToBackStack(null);
					// フラグメント切り替え
					ft.commit();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public interface OnFragmentInteractionListener
	{
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * Starts a search around the current position. The shrine and temple toggles decide jbKind, a
	 * position fix is required, and SearchResultFragment gets kind "3" with a fixed distance of 5
	 * plus the three filter toggles. Unlike searchListener, it saves nothing to preferences and
	 * sends no keyword or prefecture.
	 */
	View.OnClickListener searchNearListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			ToggleButton jinjaToggleButton = (ToggleButton) getView().findViewById(R.id.jinjaToggleButton);
			ToggleButton oteraToggleButton = (ToggleButton) getView().findViewById(R.id.oteraToggleButton);
			ToggleButton recordToggleButton = (ToggleButton) getView().findViewById(R.id.recordToggleButton);
			ToggleButton autographExistToggleButton = (ToggleButton) getView().findViewById(R.id.autographExistToggleButton);
			ToggleButton mainJbToggleButton = (ToggleButton) getView().findViewById(R.id.mainJbToggleButton);

			if (!jinjaToggleButton.isChecked() && !oteraToggleButton.isChecked())
			{
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
				alertDlg.setTitle("お知らせ");
				alertDlg.setMessage("神社・お寺を選択してください");
				alertDlg.setPositiveButton(
						"OK",
						null);
				alertDlg.create().show();
			}
			else
			{
				// jbKind is "1" for shrines only, "2" for temples only, and stays "0" when both
				// are on. The case with neither on was rejected above, so "0" here always means
				// both.
				String jbKind = "0";

				if (jinjaToggleButton.isChecked() && !oteraToggleButton.isChecked())
				{
					jbKind = "1";
				}
				else if (!jinjaToggleButton.isChecked() && oteraToggleButton.isChecked())
				{
					jbKind = "2";
				}

				// The check is against exactly 0, the initial field value. For example,
				// lastLatitude 35.6 with lastLongitude still 0 is refused with the please-wait
				// message.
				if (lastLatitude == 0 || lastLongitude == 0)
				{
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
					alertDlg.setTitle("お知らせ");
					alertDlg.setMessage("現在地が取得できませんでした。取得に時間がかかる場合がありますので、しばらくお待ち下さい。お待ちいただいても変わらない場合、アプリを再起動してください。\n" +
							"位置情報サービスは有効に設定してください。");
					alertDlg.setPositiveButton(
							"OK",
							null);
					alertDlg.create().show();
				}
				else
				{
					//ソフトキーボード消去
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

					FragmentTransaction ft = getFragmentManager().beginTransaction();

					SearchResultFragment fragment = new SearchResultFragment();
					Bundle args = new Bundle();
					args.putDouble("latitude", lastLatitude);
					args.putDouble("longitude", lastLongitude);
					args.putString("jbKind", jbKind);
					args.putString("kind", "3");
					args.putInt("distance", 5);
					args.putBoolean("recordToggleButton", recordToggleButton.isChecked());
					args.putBoolean("autographExistToggleButton", autographExistToggleButton.isChecked());
					args.putBoolean("mainJbToggleButton", mainJbToggleButton.isChecked());
					fragment.setArguments(args);
					ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
					//バックスタックに追加
					ft.addToBackStack(null);
					// フラグメント切り替え
					ft.commit();
				}
			}
		}
	};

	/**
	 * Validates the form and saves it, then either geocodes the keyword as a station name first
	 * (spinner position 3) or opens the results screen directly for every other kind.
	 */
	View.OnClickListener searchListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The keyword is trimmed with StringUtil.trimUni before the empty check, the save and
			// the search. So a field holding only spaces counts as empty, and the stored keyword
			// is the trimmed form.
			String keyword = StringUtil.trimUni(((EditText) getView().findViewById(R.id.keywordEditText)).getText().toString());
			Spinner spinner = (Spinner) getView().findViewById(R.id.spinner);
			final Spinner prefectureSpinner = (Spinner) getView().findViewById(R.id.prefectureSpinner);
			ToggleButton jinjaToggleButton = (ToggleButton) getView().findViewById(R.id.jinjaToggleButton);
			ToggleButton oteraToggleButton = (ToggleButton) getView().findViewById(R.id.oteraToggleButton);
			final ToggleButton recordToggleButton = (ToggleButton) getView().findViewById(R.id.recordToggleButton);
			final ToggleButton autographExistToggleButton = (ToggleButton) getView().findViewById(R.id.autographExistToggleButton);
			final ToggleButton mainJbToggleButton = (ToggleButton) getView().findViewById(R.id.mainJbToggleButton);

			if (!jinjaToggleButton.isChecked() && !oteraToggleButton.isChecked())
			{
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
				alertDlg.setTitle("お知らせ");
				alertDlg.setMessage("神社・お寺を選択してください");
				alertDlg.setPositiveButton(
						"OK",
						null);
				alertDlg.create().show();
			}
			else
			{
				String jbKind = "0";

				if (jinjaToggleButton.isChecked() && !oteraToggleButton.isChecked())
				{
					jbKind = "1";
				}
				else if (!jinjaToggleButton.isChecked() && oteraToggleButton.isChecked())
				{
					jbKind = "2";
				}

				// Only the name search at position 0 requires a keyword. For example, position 2
				// with a blank field still proceeds and opens results filtered by prefecture and
				// toggles alone.
				if (keyword.length() == 0 && spinner.getSelectedItemPosition() == 0)
				{
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
					alertDlg.setTitle("お知らせ");
					alertDlg.setMessage("検索条件を入力してください");
					alertDlg.setPositiveButton(
							"OK",
							null);
					alertDlg.create().show();
				}
				else
				{
					//ソフトキーボード消去
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

					//検索条件を保存
					SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					//キーワード
					editor.putString("keyword", keyword);
					//都道府県
					editor.putInt("prefecture", prefectureSpinner.getSelectedItemPosition());
					//種類
					editor.putInt("kind", spinner.getSelectedItemPosition());
					//参拝記録
					editor.putBoolean("recordToggleButton", recordToggleButton.isChecked());
					//御朱印有り
					editor.putBoolean("autographExistToggleButton", autographExistToggleButton.isChecked());
					editor.putBoolean("mainJbToggleButton", mainJbToggleButton.isChecked());
					editor.commit();

					// Station search has to turn the keyword into coordinates first. This runs the
					// Geocoder off the UI thread and navigates only from onPostExecute.
					if (spinner.getSelectedItemPosition() == 3)
					{
						final String jbKindF = jbKind;

						//駅名から位置を求める
						AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
						{
							String result = "";
							String lng = "0";
							// Both coordinates start as the string "0" and stay so when the
							// geocoder returns no match or throws (the exception is swallowed).
							// onPostExecute reads that pair as not found.
							String lat = "0";

							@Override
							protected void onPreExecute()
							{
								// ProgressDialogで通信中であることを表示する
								progressDialog = new ProgressDialog(getActivity());
								progressDialog.setTitle("通信中");
								progressDialog.setMessage("データ取得中・・・");
								progressDialog.setIndeterminate(false);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.setCancelable(true);
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.show();
							}

							@Override
							protected Void doInBackground(Void... params)
							{
								try
								{
									Geocoder geocoder = new Geocoder(getContext(), Locale.JAPANESE);
									// Asks for at most one match in the Japanese locale. The first
									// address's coordinates are kept as strings and parsed back to
									// doubles when the arguments are built.
									List<Address> addresses = geocoder.getFromLocationName(keyword, 1);

									if (addresses.size() > 0)
									{
										Address address = addresses.get(0);
										lat = Double.toString(address.getLatitude());
										lng = Double.toString(address.getLongitude());
									}
								}
								catch (Exception e)
								{
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void params)
							{
								try
								{
									// ProgressDialogを終了する
									if (progressDialog != null && progressDialog.isShowing())
									{
										progressDialog.dismiss();
									}

									// Only both strings being "0" means not found. Any successful
									// match replaces both, so a real result is never mistaken for
									// a failure here.
									if (lng.equals("0") && lat.equals("0"))
									{
										AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
										alertDlg.setTitle("お知らせ");
										alertDlg.setMessage("この駅名では見つかりませんでした。");
										alertDlg.setPositiveButton(
												"OK",
												null);
										alertDlg.create().show();
									}
									else
									{
										FragmentTransaction ft = getFragmentManager().beginTransaction();

										SearchResultFragment fragment = new SearchResultFragment();
										Bundle args = new Bundle();
										// Station results use kind "6" with distance 5 around the
										// geocoded point, not the device position. The prefecture
										// code is attached only while its spinner is visible, the
										// same rule the direct path applies.
										args.putDouble("latitude", Double.parseDouble(lat));
										args.putDouble("longitude", Double.parseDouble(lng));
										args.putInt("distance", 5);
										args.putString("kind", "6");
										args.putString("jbKind", jbKindF);

										if (prefectureSpinner.getVisibility() == View.VISIBLE)
										{
											args.putString("prefecture", String.format("%02d", prefectureSpinner.getSelectedItemPosition()));
										}

										args.putBoolean("recordToggleButton", recordToggleButton.isChecked());
										args.putBoolean("autographExistToggleButton", autographExistToggleButton.isChecked());
										args.putBoolean("mainJbToggleButton", mainJbToggleButton.isChecked());
										fragment.setArguments(args);
										ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
										//バックスタックに追加
										ft.addToBackStack(null);
										// フラグメント切り替え
										ft.commit();
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						};

						// THREAD_POOL_EXECUTOR lets this task run alongside the other tasks this
						// class starts, instead of queueing behind them on AsyncTask's serial
						// default executor.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						FragmentTransaction ft = getFragmentManager().beginTransaction();

						SearchResultFragment fragment = new SearchResultFragment();
						Bundle args = new Bundle();
						args.putString("keyword", keyword);
						// The direct path also passes the last device position, which is still 0,0
						// if no fix has arrived. Unlike the near search, this path does not refuse
						// to run in that case.
						args.putDouble("latitude", lastLatitude);
						args.putDouble("longitude", lastLongitude);
						args.putString("jbKind", jbKind);

						// The full-text search is sent as kind "8", and every other position is
						// sent as its own index string. For example, position 1, the deity search,
						// goes out as "1".
						if (spinner.getSelectedItemPosition() == 4)
						{
							args.putString("kind", "8");
						}
						else
						{
							args.putString("kind", Integer.toString(spinner.getSelectedItemPosition()));
						}

						if (prefectureSpinner.getVisibility() == View.VISIBLE)
						{
							args.putString("prefecture", String.format("%02d", prefectureSpinner.getSelectedItemPosition()));
						}

						args.putBoolean("recordToggleButton", recordToggleButton.isChecked());
						args.putBoolean("autographExistToggleButton", autographExistToggleButton.isChecked());
						args.putBoolean("mainJbToggleButton", mainJbToggleButton.isChecked());
						fragment.setArguments(args);
						ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
						//バックスタックに追加
						ft.addToBackStack(null);
						// フラグメント切り替え
						ft.commit();
					}
				}
			}
		}
	};

	/**
	 * Shared by the station-geocoding task, which creates and shows the dialog in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onStart()
	{
		super.onStart();
		// Connecting here pairs with the disconnect in onPause. When the connection succeeds,
		// onConnected fetches the last location.
		getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_title));

		// Googleサービスにアクセス開始
		mGoogleApiClient.connect();

		try
		{
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected void onPreExecute()
				{
				}

				@Override
				protected Void doInBackground(Void... params)
				{
					try
					{
						// Downloads the notice page and keeps only div elements whose id is
						// message, url, message2 or url2, ignoring all others. If the download
						// fails, the exception is swallowed and the fields keep their previous
						// values.
						URL url = new URL("https://www.shrine-app.example/android/goshuin.html");
						HttpURLConnection connection;
						connection = (HttpURLConnection) url.openConnection();
						// The body is read in 1024-character chunks until read returns -1. The
						// InputStreamReader is built without a charset, so the platform default
						// charset decodes it.
						InputStream in = connection.getInputStream();
						InputStreamReader inReader = new InputStreamReader(in);

						StringBuilder builder = new StringBuilder();
						char[] buf = new char[1024];
						int len;

						while ((len = inReader.read(buf)) >= 0)
						{
							builder.append(buf, 0, len);
						}

						String contentString = builder.toString();
						Document document = Jsoup.parse(contentString);
						Elements elements = document.select("div");

						if (elements.size() != 0)
						{
							for (Element element : elements)
							{
								if (element.id().equals("message"))
								{
									// Windows-style line breaks are turned into plain newlines
									// before display.
									message = element.text().replace("\r\n", "\n");
								}
								else if (element.id().equals("url"))
								{
									// The qualified TopFragment.this.url is needed because the
									// local URL variable named url shadows the field inside this
									// method.
									TopFragment.this.url = element.text();
								}
								else if (element.id().equals("message2"))
								{
									message2 = element.text().replace("\r\n", "\n");
								}
								else if (element.id().equals("url2"))
								{
									url2 = element.text();
								}
							}
						}
					}
					catch (Exception e)
					{
						//例外処理
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void params)
				{
					try
					{
						// The fragment may have been detached while the download ran. Returning
						// early keeps getView() from being used when it no longer exists.
						if (!isAdded())
						{
							return;
						}

						TextViewMarquee marqueeView = (TextViewMarquee) getView().findViewById(R.id.infoTextView);

						// An empty or missing message hides the marquee entirely (GONE), so it
						// takes no space in the layout.
						if (message != null && message.length() != 0)
						{
							marqueeView.setSingleLine();
							marqueeView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
							marqueeView.setVisibility(View.VISIBLE);
							marqueeView.setText(message);
							// Alpha 170 of 255 makes the white background about two-thirds opaque
							// behind the scrolling text.
							marqueeView.setBackgroundColor(Color.argb(170, 255, 255, 255));
							marqueeView.setClickable(true);
							marqueeView.setOnClickListener(messageTextViewListener);
						}
						else
						{
							marqueeView.setVisibility(View.GONE);
						}

						TextViewMarquee marqueeView2 = (TextViewMarquee) getView().findViewById(R.id.info2TextView);

						if (message2 != null && message2.length() != 0)
						{
							marqueeView2.setSingleLine();
							marqueeView2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
							marqueeView2.setVisibility(View.VISIBLE);
							marqueeView2.setText(message2);
							marqueeView2.setBackgroundColor(Color.argb(170, 255, 255, 255));
							marqueeView2.setClickable(true);
							marqueeView2.setOnClickListener(message2TextViewListener);
						}
						else
						{
							marqueeView2.setVisibility(View.GONE);
						}
					}
					catch (Exception e)
					{
					}
				}
			};

			// The notice, popup and banner tasks are started back to back and run concurrently.
			// Each applies only its own results in its own onPostExecute, so their completion
			// order does not matter.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			//最新のポップアップを表示する
			getPopup();

			//Pro会員でない時だけバナーを表示する
			if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0"))
			{
				getButtonLink();
			}

			//Firebase EventLogging
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	View.OnClickListener messageTextViewListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// A tap does nothing while url is empty. Otherwise it logs a SELECT_CONTENT event with
			// item id "Message" and then opens the URL with ACTION_VIEW in a new task.
			if (url == null || url.length() == 0)
			{
			}
			else
			{
				//Firebase EventLogging
				FirebaseAnalytics mFirebaseAnalytics;
				// Obtain the FirebaseAnalytics instance.
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}
		}
	};

	View.OnClickListener message2TextViewListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// This mirrors messageTextViewListener for the second notice, reading url2 and logging
			// item id "Message2".
			if (url2 == null || url2.length() == 0)
			{
			}
			else
			{
				//Firebase EventLogging
				FirebaseAnalytics mFirebaseAnalytics;
				// Obtain the FirebaseAnalytics instance.
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message2");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// The ad view belongs to the activity layout, not to this fragment's view. For Pro
			// members it is hidden. For others, the old view is removed and a new AdView with the
			// same id is appended to the same parent and loaded, so later findViewById calls find
			// the fresh one.
			AdView adView = (AdView) getActivity().findViewById(R.id.adView);

			if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("1") && adView != null)
			{
				adView.setVisibility(View.GONE);
			}
			else if (adView != null)
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				ViewGroup vg = (ViewGroup) adView.getParent();
				vg.removeView(adView);
				adView = new AdView(getActivity());
				adView.setId(R.id.adView);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(((TemplateActivity) getActivity()).getAdSize());
				vg.addView(adView);
				adView.loadAd(adRequest);
			}

			// With fine-location permission granted, the settings check and updates start right
			// away. Otherwise the user sees either the rationale dialog or the system permission
			// prompt, whose answer arrives in onRequestPermissionsResult.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				startLocationUpdates();
			}
			else
			{
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
				{
					showRationaleDialog();
				}
				else
				{
					//request fine location permission
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_LOCATION_REQUEST_CODE);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPause()
	{
		// On pause the banner is rebuilt for the next screen, using the same remove-and-replace
		// steps as onResume, but this time possibly as a collapsible banner.
		AdView adView = (AdView) getActivity().findViewById(R.id.adView);

		if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("1") && adView != null)
		{
			adView.setVisibility(View.GONE);
		}
		else if (adView != null)
		{
			// Today's date is formatted as a yyyyMMdd string. The firstBootDate preference is read
			// with today as its default, so a device with no stored value counts as still being on
			// its first day and never gets a collapsible banner.
			String firstBootDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

			SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			Bundle extras = new Bundle();

			if (((GoshuinApplication) getActivity().getApplication()).showCollapsibleBanner)
			{
				// A banner is collapsible only when three conditions hold: the application flag is
				// on, today is not the first-boot day, and the counter is below
				// maxCollapsibleBanner. For example, with a maximum of 3 and a counter of 2 this
				// pause is collapsible, and after the increment to 3 later pauses get a normal
				// banner.
				if (!pref.getString("firstBootDate", firstBootDate).equals(firstBootDate))
				{
					if (((GoshuinApplication) getActivity().getApplication()).collapsibleBannerCount < ((GoshuinApplication) getActivity().getApplication()).maxCollapsibleBanner)
					{
						//初回起動日でなく上限回数未満なら折りたたみバナーにする
						extras.putString("collapsible", "bottom");
					}
				}
			}

			//回数をカウントする
			((GoshuinApplication) getActivity().getApplication()).collapsibleBannerCount++;
			// The counter above rises on every pause for non-Pro users, whether or not this banner
			// was collapsible. The extras reach the ad request as AdMobAdapter network extras, and
			// an empty bundle gives an ordinary banner.
			AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			ViewGroup vg = (ViewGroup) adView.getParent();
			vg.removeView(adView);
			adView = new AdView(getActivity());
			adView.setId(R.id.adView);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(((TemplateActivity) getActivity()).getAdSize());
			vg.addView(adView);
			adView.loadAd(adRequest);
		}

		// Updates are removed and the client disconnected only while it is connected. onStart
		// reconnects when the screen returns.
		if (mGoogleApiClient.isConnected())
		{
			stopLocationUpdates();
			mGoogleApiClient.disconnect();
		}

		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		try
		{
			// Clears the action bar title so that only the background drawable set in onStart
			// shows on this screen.
			getActivity().getActionBar().setTitle("");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This request code is matched in onRequestPermissionsResult. REQUEST_CHECK_SETTINGS shares
	 * its value but comes back through onActivityResult instead.
	 */
	private static final int MY_LOCATION_REQUEST_CODE = 1;

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_LOCATION_REQUEST_CODE:
			{
				// A single permission is requested, so only the first result is checked. An empty
				// result array is treated as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					//パーミッションが許可された場合
					startLocationUpdates();
				}
				else
				{
					// A denial that still allows a rationale shows the explanation dialog again.
					// Without a rationale the denial is permanent, so location is switched off and
					// the user is pointed to the device settings instead.
					if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
					{
						showRationaleDialog();
					}
					else
					{
						//disable the functionality
						mRequestingLocationUpdates = false;
						Toast.makeText(getActivity(), "このアプリの機能を有効にするには端末の設定画面からアプリの位置情報パーミッションを有効にして下さい。", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	private void showRationaleDialog()
	{
		// The dialog cannot be dismissed without a choice. 許可する asks for the permission again, and
		// しない shows a toast and clears mRequestingLocationUpdates, the same as a permanent denial.
		new AlertDialog.Builder(getActivity())
				.setPositiveButton("許可する", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_LOCATION_REQUEST_CODE);
					}
				}).setNegativeButton("しない", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				Toast.makeText(getActivity(), "位置情報パーミッションが許可されませんでした。", Toast.LENGTH_SHORT).show();
				mRequestingLocationUpdates = false;
			}
		}).setCancelable(false).setMessage("このアプリは位置情報の利用を許可する必要があります。").show();
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		try
		{
			// The cached last location is fetched only when none is stored yet and permission is
			// held. A non-null result is copied into lastLatitude and lastLongitude through
			// updateLocationUI. The listener is tied to the activity, so it is dropped if the
			// activity stops first.
			if (mCurrentLocation == null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				mFusedLocationClient.getLastLocation().addOnCompleteListener(getActivity(), new OnCompleteListener<Location>()
				{
					@Override
					public void onComplete(Task<Location> task)
					{
						if (task.isSuccessful() && task.getResult() != null)
						{
							mCurrentLocation = task.getResult();
							updateLocationUI();
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The connection callbacks for suspension and failure do nothing, so the stored coordinates
	 * simply keep their last values.
	 */
	@Override
	public void onConnectionSuspended(int i)
	{

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{

	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Each fused update overwrites both coordinates. This is the ongoing source of position
		// for searchNearListener and for the direct keyword search.
		lastLatitude = location.getLatitude();
		lastLongitude = location.getLongitude();
	}

	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	protected LocationSettingsRequest mLocationSettingsRequest;
	/**
	 * Passed to startResolutionForResult. The user's answer to the location-settings dialog is
	 * matched on this value in onActivityResult.
	 */
	protected static final int REQUEST_CHECK_SETTINGS = 1;
	private Location mCurrentLocation;
	private FusedLocationProviderClient mFusedLocationClient;
	/**
	 * Set to true once the fused client has been created in onCreate, and set back to false when
	 * the user refuses the location permission.
	 */
	private boolean mRequestingLocationUpdates;

	//GoogleApiClientインスタンス取得
	protected synchronized void buildGoogleApiClient()
	{
		// Registers this fragment for connection callbacks and adds LocationServices.API.
		// createLocationRequest must run afterwards so that mLocationRequest exists before any
		// settings check or update request uses it.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		createLocationRequest();
	}

	//ロケーションリクエストインスタンス取得
	private void createLocationRequest()
	{
		// A single request object is shared by the settings check, the update subscription and
		// buildLocationSettingsRequest, so changes to its interval or priority apply to all three.
		mLocationRequest = new LocationRequest();
		// Sets the desired interval for active location updates. This interval is inexact. You may not receive updates at all if no location sources are available, or you may
		// receive them slower than requested. You may also receive updates faster than requested if other applications are requesting location at a faster interval.
		mLocationRequest.setInterval(10000);
		// Sets the fastest rate for active location updates. This interval is exact, and your application will never receive updates faster than this value.
		// ロケーションリクエスト指示のインターバル
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	//位置情報設定リクエストを作成
	protected void buildLocationSettingsRequest()
	{
		// Wraps mLocationRequest into mLocationSettingsRequest, so createLocationRequest must have
		// run first or the builder receives null.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(mLocationRequest);
		mLocationSettingsRequest = builder.build();
	}

	//端末の位置情報設定状態を調べる
	public static boolean isLocationEnabled(Context context)
	{
		int locationMode = 0;

		try
		{
			// If the LOCATION_MODE setting is missing, the exception is printed and locationMode
			// stays 0. That equals LOCATION_MODE_OFF, so the method then reports location as
			// disabled.
			locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}

		return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	}

	private void startLocationUpdates()
	{
		// Checks the device settings against mLocationRequest asynchronously. On SUCCESS it
		// subscribes this fragment for updates, rechecking the permission first because
		// requestLocationUpdates requires it. On RESOLUTION_REQUIRED it shows the system dialog,
		// whose answer returns as REQUEST_CHECK_SETTINGS, and any other status code is ignored.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
				mGoogleApiClient,
				builder.build()
		);
		result.setResultCallback(new ResultCallback<LocationSettingsResult>()
		{
			@Override
			public void onResult(LocationSettingsResult locationSettingsResult)
			{
				final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();

				switch (status.getStatusCode())
				{
					case LocationSettingsStatusCodes.SUCCESS:
						try
						{
							if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
							{
								LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, TopFragment.this);
							}
						}
						catch (Exception ex)
						{
						}

						break;

					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						try
						{
							// リクエストの結果ダイアログを表示して位置情報の設定状態を訪ねる
							status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
						}
						catch (IntentSender.SendIntentException e)
						{
						}

						break;
				}
			}
		});
	}

	private void updateLocationUI()
	{
		// With a stored location, its coordinates are copied into the fields used by the searches.
		// Without one, the settings check and update subscription are started so that
		// onLocationChanged can fill the fields later.
		if (mCurrentLocation != null)
		{
			lastLatitude = mCurrentLocation.getLatitude();
			lastLongitude = mCurrentLocation.getLongitude();
		}
		else
		{
			startLocationUpdates();
		}
	}

	// プロバイダを停止します。
	protected void stopLocationUpdates()
	{
		// The listener passed here must be the same instance given to requestLocationUpdates,
		// which is this fragment, or the subscription stays active.
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	}

	@Override
	public void onResult(LocationSettingsResult locationSettingsResult)
	{
		// This is the class-level settings callback. SUCCESS calls startLocationUpdates, which
		// runs a fresh settings check before subscribing, and RESOLUTION_REQUIRED opens the same
		// resolution dialog.
		final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();

		switch (status.getStatusCode())
		{
			case LocationSettingsStatusCodes.SUCCESS:
				startLocationUpdates();
				break;
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				try
				{
					// リクエストの結果ダイアログを表示して位置情報の設定状態を訪ねる
					status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
				}
				catch (IntentSender.SendIntentException e)
				{
				}

				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings dialog, RESULT_OK subscribes directly without checking settings
		// again. RESULT_CANCELED does nothing, so location updates stay off and the stored
		// coordinates keep their last values.
		switch (requestCode)
		{
			case REQUEST_CHECK_SETTINGS:
				switch (resultCode)
				{
					case Activity.RESULT_OK:
					{
						// 位置情報サービスが許可された場合
						try
						{
							if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
							{
								LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
							}
						}
						catch (Exception ex)
						{
						}

						break;
					}
					case Activity.RESULT_CANCELED:
						break;
				}
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Clearing first removes items already added to this menu, so only menu_top's items appear
		// while this fragment is shown.
		menu.clear();

		inflater.inflate(R.menu.menu_top, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The add item uses the same login gate as the other protected features. A logged-in user
		// picks shrine or temple, which is passed to JbEditFragment as jbKind "1" or "2", the same
		// codes the search listeners use.
		if (item.getItemId() == R.id.menu_add)
		{
			SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			String email = prefs.getString(getText(R.string.email).toString(), "");
			String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

			if (email.length() == 0 || hashedPassword.length() == 0)
			{
				//ログイン情報が無い場合
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
				alertDlg.setTitle("編集");
				alertDlg.setMessage("神社・お寺情報を編集するには、基本情報設定が必要です。\n" +
						"設定済みの方は「ログイン画面」からログインをお願いします。未設定の方は「基本情報設定」から設定をお願いします。");
				alertDlg.setPositiveButton(
						"ログイン画面",
						new NoLoginListener());
				alertDlg.setNeutralButton(
						"基本情報設定",
						new NoLoginListener());
				alertDlg.setNegativeButton(
						"キャンセル",
						null);
				alertDlg.create().show();
			}
			else
			{
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
				alertDlg.setTitle("神社・お寺情報の新規追加");
				alertDlg.setMessage("神社・お寺情報を追加できます。御朱印帳に登録されていない神社やお寺の情報を入力ください。" +
								"ただし、間違った情報を入れてしまいますと、多くのユーザーが混乱してしまいますので、正しい情報のみを入力ください。\n" +
								"なお、お寄せ頂きました情報が正確ではなかった場合、当会にて精査させて頂き、編集・削除させていただくこともございます。\n" +
						"また、お寄せいただいた情報が公開されるまで時間がかかる場合があります。");
				alertDlg.setPositiveButton(
						"神社新規追加",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								Bundle args = new Bundle();
								args.putString("jbKind", "1");
								JbEditFragment fragment = new JbEditFragment();
								fragment.setArguments(args);
								ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
								//バックスタックに追加
								ft.addToBackStack(null);
								// フラグメント切り替え
								ft.commit();
							}
						});
				alertDlg.setNeutralButton(
						"お寺新規追加",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								Bundle args = new Bundle();
								args.putString("jbKind", "2");
								JbEditFragment fragment = new JbEditFragment();
								fragment.setArguments(args);
								ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
								//バックスタックに追加
								ft.addToBackStack(null);
								// フラグメント切り替え
								ft.commit();
							}
						});
				alertDlg.setNegativeButton(
						"キャンセル",
						null);
				alertDlg.create().show();
			}

			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	void getPopup()
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			String result;

			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// Downloads the popup page with a ClientName request header. Any failure
					// leaves result null, and onPostExecute then returns without showing anything.
					URL url = new URL("https://www.shrine-app.example/popup/goshuinAndroid.html");
					HttpURLConnection connection;
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestProperty("ClientName", "myojiAndroid");

					InputStream in = connection.getInputStream();
					InputStreamReader inReader = new InputStreamReader(in);

					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1024];
					int len;

					while ((len = inReader.read(buf)) >= 0)
					{
						builder.append(buf, 0, len);
					}

					result = builder.toString();
				}
				catch (Exception e)
				{
					//例外処理
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void params)
			{
				boolean execute = false;

				try
				{
					if (!isAdded())
					{
						return;
					}

					// An empty or failed download skips parsing entirely and leaves the stored
					// lastPopupId unchanged.
					if (result == null || result.length() == 0)
					{
						return;
					}

					SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

					Document document = Jsoup.parse(result);
					Elements elements = document.select("div");

					if (elements.size() != 0)
					{
						for (Element element : elements)
						{
							if (element.id().equals("popupId"))
							{
								popupId = element.text();

								//最新のIDになった場合
								if (!prefs.getString("lastPopupId", "").equals(popupId))
								{
									execute = true;

									SharedPreferences.Editor editor = prefs.edit();
									//最新のIDを保存する
									editor.putString("lastPopupId", popupId);
									editor.commit();
								}
							}
							else
							if (element.id().equals("popupImageUrl"))
							{
								popupImageUrl = element.text();
							}
							else
							if (element.id().equals("popupLinkUrl"))
							{
								popupLinkUrl = element.text();
							}
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				// execute is set only inside the parsing loop. The image and link fields are read
				// after the loop ends, so the order of the divs in the page does not matter.
				if (execute)
				{
					try
					{
						// The popup is inflated into the activity's topFrameLayout, not this
						// fragment's view, and fades in over 300 ms. The close button removes it
						// from that same layout.
						FrameLayout topFrameLayout = (FrameLayout) getActivity().findViewById(R.id.topFrameLayout);
						LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final FrameLayout popup = (FrameLayout) layoutInflater.inflate(R.layout.popup, null);
						topFrameLayout.addView(popup);
						ImageButton imageButton = (ImageButton) popup.findViewById(R.id.popupImageButton);
						// The image is fetched asynchronously, and the button is made visible only
						// when getImageAsync receives a result.
						getImageAsync(popupImageUrl, imageButton);
						AlphaAnimation anime = new AlphaAnimation(0, 1);
						anime.setDuration(300);
						popup.startAnimation(anime);
						topFrameLayout.invalidate();

						ImageButton closeButton = (ImageButton) popup.findViewById(R.id.popupCloseImageButton);
						final FrameLayout frameLayout = topFrameLayout;
						closeButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								frameLayout.removeView(popup);
							}
						});
						imageButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// With no link URL the image still shows but a tap does nothing.
								// Otherwise the link opens with ACTION_VIEW.
								if (popupLinkUrl == null || popupLinkUrl.length() == 0)
								{
								}
								else
								{
									Uri uri = Uri.parse(popupLinkUrl);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void getImageAsync(final String imageUrl, final ImageButton imageButton)
	{
		AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>()
		{
			String result;

			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected Bitmap doInBackground(String... strings)
			{
				try
				{
					// Downloads and decodes the image on a pool thread. Any failure, including a
					// malformed URL or an undecodable stream, returns null.
					URL url = new URL(imageUrl);
					Bitmap bmp = BitmapFactory.decodeStream(url.openStream());

					return bmp;
				}
				catch (Exception e)
				{
					//例外処理
				}

				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				try
				{
					// The result is skipped if the fragment has been detached. Otherwise the
					// bitmap is set and the button shown, and a null bitmap leaves the button
					// visible with its image cleared.
					if (!isAdded())
					{
						return;
					}

					try
					{
						imageButton.setImageBitmap(result);
						imageButton.setVisibility(View.VISIBLE);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void confirmMarketMyojiAndroid()
	{
		// Each confirm dialog below follows the same pattern: yes opens a store or landing page
		// with ACTION_VIEW, and no simply closes the dialog. A market: URI needs an installed
		// store app to handle it, while the https ones open in a browser.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.myoji_android_not_installed);
		alertDialog.setMessage(R.string.myoji_android_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiAndroid");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.create().show();
	}

	private void confirmMarketMnkNews()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.mnk_news_not_installed);
		alertDialog.setMessage(R.string.mnk_news_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("market://details?id=net.mnk_news.mnkNews");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.create().show();
	}

	private void confirmMarketMyojiKamon()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.myoji_kamon_not_installed);
		alertDialog.setMessage(R.string.myoji_kamon_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiKamon");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.create().show();
	}

	private void confirmMarketMyojiFamilyTreeNippon()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.myoji_familytree_nippon_not_installed);
		alertDialog.setMessage(R.string.myoji_familytree_nippon_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("https://www.shrine-app.example/landingpage/FamilyTreeNippon/");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.create().show();
	}

	private void confirmMarketMyojiSengoku()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.myoji_sengoku_not_installed);
		alertDialog.setMessage(R.string.myoji_sengoku_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("https://www.shrine-app.example/landingpage/Sengoku1/");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.create().show();
	}

	private void confirmMarketMyojiSengoku3()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.myoji_sengoku3_not_installed);
		alertDialog.setMessage(R.string.myoji_sengoku3_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// This prompt and confirmMarketOshiro open an https store page rather than
						// a market: URI, so any browser can handle them.
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=net.myoji_yurai.myojiSengoku3");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.create().show();
	}

	private void confirmMarketOshiro()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.oshiro_not_installed);
		alertDialog.setMessage(R.string.oshiro_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=net.oshiro_iine.oshiro");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.create().show();
	}

	private void confirmMarketMyojiFamilyTree()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.myoji_family_tree_not_installed);
		alertDialog.setMessage(R.string.myoji_family_tree_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiFamilyTree");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.create().show();
	}

	private void confirmMarketOtera()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(R.string.otera_not_installed);
		alertDialog.setMessage(R.string.otera_confirm_goto_market);
		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("market://details?id=net.valmetro.otera");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.create().show();
	}

	//バナー広告
	void getButtonLink()
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			String bannerTop1_1image, bannerTop1_2image, bannerTop1_3image, bannerTop2_1image, bannerTop2_2image, bannerTop2_3image;
			String bannerTop1_1url, bannerTop1_2url, bannerTop1_3url, bannerTop2_1url, bannerTop2_2url, bannerTop2_3url;
			String bannerTop1_1analytics, bannerTop1_2analytics, bannerTop1_3analytics, bannerTop2_1analytics, bannerTop2_2analytics, bannerTop2_3analytics;
			String result;

			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// Downloads the banner page with the ClientName header and reads up to three
					// image, url and analytics triples for each of two slots. A field whose div is
					// missing stays null.
					URL url = new URL("https://www.shrine-app.example/android/goshuin/bannerLink.html");
					HttpURLConnection connection;
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestProperty("ClientName", "myojiAndroid");

					InputStream in = connection.getInputStream();
					InputStreamReader inReader = new InputStreamReader(in);

					StringBuilder builder = new StringBuilder();
					char[] buf = new char[1024];
					int len;

					while ((len = inReader.read(buf)) >= 0)
					{
						builder.append(buf, 0, len);
					}

					result = builder.toString();
					Document document = Jsoup.parse(result);
					Elements elements = document.select("div");

					if (elements.size() != 0)
					{
						for (Element element : elements)
						{
							if (element.id().equals("bannerTop1_1image"))
							{
								bannerTop1_1image = element.text();
							}
							else if (element.id().equals("bannerTop1_1analytics"))
							{
								bannerTop1_1analytics = element.text();
							}
							else if (element.id().equals("bannerTop1_1url"))
							{
								bannerTop1_1url = element.text();
							}
							else if (element.id().equals("bannerTop1_2image"))
							{
								bannerTop1_2image = element.text();
							}
							else if (element.id().equals("bannerTop1_2analytics"))
							{
								bannerTop1_2analytics = element.text();
							}
							else if (element.id().equals("bannerTop1_2url"))
							{
								bannerTop1_2url = element.text();
							}
							else if (element.id().equals("bannerTop1_3image"))
							{
								bannerTop1_3image = element.text();
							}
							else if (element.id().equals("bannerTop1_3analytics"))
							{
								bannerTop1_3analytics = element.text();
							}
							else if (element.id().equals("bannerTop1_3url"))
							{
								bannerTop1_3url = element.text();
							}
							else if (element.id().equals("bannerTop2_1image"))
							{
								bannerTop2_1image = element.text();
							}
							else if (element.id().equals("bannerTop2_1analytics"))
							{
								bannerTop2_1analytics = element.text();
							}
							else if (element.id().equals("bannerTop2_1url"))
							{
								bannerTop2_1url = element.text();
							}
							else if (element.id().equals("bannerTop2_2image"))
							{
								bannerTop2_2image = element.text();
							}
							else if (element.id().equals("bannerTop2_2analytics"))
							{
								bannerTop2_2analytics = element.text();
							}
							else if (element.id().equals("bannerTop2_2url"))
							{
								bannerTop2_2url = element.text();
							}
							else if (element.id().equals("bannerTop2_3image"))
							{
								bannerTop2_3image = element.text();
							}
							else if (element.id().equals("bannerTop2_3analytics"))
							{
								bannerTop2_3analytics = element.text();
							}
							else if (element.id().equals("bannerTop2_3url"))
							{
								bannerTop2_3url = element.text();
							}
						}
					}
				}
				catch (Exception e)
				{
					//例外処理
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void params)
			{
				try
				{
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();

					// A candidate enters the list only when its image URL is non-empty. Its url
					// and analytics may still be null, and both are checked again when used.
					if (bannerTop1_1image != null && bannerTop1_1image.length() != 0)
					{
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", bannerTop1_1image);
						map.put("url", bannerTop1_1url);
						map.put("analytics", bannerTop1_1analytics);
						list.add(map);
					}

					if (bannerTop1_2image != null && bannerTop1_2image.length() != 0)
					{
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", bannerTop1_2image);
						map.put("url", bannerTop1_2url);
						map.put("analytics", bannerTop1_2analytics);
						list.add(map);
					}

					if (bannerTop1_3image != null && bannerTop1_3image.length() != 0)
					{
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", bannerTop1_3image);
						map.put("url", bannerTop1_3url);
						map.put("analytics", bannerTop1_3analytics);
						list.add(map);
					}

					if (!list.isEmpty())
					{
						// Math.random() lies in [0, 1), so after scaling and truncation the index
						// ranges from 0 to size minus 1. For example, with three candidates a draw
						// of 0.7 gives 2.1, truncated to 2.
						rand = (int) (Math.random() * list.size());

						// The button is made visible before its image loads, so a slow or failed
						// load leaves a visible, empty button.
						ImageButton button = (ImageButton) getView().findViewById(R.id.bannerButton);
						button.setVisibility(View.VISIBLE);

						if (list.get(rand).get("image") != null && list.get(rand).get("image").length() != 0)
						{
							// Images ending in .gif go through Glide, which can display the
							// animation. All other formats are decoded as a single bitmap by
							// getImageAsyncBanner.
							if (list.get(rand).get("image").endsWith(".gif"))
							{
								Glide.with(getActivity()).load(list.get(rand).get("image")).into(button);
							}
							else
							{
								getImageAsyncBanner(list.get(rand).get("image"), button);
							}
						}

						// A click handler is attached only when the chosen entry has a URL, so a
						// banner without one is shown but does nothing when tapped.
						if (list.get(rand).get("url") != null && list.get(rand).get("url").length() != 0)
						{
							button.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// The analytics id is logged only when present, under category
									// "bannerTop", which both banner slots share.
									if (list.get(rand).get("analytics") != null && list.get(rand).get("analytics").length() != 0)
									{
										//Firebase EventLogging
										FirebaseAnalytics mFirebaseAnalytics;
										// Obtain the FirebaseAnalytics instance.
										mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
										Bundle bundle = new Bundle();
										bundle.putString(FirebaseAnalytics.Param.ITEM_ID, list.get(rand).get("analytics"));
										bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
										bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerTop");
										mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
									}

									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(rand).get("url")));
									startActivity(i);
								}
							});
						}
					}

					// The second slot repeats the same rules with its own list and rand2, so the
					// two slots are chosen independently of each other.
					List<Map<String, String>> list2 = new ArrayList<Map<String, String>>();

					if (bannerTop2_1image != null && bannerTop2_1image.length() != 0)
					{
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", bannerTop2_1image);
						map.put("url", bannerTop2_1url);
						map.put("analytics", bannerTop2_1analytics);
						list2.add(map);
					}

					if (bannerTop2_2image != null && bannerTop2_2image.length() != 0)
					{
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", bannerTop2_2image);
						map.put("url", bannerTop2_2url);
						map.put("analytics", bannerTop2_2analytics);
						list2.add(map);
					}

					if (bannerTop2_3image != null && bannerTop2_3image.length() != 0)
					{
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", bannerTop2_3image);
						map.put("url", bannerTop2_3url);
						map.put("analytics", bannerTop2_3analytics);
						list2.add(map);
					}

					if (!list2.isEmpty())
					{
						rand2 = (int) (Math.random() * list2.size());

						ImageButton button = (ImageButton) getView().findViewById(R.id.banner2Button);
						button.setVisibility(View.VISIBLE);

						if (list2.get(rand2).get("image") != null && list2.get(rand2).get("image").length() != 0)
						{
							if (list2.get(rand2).get("image").endsWith(".gif"))
							{
								Glide.with(getActivity()).load(list2.get(rand2).get("image")).into(button);
							}
							else
							{
								getImageAsyncBanner(list2.get(rand2).get("image"), button);
							}
						}

						if (list2.get(rand2).get("url") != null && list2.get(rand2).get("url").length() != 0)
						{
							button.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if (list2.get(rand2).get("analytics") != null && list2.get(rand2).get("analytics").length() != 0)
									{
										//Firebase EventLogging
										FirebaseAnalytics mFirebaseAnalytics;
										// Obtain the FirebaseAnalytics instance.
										mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
										Bundle bundle = new Bundle();
										bundle.putString(FirebaseAnalytics.Param.ITEM_ID, list2.get(rand2).get("analytics"));
										bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
										bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerTop");
										mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
									}

									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(list2.get(rand2).get("url")));
									startActivity(i);
								}
							});
						}
					}
				}
				catch (Exception ex)
				{
					// Any exception while applying the banners is printed, and the steps after it
					// in this method are skipped, including the second slot if the first one
					// failed.
					ex.printStackTrace();
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void getImageAsyncBanner(final String imageUrl, final ImageButton imageButton)
	{
		AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>()
		{
			String result;

			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected Bitmap doInBackground(String... strings)
			{
				try
				{
					// Performs the same download and decode as getImageAsync, returning null on
					// any failure.
					URL url = new URL(imageUrl);
					Bitmap bmp = BitmapFactory.decodeStream(url.openStream());

					return bmp;
				}
				catch (Exception e)
				{
					//例外処理
				}

				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				try
				{
					try
					{
						// Unlike getImageAsync, this sets the bitmap without first checking
						// isAdded. A null bitmap clears the image, but the button is still made
						// visible.
						imageButton.setImageBitmap(result);
						imageButton.setVisibility(View.VISIBLE);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
