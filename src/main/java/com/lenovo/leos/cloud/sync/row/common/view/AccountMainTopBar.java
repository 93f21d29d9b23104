/*
 * Top bar that adds an account button, which opens the LenovoID account page, and a login
 * indicator shown only while logged in. initInflater must run before setLogin, because it looks up
 * the indicator view that setLogin changes.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

public class AccountMainTopBar extends MainTopBar {
	private TextView button;
	private View state;
	/**
	 * Boxed so that null can mean no state applied yet, which forces the first setLogin call to
	 * update the view.
	 */
	private Boolean lastLoginState;

	public AccountMainTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initInflater(int bgColor) {
		super.initInflater(bgColor);

		button = (TextView) findViewById(R.id.account_btn);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LenovoIDApi.showAccountPage(getContext(), "contact.cloud.lps.lenovo.com");
			}
		});

		state = findViewById(R.id.account_login_state);
	}

	public void setLogin(boolean isLogin) {
		// Skips the update when the state is unchanged; two calls with true change visibility only
		// once.
		if (lastLoginState == null || lastLoginState != isLogin) {
			lastLoginState = isLogin;
			state.setVisibility(lastLoginState ? View.VISIBLE : View.GONE);
		}
	}
}
