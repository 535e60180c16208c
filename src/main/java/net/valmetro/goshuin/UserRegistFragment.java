/*
 * Collects a profile form (nickname, age band, sex, job, prefecture and three secret
 * question/answer pairs), checks it on the UI thread, and sends it to the server from a background
 * thread with a randomly generated email as the account ID. registListener fills the shared fields
 * and starts a Thread on this fragment's run(), which stores doRegist()'s reply in registResult
 * and posts to handler. handler then dismisses the progress dialog, saves the credentials to
 * SharedPreferences on success and moves on to the premium, my-page or top fragment. The privacy
 * and terms buttons fetch text over HTTPS with AsyncTask and show it in a dialog, reusing the same
 * progressDialog field. If credentials are already stored, the form only offers to go back.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.StringUtil;

/**
 * Implements Runnable so registListener can hand this fragment itself to a new Thread as the
 * registration worker.
 */
public class UserRegistFragment extends TemplateFragment implements Runnable {
    /**
     * The same key is used to read the flag from the fragment arguments and to write it into the
     * saved instance state.
     */
    private static final String ARG_PARAM1 = "isPremium";

    /**
     * Chooses which completion dialog handler shows, and so whether the user is sent on to
     * JoinPremiumFragment or offered the my-page screen.
     */
    boolean isPremium = false;
    /**
     * registListener writes these form fields on the UI thread before the worker starts, and
     * doRegist reads them on that worker. email gets a new random value on every tap, even when a
     * later check rejects the form.
     */
    String email = "";
    String nickname = "";
    String age = "0";
    String sex = "";
    String job = "";
    String prefecture = "00";
    /**
     * The selected index times ten is what gets sent, e.g. "30代" at index 3 becomes "30" and "~9歳"
     * at index 0 becomes "0".
     */
    private String[] ageStrings = {
            "~9歳", "10代", "20代", "30代", "40代", "50代", "60代", "70代", "80代", "90代~"
    };

    /**
     * Sixteen entries: the index plus one is sent as two digits, e.g. index 0 gives "01". The last
     * entry (index 15, value 16) is sent as "99" instead.
     */
    private String[] jobStrings = {
            "会社役員・団体役員",
            "会社員・団体職員",
            "自営業",
            "専門職",
            "教職員",
            "派遣社員",
            "アルバイト・パート",
            "大学・大学院生",
            "小・中・高校生",
            "主婦・主夫",
            "無職",
            "医師",
            "弁護士・会計士等",
            "地方公務員",
            "国家公務員",
            "その他"
    };

    /**
     * Index 0 is a prompt and is rejected; any other index is sent as two digits, e.g. "北海道" at 1
     * gives "01" and "東京都" at 13 gives "13".
     */
    private String[] prefectureStrings = {
            "都道府県を選択してください",
            "北海道",
            "青森県",
            "岩手県",
            "宮城県",
            "秋田県",
            "山形県",
            "福島県",
            "茨城県",
            "栃木県",
            "群馬県",
            "埼玉県",
            "千葉県",
            "東京都",
            "神奈川県",
            "新潟県",
            "富山県",
            "石川県",
            "福井県",
            "山梨県",
            "長野県",
            "岐阜県",
            "静岡県",
            "愛知県",
            "三重県",
            "滋賀県",
            "京都府",
            "大阪府",
            "兵庫県",
            "奈良県",
            "和歌山県",
            "鳥取県",
            "島根県",
            "岡山県",
            "広島県",
            "山口県",
            "徳島県",
            "香川県",
            "愛媛県",
            "高知県",
            "福岡県",
            "佐賀県",
            "長崎県",
            "熊本県",
            "大分県",
            "宮崎県",
            "鹿児島県",
            "沖縄県",
            "その他"
    };

    /**
     * Each question field holds the selected spinner index as a decimal string, and each answer
     * holds the free text typed for it.
     */
    String question1 = "0";
    String answer1 = "";
    String question2 = "0";
    String answer2 = "";
    String question3 = "0";
    String answer3 = "";

    /**
     * In all three question lists, entry 0 is blank so that an untouched spinner can be detected
     * and rejected.
     */
    private String[] question1Strings = {
            "",
            "両親が出会った町の名前は？",
            "初めての職場での上司の名前は？",
            "子供時代を過ごした町の名前は？",
            "初めて遊びにいった海の名前は？",
            "初めて購入したアルバムの題名は？",
            "好きなスポーツチームは？",
            "母親の旧姓は？"
    };

    private String[] question2Strings = {
            "",
            "十代の頃の親友の名前は？",
            "初めて飼ったペットの名前は？",
            "初めて覚えた料理は？",
            "初めて映画館で観た映画は？",
            "初めて飛行機で行った場所は？",
            "小学生の時に好きだった先生の名前は？"
    };

    private String[] question3Strings = {
            "",
            "憧れの職業は？",
            "好きな絵本の題名は？",
            "初めて所有した車の名前は？",
            "子供の頃のニックネームは？",
            "学生時代に好きだった映画スターや登場人物の名前は？",
            "学生時代に好きだった歌手またはバンドの名前は？"
    };

    /**
     * Shared by the registration, privacy and terms flows; whichever starts last replaces the
     * reference, and that dialog is the one its finisher dismisses.
     */
    private ProgressDialog progressDialog;

    String appName = "goshuin";
    /**
     * Set by the worker thread in run() before it posts to handler, which reads it on the
     * handler's thread.
     */
    String registResult;

    private OnFragmentInteractionListener mListener;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructed the fragment. The dialogs and fragment transactions below therefore run there
     * rather than on the worker.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // The registration dialog is cancelable, so it may already be gone when the reply
                // arrives.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null reply (doRegist hit an exception), an empty reply or "fail" all lead to
                // the generic failure dialog in the else branch.
                if (registResult != null && registResult.length() != 0 && !registResult.equals("fail")) {
                    // This reply shows the same failure message but returns before anything is
                    // saved, so no credentials are stored.
                    if (registResult.equals("mailaddress-error") ) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("おしらせ")
                                .setMessage("基本情報設定できませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show();
                        return;
                    }
                    // SharedPreferencesに登録内容を保存する
                    SharedPreferences.Editor editor
                            = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
                    editor.putString(getText(R.string.email).toString(), email);
                    editor.putString(getText(R.string.hashedPassword).toString(), StringUtil.encryptionPassword("DEFAULT_PASSWORD_PLACEHOLDER"));
                    editor.commit();

                    // For premium users the only button replaces the current screen with
                    // JoinPremiumFragment.
                    if (isPremium) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("基本情報設定完了")
                                .setMessage("基本情報設定が完了いたしました。\n引き続き、プレミアム会費のお手続きをお願いいたします。\n\n現在ユーザーIDは自動で割り振られております。マイページでユーザーID(メールアドレス)とパスワードをご自身が覚えやすいものに変更することを推奨いたします。変更したユーザーIDとパスワードで他端末へのデータ移行や名字由来netのWeb版・家系図などを共通のIDとパスワードでご利用頂けるようになります。\nプレミアム会費のお手続き完了後にマイページで設定ください。")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FragmentManager fragmentManager = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.replace(R.id.fragment, new JoinPremiumFragment(), "JoinPremiumFragment");
                                        fragmentTransaction.commit();
                                    }
                                }).show();
                    } else {
                        // ダイアログを表示する
                        UserRegistFragment.CompletedListener listener = new UserRegistFragment.CompletedListener();
                        new AlertDialog.Builder(getActivity())
                                .setTitle("基本情報設定完了")
                                .setMessage("基本情報設定が完了いたしました。\n現在ユーザーIDは自動で割り振られております。マイページでユーザーID(メールアドレス)とパスワードをご自身が覚えやすいものに変更することを推奨いたします。変更したユーザーIDとパスワードで他端末へのデータ移行や神社がいいね・お寺がいいねなどを共通のIDとパスワードでご利用頂けるようになります。\n今すぐマイページで変更しますか？")
                                .setPositiveButton("マイページで変更", listener)
                                .setNeutralButton("今は変更しない", listener)
                                .show();
                    }
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("基本情報設定できませんでした。再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            } catch(Exception e) {
                // Any exception here is only printed, so the user sees no dialog and stays on the
                // form.
                e.printStackTrace();
            }
        }
    };

    /**
     * Routes the non-premium completion dialog: positive goes to the my-page fragment and neutral
     * goes to the top fragment. Both replace the fragment in R.id.fragment without adding to the
     * back stack.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE: // マイページで変更ボタンが押された場合
                    fragmentTransaction.replace(R.id.fragment, new UserMyPageFragment(), "UserMyPageFragment");
                    fragmentTransaction.commit();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:  // Neutralボタンが押された場合
                    fragmentTransaction.replace(R.id.fragment, new TopFragment(), "TopFragment");
                    fragmentTransaction.commit();
                    break;
                // For any other button value the transaction begun above is never committed.
                default:
                    break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isPremium keeps its default of false unless the arguments carry the key.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1)) {
                isPremium = getArguments().getBoolean(ARG_PARAM1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the flag under the same key that onCreate reads from the arguments.
        outState.putBoolean(ARG_PARAM1, isPremium);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // アクションバー利用
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.user_regist, container, false);

        // The order of each adapter's array must match the index arithmetic in registListener,
        // because only positions are sent, not the labels.
        Spinner spinner = (Spinner)view.findViewById(R.id.age_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ageStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        Spinner spinner2 = (Spinner)view.findViewById(R.id.job_spinner);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, jobStrings);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);

        Spinner spinner3 = (Spinner)view.findViewById(R.id.prefectureSpinner);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, prefectureStrings);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);

        Spinner spinner4 = (Spinner)view.findViewById(R.id.question1Spinner);
        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, question1Strings);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner4.setAdapter(adapter4);

        Spinner spinner5 = (Spinner)view.findViewById(R.id.question2Spinner);
        ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, question2Strings);
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner5.setAdapter(adapter5);

        Spinner spinner6 = (Spinner)view.findViewById(R.id.question3Spinner);
        ArrayAdapter<String> adapter6 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, question3Strings);
        adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner6.setAdapter(adapter6);

        // 登録
        Button registButton = (Button)view.findViewById(R.id.registButton);
        registButton.setOnClickListener(registListener);

        // 個人情報保護方針
        Button privacyButton = (Button)view.findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(privacyListener);

        // 利用規約
        Button termsButton = (Button)view.findViewById(R.id.termsButton);
        termsButton.setOnClickListener(termsListener);

        // Checks the same two preference entries that handler writes on success.
        SharedPreferences prefs
                = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        String email = prefs.getString(getText(R.string.email).toString(), "");
        String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

        // Only when both stored values are non-empty does the form pop itself off the back stack,
        // and that happens when OK is tapped. The view is still returned and shown behind the
        // dialog.
        if (email.length() != 0 && hashedPassword.length() != 0) {
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle("基本情報設定")
                    .setMessage("すでに基本情報設定されています。そのままご利用ください。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager().popBackStack();
                        }
                    })
                    .show();

        }

        return view;
    }

    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        // アナリティクス
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // The simple class name is used as both screen name and class override. Any failure is
            // printed and otherwise ignored.
            firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Wrapped in try so that a failure to set the title is printed instead of propagating
            // out of onActivityCreated.
            getActivity().getActionBar().setTitle("基本情報設定");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ユーザー登録
    View.OnClickListener registListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            {
                // Hides the soft keyboard using the tapped button's window token before any dialog
                // appears.
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // メアド
            String uuid = UUID.randomUUID().toString();
            // A UUID string has the form 8-4-4-4-12 hex digits, so the first 12 characters are 8
            // hex digits, a hyphen and 3 more, e.g. "123e4567-e89".
            email = uuid.substring(0,12) + "@users.example";

            // ニックネーム
            EditText editText = (EditText)getView().findViewById(R.id.nicknameText);
            nickname = editText.getText().toString();
            // Only an empty string is rejected; a nickname made of spaces has non-zero length and
            // passes.
            if (nickname.length() == 0) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("ニックネームを入力してください")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            // 年齢
            Spinner spinner = (Spinner)(getView().findViewById(R.id.age_spinner));
            int selectedPosition = spinner.getSelectedItemPosition();
            // For example, position 5 ("50代") gives "50".
            age = Integer.toString(selectedPosition * 10);

            // 性別
            RadioGroup radioGroup = (RadioGroup)getView().findViewById(R.id.sexRadioGroup);
            // getCheckedRadioButtonId returns -1 when nothing is checked, and that case falls into
            // the else branch as "1", the same as any button other than radio0.
            int checkedId = radioGroup.getCheckedRadioButtonId();
            if(checkedId == R.id.radio0) {
                sex = "0";
            } else {
                sex = "1";
            }

            // 職業
            Spinner spinnerJob = (Spinner)(getView().findViewById(R.id.job_spinner));
            int selectedJobPosition = spinnerJob.getSelectedItemPosition() + 1;
            // Position 15 plus one is 16, the last entry, which is remapped so that String.format
            // yields "99" rather than "16".
            if (selectedJobPosition == 16) {
                selectedJobPosition = 99;
            }
            job = String.format("%1$02d", selectedJobPosition);

            // 都道府県
            Spinner spinnerPref = (Spinner)(getView().findViewById(R.id.prefectureSpinner));
            int selectedPrefPosition = spinnerPref.getSelectedItemPosition();
            if (selectedPrefPosition == 0) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("都道府県を選択してください")
                        .setNeutralButton("OK", null)
                        .show();
                return;
            }
            // %1$02d zero-pads to two digits, e.g. position 7 gives "07" and 47 gives "47".
            prefecture = String.format("%1$02d", selectedPrefPosition);

            // 秘密の質問1
            Spinner spinnerQuestion1 = (Spinner)(getView().findViewById(R.id.question1Spinner));
            int selectedQuestion1Position = spinnerQuestion1.getSelectedItemPosition();
            if (selectedQuestion1Position == 0) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("秘密の質問1を選択してください")
                        .setNeutralButton("OK", null)
                        .show();
                return;
            }
            // Sent unpadded, e.g. position 3 gives "3".
            question1 = String.format("%d", selectedQuestion1Position);

            // 秘密の質問2
            Spinner spinnerQuestion2 = (Spinner)(getView().findViewById(R.id.question2Spinner));
            int selectedQuestion2Position = spinnerQuestion2.getSelectedItemPosition();
            if (selectedQuestion2Position == 0) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("秘密の質問2を選択してください")
                        .setNeutralButton("OK", null)
                        .show();
                return;
            }
            question2 = String.format("%d", selectedQuestion2Position);

            // 秘密の質問3
            Spinner spinnerQuestion3 = (Spinner)(getView().findViewById(R.id.question3Spinner));
            int selectedQuestion3Position = spinnerQuestion3.getSelectedItemPosition();
            if (selectedQuestion3Position == 0) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("秘密の質問3を選択してください")
                        .setNeutralButton("OK", null)
                        .show();
                return;
            }
            question3 = String.format("%d", selectedQuestion3Position);

            // 秘密の質問の答え
            EditText editAnswer1 = (EditText)(getView().findViewById(R.id.answer1EditText));
            // Answers are not checked, so an empty answer is sent as an empty string.
            answer1 = editAnswer1.getText().toString();
            EditText editAnswer2 = (EditText)(getView().findViewById(R.id.answer2EditText));
            answer2 = editAnswer2.getText().toString();
            EditText editAnswer3 = (EditText)(getView().findViewById(R.id.answer3EditText));
            answer3 = editAnswer3.getText().toString();

            // ユーザ登録しているので、待ち受けのプログレスダイアログを表示
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("登録中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can dismiss this dialog, but the worker keeps running and handler still shows
            // the result later.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // スレッドの処理実装
            Thread t = new Thread(UserRegistFragment.this);
            t.start();
        }
    };

    // 個人情報保護方針
    View.OnClickListener privacyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPrivacyDialog();
        }
    };

    // 利用規約
    View.OnClickListener termsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showTermsDialog();
        }
    };

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs on the worker thread, and doRegist blocks until the request finishes. registResult is
     * assigned before the message is posted, so handler always reads the reply of this request.
     */
    public void run() {

        // 送信処理が完了するまで待機する
        registResult = doRegist();

        // プログレスダイアログを終了する
        handler.sendEmptyMessage(0);
    }

    /**
     * Returns the server's reply text, or null if any exception occurs while building or sending
     * the request. handler treats null as a failure.
     */
    public String doRegist() {
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userRegist.htm?";
        try {
            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
            nameValuePairList.add(new BasicNameValuePair("email", email));
            nameValuePairList.add(new BasicNameValuePair("nickname", nickname));
            nameValuePairList.add(new BasicNameValuePair("age", age));
            nameValuePairList.add(new BasicNameValuePair("sex", sex));
            nameValuePairList.add(new BasicNameValuePair("job", job));
            nameValuePairList.add(new BasicNameValuePair("prefecture", prefecture));
            nameValuePairList.add(new BasicNameValuePair("isIosPremium", "true"));
            nameValuePairList.add(new BasicNameValuePair("question1", question1));
            nameValuePairList.add(new BasicNameValuePair("answer1", answer1));
            nameValuePairList.add(new BasicNameValuePair("question2", question2));
            nameValuePairList.add(new BasicNameValuePair("answer2", answer2));
            nameValuePairList.add(new BasicNameValuePair("question3", question3));
            nameValuePairList.add(new BasicNameValuePair("answer3", answer3));

            SharedPreferences prefs
                    = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // Reads the stored "oldregId" preference and sends an empty string when it is absent.
            String registrationId = prefs.getString("oldregId", "");
            nameValuePairList.add(new BasicNameValuePair("registrationId", registrationId));

            nameValuePairList.add(new BasicNameValuePair("appName", appName));

            NetworkUtil NetworkUtil = new NetworkUtil();
            // doGetHttp sends the request and getData returns the reply text that run() hands to
            // handler.
            NetworkUtil.doGetHttp(url, nameValuePairList);
            return NetworkUtil.getData();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Shows a progress dialog, downloads the privacy text on the thread pool, then replaces the
     * progress dialog with either the text or a failure notice.
     */
    private void showPrivacyDialog() {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                try {
                    // 通信中ダイアログを表示する。
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("読み込み中。");
                    progressDialog.setMessage("しばらくお待ち下さい…");
                    progressDialog.setIndeterminate(false);
                    // ProgressDialogのスタイルを「くるくる回るやつ」にする。
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    String line = null;
                    URL url = new URL("https://www.appmaker.example/privacy.txt");
                    HttpURLConnection uc = (HttpURLConnection)url.openConnection();

                    // Only an HTTP 200 reads the body; any other status leaves line null, which
                    // onPostExecute shows as a load failure.
                    if( uc.getResponseCode() == 200 ) {
                        InputStream is = uc.getInputStream();
                        InputStreamReader ir = new InputStreamReader(is);
                        StringBuilder builder = new StringBuilder();
                        char[] buf = new char[1024];
                        int read;
                        // InputStreamReader.read returns -1 at end of stream, so the loop appends
                        // chunks of up to 1024 characters until the whole body is read.
                        while( (read = ir.read(buf)) >= 0 ) {
                            builder.append(buf, 0, read);
                        }
                        line = builder.toString();
                    }

                    return line;
                } catch (Exception e) {
                    // Network or I/O errors are printed and the method returns null, which leads
                    // to the same failure dialog.
                    e.printStackTrace();
                }

                return null;
            }


            @Override
            protected void onPostExecute(String string) {
                try{
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A null result means a non-200 status or an exception in doInBackground.
                    if (string != null) {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle("個人情報保護に関する方針")
                                .setMessage(string)
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false); // 背景押しても閉じない

                    } else {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("読み込みできませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false); // 背景押しても閉じない
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Works like showPrivacyDialog but fetches the terms text and fills in the app name before
     * showing it.
     */
    private void showTermsDialog() {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                try {
                    // 通信中ダイアログを表示する。
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("読み込み中。");
                    progressDialog.setMessage("しばらくお待ち下さい…");
                    progressDialog.setIndeterminate(false);
                    // ProgressDialogのスタイルを「くるくる回るやつ」にする。
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    String line = null;
                    URL url = new URL("https://www.appmaker.example/android/goshuin/terms.txt");
                    HttpURLConnection uc = (HttpURLConnection)url.openConnection();

                    if( uc.getResponseCode() == 200 ) {
                        InputStream is = uc.getInputStream();
                        InputStreamReader ir = new InputStreamReader(is);
                        StringBuilder builder = new StringBuilder();
                        char[] buf = new char[1024];
                        int read;
                        while( (read = ir.read(buf)) >= 0 ) {
                            builder.append(buf, 0, read);
                        }
                        line = builder.toString();
                        // Every occurrence of the literal token "&appName" in the downloaded terms
                        // is replaced with the app's display name.
                        line = line.replace("&appName", "御朱印帳");
                    }

                    return line;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }


            @Override
            protected void onPostExecute(String string) {
                try{
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Any non-null text is shown as is, including an empty body from a 200
                    // response.
                    if (string != null) {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle("利用規約")
                                .setMessage(string)
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false); // 背景押しても閉じない

                    } else {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("読み込みできませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false); // 背景押しても閉じない
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
