/*
 * Builds a purchased kamon omamori image once, on a background thread, and shows it on this
 * screen. onCreate reads the crest id, surname, omamori number and product id from the arguments.
 * A worker thread then decodes the omamori's preview PNG from assets and fetches the crest through
 * Picasso. It draws the crest and the surname, one character under another, onto a mutable copy,
 * writes the result as a PNG to app-private storage and records it in the omamori history. The
 * result comes back through a Handler made on the main thread, goes into the omamori field and the
 * ImageView, and onCreateView reuses that field so a rebuilt view shows the same image.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 購入した家紋御守の画像を作成し、アプリ内に保存して御守履歴に登録する
 */
public class KamonOmamoriCreatedFragment extends Fragment {
    private static final String ARG_PARAM1 = "kamonId";
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private static final String ARG_PARAM4 = "productId";

    /**
     * These defaults hold only when there are no arguments at all; a bundle without a key gives
     * null from getString, which then replaces them.
     */
    private String kamonId = "0";
    private String myojiKanji = "";
    /**
     * The number is formatted as two digits to pick the asset, so 3 selects img_03_preview.png.
     */
    private int omamoriId;
    private String productId = "";

    // 作成した御守画像
    Bitmap omamori;

    public KamonOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kamonId = getArguments().getString(ARG_PARAM1);
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
            productId = getArguments().getString(ARG_PARAM4);
        }

        // 作成は1回だけ（画面の再生成ではこのインスタンスを残し、作り直さない）
        setRetainInstance(true);
        // The font is loaded here and captured by the worker, and the Handler is created here so
        // that its posts run on the main thread's looper.
        final Typeface tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
        final Handler handler = new Handler();
        // Runs off the main thread because Picasso's get() blocks on the download, and the file
        // write and database insert also do I/O.
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    // プレビューと同じ御守画像・家紋画像・名字で合成する
                    InputStream is = getResources().getAssets().open("omamori/img_" + String.format("%02d", omamoriId) + "_preview.png");
                    Bitmap base = BitmapFactory.decodeStream(is);
                    is.close();
                    Bitmap kamon = Picasso.get().load("https://crest-assets.example/images/kamon/" + kamonId + ".png").get();

                    // A bitmap decoded from a stream is immutable, so drawing needs a mutable
                    // ARGB_8888 copy.
                    bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // 家紋は上部中央
                    int size = w * 2 / 5;
                    // The crest side is two fifths of the width and its top edge sits at one fifth
                    // of the height: a 600 x 1000 image gives size 240 and the rect (180, 200,
                    // 420, 440).
                    canvas.drawBitmap(kamon, null, new Rect((w - size) / 2, h / 5, (w + size) / 2, h / 5 + size), null);
                    // 名字は家紋の下に縦書き
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setTypeface(tKaisho);
                    paint.setColor(Color.BLACK);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // 家紋の下から高さの9割までに収める
                    float textSize = Math.min(w / 5f, (h * 0.7f - size) / (myojiKanji.length() + 1));
                    paint.setTextSize(textSize);
                    // The first baseline sits 1.2 text sizes below the crest, and each next one a
                    // full size lower; in the example these are 584 and 704.
                    float y = h / 5f + size + textSize * 1.2f;
                    for (int i = 0; i < myojiKanji.length(); i++) {
                        // Each character is drawn on its own, centred on the middle column, so the
                        // name reads top to bottom.
                        canvas.drawText(myojiKanji.substring(i, i + 1), w / 2f, y, paint);
                        y += textSize;
                    }

                    // アプリ内に保存して御守履歴へ登録（作成日時は秒）
                    long now = System.currentTimeMillis();
                    // The millisecond time names the file, and the same moment in seconds goes
                    // into the history row.
                    String imageName = "omamori_" + now + ".png";
                    FileOutputStream fos = getActivity().openFileOutput(imageName, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    // The history row keeps only the file name; the file itself is in the app's
                    // files directory, where openFileOutput wrote it.
                    SqliteUserData.getInstance(getActivity(), getResources().getAssets())
                            .insertOmamoriHistory(myojiKanji, omamoriId, productId, imageName, now / 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in loading, drawing, saving or recording ends with no bitmap,
                    // and the main-thread callback turns that into an alert.
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    public void run() {
                        // The fragment may have been detached while the worker ran; with no
                        // activity there is nothing to show or alert on, and the field is left as
                        // it was.
                        if (getActivity() == null) {
                            return;
                        }
                        // Keeping the result lets onCreateView show it when the view is built
                        // after this callback, for example after the activity is recreated.
                        omamori = result;
                        if (result == null) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("御守の画像を作成できませんでした")
                                    .setNeutralButton("OK", null)
                                    .show();
                        } else if (getView() != null) {
                            ((ImageView) getView().findViewById(R.id.omamoriImageView)).setImageBitmap(result);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kamon_omamori_created, container, false);
        // With setRetainInstance the same instance survives recreation and onCreate does not run
        // again, so an image made earlier is set from this field; before the worker finishes the
        // field is null and the callback fills the view instead.
        if (omamori != null) {
            ((ImageView) view.findViewById(R.id.omamoriImageView)).setImageBitmap(omamori);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action bar's tiled background is applied again each time the screen starts.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        //Firebase Analytics
        try {
            // The screen is reported to Analytics under the class's simple name, and any failure
            // is only logged.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The title is set once the activity exists, and any exception is only logged.
            getActivity().getActionBar().setTitle("家紋御守");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
