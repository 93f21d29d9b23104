/*
 * Stand-in for the sign-in SDK's login screen (com.lenovo.lsf.lenovoid.ui.PsLoginActivity): a name
 * field and a button, built in code; no password check.
 */
package com.lenovo.lsf.lenovoid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnAuthenListener;
import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs the entered name in and finishes with RESULT_OK; the listeners waiting for a login then
 * get their realm's token. Left without signing in, they get (false, "cancel").
 */
public class PsLoginActivity extends Activity {

    /** Listeners waiting for a login, with the realm each asked a token for. */
    private static final Map<OnAuthenListener, String> pending = new LinkedHashMap<OnAuthenListener, String>();

    private EditText nameField;
    private boolean signedIn;

    /** Opens the login screen; listener (may be null) is answered when it closes. */
    public static void start(Context context, String realm, OnAuthenListener listener) {
        if (listener != null) {
            synchronized (pending) {
                pending.put(listener, realm);
            }
        }
        Intent intent = new Intent(context, PsLoginActivity.class);
        intent.putExtra("rid", realm);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(this);
        nameField.setHint("Account name");
        nameField.setSingleLine(true);
        Button button = new Button(this);
        button.setText("Sign in");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(nameField);
        layout.addView(button);
        setContentView(layout);
    }

    /**
     * The name stands in URLs (inside the token) and in file names, so it keeps to URL-safe
     * characters and does not start with a dot.
     */
    private void signIn() {
        String name = nameField.getText().toString().trim();
        if (!name.matches("[A-Za-z0-9_@-][A-Za-z0-9._@-]*")) {
            nameField.setError("Letters, digits and . _ @ - only, not starting with a dot");
            return;
        }
        signedIn = true;
        LocalUserStore.setUserName(this, name);
        for (Map.Entry<OnAuthenListener, String> entry : takePending().entrySet()) {
            String st = LenovoIDApi.getStData(this, entry.getValue(), false);
            entry.getKey().onFinished(st != null, st);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && !signedIn) {
            for (OnAuthenListener listener : takePending().keySet()) {
                listener.onFinished(false, "cancel");
            }
        }
    }

    private static Map<OnAuthenListener, String> takePending() {
        synchronized (pending) {
            Map<OnAuthenListener, String> taken = new LinkedHashMap<OnAuthenListener, String>(pending);
            pending.clear();
            return taken;
        }
    }
}
