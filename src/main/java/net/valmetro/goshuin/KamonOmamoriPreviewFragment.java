/*
 * Shows a preview of a charm made from a background design image read from assets, a crest image
 * fetched by crest id, and the surname drawn in a calligraphy typeface, and sells it as an in-app
 * purchase. onCreate reads the three arguments and sets up the BillingManager and typeface, and
 * onCreateView uses them to build the preview. The buy button asks for confirmation and then
 * starts the purchase flow, on older Android versions only once storage write permission is held.
 * BillingManager reports back through UpdateListener, which consumes matching purchases. The
 * consume result then leads either to KamonOmamoriCreatedFragment with the same arguments plus the
 * product id, or to a fresh copy of this preview.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

import net.myoji_yurai.util.billing.BillingManager;
import net.myoji_yurai.util.widget.FontFitTextView;

public class KamonOmamoriPreviewFragment extends Fragment {
    private static final String ARG_PARAM1 = "kamonId";
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";

    /**
     * Replaced in onCreate by the argument value; Bundle.getString gives null when the key is
     * absent, so a later URL would end in null.png.
     */
    private String kamonId = "0";
    private String myojiKanji = "";
    /**
     * Design number 1 to 8 from the select screen; getInt gives 0 when the key is absent.
     */
    private int omamoriId;

    private OnFragmentInteractionListener mListener;

    Typeface tKaisho;
    /**
     * Product id used three times: to start the purchase flow, to pick which purchases to consume,
     * and as the productId handed to the created screen.
     */
    static final String SKU_OMAMORI = "25210";
    static final int RC_REQUEST = 10001;
    /**
     * Request code sent with the storage permission request.
     */
    static final int REQUEST_CODE = 1;
    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    boolean isBillingManagerActive = false;

    private ProgressDialog progressDialog;

    public KamonOmamoriPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kamonId = getArguments().getString(ARG_PARAM1);
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
        }

        // The listener must exist before the manager is built, because the manager takes it at
        // construction; the manager lives until onDestroy.
        mUpdateListener = new UpdateListener();
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);

        //カスタムフォント
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Null checks skip absent values. onCreate reads only the arguments bundle, which the
        // fragment keeps across recreation anyway.
        if(kamonId != null) outState.putString(ARG_PARAM1, kamonId);
        if(myojiKanji != null) outState.putString(ARG_PARAM2, myojiKanji);
        outState.putInt(ARG_PARAM3, omamoriId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.kamon_omamori_preview, container, false);

        ImageView omamoriImageView = (ImageView)view.findViewById(R.id.omamoriImageView);
        int id = omamoriId;
        try {
            // The two-digit format pads the id, e.g. omamoriId 3 opens omamori/img_03_preview.png
            // and 12 opens img_12_preview.png; any failure is swallowed and the image stays empty.
            InputStream is = getResources().getAssets().open("omamori/img_"+String.format("%02d", id)+"_preview.png");
            Bitmap img = BitmapFactory.decodeStream(is);
            SoftReference<Bitmap> softRef = new SoftReference<>(img);
            omamoriImageView.setImageBitmap(softRef.get());
            is.close();
        } catch(Exception e) {
        }

        ImageView kamonImageView = (ImageView)view.findViewById(R.id.kamonImageView);
        try {
            // Picasso loads the crest asynchronously into the view; the file name is the crest id,
            // e.g. id 123 loads 123.png.
            Picasso.get().load("https://crest-assets.example/images/kamon/"+kamonId+".png").into(kamonImageView);
        } catch(Exception e) {
        }

        //名字
        FontFitTextView myojiTextView = (FontFitTextView)view.findViewById(R.id.myojiTextView);
        // tKaisho was loaded in onCreate, which always runs before onCreateView.
        myojiTextView.setTypeface(tKaisho);
        myojiTextView.setText(myojiKanji);


        //御守り購入ボタン
        ImageButton omamoriImageButton = (ImageButton)view.findViewById(R.id.omamoriImageButton);
        omamoriImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("家紋御守を作成")
                        .setMessage("家紋御守を作成しますか？(300円)")
                        .setPositiveButton("作成する", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On API 29 and above the purchase starts at once. Below that,
                                // storage write permission must be granted first. If it was
                                // refused before, a dialog leads to the app settings; otherwise
                                // the system permission prompt is shown. Neither of those two
                                // paths starts a purchase on this tap.
                                if(Build.VERSION.SDK_INT >= 29) {
                                    mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                                } else {
                                    //外部ストレージへの書き込み許可の表示
                                    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        // 許可を求めるオプションの表示に ture が返る
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("お知らせ")
                                                    .setMessage("ストレージへのアクセスを許可してください")
                                                    .setNegativeButton("キャンセル", null)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // 設定画面のアクティビティへ飛ばす
                                                            Intent intent = new Intent();
                                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            // A package: URI with this app's package name makes
                                                            // the settings screen open on this app's details
                                                            // page.
                                                            Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                                                            intent.setData(uri);
                                                            startActivity(intent);
                                                        }
                                                    }).show();
                                        } else {    //許可を求める
                                            requestPermissions(
                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                        }
                                    }
                                    else {
                                        mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                                    }
                                }
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        });

        return view;
    }

    /**
     * Receives BillingManager callbacks. Dialogs are posted with runOnUiThread so they appear on
     * the UI thread whatever thread delivers the callback.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override public void onBillingClientSetupFinished() {
            // Set once billing setup reports finished.
            isBillingManagerActive = true;
        }

        @Override public void onPurchasesUpdated(List<Purchase> purchaseList) {
            // Only the first SKU of each purchase is checked, and purchases of other products are
            // ignored. An empty list does nothing. Consuming by purchase token lets the same item
            // be bought again.
            for (Purchase purchase : purchaseList) {
                switch (purchase.getSkus().get(0)) {
                    case SKU_OMAMORI:
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                        break;
                }
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // アイテム使用完了
            if(result == BillingClient.BillingResponseCode.OK) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        DialogInterface.OnClickListener listener = new CompletedListener();
                        // The dialog cannot be cancelled by back or an outside touch, so only its
                        // OK button, handled by CompletedListener, closes it.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("完了")
                                .setMessage("御守を購入しました。")
                                .setNeutralButton("OK", listener)
                                .setCancelable(false)
                                .show()
                                .setCanceledOnTouchOutside(false);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("処理中です")
                                .setPositiveButton("次へ", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //御守りプレビューページ
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        Bundle argument = new Bundle();
                                        argument.putString(ARG_PARAM1, kamonId);
                                        argument.putString(ARG_PARAM2, myojiKanji);
                                        argument.putInt(ARG_PARAM3, omamoriId);
                                        Fragment fragment = new KamonOmamoriPreviewFragment();
                                        fragment.setArguments(argument);
                                        transaction.replace(R.id.fragment, fragment, "KamonOmamoriPreviewFragment");
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    }
                                }).show();
                    }
                });
            }
        }
    }

    //購入完了ダイアログのボタン処理
    public class CompletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the neutral OK button is acted on, which is the only button the completion
            // dialog has.
            switch(which) {
                case DialogInterface.BUTTON_NEUTRAL:   //OK
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle argument = new Bundle();
                    argument.putString(ARG_PARAM1, kamonId);
                    argument.putString(ARG_PARAM2, myojiKanji);
                    argument.putInt(ARG_PARAM3, omamoriId);
                    // Tells the created screen which product was bought, alongside the crest,
                    // surname and design.
                    argument.putString("productId", SKU_OMAMORI);
                    Fragment fragment = new KamonOmamoriCreatedFragment();
                    fragment.setArguments(argument);
                    transaction.replace(R.id.fragment, fragment, "KamonOmamoriCreatedFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment becomes visible. It uses the framework action bar, whose
        // title onActivityCreated sets.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        //Firebase Analytics
        try {
            // Logs the screen view under the class's simple name, used both as screen name and
            // class override; failures are only printed.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((WebView) getActivity().findViewById(R.id.appsWebView)).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            WebView appsWebView = (WebView)getActivity().findViewById(R.id.appsWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("家紋御守プレビュー");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection made in onCreate before the fragment goes away.
        if (mBillingManager != null) mBillingManager.destroy();
        super.onDestroy();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
