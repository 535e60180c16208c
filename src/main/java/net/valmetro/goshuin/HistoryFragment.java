/*
 * Shows the user's browsing history one page at a time, read from the local SQLite store, either
 * as a scrollable list of rows or as markers on an embedded map, with a menu item switching
 * between the two. getHistory is the hub: onStart, the previous/next buttons and the delete dialog
 * all call it, and it rebuilds the rows, updates paging buttons and title, may show an
 * interstitial ad, and asks the map to redraw. The current page number and the loaded historyList
 * are shared by the row click handlers, the paging listeners and onMapReady. The MapView needs
 * each fragment lifecycle call forwarded to it.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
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
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends Fragment implements OnMapReadyCallback {
    private OnFragmentInteractionListener mListener;

    /**
     * Source of history pages and the target of deletes; obtained as a shared instance in
     * onCreate, so it must be set before onStart calls getHistory.
     */
    SqliteUserData sqliteUserData;
    /**
     * One-based page index; the paging listeners change it by one before reloading, and the button
     * enabling in getHistory keeps it at 1 or above.
     */
    int page = 1;
    /**
     * Rows of the page now on screen, replaced on every successful getHistory; click handlers and
     * onMapReady read it later, so they see whichever page was loaded last.
     */
    List<Map<String,Object>> historyList;
    /**
     * Indexed by the numeric prefecture code stored with each row, with the 47 names at indices 1
     * to 47; a stored code of 13 yields 東京都, which is prefixed to the address.
     */
    List<String> prefectureKanji = Arrays.asList("","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","茨城県",
            "栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県","富山県","石川県","福井県","山梨県",
            "長野県","岐阜県","静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県",
            "鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県","福岡県","佐賀県",
            "長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県","");

    /**
     * Null until an ad finishes loading, and set back to null when the user dismisses it.
     */
    private InterstitialAd interstitial;
    /**
     * Assigned in onCreateView; the lifecycle overrides null-check it because they can run when no
     * view was created.
     */
    private MapView mMapView;

    public HistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // The store is handed the asset manager as well as the activity.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), this.getResources().getAssets());
        String isSuperPremium = ((GoshuinApplication) getActivity().getApplication()).isSuperPremium;
        // Only users whose flag is the string "0" get an ad loaded; within this class this is the
        // only place loading starts.
        if(isSuperPremium.equals("0")){
            loadInterstitial();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.history, container, false);

        Button button = (Button) view.findViewById(R.id.nextButton);
        button.setOnClickListener(nextSearchListener);
        button = (Button) view.findViewById(R.id.previousButton);
        button.setOnClickListener(previousSearchListener);

        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before any other forwarded lifecycle
        // call, or the map will not render.
        mMapView.onCreate(savedInstanceState);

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
        super.onDestroy();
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
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().getActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.actionbar_tile));

        try {
            // Bails out if the fragment is no longer attached, since getActivity would then be
            // null for the analytics call and the reload.
            if(!isAdded()) return;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName() );

            // Reloading on every start means returning from a detail screen via the back stack
            // redraws the current page, including any change made meanwhile.
            getHistory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            getActivity().getActionBar().setTitle("閲覧履歴");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Menu */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops menu items left by other fragments from appearing beside the
        // view-switch item.
        menu.clear();
        inflater.inflate(R.menu.menu_view_switch, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_switch) {
            LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.historyLinearLayout);
            if(linearLayout.getVisibility() == View.VISIBLE){
                // The map is re-requested on every switch to map view so its markers match the
                // page currently in historyList.
                mMapView.getMapAsync(this);
                linearLayout.setVisibility(View.GONE);
                mMapView.setVisibility(View.VISIBLE);
            } else {
                linearLayout.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.GONE);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /* InterstitialAd */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Dropping the reference after dismissal means showInterstitial becomes a no-op,
                // so later page loads do not show the same ad again.
                interstitial = null;
            }
        };
        InterstitialAd.load(
                getActivity(),
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitial = ad;
                        // The dismissal callback is attached only once an ad exists, which is what
                        // later clears the field.
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                });
    }

    public void showInterstitial() {
        // Called before any ad has loaded, this does nothing.
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }

    /* 一覧設定 */
    void getHistory() {
        try{
            // Loads the page for the current page number, then rebuilds the list container, so
            // paging and deletion both reuse this one path.
            historyList = sqliteUserData.getHistory(page);
            // On an empty or null page only a dialog appears and the method returns early, leaving
            // the old rows, buttons, title and map as they were.
            if( historyList==null || historyList.isEmpty() ){
                if(getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("閲覧履歴").setMessage("閲覧履歴がありません").setNeutralButton("OK", null).show();
                }
                return;
            }

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            final float density = displayMetrics.density;

            LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
            // Old rows are removed first; without this each reload would append a further page
            // below the previous one.
            linearLayout.removeAllViews();
            for(int i=0; i < historyList.size(); i++) {
                View view = layoutInflater.inflate(R.layout.visit_history_list, null);
                final Map<String,Object> map = historyList.get(i);

                TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                TextView addressTextView = (TextView)view.findViewById(R.id.addressTextView);
                TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                nameTextView.setText(map.get("jbName").toString());
                // The prefecture name is looked up from the numeric code and glued in front of the
                // street address with no separator.
                addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());

                // historyDate is stored in seconds, while Date expects milliseconds, so a stored
                // 1,000 becomes 1,000,000 ms.
                Date date = new Date( Long.parseLong(map.get("historyDate").toString()) * 1000 );
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
                String formattedDate = simpleDateFormat.format(date);
                dateTextView.setText("閲覧日: " + formattedDate);

                TextView accessCountTextView = (TextView)view.findViewById(R.id.accessCountTextView);
                // The visit-count widgets in the shared row layout are hidden because history rows
                // have no count to show.
                accessCountTextView.setVisibility(View.GONE);
                ImageView accessCountImageView = (ImageView)view.findViewById(R.id.accessCountImageView);
                accessCountImageView.setVisibility(View.GONE);

                try {
                    // A missing or empty image name shows the bundled placeholder instead of
                    // making a network request.
                    if(map.get("image")==null || map.get("image").toString().length()==0) {
                        imageView.setImageResource(R.drawable.no_photo_jinja);
                    } else {
                        // The image URL is the server host from resources, then /uploadImages/,
                        // then the stored file name; Picasso loads it asynchronously into the row.
                        RequestCreator requestCreator = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("image").toString());
                        // The thumbnail is 60 density-independent pixels square; at density 2.0
                        // that is 120 by 120 pixels.
                        int imageSize = (int)(60 * density);
                        requestCreator.resize(imageSize, imageSize).centerInside().into(imageView);
                    }
                } catch (Exception e) {
                }

                // The loop index is copied into a final local so the click handlers can capture
                // it.
                final int position = i;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The list may have been replaced by a shorter page after this row was
                        // built, so the captured index is checked before use.
                        if(historyList==null || position >= historyList.size()) return;
                        int jbId = Integer.parseInt(historyList.get(position).get("jbId").toString());
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        Bundle bundle = new Bundle();
                        bundle.putInt("jbId", jbId);
                        DetailFragment fragment = new DetailFragment();
                        fragment.setArguments(bundle);
                        fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                        // Adding to the back stack lets Back return here, where onStart reloads
                        // the page.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            if(historyList!=null && !historyList.isEmpty()) {
                                final Map<String,Object> map = historyList.get(position);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("履歴削除")
                                        .setMessage("履歴から" + map.get("jbName").toString() + "を削除します。よろしいですか？")
                                        .setPositiveButton("削除する", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The row is deleted by its historyId, then the same
                                                // page is reloaded; if that page is now empty the
                                                // dialog appears and the removed row stays visible.
                                                sqliteUserData.deleteHistory(Integer.parseInt(map.get("historyId").toString()));
                                                getHistory();
                                            }
                                        })
                                        .setNegativeButton("キャンセル", null)
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning true consumes the long press so the ordinary click does not
                        // also open the detail screen.
                        return true;
                    }
                });
                linearLayout.addView(view);
            }
            Button previousButton = (Button)getView().findViewById(R.id.previousButton);
            Button nextButton = (Button)getView().findViewById(R.id.nextButton);
            // Going back is possible only off page 1.
            if( page!=1 ) previousButton.setEnabled(true); else previousButton.setEnabled(false);
            // A page of exactly 50 rows is taken to mean another page may follow; with 49 rows
            // Next is disabled, and with exactly 50 a further page may turn out empty.
            if( historyList.size()==50 ) nextButton.setEnabled(true); else nextButton.setEnabled(false);
            getActivity().getActionBar().setTitle("閲覧履歴(" + page + "ページ)");

            String isSuperPremium = ((GoshuinApplication)getActivity().getApplication()).isSuperPremium;
            // Only free users with a loaded ad see it, and only after a page has loaded
            // successfully.
            if(isSuperPremium.equals("0") && interstitial!=null){
                showInterstitial();
            }

            // The map is refreshed even while hidden, so its markers already match this page when
            // the user switches to map view.
            mMapView.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    View.OnClickListener nextSearchListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            page++;
            getHistory();
        }
    };
    View.OnClickListener previousSearchListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            page--;
            getHistory();
        }
    };

    /* 地図 */
    private GoogleMap mGoogleMap;
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        MapsInitializer.initialize(getActivity());
        // Clearing removes markers from the previously shown page before the current ones are
        // added.
        mGoogleMap.clear();

        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);

        // Despite their names, nLatitude and wLongitude end up holding the minimum latitude and
        // longitude and sLatitude and eLongitude the maximum; these start values are replaced by
        // the first point whose coordinates are both between 0 and 90 or 180.
        double nLatitude = 90;
        double wLongitude = 180;
        double sLatitude = 0;
        double eLongitude = 0;

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if(historyList!=null){
            for(Map<String,Object> map: historyList) {
                double positionLatitude = Double.parseDouble(map.get("latitude").toString());
                double positionLongitude = Double.parseDouble(map.get("longitude").toString());
                // Rows with a zero latitude or longitude are treated as having no position: they
                // get no marker and do not affect the camera.
                if(positionLatitude==0 || positionLongitude==0) continue;

                if(nLatitude > positionLatitude) nLatitude = positionLatitude;
                if(sLatitude < positionLatitude) sLatitude = positionLatitude;
                if(wLongitude > positionLongitude) wLongitude = positionLongitude;
                if(eLongitude < positionLongitude) eLongitude = positionLongitude;

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(positionLatitude, positionLongitude));
                markerOptions.title(map.get("jbName").toString());
                markerOptions.snippet(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja));
                Marker marker = mGoogleMap.addMarker(markerOptions);
                // The jbId is kept as the marker tag so the info-window click can open the right
                // detail screen.
                marker.setTag(map.get("jbId").toString());
                builder.include(markerOptions.getPosition());
            }
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    String tagId = marker.getTag().toString();

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    Bundle bundle = new Bundle();
                    bundle.putInt("jbId", Integer.parseInt(tagId));
                    DetailFragment fragment = new DetailFragment();
                    fragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }

        // The first camera target is the middle of the extremes; points at latitudes 35 and 43 put
        // the centre at 39. With no usable points it falls back to latitude 45, longitude 90.
        double zoomLatitude = (nLatitude + sLatitude)/2;
        double zoomLongitude = (wLongitude + eLongitude)/2;
        // This zoom-8 view is provisional; once the map has loaded, the callback below replaces it
        // with one fitted to all markers.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(zoomLatitude, zoomLongitude), 8));
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    // LatLngBounds.Builder.build throws when no point was included, and the catch
                    // then leaves the provisional view.
                    LatLngBounds bounds = builder.build();
                    final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    float density = displayMetrics.density;

                    // The padding is 30 density-independent pixels; at density 3.0 that is 90
                    // pixels around the marker bounds.
                    int pixel = (int)(30 * density);
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, pixel);
                    mGoogleMap.moveCamera(cu);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Declared for a host activity; this class only clears its listener field in onDetach and
     * never calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
