/*
 * Shows a sign-in form and checks the credentials against the accounts server. signIn validates
 * the fields, disables the button and posts the form on a background thread. The single response
 * line comes back to the main thread in onResponse, which passes success with the session values,
 * or failure, to the LoginResultListener. When the arguments hold both a stored username and pw,
 * onCreateView fills the fields and starts signIn straight away.
 */
package com.bravimex.apps.library;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import common.FormEncoder;
import common.ServerAddress;

/**
 * The Studio account sign-in form. Posts f=2 (un, pw, am, ak) to the accounts server, which answers
 * [{"s1","s2","aap"}] or -1. Given a stored username and pw, it signs in again by itself.
 */
public class LoginDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Called on the main thread; on failure the session and aap arguments are null, while username
     * and pw are the ones just tried.
     */
    public interface LoginResultListener {
        void onLoginResult(androidx.fragment.app.DialogFragment dialog, boolean success, String sessionIdA, String sessionIdB,
                           String username, String pw, String aap);
    }

    /**
     * Without a listener the outcome is not passed on.
     */
    private LoginResultListener listener;
    private EditText userField, pwField;
    private Button signInButton;

    public static LoginDialog newInstance(String appName, String appId, String apiKey, boolean showDialogs,
                                          String username, String pw) {
        // All inputs go in the arguments bundle, so they survive the fragment being recreated.
        Bundle args = new Bundle();
        args.putString("appName", appName);
        args.putString("appId", appId);
        args.putString("apiKey", apiKey);
        args.putBoolean("showDialogs", showDialogs);
        args.putString("username", username);
        args.putString("pw", pw);

        LoginDialog dialog = new LoginDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setLoginResultListener(LoginResultListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Done in onCreateView because the fragment's dialog exists by then.
        getDialog().setTitle("Sign in to " + args.getString("appName"));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // These paddings are raw pixels, not dp.
        layout.setPadding(32, 16, 32, 16);

        userField = new EditText(getActivity());
        userField.setHint("Username");
        userField.setSingleLine(true);
        layout.addView(userField);

        pwField = new EditText(getActivity());
        pwField.setHint("Password");
        pwField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(pwField);

        signInButton = new Button(getActivity());
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(v -> signIn());
        layout.addView(signInButton);

        Button cancelButton = new Button(getActivity());
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(v -> dismiss());
        layout.addView(cancelButton);

        // Both values must be present; with only one, the form waits for the user.
        if (args.getString("username") != null && args.getString("pw") != null) {
            userField.setText(args.getString("username"));
            pwField.setText(args.getString("pw"));
            // Runs before the layout is returned; it reads the fields directly, so it does not
            // need the view to be attached.
            signIn();
        }

        return layout;
    }

    private void signIn() {
        // The username is trimmed, but the password is sent exactly as typed.
        final String username = userField.getText().toString().trim();
        final String pw = pwField.getText().toString();

        if (username.length() == 0) {
            userField.setError("Enter your username");
            return;
        }
        if (pw.length() == 0) {
            pwField.setError("Enter your password");
            return;
        }

        // Only the error path in onResponse enables the button again; a success or a
        // wrong-password answer leaves it disabled.
        signInButton.setEnabled(false);

        final List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("f", "2"));
        params.add(new Pair("un", username));
        params.add(new Pair("pw", pw));
        params.add(new Pair("am", getArguments().getString("appId")));
        params.add(new Pair("ak", getArguments().getString("apiKey")));

        // The network call runs off the main thread, and the reply is posted back to the main
        // looper because onResponse touches views.
        new Thread(() -> {
            String response = post(params);
            new Handler(Looper.getMainLooper()).post(() -> onResponse(response, username, pw));
        }).start();
    }

    private static String post(List<Pair> params) {
        try {
            URL url = new URL(ServerAddress.of("https://accounts.studio.example/api.php"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Only the connection wait is limited, to 8 s; any exception, including a timeout,
            // makes post return null.
            conn.setConnectTimeout(8000);

            Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(FormEncoder.encode(params));
            writer.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the reply is read and returned.
            return reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void onResponse(String response, String username, String pw) {
        // The fragment may have been removed while the request ran; its arguments and views are
        // then not used.
        if (!isAdded()) return;

        // Exactly "-1", ignoring surrounding spaces, means the credentials were rejected; the
        // toast appears only when showDialogs was set.
        if (response != null && response.trim().contentEquals("-1")) {
            if (getArguments().getBoolean("showDialogs")) {
                Toast.makeText(getActivity(), "Wrong username or password", Toast.LENGTH_LONG).show();
            }
            if (listener != null) listener.onLoginResult(this, false, null, null, username, pw, null);
            return;
        }

        try {
            // The reply must be a JSON array whose first object holds s1, s2 and aap; a null
            // reply, other text or a missing key throws and ends in the catch below.
            JSONObject resp = new JSONArray(response).getJSONObject(0);
            if (listener != null) {
                listener.onLoginResult(this, true, resp.getString("s1"), resp.getString("s2"), username, pw,
                        resp.getString("aap"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure other than a rejection enables the button again for another try, and the
            // listener is not called.
            signInButton.setEnabled(true);
            pwField.setError("Could not reach the account server");
        }
    }
}
