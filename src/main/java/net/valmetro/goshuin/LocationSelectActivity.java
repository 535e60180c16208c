/*
 * Shows a map for picking a point and returns it to the calling activity. onCreate reads an
 * optional starting latitude and longitude from the intent extras and asks the MapView for its
 * map; onMapReady centres the camera and installs a long-press handler. A long press drops a
 * marker and asks for confirmation: OK returns longitude, latitude and the current zoom with
 * RESULT_OK and finishes, while cancel removes the marker. Activity lifecycle calls are passed on
 * to the MapView and the AdView, and ads load only when isSuperPremium is "0".
 */
package net.valmetro.goshuin;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.PermissionChecker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationSelectActivity extends TemplateKamonSearchActivity implements OnMapReadyCallback {
	// MapView
	private MapView mMapView;
	// Googleマップ
	private GoogleMap mGoogleMap;
	private AdView adView;
	/**
	 * Zero in both coordinates means no starting position was given; onMapReady relies on this.
	 */
	double latitude = 0;
	double longitude = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Acvitiyの作成
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_select);

		// The position is taken from the intent extras, both on a fresh start and after a restart
		// from saved state.
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				// Each coordinate is read only when its key is present, so a missing one stays 0.
				if (getIntent().getExtras().get("latitude") != null) {
					latitude = getIntent().getExtras().getDouble("latitude");
				}
				if (getIntent().getExtras().get("longitude") != null) {
					longitude = getIntent().getExtras().getDouble("longitude");

				}
			}
		}
		mMapView = (MapView) findViewById(R.id.mapView);
		// MapView needs the saved state from onCreate, and the map arrives later through
		// onMapReady.
		mMapView.onCreate(savedInstanceState);
		mMapView.getMapAsync(this);

		adView = (AdView) findViewById(R.id.adView);
		if (((GoshuinApplication) this.getApplication()).isSuperPremium.equals("0")) {
			if (adView != null) {
				// リクエストを出す
				AdRequest adRequest = new AdRequest.Builder().build();
				ViewGroup layout = (ViewGroup) adView.getParent();
				layout.removeView(adView);

				adView = new AdView(LocationSelectActivity.this);
				adView.setId(R.id.adView);
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				AdSize adsize = getAdSize();

				// AdViewを追加
				adView.setAdSize(adsize);
				layout.addView(adView);
				adView.loadAd(adRequest);

			}
		} else {
			if (adView != null) {
				findViewById(R.id.adView).setVisibility(View.GONE);
			}
		}
		// タイトル変換
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("位置選択");

	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// MapView must receive the activity's pause, resume, destroy and low-memory calls, which
		// are passed on here and in the methods below.
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

	}

	/**
	 * 低メモリ処理
	 */
	public void onLowMemory() {
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
		super.onLowMemory();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		MapsInitializer.initialize(LocationSelectActivity.this);
		mGoogleMap.clear();
		// Exactly (0, 0) is treated as unset and frames the whole country at zoom 4; any other
		// value zooms to street level 16 on that point.
		if (latitude == 0 && longitude == 0) {
			//日本全体
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.0, 138.5), 4));
		} else {
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));

		}
		
		mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
		mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
		// The my-location layer is turned on only if fine location is already granted; no
		// permission is requested here.
		if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PermissionChecker.PERMISSION_GRANTED) {
			mGoogleMap.setMyLocationEnabled(true);
		}
		mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(final LatLng latLng) {
				// マーカーの作成
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				final MarkerOptions options = new MarkerOptions();
				options.position(latLng);
				// The marker is added before the dialog so the user sees the point being
				// confirmed.
				final Marker marker = mGoogleMap.addMarker(options);
				builder.include(options.getPosition());
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(LocationSelectActivity.this);
				// OK
				alertDialog.setTitle("位置指定").setMessage("この位置でよろしいですか？").setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putDouble("longitude", latLng.longitude);
								bundle.putDouble("latitude", latLng.latitude);
								// Zoom is the camera zoom at the moment OK is pressed, not at the
								// long press.
								bundle.putDouble("zoom", mGoogleMap.getCameraPosition().zoom);								
								intent.putExtras(bundle);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
				// キャンセル
				alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only this press's marker is removed; markers are not cleared again after
						// onMapReady.
						marker.remove();
					}
				});
				alertDialog.show();

			}
		});

	}

}
