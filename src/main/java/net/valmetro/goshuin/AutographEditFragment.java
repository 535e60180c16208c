/*
 * Form that creates, edits or deletes one goshuin record of a shrine or temple. autographId 0
 * means a new record: only then can the place be chosen, through JbSearchAutographActivity, and
 * the insert menu is shown. When editing, the fields are filled from the autograph map and the
 * comment is fetched separately from the detail JSON. Picker and gallery results come back through
 * onActivityResult into jbId, jbName and bitmap. Saving and deleting both confirm in a dialog
 * whose button runs UpdateListener, which posts the form to insertAutograph.htm with delFlg
 * choosing the action and pops back to the previous screen on success.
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

//御朱印登録・編集（autographが無ければ新規）
public class AutographEditFragment extends Fragment {
    // 寺社選択（JbEditFragmentと同じコード）と写真選択
    private static final int REQUEST_JB = 200;
    /**
     * Request code of the gallery pick; it differs from REQUEST_JB (200), so onActivityResult can
     * tell the two results apart.
     */
    private static final int REQUEST_IMAGE = 1;

    /**
     * 0 until a place is known, from the arguments or the picker; saving is refused while it is 0.
     */
    private int jbId = 0;
    private String jbName = "";
    /**
     * Non-zero means an existing record: it is sent to the server, hides place selection and
     * selects the update menu.
     */
    private int autographId = 0;
    /**
     * Row of the existing record, read for autographDate, autographImage and privateFlg; null for
     * a new record.
     */
    private HashMap autograph;

    // 新しく選んだ写真
    Bitmap bitmap;
    /**
     * "1" for delete and "0" for save. It is set when the menu item is chosen, before confirming,
     * and sent as flgDel.
     */
    String delFlg = "0";
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the save task.
     */
    private ProgressDialog progressDialog;
    // 変更時、詳細からコメントを取得できたか
    private boolean commentLoaded = false;

    public AutographEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            jbId = getArguments().getInt("jbId");
            // The "" default keeps the name label from showing "null" when no name was passed.
            jbName = getArguments().getString("jbName", "");
            autographId = getArguments().getInt("autographId");
            autograph = (HashMap) getArguments().getSerializable("autograph");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.autograph_edit, container, false);

        ((TextView) view.findViewById(R.id.jbNameTextView)).setText("名称:" + jbName);
        // 新規の時だけ寺社を選べる
        if (autographId == 0) {
            view.findViewById(R.id.jbSelectButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Started through the activity, so the result reaches the activity first with
                    // REQUEST_JB as its request code.
                    getActivity().startActivityForResult(new Intent(getActivity(), JbSearchAutographActivity.class), REQUEST_JB);
                }
            });
        } else {
            view.findViewById(R.id.jbSelectButton).setVisibility(View.GONE);
        }

        // 御朱印日（新規は今日）
        final TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
        // The same pattern is parsed back by the date picker below and sent unchanged as
        // autographDate.
        dateTextView.setText(new SimpleDateFormat("yyyy年M月d日").format(new Date()));
        dateTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                try {
                    // If the text does not parse in this pattern, the empty catch leaves the
                    // calendar at the current date and the picker opens there.
                    calendar.setTime(new SimpleDateFormat("yyyy年M月d日").parse(dateTextView.getText().toString()));
                } catch (Exception e) {
                }
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        // DatePicker months are 0-based like Calendar's, so the values go in
                        // unchanged.
                        calendar.set(year, month, dayOfMonth);
                        dateTextView.setText(new SimpleDateFormat("yyyy年M月d日").format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        view.findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Lets any app that picks images return a content URI, which onActivityResult
                // decodes.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                getActivity().startActivityForResult(intent, REQUEST_IMAGE);
            }
        });

        // 変更なら値セット
        if (autograph != null) {
            // Replaces the default date with the stored one, putting any line break on one line.
            dateTextView.setText(autograph.get("autographDate").toString().replace("\n", " "));
            // An empty autographImage means no stored photo; otherwise the image is loaded from
            // the server's autographImages path.
            if (autograph.get("autographImage").toString().length() != 0) {
                Picasso.get().load("https://" + getText(R.string.serverUrl) + "/autographImages/" + autograph.get("autographImage").toString())
                        .into((ImageView) view.findViewById(R.id.imageView));
            }
            ((CheckBox) view.findViewById(R.id.privateCheckBox)).setChecked("1".equals(autograph.get("privateFlg")));
            // コメントは一覧に無いことがあるので詳細から取得
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // Runs on a background thread and asks for the detail of this autographId,
                        // whose JSON holds the comment.
                        HttpURLConnection con = (HttpURLConnection) new URL("https://" + getText(R.string.serverUrl) + "/mapp/autographDetailJSON.htm?autographId=" + autographId).openConnection();
                        con.setRequestProperty("ClientName", "myojiAndroid");
                        InputStreamReader reader = new InputStreamReader(con.getInputStream());
                        StringBuilder sb = new StringBuilder();
                        char[] b = new char[1024];
                        int line;
                        // read returns -1 at end of stream, which ends the loop.
                        while (0 <= (line = reader.read(b))) {
                            sb.append(b, 0, line);
                        }
                        reader.close();
                        return sb.toString();
                    } catch (Exception e) {
                        // Any failure yields null; JSONObject then throws in onPostExecute and
                        // commentLoaded stays false.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        ((EditText) view.findViewById(R.id.commentEditText)).setText(new JSONObject(result).getString("comment"));
                        // Set only after the comment really reached the field; saving an edit
                        // depends on it.
                        commentLoaded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-applied on every start, because the action bar is shared with other screens.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Guards against a fragment no longer attached to its activity before the analytics
            // call uses getActivity().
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
            // Set after the activity exists; failures are printed and the screen stays usable.
            getActivity().getActionBar().setTitle("御朱印登録");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 結果はホストのActivityから渡される
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without data changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == REQUEST_JB) {
                // A new place replaces the one from the arguments and is shown in the name label.
                jbId = data.getExtras().getInt("jbId");
                jbName = data.getExtras().getString("jbName");
                ((TextView) getView().findViewById(R.id.jbNameTextView)).setText("名称:" + jbName);
            } else if (requestCode == REQUEST_IMAGE) {
                // The picked image is opened through its content URI and decoded at full size.
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // 幅640にリサイズ
                bitmap = Bitmap.createScaledBitmap(bitmap, 640, 640 * bitmap.getHeight() / bitmap.getWidth(), false);
                ((ImageView) getView().findViewById(R.id.imageView)).setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            // A failed decode or a missing view only prints the error, leaving the earlier photo
            // and place.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added elsewhere, so only this form's menu is shown.
        menu.clear();
        // A new record gets the insert menu, an existing one the update menu.
        if (autographId == 0) {
            inflater.inflate(R.menu.menu_insert, menu);
        } else {
            inflater.inflate(R.menu.menu_update, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            // Marked before the confirmation; pressing cancel leaves it "1" until save resets it.
            delFlg = "1";
            new AlertDialog.Builder(getActivity())
                    .setTitle("削除")
                    .setMessage("御朱印を削除します")
                    .setPositiveButton("はい", new UpdateListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
            return true;
        } else if (item.getItemId() == R.id.menu_save) {
            delFlg = "0";
            // Without a place nothing is sent.
            if (jbId == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("神社・お寺を選択してください")
                        .setNeutralButton("OK", null)
                        .show();
                return true;
            }
            // Refuses to save an edit whose comment did not load, since the empty field would
            // otherwise be sent as the comment. Delete skips this check and the place check.
            if (autograph != null && !commentLoaded) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("コメントを取得できませんでした")
                        .setNeutralButton("OK", null)
                        .show();
                return true;
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("保存")
                    .setMessage("御朱印を保存します")
                    .setPositiveButton("はい", new UpdateListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Positive button of both confirm dialogs; delFlg decides whether the request saves or
     * deletes.
     */
    public class UpdateListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            new AsyncTask<Void, Void, String>() {
                // Field initializers run on the main thread when the task is created, capturing
                // the form before doInBackground starts.
                String autographDate = ((TextView) getView().findViewById(R.id.dateTextView)).getText().toString();
                String privateFlg = ((CheckBox) getView().findViewById(R.id.privateCheckBox)).isChecked() ? "1" : "0";
                String comment = ((EditText) getView().findViewById(R.id.commentEditText)).getText().toString();
                // Verb used in the result message: 削除 when deleting, 保存 otherwise.
                String saveStr = delFlg.equals("1") ? "削除" : "保存";

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("通信中");
                    progressDialog.setMessage("データ保存中・・・");
                    // Not cancelable, so the user waits for the request to finish.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        builder.addFormDataPart("jbId", Integer.toString(jbId));
                        // autographIdが無ければ新規登録
                        if (autographId != 0) {
                            builder.addFormDataPart("autographId", Integer.toString(autographId));
                        }
                        builder.addFormDataPart("autographDate", autographDate);
                        builder.addFormDataPart("privateFlg", privateFlg);
                        builder.addFormDataPart("comment", comment);
                        // Save and delete go to the same endpoint, told apart by this flag.
                        builder.addFormDataPart("flgDel", delFlg);
                        // 写真は選び直した時だけ送る
                        if (bitmap != null) {
                            // The temp file is created in the app's private files directory and
                            // the photo written as JPEG at quality 60.
                            File file = File.createTempFile("temp", ".jpg", getActivity().getFilesDir());
                            FileOutputStream fos = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                            fos.close();
                            // Sent as part inputFile1 with type image/jpg.
                            builder.addFormDataPart("inputFile1", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                        }
                        // Credentials are taken from the preferences; each is sent as "" when
                        // missing.
                        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                        builder.addFormDataPart("email", prefs.getString(getText(R.string.email).toString(), ""));
                        builder.addFormDataPart("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), ""));
                        Request request = new Request.Builder()
                                .header("ClientName", "myojiAndroid")
                                .url(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertAutograph.htm")
                                .post(builder.build())
                                .build();
                        Response response = new OkHttpClient().newCall(request).execute();
                        // A non-2xx answer falls through to the "" return below.
                        if (response.isSuccessful()) {
                            return response.body().string();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // "" is the failure signal checked in onPostExecute.
                    return "";
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Only an empty body or exactly {"result":"fail"} counts as failure; any
                        // other body is success.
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
                                        // Closing the success message returns to the previous
                                        // screen.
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
