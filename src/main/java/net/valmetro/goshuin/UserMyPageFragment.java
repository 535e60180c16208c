/*
 * Shows and edits the signed-in user's profile: email, nickname, age band, sex, job, prefecture,
 * three security questions with answers, and a mail opt-in flag. onStart checks for saved
 * credentials, shows a progress dialog and starts a worker thread whose run method fetches the
 * profile as JSON via doGet. run then signals the handler, which fills the form through parseJSON.
 * The update button validates the form into the shared string fields, and an AsyncTask sends them
 * with doRegist, then stores the new credentials in shared preferences. Spinner positions and
 * server codes are converted in both directions by fixed index rules.
 */
package net.valmetro.goshuin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that the fragment itself can be handed to a Thread in onStart; the body
 * of run is the background profile fetch.
 */
public class UserMyPageFragment extends TemplateFragment implements Runnable {

    /**
     * Raw body returned by doGet, written on the worker thread in run and read later by the
     * handler on the thread that created it; null means the request threw.
     */
    String response ;
    /**
     * These fields hold the form values that updateListener captures and doRegist sends; they are
     * written before validation finishes, so a rejected submit can leave some of them changed.
     */
    String email = "";
    String nickname = "";
    String password = "";
    String age = "";
    String sex = "";
    String job = "";
    String imageFileName = "";
    String userId = "";
    /**
     * Two-digit prefecture code sent to the server, equal to the prefecture spinner position, for
     * example position 13 gives "13"; "00" is the starting value.
     */
    String prefecture = "00";
    /**
     * "1" when the mail checkbox is ticked and "0" otherwise; the handler loads it from the server
     * and updateListener overwrites it from the checkbox.
     */
    String emailValidFlg = "";

    /**
     * Shared by the load path and the save path; each creates a new dialog here, and whichever
     * finishes dismisses the one currently stored.
     */
    private ProgressDialog progressDialog;

    /**
     * Ten decade labels, where position i stands for age i*10: loading age 35 selects 35/10 = 3,
     * and saving position 3 sends "30".
     */
    private String[] ageStrings = {
            "~9歳", "10代", "20代", "30代", "40代", "50代", "60代", "70代", "80代", "90代~"
    };

    /**
     * Sixteen job labels; position p maps to job code p+1, except the last position 15, which maps
     * to code 99 in both directions.
     */
    private String[] jobStrings = {
            "会社役員・団体役員",  "会社員・団体職員" , "自営業",
            "専門職" , "教職員" , "派遣社員" , "アルバイト・パート"
            , "大学・大学院生", "小・中・高校生", "主婦・主夫",
            "無職" , "医師", "弁護士・会計士等", "地方公務員",
            "国家公務員", "その他"
    };

    /**
     * Position 0 is a prompt that updateListener rejects; positions 1 to 47 are the prefectures
     * and 48 is the "other" entry, and each position is the prefecture code itself.
     */
    private String[] prefectureStrings = {
            "都道府県を選択してください",
            "北海道" , "青森県" , "岩手県" , "宮城県" , "秋田県" , "山形県",
            "福島県" , "茨城県" , "栃木県" , "群馬県" , "埼玉県" , "千葉県",
            "東京都" , "神奈川県" , "新潟県" , "富山県" , "石川県" , "福井県",
            "山梨県" , "長野県" , "岐阜県" , "静岡県" , "愛知県" , "三重県",
            "滋賀県" , "京都府" , "大阪府" , "兵庫県" , "奈良県" , "和歌山県",
            "鳥取県" , "島根県" , "岡山県" , "広島県" , "山口県" , "徳島県",
            "香川県" , "愛媛県" , "高知県" , "福岡県" , "佐賀県" , "長崎県",
            "熊本県" , "大分県" , "宮崎県" , "鹿児島県" , "沖縄県" ,
            "その他"
    };

    /**
     * Question numbers are stored as unpadded strings of the spinner position, with "0" meaning
     * none chosen.
     */
    String question1 = "0";
    String answer1 = "";
    String question2 = "0";
    String answer2 = "";
    String question3 = "0";
    String answer3 = "";

    /**
     * Position 0 in each question list is an empty entry that the save path rejects, so a valid
     * question number is always at least 1; this list has seven questions and the next two have
     * six each.
     */
    private String[] question1Strings = {
            "",
            "両親が出会った町の名前は？",  "初めての職場での上司の名前は？" , "子供時代を過ごした町の名前は？" ,
            "初めて遊びにいった海の名前は？" , "初めて購入したアルバムの題名は？" , "好きなスポーツチームは？" , "母親の旧姓は？" ,
    };

    private String[] question2Strings = {
            "",
            "十代の頃の親友の名前は？",  "初めて飼ったペットの名前は？" , "初めて覚えた料理は？" ,
            "初めて映画館で観た映画は？" , "初めて飛行機で行った場所は？" , "小学生の時に好きだった先生の名前は？"
    };

    private String[] question3Strings = {
            "",
            "憧れの職業は？",  "好きな絵本の題名は？" , "初めて所有した車の名前は？" ,
            "子供の頃のニックネームは？" , "学生時代に好きだった映画スターや登場人物の名前は？" , "学生時代に好きだった歌手またはバンドの名前は？"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.user_mypage, container, false);

        // Each of the six spinners below gets its own adapter over one of the label arrays, so a
        // spinner position is always an index into the matching array.
        Spinner spinner = (Spinner) view.findViewById(R.id.age_spinner);

        ArrayAdapter adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                ageStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        Spinner jobSpinner = (Spinner) view.findViewById(R.id.job_spinner);

        ArrayAdapter adapter2 = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                jobStrings);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        jobSpinner.setAdapter(adapter2);

        Spinner prefectureSpinner = (Spinner) view.findViewById(R.id.prefectureSpinner);

        ArrayAdapter adapter3 = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                prefectureStrings);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prefectureSpinner.setAdapter(adapter3);

        Spinner question1Spinner = (Spinner) view.findViewById(R.id.question1Spinner);

        ArrayAdapter adapter4 = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                question1Strings);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        question1Spinner.setAdapter(adapter4);

        Spinner question2Spinner = (Spinner) view.findViewById(R.id.question2Spinner);

        ArrayAdapter adapter5 = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                question2Strings);
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        question2Spinner.setAdapter(adapter5);

        Spinner question3Spinner = (Spinner) view.findViewById(R.id.question3Spinner);

        ArrayAdapter adapter6 = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                question3Strings);
        adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        question3Spinner.setAdapter(adapter6);

        Button update = (Button) view.findViewById(R.id.updateButton);
        // Only the update and premium buttons get listeners here; imageListener is not attached in
        // this method.
        update.setOnClickListener(updateListener);

        Button premium = (Button) view.findViewById(R.id.premiumButton);

        // The Pro check comes first, so a user flagged both Pro and premium sees the Pro label;
        // the label is fixed at view creation and does not change if the flags change later.
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("1")) {
            premium.setText("Pro会員登録済です");
        } else if (((TemplateActivity) getActivity()).isPremium.equals("1")) {
            premium.setText("プレミアム会員登録済です");
        } else {
            premium.setText("無料会員です。プレミアム・Pro登録はこちら！");
        }

        premium.setOnClickListener(premiumListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the listener reference on detach so the fragment does not keep pointing at the
        // host after it leaves.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every onStart, so the action bar tile and the profile fetch below repeat each
        // time the fragment becomes visible again, for example when returning from the premium
        // screen.
        getActivity().getActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.actionbar_tile)
        );

        try {

            // Returns early if the fragment is no longer attached, because the steps below need
            // getActivity for preferences, dialogs and analytics.
            if (!isAdded()) {
                return;
            }

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            Bundle bundle = new Bundle();

            mFirebaseAnalytics.setCurrentScreen(getActivity(),getClass().getSimpleName(), getClass().getSimpleName());

            SharedPreferences prefs = getActivity().getSharedPreferences(
                    getText(R.string.prefs_name).toString(),
                    Activity.MODE_PRIVATE);

            String hashedPW = prefs.getString(getText(R.string.hashedPassword).toString() , "");
            String email = prefs.getString(getText(R.string.email).toString() , "");

            // The sum of the two lengths is zero only when both the saved email and the saved
            // hashed password are empty; if only one of them is set, the fetch still runs.
            if (email.length() + hashedPW.length() == 0) {

                new AlertDialog.Builder(getActivity())
                        .setTitle("ログインされていません")
                        .setMessage("マイページはログインするとご利用頂けるようになります。")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Pops this fragment off the back stack so a signed-out user is
                                // returned to the previous screen instead of an empty form.
                                getFragmentManager().popBackStack();

                            }
                        })
                        .show();

                return;
            }

            // The dialog is shown before the thread starts, so the handler can always find and
            // dismiss it when the result arrives.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // Runs run on a new plain thread; nothing here cancels it if the user leaves, and the
            // handler still receives its message afterwards.
            new Thread(this).start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            getActivity().getActionBar().setTitle("マイページ");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void run() {
        // The network call blocks this worker thread; the result is passed through the response
        // field rather than in the message, and the empty message with what 0 only tells the
        // handler to read it.
        response = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * Created during construction, so its messages run on the thread that built the fragment,
     * where touching views and dialogs is allowed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {

                // Dismisses the loading dialog first, so it closes even when the response is a
                // failure or the parse below throws.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A null body means doGet threw, and the literal "fail" is the server's failure
                // reply; both cases leave this page through the back stack.
                if (response == null || response.length() == 0 || response.equals("fail")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき再度お試しください。他端末でパスワード変更された場合は、お手数ですがログインしなおしてください。")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    getFragmentManager().popBackStack();

                                }
                            })
                            .show();

                    return;
                }

                // If a key is missing, parseJSON stops at that key, so later map.get calls return
                // null; the first parse or method call on a null value then throws into the catch
                // below, leaving fields set so far filled and the rest untouched.
                Map<String, String> map = parseJSON(response);

                // テキストの変更
                EditText email = (EditText) getView().findViewById(R.id.emailText);
                email.setText(map.get("email"));

                EditText nickname = (EditText) getView().findViewById(R.id.nicknameText);
                nickname.setText(map.get("nickname"));

                Spinner ages = (Spinner) getView().findViewById(R.id.age_spinner);
                // Integer division turns the stored age into its decade position, for example
                // 47/10 = 4, the fifth label.
                ages.setSelection(Integer.parseInt(map.get("age")) / 10);

                // Only the exact string "0" selects the first radio button; any other value
                // selects the second.
                if (map.get("sex").equals("0")) {

                    RadioButton male = (RadioButton)getView().findViewById(R.id.radio0);
                    male.setChecked(true);

                } else {

                    RadioButton female = (RadioButton)getView().findViewById(R.id.radio1);
                    female.setChecked(true);

                }

                Spinner jobs = (Spinner) getView().findViewById(R.id.job_spinner);
                // Job code 1 becomes position 0; code 99 gives 98, which is redirected to the last
                // position 15, mirroring the 16-to-99 rule in updateListener.
                int selectNum = Integer.parseInt(map.get("job")) - 1;
                if (selectNum == 98) selectNum = 15;
                jobs.setSelection(selectNum);

                Spinner prefecture = (Spinner) getView().findViewById(R.id.prefectureSpinner);
                // The prefecture code is used directly as the spinner position, so "13" selects
                // index 13 of prefectureStrings.
                prefecture.setSelection(Integer.parseInt(map.get("prefecture").toString()));

                Spinner question1 = (Spinner) getView().findViewById(R.id.question1Spinner);
                // Question numbers are spinner positions too; a value outside the list size makes
                // setSelection select nothing new, which the save path then treats like any other
                // position.
                question1.setSelection(Integer.parseInt(map.get("question1").toString()));
                Spinner question2 = (Spinner) getView().findViewById(R.id.question2Spinner);
                question2.setSelection(Integer.parseInt(map.get("question2").toString()));
                Spinner question3 = (Spinner) getView().findViewById(R.id.question3Spinner);
                question3.setSelection(Integer.parseInt(map.get("question3").toString()));

                EditText answer1 = (EditText) getView().findViewById(R.id.answer1EditText);
                answer1.setText(map.get("answer1").toString());
                EditText answer2 = (EditText) getView().findViewById(R.id.answer2EditText);
                answer2.setText(map.get("answer2").toString());
                EditText answer3 = (EditText) getView().findViewById(R.id.answer3EditText);
                answer3.setText(map.get("answer3").toString());

                // Kept in a field for later use; the save request shown here does not send it.
                userId = map.get("userId");

                CheckBox checkBox = (CheckBox) getView().findViewById(R.id.mailCheckBox);
                emailValidFlg = map.get("emailValidFlg");

                if (emailValidFlg.equals("1")) {

                    checkBox.setChecked(true);

                } else {

                    checkBox.setChecked(false);

                }

            } catch (Exception ex) {

                ex.printStackTrace();

            }

        }

    };

    /**
     * Copies the fourteen upper-case JSON keys into a map with lower-case keys, turning each value
     * into a string with toString, so numeric fields arrive as their decimal text.
     */
    public Map<String,String> parseJSON(String data) {

        Map<String, String> map = new HashMap();

        try {

            // JSON文字列を解析します
            JSONObject obj = new JSONObject(data);

            // obj.get throws JSONException for a missing key, which ends the copying at that key;
            // keys copied before it stay in the map.
            map.put("email", obj.get("EMAIL").toString());
            map.put("nickname", obj.get("NICKNAME").toString());
            map.put("age" , obj.get("AGE").toString());
            map.put("sex" , obj.get("SEX").toString());
            map.put("job" , obj.get("JOB").toString());
            map.put("userId" , obj.get("USERID").toString());
            map.put("prefecture" , obj.get("PREFECTURE").toString());
            map.put("emailValidFlg" , obj.get("EMAILVALIDFLG").toString());
            map.put("question1" , obj.get("QUESTION1").toString());
            map.put("answer1" , obj.get("ANSWER1").toString());
            map.put("question2" , obj.get("QUESTION2").toString());
            map.put("answer2" , obj.get("ANSWER2").toString());
            map.put("question3" , obj.get("QUESTION3").toString());
            map.put("answer3" , obj.get("ANSWER3").toString());

        } catch (JSONException e) {

        }

        // Returns an empty or partial map instead of throwing when the data is not valid JSON or a
        // key is absent.
        return map;

    }

    /*
    * バックグランドで呼び出すメソッド
    * */
    public String doGet() {

        // The query string is appended directly after the trailing question mark, so baseUrl must
        // end with "?" for the encoded parameters to form a valid URL.
        String baseUrl = getText(R.string.https).toString()
                + getText(R.string.serverUrl).toString()
                + "/mapp/userMyPageJSON.htm?";

        try {

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            // jbKind is sent as a fixed "0"; the credentials that follow come from the same
            // preference keys that onStart checked.
            params.add(new BasicNameValuePair("jbKind", "0"));
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    getText(R.string.prefs_name).toString(),
                    Activity.MODE_PRIVATE);

            // Empty defaults are sent when a preference is missing, since onStart only requires
            // that at least one of the two is set.
            params.add(new BasicNameValuePair("email" , prefs.getString(getText(R.string.email).toString() , "")));
            params.add(new BasicNameValuePair("hashedPassword" , prefs.getString(getText(R.string.hashedPassword).toString() , "")));

            // URLEncodedUtils joins the pairs with "&" and percent-encodes them as UTF-8, so an
            // email such as "a+b@x" is sent with its plus sign escaped.
            String encodedParams = URLEncodedUtils.format(params, "UTF-8");

            URL url = new URL(baseUrl + encodedParams);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Adds a fixed client header to the request; getInputStream then performs the request
            // and throws for error statuses, which lands in the catch and yields null.
            connection.setRequestProperty("ClientName", "myojiAndroid");
            InputStream is = connection.getInputStream();

            // The reader uses the platform default charset, which on Android is UTF-8.
            InputStreamReader r = new InputStreamReader(is);
            StringBuilder total = new StringBuilder();

            char[] buf = new char[1024];

            // Reads in 1024-char chunks until read returns -1; appending only the first l chars
            // keeps a short final chunk from adding stale buffer contents.
            for (;;) {

                int l =  r.read(buf);

                if (l < 0) {
                    break;
                }

                total.append(buf, 0, l);

            }

            return total.toString();

        } catch (Exception ex) {

        }

        // Reached only from the catch, so any failure in building, sending or reading becomes
        // null, which the handler shows as a load failure.
        return null;
    }

    /*
    * 登録ボタン押したとき
    * */
    View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // ソフトキーボードを隠す
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard using the tapped button's window token before any dialog may
            // appear.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // メールアドレス
            EditText emailEditText = (EditText)getView().findViewById(R.id.emailText);
            email = emailEditText.getText().toString();

            EditText passwordEditText = (EditText)getView().findViewById(R.id.passwordText);
            password = passwordEditText.getText().toString();

            EditText passwordConfirmEditText = (EditText)getView().findViewById(R.id.passwordConfirmText);
            String passwordConfirm = passwordConfirmEditText.getText().toString();

            EditText nicknameEditText = (EditText)getView().findViewById(R.id.nicknameText);
            nickname = nicknameEditText.getText().toString();

            Spinner ageSpinner = (Spinner)getView().findViewById(R.id.age_spinner);
            int age001 = ageSpinner.getSelectedItemPosition();
            // The inverse of the load mapping: position 2 sends "20", so the exact age read from
            // the server is reduced to its decade on save.
            age = Integer.toString(age001 * 10);

            RadioGroup radioGroup = (RadioGroup)getView().findViewById(R.id.sexRadioGroup);
            // Any state other than the first button checked, including no button checked at all,
            // sends "1".
            if(radioGroup.getCheckedRadioButtonId() == R.id.radio0){

                sex = "0";

            } else {

                sex = "1";

            }

            Spinner jobSpinner = (Spinner)getView().findViewById(R.id.job_spinner);
            // Position 0 becomes "01" through the two-digit format, and the last position 15
            // becomes 16 and is replaced by 99, giving "99".
            int job001 = jobSpinner.getSelectedItemPosition() + 1;
            if (job001 == 16) job001 = 99;
            job = String.format("%1$02d", job001);

            Spinner prefectureSpinner = (Spinner)getView().findViewById(R.id.prefectureSpinner);
            int prefecture001 = prefectureSpinner.getSelectedItemPosition();

            // Rejects the prompt entry at position 0; each check below returns before the request
            // starts, so a failed check leaves the entered values in the form.
            if (prefecture001 == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("都道府県を選択してください")
                        .setNeutralButton("OK", null)
                        .show();

                return;
            }

            // Zero-padded to two digits, so position 7 is sent as "07".
            prefecture = String.format("%1$02d", prefecture001);

            Spinner question1Spinner = (Spinner)getView().findViewById(R.id.question1Spinner);
            int question1001 = question1Spinner.getSelectedItemPosition();

            if (question1001 == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("秘密の質問1を選択してください")
                        .setNeutralButton("OK", null)
                        .show();

                return;
            }

            // Unlike job and prefecture, question numbers are sent without padding, for example
            // "3".
            question1 = String.format("%d", question1001);

            Spinner question2Spinner = (Spinner)getView().findViewById(R.id.question2Spinner);
            int question2001 = question2Spinner.getSelectedItemPosition();

            if (question2001 == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("秘密の質問2を選択してください")
                        .setNeutralButton("OK", null)
                        .show();

                return;
            }

            question2 = String.format("%d", question2001);

            Spinner question3Spinner = (Spinner)getView().findViewById(R.id.question3Spinner);
            int question3001 = question3Spinner.getSelectedItemPosition();

            if (question3001 == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("秘密の質問3を選択してください")
                        .setNeutralButton("OK", null)
                        .show();

                return;
            }

            question3 = String.format("%d", question3001);

            EditText answer1EditText = (EditText)getView().findViewById(R.id.answer1EditText);
            answer1 = answer1EditText.getText().toString();

            EditText answer2EditText = (EditText)getView().findViewById(R.id.answer2EditText);
            answer2 = answer2EditText.getText().toString();

            EditText answer3EditText = (EditText)getView().findViewById(R.id.answer3EditText);
            answer3 = answer3EditText.getText().toString();

            CheckBox mailCheckBox = (CheckBox) getView().findViewById(R.id.mailCheckBox);

            // Captured before the password and email checks, so these also run only after the
            // spinner checks have passed.
            if (mailCheckBox.isChecked()) {
                emailValidFlg = "1";
            } else {
                emailValidFlg = "0";
            }

            // パスワード一致チェック → エラーの場合はダイアログ表示
            if (!password.equals(passwordConfirm)) {

                // An empty password with an empty confirmation passes this check, and doRegist
                // then sends an empty hashedPassword.
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("パスワードとパスワード(再入力)には同じ文字を入力してください。")
                        .setNeutralButton("OK", null)
                        .show();

                return;

            }

            // メールアドレスチェック
            if (email.indexOf("@") == -1) {

                // The email check only looks for an "@" character anywhere in the string, so "@"
                // alone is accepted.
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("メールアドレスが正しくありません。再度ご確認ください。")
                        .setNeutralButton("OK", null)
                        .show();

                return;

            }

            // 登録処理
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                // Written on the background thread by doInBackground and read in onPostExecute
                // after it completes; it stays "" if doRegist throws, and becomes null if doRegist
                // returns null.
                String result = "";

                @Override
                protected void onPreExecute() {

                    // Replaces the shared progressDialog field; the user can cancel this dialog
                    // with the back key, but that does not stop the request.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("通信中");
                    progressDialog.setMessage("データ保存中・・・");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                }

                @Override
                protected Void doInBackground(Void... params) {

                    try {

                        // doRegist reads the credentials stored in preferences before
                        // onPostExecute overwrites them, so it sends the old email and hash as the
                        // origin values.
                        result = doRegist();

                    } catch (Exception ex) {

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    // null, "" and "fail" all show the generic failure message; the preferences
                    // are only changed in the final branch.
                    if (result == null || result.length() == 0 || result.equals("fail")) {

                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("登録できませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show();

                    } else if (result.equals("mailaddress-error")) {

                        // A reply of exactly "mailaddress-error" means the new email is already
                        // taken; any other non-failure reply counts as success.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("このメールアドレスはすでに登録されています。別のアドレスを入力してください。")
                                .setNeutralButton("OK", null)
                                .show();

                    } else {

                        // 正常通過

                        SharedPreferences prefs = getActivity().getSharedPreferences(
                                getText(R.string.prefs_name).toString(),
                                Activity.MODE_PRIVATE);
                        // The new email is saved even if unchanged, so the next fetch in onStart
                        // signs in with the values just sent.
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString(getText(R.string.email).toString(), email);

                        // The stored hash is replaced only when a new password was typed, hashed
                        // the same way as in doRegist; with an empty password the old hash stays.
                        if (password.length() != 0) {

                            try {

                                String hashedPassword = StringUtil.encryptionPassword(password);
                                editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);

                            } catch (NoSuchAlgorithmException e) {

                                e.printStackTrace();

                            }

                        }

                        // commit writes synchronously on the UI thread and returns only after the
                        // preferences are saved, before the success dialog appears.
                        editor.commit();

                        // Only the success dialog uses CompletedListener; the error dialogs pass
                        // null, so OK just closes them and the user stays on the form.
                        CompletedListener completedListener = new CompletedListener();

                        new AlertDialog.Builder(getActivity())
                                .setTitle("更新完了")
                                .setMessage("ユーザー情報の更新が完了しました。メールアドレスやパスワード変更された場合で、他のアプリで共通IDをご利用の方は、お手数ですがログインしなおしてください。")
                                .setNeutralButton("OK", completedListener)
                                .show();

                    }

                    try {

                        // The loading dialog is dismissed after any result dialog has been shown;
                        // the catch keeps a dismiss failure from escaping.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    } catch (Exception ex) {

                    }

                }
            };

            // execute()メソッドの代わり
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

        }
    };

    /*
* バックグランドで呼び出すメソッド
*/
    public String doRegist() {

        // Same server and the same "?" rule as doGet, but a different path, and the request goes
        // through NetworkUtil instead of HttpURLConnection.
        String baseUrl = getText(R.string.https).toString()
                + getText(R.string.serverUrl).toString() + "/mapp/userMyPage.htm?";

        String hashedPassword = "";

        try {

            // The hash is computed again here from the same password field, so it matches the
            // value onPostExecute stores; if hashing fails, an empty hashedPassword is sent.
            if (password.length() != 0) {

                try {

                    hashedPassword = StringUtil.encryptionPassword(password);

                } catch (NoSuchAlgorithmException e) {

                    e.printStackTrace();

                }

            }

            // The fourteen form fields are sent under their own names, in the same set of names
            // that parseJSON reads in upper case.
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("nickname", nickname));
            params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
            params.add(new BasicNameValuePair("age", age));
            params.add(new BasicNameValuePair("sex", sex));
            params.add(new BasicNameValuePair("job", job));
            params.add(new BasicNameValuePair("prefecture", prefecture));
            params.add(new BasicNameValuePair("emailValidFlg", emailValidFlg));
            params.add(new BasicNameValuePair("question1", question1));
            params.add(new BasicNameValuePair("answer1", answer1));
            params.add(new BasicNameValuePair("question2", question2));
            params.add(new BasicNameValuePair("answer2", answer2));
            params.add(new BasicNameValuePair("question3", question3));
            params.add(new BasicNameValuePair("answer3", answer3));

            SharedPreferences prefs = getActivity().getSharedPreferences(
                    getText(R.string.prefs_name).toString(),
                    Activity.MODE_PRIVATE);

            // The origin pair is the login currently stored on the device, so the server can
            // identify the account even when the email or password is being changed.
            params.add(new BasicNameValuePair("originEmail", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("originHashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

            NetworkUtil networkUtil = new NetworkUtil();

            // doGetHttp sends the pairs with baseUrl, and getData returns the reply body that
            // onPostExecute checks for "fail" or "mailaddress-error".
            networkUtil.doGetHttp(baseUrl, params);

            return networkUtil.getData();

        } catch (Exception ex) {

            // Any exception becomes null, which onPostExecute treats the same as a "fail" reply.
            return null;

        }

    }

    /*
    * 更新完了ダイアログのボタン押下時
    * */
    public class CompletedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Acts only on the neutral button, the only button the success dialog has, and opens
            // TopActivity on top of the current activity.
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL :
                {
                    Intent intent = new Intent(getActivity(), TopActivity.class);
                    startActivity(intent);

                    break;
                }
            }

        }
    }

    /*
    * 画像選択
    * */
    View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Starts the picker from the activity, not from the fragment, so the picked image with
            // request code 1 is delivered to the activity's onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            getActivity().startActivityForResult(intent, 1);

        }
    };

    /*
   * プレミアム会員誘導
   * */
    View.OnClickListener premiumListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Replaces whatever sits in the fragment container with the premium screen;
            // addToBackStack lets Back restore this page, which runs onStart and fetches the
            // profile again.
            transaction.replace(R.id.fragment, new JoinPremiumFragment(), "JoinPremiumFragment");
            transaction.addToBackStack(null);
            transaction.commit();

        }
    };

}
