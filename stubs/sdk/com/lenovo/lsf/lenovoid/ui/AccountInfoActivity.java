/*
 * Stand-in for the sign-in SDK's account page (com.lenovo.lsf.lenovoid.ui.AccountInfoActivity),
 * built in code: the signed-in name and a sign-out button.
 */
package com.lenovo.lsf.lenovoid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;

public class AccountInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Account");
        String name = getIntent().getStringExtra("current_account");
        if (name == null) {
            name = LocalUserStore.getUserName(this);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView nameView = new TextView(this);
        nameView.setText(name != null ? "Signed in as " + name : "Not signed in");
        Button signOut = new Button(this);
        signOut.setText("Sign out");
        signOut.setEnabled(name != null);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalUserStore.setUserName(AccountInfoActivity.this, null);
                finish();
            }
        });
        layout.addView(nameView);
        layout.addView(signOut);
        setContentView(layout);
    }
}
