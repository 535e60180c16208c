/*
 * Loads, edits and submits one saved search condition. The raw HashMap savedSearch is the shared
 * state. onCreate takes it from the fragment arguments and onCreateView fills the form from it.
 * The map button, reset button, area dialog, old-province dialog and user-status dialog each write
 * their choices back into the map. UpdateListener posts the map and the text fields to the server
 * as a multipart form. When the view is created, a background thread fetches the category list,
 * and the Handler parses it on its looper thread and fills the spinner. A searchId of 0 marks a
 * new entry, which changes the menu, the posted fields and the back-press check.
 */
package net.valmetro.goshuin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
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
 * Implements Runnable so that run() can be the body of the worker thread that onCreateView starts
 * for the category download.
 */
public class SearchEditFragment extends Fragment implements Runnable {
	/**
	 * Argument key for the integer id of the search being edited. onSaveInstanceState writes
	 * searchId under the same string.
	 */
	private static final String ARG_PARAM1 = "searchId";
	/**
	 * Argument key for the HashMap of stored conditions. onSaveInstanceState writes the map back
	 * under the same string.
	 */
	private static final String ARG_PARAM2 = "savedSearch";
	/**
	 * Request code passed with the LocationSelectActivity intent and matched again in
	 * onActivityResult. Any other code falls to the default branch and is ignored.
	 */
	private static final int REQUEST_MAP = 100;
	/**
	 * Set to null in onDetach so the fragment keeps no listener reference after it leaves its
	 * activity.
	 */
	private OnFragmentInteractionListener mListener;
	/**
	 * 0 means a new, unsaved condition. In that case no searchId form part is posted, the insert
	 * menu is inflated, and onBackPressed may skip its confirmation dialog.
	 */
	private int searchId;
	/**
	 * The values may be Strings or boxed numbers: the reset button stores Integers and the map
	 * result stores Doubles. Reads therefore usually go through toString() before parsing. Flag
	 * entries such as visitedFlg are compared with equals("1") on the raw object, so they only
	 * count as set when stored as the String "1".
	 */
	private HashMap savedSearch;
	/**
	 * Shared by the category load in onCreateView and by each save or delete task. Whichever path
	 * finishes dismisses the dialog the field holds at that moment.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Raw response body from doGet, or null if the request failed. It is written on the worker
	 * thread before the message is sent, and the Handler only reads it after receiving that
	 * message.
	 */
	String str;
	/**
	 * Built by parseJSON. Index 0 is an empty placeholder map, so spinner position n and
	 * categoryList index n refer to the same category.
	 */
	List<Map<String, Object>> categoryList;
	/**
	 * Spinner labels kept parallel to categoryList. Index 0 holds the "not specified" label that
	 * pairs with the empty placeholder map.
	 */
	private String[] categoryStrings;
	/**
	 * Static, so it holds the visibility most recently reported to setUserVisibleHint by any
	 * instance of this class.
	 */
	static boolean isVisible;
	/**
	 * "1" when the pending request is a delete, "0" for a save. It is posted as flgDel and also
	 * picks the verb in the result message.
	 */
	String delFlg;
	/**
	 * "1" while the jinja toggle is on and "2" while the otera toggle is on. It is sent unchanged
	 * as the jbKind form field.
	 */
	String jbKind;
	/**
	 * The defaults describe a new search: id 0, a save rather than a delete, the jinja kind, and
	 * an empty map so that the restore block in onCreateView is skipped.
	 */
	public SearchEditFragment() {
		searchId = 0;
		savedSearch = new HashMap();
		delFlg = "0";
		jbKind = "1";
	}
	/**
	 * Index 0 is a prompt, indexes 1 to 47 match the two-digit prefecture codes stored in
	 * savedSearch, and index 48 is "other". For example, Integer.parseInt("13") selects index 13,
	 * which is 東京都.
	 */
	private String[] prefectureStrings = new String[] {
	"都道府県を選択してください",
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
	"その他"
	};

	/**
	 * 70 old province names. Index i belongs to the old-province dialog's checkBox(i+1) and to
	 * checkBoxList.get(i). The stored oldCountry value is a comma-joined string of these names,
	 * such as "大和,伊勢".
	 */
	String[] oldCountry = new String[] {	
		"山城",
		"大和",
		"河内",
		"和泉",
		"摂津",
		"伊賀",
		"伊勢",
		"志摩",
		"尾張",
		"三河",
		"遠江",
		"駿河",
		"伊豆",
		"甲斐",
		"相模",
		"武蔵",
		"安房",
		"上総",
		"下総",
		"常陸",
		"近江",
		"美濃",
		"飛騨",
		"信濃",
		"上野",
		"下野",
		"陸奥",
		"出羽",
		"若狭",
		"越前",
		"加賀",
		"能登",
		"越中",
		"越後",
		"佐渡",
		"丹波",
		"丹後",
		"但馬",
		"因幡",
		"伯耆",
		"出雲",
		"石見",
		"隠岐",
		"播磨",
		"美作",
		"備前",
		"備中",
		"備後",
		"安芸",
		"周防",
		"長門",
		"紀伊",
		"淡路",
		"阿波",
		"讃岐",
		"伊予",
		"土佐",
		"筑前",
		"豊前",
		"筑後",
		"豊後",
		"肥前",
		"肥後",
		"日向",
		"大隅",
		"薩摩",
		"壱岐",
		"対馬",
		"琉球",
		"蝦夷"
	};
	/**
	 * Reads each argument only when its key is present, so a missing key keeps the constructor
	 * default. The savedSearch argument must be a HashMap, or the cast fails.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			if (getArguments().containsKey(ARG_PARAM1)) {
				searchId = getArguments().getInt(ARG_PARAM1);
			}
			if (getArguments().containsKey(ARG_PARAM2)) {
				savedSearch = (HashMap)getArguments().get(ARG_PARAM2);
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// 非表示時等に変数状態を保持
		outState.putInt("searchId", searchId);
		// savedSearch can go into the Bundle because HashMap is Serializable. The keys match
		// ARG_PARAM1 and ARG_PARAM2.
		outState.putSerializable("savedSearch", savedSearch);
		super.onSaveInstanceState(outState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this call the framework never calls onCreateOptionsMenu, and the save and delete
		// items would not appear.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.search_edit, container,
				false);
		// Both toggles are final locals so that each one's listener can change the other.
		final ToggleButton jinjaToggleButton = (ToggleButton)view.findViewById(R.id.jinjaToggleButton);
		final ToggleButton oteraToggleButton = (ToggleButton)view.findViewById(R.id.oteraToggleButton);
		// Keeps the two toggles mutually exclusive. Turning jinja on forces otera off, whose own
		// listener then sets jinja to a value it already has, so no further change event fires.
		// Turning jinja off by tapping it turns otera on, and the otera listener then sets jbKind
		// to "2".
		jinjaToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				oteraToggleButton.setChecked(!isChecked);
				if (isChecked) {
					jbKind = "1";
				}
			}
		});
		// Mirror of the jinja listener. Turning otera on records "2" in jbKind and forces jinja
		// off.
		oteraToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				jinjaToggleButton.setChecked(!isChecked);
				if (isChecked) {
					jbKind = "2";
				}
			}
		});

		// The restore runs only for a non-empty map, so a fresh fragment keeps the empty form and
		// the toggle default from the layout.
		if (savedSearch != null && !savedSearch.isEmpty()) {
			if (savedSearch.get("jbKind") != null) {
				// Any stored value other than "1" is shown as the otera toggle. jbKind itself
				// keeps the raw stored value until a toggle changes it.
				jbKind = savedSearch.get("jbKind").toString();
				if (jbKind.equals("1")) {
					jinjaToggleButton.setChecked(true);
					oteraToggleButton.setChecked(false);
				} else {
					oteraToggleButton.setChecked(true);
					jinjaToggleButton.setChecked(false);
				}
			}
			if (savedSearch.get("name") != null) {
				((EditText)view.findViewById(R.id.nameEditText)).setText(savedSearch.get("name").toString());
			}
			// Coordinates are shown only for a non-zero latitude. Zero is what the reset button
			// stores, so a reset search shows an empty label. For example, latitude 35.681236 is
			// shown as "35.6812".
			String mapText = "";
			if (savedSearch.get("latitude") != null && Double.parseDouble(savedSearch.get("latitude").toString()) != 0) {
				mapText += " 緯度：" + String.format("%.4f", Double.parseDouble(savedSearch.get("latitude").toString()));
				// The longitude is read whenever the latitude is non-zero, so both keys have to be
				// stored together.
				mapText += " 経度：" + String.format("%.4f", Double.parseDouble(savedSearch.get("longitude").toString()));
			}
			if (savedSearch.get("zoom") != null) {
				 Integer.parseInt(savedSearch.get("zoom").toString());
			}
			((TextView)view.findViewById(R.id.mapTextView)).setText(mapText);
			// A distance of 0 is left out of the field. The save path stores "0" when no usable
			// radius was entered, so that value round-trips as "no radius".
			if (savedSearch.get("distance") != null && Integer.parseInt(savedSearch.get("distance").toString()) != 0) {
				((EditText)view.findViewById(R.id.distanceEditText)).setText(savedSearch.get("distance").toString());
			}
			// Normalises a missing or empty prefecture to "00", which this class treats as "all
			// prefectures". The checks that follow and the prefecture dialog rely on this.
			if (savedSearch.get("prefecture") == null || savedSearch.get("prefecture").toString().length() == 0) {
				savedSearch.put("prefecture", "00");
			}
			final TextView areaTextView = (TextView)view.findViewById(R.id.areaTextView);
			// A specific prefecture list takes priority in the label. The old-province text is
			// shown only when the prefecture is "00". The two dialogs clear each other's key, so
			// at most one of the two is normally active.
			if (savedSearch.get("prefecture") != null && !savedSearch.get("prefecture").equals("00")) {
				StringBuilder areaBuilder = new StringBuilder();
				// Each comma-separated code indexes prefectureStrings. For example, "01,13"
				// becomes "北海道,東京都," and then loses its trailing comma.
				String flgPrefecture[] = savedSearch.get("prefecture").toString().split(",");
				for (int i = 0; i < flgPrefecture.length; i++) {
					areaBuilder.append(prefectureStrings[Integer.parseInt(flgPrefecture[i])]).append(",");
				}
				// Split of a non-empty string yields at least one element, so at least one comma
				// was appended and lastIndexOf never returns -1 here.
				areaBuilder.deleteCharAt(areaBuilder.lastIndexOf(","));
				areaTextView.setText(areaBuilder.toString());
			} else if( savedSearch.get("oldCountry") != null && savedSearch.get("oldCountry").toString().length() != 0) {
				areaTextView.setText(savedSearch.get("oldCountry").toString());
			}
			// Builds the same label that the user-status dialog produces. With visitedFlg and
			// favoriteFlg set to "1" it reads "参拝済み,お気に入り"; with no flags set it shows "指定しない".
			StringBuilder userStatusBuilder = new StringBuilder();
			if (savedSearch.get("visitedFlg") != null && savedSearch.get("visitedFlg").equals("1")) {
				userStatusBuilder.append("参拝済み,");
			}
			if (savedSearch.get("planFlg") != null && savedSearch.get("planFlg").equals("1")) {
				userStatusBuilder.append("参拝予定,");
			}
			if (savedSearch.get("unVisitedFlg") != null && savedSearch.get("unVisitedFlg").equals("1")) {
				userStatusBuilder.append("未参拝,");
			}
			if (savedSearch.get("autographFlg") != null && savedSearch.get("autographFlg").equals("1")) {
				userStatusBuilder.append("御朱印済,");
			}
			if (savedSearch.get("favoriteFlg") != null && savedSearch.get("favoriteFlg").equals("1")) {
				userStatusBuilder.append("お気に入り,");
			}
			if (userStatusBuilder.length() > 0) {
				userStatusBuilder.deleteCharAt(userStatusBuilder.lastIndexOf(","));
			} else {
				userStatusBuilder.append("指定しない");
			}
			((TextView)view.findViewById(R.id.userStatusTextView)).setText(userStatusBuilder.toString());
			if (savedSearch.get("jbName") != null) {
				((EditText)view.findViewById(R.id.jbNameEditText)).setText(savedSearch.get("jbName").toString());
			}
			if (savedSearch.get("gods") != null) {
				((EditText)view.findViewById(R.id.godsEditText)).setText(savedSearch.get("gods").toString());
			}
			if (savedSearch.get("address") != null) {
				((EditText)view.findViewById(R.id.addressEditText)).setText(savedSearch.get("address").toString());
			}
			// Whenever the map is non-empty it must carry a kind entry. The value decides which
			// field receives keyword: "0" puts it in jbName, "1" in gods, "2" in address, and "5"
			// makes it the old-province filter. These lines run after the jbName, gods and address
			// restores, so the keyword overwrites whichever of those it targets.
			if (savedSearch.get("kind").equals("0")) {
				((EditText)view.findViewById(R.id.jbNameEditText)).setText(savedSearch.get("keyword").toString());
			} else if (savedSearch.get("kind").equals("1")) {
				((EditText)view.findViewById(R.id.godsEditText)).setText(savedSearch.get("keyword").toString());
			} else if (savedSearch.get("kind").equals("2")) {
				((EditText)view.findViewById(R.id.addressEditText)).setText(savedSearch.get("keyword").toString());
			} else if (savedSearch.get("kind").equals("5")) {
				// Stores the keyword as oldCountry so that the old-province dialog opens with
				// those provinces checked and the save posts them.
				savedSearch.put("oldCountry", savedSearch.get("keyword").toString());
				areaTextView.setText(savedSearch.get("keyword").toString());
			}
		}

		// The activity, not the fragment, starts the request. The result therefore arrives at the
		// activity's onActivityResult, and the REQUEST_MAP branch below handles it when that
		// result is passed on to this fragment.
		view.findViewById(R.id.mapButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), LocationSelectActivity.class);
				getActivity().startActivityForResult(i, REQUEST_MAP);
			}
		});

		view.findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
				.setTitle("検索位置").setMessage("位置情報の検索条件をリセットします")
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Storing zeros rather than removing the keys means the save posts
						// explicit zero coordinates. The restore check treats latitude 0 as "no
						// location".
						savedSearch.put("latitude", 0);
						savedSearch.put("longitude", 0);
						savedSearch.put("zoom", 0);
						((TextView)getView().findViewById(R.id.mapTextView)).setText("指定なし");
					}
				})
				.setNegativeButton("キャンセル", null)
				.show();
			}
		});

		// Opens a dialog with one check box per prefecture, seven region boxes and an "all" box.
		// The choice is written to savedSearch only when OK is pressed; cancel discards it.
		view.findViewById(R.id.prefectureButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new Dialog(getActivity());
				dialog.setTitle("地域選択");
				dialog.setContentView(R.layout.prefecture_dialog);
				// Regions group the boxes as follows: area1 covers 01–07, area2 08–14, area3
				// 15–23, area4 24–30, area5 31–35, area6 36–39 and area7 40–47. Every listener and
				// the region checks below assume these ranges.
				final CheckBox allCheckBox = (CheckBox)dialog.findViewById(R.id.allCheckBox);
				final CheckBox area1CheckBox = (CheckBox)dialog.findViewById(R.id.area1CheckBox);
				final CheckBox area2CheckBox = (CheckBox)dialog.findViewById(R.id.area2CheckBox);
				final CheckBox area3CheckBox = (CheckBox)dialog.findViewById(R.id.area3CheckBox);
				final CheckBox area4CheckBox = (CheckBox)dialog.findViewById(R.id.area4CheckBox);
				final CheckBox area5CheckBox = (CheckBox)dialog.findViewById(R.id.area5CheckBox);
				final CheckBox area6CheckBox = (CheckBox)dialog.findViewById(R.id.area6CheckBox);
				final CheckBox area7CheckBox = (CheckBox)dialog.findViewById(R.id.area7CheckBox);
				final CheckBox checkBox01 = (CheckBox)dialog.findViewById(R.id.checkBox01);
				final CheckBox checkBox02 = (CheckBox)dialog.findViewById(R.id.checkBox02);
				final CheckBox checkBox03 = (CheckBox)dialog.findViewById(R.id.checkBox03);
				final CheckBox checkBox04 = (CheckBox)dialog.findViewById(R.id.checkBox04);
				final CheckBox checkBox05 = (CheckBox)dialog.findViewById(R.id.checkBox05);
				final CheckBox checkBox06 = (CheckBox)dialog.findViewById(R.id.checkBox06);
				final CheckBox checkBox07 = (CheckBox)dialog.findViewById(R.id.checkBox07);
				final CheckBox checkBox08 = (CheckBox)dialog.findViewById(R.id.checkBox08);
				final CheckBox checkBox09 = (CheckBox)dialog.findViewById(R.id.checkBox09);
				final CheckBox checkBox10 = (CheckBox)dialog.findViewById(R.id.checkBox10);
				final CheckBox checkBox11 = (CheckBox)dialog.findViewById(R.id.checkBox11);
				final CheckBox checkBox12 = (CheckBox)dialog.findViewById(R.id.checkBox12);
				final CheckBox checkBox13 = (CheckBox)dialog.findViewById(R.id.checkBox13);
				final CheckBox checkBox14 = (CheckBox)dialog.findViewById(R.id.checkBox14);
				final CheckBox checkBox15 = (CheckBox)dialog.findViewById(R.id.checkBox15);
				final CheckBox checkBox16 = (CheckBox)dialog.findViewById(R.id.checkBox16);
				final CheckBox checkBox17 = (CheckBox)dialog.findViewById(R.id.checkBox17);
				final CheckBox checkBox18 = (CheckBox)dialog.findViewById(R.id.checkBox18);
				final CheckBox checkBox19 = (CheckBox)dialog.findViewById(R.id.checkBox19);
				final CheckBox checkBox20 = (CheckBox)dialog.findViewById(R.id.checkBox20);
				final CheckBox checkBox21 = (CheckBox)dialog.findViewById(R.id.checkBox21);
				final CheckBox checkBox22 = (CheckBox)dialog.findViewById(R.id.checkBox22);
				final CheckBox checkBox23 = (CheckBox)dialog.findViewById(R.id.checkBox23);
				final CheckBox checkBox24 = (CheckBox)dialog.findViewById(R.id.checkBox24);
				final CheckBox checkBox25 = (CheckBox)dialog.findViewById(R.id.checkBox25);
				final CheckBox checkBox26 = (CheckBox)dialog.findViewById(R.id.checkBox26);
				final CheckBox checkBox27 = (CheckBox)dialog.findViewById(R.id.checkBox27);
				final CheckBox checkBox28 = (CheckBox)dialog.findViewById(R.id.checkBox28);
				final CheckBox checkBox29 = (CheckBox)dialog.findViewById(R.id.checkBox29);
				final CheckBox checkBox30 = (CheckBox)dialog.findViewById(R.id.checkBox30);
				final CheckBox checkBox31 = (CheckBox)dialog.findViewById(R.id.checkBox31);
				final CheckBox checkBox32 = (CheckBox)dialog.findViewById(R.id.checkBox32);
				final CheckBox checkBox33 = (CheckBox)dialog.findViewById(R.id.checkBox33);
				final CheckBox checkBox34 = (CheckBox)dialog.findViewById(R.id.checkBox34);
				final CheckBox checkBox35 = (CheckBox)dialog.findViewById(R.id.checkBox35);
				final CheckBox checkBox36 = (CheckBox)dialog.findViewById(R.id.checkBox36);
				final CheckBox checkBox37 = (CheckBox)dialog.findViewById(R.id.checkBox37);
				final CheckBox checkBox38 = (CheckBox)dialog.findViewById(R.id.checkBox38);
				final CheckBox checkBox39 = (CheckBox)dialog.findViewById(R.id.checkBox39);
				final CheckBox checkBox40 = (CheckBox)dialog.findViewById(R.id.checkBox40);
				final CheckBox checkBox41 = (CheckBox)dialog.findViewById(R.id.checkBox41);
				final CheckBox checkBox42 = (CheckBox)dialog.findViewById(R.id.checkBox42);
				final CheckBox checkBox43 = (CheckBox)dialog.findViewById(R.id.checkBox43);
				final CheckBox checkBox44 = (CheckBox)dialog.findViewById(R.id.checkBox44);
				final CheckBox checkBox45 = (CheckBox)dialog.findViewById(R.id.checkBox45);
				final CheckBox checkBox46 = (CheckBox)dialog.findViewById(R.id.checkBox46);
				final CheckBox checkBox47 = (CheckBox)dialog.findViewById(R.id.checkBox47);
				
				// Rebuilds the check state from the stored code list. When no specific list is
				// stored, the else branch checks everything, which matches the "00" meaning of all
				// prefectures.
				if (savedSearch.get("prefecture") != null && savedSearch.get("prefecture").toString().length() != 0 && !savedSearch.get("prefecture").equals("00")) {
					// Codes are always two digits separated by commas, so a match on "01" can only
					// come from code 01. For example, "10,13" contains neither "01" nor "03".
					if (savedSearch.get("prefecture").toString().contains("01")) checkBox01.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("02")) checkBox02.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("03")) checkBox03.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("04")) checkBox04.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("05")) checkBox05.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("06")) checkBox06.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("07")) checkBox07.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("08")) checkBox08.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("09")) checkBox09.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("10")) checkBox10.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("11")) checkBox11.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("12")) checkBox12.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("13")) checkBox13.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("14")) checkBox14.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("15")) checkBox15.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("16")) checkBox16.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("17")) checkBox17.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("18")) checkBox18.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("19")) checkBox19.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("20")) checkBox20.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("21")) checkBox21.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("22")) checkBox22.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("23")) checkBox23.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("24")) checkBox24.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("25")) checkBox25.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("26")) checkBox26.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("27")) checkBox27.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("28")) checkBox28.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("29")) checkBox29.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("30")) checkBox30.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("31")) checkBox31.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("32")) checkBox32.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("33")) checkBox33.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("34")) checkBox34.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("35")) checkBox35.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("36")) checkBox36.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("37")) checkBox37.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("38")) checkBox38.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("39")) checkBox39.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("40")) checkBox40.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("41")) checkBox41.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("42")) checkBox42.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("43")) checkBox43.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("44")) checkBox44.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("45")) checkBox45.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("46")) checkBox46.setChecked(true);
					if (savedSearch.get("prefecture").toString().contains("47")) checkBox47.setChecked(true);
					
					// After the individual boxes are restored, each region box is derived from its
					// members: a region is checked only if every prefecture in its range is
					// checked.
					if (checkBox01.isChecked() && checkBox02.isChecked() && checkBox03.isChecked() && checkBox04.isChecked() && checkBox05.isChecked() && checkBox06.isChecked() && checkBox07.isChecked()) {
						area1CheckBox.setChecked(true);
					}
					if (checkBox08.isChecked() && checkBox09.isChecked() && checkBox10.isChecked() && checkBox11.isChecked() && checkBox12.isChecked() && checkBox13.isChecked() && checkBox14.isChecked()) {
						area2CheckBox.setChecked(true);
					}
					if (checkBox15.isChecked() && checkBox16.isChecked() && checkBox17.isChecked() && checkBox18.isChecked() && checkBox19.isChecked() && checkBox20.isChecked() && checkBox21.isChecked() && checkBox22.isChecked() && checkBox23.isChecked()) {
						area3CheckBox.setChecked(true);
					}
					if (checkBox24.isChecked() && checkBox25.isChecked() && checkBox26.isChecked() && checkBox27.isChecked() && checkBox28.isChecked() && checkBox29.isChecked() && checkBox30.isChecked()) {
						area4CheckBox.setChecked(true);
					}
					if (checkBox31.isChecked() && checkBox32.isChecked() && checkBox33.isChecked() && checkBox34.isChecked() && checkBox35.isChecked()) {
						area5CheckBox.setChecked(true);
					}
					if (checkBox36.isChecked() && checkBox37.isChecked() && checkBox38.isChecked() && checkBox39.isChecked()) {
						area6CheckBox.setChecked(true);
					}
					if (checkBox40.isChecked() && checkBox41.isChecked() && checkBox42.isChecked() && checkBox43.isChecked() && checkBox44.isChecked() && checkBox45.isChecked() && checkBox46.isChecked() && checkBox47.isChecked()) {
						area7CheckBox.setChecked(true);
					}
					// "All" is derived from the seven regions in the same way as each region is
					// derived from its prefectures.
					if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
						allCheckBox.setChecked(true);
					}
				} else {
					allCheckBox.setChecked(true);
					area1CheckBox.setChecked(true);
					area2CheckBox.setChecked(true);
					area3CheckBox.setChecked(true);
					area4CheckBox.setChecked(true);
					area5CheckBox.setChecked(true);
					area6CheckBox.setChecked(true);
					area7CheckBox.setChecked(true);
					checkBox01.setChecked(true);
					checkBox02.setChecked(true);
					checkBox03.setChecked(true);
					checkBox04.setChecked(true);
					checkBox05.setChecked(true);
					checkBox06.setChecked(true);
					checkBox07.setChecked(true);
					checkBox08.setChecked(true);
					checkBox09.setChecked(true);
					checkBox10.setChecked(true);
					checkBox11.setChecked(true);
					checkBox12.setChecked(true);
					checkBox13.setChecked(true);
					checkBox14.setChecked(true);
					checkBox15.setChecked(true);
					checkBox16.setChecked(true);
					checkBox17.setChecked(true);
					checkBox18.setChecked(true);
					checkBox19.setChecked(true);
					checkBox20.setChecked(true);
					checkBox21.setChecked(true);
					checkBox22.setChecked(true);
					checkBox23.setChecked(true);
					checkBox24.setChecked(true);
					checkBox25.setChecked(true);
					checkBox26.setChecked(true);
					checkBox27.setChecked(true);
					checkBox28.setChecked(true);
					checkBox29.setChecked(true);
					checkBox30.setChecked(true);
					checkBox31.setChecked(true);
					checkBox32.setChecked(true);
					checkBox33.setChecked(true);
					checkBox34.setChecked(true);
					checkBox35.setChecked(true);
					checkBox36.setChecked(true);
					checkBox37.setChecked(true);
					checkBox38.setChecked(true);
					checkBox39.setChecked(true);
					checkBox40.setChecked(true);
					checkBox41.setChecked(true);
					checkBox42.setChecked(true);
					checkBox43.setChecked(true);
					checkBox44.setChecked(true);
					checkBox45.setChecked(true);
					checkBox46.setChecked(true);
					checkBox47.setChecked(true);
				}
				// onClick runs after the check box has already toggled, so isChecked() is the new
				// state. setChecked does not fire OnClickListeners, so pushing the state down to
				// regions and prefectures causes no cascade of further click handlers.
				allCheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						area1CheckBox.setChecked(((CheckBox)v).isChecked());
						area2CheckBox.setChecked(((CheckBox)v).isChecked());
						area3CheckBox.setChecked(((CheckBox)v).isChecked());
						area4CheckBox.setChecked(((CheckBox)v).isChecked());
						area5CheckBox.setChecked(((CheckBox)v).isChecked());
						area6CheckBox.setChecked(((CheckBox)v).isChecked());
						area7CheckBox.setChecked(((CheckBox)v).isChecked());
						checkBox01.setChecked(((CheckBox)v).isChecked());
						checkBox02.setChecked(((CheckBox)v).isChecked());
						checkBox03.setChecked(((CheckBox)v).isChecked());
						checkBox04.setChecked(((CheckBox)v).isChecked());
						checkBox05.setChecked(((CheckBox)v).isChecked());
						checkBox06.setChecked(((CheckBox)v).isChecked());
						checkBox07.setChecked(((CheckBox)v).isChecked());
						checkBox08.setChecked(((CheckBox)v).isChecked());
						checkBox09.setChecked(((CheckBox)v).isChecked());
						checkBox10.setChecked(((CheckBox)v).isChecked());
						checkBox11.setChecked(((CheckBox)v).isChecked());
						checkBox12.setChecked(((CheckBox)v).isChecked());
						checkBox13.setChecked(((CheckBox)v).isChecked());
						checkBox14.setChecked(((CheckBox)v).isChecked());
						checkBox15.setChecked(((CheckBox)v).isChecked());
						checkBox16.setChecked(((CheckBox)v).isChecked());
						checkBox17.setChecked(((CheckBox)v).isChecked());
						checkBox18.setChecked(((CheckBox)v).isChecked());
						checkBox19.setChecked(((CheckBox)v).isChecked());
						checkBox20.setChecked(((CheckBox)v).isChecked());
						checkBox21.setChecked(((CheckBox)v).isChecked());
						checkBox22.setChecked(((CheckBox)v).isChecked());
						checkBox23.setChecked(((CheckBox)v).isChecked());
						checkBox24.setChecked(((CheckBox)v).isChecked());
						checkBox25.setChecked(((CheckBox)v).isChecked());
						checkBox26.setChecked(((CheckBox)v).isChecked());
						checkBox27.setChecked(((CheckBox)v).isChecked());
						checkBox28.setChecked(((CheckBox)v).isChecked());
						checkBox29.setChecked(((CheckBox)v).isChecked());
						checkBox30.setChecked(((CheckBox)v).isChecked());
						checkBox31.setChecked(((CheckBox)v).isChecked());
						checkBox32.setChecked(((CheckBox)v).isChecked());
						checkBox33.setChecked(((CheckBox)v).isChecked());
						checkBox34.setChecked(((CheckBox)v).isChecked());
						checkBox35.setChecked(((CheckBox)v).isChecked());
						checkBox36.setChecked(((CheckBox)v).isChecked());
						checkBox37.setChecked(((CheckBox)v).isChecked());
						checkBox38.setChecked(((CheckBox)v).isChecked());
						checkBox39.setChecked(((CheckBox)v).isChecked());
						checkBox40.setChecked(((CheckBox)v).isChecked());
						checkBox41.setChecked(((CheckBox)v).isChecked());
						checkBox42.setChecked(((CheckBox)v).isChecked());
						checkBox43.setChecked(((CheckBox)v).isChecked());
						checkBox44.setChecked(((CheckBox)v).isChecked());
						checkBox45.setChecked(((CheckBox)v).isChecked());
						checkBox46.setChecked(((CheckBox)v).isChecked());
						checkBox47.setChecked(((CheckBox)v).isChecked());
					}
				});
				
				// Copies the region's new state to prefectures 01–07. Checking it sets "all" only
				// if every region is now checked, and unchecking it always clears "all".
				area1CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkBox01.setChecked(((CheckBox)v).isChecked());
						checkBox02.setChecked(((CheckBox)v).isChecked());
						checkBox03.setChecked(((CheckBox)v).isChecked());
						checkBox04.setChecked(((CheckBox)v).isChecked());
						checkBox05.setChecked(((CheckBox)v).isChecked());
						checkBox06.setChecked(((CheckBox)v).isChecked());
						checkBox07.setChecked(((CheckBox)v).isChecked());
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule as area1, applied to prefectures 08–14.
				area2CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkBox08.setChecked(((CheckBox)v).isChecked());
						checkBox09.setChecked(((CheckBox)v).isChecked());
						checkBox10.setChecked(((CheckBox)v).isChecked());
						checkBox11.setChecked(((CheckBox)v).isChecked());
						checkBox12.setChecked(((CheckBox)v).isChecked());
						checkBox13.setChecked(((CheckBox)v).isChecked());
						checkBox14.setChecked(((CheckBox)v).isChecked());
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule as area1, applied to prefectures 15–23, the largest group with nine
				// boxes.
				area3CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkBox15.setChecked(((CheckBox)v).isChecked());
						checkBox16.setChecked(((CheckBox)v).isChecked());
						checkBox17.setChecked(((CheckBox)v).isChecked());
						checkBox18.setChecked(((CheckBox)v).isChecked());
						checkBox19.setChecked(((CheckBox)v).isChecked());
						checkBox20.setChecked(((CheckBox)v).isChecked());
						checkBox21.setChecked(((CheckBox)v).isChecked());
						checkBox22.setChecked(((CheckBox)v).isChecked());
						checkBox23.setChecked(((CheckBox)v).isChecked());
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule as area1, applied to prefectures 24–30.
				area4CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkBox24.setChecked(((CheckBox)v).isChecked());
						checkBox25.setChecked(((CheckBox)v).isChecked());
						checkBox26.setChecked(((CheckBox)v).isChecked());
						checkBox27.setChecked(((CheckBox)v).isChecked());
						checkBox28.setChecked(((CheckBox)v).isChecked());
						checkBox29.setChecked(((CheckBox)v).isChecked());
						checkBox30.setChecked(((CheckBox)v).isChecked());
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule as area1, applied to prefectures 31–35.
				area5CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkBox31.setChecked(((CheckBox)v).isChecked());
						checkBox32.setChecked(((CheckBox)v).isChecked());
						checkBox33.setChecked(((CheckBox)v).isChecked());
						checkBox34.setChecked(((CheckBox)v).isChecked());
						checkBox35.setChecked(((CheckBox)v).isChecked());
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule as area1, applied to prefectures 36–39.
				area6CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkBox36.setChecked(((CheckBox)v).isChecked());
						checkBox37.setChecked(((CheckBox)v).isChecked());
						checkBox38.setChecked(((CheckBox)v).isChecked());
						checkBox39.setChecked(((CheckBox)v).isChecked());
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule as area1, applied to prefectures 40–47.
				area7CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkBox40.setChecked(((CheckBox)v).isChecked());
						checkBox41.setChecked(((CheckBox)v).isChecked());
						checkBox42.setChecked(((CheckBox)v).isChecked());
						checkBox43.setChecked(((CheckBox)v).isChecked());
						checkBox44.setChecked(((CheckBox)v).isChecked());
						checkBox45.setChecked(((CheckBox)v).isChecked());
						checkBox46.setChecked(((CheckBox)v).isChecked());
						checkBox47.setChecked(((CheckBox)v).isChecked());
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Shared by the boxes 01–07. Checking one may complete the region and then "all".
				// Unchecking any one clears both, because neither can remain fully selected.
				View.OnClickListener checkListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (((CheckBox)v).isChecked()) {
							if (checkBox01.isChecked() && checkBox02.isChecked() && checkBox03.isChecked() && checkBox04.isChecked() && checkBox05.isChecked() && checkBox06.isChecked() && checkBox07.isChecked()) {
								area1CheckBox.setChecked(true);
							}
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							// The region is cleared without touching its other members, so the
							// remaining prefectures keep their individual state.
							area1CheckBox.setChecked(false);
							allCheckBox.setChecked(false);
						}
					}
				};
				checkBox01.setOnClickListener(checkListener);
				checkBox02.setOnClickListener(checkListener);
				checkBox03.setOnClickListener(checkListener);
				checkBox04.setOnClickListener(checkListener);
				checkBox05.setOnClickListener(checkListener);
				checkBox06.setOnClickListener(checkListener);
				checkBox07.setOnClickListener(checkListener);
				
				// Same pattern as checkListener for prefectures 08–14 and area2.
				View.OnClickListener checkListener2 = new View.OnClickListener() {
					public void onClick(View v) {
						if (((CheckBox)v).isChecked()) {
							if (checkBox08.isChecked() && checkBox09.isChecked() && checkBox10.isChecked() && checkBox11.isChecked() && checkBox12.isChecked() && checkBox13.isChecked() && checkBox14.isChecked()) {
								area2CheckBox.setChecked(true);
							}
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							area2CheckBox.setChecked(false);
							allCheckBox.setChecked(false);
						}
					}
				};
				checkBox08.setOnClickListener(checkListener2);
				checkBox09.setOnClickListener(checkListener2);
				checkBox10.setOnClickListener(checkListener2);
				checkBox11.setOnClickListener(checkListener2);
				checkBox12.setOnClickListener(checkListener2);
				checkBox13.setOnClickListener(checkListener2);
				checkBox14.setOnClickListener(checkListener2);
				
				// Same pattern as checkListener for prefectures 15–23 and area3.
				View.OnClickListener checkListener3 = new View.OnClickListener() {
					public void onClick(View v) {
						if (((CheckBox)v).isChecked()) {
							if (checkBox15.isChecked() && checkBox16.isChecked() && checkBox17.isChecked() && checkBox18.isChecked() && checkBox19.isChecked() && checkBox20.isChecked() && checkBox21.isChecked() && checkBox22.isChecked() && checkBox23.isChecked()) {
								area3CheckBox.setChecked(true);
							}
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							area3CheckBox.setChecked(false);
							allCheckBox.setChecked(false);
						}
					}
				};
				checkBox15.setOnClickListener(checkListener3);
				checkBox16.setOnClickListener(checkListener3);
				checkBox17.setOnClickListener(checkListener3);
				checkBox18.setOnClickListener(checkListener3);
				checkBox19.setOnClickListener(checkListener3);
				checkBox20.setOnClickListener(checkListener3);
				checkBox21.setOnClickListener(checkListener3);
				checkBox22.setOnClickListener(checkListener3);
				checkBox23.setOnClickListener(checkListener3);
				
				// Same pattern as checkListener for prefectures 24–30 and area4.
				View.OnClickListener checkListener4 = new View.OnClickListener() {
					public void onClick(View v) {
						if (((CheckBox)v).isChecked()) {
							if (checkBox24.isChecked() && checkBox25.isChecked() && checkBox26.isChecked() && checkBox27.isChecked() && checkBox28.isChecked() && checkBox29.isChecked() && checkBox30.isChecked()) {
								area4CheckBox.setChecked(true);
							}
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							area4CheckBox.setChecked(false);
							allCheckBox.setChecked(false);
						}
					}
				};
				checkBox24.setOnClickListener(checkListener4);
				checkBox25.setOnClickListener(checkListener4);
				checkBox26.setOnClickListener(checkListener4);
				checkBox27.setOnClickListener(checkListener4);
				checkBox28.setOnClickListener(checkListener4);
				checkBox29.setOnClickListener(checkListener4);
				checkBox30.setOnClickListener(checkListener4);
				
				// Same pattern as checkListener for prefectures 31–35 and area5.
				View.OnClickListener checkListener5 = new View.OnClickListener() {
					public void onClick(View v) {
						if (((CheckBox)v).isChecked()) {
							if (checkBox31.isChecked() && checkBox32.isChecked() && checkBox33.isChecked() && checkBox34.isChecked() && checkBox35.isChecked()) {
								area5CheckBox.setChecked(true);
							}
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							area5CheckBox.setChecked(false);
							allCheckBox.setChecked(false);
						}
					}
				};
				checkBox31.setOnClickListener(checkListener5);
				checkBox32.setOnClickListener(checkListener5);
				checkBox33.setOnClickListener(checkListener5);
				checkBox34.setOnClickListener(checkListener5);
				checkBox35.setOnClickListener(checkListener5);
				
				// Same pattern as checkListener for prefectures 36–39 and area6.
				View.OnClickListener checkListener6 = new View.OnClickListener() {
					public void onClick(View v) {
						if (((CheckBox)v).isChecked()) {
							if (checkBox36.isChecked() && checkBox37.isChecked() && checkBox38.isChecked() && checkBox39.isChecked()) {
								area6CheckBox.setChecked(true);
							}
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							area6CheckBox.setChecked(false);
							allCheckBox.setChecked(false);
						}
					}
				};
				checkBox36.setOnClickListener(checkListener6);
				checkBox37.setOnClickListener(checkListener6);
				checkBox38.setOnClickListener(checkListener6);
				checkBox39.setOnClickListener(checkListener6);
				
				// Same pattern as checkListener for prefectures 40–47 and area7.
				View.OnClickListener checkListener7 = new View.OnClickListener() {
					public void onClick(View v) {
						if (((CheckBox)v).isChecked()) {
							if (checkBox40.isChecked() && checkBox41.isChecked() && checkBox42.isChecked() && checkBox43.isChecked() && checkBox44.isChecked() && checkBox45.isChecked() && checkBox46.isChecked() && checkBox47.isChecked()) {
								area7CheckBox.setChecked(true);
							}
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							area7CheckBox.setChecked(false);
							allCheckBox.setChecked(false);
						}
					}
				};
				checkBox40.setOnClickListener(checkListener7);
				checkBox41.setOnClickListener(checkListener7);
				checkBox42.setOnClickListener(checkListener7);
				checkBox43.setOnClickListener(checkListener7);
				checkBox44.setOnClickListener(checkListener7);
				checkBox45.setOnClickListener(checkListener7);
				checkBox46.setOnClickListener(checkListener7);
				checkBox47.setOnClickListener(checkListener7);
				
				// Runs after all listeners are attached. With no specific prefecture list it
				// checks every box again, giving the same state the earlier else branch produces.
				// setChecked triggers none of the click listeners above.
				if (savedSearch.get("prefecture") == null || savedSearch.get("prefecture").toString().length() == 0 || savedSearch.get("prefecture").equals("00")) {
					allCheckBox.setChecked(true);
					area1CheckBox.setChecked(true);
					area2CheckBox.setChecked(true);
					area3CheckBox.setChecked(true);
					area4CheckBox.setChecked(true);
					area5CheckBox.setChecked(true);
					area6CheckBox.setChecked(true);
					area7CheckBox.setChecked(true);
					checkBox01.setChecked(true);
					checkBox02.setChecked(true);
					checkBox03.setChecked(true);
					checkBox04.setChecked(true);
					checkBox05.setChecked(true);
					checkBox06.setChecked(true);
					checkBox07.setChecked(true);
					checkBox08.setChecked(true);
					checkBox09.setChecked(true);
					checkBox10.setChecked(true);
					checkBox11.setChecked(true);
					checkBox12.setChecked(true);
					checkBox13.setChecked(true);
					checkBox14.setChecked(true);
					checkBox15.setChecked(true);
					checkBox16.setChecked(true);
					checkBox17.setChecked(true);
					checkBox18.setChecked(true);
					checkBox19.setChecked(true);
					checkBox20.setChecked(true);
					checkBox21.setChecked(true);
					checkBox22.setChecked(true);
					checkBox23.setChecked(true);
					checkBox24.setChecked(true);
					checkBox25.setChecked(true);
					checkBox26.setChecked(true);
					checkBox27.setChecked(true);
					checkBox28.setChecked(true);
					checkBox29.setChecked(true);
					checkBox30.setChecked(true);
					checkBox31.setChecked(true);
					checkBox32.setChecked(true);
					checkBox33.setChecked(true);
					checkBox34.setChecked(true);
					checkBox35.setChecked(true);
					checkBox36.setChecked(true);
					checkBox37.setChecked(true);
					checkBox38.setChecked(true);
					checkBox39.setChecked(true);
					checkBox40.setChecked(true);
					checkBox41.setChecked(true);
					checkBox42.setChecked(true);
					checkBox43.setChecked(true);
					checkBox44.setChecked(true);
					checkBox45.setChecked(true);
					checkBox46.setChecked(true);
					checkBox47.setChecked(true);
				}
				// Turns the final check state into both a stored code list and a label, writes
				// them, and closes the dialog.
				dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StringBuilder flgPrefecture = new StringBuilder();
						// With "all" checked, the individual boxes are not read at all. The
						// condition collapses to "00", and the label says all prefectures.
						if (allCheckBox.isChecked()) {
							savedSearch.put("prefecture", "00");
							flgPrefecture.append("都道府県すべて");
						} else {
							StringBuilder prefectureBuilder = new StringBuilder();
							if (checkBox01.isChecked()) {
								prefectureBuilder.append("01,");
								flgPrefecture.append("北海道,");
							}
							if (checkBox02.isChecked()) {
								prefectureBuilder.append("02,");
								flgPrefecture.append("青森県,");
							}
							if (checkBox03.isChecked()) {
								prefectureBuilder.append("03,");
								flgPrefecture.append("岩手県,");
							}
							if (checkBox04.isChecked()) {
								prefectureBuilder.append("04,");
								flgPrefecture.append("宮城県,");
							}
							if (checkBox05.isChecked()) {
								prefectureBuilder.append("05,");
								flgPrefecture.append("秋田県,");
							}
							if (checkBox06.isChecked()) {
								prefectureBuilder.append("06,");
								flgPrefecture.append("山形県,");
							}
							if (checkBox07.isChecked()) {
								prefectureBuilder.append("07,");
								flgPrefecture.append("福島県,");
							}
							if (checkBox08.isChecked()) {
								prefectureBuilder.append("08,");
								flgPrefecture.append("茨城県,");
							}
							if (checkBox09.isChecked()) {
								prefectureBuilder.append("09,");
								flgPrefecture.append("栃木県,");
							}
							if (checkBox10.isChecked()) {
								prefectureBuilder.append("10,");
								flgPrefecture.append("群馬県,");
							}
							if (checkBox11.isChecked()) {
								prefectureBuilder.append("11,");
								flgPrefecture.append("埼玉県,");
							}
							if (checkBox12.isChecked()) {
								prefectureBuilder.append("12,");
								flgPrefecture.append("千葉県,");
							}
							if (checkBox13.isChecked()) {
								prefectureBuilder.append("13,");
								flgPrefecture.append("東京都,");
							}
							if (checkBox14.isChecked()) {
								prefectureBuilder.append("14,");
								flgPrefecture.append("神奈川県,");
							}
							if (checkBox15.isChecked()) {
								prefectureBuilder.append("15,");
								flgPrefecture.append("新潟県,");
							}
							if (checkBox16.isChecked()) {
								prefectureBuilder.append("16,");
								flgPrefecture.append("富山県,");
							}
							if (checkBox17.isChecked()) {
								prefectureBuilder.append("17,");
								flgPrefecture.append("石川県,");
							}
							if (checkBox18.isChecked()) {
								prefectureBuilder.append("18,");
								flgPrefecture.append("福井県,");
							}
							if (checkBox19.isChecked()) {
								prefectureBuilder.append("19,");
								flgPrefecture.append("山梨県,");
							}
							if (checkBox20.isChecked()) {
								prefectureBuilder.append("20,");
								flgPrefecture.append("長野県,");
							}
							if (checkBox21.isChecked()) {
								prefectureBuilder.append("21,");
								flgPrefecture.append("岐阜県,");
							}
							if (checkBox22.isChecked()) {
								prefectureBuilder.append("22,");
								flgPrefecture.append("静岡県,");
							}
							if (checkBox23.isChecked()) {
								prefectureBuilder.append("23,");
								flgPrefecture.append("愛知県,");
							}
							if (checkBox24.isChecked()) {
								prefectureBuilder.append("24,");
								flgPrefecture.append("三重県,");
							}
							if (checkBox25.isChecked()) {
								prefectureBuilder.append("25,");
								flgPrefecture.append("滋賀県,");
							}
							if (checkBox26.isChecked()) {
								prefectureBuilder.append("26,");
								flgPrefecture.append("京都府,");
							}
							if (checkBox27.isChecked()) {
								prefectureBuilder.append("27,");
								flgPrefecture.append("大阪府,");
							}
							if (checkBox28.isChecked()) {
								prefectureBuilder.append("28,");
								flgPrefecture.append("兵庫県,");
							}
							if (checkBox29.isChecked()) {
								prefectureBuilder.append("29,");
								flgPrefecture.append("奈良県,");
							}
							if (checkBox30.isChecked()) {
								prefectureBuilder.append("30,");
								flgPrefecture.append("和歌山県,");
							}
							if (checkBox31.isChecked()) {
								prefectureBuilder.append("31,");
								flgPrefecture.append("鳥取県,");
							}
							if (checkBox32.isChecked()) {
								prefectureBuilder.append("32,");
								flgPrefecture.append("島根県,");
							}
							if (checkBox33.isChecked()) {
								prefectureBuilder.append("33,");
								flgPrefecture.append("岡山県,");
							}
							if (checkBox34.isChecked()) {
								prefectureBuilder.append("34,");
								flgPrefecture.append("広島県,");
							}
							if (checkBox35.isChecked()) {
								prefectureBuilder.append("35,");
								flgPrefecture.append("山口県,");
							}
							if (checkBox36.isChecked()) {
								prefectureBuilder.append("36,");
								flgPrefecture.append("徳島県,");
							}
							if (checkBox37.isChecked()) {
								prefectureBuilder.append("37,");
								flgPrefecture.append("香川県,");
							}
							if (checkBox38.isChecked()) {
								prefectureBuilder.append("38,");
								flgPrefecture.append("愛媛県,");
							}
							if (checkBox39.isChecked()) {
								prefectureBuilder.append("39,");
								flgPrefecture.append("高知県,");
							}
							if (checkBox40.isChecked()) {
								prefectureBuilder.append("40,");
								flgPrefecture.append("福岡県,");
							}
							if (checkBox41.isChecked()) {
								prefectureBuilder.append("41,");
								flgPrefecture.append("佐賀県,");
							}
							if (checkBox42.isChecked()) {
								prefectureBuilder.append("42,");
								flgPrefecture.append("長崎県,");
							}
							if (checkBox43.isChecked()) {
								prefectureBuilder.append("43,");
								flgPrefecture.append("熊本県,");
							}
							if (checkBox44.isChecked()) {
								prefectureBuilder.append("44,");
								flgPrefecture.append("大分県,");
							}
							if (checkBox45.isChecked()) {
								prefectureBuilder.append("45,");
								flgPrefecture.append("宮崎県,");
							}
							if (checkBox46.isChecked()) {
								prefectureBuilder.append("46,");
								flgPrefecture.append("鹿児島県,");
							}
							if (checkBox47.isChecked()) {
								prefectureBuilder.append("47,");
								flgPrefecture.append("沖縄県,");
							}
							// Each selected code adds three characters, so a length above 2 means
							// at least one box was checked and a trailing comma must go. For
							// example, "01,13," becomes "01,13". If nothing is checked, an empty
							// prefecture string is stored and the label is empty.
							if (prefectureBuilder.length() > 2) {
								prefectureBuilder.deleteCharAt(prefectureBuilder.lastIndexOf(","));
								flgPrefecture.deleteCharAt(flgPrefecture.lastIndexOf(","));
							}
							savedSearch.put("prefecture", prefectureBuilder.toString());
						}
						// A prefecture choice clears the old-province filter, so the two area
						// filters never both apply after this dialog.
						savedSearch.put("oldCountry", "");
						((TextView)getView().findViewById(R.id.areaTextView)).setText(flgPrefecture.toString());
						dialog.dismiss();
					}
				});
				// Same Dialog object as dialog. Dismissing it through either reference closes the
				// one window.
				final Dialog dialog3 = dialog;
				dialog3.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog3.dismiss();
					}
				});
				dialog3.show();
			}
		});

		// Opens the old-province dialog: 70 province boxes, nine region boxes and "all". It writes
		// savedSearch only when OK is pressed.
		view.findViewById(R.id.oldCountryButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new Dialog(getActivity());
				dialog.setTitle("地域選択");
				dialog.setContentView(R.layout.old_country_dialog);
				final CheckBox allCheckBox = (CheckBox)dialog.findViewById(R.id.allCheckBox);
				final CheckBox area1CheckBox = (CheckBox)dialog.findViewById(R.id.area1CheckBox);
				final CheckBox area2CheckBox = (CheckBox)dialog.findViewById(R.id.area2CheckBox);
				final CheckBox area3CheckBox = (CheckBox)dialog.findViewById(R.id.area3CheckBox);
				final CheckBox area4CheckBox = (CheckBox)dialog.findViewById(R.id.area4CheckBox);
				final CheckBox area5CheckBox = (CheckBox)dialog.findViewById(R.id.area5CheckBox);
				final CheckBox area6CheckBox = (CheckBox)dialog.findViewById(R.id.area6CheckBox);
				final CheckBox area7CheckBox = (CheckBox)dialog.findViewById(R.id.area7CheckBox);
				final CheckBox area8CheckBox = (CheckBox)dialog.findViewById(R.id.area8CheckBox);
				final CheckBox area9CheckBox = (CheckBox)dialog.findViewById(R.id.area9CheckBox);
				final CheckBox checkBox01 = (CheckBox)dialog.findViewById(R.id.checkBox01);
				final CheckBox checkBox02 = (CheckBox)dialog.findViewById(R.id.checkBox02);
				final CheckBox checkBox03 = (CheckBox)dialog.findViewById(R.id.checkBox03);
				final CheckBox checkBox04 = (CheckBox)dialog.findViewById(R.id.checkBox04);
				final CheckBox checkBox05 = (CheckBox)dialog.findViewById(R.id.checkBox05);
				final CheckBox checkBox06 = (CheckBox)dialog.findViewById(R.id.checkBox06);
				final CheckBox checkBox07 = (CheckBox)dialog.findViewById(R.id.checkBox07);
				final CheckBox checkBox08 = (CheckBox)dialog.findViewById(R.id.checkBox08);
				final CheckBox checkBox09 = (CheckBox)dialog.findViewById(R.id.checkBox09);
				final CheckBox checkBox10 = (CheckBox)dialog.findViewById(R.id.checkBox10);
				final CheckBox checkBox11 = (CheckBox)dialog.findViewById(R.id.checkBox11);
				final CheckBox checkBox12 = (CheckBox)dialog.findViewById(R.id.checkBox12);
				final CheckBox checkBox13 = (CheckBox)dialog.findViewById(R.id.checkBox13);
				final CheckBox checkBox14 = (CheckBox)dialog.findViewById(R.id.checkBox14);
				final CheckBox checkBox15 = (CheckBox)dialog.findViewById(R.id.checkBox15);
				final CheckBox checkBox16 = (CheckBox)dialog.findViewById(R.id.checkBox16);
				final CheckBox checkBox17 = (CheckBox)dialog.findViewById(R.id.checkBox17);
				final CheckBox checkBox18 = (CheckBox)dialog.findViewById(R.id.checkBox18);
				final CheckBox checkBox19 = (CheckBox)dialog.findViewById(R.id.checkBox19);
				final CheckBox checkBox20 = (CheckBox)dialog.findViewById(R.id.checkBox20);
				final CheckBox checkBox21 = (CheckBox)dialog.findViewById(R.id.checkBox21);
				final CheckBox checkBox22 = (CheckBox)dialog.findViewById(R.id.checkBox22);
				final CheckBox checkBox23 = (CheckBox)dialog.findViewById(R.id.checkBox23);
				final CheckBox checkBox24 = (CheckBox)dialog.findViewById(R.id.checkBox24);
				final CheckBox checkBox25 = (CheckBox)dialog.findViewById(R.id.checkBox25);
				final CheckBox checkBox26 = (CheckBox)dialog.findViewById(R.id.checkBox26);
				final CheckBox checkBox27 = (CheckBox)dialog.findViewById(R.id.checkBox27);
				final CheckBox checkBox28 = (CheckBox)dialog.findViewById(R.id.checkBox28);
				final CheckBox checkBox29 = (CheckBox)dialog.findViewById(R.id.checkBox29);
				final CheckBox checkBox30 = (CheckBox)dialog.findViewById(R.id.checkBox30);
				final CheckBox checkBox31 = (CheckBox)dialog.findViewById(R.id.checkBox31);
				final CheckBox checkBox32 = (CheckBox)dialog.findViewById(R.id.checkBox32);
				final CheckBox checkBox33 = (CheckBox)dialog.findViewById(R.id.checkBox33);
				final CheckBox checkBox34 = (CheckBox)dialog.findViewById(R.id.checkBox34);
				final CheckBox checkBox35 = (CheckBox)dialog.findViewById(R.id.checkBox35);
				final CheckBox checkBox36 = (CheckBox)dialog.findViewById(R.id.checkBox36);
				final CheckBox checkBox37 = (CheckBox)dialog.findViewById(R.id.checkBox37);
				final CheckBox checkBox38 = (CheckBox)dialog.findViewById(R.id.checkBox38);
				final CheckBox checkBox39 = (CheckBox)dialog.findViewById(R.id.checkBox39);
				final CheckBox checkBox40 = (CheckBox)dialog.findViewById(R.id.checkBox40);
				final CheckBox checkBox41 = (CheckBox)dialog.findViewById(R.id.checkBox41);
				final CheckBox checkBox42 = (CheckBox)dialog.findViewById(R.id.checkBox42);
				final CheckBox checkBox43 = (CheckBox)dialog.findViewById(R.id.checkBox43);
				final CheckBox checkBox44 = (CheckBox)dialog.findViewById(R.id.checkBox44);
				final CheckBox checkBox45 = (CheckBox)dialog.findViewById(R.id.checkBox45);
				final CheckBox checkBox46 = (CheckBox)dialog.findViewById(R.id.checkBox46);
				final CheckBox checkBox47 = (CheckBox)dialog.findViewById(R.id.checkBox47);
				final CheckBox checkBox48 = (CheckBox)dialog.findViewById(R.id.checkBox48);
				final CheckBox checkBox49 = (CheckBox)dialog.findViewById(R.id.checkBox49);
				final CheckBox checkBox50 = (CheckBox)dialog.findViewById(R.id.checkBox50);
				final CheckBox checkBox51 = (CheckBox)dialog.findViewById(R.id.checkBox51);
				final CheckBox checkBox52 = (CheckBox)dialog.findViewById(R.id.checkBox52);
				final CheckBox checkBox53 = (CheckBox)dialog.findViewById(R.id.checkBox53);
				final CheckBox checkBox54 = (CheckBox)dialog.findViewById(R.id.checkBox54);
				final CheckBox checkBox55 = (CheckBox)dialog.findViewById(R.id.checkBox55);
				final CheckBox checkBox56 = (CheckBox)dialog.findViewById(R.id.checkBox56);
				final CheckBox checkBox57 = (CheckBox)dialog.findViewById(R.id.checkBox57);
				final CheckBox checkBox58 = (CheckBox)dialog.findViewById(R.id.checkBox58);
				final CheckBox checkBox59 = (CheckBox)dialog.findViewById(R.id.checkBox59);
				final CheckBox checkBox60 = (CheckBox)dialog.findViewById(R.id.checkBox60);
				final CheckBox checkBox61 = (CheckBox)dialog.findViewById(R.id.checkBox61);
				final CheckBox checkBox62 = (CheckBox)dialog.findViewById(R.id.checkBox62);
				final CheckBox checkBox63 = (CheckBox)dialog.findViewById(R.id.checkBox63);
				final CheckBox checkBox64 = (CheckBox)dialog.findViewById(R.id.checkBox64);
				final CheckBox checkBox65 = (CheckBox)dialog.findViewById(R.id.checkBox65);
				final CheckBox checkBox66 = (CheckBox)dialog.findViewById(R.id.checkBox66);
				final CheckBox checkBox67 = (CheckBox)dialog.findViewById(R.id.checkBox67);
				final CheckBox checkBox68 = (CheckBox)dialog.findViewById(R.id.checkBox68);
				final CheckBox checkBox69 = (CheckBox)dialog.findViewById(R.id.checkBox69);
				final CheckBox checkBox70 = (CheckBox)dialog.findViewById(R.id.checkBox70);
				// The list lets index loops address the boxes. Its order must match oldCountry, so
				// that get(i) is the box for oldCountry[i].
				final ArrayList checkBoxList = new ArrayList();
				checkBoxList.add(checkBox01);
				checkBoxList.add(checkBox02);
				checkBoxList.add(checkBox03);
				checkBoxList.add(checkBox04);
				checkBoxList.add(checkBox05);
				checkBoxList.add(checkBox06);
				checkBoxList.add(checkBox07);
				checkBoxList.add(checkBox08);
				checkBoxList.add(checkBox09);
				checkBoxList.add(checkBox10);
				checkBoxList.add(checkBox11);
				checkBoxList.add(checkBox12);
				checkBoxList.add(checkBox13);
				checkBoxList.add(checkBox14);
				checkBoxList.add(checkBox15);
				checkBoxList.add(checkBox16);
				checkBoxList.add(checkBox17);
				checkBoxList.add(checkBox18);
				checkBoxList.add(checkBox19);
				checkBoxList.add(checkBox20);
				checkBoxList.add(checkBox21);
				checkBoxList.add(checkBox22);
				checkBoxList.add(checkBox23);
				checkBoxList.add(checkBox24);
				checkBoxList.add(checkBox25);
				checkBoxList.add(checkBox26);
				checkBoxList.add(checkBox27);
				checkBoxList.add(checkBox28);
				checkBoxList.add(checkBox29);
				checkBoxList.add(checkBox30);
				checkBoxList.add(checkBox31);
				checkBoxList.add(checkBox32);
				checkBoxList.add(checkBox33);
				checkBoxList.add(checkBox34);
				checkBoxList.add(checkBox35);
				checkBoxList.add(checkBox36);
				checkBoxList.add(checkBox37);
				checkBoxList.add(checkBox38);
				checkBoxList.add(checkBox39);
				checkBoxList.add(checkBox40);
				checkBoxList.add(checkBox41);
				checkBoxList.add(checkBox42);
				checkBoxList.add(checkBox43);
				checkBoxList.add(checkBox44);
				checkBoxList.add(checkBox45);
				checkBoxList.add(checkBox46);
				checkBoxList.add(checkBox47);
				checkBoxList.add(checkBox48);
				checkBoxList.add(checkBox49);
				checkBoxList.add(checkBox50);
				checkBoxList.add(checkBox51);
				checkBoxList.add(checkBox52);
				checkBoxList.add(checkBox53);
				checkBoxList.add(checkBox54);
				checkBoxList.add(checkBox55);
				checkBoxList.add(checkBox56);
				checkBoxList.add(checkBox57);
				checkBoxList.add(checkBox58);
				checkBoxList.add(checkBox59);
				checkBoxList.add(checkBox60);
				checkBoxList.add(checkBox61);
				checkBoxList.add(checkBox62);
				checkBoxList.add(checkBox63);
				checkBoxList.add(checkBox64);
				checkBoxList.add(checkBox65);
				checkBoxList.add(checkBox66);
				checkBoxList.add(checkBox67);
				checkBoxList.add(checkBox68);
				checkBoxList.add(checkBox69);
				checkBoxList.add(checkBox70);
				
				// Checks every province whose name occurs in the stored string. For example,
				// "大和,伊勢" checks index 1 (checkBox02) and index 6 (checkBox07).
				if (savedSearch.get("oldCountry") != null && savedSearch.get("oldCountry").toString().length() != 0) {
					for (int i = 0; i < 70; i++) {
						if (savedSearch.get("oldCountry").toString().contains(oldCountry[i])) {
							((CheckBox)checkBoxList.get(i)).setChecked(true);
						}
					}
					// Region ranges in list indexes are: area1 0–4, area2 5–19, area3 20–27, area4
					// 28–34, area5 35–42, area6 43–50, area7 51–56, area8 57–68 and area9 69. A
					// region is checked only when all of its boxes are.
					if (checkBox01.isChecked() && checkBox02.isChecked() && checkBox03.isChecked() && checkBox04.isChecked() && checkBox05.isChecked()) {
						area1CheckBox.setChecked(true);
					}
					if (checkBox06.isChecked() && checkBox07.isChecked() && checkBox08.isChecked() && checkBox09.isChecked() && checkBox10.isChecked() && checkBox11.isChecked() && checkBox12.isChecked() && checkBox13.isChecked() && checkBox14.isChecked()
							&& checkBox15.isChecked() && checkBox16.isChecked() && checkBox17.isChecked() && checkBox18.isChecked() && checkBox19.isChecked() && checkBox20.isChecked()) {
						area2CheckBox.setChecked(true);
					}
					if (checkBox21.isChecked() && checkBox22.isChecked() && checkBox23.isChecked() && checkBox24.isChecked() && checkBox25.isChecked() && checkBox26.isChecked() && checkBox27.isChecked() && checkBox28.isChecked()) {
						area3CheckBox.setChecked(true);
					}
					if (checkBox29.isChecked() && checkBox30.isChecked() && checkBox31.isChecked() && checkBox32.isChecked() && checkBox33.isChecked() && checkBox34.isChecked() && checkBox35.isChecked()) {
						area4CheckBox.setChecked(true);
					}
					if (checkBox36.isChecked() && checkBox37.isChecked() && checkBox38.isChecked() && checkBox39.isChecked() && checkBox40.isChecked() && checkBox41.isChecked() && checkBox42.isChecked() && checkBox43.isChecked()) {
						area5CheckBox.setChecked(true);
					}
					if (checkBox44.isChecked() && checkBox45.isChecked() && checkBox46.isChecked() && checkBox47.isChecked() && checkBox48.isChecked() && checkBox49.isChecked() && checkBox50.isChecked() && checkBox51.isChecked()) {
						area6CheckBox.setChecked(true);
					}
					if (checkBox52.isChecked() && checkBox53.isChecked() && checkBox54.isChecked() && checkBox55.isChecked() && checkBox56.isChecked() && checkBox57.isChecked()) {
						area7CheckBox.setChecked(true);
					}
					if (checkBox58.isChecked() && checkBox59.isChecked() && checkBox60.isChecked() && checkBox61.isChecked() && checkBox62.isChecked() && checkBox63.isChecked() && checkBox64.isChecked() && checkBox65.isChecked() && checkBox66.isChecked() && checkBox67.isChecked() && checkBox68.isChecked() && checkBox69.isChecked()) {
						area8CheckBox.setChecked(true);
					}
					// area9 has a single member, so it simply mirrors checkBox70.
					if (checkBox70.isChecked()) {
						area9CheckBox.setChecked(true);
					}
					if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
						allCheckBox.setChecked(true);
					}
				} else {
					allCheckBox.setChecked(true);
					area1CheckBox.setChecked(true);
					area2CheckBox.setChecked(true);
					area3CheckBox.setChecked(true);
					area4CheckBox.setChecked(true);
					area5CheckBox.setChecked(true);
					area6CheckBox.setChecked(true);
					area7CheckBox.setChecked(true);
					area8CheckBox.setChecked(true);
					area9CheckBox.setChecked(true);
					for (Object checkBox : checkBoxList) {
						((CheckBox)checkBox).setChecked(true);
					}
				}
				// Pushes the region state to list indexes 0–4, then checks "all" only when all
				// nine regions are checked. Unchecking the region always clears "all".
				area1CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < 5; i++) {
							((CheckBox)checkBoxList.get(i)).setChecked(((CheckBox)v).isChecked());
						}
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule for indexes 5–19, the fifteen-province region.
				area2CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 5; i < 20; i++) {
							((CheckBox)checkBoxList.get(i)).setChecked(((CheckBox)v).isChecked());
						}
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule for indexes 20–27.
				area3CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 20; i < 28; i++) {
							((CheckBox)checkBoxList.get(i)).setChecked(((CheckBox)v).isChecked());
						}
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule for indexes 28–34.
				area4CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 28; i < 35; i++) {
							((CheckBox)checkBoxList.get(i)).setChecked(((CheckBox)v).isChecked());
						}
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule for indexes 35–42.
				area5CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 35; i < 43; i++) {
							((CheckBox)checkBoxList.get(i)).setChecked(((CheckBox)v).isChecked());
						}
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule for indexes 43–50.
				area6CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 43; i < 51; i++) {
							((CheckBox)checkBoxList.get(i)).setChecked(((CheckBox)v).isChecked());
						}
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule for indexes 51–56.
				area7CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 51; i < 57; i++) {
							((CheckBox)checkBoxList.get(i)).setChecked(((CheckBox)v).isChecked());
						}
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// Same rule for indexes 57–68, the twelve-province region.
				area8CheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 57; i < 69; i++) {
							((CheckBox)checkBoxList.get(i)).setChecked(((CheckBox)v).isChecked());
						}
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				});
				// area9 controls only index 69. Apart from that it follows the same "all" rule as
				// the other regions.
				View.OnClickListener area9ClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						((CheckBox)checkBoxList.get(69)).setChecked(((CheckBox)v).isChecked());
						if (((CheckBox)v).isChecked()) {
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							allCheckBox.setChecked(false);
						}
					}
				};
				area9CheckBox.setOnClickListener(area9ClickListener);
				// Sets every region and all 70 provinces to the new state of "all". None of these
				// setChecked calls fires the click listeners.
				allCheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						area1CheckBox.setChecked(((CheckBox)v).isChecked());
						area2CheckBox.setChecked(((CheckBox)v).isChecked());
						area3CheckBox.setChecked(((CheckBox)v).isChecked());
						area4CheckBox.setChecked(((CheckBox)v).isChecked());
						area5CheckBox.setChecked(((CheckBox)v).isChecked());
						area6CheckBox.setChecked(((CheckBox)v).isChecked());
						area7CheckBox.setChecked(((CheckBox)v).isChecked());
						area8CheckBox.setChecked(((CheckBox)v).isChecked());
						area9CheckBox.setChecked(((CheckBox)v).isChecked());
						for (int i = 0; i < 70; i++) {
							((CheckBox)checkBoxList.get(i)).setChecked(((CheckBox)v).isChecked());
						}
					}
				});
				// One listener per box in indexes 0–4. The loop index is not used inside the
				// listener, which always inspects the whole group.
				for (int i = 0; i < 5; i++) {
					((CheckBox)checkBoxList.get(i)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (((CheckBox)v).isChecked()) {
								if (checkBox01.isChecked() && checkBox02.isChecked() && checkBox03.isChecked() && checkBox04.isChecked() && checkBox05.isChecked()) {
									area1CheckBox.setChecked(true);
								}
								if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
									allCheckBox.setChecked(true);
								}
							} else {
								area1CheckBox.setChecked(false);
								allCheckBox.setChecked(false);
							}
						}
					});
				}
				// Province boxes 06–20 complete area2 only when all fifteen are checked.
				// Unchecking any one clears area2 and "all".
				for (int i = 5; i < 20; i++) {
					((CheckBox)checkBoxList.get(i)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (((CheckBox)v).isChecked()) {
								if (checkBox06.isChecked() && checkBox07.isChecked() && checkBox08.isChecked() && checkBox09.isChecked() && checkBox10.isChecked() && checkBox11.isChecked() && checkBox12.isChecked() && checkBox13.isChecked() && checkBox14.isChecked() && checkBox15.isChecked() && checkBox16.isChecked() && checkBox17.isChecked() && checkBox18.isChecked() && checkBox19.isChecked() && checkBox20.isChecked()) {
									area2CheckBox.setChecked(true);
								}
								if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
									allCheckBox.setChecked(true);
								}
							} else {
								area2CheckBox.setChecked(false);
								allCheckBox.setChecked(false);
							}
						}
					});
				}
				// Boxes 21–28 maintain area3 and "all" in the same way.
				for (int i = 20; i < 28; i++) {
					((CheckBox)checkBoxList.get(i)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (((CheckBox)v).isChecked()) {
								if (checkBox21.isChecked() && checkBox22.isChecked() && checkBox23.isChecked() && checkBox24.isChecked() && checkBox25.isChecked() && checkBox26.isChecked() && checkBox27.isChecked() && checkBox28.isChecked()) {
									area3CheckBox.setChecked(true);
								}
								if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
									allCheckBox.setChecked(true);
								}
							} else {
								area3CheckBox.setChecked(false);
								allCheckBox.setChecked(false);
							}
						}
					});
				}
				// Boxes 29–35 maintain area4 and "all" in the same way.
				for (int i = 28; i < 35; i++) {
					((CheckBox)checkBoxList.get(i)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (((CheckBox)v).isChecked()) {
								if (checkBox29.isChecked() && checkBox30.isChecked() && checkBox31.isChecked() && checkBox32.isChecked() && checkBox33.isChecked() && checkBox34.isChecked() && checkBox35.isChecked()) {
									area4CheckBox.setChecked(true);
								}
								if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
									allCheckBox.setChecked(true);
								}
							} else {
								area4CheckBox.setChecked(false);
								allCheckBox.setChecked(false);
							}
						}
					});
				}
				// Boxes 36–43 maintain area5 and "all" in the same way.
				for (int i = 35; i < 43; i++) {
					((CheckBox)checkBoxList.get(i)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (((CheckBox)v).isChecked()) {
								if (checkBox36.isChecked() && checkBox37.isChecked() && checkBox38.isChecked() && checkBox39.isChecked() && checkBox40.isChecked() && checkBox41.isChecked() && checkBox42.isChecked() && checkBox43.isChecked()) {
									area5CheckBox.setChecked(true);
								}
								if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
									allCheckBox.setChecked(true);
								}
							} else {
								area5CheckBox.setChecked(false);
								allCheckBox.setChecked(false);
							}
						}
					});
				}
				// Boxes 44–51 maintain area6 and "all" in the same way.
				for (int i = 43; i < 51; i++) {
					((CheckBox)checkBoxList.get(i)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (((CheckBox)v).isChecked()) {
								if (checkBox44.isChecked() && checkBox45.isChecked() && checkBox46.isChecked() && checkBox47.isChecked() && checkBox48.isChecked() && checkBox49.isChecked() && checkBox50.isChecked() && checkBox51.isChecked()) {
									area6CheckBox.setChecked(true);
								}
								if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
									allCheckBox.setChecked(true);
								}
							} else {
								area6CheckBox.setChecked(false);
								allCheckBox.setChecked(false);
							}
						}
					});
				}
				// Boxes 52–57 maintain area7 and "all" in the same way.
				for (int i = 51; i < 57; i++) {
					((CheckBox)checkBoxList.get(i)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (((CheckBox)v).isChecked()) {
								if (checkBox52.isChecked() && checkBox53.isChecked() && checkBox54.isChecked() && checkBox55.isChecked() && checkBox56.isChecked() && checkBox57.isChecked()) {
									area7CheckBox.setChecked(true);
								}
								if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
									allCheckBox.setChecked(true);
								}
							} else {
								area7CheckBox.setChecked(false);
								allCheckBox.setChecked(false);
							}
						}
					});
				}
				// Boxes 58–69 maintain area8 and "all" in the same way.
				for (int i = 57; i < 69; i++) {
					((CheckBox)checkBoxList.get(i)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (((CheckBox)v).isChecked()) {
								if (checkBox58.isChecked() && checkBox59.isChecked() && checkBox60.isChecked() && checkBox61.isChecked() && checkBox62.isChecked() && checkBox63.isChecked() && checkBox64.isChecked() && checkBox65.isChecked() && checkBox66.isChecked() && checkBox67.isChecked() && checkBox68.isChecked() && checkBox69.isChecked()) {
									area8CheckBox.setChecked(true);
								}
								if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
									allCheckBox.setChecked(true);
								}
							} else {
								area8CheckBox.setChecked(false);
								allCheckBox.setChecked(false);
							}
						}
					});
				}
				// Because checkBox70 is the only member of area9, checking it always checks area9.
				// It then may complete "all".
				View.OnClickListener checkBox70ClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (((CheckBox)v).isChecked()) {
							if (checkBox70.isChecked()) {
								area9CheckBox.setChecked(true);
							}
							if (area1CheckBox.isChecked() && area2CheckBox.isChecked() && area3CheckBox.isChecked() && area4CheckBox.isChecked() && area5CheckBox.isChecked() && area6CheckBox.isChecked() && area7CheckBox.isChecked() && area8CheckBox.isChecked() && area9CheckBox.isChecked()) {
								allCheckBox.setChecked(true);
							}
						} else {
							area9CheckBox.setChecked(false);
							allCheckBox.setChecked(false);
						}
					}
				};
				((CheckBox)checkBoxList.get(69)).setOnClickListener(checkBox70ClickListener);
				
				// With no stored old provinces, everything starts checked, the same state the
				// earlier else branch sets.
				if (savedSearch.get("oldCountry") == null || savedSearch.get("oldCountry").toString().length() == 0) {
					allCheckBox.setChecked(true);
					area1CheckBox.setChecked(true);
					area2CheckBox.setChecked(true);
					area3CheckBox.setChecked(true);
					area4CheckBox.setChecked(true);
					area5CheckBox.setChecked(true);
					area6CheckBox.setChecked(true);
					area7CheckBox.setChecked(true);
					area8CheckBox.setChecked(true);
					area9CheckBox.setChecked(true);
					for (int i = 0; i < 70; i++) {
						((CheckBox)checkBoxList.get(i)).setChecked(true);
					}
				}
				
				final Dialog dialog2 = dialog;
				dialog2.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// oldCountryIdBuilder becomes the stored value and oldCountryBuilder the
						// label. Both hold the same comma-joined names.
						StringBuilder oldCountryBuilder = new StringBuilder();
						if (allCheckBox.isChecked()) {
							// An empty oldCountry string means no province filter, so the label
							// switches to the "all old provinces" text.
							savedSearch.put("oldCountry", "");
							oldCountryBuilder.append("旧国名すべて");
							
						} else {
							StringBuilder oldCountryIdBuilder = new StringBuilder();
							for (int i = 0; i < 70; i++) {
								if (((CheckBox)checkBoxList.get(i)).isChecked()) {
									oldCountryIdBuilder.append(oldCountry[i]).append(",");
									oldCountryBuilder.append(oldCountry[i]).append(",");
								}
							}
							// Every name is two characters, so each selected province adds three.
							// A length above 2 therefore means a trailing comma to remove. For
							// example, "大和,伊勢," becomes "大和,伊勢".
							if (oldCountryIdBuilder.length() > 2) {
								oldCountryIdBuilder.deleteCharAt(oldCountryIdBuilder.lastIndexOf(","));
								oldCountryBuilder.deleteCharAt(oldCountryBuilder.lastIndexOf(","));
							}
							savedSearch.put("oldCountry", oldCountryIdBuilder.toString());
						}
						// An old-province choice resets the prefecture filter to "00" (all),
						// keeping the two area filters exclusive.
						savedSearch.put("prefecture", "00");
						((TextView)getView().findViewById(R.id.areaTextView)).setText(oldCountryBuilder.toString());
						dialog2.dismiss();
					}
				});
				dialog2.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog2.dismiss();
					}
				});
				dialog2.show();
			}
		});

		// Opens the five user-status check boxes, preset from the stored "1" flags. The map is
		// updated only when OK is pressed.
		view.findViewById(R.id.userStatusButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new Dialog(getActivity());
				dialog.setTitle("ユーザーデータ");
				dialog.setContentView(R.layout.user_status_dialog);
				final CheckBox visitedCheckBox = (CheckBox)dialog.findViewById(R.id.visitedCheckBox);
				final CheckBox planCheckBox = (CheckBox)dialog.findViewById(R.id.planCheckBox);
				final CheckBox unVisitedCheckBox = (CheckBox)dialog.findViewById(R.id.unVisitedCheckBox);
				final CheckBox autographCheckBox = (CheckBox)dialog.findViewById(R.id.autographCheckBox);
				final CheckBox favoriteCheckBox = (CheckBox)dialog.findViewById(R.id.favoriteCheckBox);
				// Only the String "1" checks a box. A missing key or any other value leaves it
				// unchecked.
				if (savedSearch.get("visitedFlg") != null && savedSearch.get("visitedFlg").equals("1")) {
					visitedCheckBox.setChecked(true);
				}
				if (savedSearch.get("planFlg") != null && savedSearch.get("planFlg").equals("1")) {
					planCheckBox.setChecked(true);
				}
				if (savedSearch.get("unVisitedFlg") != null && savedSearch.get("unVisitedFlg").equals("1")) {
					unVisitedCheckBox.setChecked(true);
				}
				if (savedSearch.get("autographFlg") != null && savedSearch.get("autographFlg").equals("1")) {
					autographCheckBox.setChecked(true);
				}
				if (savedSearch.get("favoriteFlg") != null && savedSearch.get("favoriteFlg").equals("1")) {
					favoriteCheckBox.setChecked(true);
				}

				// Writes an explicit "1" or "0" for every flag, so the save always finds a
				// non-null value for each one. It then rebuilds the summary label.
				dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StringBuilder userStatusBuilder = new StringBuilder();
						if (visitedCheckBox.isChecked()) {
							savedSearch.put("visitedFlg", "1");
							userStatusBuilder.append("参拝済み,");
						} else {
							savedSearch.put("visitedFlg", "0");
						}
						if (planCheckBox.isChecked()) {
							savedSearch.put("planFlg", "1");
							userStatusBuilder.append("参拝予定,");
						} else {
							savedSearch.put("planFlg", "0");
						}
						if (unVisitedCheckBox.isChecked()) {
							savedSearch.put("unVisitedFlg", "1");
							userStatusBuilder.append("未参拝,");
						} else {
							savedSearch.put("unVisitedFlg", "0");
						}
						if (autographCheckBox.isChecked()) {
							savedSearch.put("autographFlg", "1");
							userStatusBuilder.append("御朱印済,");
						} else {
							savedSearch.put("autographFlg", "0");
						}
						if (favoriteCheckBox.isChecked()) {
							savedSearch.put("favoriteFlg", "1");
							userStatusBuilder.append("お気に入り,");
						} else {
							savedSearch.put("favoriteFlg", "0");
						}
						// Drops the last separator, or shows "指定しない" when no flag is set.
						if (userStatusBuilder.length() > 0) {
							userStatusBuilder.deleteCharAt(userStatusBuilder.lastIndexOf(","));
						} else {
							userStatusBuilder.append("指定しない");
						}
						((TextView)getView().findViewById(R.id.userStatusTextView)).setText(userStatusBuilder.toString());
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		// Shown on every view creation and dismissed by the Handler once the category response has
		// been handled.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //スタイル
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// The thread runs run() on this fragment, which fetches the categories and then signals
		// the Handler.
		new Thread(this).start(); // スレッド開始
		return view;
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference keeps a detached fragment from holding on to its former host.
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the action bar style is applied again each time the fragment
		// becomes visible.
		getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
		try {
			if(isAdded()){
				// Screen reporting is guarded by isAdded(), and any exception is only printed, so
				// an analytics failure cannot stop the fragment from starting.
				FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(getActivity());
				mAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// A missing action bar throws here. The exception is caught and printed, so the title
			// is simply not set.
			getActivity().getActionBar().setTitle("検索条件登録");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes items that were already in the menu, so only the insert or update
		// items defined here remain.
		menu.clear();
		// New searches get the insert menu and existing ones the update menu. Both are handled
		// through the menu_save and menu_delete ids below.
		if (searchId == 0) {
			inflater.inflate(R.menu.menu_insert, menu);
		} else {
			inflater.inflate(R.menu.menu_update, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// アプリ上部にあるツールバーのボタンを押した時の挙動
		int id = item.getItemId();
		try {
			if (id == R.id.menu_delete) {
				// The flag is set before the dialog opens because UpdateListener's task reads
				// delFlg when it builds the request and the result text.
				delFlg = "1";
				new AlertDialog.Builder(getActivity())
				.setTitle("削除").setMessage("検索条件を削除します")
				.setPositiveButton("はい", new SearchEditFragment.UpdateListener())
				.setNegativeButton("キャンセル", null)
				.show();
				return true;
			} else if (id == R.id.menu_save) {
				// A save clears any delete flag left over from a delete dialog that was cancelled.
				delFlg = "0";
				EditText nameEditText = (EditText)getView().findViewById(R.id.nameEditText);
				// An empty name stops the save with a notice and never reaches UpdateListener.
				if (nameEditText.getText().length() == 0) {
					new AlertDialog.Builder(getActivity())
					.setTitle("お知らせ").setMessage("名称を入力してください")
					.setNeutralButton("OK", null)
					.show();
					return true;
				} else {
					new AlertDialog.Builder(getActivity())
					.setTitle("保存").setMessage("検索条件を保存します")
					.setPositiveButton("はい", new SearchEditFragment.UpdateListener())
					.setNegativeButton("キャンセル", null)
					.show();
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	public void run() {
		// スレッド処理
		str = doGet(); // リクエスト
		// The empty message carries no data. The Handler reads the str field written on the line
		// above.
		handler.sendEmptyMessage(0);
	}

	// サーバへリクエスト
	public String doGet() {
		// The query string is fixed at jbKind=0, so the category list does not depend on the
		// toggle's value.
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/categoryJSON.htm?jbKind=0";
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestProperty("ClientName", "myojiAndroid");
			// Opening the stream sends the request. A non-success status or a network error throws
			// and ends in the catch, which returns null.
			InputStream in = con.getInputStream();
			// InputStream->StringBuilder
			InputStreamReader inReader = new InputStreamReader(in);
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[1024];
			int length = 0;
			// read returns -1 at end of stream, and each pass appends exactly the characters read.
			// A 300-character body, for example, arrives in a single 300-character chunk.
			while ((length = inReader.read(buffer)) >= 0) {
				sb.append(buffer, 0, length);
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure yields null. The Handler treats null like an empty or "fail" body and
			// skips filling the spinner.
			return null;
		}
	}

	// JSONデータを中身で分割しListへ格納
    public List<Map<String, Object>> parseJSON(String str) {
        // Expects an object with a "list" array whose entries have categoryId and categoryName. It
        // returns one map per entry, after a leading placeholder.
        JSONObject rootObject;
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        JSONArray jsonArray;
        try {
            rootObject = new JSONObject(str);
            jsonArray = rootObject.getJSONArray("list");
            String[] categoryStrings = null;
            List<String> categoryArrayList = new ArrayList<String>();
            Map<String, Object> item;
            // The empty first map pairs with the "指定しない" label, so that spinner position 0 stands
            // for no category and positions line up with categoryList indexes.
            item = new HashMap<String, Object>();
            categoryArrayList.add("指定しない");
            result.add(item);
            for (int i = 0; i < jsonArray.length(); i++) {
            	item = new HashMap<String, Object>();
            	// Each id and name is stored as a String, which is why later readers call
            	// toString() and Integer.parseInt on them.
            	item.put("categoryId", jsonArray.getJSONObject(i).getString("categoryId"));
            	item.put("categoryName", jsonArray.getJSONObject(i).getString("categoryName"));
                result.add(item);
            	categoryArrayList.add(jsonArray.getJSONObject(i).getString("categoryName"));
            }
            categoryStrings = categoryArrayList.toArray(new String[0]);
            // The labels are published to the field only after the whole array has been read.
            this.categoryStrings = categoryStrings;
        } catch (JSONException ejson) {
        }
        // On a JSONException the entries parsed so far are returned, and the categoryStrings field
        // keeps its earlier value.
        return result;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_MAP:
			switch (resultCode) {
			case Activity.RESULT_OK:
                // Created on the thread running onActivityResult, so the posted Runnable comes
                // back to that thread's looper to touch the views.
                final Handler mHandler = new Handler();
                Thread mThread = new Thread(new Runnable(){
					@Override
					public void run() {
				        try{
				            // The worker waits one second before posting. An interrupt only cuts
				            // the wait short.
				            Thread.sleep(1000);
				        }catch(InterruptedException e){
				        }
				        mHandler.post(new Runnable(){
							@Override
							public void run() {
								Bundle extras = data.getExtras();
								// The coordinates are stored as Doubles. The zoom is cast down to
								// int, so 12.7 becomes 12.
								savedSearch.put("latitude", extras.getDouble("latitude"));
								savedSearch.put("longitude", extras.getDouble("longitude"));
								savedSearch.put("zoom", (int)extras.getDouble("zoom"));
								// Same "%.4f" formatting as the restore in onCreateView, so the
								// label looks the same after a restart.
								String mapText = " 緯度：" + String.format("%.4f", extras.getDouble("latitude"));
								mapText += " 経度：" + String.format("%.4f", extras.getDouble("longitude"));
								((TextView)getView().findViewById(R.id.mapTextView)).setText(mapText);
							}
				        });
					}
                }
              );
              mThread.start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Records visibility in the static field after the framework has processed the hint.
		isVisible = isVisibleToUser;
	}

	/**
	 * Returns false without a dialog for a new search whose comment field is empty. Otherwise it
	 * shows a confirmation and returns true; the fragment is popped only when OK is pressed.
	 */
	public boolean onBackPressed() {
		EditText commentEditText = (EditText)getView().findViewById(R.id.commentEditText);
		if (searchId == 0 && commentEditText.getText().length() == 0) {
			return false;
		} else {
			new AlertDialog.Builder(getActivity())
			.setTitle("検索条件登録").setMessage("保存せず前の画面に戻ります。よろしいですか？")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Leaves without saving by popping this fragment off the back stack.
					getFragmentManager().popBackStack();
				}
			})
			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
			return true;
		}
    }

	/**
	 * Callback type for mListener, taking a Uri.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * Handles the positive button of both the save and the delete confirmations. delFlg, set
	 * beforehand, tells the two apart.
	 */
	public class UpdateListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Any other button does nothing. The task runs on the thread-pool executor, so it does
			// not wait behind other serially queued AsyncTasks.
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// サーバへリクエスト
				new AsyncTask<Void, Void, Void>() {
					// These field initialisers run when the task is constructed inside the dialog
					// click, on the UI thread, so the getView() lookups happen before any
					// background work.
					String result = "";
					EditText nameEditText = (EditText)getView().findViewById(R.id.nameEditText);
					EditText jbNameEditText = (EditText)getView().findViewById(R.id.jbNameEditText);
					EditText godsEditText = (EditText)getView().findViewById(R.id.godsEditText);
					EditText distanceEditText = (EditText)getView().findViewById(R.id.distanceEditText);
					EditText addressEditText = (EditText)getView().findViewById(R.id.addressEditText);
					Spinner spinner = (Spinner)getView().findViewById(R.id.spinner);
					String name;
					String jbName;
					String gods;
					String distance;
					String address;
					String categoryId           = "";
					String categoryName           = "";
					@Override
					protected void onPreExecute() {
						// The text is copied into plain Strings here, on the UI thread, so
						// doInBackground never reads the views.
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("データ取得中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //スタイル
						progressDialog.setCancelable(true);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
						// テキスト文字列に変換
						name = nameEditText.getText().toString();
						jbName = jbNameEditText.getText().toString();
						gods = godsEditText.getText().toString();
						distance = distanceEditText.getText().toString();
						address = addressEditText.getText().toString();
						// 選択しているカテゴリ名、カテゴリIDを取得
						if(spinner.getSelectedItemPosition() > 0) {
							// Position 0 is the placeholder, so only positions above 0 carry a
							// category. Otherwise categoryId and categoryName stay empty.
							categoryName = categoryList.get(spinner.getSelectedItemPosition()).get("categoryName").toString();
							categoryId = categoryList.get(spinner.getSelectedItemPosition()).get("categoryId").toString();
						}
					}
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// Built from two string resources. A save and a delete both go to the
							// same endpoint and differ only in flgDel.
							String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertSavedSearch.htm";
							// リクエスト パラメータ
							MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
							// The searchId part is omitted for a new entry.
							if (searchId != 0) {
								multipartBuilder.addFormDataPart("searchId", Integer.toString(searchId));
							}
							// Missing location keys are posted as "0", the same value the reset
							// button stores, so the server always receives all three location
							// fields.
							if (savedSearch.containsKey("longitude")) {
								multipartBuilder.addFormDataPart("longitude", savedSearch.get("longitude").toString());
							} else {
								multipartBuilder.addFormDataPart("longitude", "0");
							}
							if (savedSearch.containsKey("latitude")) {
								multipartBuilder.addFormDataPart("latitude", savedSearch.get("latitude").toString());
							} else {
								multipartBuilder.addFormDataPart("latitude", "0");
							}
							if (savedSearch.containsKey("zoom")) {
								multipartBuilder.addFormDataPart("zoom", savedSearch.get("zoom").toString());
							} else {
								multipartBuilder.addFormDataPart("zoom", "0");
							}
							// A missing prefecture defaults to "00" (all), and a missing
							// oldCountry to the empty string, matching what the two dialogs store
							// for "all".
							if (savedSearch.containsKey("prefecture")) {
								multipartBuilder.addFormDataPart("prefecture", savedSearch.get("prefecture").toString());
							} else {
								multipartBuilder.addFormDataPart("prefecture", "00");
							}
							if (savedSearch.containsKey("oldCountry")) {
								multipartBuilder.addFormDataPart("oldCountry", savedSearch.get("oldCountry").toString());
							} else {
								multipartBuilder.addFormDataPart("oldCountry", "");
							}
							// Each flag needs a non-null value as well as a key. Otherwise "0" is
							// posted.
							if (savedSearch.containsKey("visitedFlg") && savedSearch.get("visitedFlg") != null) {
								multipartBuilder.addFormDataPart("visitedFlg", savedSearch.get("visitedFlg").toString());
							} else {
								multipartBuilder.addFormDataPart("visitedFlg", "0");
							}
							if (savedSearch.containsKey("planFlg") && savedSearch.get("planFlg") != null) {
								multipartBuilder.addFormDataPart("planFlg", savedSearch.get("planFlg").toString());
							} else {
								multipartBuilder.addFormDataPart("planFlg", "0");
							}
							if (savedSearch.containsKey("unVisitedFlg") && savedSearch.get("unVisitedFlg") != null) {
								multipartBuilder.addFormDataPart("unVisitedFlg", savedSearch.get("unVisitedFlg").toString());
							} else {
								multipartBuilder.addFormDataPart("unVisitedFlg", "0");
							}
							if (savedSearch.containsKey("autographFlg") && savedSearch.get("autographFlg") != null) {
								multipartBuilder.addFormDataPart("autographFlg", savedSearch.get("autographFlg").toString());
							} else {
								multipartBuilder.addFormDataPart("autographFlg", "0");
							}
							if (savedSearch.containsKey("favoriteFlg") && savedSearch.get("favoriteFlg") != null) {
								multipartBuilder.addFormDataPart("favoriteFlg", savedSearch.get("favoriteFlg").toString());
							} else {
								multipartBuilder.addFormDataPart("favoriteFlg", "0");
							}
							multipartBuilder.addFormDataPart("name", name);
							multipartBuilder.addFormDataPart("jbName", jbName);
							multipartBuilder.addFormDataPart("gods", gods);
							multipartBuilder.addFormDataPart("address", address);
							multipartBuilder.addFormDataPart("jbKind", jbKind);
							// The keyword is always posted empty; the text fields now carry the
							// values.
							multipartBuilder.addFormDataPart("keyword", "");
							multipartBuilder.addFormDataPart("categoryId", categoryId);
							multipartBuilder.addFormDataPart("categoryName", categoryName);
							// After a save, kind no longer equals "0", "1", "2" or "5", so a
							// restore from this map does not reapply the old keyword.
							savedSearch.put("kind", "00");
							// 半径
							if (distance.length() != 0 && StringUtil.isNumber(distance)) {
								multipartBuilder.addFormDataPart("distance", distance);
							}
							else {
								savedSearch.put("distance", "0");
							}
							multipartBuilder.addFormDataPart("flgDel", delFlg);
							// The account email and hashed password are read from the app
							// preferences, with "" as the default when nothing is stored.
							SharedPreferences prefs = getActivity().getSharedPreferences(
									getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);
							// プリファレンスからユーザー情報を取得
							multipartBuilder.addFormDataPart("email", prefs.getString(getText(R.string.email).toString(), ""));
							multipartBuilder.addFormDataPart("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), ""));
							MultipartBody requestBody = multipartBuilder.build();
							// インスタンス生成
							OkHttpClient client = new OkHttpClient();
							Request request = new Request.Builder()
							.header("ClientName", "myojiAndroid")
							.url(url).post(requestBody).build();
				
							// A blocking call, acceptable here because doInBackground runs off the
							// UI thread.
							Response response = client.newCall(request).execute();
				
							// A non-2xx reply throws into the catch below, which leaves result as
							// "" so that onPostExecute reports failure.
							if (!response.isSuccessful()) {
								throw new IOException("Unexpected code " + response);
							}
							// Any exception, including the one thrown above, is swallowed. result
							// keeps its initial "" and onPostExecute shows the failure message.
							result = response.body().string();
						} catch (Exception e) {

						}
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						try {
							// Dismisses whatever dialog the shared field holds now, which is
							// normally the one shown in onPreExecute.
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							// delFlg still holds the value set by the menu handler, so the message
							// says "保存" for a save and "削除" for a delete.
							String verb = "保存";
							if (delFlg.equals("1")) {
								verb = "削除";
							}
							// Only an empty body or the exact text {"result":"fail"} counts as
							// failure. Any other body, including other JSON, is reported as
							// success.
							if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
								new AlertDialog.Builder(getActivity())
								.setMessage(verb.concat("できませんでした"))
								.setNeutralButton("OK", null)
								.show();
							} else {
								// The OK button of the success message goes through SavedListener,
								// which leaves the screen.
								new AlertDialog.Builder(getActivity())
								.setMessage(verb.concat("しました"))
								.setNeutralButton("OK", new SavedListener())
								.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Pops this fragment after a successful save or delete, but only for the neutral button that
	 * the success dialog uses.
	 */
	public class SavedListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// 前の画面に遷移
			switch ( which ) {
			case DialogInterface.BUTTON_NEUTRAL:
				getFragmentManager().popBackStack();
				break;
			}
		}
	}

	/**
	 * ハンドラ
	 */
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that constructed the fragment, after run() has stored
		// str. It fills the spinner and then dismisses the progress dialog in every case.
		@Override
		public void handleMessage(Message msg) {
			try {
				// The spinner is filled only for a usable body. Null, empty or the literal "fail"
				// skip straight to dismissing the progress dialog.
				if (str != null && str.length() != 0 && !str.equals("fail")) {
					// parseJSON also sets the categoryStrings field, which the adapter on the next
					// lines reads.
					categoryList = parseJSON(str);
					// カテゴリスピナーの初期化
					Spinner spinner = (Spinner)getView().findViewById(R.id.spinner);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categoryStrings);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					// 保存済みのカテゴリIDに対応する項目を選択
					if (savedSearch != null && !savedSearch.isEmpty()) {
						// The stored categoryId is used only when it is numeric. The placeholder
						// entry at index 0 has no id and is skipped by the null check below.
						if (savedSearch.get("categoryId") != null && StringUtil.isNumber(savedSearch.get("categoryId").toString())) {
							for (int i = 0; i < categoryList.size(); i++) {
								if (categoryList.get(i).get("categoryId") != null) {
									// The ids are compared as integers, so "07" matches "7". If
									// several entries match, the last one stays selected.
									if (Integer.parseInt(savedSearch.get("categoryId").toString()) == Integer.parseInt(categoryList.get(i).get("categoryId").toString())) {
										spinner.setSelection(i);
									}
								}
							}
						}
					}
				}
				// The dialog is closed even when the spinner was not filled, so a failed download
				// does not leave the screen blocked.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
}
