/*
 * Screen for adding a visit record, or editing or deleting one, chosen by whether the worshipId
 * argument is non-zero. onCreate loads the argument state and the stored picture names.
 * onCreateView builds the form and, when editing, fetches comment, rating and plan flag from the
 * detail endpoint; activity results passed in add the chosen shrine or temple, or a photo. The
 * pictures list is shared by the picker, the thumbnail strip and the upload, and mixes stored file
 * names and new Bitmaps in display order. Saving and deleting both go through UpdateListener,
 * which posts one multipart form and pops back on success.
 */
package net.valmetro.goshuin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

//参拝記録登録・編集（worshipCardが無ければ新規）
public class VisitHistoryEditFragment extends Fragment {
    // 寺社選択（JbEditFragmentと同じコード）と写真選択
    private static final int REQUEST_JB = 200;
    /**
     * Request codes for the host activity's startActivityForResult; onActivityResult tells the
     * shrine search from the photo pick by these values.
     */
    private static final int REQUEST_IMAGE = 1;

    /**
     * Selected shrine or temple; 0 means none chosen, which blocks saving but not deleting.
     */
    private int jbId = 0;
    private String jbName = "";
    /**
     * 0 for a new record: then no worshipId part is sent, the selector button is shown and the
     * insert menu is used.
     */
    private int worshipId = 0;
    /**
     * Row of an existing record, passed as a serialized argument; it supplies the date, the
     * private flag and worshipPicture1 to worshipPicture10, and is null for a new record.
     */
    private HashMap worshipCard;

    // 写真（登録済みのファイル名Stringか、新しく選んだBitmap）最大10枚
    List<Object> pictures = new ArrayList<Object>();
    /**
     * Set to "1" by the delete menu and "0" by save just before the confirm dialog; the save task
     * sends it as flgDel.
     */
    String delFlg = "0";
    /**
     * A field so that onPostExecute can dismiss the dialog that onPreExecute showed.
     */
    private ProgressDialog progressDialog;

    public VisitHistoryEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing ints read as 0 and a missing name as empty, so no arguments means a new record
        // with nothing chosen.
        if (getArguments() != null) {
            jbId = getArguments().getInt("jbId");
            jbName = getArguments().getString("jbName", "");
            worshipId = getArguments().getInt("worshipId");
            worshipCard = (HashMap) getArguments().getSerializable("worshipCard");
        }
        if (worshipCard != null) {
            // Slots 1 to 10 are scanned in order and null or empty ones skipped, so gaps close up:
            // names in slots 1 and 3 become entries 0 and 1, later sent back as worshipPicture1
            // and worshipPicture2.
            for (int i = 1; i <= 10; i++) {
                if (worshipCard.get("worshipPicture" + i) != null && worshipCard.get("worshipPicture" + i).toString().length() != 0) {
                    pictures.add(worshipCard.get("worshipPicture" + i).toString());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.visit_history_edit, container, false);

        ((TextView) view.findViewById(R.id.jbNameTextView)).setText("名称:" + jbName);
        // 新規の時だけ寺社を選べる
        if (worshipId == 0) {
            view.findViewById(R.id.jbSelectButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Started from the activity, so the request code is not changed for the
                    // fragment and the result returns through the host.
                    getActivity().startActivityForResult(new Intent(getActivity(), JbSearchAutographActivity.class), REQUEST_JB);
                }
            });
        } else {
            view.findViewById(R.id.jbSelectButton).setVisibility(View.GONE);
        }

        // 参拝日（新規は今日）
        final TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
        // M and d have no zero padding; the click handler parses with the same pattern, so the
        // text must keep this form for the picker to open at it.
        dateTextView.setText(new SimpleDateFormat("yyyy年M月d日").format(new Date()));
        dateTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                try {
                    // If the text does not parse, the exception is ignored and the picker opens at
                    // the current date.
                    calendar.setTime(new SimpleDateFormat("yyyy年M月d日").parse(dateTextView.getText().toString()));
                } catch (Exception e) {
                }
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based like Calendar.MONTH, so the value is
                        // passed straight through.
                        calendar.set(year, month, dayOfMonth);
                        dateTextView.setText(new SimpleDateFormat("yyyy年M月d日").format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        view.findViewById(R.id.pictureButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Caps the list at 10 in total, matching the ten worshipPicture slots; deleting a
                // picture frees room again.
                if (pictures.size() >= 10) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("写真は10枚までです")
                            .setNeutralButton("OK", null)
                            .show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                getActivity().startActivityForResult(intent, REQUEST_IMAGE);
            }
        });
        // Draws the pictures loaded in onCreate using this new view, because getView() is still
        // null until onCreateView returns.
        showPictures(view);

        // 変更なら値セット
        if (worshipCard != null) {
            // Newlines in the stored date become spaces for the one-line text; this overrides the
            // default of today set above.
            dateTextView.setText(worshipCard.get("worshipDate").toString().replace("\n", " "));
            ((CheckBox) view.findViewById(R.id.privateCheckBox)).setChecked("1".equals(worshipCard.get("privateFlg")));
            // コメント・評価・予定は一覧に無いので詳細から取得
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // worshipId is the only query parameter; any I/O or HTTP failure returns
                        // null.
                        HttpURLConnection con = (HttpURLConnection) new URL("https://" + getText(R.string.serverUrl) + "/mapp/worshipDetailJSON.htm?worshipId=" + worshipId).openConnection();
                        con.setRequestProperty("ClientName", "myojiAndroid");
                        InputStreamReader reader = new InputStreamReader(con.getInputStream());
                        StringBuilder sb = new StringBuilder();
                        char[] b = new char[1024];
                        int line;
                        // read returns -1 at end of stream, which ends the loop; each pass appends
                        // only the chars actually read.
                        while (0 <= (line = reader.read(b))) {
                            sb.append(b, 0, line);
                        }
                        reader.close();
                        return sb.toString();
                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // A null result or a missing comment key throws here, so both end in the
                        // catch; eval and planFlg use opt and fall back to 0 and empty.
                        JSONObject json = new JSONObject(result);
                        ((EditText) view.findViewById(R.id.commentEditText)).setText(json.getString("comment"));
                        ((RatingBar) view.findViewById(R.id.ratingBar)).setRating(json.optInt("eval"));
                        ((CheckBox) view.findViewById(R.id.planCheckBox)).setChecked("1".equals(json.optString("planFlg")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If the user left the screen before the reply, there is no activity to
                        // show the dialog on.
                        if (getActivity() == null) return;
                        // 詳細が取れないまま保存させない
                        new AlertDialog.Builder(getActivity())
                                .setMessage("参拝記録を取得できませんでした")
                                .setCancelable(false)
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog is not cancelable, so this button is the only
                                        // way out of it.
                                        getFragmentManager().popBackStack();
                                    }
                                })
                                .show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    // 写真一覧。タップで削除
    void showPictures(View view) {
        LinearLayout pictureLinearLayout = (LinearLayout) view.findViewById(R.id.pictureLinearLayout);
        // Rebuilt from scratch on each call, so after an add or delete the strip matches pictures
        // in order.
        pictureLinearLayout.removeAllViews();
        for (int i = 0; i < pictures.size(); i++) {
            final Object picture = pictures.get(i);
            ImageView imageView = new ImageView(getActivity());
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(0, 8, 0, 8);
            if (picture instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap) picture);
            } else {
                // Any entry that is not a Bitmap is a stored file name, loaded by Picasso from the
                // server's uploadImages path.
                Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + picture).into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("写真を削除しますか？")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // remove(Object) drops the first entry equal to it; for a file
                                    // name listed twice, the first one goes.
                                    pictures.remove(picture);
                                    // getView() is used because the view parameter of showPictures
                                    // is not captured by this listener.
                                    showPictures(getView());
                                }
                            })
                            .setNegativeButton("キャンセル", null)
                            .show();
                }
            });
            pictureLinearLayout.addView(imageView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Skipped after detach because the call needs the host activity; failures are only
            // logged.
            if (!isAdded()) return;
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("参拝記録登録");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 結果はホストのActivityから渡される
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled picks and empty results leave the form unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == REQUEST_JB) {
                // The search screen returns the chosen id and name as extras, and the label is
                // refreshed to match.
                jbId = data.getExtras().getInt("jbId");
                jbName = data.getExtras().getString("jbName");
                ((TextView) getView().findViewById(R.id.jbNameTextView)).setText("名称:" + jbName);
            } else if (requestCode == REQUEST_IMAGE) {
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                // The full-size image is decoded first, then scaled to width 640 with the ratio
                // kept in integer maths: 3000x4000 becomes 640x853.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // 幅640にリサイズ
                pictures.add(Bitmap.createScaledBitmap(bitmap, 640, 640 * bitmap.getHeight() / bitmap.getWidth(), false));
                // Kept as a Bitmap, so the upload sends it as a new inputFile part.
                showPictures(getView());
            }
        } catch (Exception e) {
            // A decode failure or unreadable URI is only logged and adds no picture.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so that only this screen's items show, not items added earlier.
        menu.clear();
        // New records get the insert menu and existing ones the update menu.
        if (worshipId == 0) {
            inflater.inflate(R.menu.menu_insert, menu);
        } else {
            inflater.inflate(R.menu.menu_update, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            // Delete needs no shrine check; the same UpdateListener sends the form with flgDel
            // "1".
            delFlg = "1";
            new AlertDialog.Builder(getActivity())
                    .setTitle("削除")
                    .setMessage("参拝記録を削除します")
                    .setPositiveButton("はい", new UpdateListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
            return true;
        } else if (item.getItemId() == R.id.menu_save) {
            delFlg = "0";
            // Saving without a shrine or temple stops at a notice and sends nothing.
            if (jbId == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("神社・お寺を選択してください")
                        .setNeutralButton("OK", null)
                        .show();
                return true;
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("保存")
                    .setMessage("参拝記録を保存します")
                    .setPositiveButton("はい", new UpdateListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the save or delete once the user confirms. It reads the form, posts it as multipart to
     * insertWorshipCard.htm with the stored credentials, and reports the result. It needs the view
     * to exist, since its field initializers call getView().
     */
    public class UpdateListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            new AsyncTask<Void, Void, String>() {
                // Field initializers run on the main thread when the task is built, so the form is
                // read before doInBackground, which must not touch views.
                String worshipDate = ((TextView) getView().findViewById(R.id.dateTextView)).getText().toString();
                // The rating is truncated to a whole number: 3.5 stars is sent as "3".
                String eval = Integer.toString((int) ((RatingBar) getView().findViewById(R.id.ratingBar)).getRating());
                String planFlg = ((CheckBox) getView().findViewById(R.id.planCheckBox)).isChecked() ? "1" : "0";
                String privateFlg = ((CheckBox) getView().findViewById(R.id.privateCheckBox)).isChecked() ? "1" : "0";
                String comment = ((EditText) getView().findViewById(R.id.commentEditText)).getText().toString();
                // Used in both the success and the failure message, chosen by delFlg at the moment
                // of confirming.
                String saveStr = delFlg.equals("1") ? "削除" : "保存";

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("通信中");
                    progressDialog.setMessage("データ保存中・・・");
                    // Not cancelable, so the form stays blocked while the request runs.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        // jbId is always sent, also for a delete.
                        builder.addFormDataPart("jbId", Integer.toString(jbId));
                        // worshipIdが無ければ新規登録
                        if (worshipId != 0) {
                            builder.addFormDataPart("worshipId", Integer.toString(worshipId));
                        }
                        builder.addFormDataPart("worshipDate", worshipDate);
                        builder.addFormDataPart("eval", eval);
                        builder.addFormDataPart("planFlg", planFlg);
                        builder.addFormDataPart("privateFlg", privateFlg);
                        builder.addFormDataPart("comment", comment);
                        builder.addFormDataPart("flgDel", delFlg);
                        // N枚目の写真は、登録済みならworshipPictureN（ファイル名）、新しい写真ならinputFileN
                        for (int i = 0; i < pictures.size(); i++) {
                            if (pictures.get(i) instanceof Bitmap) {
                                // Each new photo is written as a JPEG at quality 60 to a temp file
                                // in app storage, then attached under that file name.
                                File file = File.createTempFile("temp", ".jpg", getActivity().getFilesDir());
                                FileOutputStream fos = new FileOutputStream(file);
                                ((Bitmap) pictures.get(i)).compress(Bitmap.CompressFormat.JPEG, 60, fos);
                                fos.close();
                                builder.addFormDataPart("inputFile" + (i + 1), file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                            } else {
                                builder.addFormDataPart("worshipPicture" + (i + 1), pictures.get(i).toString());
                            }
                        }
                        // Credentials come from the app's private preferences; absent keys send
                        // empty strings.
                        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                        builder.addFormDataPart("email", prefs.getString(getText(R.string.email).toString(), ""));
                        builder.addFormDataPart("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), ""));
                        Request request = new Request.Builder()
                                .header("ClientName", "myojiAndroid")
                                .url(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertWorshipCard.htm")
                                .post(builder.build())
                                .build();
                        Response response = new OkHttpClient().newCall(request).execute();
                        // Only a 2xx reply returns its body; any other status or any exception
                        // falls through to the empty string.
                        if (response.isSuccessful()) {
                            return response.body().string();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "";
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Only an empty result or this exact fail body counts as failure; any
                        // other text, other JSON included, is shown as success.
                        if (result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(saveStr + "できませんでした")
                                    .setNeutralButton("OK", null)
                                    .show();
                            return;
                        }
                        new AlertDialog.Builder(getActivity())
                                .setMessage(saveStr + "しました")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // On success the OK button pops this screen off the back
                                        // stack.
                                        getFragmentManager().popBackStack();
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
