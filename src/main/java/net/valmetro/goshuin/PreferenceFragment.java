/*
 * Keeps the login state in the app's shared preferences file, where a non-empty email plus a
 * non-empty password hash mean logged in. Login hashes the typed password on the UI thread and
 * sends email and hash in a background GET. On any non-empty reply other than "fail" it stores
 * both, asks the application to refetch the user's data and marks Pro members premium. Logout
 * clears both keys and the premium fields of the application and the activity. showStatus reads
 * the same keys to switch the screen between the form, the logout button and the registration
 * link. The host must be a TemplateActivity, because login and logout both cast to it.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.myoji_yurai.util.string.StringUtil;

import org.json.JSONObject;

/**
 * 設定・ログイン
 * Logs in with email and password (checked by /mapp/isAdPremiumJSON.htm), logs out, and leads a
 * user who is not logged in to the registration.
 */
public class PreferenceFragment extends Fragment {
    /**
     * Argument key read in onCreate; a host that passes true here gets the login form even while
     * logged in.
     */
    private static final String ARG_PARAM1 = "showLogin";

    /** Shows the login form even while logged in (the "login" link of the premium pages). */
    boolean showLogin = false;

    /**
     * Created again by each login attempt in onPreExecute and dismissed in onPostExecute of the
     * same task.
     */
    private ProgressDialog progressDialog;

    /**
     * Settings come in through setArguments, which the framework keeps when it re-creates the
     * fragment with this constructor.
     */
    public PreferenceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments showLogin stays false, so a logged-in user sees only the status and
        // the logout button.
        if (getArguments() != null) {
            showLogin = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.preference, container, false);
        // loginListener and logoutListener are field initializers, so they already exist when
        // onCreateView runs.
        v.findViewById(R.id.loginButton).setOnClickListener(loginListener);
        v.findViewById(R.id.logoutButton).setOnClickListener(logoutListener);
        v.findViewById(R.id.registButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens in the container this screen is in (R.id.fragment, or R.id.container over
                // the premium pages).
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                UserRegistSelectFragment fragment = new UserRegistSelectFragment();
                fragmentTransaction.replace(getId(), fragment, fragment.getClass().getSimpleName());
                // The back stack entry lets Back return to this screen, and lets the login
                // dialog's popBackStack close the registration path.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Passes the new view because getView() still returns null until onCreateView has
        // returned.
        showStatus(v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back through the back stack sets the action bar tile
        // again.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Leaves the analytics call out when the fragment is no longer attached to its
            // activity.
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
            // Inside try so that a missing action bar only prints a stack trace.
            getActivity().getActionBar().setTitle("設定・ログイン");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logged in: the email and the logout button. Logged out: the login form and the registration.
     */
    void showStatus(View v) {
        // The same file and keys are written by a successful login and removed by logout.
        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        String email = prefs.getString(getText(R.string.email).toString(), "");
        // Both values must be non-empty. If only the email is stored, login is false and the form
        // is shown.
        boolean login = email.length() != 0 && prefs.getString(getText(R.string.hashedPassword).toString(), "").length() != 0;
        ((TextView) v.findViewById(R.id.statusTextView)).setText(login ? "ログイン中: " + email : "ログインしていません");
        // The form is hidden only when logged in and showLogin is false. With login true and
        // showLogin true, the form stays VISIBLE.
        v.findViewById(R.id.loginLinearLayout).setVisibility(login && !showLogin ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.logoutButton).setVisibility(login ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.registButton).setVisibility(login ? View.GONE : View.VISIBLE);
    }

    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The email is trimmed but the password is not, so its spaces are hashed with it.
            final String email = ((EditText) getView().findViewById(R.id.emailText)).getText().toString().trim();
            String password = ((EditText) getView().findViewById(R.id.passwordText)).getText().toString();
            // Stops before any hashing or network call when either field is empty.
            if (email.length() == 0 || password.length() == 0) {
                new AlertDialog.Builder(getActivity()).setTitle("ログイン")
                        .setMessage("メールアドレスとパスワードを入力してください。")
                        .setNeutralButton("OK", null)
                        .show();
                return;
            }
            final String hashedPassword;
            try {
                // A hashing exception returns with only a stack trace, and no dialog or request
                // follows.
                hashedPassword = StringUtil.encryptionPassword(password);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // executeOnExecutor runs the task on the thread pool rather than the serial default
            // executor, so other AsyncTasks do not hold it up.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("通信中");
                    progressDialog.setMessage("ログインしています・・・");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so the spinner stays until onPostExecute dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        // The base URL ends with "?" so that the encoded parameters can be
                        // appended directly.
                        String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/isAdPremiumJSON.htm?";
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("email", email));
                        params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                        params.add(new BasicNameValuePair("jbKind", "0"));
                        // format joins the pairs as URL-encoded name=value with "&", for example
                        // email=a%40b.c&hashedPassword=…&jbKind=0.
                        url += URLEncodedUtils.format(params, "UTF-8");

                        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                        con.setRequestProperty("ClientName", "myojiAndroid");
                        // getInputStream throws for HTTP error statuses, and the catch below turns
                        // that into null.
                        InputStreamReader in = new InputStreamReader(con.getInputStream());
                        StringBuilder sb = new StringBuilder();
                        char[] buf = new char[1024];
                        int len;
                        // read returns -1 at the end of the stream. Each chunk of up to 1024 chars
                        // is appended.
                        while ((len = in.read(buf)) >= 0) {
                            sb.append(buf, 0, len);
                        }
                        return sb.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // The spinner is dismissed before any of the three outcome dialogs.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Null comes from a failed request; an empty body is treated the same way.
                        if (result == null || result.length() == 0) {
                            new AlertDialog.Builder(getActivity()).setTitle("ログイン")
                                    .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                                    .setNeutralButton("OK", null)
                                    .show();
                            return;
                        }
                        // "fail" = the server knows no user with this email and password.
                        if (result.equals("fail")) {
                            new AlertDialog.Builder(getActivity()).setTitle("ログイン")
                                    .setMessage("ログインできませんでした。メールアドレスとパスワードをご確認ください。")
                                    .setNeutralButton("OK", null)
                                    .show();
                            return;
                        }
                        // The email and hash are stored before the JSON is parsed, so they stay
                        // stored even if parsing below throws.
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
                        editor.putString(getText(R.string.email).toString(), email);
                        editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
                        // commit() writes synchronously and returns once the values are stored.
                        editor.commit();

                        // The application fetches the member's status again; Pro members are
                        // premium on this screen's activity at once.
                        ((GoshuinApplication) getActivity().getApplication()).getUserData();
                        // Parses the reply only here. A reply that is not JSON or has no
                        // isSuperPremium throws, the catch below prints it, and the success dialog
                        // does not appear.
                        if (new JSONObject(result).getString("isSuperPremium").equals("1")) {
                            ((TemplateActivity) getActivity()).isPremium = "1";
                        }

                        new AlertDialog.Builder(getActivity()).setTitle("ログイン")
                                .setMessage("ログインしました。")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK leaves this screen by popping the back stack.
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
    };

    View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Logout runs only from the dialog's positive button; Cancel does nothing.
            new AlertDialog.Builder(getActivity()).setTitle("ログアウト")
                    .setMessage("ログアウトします。再度ログインするには、メールアドレスとパスワードが必要です。よろしいですか？")
                    .setPositiveButton("ログアウト", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
                            // Removing both keys makes showStatus read the user as logged out.
                            editor.remove(getText(R.string.email).toString());
                            editor.remove(getText(R.string.hashedPassword).toString());
                            editor.commit();

                            GoshuinApplication application = (GoshuinApplication) getActivity().getApplication();
                            // Reset so that TemplateActivity.onResume, which sets isPremium to "1"
                            // when isSuperPremium is "1", does not restore premium.
                            application.isSuperPremium = "0";
                            application.loginUserId = 0;
                            ((TemplateActivity) getActivity()).isPremium = "0";
                            // Redraws this screen in place with the form and the registration
                            // button.
                            showStatus(getView());
                        }
                    })
                    .setNegativeButton("キャンセル", null)
                    .show();
        }
    };
}
