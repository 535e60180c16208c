/*
 * Lets the user pick a crest, type a surname and choose one of eight charm designs, then opens
 * KamonOmamoriPreviewFragment with those three values. The crest id comes from the arguments, from
 * saved state after recreation, or from KamonSearchActivity, which the crest button starts with
 * request code 2. onActivityResult stores the returned id and reloads the crest image. Tapping a
 * design checks that a crest is set, reads the surname from the text field at that moment, and
 * replaces this screen. A history button opens OmamoriHistoryFragment.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class KamonOmamoriSelectFragment extends Fragment {
    private static final String ARG_PARAM1 = "kamonId";
    private static final String ARG_PARAM2 = "showMessage";

    /**
     * The value "0" counts as no crest chosen, as does null or an empty string; the design tap
     * checks for all three.
     */
    private String kamonId = "0";
    private boolean showMessage = false;

    private OnFragmentInteractionListener mListener;

    private ProgressDialog progressDialog;
    String text, yuraiStr;
    String selectId = "0";

    SqliteUserData sqliteData;

    public KamonOmamoriSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kamonId = getArguments().getString(ARG_PARAM1);
            // The flag is read only when its key is present; otherwise it stays false.
            if(getArguments().get(ARG_PARAM2) != null) {
                showMessage = getArguments().getBoolean(ARG_PARAM2, false);
            }
        }
        // Saved state wins over the arguments, so a crest picked through the search screen is not
        // reset to the one passed in.
        if (savedInstanceState != null && savedInstanceState.getString(ARG_PARAM1) != null) {
            kamonId = savedInstanceState.getString(ARG_PARAM1);
        }
        // Shown from onCreate, so it appears again after recreation, because the arguments are
        // kept.
        if(showMessage) {
            Toast.makeText(getActivity(), "こちらから壁紙などにお使いいただける家紋御守が作成できます", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only kamonId is saved; the typed surname is not saved here. onCreate restores kamonId
        // from this bundle, so a crest chosen later through onActivityResult is kept.
        if(kamonId != null) outState.putString(ARG_PARAM1, kamonId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.kamon_omamori_select, container, false);

        //苗字漢字
        EditText editText = (EditText)view.findViewById(R.id.myojiKanjiEditText);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // ソフトキーボード制御用
                    InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        ImageView kamonImageView = (ImageView)view.findViewById(R.id.kamonImageView);
        try {
            Picasso.get().load("https://crest-assets.example/images/kamon/"+kamonId+".png").into(kamonImageView);
        } catch(Exception e) {
        }

        //履歴
        Button historyButton = (Button)view.findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //御守り履歴ページ
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment fragment = new OmamoriHistoryFragment();
                transaction.replace(R.id.fragment, fragment, "OmamoriHistoryFragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        //御守り選択
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.linearLayout1);
        // Builds one row per design id 1 to 8; the icon for id 5, for example, is
        // omamori/img_05.png. A missing asset leaves that icon empty.
        for(int i=1;i<=8; i++) {
            // A final copy of the loop index, so each row's click listener keeps its own design
            // number.
            final int id = i;

            View view2 = inflater2.inflate(R.layout.kamon_omamori_select_list, null);
            ImageView iconView = (ImageView)view2.findViewById(R.id.omamoriImageView);

            try {
                InputStream is = getResources().getAssets().open("omamori/img_"+String.format("%02d", id)+".png");
                Bitmap img = BitmapFactory.decodeStream(is);
                SoftReference<Bitmap> softRef = new SoftReference<>(img);
                iconView.setImageBitmap(softRef.get());
                is.close();
            } catch(Exception e) {
            }

            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ソフトキーボード制御用
                    InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Without a usable crest id a notice is shown and no screen change happens.
                    if (kamonId == null || kamonId.length() == 0 || kamonId.equals("0")) {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("家紋を選択してください")
                                .setNeutralButton("OK", null)
                                .show();
                    } else {
                        //苗字
                        EditText etMyoji = (EditText) getView().findViewById(R.id.myojiKanjiEditText);

                        //御守りプレビューページ
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        Bundle argument = new Bundle();
                        argument.putString(ARG_PARAM1, kamonId);
                        // These literal keys must match the preview fragment's argument names
                        // myojiKanji and omamoriId; ARG_PARAM1 is kamonId in both classes.
                        argument.putString("myojiKanji", etMyoji.getText().toString());
                        argument.putInt("omamoriId", id);
                        Fragment fragment = new KamonOmamoriPreviewFragment();
                        fragment.setArguments(argument);
                        transaction.replace(R.id.fragment, fragment, "KamonOmamoriPreviewFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            });
            ll.addView(view2);
        }

        //家紋選択
        view.findViewById(R.id.kamonButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KamonSearchActivity.class);
                // The search screen is started through the host activity with code 2, the same
                // code onActivityResult checks.
                getActivity().startActivityForResult(intent, 2);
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
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        //Firebase Analytics
        try {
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
            getActivity().getActionBar().setTitle("家紋御守を作る");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentActivity parent = getActivity();
        // Only a successful result for request code 2 is handled. Missing data throws and is
        // caught. A result without a kamonId extra sets kamonId to null, which the design tap then
        // treats as no crest.
        if (resultCode == FragmentActivity.RESULT_OK && requestCode == 2) {	//家紋検索
            try {
                Bundle resultBundle = data.getExtras();
                String savedPicName = resultBundle.getString("image");
                kamonId = resultBundle.getString("kamonId");
                // getView is used because the image view is looked up again after the result
                // arrives; if there is no view, the exception is caught and printed.
                ImageView kamonImageView = (ImageView)getView().findViewById(R.id.kamonImageView);
                Picasso.get().load("https://crest-assets.example/images/kamon/"+kamonId+".png").into(kamonImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
