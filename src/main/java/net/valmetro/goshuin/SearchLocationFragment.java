/*
 * Lets the user search around the device's current position, a typed address or landmark, or a
 * point picked on a map, and then replaces the R.id.fragment container with a SearchResultFragment
 * that gets latitude, longitude, distance and kind "6". onCreate builds the GoogleApiClient and
 * location request, onResume connects the client and asks for fine-location permission, and
 * startLocationUpdates checks location settings before it registers this fragment for fused
 * updates. onLocationChanged and the last-known fix fetched in onConnected write lastLatitude and
 * lastLongitude, which the "here" search then reads. The typed-text path geocodes on a background
 * thread. Each search path saves its mode and distance in shared preferences, and onCreateView
 * restores them.
 */
package net.valmetro.goshuin;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Locale;

import net.myoji_yurai.util.string.StringUtil;

/**
 * Implements the GoogleApiClient connection callbacks, the fused LocationListener and a
 * settings-result callback, so one instance receives connection events, location fixes and
 * settings outcomes.
 */
public class SearchLocationFragment extends TemplateFragment implements
        GoogleApiClient.ConnectionCallbacks , GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ResultCallback<LocationSettingsResult> {
    /**
     * Request code for the fine-location permission request, which is answered in
     * onRequestPermissionsResult. It has the same value as REQUEST_CHECK_SETTINGS, but that one is
     * delivered through onActivityResult.
     */
    private static final int MY_LOCATION_REQUEST_CODE = 1;
    /**
     * Request code for LocationSelectActivity. onActivityResult only acts on this code.
     */
    private static final int REQUEST_MAP = 100;
    /**
     * Static, so the visibility flag set in setUserVisibleHint is shared by every instance of this
     * fragment.
     */
    static boolean isVisible;

    // Location updates intervals
    private static int UPDATE_INTERVAL = 10000; // 10 sec
    /**
     * Minimum spacing in milliseconds between fused updates. The preferred spacing is
     * UPDATE_INTERVAL (10 s), so fixes may arrive faster, down to every 1 s.
     */
    private static int FATEST_INTERVAL = 1000; // 1 sec
    /**
     * Request code for the system dialog that startResolutionForResult shows when location
     * settings need changing.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Built once by createLocationRequest during buildGoogleApiClient. Both the settings check and
     * requestLocationUpdates use it, so it must exist before startLocationUpdates runs.
     */
    private LocationRequest mLocationRequest;

    // bunch of location releated apis
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Last-known fix from getLastLocation in onConnected. onConnected only fetches while this is
     * null, so the cached fix is requested once per instance.
     */
    private Location mCurrentLocation;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Created in onCreate, connected in onResume and disconnected in onPause. It must be built
     * before onResume, which calls connect on it directly.
     */
    private GoogleApiClient mGoogleApiClient;

    // whether location updates have been set up
    private boolean mRequestingLocationUpdates = false;
    /**
     * Shared by the geocoding task: onPreExecute creates and shows it, and onPostExecute dismisses
     * it.
     */
    private ProgressDialog progressDialog;

    /**
     * Coordinates of the latest fix. The value 0 means "not yet known": the "here" search refuses
     * to run while either coordinate is exactly 0.
     */
    double lastLatitude;
    double lastLongitude;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. The
     * explicit zeroing only restates the default double value.
     */
    public SearchLocationFragment() {
        // Required empty public constructor
        lastLatitude = 0;
        lastLongitude = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        try {
            // Builds the client and the location request first, so both exist by the time onResume
            // connects and startLocationUpdates reads mLocationRequest.
            buildGoogleApiClient();
            // The provider client is only assigned when Play services are usable. The flag is set
            // first, so this branch runs at most once per instance.
            if(isPlayServicesAvailable(getActivity()) && !mRequestingLocationUpdates) {
                mRequestingLocationUpdates = true;
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other status shows Play services' own
     * error dialog (request code 2) and returns false. The cast means the context must be an
     * Activity whenever services are unavailable.
     */
    public static boolean isPlayServicesAvailable(Context context){
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if(status != ConnectionResult.SUCCESS){
            // Googleplayサービスを使用できない場合
            GoogleApiAvailability.getInstance().getErrorDialog((Activity)context, status, 2).show();
            return false;
        }
        return true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View inflateView = inflater.inflate(R.layout.search_location, container, false);
        final LinearLayout searchLinearLayout = inflateView.findViewById(R.id.searchLinearLayout);
        RadioGroup radioGrp = inflateView.findViewById(R.id.radioGroup);
        // Selecting the "here" button hides the address panel; any other button shows it, since
        // only text search needs typed input.
        radioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.hereRadioButton) {
                    searchLinearLayout.setVisibility(View.GONE);
                } else {
                    searchLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        
        EditText searchConditionEditText = inflateView.findViewById(R.id.searchConditionEditText);
        SharedPreferences prefs = getActivity().getSharedPreferences(
                getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        // Restores the last geocoded text, which only the text-search path saves.
        searchConditionEditText.setText(prefs.getString("searchCondition", ""));

        // Index 1 is written by the text-search path and 0 by the "here" and map paths. Only 1
        // changes the layout: it shows the panel and checks the select-location button.
        int searchButtonIndex = prefs.getInt("searchButtonIndex", 0);
        if(searchButtonIndex == 1) {
            searchLinearLayout.setVisibility(View.VISIBLE);
            RadioButton lastRadioButton = inflateView.findViewById(R.id.selectLocationRadioButton);
            lastRadioButton.setChecked(true);
        }
        // searchListener is a field initializer, so it is already set when the view is built.
        inflateView.findViewById(R.id.searchButton).setOnClickListener(searchListener);
        inflateView.findViewById(R.id.mapButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchLocationFragment.this.getActivity(),
                                            LocationSelectActivity.class);
                // Launched through the hosting activity, so the result first reaches the
                // activity's onActivityResult; the handling below keys on REQUEST_MAP.
                SearchLocationFragment.this.getActivity().startActivityForResult(intent, REQUEST_MAP);
            }
        });
        return inflateView;
    }

    /**
     * Cleared in onDetach so a detached fragment holds no listener reference.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Validates the distance first, then branches on the radio group: "here" uses the stored fix,
     * and otherwise the typed text is geocoded before navigating.
     */
    View.OnClickListener searchListener = new View.OnClickListener() {

        @Override

        public void onClick(View v) {

            EditText distanceEditText =
                    SearchLocationFragment.this.getView().findViewById(R.id.distanceEditText);
            // The distance must be non-empty and pass StringUtil.isNumber; for example "abc" or an
            // empty box shows this alert and stops.
            if (distanceEditText.getText().length()==0||!StringUtil.isNumber(distanceEditText.getText().toString())) {
                new AlertDialog.Builder(SearchLocationFragment.this.getActivity())
                        .setTitle("お知らせ")
                        .setMessage("距離を半角数字で入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }
            // Upper bound in kilometres: "20" passes and "21" is rejected.
            if (Integer.parseInt(distanceEditText.getText().toString()) > 20) {
                new AlertDialog.Builder(SearchLocationFragment.this.getActivity())
                        .setTitle("お知らせ")
                        .setMessage("距離は20km以内で入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            if(((RadioButton)SearchLocationFragment.this.getView().findViewById(R.id.hereRadioButton))
                    .isChecked()) {
                // Either coordinate still at 0 means no fix has arrived yet from onLocationChanged
                // or onConnected.
                if(lastLatitude == 0 || lastLongitude == 0) {
                    new AlertDialog.Builder(SearchLocationFragment.this.getActivity())
                            .setTitle("お知らせ")
                            .setMessage("現在地が取得できませんでした。" +
                                    "取得に時間がかかる場合がありますので、しばらくお待ち下さい。" +
                                    "\n位置情報サービスは有効に設定してください。")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                InputMethodManager inputMethodManager =
                        (InputMethodManager) SearchLocationFragment.this.getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hides the keyboard before the result fragment replaces this view.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The same checks already passed above, so distance always ends up holding the
                // validated number here.
                int distance = 0;
                if (distanceEditText.getText().length()!=0&&StringUtil.isNumber(distanceEditText.getText().toString())) {
                    distance = Integer.parseInt(distanceEditText.getText().toString());
                }

                SharedPreferences prefs = getActivity().getSharedPreferences(
                        getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Saves mode 0 and the distance. commit writes synchronously, so the values are
                // stored before the transaction runs.
                editor.putInt("searchButtonIndex", 0);
                editor.putInt("distance", distance);
                editor.commit();

                // Replaces the container with the results and adds to the back stack, so Back
                // returns to this search screen.
                FragmentTransaction ft = SearchLocationFragment.this.getFragmentManager().beginTransaction();
                Bundle data = new Bundle();
                data.putDouble("latitude", lastLatitude);
                data.putDouble("longitude", lastLongitude);
                data.putInt("distance", distance);
                // All three search paths pass kind "6".
                data.putString("kind", "6");
                SearchResultFragment frag = new SearchResultFragment();
                frag.setArguments(data);
                ft.replace(R.id.fragment, frag, frag.getClass().getSimpleName());
                ft.addToBackStack(null);
                ft.commit();
            } else {
                EditText searchConditionEditText =
                        SearchLocationFragment.this.getView().findViewById(R.id.searchConditionEditText);
                if (searchConditionEditText.getText().length() == 0) {
                    new AlertDialog.Builder(SearchLocationFragment.this.getActivity())
                            .setTitle("お知らせ")
                            .setMessage("住所やランドマークを入力してください")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                // Three steps of the task: onPreExecute on the UI thread reads the text and shows
                // the dialog, doInBackground geocodes off the UI thread, and onPostExecute back on
                // the UI thread dismisses the dialog and navigates.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    String searchCondition = "";
                    String lng = "0";
                    // The coordinates are kept as strings, with "0" meaning not found. They stay
                    // "0" when geocoding finds nothing or throws.
                    String lat = "0";

                    String result = "";
                    @Override
                    protected void onPreExecute() {
                        EditText searchConditionEditText = SearchLocationFragment.this.getView().
                                findViewById(R.id.searchConditionEditText);
                        // The text is read here on the UI thread because views must not be touched
                        // from doInBackground.
                        searchCondition = searchConditionEditText.getText().toString();

                        // ProgressDialog
                        SearchLocationFragment.this.progressDialog = new ProgressDialog(
                                SearchLocationFragment.this.getActivity());
                        SearchLocationFragment.this.progressDialog.setTitle("通信中");
                        SearchLocationFragment.this.progressDialog.setMessage("データ取得中・・・");
                        SearchLocationFragment.this.progressDialog.setIndeterminate(false);
                        SearchLocationFragment.this.progressDialog.
                                setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Back can cancel the dialog but a touch outside cannot. Cancelling only
                        // hides the dialog: the task still finishes and onPostExecute still
                        // navigates.
                        SearchLocationFragment.this.progressDialog.setCancelable(true);
                        SearchLocationFragment.this.progressDialog.
                                setCanceledOnTouchOutside(false); // タッチ操作を不能にする
                        SearchLocationFragment.this.progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(final Void... unused) {
                        try {
                            // Geocoder lookups can block on network I/O, hence the background
                            // thread. At most one match with the Japanese locale is asked for, and
                            // any exception is swallowed, leaving both coordinates at "0".
                            Geocoder geocoder = new Geocoder(
                                    SearchLocationFragment.this.getContext(), Locale.JAPANESE);
                            List<Address> addresses =
                                    geocoder.getFromLocationName(searchCondition, 1);

                            // Only the first match is used; an empty list keeps the "0" values.
                            if (addresses.size() > 0) {
                                lat = Double.toString(addresses.get(0).getLatitude());
                                lng = Double.toString(addresses.get(0).getLongitude());

                            }
                        } catch (Exception e) {

                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void unused) {
                        try {
                            //プログレスバー破棄
                            if (SearchLocationFragment.this.progressDialog != null &&
                                    SearchLocationFragment.this.progressDialog.isShowing()) {
                                // Dismisses only a dialog that exists and is still showing, since
                                // the user may already have cancelled it.
                                SearchLocationFragment.this.progressDialog.dismiss();
                            }

                            // Double.toString never yields "0" (a real 0.0 becomes "0.0"), so this
                            // test is true only when no address was found.
                            if (lng.equals("0") && lat.equals("0")) {
                                new AlertDialog.Builder(SearchLocationFragment.this.getActivity())
                                        .setTitle("お知らせ")
                                        .setMessage("この条件では見つかりませんでした。")
                                        .setPositiveButton("OK", null)
                                        .show();
                                return;
                            }

                            int distance = 0;
                            EditText distanceEditText =
                                    SearchLocationFragment.this.getView().findViewById(R.id.distanceEditText);
                            if (distanceEditText.getText().length()!=0&&StringUtil.isNumber(distanceEditText.getText().toString())) {
                                distance = Integer.parseInt(distanceEditText.getText().toString());
                            }
                            SharedPreferences prefs = getActivity().getSharedPreferences(
                                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Mode 1 plus the text lets onCreateView reopen in text-search mode
                            // with the same query.
                            editor.putInt("searchButtonIndex", 1);
                            editor.putInt("distance", distance);
                            editor.putString("searchCondition", searchCondition);
                            editor.commit();

                            FragmentTransaction ft = SearchLocationFragment.this.getFragmentManager().beginTransaction();
                            Bundle data = new Bundle();
                            // Turns the strings back into doubles, for example "35.6" becomes
                            // 35.6.
                            data.putDouble("latitude", Double.parseDouble(lat));
                            data.putDouble("longitude", Double.parseDouble(lng));
                            data.putInt("distance", distance);
                            data.putString("kind", "6");

                            SearchResultFragment frag = new SearchResultFragment();
                            frag.setArguments(data);
                            ft.replace(R.id.fragment, frag, frag.getClass().getSimpleName());
                            ft.addToBackStack(null);
                            ft.commit();
                        } catch (Exception e) {
                            // Catches failures after the fragment's view or activity is gone,
                            // where getView or getActivity return null, so the crash is avoided
                            // and the navigation is skipped.
                            e.printStackTrace();
                        }
                    }
                };

                // Runs on the shared thread pool rather than AsyncTask's default serial executor,
                // so other queued tasks do not delay the lookup.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // The tiled action-bar background is set on each start.
        super.onStart();

            // ActionBarを取得
        ActionBar bar = getActivity().getActionBar();
        //ActionBar をタイル状に設定
        bar.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.actionbar_tile));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connecting here pairs with the disconnect in onPause; updates need a connected client,
        // so startLocationUpdates below may run before the connection is complete.
        mGoogleApiClient.connect();

        try {
            // With permission already granted, updates start at once. Otherwise the rationale
            // dialog or a fresh request follows, and either leads to onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(
                    getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 許可してもらうための説明ダイアログ
                    showRationaleDialog();
                } else {
                    // Requested through the fragment, so the answer reaches this fragment's
                    // onRequestPermissionsResult.
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_LOCATION_REQUEST_CODE);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onPause() {
        // Updates can only be removed through a connected client, so both steps are skipped when
        // the connection never completed.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }

        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            ActionBar bar = getActivity().getActionBar();
            // Sets the screen title once the activity and its action bar exist.
            bar.setTitle("位置から検索");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
   }


    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A grant starts updates. A denial shows the rationale again while the system still allows
        // asking; once it does not (for example after "don't ask again"), the flag is cleared and
        // a toast points to the settings screen.
        switch (requestCode) {
            case MY_LOCATION_REQUEST_CODE:
                // 使用が許可された
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // 許可してもらうための説明ダイアログ
                        showRationaleDialog();
                    } else {
                        mRequestingLocationUpdates = false;
                        Toast.makeText(getActivity(),
                                "この" + "アプリの機能を有効にするには端末の設定画面からアプリの位置情報パーミッションを有効にして下さい。", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Assigns the static field, so the last call from any instance wins.
        this.isVisible = isVisibleToUser;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the map picker is handled; a cancelled pick leaves the screen
        // unchanged.
        if (requestCode == REQUEST_MAP) {
            if (resultCode == Activity.RESULT_OK) {
                // Created on the calling (main) thread, so the Runnable posted later runs back on
                // the UI thread where views and fragment transactions are allowed.
                final Handler handler = new Handler();
                // wait a moment before showing the results for the selected location
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // One-second wait on a worker thread so the UI thread is not blocked.
                            // An interrupt just ends the wait early.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The picker's intent carries the chosen coordinates. getDouble
                                // returns 0.0 for a missing key.
                                Bundle extras = data.getExtras();

                                int distance = 0;
                                EditText distanceEditText =
                                        SearchLocationFragment.this.getView().findViewById(R.id.distanceEditText);
                                if (distanceEditText.getText().length()!=0&&StringUtil.isNumber(distanceEditText.getText().toString())) {
                                    distance = Integer.parseInt(distanceEditText.getText().toString());
                                }
                                SharedPreferences prefs = getActivity().getSharedPreferences(
                                        getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Mode 0 so the view reopens on the default radio choice.
                                editor.putInt("searchButtonIndex", 0);
                                editor.putInt("distance", distance);
                                editor.commit();

                                FragmentTransaction ft = SearchLocationFragment.this.getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putDouble("latitude", extras.getDouble("latitude"));
                                bundle.putDouble("longitude", extras.getDouble("longitude"));
                                bundle.putInt("distance", distance);
                                bundle.putString("kind", "6");
                                // Only this map path adds jbKind, with the value "0".
                                bundle.putString("jbKind", "0");

                                SearchResultFragment frag = new SearchResultFragment();
                                frag.setArguments(bundle);
                                ft.replace(R.id.fragment, frag, frag.getClass().getSimpleName());
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. "Allow" re-requests with the same code,
     * which loops back into onRequestPermissionsResult. "Don't" shows a toast and clears the
     * updates flag.
     */
    private void showRationaleDialog(){
        new AlertDialog.Builder(getActivity())
                .setPositiveButton("許可する",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 許可してくれたので権限取得のリクエストをする
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_LOCATION_REQUEST_CODE);
                            }
                        })
                .setNegativeButton("しない",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getActivity(), "位置情報パーミッションが許可されませんでした。", Toast.LENGTH_SHORT).show();
                                mRequestingLocationUpdates = false;
                            }
                        })
                .setCancelable(false)
                .setMessage("このアプリは位置情報の利用を許可する必要があります。")
                .show();
    }

    /**
     * Once connected, a cached fix is fetched only if none is stored yet and permission is
     * granted. The listener is tied to the activity's lifecycle, and a null result (no cached fix)
     * leaves the coordinates at 0 until onLocationChanged delivers one.
     */
    @Override
    public void onConnected( Bundle arg0 ) {
        ///Google Play Services 利用時に実装
        try {

        if (mCurrentLocation == null && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                // Stores the fix so later connections skip this lookup, then
                                // copies it into the search coordinates.
                                mCurrentLocation = task.getResult();
                                updateLocationUI();
                            }
                        }
                    });
        }} catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each fused update overwrites both coordinates. mCurrentLocation is not changed here.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.lastLatitude = location.getLatitude();
        this.lastLongitude = location.getLongitude();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    public void onConnectionFailed( @NonNull ConnectionResult arg0 ) {
    }

    /**
     * SUCCESS leads to startLocationUpdates, RESOLUTION_REQUIRED opens the system dialog to change
     * settings, and SETTINGS_CHANGE_UNAVAILABLE does nothing.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);

                } catch (IntentSender.SendIntentException e) {
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                break;
        }
    }


    /**
     * Registers this fragment for connection success and failure, adds the LocationServices API,
     * and then builds mLocationRequest, so every location call below finds both ready.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        createLocationRequest();
    }

    /**
     * Asks for high-accuracy fixes about every 10 s, accepted as often as every 1 s.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval( UPDATE_INTERVAL );
        mLocationRequest.setFastestInterval( FATEST_INTERVAL );
        mLocationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
    }


    /**
     * Wraps mLocationRequest in a settings request and stores it in mLocationSettingsRequest.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Any nonzero LOCATION_MODE counts as enabled. If the setting cannot be read, the mode stays 0
     * and the result is false.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        boolean locationEnabled = false;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if(locationMode != 0) // LOCATION_MODE_OFF
        {
            locationEnabled = true;
        }
        return locationEnabled;
    }


    /**
     * Checks the location settings and, when they are satisfied and the location
     * permission is granted, requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        // The settings check is asynchronous, so updates are only registered later, inside the
        // callback.
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.
                checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
// Location setting are already satisfied. We can initialize location requests here
                        try {
// we have the permission
                            if (ActivityCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED) {
                                // Registers this fragment as the listener, so each fix arrives in
                                // onLocationChanged.
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, SearchLocationFragment.this);
                            }
                        }
                        catch(Exception e) {
                        }
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
// Show the dialog by calling startResolutionForResult ()
                            status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
// Ignore the error.
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
// Location settings are not satisfied and cannot be fixed here, so no dialog is shown.
                        break;
                }
            }
        });
    }
    /**
     * Copies a stored fix into the search coordinates. Without one, it restarts the settings check
     * and updates instead.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null) {
            lastLatitude = mCurrentLocation.getLatitude();
            lastLongitude = mCurrentLocation.getLongitude();
        } else {
            startLocationUpdates();
        }
    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        // Unregisters this listener from fused updates; onPause calls this only while the client
        // is connected.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Callback type of mListener, carrying a Uri.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
