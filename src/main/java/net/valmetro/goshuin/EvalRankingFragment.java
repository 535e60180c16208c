/*
 * Shows one page of a ranking of places ordered by evaluation score, fetched as JSON from the
 * app's server, with up to three advertising slots mixed in among the rows. onCreateView shows a
 * progress dialog and starts run() on a new thread. run() optionally scrapes banner definitions
 * with getButtonLink, downloads the page with doGet into responseStr, then signals handler, which
 * parses the JSON, rebuilds the row list and dismisses the dialog. The page field is the only
 * paging state: the next and previous buttons change it and start run() again. For non-premium
 * users, onCreate also requests three native ads into view1 to view3, and the handler inserts each
 * one at its slot when no scraped banner exists for that slot.
 */
package net.valmetro.goshuin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements Runnable so the fragment itself can be handed to a Thread; run() does the network
 * work and passes the result to handler.
 */
public class EvalRankingFragment extends Fragment implements  Runnable {

	/**
	 * Raw JSON from the last doGet call. It is written on the worker thread and read by handler
	 * after the message arrives, and is null when the request failed.
	 */
	String responseStr;
	/**
	 * Current page number as a decimal string starting at "1", because it is appended directly to
	 * the request URL; the page buttons parse it, add or subtract one and write it back.
	 */
	String page = "1";

	/**
	 * Banner entries for the first ad slot, each a map with "image", "url", "analytics" and "jbId"
	 * keys filled by getButtonLink; the second and third lists serve the later slots the same way.
	 */
	List<Map<String, String>> banner1List = new ArrayList<Map<String, String>>();
	List<Map<String, String>> banner2List = new ArrayList<Map<String, String>>();
	List<Map<String, String>> banner3List = new ArrayList<Map<String, String>>();

	/**
	 * Native ads currently shown in each slot. They are held so the previous ad can be destroyed
	 * when a new one loads, and all of them in onDetach.
	 */
	NativeAd nativeAd1;
	NativeAd nativeAd2;
	NativeAd nativeAd3;
	/**
	 * Containers that receive the native ad views. They are created in onCreate before the ads are
	 * requested so the load callbacks have a target, and handler moves them into the list.
	 */
	FrameLayout view1;
	FrameLayout view2;
	FrameLayout view3;

	/**
	 * Index of the chosen entry in banner1List, with rand2 and rand3 likewise for the other lists.
	 * Click listeners read these fields at tap time, not when the banner is bound.
	 */
	int rand = 0;
	int rand2 = 0;
	int rand3 = 0;

	private OnFragmentInteractionListener mListener;
	private ProgressDialog progressDialog;

	/**
	 * Labels indexed by a row's numeric "prefecture" value: index 0 is the nationwide label, 1 to
	 * 47 follow the list order, and 48 is empty, so "13" yields 東京都. A value outside 0 to 48
	 * throws and aborts rendering of the remaining rows.
	 */
	List<String> prefectureKanji = Arrays.asList(
		"全国", "北海道", "青森県", "岩手県", "宮城県",
		"秋田県", "山形県", "福島県", "茨城県", "栃木県",
		"群馬県", "埼玉県", "千葉県", "東京都", "神奈川県",
		"新潟県", "富山県", "石川県", "福井県", "山梨県",
		"長野県", "岐阜県", "静岡県", "愛知県", "三重県",
		"滋賀県", "京都府", "大阪府", "兵庫県", "奈良県",
		"和歌山県", "鳥取県", "島根県", "岡山県", "広島県",
		"山口県", "徳島県", "香川県", "愛媛県", "高知県",
		"福岡県", "佐賀県", "長崎県", "熊本県", "大分県",
		"宮崎県", "鹿児島県", "沖縄県", ""
	);

	// メッセージ受信用ハンドラ
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that constructed the fragment, after run() has stored
		// responseStr. A null, empty or "fail" response skips rendering but still reaches the
		// dialog dismissal. Any exception inside the try jumps to the catch and so also passes
		// over the dismissal.
		@Override
		public void handleMessage(Message msg) {
			try {
				if ((responseStr != null) && (responseStr.length() != 0) && (responseStr.equals("fail") == false)) {
					List<Map<String, Object>> list = parseJSON(responseStr);

					// 使用するリソースIDを保持するためのLayoutInflaterを取得.
					final LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// The screen density converts the 60 dp thumbnail size to pixels; for example,
					// density 2.0 gives a 120 by 120 target.
					WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics displayMetrics = new DisplayMetrics();
					wm.getDefaultDisplay().getMetrics(displayMetrics);
					float dp = displayMetrics.density;      //density：画面密度＝dpi/160を取得

					LinearLayout layout = (LinearLayout)getView().findViewById(R.id.linearLayout);
					// Removes the previous page's rows so each fetch replaces the list rather than
					// appending to it.
					layout.removeAllViews();

					if (list != null) {
						int stampBoOrgCount = list.size();
						int i = 0;

						// The loop adds one position for each ad slot that fits. Slot 1 sits at
						// position 3 and needs at least 3 rows, slot 2 at position 21 needs at
						// least 20, and slot 3 at position 52 is used only for a full page of 50.
						// Example: 50 rows give 53 positions with slots at 3, 21 and 52; 30 rows
						// give 32 positions with slots at 3 and 21; 2 rows give 2 positions and no
						// slot.
						if (stampBoOrgCount == 50) {
							i = (stampBoOrgCount + 3);
						} else if (stampBoOrgCount >= 20) {
							i = (stampBoOrgCount + 2);
						} else if (stampBoOrgCount >= 3) {
							i = (stampBoOrgCount + 1);
						} else {
							i = stampBoOrgCount;
						}

						for(int s = 0; s < i; s++) {
							if (s == 3) {
								// The container may still be attached to the layout from an
								// earlier page, and a view can have only one parent, so it is
								// detached before being added again.
								ViewGroup parent = (ViewGroup)view1.getParent();
								if (parent != null) {
									parent.removeView(view1);
								}

								// A scraped banner takes precedence over the native ad. Only when
								// banner1List is empty is the native container shown, and it stays
								// blank if the ad never loaded or ads are off.
								if (banner1List.size() != 0) {
									LayoutInflater inflater2 = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									FrameLayout nativeAdLayout = (FrameLayout)inflater2.inflate(R.layout.native_own_ad_list, null);

									ImageButton imageButton = nativeAdLayout.findViewById(R.id.bannerButton);

									// GIF URLs go through Glide; any other image goes through
									// getImageAsyncBanner's plain bitmap decode.
									if (banner1List.get(rand).get("image").endsWith(".gif")) {
										Glide
											.with(getActivity())
											.load(banner1List.get(rand).get("image"))
											.into(imageButton);
									} else {
										getImageAsyncBanner(banner1List.get(rand).get("image"), imageButton);
									}

									imageButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// A tap logs a content-selection analytics event only
											// when the banner has an analytics id. It then opens
											// the url with an external viewer if one is present,
											// otherwise the detail screen for the banner's jbId;
											// with neither, nothing else happens.
											if ((banner1List.get(rand).get("analytics") != null) && (banner1List.get(rand).get("analytics").length() != 0)) {
												FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
												Bundle bundle = new Bundle();
												bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner1List.get(rand).get("analytics"));
												bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
												bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "EvalRankingBanner1");
												firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
											}

											if ((banner1List.get(rand).get("url") != null) && (banner1List.get(rand).get("url").length() != 0)) {
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner1List.get(rand).get("url")));
												startActivity(intent);
											} else if ((banner1List.get(rand).get("jbId") != null) && (banner1List.get(rand).get("jbId").length() != 0)) {
												FragmentTransaction transaction = getFragmentManager().beginTransaction();
												Bundle bundle = new Bundle();
												// The jbId text scraped from the banner page must be
												// a decimal integer here, or parseInt throws inside
												// the click handler.
												bundle.putInt("jbId", Integer.parseInt(banner1List.get(rand).get("jbId")));

												DetailFragment fragment = new DetailFragment();
												fragment.setArguments(bundle);

												// Replacing the content of R.id.fragment and adding
												// the transaction to the back stack lets Back return
												// to this ranking.
												transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
												transaction.addToBackStack(null);
												transaction.commit();
											}
										}
									});

									layout.addView(nativeAdLayout);
								} else {
									layout.addView(view1);
								}

							} else if (s == 21) {
								// Same detach-then-reuse step as slot 1, for the second native ad
								// container.
								ViewGroup parent = (ViewGroup)view2.getParent();
								if (parent != null) {
									parent.removeView(view2);
								}

								// Same banner-over-native-ad choice as slot 1, using banner2List
								// and rand2 and logging under the second slot's category.
								if (banner2List.size() != 0) {
									LayoutInflater inflater2 = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									FrameLayout nativeAdLayout = (FrameLayout)inflater2.inflate(R.layout.native_own_ad_list, null);

									ImageButton imageButton = nativeAdLayout.findViewById(R.id.bannerButton);

									if (banner2List.get(rand2).get("image").endsWith(".gif")) {
										Glide
											.with(getActivity())
											.load(banner2List.get(rand2).get("image"))
											.into(imageButton);
									} else {
										getImageAsyncBanner(banner2List.get(rand2).get("image"), imageButton);
									}

									imageButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if ((banner2List.get(rand2).get("analytics") != null) && (banner2List.get(rand2).get("analytics").length() != 0)) {
												FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
												Bundle bundle = new Bundle();
												bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner2List.get(rand2).get("analytics"));
												bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
												bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "EvalRankingBanner2");
												firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);											}

											if ((banner2List.get(rand2).get("url") != null) && (banner2List.get(rand2).get("url").length() != 0)) {
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner2List.get(rand2).get("url")));
												startActivity(intent);
											} else if ((banner2List.get(rand2).get("jbId") != null) && (banner2List.get(rand2).get("jbId").length() != 0)) {
												FragmentTransaction transaction = getFragmentManager().beginTransaction();
												Bundle bundle = new Bundle();
												bundle.putInt("jbId", Integer.parseInt(banner2List.get(rand2).get("jbId")));

												DetailFragment fragment = new DetailFragment();
												fragment.setArguments(bundle);

												transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
												transaction.addToBackStack(null);
												transaction.commit();
											}
										}
									});

									layout.addView(nativeAdLayout);
								} else {
									layout.addView(view2);
								}

							} else if (s == 52) {
								// Same detach-then-reuse step for the third container, which is
								// reached only on a full page of 50 rows.
								ViewGroup parent = (ViewGroup)view3.getParent();
								if (parent != null) {
									parent.removeView(view3);
								}

								// Same banner-over-native-ad choice as slot 1, using banner3List
								// and rand3.
								if (banner3List.size() != 0) {
									LayoutInflater inflater2 = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									FrameLayout nativeAdLayout = (FrameLayout)inflater2.inflate(R.layout.native_own_ad_list, null);

									ImageButton imageButton = nativeAdLayout.findViewById(R.id.bannerButton);

									if (banner3List.get(rand3).get("image").endsWith(".gif")) {
										Glide
											.with(getActivity())
											.load(banner3List.get(rand3).get("image"))
											.into(imageButton);
									} else {
										getImageAsyncBanner(banner3List.get(rand3).get("image"), imageButton);
									}

									imageButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if ((banner3List.get(rand3).get("analytics") != null) && (banner3List.get(rand3).get("analytics").length() != 0)) {
												FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
												Bundle bundle = new Bundle();
												bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner3List.get(rand3).get("analytics"));
												bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
												bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "EvalRankingBanner3");
												firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
											}

											if ((banner3List.get(rand3).get("url") != null) && (banner3List.get(rand3).get("url").length() != 0)) {
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner3List.get(rand3).get("url")));
												startActivity(intent);
											} else if ((banner3List.get(rand3).get("jbId") != null) && (banner3List.get(rand3).get("jbId").length() != 0)) {
												FragmentTransaction transaction = getFragmentManager().beginTransaction();
												Bundle bundle = new Bundle();
												bundle.putInt("jbId", Integer.parseInt(banner3List.get(rand3).get("jbId")));

												DetailFragment fragment = new DetailFragment();
												fragment.setArguments(bundle);

												transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
												transaction.addToBackStack(null);
												transaction.commit();
											}
										}
									});

									layout.addView(nativeAdLayout);
								} else {
									layout.addView(view3);
								}

							} else {
								// Maps position s back to a row index by subtracting the slots
								// already passed. Positions 0 to 2 map to themselves, 4 to 20 map
								// to 3 to 19, and 22 onward lose one more below; for example, s =
								// 22 becomes 21 and then 20, and s = 51 becomes 49.
								int nativeIndex = 0;

								if (s > 3) {
									nativeIndex = s - 1;
								} else {
									nativeIndex = s;
								}
								// The second subtraction accounts for slot 2 at position 21. s =
								// 20 gives 19 and is not reduced, so no row index is skipped or
								// repeated.
								if (nativeIndex >= 20) {
									nativeIndex = nativeIndex - 1;
								}

								View view = inflater.inflate(R.layout.eval_ranking_list, null);
								TextView rankTextView = (TextView)view.findViewById(R.id.rankTextView);
								TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
								TextView addressTextView = (TextView)view.findViewById(R.id.addressTextView);
								ImageView photoImageView = (ImageView)view.findViewById(R.id.imageView);
								RatingBar ratingBar = view.findViewById(R.id.ratingBar);
								TextView evalTextView = (TextView)view.findViewById(R.id.evalTextView);

								Map<String, Object> map = list.get(nativeIndex);
								rankTextView.setText(map.get("rank").toString() + "位");
								nameTextView.setText(map.get("jbName").toString());
								// The prefecture label from prefectureKanji is prepended to the
								// street address text.
								addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());

								// Image loading errors are swallowed here so one bad row does not
								// stop the rest of the list from being built.
								try {
									// Rows without a picture file name show the bundled
									// placeholder. Otherwise Picasso loads the file from the
									// server's upload folder, scaled to fit inside a 60 dp square.
									if ((map.get("jbPicture") != null) && (!map.get("jbPicture").toString().equals("")) && map.get("jbPicture").toString().length() != 0) {
										Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString()).resize((int)(60 * dp), (int)(60 * dp)).centerInside().into(photoImageView);
									} else {
										photoImageView.setImageResource(R.drawable.no_photo_jinja);
									}
								} catch (Exception e) {
								}

								// parseJSON stored eval as a Double. It is reparsed as a float for
								// the stars and shown with one decimal, so 4.0 gives four stars
								// and "4.0".
								ratingBar.setRating(Float.parseFloat(map.get("eval").toString()));
								evalTextView.setText(String.format("%.1f", Float.parseFloat(map.get("eval").toString())));

								// Captures the row index in a final local so each row's listener
								// opens its own entry.
								final int positionF = nativeIndex;
								view.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										int jbid = Integer.parseInt(list.get(positionF).get("jbId").toString());

										FragmentManager fragmentManager = getFragmentManager();
										// getFragmentManager returns null once the fragment is
										// detached, so a late tap is ignored.
										if (fragmentManager != null) {
											FragmentTransaction transaction = fragmentManager.beginTransaction();
											Bundle bundle = new Bundle();
											bundle.putInt("jbId", jbid);

											DetailFragment fragment = new DetailFragment();
											fragment.setArguments(bundle);

											transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
											transaction.addToBackStack(null);
											transaction.commit();
										}
									}
								});

								layout.addView(view);
							}

							// These updates run inside the loop, once per position, so with an
							// empty list the buttons and title keep their previous state. Previous
							// is enabled on every page except "1", which keeps page from going
							// below 1 through the UI.
							Button previousButton = (Button) getView().findViewById(R.id.previousButton);
							Button nextButton = (Button) getView().findViewById(R.id.nextButton);
							if (page.equals("1") == false) {
								previousButton.setEnabled(true);
							} else {
								previousButton.setEnabled(false);
							}

							// Next is enabled only when exactly 50 rows came back; any shorter
							// page disables it.
							if (list.size() == 50) {
								nextButton.setEnabled(true);
							} else {
								nextButton.setEnabled(false);
							}

							// Shows the page number in the title; page "2" gives おすすめ度(2ページ),
							// replacing the generic title set in onActivityCreated.
							getActivity().getActionBar().setTitle("おすすめ度(" + page + "ページ)");
						}
					}
				}

				// Dismisses whichever dialog the latest page request created, because the page
				// listeners overwrite progressDialog each time.
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The native ad containers are created up front so ad callbacks that arrive before the
		// list is built can still attach their views.
		super.onCreate(savedInstanceState);
		getArguments();

		view1 = new FrameLayout(getActivity());
		view2 = new FrameLayout(getActivity());
		view3 = new FrameLayout(getActivity());

		// スーパープレミアムでない場合のみ広告を読み込む
		if (((GoshuinApplication)getActivity().getApplication()).isSuperPremium.equals("0") == true) {

			// AdLoaderオブジェクト作成
			AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000001")
					.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
						@Override
						public void onNativeAdLoaded(NativeAd nativeAd1) {
							try {
								// On a repeat load the previously held ad is destroyed before the
								// new one is stored; the new ad view is then appended to view1.
								if (EvalRankingFragment.this.nativeAd1 != null) {
									EvalRankingFragment.this.nativeAd1.destroy();
								}
								EvalRankingFragment.this.nativeAd1 = nativeAd1;
								LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);

								// displayNativeAd binds the ad's assets before the view is
								// attached to the container.
								displayNativeAd(nativeAd1, adView);

								if (view1 != null) {
									view1.addView(adView);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).withAdListener(new AdListener() {
						// Load failures are ignored and leave the container empty; handler still
						// inserts that empty container at its slot when no banner exists.
						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
						}
					})
					.withNativeAdOptions(new NativeAdOptions.Builder().build())
					.build();

			// Each loader has its own request and runs independently. The three ads can arrive in
			// any order, even after the list is drawn, in which case the view appears inside the
			// already placed container.
			AdRequest adRequest = new AdRequest.Builder().build();
			adLoader1.loadAd(adRequest);

			// AdLoaderオブジェクト作成
			AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000002")
					.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
						@Override
						public void onNativeAdLoaded(NativeAd nativeAd2) {
							try {
								// Same replace-and-destroy handling as the first slot, for the
								// second ad.
								if (EvalRankingFragment.this.nativeAd2 != null) {
									EvalRankingFragment.this.nativeAd2.destroy();
								}
								EvalRankingFragment.this.nativeAd2 = nativeAd2;
								LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);

								displayNativeAd(nativeAd2, adView);

								if (view2 != null) {
									view2.addView(adView);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
						}
					})
					.withNativeAdOptions(new NativeAdOptions.Builder().build())
					.build();

			AdRequest adRequest2 = new AdRequest.Builder().build();
			adLoader2.loadAd(adRequest2);

			// AdLoaderオブジェクト作成
			AdLoader adLoader3 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000003")
					.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
						@Override
						public void onNativeAdLoaded(NativeAd nativeAd3) {
							try {
								// Same replace-and-destroy handling as the first slot, for the
								// third ad.
								if (EvalRankingFragment.this.nativeAd3 != null) {
									EvalRankingFragment.this.nativeAd3.destroy();
								}
								EvalRankingFragment.this.nativeAd3 = nativeAd3;
								LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);

								displayNativeAd(nativeAd3, adView);

								if (view3 != null) {
									view3.addView(adView);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
						}
					})
					.withNativeAdOptions(new NativeAdOptions.Builder().build())
					.build();

			AdRequest adRequest3 = new AdRequest.Builder().build();
			adLoader3.loadAd(adRequest3);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every view creation shows a fresh dialog and starts a new fetch of the current page on
		// its own thread; handler dismisses the dialog when the data has been rendered.
		setHasOptionsMenu(true);
		final View view = inflater.inflate(R.layout.eval_ranking, container, false);
		LayoutInflater inflater2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Button nextButton = (Button) view.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextSearchListener);
		Button previousButton = (Button) view.findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousSearchListener);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("通信中");									// タイトルセット
		progressDialog.setMessage("データ取得中・・・");                   // メッセージをセット
		progressDialog.setIndeterminate(false);                             // 不確定表示にしない
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);      // プログレスダイアログのスタイルを円にする
		progressDialog.setCancelable(true);                                 // 戻るボタンでキャンセルできるようにする
		progressDialog.setCanceledOnTouchOutside(false);                    // ダイアログ以外を触った場合、ダイアログが消えないようにする
		progressDialog.show();                                              // ダイアログを出す

		//メイン画面の表示
		Thread thread = new Thread(this);
		thread.start();             // スレッドの起動

		return view;
	}

	@Override
	public void onDetach() {
		// Destroys every native ad still held when the fragment leaves its activity.
		super.onDetach();
		mListener = null;
		if (nativeAd1 != null) {
			nativeAd1.destroy();
		}
		if (nativeAd2 != null) {
			nativeAd2.destroy();
		}
		if (nativeAd3 != null) {
			nativeAd3.destroy();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
		// Analytics reporting is skipped when the fragment is not attached; the screen is recorded
		// under the class's simple name.
		try {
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
			// Sets the generic title first; handler replaces it with the page-numbered title once
			// data arrives.
			getActivity().getActionBar().setTitle("おすすめ度ランキング");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items already in the menu before inflating, so the menu holds only R.menu.menu's
		// entries.
		menu.clear();
		inflater.inflate(R.menu.menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean ret = false;
		int id = menuItem.getItemId();
		// Only the share item is handled here, by opening a plain-text share chooser; every other
		// item goes to the superclass, whose result is returned.
		if (id == R.id.menu_share) {

			ShareCompat.IntentBuilder it = ShareCompat.IntentBuilder.from(getActivity());
			it.setChooserTitle("共有");
			it.setSubject("【神社がいいね お寺がいいね】アクセスランキングはこちら");
			it.setText("【神社がいいね お寺がいいね】アクセスランキングはこちら https://shrine-temple.example/");
			it.setType("text/plain");
			it.startChooser();

			ret = true;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
		return ret;
	}

	/**
	 * Callback type for mListener, which onDetach clears.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	// 検索時ボタン押下リスナー
	View.OnClickListener nextSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Advances page by one, so "2" becomes "3", then shows a new dialog, scrolls to the
			// top and fetches on a new thread. handler later enables or disables both buttons for
			// the new page.
			String nextPage = Integer.toString(Integer.parseInt(page) + 1);

			page = nextPage;
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");									// タイトルセット
			progressDialog.setMessage("データ取得中・・・");                   // メッセージをセット
			progressDialog.setIndeterminate(false);                             // 不確定表示にしない
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);      // プログレスダイアログのスタイルを円にする
			progressDialog.setCancelable(true);                                 // 戻るボタンでキャンセルできるようにする
			progressDialog.setCanceledOnTouchOutside(false);                    // ダイアログ以外を触った場合、ダイアログが消えないようにする
			progressDialog.show();                                              // ダイアログを出す
			ScrollView scrollView = getView().findViewById(R.id.scrollView);
			scrollView.scrollTo(0,0);
			new Thread(EvalRankingFragment.this).start();
		}
	};

	// 検索時ボタン押下リスナー
	View.OnClickListener previousSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Mirror of the next listener, moving back one page; handler enables this button only
			// when page is not "1", so the value stays at 1 or above.
			String previousPage = Integer.toString(Integer.parseInt(page) - 1);

			page = previousPage;
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");									// タイトルセット
			progressDialog.setMessage("データ取得中・・・");                   // メッセージをセット
			progressDialog.setIndeterminate(false);                             // 不確定表示にしない
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);      // プログレスダイアログのスタイルを円にする
			progressDialog.setCancelable(true);                                 // 戻るボタンでキャンセルできるようにする
			progressDialog.setCanceledOnTouchOutside(false);                    // ダイアログ以外を触った場合、ダイアログが消えないようにする
			progressDialog.show();                                              // ダイアログを出す
			ScrollView scrollView = getView().findViewById(R.id.scrollView);
			scrollView.scrollTo(0,0);
			new Thread(EvalRankingFragment.this).start();
		}
	};

	// バックグラウンドスレッドでバナーとランキングを取得
	@Override
	public void run() {
		// Runs on a worker thread. Banners are scraped only for non-premium users, then the page
		// is fetched, and an empty message hands control to handler. Both calls finish before the
		// message is sent, so the banner lists and responseStr are set by the time handler runs.
		if (((GoshuinApplication)getActivity().getApplication()).isSuperPremium.equals("0") == true) {
			getButtonLink();
		}

		responseStr = doGet();
		handler.sendEmptyMessage(0);     // ハンドラにメッセージを渡す(呼び出す)
	}

	//メイン画面の情報をとってくるJSONの取得
	public String doGet() {
		try {
			// Requests the page named by the page field, for example page=2, with a ClientName
			// header.
			String url = "https://" + getText(R.string.serverUrl) + "/mapp/evalRankingJSON.htm?jbKind=0&page=" + page;
			URL urlObj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
			con.setRequestProperty("ClientName", "myojiAndroid");
			InputStream in = con.getInputStream();
			InputStreamReader inReader = new InputStreamReader(in);
			int size;

			StringBuilder builder = new StringBuilder();
			char[] buff = new char[1024];
			// Reads the whole body in 1024-char chunks until read returns -1. Any failure, such as
			// no network or an HTTP error status, lands in the catch and the method returns null.
			while((size = inReader.read(buff)) >= 0) {
				builder.append(buff, 0, size);
			}
			return builder.toString();
		} catch (Exception ex) {
			// 例外処理
		}

		return null;
	}

	//JSONから必要事項の取得
	public List<Map<String, Object>> parseJSON(String json) {
		// ランキング情報を格納するList
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// Builds one map per entry of the "list" array. A JSONException stops parsing: a missing
		// key in the fifth entry returns the four rows read so far, and unparsable input returns
		// an empty list, never null.
		try {
			JSONObject jsonobj = new JSONObject(json);
			JSONArray ja = jsonobj.getJSONArray("list");
			for (int i = 0; i < ja.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("jbId", ja.getJSONObject(i).getString("jbId"));
				map.put("jbName", ja.getJSONObject(i).getString("jbName"));
				map.put("prefecture", ja.getJSONObject(i).getString("prefecture"));
				map.put("address", ja.getJSONObject(i).getString("address"));
				map.put("jbPicture", ja.getJSONObject(i).getString("jbPicture"));
				map.put("rank", ja.getJSONObject(i).getString("rank"));
				// eval is the only field kept as a number; handler converts it with toString and
				// Float.parseFloat.
				map.put("eval", ja.getJSONObject(i).getDouble("eval"));

				list.add(map);
			}
		} catch (JSONException e) {

		}

		return list;
	}

	void getButtonLink() {
		// Downloads the banner page and reads every div whose id matches one of 36 fixed names
		// (slots 1 to 3, entries 1 to 3, four fields each), copying its text. If several divs
		// share an id, the last one wins. Any failure prints the trace and leaves the lists as
		// they were.
		try {
			URL urlObj = new URL("https://banner-host.example/android/jinja/bannerLink.html");
			HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
			con.setRequestProperty("ClientName", "myojiAndroid");
			InputStream in = con.getInputStream();
			InputStreamReader inReader = new InputStreamReader(in);
			int size;

			StringBuilder builder = new StringBuilder();
			char[] buff = new char[1024];
			while ((size = inReader.read(buff)) >= 0) {
				builder.append(buff, 0, size);
			}

			// Jsoup parses the body as HTML, and only div elements are examined; element.text()
			// gives each div's text content.
			Document document = Jsoup.parse(builder.toString());
			Elements createElements = document.select("div");
			String bannerEvalRanking1_1image = "";
			String bannerEvalRanking1_1analytics = "";
			String bannerEvalRanking1_1url = "";
			String bannerEvalRanking1_1jbId = "";
			String bannerEvalRanking1_2image = "";
			String bannerEvalRanking1_2analytics = "";
			String bannerEvalRanking1_2url = "";
			String bannerEvalRanking1_2jbId = "";
			String bannerEvalRanking1_3image = "";
			String bannerEvalRanking1_3analytics = "";
			String bannerEvalRanking1_3url = "";
			String bannerEvalRanking1_3jbId = "";
			String bannerEvalRanking2_1image = "";
			String bannerEvalRanking2_1analytics = "";
			String bannerEvalRanking2_1url = "";
			String bannerEvalRanking2_1jbId = "";
			String bannerEvalRanking2_2image = "";
			String bannerEvalRanking2_2analytics = "";
			String bannerEvalRanking2_2url = "";
			String bannerEvalRanking2_2jbId = "";
			String bannerEvalRanking2_3image = "";
			String bannerEvalRanking2_3analytics = "";
			String bannerEvalRanking2_3url = "";
			String bannerEvalRanking2_3jbId = "";
			String bannerEvalRanking3_1image = "";
			String bannerEvalRanking3_1analytics = "";
			String bannerEvalRanking3_1url = "";
			String bannerEvalRanking3_1jbId = "";
			String bannerEvalRanking3_2image = "";
			String bannerEvalRanking3_2analytics = "";
			String bannerEvalRanking3_2url = "";
			String bannerEvalRanking3_2jbId = "";
			String bannerEvalRanking3_3image = "";
			String bannerEvalRanking3_3analytics = "";
			String bannerEvalRanking3_3url = "";
			String bannerEvalRanking3_3jbId = "";

			if (createElements.size() != 0) {
				for (Element element : createElements) {
					if (element.id().equals("bannerEvalRanking1_1image") == true) {
						bannerEvalRanking1_1image = element.text();
					} else if (element.id().equals("bannerEvalRanking1_1analytics") == true) {
						bannerEvalRanking1_1analytics = element.text();
					} else if (element.id().equals("bannerEvalRanking1_1url") == true) {
						bannerEvalRanking1_1url = element.text();
					} else if (element.id().equals("bannerEvalRanking1_1jbId") == true) {
						bannerEvalRanking1_1jbId = element.text();
					} else if (element.id().equals("bannerEvalRanking1_2image") == true) {
						bannerEvalRanking1_2image = element.text();
					} else if (element.id().equals("bannerEvalRanking1_2analytics") == true) {
						bannerEvalRanking1_2analytics = element.text();
					} else if (element.id().equals("bannerEvalRanking1_2url") == true) {
						bannerEvalRanking1_2url = element.text();
					} else if (element.id().equals("bannerEvalRanking1_2jbId") == true) {
						bannerEvalRanking1_2jbId = element.text();
					} else if (element.id().equals("bannerEvalRanking1_3image") == true) {
						bannerEvalRanking1_3image = element.text();
					} else if (element.id().equals("bannerEvalRanking1_3analytics") == true) {
						bannerEvalRanking1_3analytics = element.text();
					} else if (element.id().equals("bannerEvalRanking1_3url") == true) {
						bannerEvalRanking1_3url = element.text();
					} else if (element.id().equals("bannerEvalRanking1_3jbId") == true) {
						bannerEvalRanking1_3jbId = element.text();
					} else if (element.id().equals("bannerEvalRanking2_1image") == true) {
						bannerEvalRanking2_1image = element.text();
					} else if (element.id().equals("bannerEvalRanking2_1analytics") == true) {
						bannerEvalRanking2_1analytics = element.text();
					} else if (element.id().equals("bannerEvalRanking2_1url") == true) {
						bannerEvalRanking2_1url = element.text();
					} else if (element.id().equals("bannerEvalRanking2_1jbId") == true) {
						bannerEvalRanking2_1jbId = element.text();
					} else if (element.id().equals("bannerEvalRanking2_2image") == true) {
						bannerEvalRanking2_2image = element.text();
					} else if (element.id().equals("bannerEvalRanking2_2analytics") == true) {
						bannerEvalRanking2_2analytics = element.text();
					} else if (element.id().equals("bannerEvalRanking2_2url") == true) {
						bannerEvalRanking2_2url = element.text();
					} else if (element.id().equals("bannerEvalRanking2_2jbId") == true) {
						bannerEvalRanking2_2jbId = element.text();
					} else if (element.id().equals("bannerEvalRanking2_3image") == true) {
						bannerEvalRanking2_3image = element.text();
					} else if (element.id().equals("bannerEvalRanking2_3analytics") == true) {
						bannerEvalRanking2_3analytics = element.text();
					} else if (element.id().equals("bannerEvalRanking2_3url") == true) {
						bannerEvalRanking2_3url = element.text();
					} else if (element.id().equals("bannerEvalRanking2_3jbId") == true) {
						bannerEvalRanking2_3jbId = element.text();
					} else if (element.id().equals("bannerEvalRanking3_1image") == true) {
						bannerEvalRanking3_1image = element.text();
					} else if (element.id().equals("bannerEvalRanking3_1analytics") == true) {
						bannerEvalRanking3_1analytics = element.text();
					} else if (element.id().equals("bannerEvalRanking3_1url") == true) {
						bannerEvalRanking3_1url = element.text();
					} else if (element.id().equals("bannerEvalRanking3_1jbId") == true) {
						bannerEvalRanking3_1jbId = element.text();
					} else if (element.id().equals("bannerEvalRanking3_2image") == true) {
						bannerEvalRanking3_2image = element.text();
					} else if (element.id().equals("bannerEvalRanking3_2analytics") == true) {
						bannerEvalRanking3_2analytics = element.text();
					} else if (element.id().equals("bannerEvalRanking3_2url") == true) {
						bannerEvalRanking3_2url = element.text();
					} else if (element.id().equals("bannerEvalRanking3_2jbId") == true) {
						bannerEvalRanking3_2jbId = element.text();
					} else if (element.id().equals("bannerEvalRanking3_3image") == true) {
						bannerEvalRanking3_3image = element.text();
					} else if (element.id().equals("bannerEvalRanking3_3analytics") == true) {
						bannerEvalRanking3_3analytics = element.text();
					} else if (element.id().equals("bannerEvalRanking3_3url") == true) {
						bannerEvalRanking3_3url = element.text();
					} else if (element.id().equals("bannerEvalRanking3_3jbId") == true) {
						bannerEvalRanking3_3jbId = element.text();
					}
				}
			}

			// An entry is added only when its image text is non-empty; url, analytics and jbId may
			// stay empty. Entries are appended to banner1List, which is not reset here, so each
			// page load adds up to three more.
			if ((bannerEvalRanking1_1image != null) && (bannerEvalRanking1_1image.length() != 0)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", bannerEvalRanking1_1image);
				map.put("url", bannerEvalRanking1_1url);
				map.put("analytics", bannerEvalRanking1_1analytics);
				map.put("jbId", bannerEvalRanking1_1jbId);
				banner1List.add(map);
			}
			if ((bannerEvalRanking1_2image != null) && (bannerEvalRanking1_2image.length() != 0)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", bannerEvalRanking1_2image);
				map.put("url", bannerEvalRanking1_2url);
				map.put("analytics", bannerEvalRanking1_2analytics);
				map.put("jbId", bannerEvalRanking1_2jbId);
				banner1List.add(map);
			}
			if ((bannerEvalRanking1_3image != null) && (bannerEvalRanking1_3image.length() != 0)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", bannerEvalRanking1_3image);
				map.put("url", bannerEvalRanking1_3url);
				map.put("analytics", bannerEvalRanking1_3analytics);
				map.put("jbId", bannerEvalRanking1_3jbId);
				banner1List.add(map);
			}
			if (banner1List.isEmpty() == false) {
				// Picks a uniform index in [0, size): with 3 entries, Math.random() times 3
				// truncates to 0, 1 or 2. When the list is empty, rand keeps its earlier value,
				// starting at 0.
				rand = (int)(Math.random() * banner1List.size());
			}

			// Slot 2 entries are built the same way from the 2_x fields and appended to
			// banner2List.
			if ((bannerEvalRanking2_1image != null) && (bannerEvalRanking2_1image.length() != 0)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", bannerEvalRanking2_1image);
				map.put("url", bannerEvalRanking2_1url);
				map.put("analytics", bannerEvalRanking2_1analytics);
				map.put("jbId", bannerEvalRanking2_1jbId);
				banner2List.add(map);
			}
			if ((bannerEvalRanking2_2image != null) && (bannerEvalRanking2_2image.length() != 0)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", bannerEvalRanking2_2image);
				map.put("url", bannerEvalRanking2_2url);
				map.put("analytics", bannerEvalRanking2_2analytics);
				map.put("jbId", bannerEvalRanking2_2jbId);
				banner2List.add(map);
			}

			if ((bannerEvalRanking2_3image != null) && (bannerEvalRanking2_3image.length() != 0)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", bannerEvalRanking2_3image);
				map.put("url", bannerEvalRanking2_3url);
				map.put("analytics", bannerEvalRanking2_3analytics);
				map.put("jbId", bannerEvalRanking2_3jbId);
				banner2List.add(map);
			}
			if (banner2List.isEmpty() == false) {
				// Same uniform pick as rand, over banner2List's current size.
				rand2 = (int)(Math.random() * banner2List.size());
			}

			// Slot 3 entries are built the same way from the 3_x fields and appended to
			// banner3List.
			if ((bannerEvalRanking3_1image != null) && (bannerEvalRanking3_1image.length() != 0)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", bannerEvalRanking3_1image);
				map.put("url", bannerEvalRanking3_1url);
				map.put("analytics", bannerEvalRanking3_1analytics);
				map.put("jbId", bannerEvalRanking3_1jbId);
				banner3List.add(map);
			}
			if ((bannerEvalRanking3_2image != null) && (bannerEvalRanking3_2image.length() != 0)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", bannerEvalRanking3_2image);
				map.put("url", bannerEvalRanking3_2url);
				map.put("analytics", bannerEvalRanking3_2analytics);
				map.put("jbId", bannerEvalRanking3_2jbId);
				banner3List.add(map);
			}
			if ((bannerEvalRanking3_3image != null) && (bannerEvalRanking3_3image.length() != 0)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("image", bannerEvalRanking3_3image);
				map.put("url", bannerEvalRanking3_3url);
				map.put("analytics", bannerEvalRanking3_3analytics);
				map.put("jbId", bannerEvalRanking3_3jbId);
				banner3List.add(map);
			}
			if (banner3List.isEmpty() == false) {
				// Same uniform pick as rand, over banner3List's current size.
				rand3 = (int)(Math.random() * banner3List.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 非同期で画像を取得用メソッド
	public void getImageAsyncBanner(String targetUrl, final ImageButton imageButton) {
		// Downloads and decodes the image on a pool thread, then sets it on the button on the UI
		// thread. A failed download yields null, which clears the button's image while still
		// making it visible. executeOnExecutor with the thread pool lets several banner downloads
		// run in parallel instead of queuing on AsyncTask's default serial executor.
		new AsyncTask<String, Integer, Bitmap>() {
			String result;

			@Override
			protected void onPreExecute() {
				// UIスレッド：処理前
			}

			@Override
			protected Bitmap doInBackground(String... args) {
				// 非UIスレッド：バックグラウンド処理

				try {
					// Uses the captured targetUrl rather than args, since the task is started
					// without parameters.
					URL url = new URL(targetUrl);
					return BitmapFactory.decodeStream(url.openStream());

				} catch (Exception ex) {
					// 例外処理
				}

				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// UIスレッド：バックグラウンド処理後
				try {
					// Runs on the UI thread, so touching the button here is allowed; exceptions
					// are only printed.
					imageButton.setImageBitmap(result);
					imageButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Copies the headline, body and call-to-action text into the layout's views and registers each
	 * of them, plus the media view, on the NativeAdView. setNativeAd comes last, so the ad is
	 * bound only after all its asset views are registered.
	 */
	private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
		// MediaView
		MediaView mediaView = (MediaView) adView.findViewById(R.id.mediaView);
		adView.setMediaView(mediaView);

		// headline------------------------------
		TextView headlineView = (TextView) adView.findViewById(R.id.headlineTextView);
		headlineView.setText(nativeAd.getHeadline());
		adView.setHeadlineView(headlineView);

		// bodyView------------------------------
		TextView bodyView = (TextView) adView.findViewById(R.id.bodyTextView);
		bodyView.setText(nativeAd.getBody());
		adView.setBodyView(bodyView);

		// call to action------------------------------
		Button callToActionView = (Button) adView.findViewById(R.id.button);
		callToActionView.setText(nativeAd.getCallToAction());
		adView.setCallToActionView(callToActionView);

		// Finally
		adView.setNativeAd(nativeAd);
	}

}
