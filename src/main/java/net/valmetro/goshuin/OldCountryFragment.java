/*
 * Shows the provinces of one old circuit as a list and opens a search for the province the user
 * taps. onCreate turns the areaId argument into a 1-based index into the parallel oldArea and
 * oldCountries tables. It keeps the circuit name for the action bar title and splits that
 * circuit's province string into countryName. onCreateView builds one list row per province in the
 * same order, so a tapped position indexes countryName directly when the SearchResultFragment
 * arguments are built.
 */
package net.valmetro.goshuin;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地域ごとの旧国名の一覧を表示
 */
public class OldCountryFragment extends Fragment {
    private static final String ARG_PARAM1 = "areaId";

    private OnFragmentInteractionListener mListener;

    private ProgressDialog progressDialog;

    /** 地域名 */
    String areaName = "";

    /** 国名 */
    String[] countryName;
    String keyword;

    /** ListView */
    ListView listView;

    /** ListViewのマッピングキー */
    private static final String[] FROM = {
            "countryName"
    };
    /**
     * Pairs by position with FROM, so the "countryName" value of each row map is written into the
     * countryNameTextView of the row layout.
     */
    private static final int[] TO = {
            R.id.countryNameTextView
    };

    /**
     * 地域名・国名の一覧テーブル
     */
    String[] oldArea = {"畿内", "東海道", "東山道", "北陸道", "山陰道",
            "山陽道", "南海道", "西海道", "北海道"};
    /**
     * Entry n of this table lists, separated by "・", the provinces of entry n of oldArea; both
     * arrays must keep the same order and their nine entries each.
     */
    String[] oldCountries = {"大和・山城・摂津・河内・和泉",
            "伊賀・伊勢・志摩・尾張・三河・遠江・駿河・甲斐・伊豆・相模・安房・上総・下総・常陸・武蔵",
            "近江・美濃・飛驒・信濃・上野・下野・陸奥・出羽",
            "若狭・越前・加賀・能登・越中・越後・佐渡",
            "丹波・丹後・但馬・因幡・伯耆・出雲・石見・隠岐",
            "播磨・美作・備前・備中・備後・安芸・周防・長門",
            "阿波・讃岐・伊予・土佐",
            "筑前・筑後・豊前・豊後・肥前・肥後・日向・大隅・薩摩・壱岐・対馬・琉球",
            "蝦夷"};

    public OldCountryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int areaId = getArguments().getInt(ARG_PARAM1);
            this.areaId = areaId;
            // areaId is 1-based and must be 1 to 9, otherwise the table lookups throw. For
            // example, areaId 7 gives "南海道" and splits into four provinces: 阿波, 讃岐, 伊予 and 土佐.
            areaName = oldArea[areaId - 1];
            countryName = oldCountries[areaId - 1].split("・");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        if(areaId != 0){
            // Written under the same key the arguments use; a zero areaId, the value when no
            // arguments were given, is not saved.
            outState.putInt("areaId", areaId);
        }
        super.onSaveInstanceState(outState);
    }

    private int areaId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // menuをonCreateOptionsMenu()でセットする、という設定
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.old_country, container, false);
        listView = (ListView) view.findViewById(R.id.listView);

        // リストに表示する項目は、HashMapを生成してそこに格納する
        List<Map<String, String>> items = new ArrayList<>();
        // Each map holds one entry keyed "countryName", the key named in FROM, so SimpleAdapter
        // can bind it to the row text.
        for (int i = 0; i < countryName.length; i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("countryName", countryName[i]);
            items.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity().getApplicationContext(), items, R.layout.old_country_list, FROM,
                TO);
        listView.setAdapter(adapter);

        // listViewから選んだら、countryNameを条件に検索結果画面を出す
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            Map<String, String> item = items.get(position);

            // 検索結果画面のフラグメントを作成
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            // The search screen receives kind "5" and jbKind "0" with the province name as
            // keyword; what those codes select is decided by SearchResultFragment.
            bundle.putString("kind", "5");
            bundle.putString("jbKind", "0");
            bundle.putString("keyword", countryName[position]);

            SearchResultFragment searchResultFragment = new SearchResultFragment();
            searchResultFragment.setArguments(bundle);
            // Replaces what is in the R.id.fragment container and goes on the back stack, so Back
            // returns to this list.
            ft.replace(R.id.fragment, searchResultFragment, searchResultFragment.getClass().getSimpleName());
            ft.addToBackStack(null);
            ft.commit();
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().getActionBar().setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_tile));

        // google analytics
        try {
            // Skips the analytics call when the fragment is no longer attached; any failure inside
            // is caught and only printed.
            if (!isAdded()) {
                return;
            }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Shows the circuit name chosen in onCreate, or an empty title when no arguments were
            // given.
            getActivity().getActionBar().setTitle(areaName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 親Activityに実装させるメソッド
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
