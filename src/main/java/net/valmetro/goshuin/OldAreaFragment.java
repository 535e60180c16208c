/*
 * Lists the regions of the old province system in a ListView and opens OldCountryFragment for the
 * tapped region. Each region name becomes a one-entry map under "countryName" so that
 * SimpleAdapter can bind it to the row's text view. The tapped row position plus one is passed as
 * "areaId", so the order of oldArea decides which id each region gets. The lifecycle hooks set the
 * action bar title and background and report the screen to Firebase Analytics.
 */
package net.valmetro.goshuin;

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
 * 旧国名の地域（五畿七道と北海道）の一覧を表示
 */
public class OldAreaFragment extends Fragment {

    /** 地域名。並びはOldCountryFragmentのareaId(1〜9)の順 */
    String[] oldArea = {"畿内", "東海道", "東山道", "北陸道", "山陰道",
            "山陽道", "南海道", "西海道", "北海道"};

    public OldAreaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.old_area, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        List<Map<String, String>> items = new ArrayList<>();
        // Builds one map per name, so items has nine entries in the same order as oldArea.
        for (int i = 0; i < oldArea.length; i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("countryName", oldArea[i]);
            items.add(item);
        }
        // Rows use the old_country_list layout, so the "countryName" key and
        // R.id.countryNameTextView must match what that layout holds.
        listView.setAdapter(new SimpleAdapter(getActivity().getApplicationContext(), items, R.layout.old_country_list,
                new String[]{"countryName"}, new int[]{R.id.countryNameTextView}));

        // 選んだ地域の旧国名一覧を出す
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            // Positions start at 0 while areaId starts at 1: tapping "東海道" at position 1 sends
            // areaId 2.
            bundle.putInt("areaId", position + 1);
            OldCountryFragment oldCountryFragment = new OldCountryFragment();
            oldCountryFragment.setArguments(bundle);
            ft.replace(R.id.fragment, oldCountryFragment, oldCountryFragment.getClass().getSimpleName());
            // With the change on the back stack, Back returns to this region list.
            ft.addToBackStack(null);
            ft.commit();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().getActionBar().setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_tile));

        // google analytics
        try {
            // Skips analytics when the fragment is no longer attached, where getActivity would
            // give null.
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
            // The title is set once the hosting activity exists; failures are printed and ignored.
            getActivity().getActionBar().setTitle("旧国名");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
