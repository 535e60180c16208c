/*
 * Hosts the premium-membership signup page from the app's server in a WebView and turns link taps
 * on that page into native actions. shouldOverrideUrlLoading matches each tapped URL by substring:
 * document links fetch text on a background task and show it in a dialog, product links start
 * Google Play Billing purchase flows through mBillingManager, and other links swap fragments or
 * open an external app. BillingManager reports back through UpdateListener, which acknowledges
 * each purchased item and posts purchases under a day old to the server. A successful server reply
 * marks the host TemplateActivity as premium and shows a dialog whose OK button opens TopActivity.
 * The billing manager is created in onCreate and released in onDestroy, so purchase callbacks can
 * arrive only while the fragment exists.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.myoji_yurai.util.billing.BillingManager;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JoinPremiumFragment extends Fragment {

	private OnFragmentInteractionListener mListener;

	/**
	 * Created in onCreate, used by the link handler to start purchases and by UpdateListener to
	 * acknowledge them, and destroyed in onDestroy.
	 */
	private BillingManager mBillingManager;
	private UpdateListener mUpdateListener;

	/**
	 * Set to true by UpdateListener once the billing client finishes setup.
	 */
	boolean isBillingManagerActive = false;

    /**
     * Product ids passed to initiatePurchaseFlow; each is chosen when the tapped URL contains
     * "<id>.htm". The month and year ids are bought as subscriptions and the 3-year ids as
     * one-time in-app items. onPostExecute compares against the literals "25203" and "25206", so
     * changing an id means changing it there too.
     */
    static final String SKU_PREMIUM_MONTH = "25201";
    static final String SKU_PREMIUM_YEAR = "25202";
    static final String SKU_PREMIUM_3YEAR = "25203";
    static final String SKU_PREMIUM_AD_MONTH = "25204";
    static final String SKU_PREMIUM_AD_YEAR = "25205";
    static final String SKU_PREMIUM_AD_3YEAR = "25206";
    
	static final int RC_REQUEST = 10001;

    /**
     * Shared by both document-loading tasks: each onPreExecute replaces it, and each onPostExecute
     * dismisses whatever dialog it holds at that moment.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // The listener is created first because the BillingManager constructor takes it and
        // reports setup and purchase updates through it.
        mUpdateListener = new UpdateListener();
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        setHasOptionsMenu(true);

        final View view = inflater.inflate(R.layout.join_premium, container, false);

        // Mode 0 is MODE_PRIVATE. The stored email and hashed password default to empty strings
        // when absent, so the page then loads with empty query values.
        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);

        WebView userRegistWebView = (WebView)view.findViewById(R.id.userRegistWebView);
        userRegistWebView.getSettings().setJavaScriptEnabled(true);
    	userRegistWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String email = "";
        String hashedPassword = "";
        email = prefs.getString(getText(R.string.email).toString(), "");
        hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

        // Builds the URL from the https prefix resource, the server host resource and a fixed
        // path, and appends the stored credentials unchanged as query parameters.
        userRegistWebView.loadUrl(getText(R.string.https).toString() + getText(R.string.serverUrl) + "/mapp/joinPremiumGoshuinAndroid.htm?email=" + email + "&hashedPassword=" + hashedPassword);

		userRegistWebView.setWebChromeClient(new WebChromeClient() {
		    // WebView progress runs 0 to 100, while the Activity progress bar runs 0 to 10000,
		    // hence the factor 100: 50 becomes 5000. The try block catches the exception thrown
		    // when getActivity() is null after the fragment detaches.
		    public void onProgressChanged(WebView view, int progress) {
		        try {
		        	getActivity().setProgress(progress * 100);
		        	if( progress == 100 ) getActivity().setProgressBarVisibility(false);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		    }
		 });
		
    	userRegistWebView.setWebViewClient(new WebViewClient() {

    		// The null check is needed because page callbacks can still arrive after the fragment
    		// has been detached from its activity.
    		public void onPageStarted(WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);
                if (getActivity() == null) return;
                getActivity().setProgressBarIndeterminateVisibility(true) ;
    		}
    		public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                if (getActivity() == null) return;
                getActivity().setProgressBarIndeterminateVisibility(false) ;
    		}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                if (url.contains("terms.htm") == true) {
                	
                	// Fetches the terms text on the thread pool so the network call stays off the
                	// UI thread; onPreExecute and onPostExecute run on the UI thread around it.
                	new AsyncTask<String, Integer, String>() {

                		@Override
                		protected void onPreExecute() {
                			try {
                				progressDialog = new ProgressDialog(getActivity());
                				progressDialog.setTitle("読み込み中。");
                				progressDialog.setMessage("しばらくお待ち下さい…");
                				progressDialog.setIndeterminate(false);
                				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                				progressDialog.show();
                			} catch( Exception e ) {
    		    			e.printStackTrace();
                			}
                		}

						@Override
						protected String doInBackground(String... params) {

	                		String str = null;
			    			try {
			    				
			    				URL url = new URL("https://www.vendor-site.example/android/goshuin/terms.txt");

			    				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			    				int status = urlConnection.getResponseCode();
			    				// Any status other than 200 leaves str null, which onPostExecute
			    				// turns into the load-error dialog.
			    				if(status == 200){
			    					InputStream inputStream = urlConnection.getInputStream();

			    					// The reader decodes with the platform default charset.
			    					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

			    					StringBuilder strBuilder = new StringBuilder();
			    					char[] charBuffer = new char[1024];
			    					int length = 0;
			    					// read returns -1 at end of stream, and only the chars filled
			    					// in each pass are appended, so a final partial buffer such as
			    					// 300 of 1024 chars adds just those 300.
			    					while ((length = inputStreamReader.read(charBuffer)) >= 0) {
			    						strBuilder.append(charBuffer, 0, length);
			    					}

			    					str = strBuilder.toString();
			    					// Replaces the "&appName" placeholder in the downloaded text
			    					// with the app's display name before it is shown.
			    					str = str.replace("&appName", "御朱印帳");
			    				}
			    				
			    			} catch( Exception e ) {
			    				e.printStackTrace();
			    			}
							return str;
						}
				 
						@Override
						protected void onPostExecute(String str) {
							try {
								// The spinner is dismissed before either the text dialog or the
								// error dialog is shown.
								if( progressDialog != null ) progressDialog.dismiss();
								if( str != null ) {
									AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
									// setCanceledOnTouchOutside applies to the dialog returned by
									// show(), so only the OK button closes it.
									alert.setTitle("利用規約").setMessage(str).setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
								} else {
									AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
									alert.setTitle("お知らせ").setMessage("読み込みできませんでした。再度お試しください。").setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
								}
							} catch( Exception e ) {
			    				e.printStackTrace();
							}
						}
				 
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                	
           	        return true;
                } else if (url.contains("privacy.htm") == true) {

                	// Same flow as the terms task but for the privacy policy text. No placeholder
                	// is replaced, and the catch resets str to null so any failure shows the error
                	// dialog.
                	new AsyncTask<String, Integer, String>() {
                		@Override
                		protected void onPreExecute() {
                			try {
                				progressDialog = new ProgressDialog(getActivity());
                				progressDialog.setTitle("読み込み中。");
                				progressDialog.setMessage("しばらくお待ち下さい…");
                				progressDialog.setIndeterminate(false);
                				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                				progressDialog.show();
                			} catch( Exception e ) {
    		    			e.printStackTrace();
                			}
                		}

                		@Override
                		protected String doInBackground(String... params) {

                			String str = null;
			    			try {
                                URL url = new URL("https://www.vendor-site.example" + "/privacy.txt");

			    				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			    				int status = urlConnection.getResponseCode();
			    				if(status == 200){
			    					InputStream inputStream = urlConnection.getInputStream();

			    					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

			    					StringBuilder strBuilder = new StringBuilder();
			    					char[] charBuffer = new char[1024];
			    					int length = 0;
			    					while ((length = inputStreamReader.read(charBuffer)) >= 0) {
			    						strBuilder.append(charBuffer, 0, length);
			    					}

			    					str = strBuilder.toString();
			    				}
			    			} catch( Exception e ) {
			    				e.printStackTrace();
			    				str = null;
			    			}
			    			return str;
                		}
                		
						@Override
						protected void onPostExecute(String str) {
							try {
								if( progressDialog != null ) progressDialog.dismiss();
								if( str != null ) {
									AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
									alert.setTitle("個人情報保護に関する方針").setMessage(str).setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
								} else {
									AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
									alert.setTitle("お知らせ").setMessage("読み込みできませんでした。再度お試しください。").setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
								}
							} catch( Exception e ) {
			    				e.printStackTrace();
							}
						}
                		
                	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                	
           	        return true;
                } else if(url.contains("about.htm") == true) {
                	
	    			// The commercial-transactions notice is fixed text built into the app, so it
	    			// appears without a network call.
	    			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	    			alert.setTitle("特定商取引法に関する表示").setMessage(
	    					"■販売業者\n株式会社サンプル商事\n\n"
    				        + "■運営統括責任者\n山田　太郎\n\n"
    				        + "■所在地\n東京都架空区見本町1-1-1\n\n"
    				        + "■メールアドレス\ncontact＠shop.example\n\n"
    				        + "■営業時間\n平日10:00～17:00(土日祝休み)\n\n"
    				        + "■取扱内容\nプレミアム会員サービス\n\n"
    				        + "■販売価格\n各サービス・商品ごとに、注文確定前に確認していただけるように注文画面の中で明示しております。 詳しい料金は注文画面でご確認ください。\n\n"
    				        + "■商品代金以外の必要な料金\nインターネット利用のための費用\n\n"
    				        + "■商品引渡し方法\n契約締結後、インターネット通信により随時提供\n\n"
    				        + "■お支払い方法\nGoogle Play決済\n\n"
    				        + "■返品・不良品、クーリング・オフについて\nクーリング・オフが適用されるサービスではありません。サービスの性質上、サービス提供開始後のお客様都合によるキャンセルはお受けしておりません。\n"
    				        ).setNeutralButton("OK", null).show();

                	return true;

                } else if(url.contains("https://www.paypal.com/cgi-bin/webscr?cmd=_subscr-find&alias=PAYPAL_MERCHANT_ID") == true) {

                	// Hands the payment service's subscription-management page to an external app
                	// through ACTION_VIEW instead of loading it in the WebView.
                	Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
           	        
           	        return true;
           	        
                } else if(url.contains("25201.htm") == true) {
                	// Starts the purchase; its outcome arrives later in
                	// UpdateListener.onPurchasesUpdated rather than as a return value here.
                	mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_MONTH, BillingClient.SkuType.SUBS);
                	return true;

                } else if(url.contains("25202.htm") == true) {
                	mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_YEAR, BillingClient.SkuType.SUBS);
                	return true;

                } else if(url.contains("25203.htm") == true) {
                	mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_3YEAR, BillingClient.SkuType.INAPP);
                	return true;

                } else if(url.contains("25204.htm") == true) {
                	mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_AD_MONTH, BillingClient.SkuType.SUBS);
                	return true;

                } else if(url.contains("25205.htm") == true) {
                	mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_AD_YEAR, BillingClient.SkuType.SUBS);
                	return true;

                } else if(url.contains("25206.htm") == true) {
                	mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_AD_3YEAR, BillingClient.SkuType.INAPP);
                	return true;

				} else if(url.contains("superPremium.htm") == true) {

					// This branch replaces R.id.fragment, while the user-registration and login
					// branches replace R.id.container. Adding to the back stack lets Back return
					// to this page.
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					SuperPremiumFragment fragment = new SuperPremiumFragment();
					fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();

           	        return true;
                } else if(url.contains("userRegist.htm") == true) {

					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					UserRegistFragment fragment = new UserRegistFragment();
					fragmentTransaction.replace(R.id.container, fragment, "UserRegistFragment");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();

           	        return true;
                } else if(url.contains("login.htm") == true) {

					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

					// The showLogin flag is passed to PreferenceFragment in its arguments.
					Bundle args = new Bundle();
					args.putBoolean("showLogin", true);
					PreferenceFragment fragment = new PreferenceFragment();
					fragment.setArguments(args);
					fragmentTransaction.replace(R.id.container, fragment, "PreferenceFragment");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();

           	        return true;
                } else if(url.contains("google.com") == true) {

					// google.com links open outside the app, in a new task.
					Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(browserIntent);

					return true;
           	        
                } else {
               		// Any URL not matched above is loaded into this same WebView.
               		view.loadUrl(url);
               		return false;
                }
            }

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

        // Runs on every start, so the action bar background is applied again each time the
        // fragment becomes visible.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        try {
            // Reports this screen to Firebase Analytics under the class's simple name. The try
            // block keeps an analytics failure from breaking onStart.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch( Exception e ) {
            e.printStackTrace();
        }

    }


    @Override
    public void onActivityCreated (Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        try {
            getActivity().getActionBar().setTitle("プレミアム会員登録");
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Callback contract for the host activity, carrying a Uri.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }


    @Override
    public void onDestroy() {
        // Releases the billing connection before the fragment is destroyed; the null check covers
        // an onCreate that did not complete.
        if (mBillingManager != null) {
        	mBillingManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Receives BillingManager callbacks. Only onPurchasesUpdated does real work: acknowledging
     * purchases, reporting them to the server and updating the UI.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
        	isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {

            // Items in any state other than PURCHASED, such as pending ones, are skipped without
            // acknowledgement.
            for(final Purchase purchase:purchases) {

            	if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            		continue;
            	}

     			// Every purchased item is acknowledged, including old ones that are not reported
     			// to the server below.
     			mBillingManager.acknowledgePurchase(purchase.getPurchaseToken());

            	// Only purchases made within the last day are reported to the server
            	if (purchase.getPurchaseTime() > (System.currentTimeMillis() - 24L*60L*60L*1000L)) {

					// Example for the time check above: a purchase made 2 hours ago has a
					// purchaseTime greater than now minus 86,400,000 ms and is reported, while one
					// made 2 days ago is only acknowledged.
					SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

					String email = prefs.getString(getText(R.string.email).toString(), "");
					String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

					// Only the first SKU of the purchase is reported and later compared against
					// the 3-year ids.
					final String productId = purchase.getSkus().get(0);

					new AsyncTask<Void, Void, Void>() {

						// Starts empty and stays empty when the request throws, which
						// onPostExecute treats as failure.
						String result = "";

						@Override
						protected void onPreExecute() {
						}

						@Override
						protected Void doInBackground(Void... argv) {

							try {
								// Posts to the same server host that serves the signup page.
								String url = getText(R.string.https).toString() + getText(R.string.serverUrl) + "/mapp/purchaseGoshuinGooglePlay.htm";

					            // Sends the order id, product id, purchase time in milliseconds,
					            // the purchase's original JSON with its signature, and the stored
					            // credentials as multipart form fields. The credentials are read
					            // from preferences again on the background thread.
					            MultipartBody multipartRequest = new MultipartBody.Builder().setType(MultipartBody.FORM)
					            		.addFormDataPart("orderId", purchase.getOrderId())
					            		.addFormDataPart("productId", productId)
					            		.addFormDataPart("purchaseTime", Long.toString(purchase.getPurchaseTime()))
					            		.addFormDataPart("signedData", purchase.getOriginalJson())
					            		.addFormDataPart("signature", purchase.getSignature())

		    			                .addFormDataPart("email", getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0).getString(getText(R.string.email).toString(), ""))
		    			                .addFormDataPart("hashedPassword", getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0).getString(getText(R.string.hashedPassword).toString(), ""))
					            		.build();

		    			                // Every report carries a fixed ClientName header.
		    			                Request request = new Request.Builder()
		    			                    .header("ClientName", "myojiAndroid")
		    			                    .url(url)
		    			                    .post(multipartRequest)
		    			                    .build();

												Response response = new OkHttpClient().newCall(request).execute();

		    			                // A non-2xx response raises an IOException that the empty
		    			                // catch swallows, leaving result empty.
		    			                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
		    			                result = response.body().string();

		                        } catch( Exception e ) {
	
		                        }
				 
							return null;
						}

						@Override
						protected void onPostExecute(Void argv) {

							// Success is any non-empty body other than the exact text
							// {"result":"fail"}. For example {"result":"ok"} passes, while "" or
							// that exact fail text show nothing.
							if( result != null && result.length() != 0 && result.equals("{\"result\":\"fail\"}") == false ) {
								((TemplateActivity) getActivity()).isPremium = "1";

								AlertDialog.Builder builder=null;
								String message = "ご購入ありがとうございました。アプリを再起動いただくと有効になります。";

								// One-time 3-year purchases get an extra note telling users who
								// are already subscribed to cancel their existing subscription
								// themselves.
								if (productId.equals("25203") || productId.equals("25206")) {
									message += "\n\n※プラン変更される場合、すでにプレミアム会員に加入済みの方は、お客さまご自身で既存の定期購読の解除手続きを別途行なって頂く必要がございます。解除手続きされていない場合、次回のご請求が発生いたしますのでご注意ください。";
								}

								builder = new AlertDialog.Builder(getActivity());
								// Pressing OK in the completion dialog opens TopActivity.
								CompletedListener adapter = new CompletedListener();

					            builder.setTitle("登録完了")
					                    .setMessage(message)
					                    .setNeutralButton("OK", adapter)
					                    .show();

							}

						}
				 
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            	}

            }
        }
    }

    /**
     * Click handler for the purchase-complete dialog.
     */
    public class CompletedListener implements DialogInterface.OnClickListener{
    	public void onClick(DialogInterface dialog,int which){

        	switch(which){
        	// Only the neutral OK button is handled; any other button value does nothing.
        	case DialogInterface.BUTTON_NEUTRAL:
        		Intent TopActivityIntent = new Intent(getActivity(), TopActivity.class);
            	startActivity(TopActivityIntent);
        		break;
        	}

    	}
    } 

}
