/*
 * Lets the user type feedback and send it to a server. onCreate wires the top bar, the
 * remaining-characters counter, the edit box style, the submit button and the text watcher, and
 * the watcher keeps the counter at 500 minus the typed length. Submit checks the trimmed text and
 * connectivity, then hands the text to commit, which posts a JSON body on its own thread. The
 * screen closes at once after that, so each outcome toast goes through showToastMsg with the
 * application context.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public class UserAdviceActivity extends SyncReaperActivity
		implements View.OnFocusChangeListener {

	public static final String TAG = "UserAdviceActivity";
	public static final int TIME_OUT = 5000;
	/**
	 * Character budget shown by the counter; commit also reuses it as the result code reported on
	 * any failure.
	 */
	private static final int TOTAL = 500;

	/**
	 * Bound in registerAdviceTextBoxListener, which onCreate calls last; the submit listener reads
	 * it only on click, after binding.
	 */
	private EditText adviceTextBox = null;
	private TextView numberView = null;
	private Button submit = null;
	
	protected MainTopBar mainTopBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.usr_advice);
		super.setActivityName("setFeedback");
		initMainTopBar();
		numberView = (TextView) findViewById(R.id.prompt);

		// Shows the full budget before any text exists; the text watcher takes over once the user
		// types.
		setTotalNumber(TOTAL);
		initEditBoxStyle();
		initSubmit();
		registerAdviceTextBoxListener();
	}
	
	protected void initMainTopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.setting_advice);
		mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View clickTarget) {
				// Leaving through the top bar is tracked under its own action name, apart from
				// leaving after a submit.
				finish();
				ReaperUtil.trackUserAction("setFeedbackReturn", "setFeedback");
			}
		}, R.string.top_bar_left_button);
		mainTopBar.setRightButtonBackground(R.drawable.transparent_background);
	}
	
	private void initEditBoxStyle() {
		EditText edit = (EditText) findViewById(R.id.text); 
		edit.setBackgroundResource(R.drawable.v4_edittext_selector);
		edit.setHintTextColor(getResources().getColor(R.color.v4_searchbar_hint_text));
		int dip4 = ApplicationUtil.dip2px(this, 4);
		edit.setPadding(dip4, dip4, dip4, ApplicationUtil.dip2px(this, 5));
		// On API level 12 and up the cursor drawable is set by reflection on the private TextView
		// field mCursorDrawableRes; if the field is missing or not writable, the exception is
		// printed and the default cursor stays.
		if (android.os.Build.VERSION.SDK_INT >= 12) {
			try {
				Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
				mCursorDrawableRes.setAccessible(true);
				mCursorDrawableRes.set(edit, R.drawable.v4_edittext_cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initSubmit() {
		submit = (Button) findViewById(R.id.commitButton);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String adviceText = adviceTextBox.getText().toString();
				// Whitespace-only input counts as empty, so it shows the prompt toast instead of
				// being sent.
				adviceText =adviceText.trim();
				if("".equals(adviceText)){
					showToastMsg(R.string.user_advice_message);
				}else if(!Utility.isNetworkConnected(UserAdviceActivity.this)){
					Utility.getNetDialog(UserAdviceActivity.this).show();
				}else{
					// commit returns right after starting its thread, so finish runs before the
					// server answers; the result toast is still shown because showToastMsg uses
					// the application context.
					commit(adviceText);
					ReaperUtil.trackUserAction("setFeedbackSubmit", "setFeedback");
					finish();
				}
			}
		});
	}

	private void registerAdviceTextBoxListener() {
		adviceTextBox = (EditText) super.findViewById(R.id.text);
		adviceTextBox.setTag(getString(R.string.user_advice_tip));
		adviceTextBox.setHint(getString(R.string.user_advice_tip));
		adviceTextBox.clearFocus();
		adviceTextBox.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Uses the box length after the edit, e.g. 120 characters typed shows 380.
						int remain =TOTAL-adviceTextBox.length();
						
						setTotalNumber(remain);
						
					}
				});
	}

	/**
	 * Runs the upload on a new thread. result stays 0 on success and becomes 500 on any failure,
	 * and the finally block reports it together with the user name to ReaperUtil on every path.
	 */
	private void commit(final String adviceText) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				int result = 0;
				try 
				{
					// An unreachable server is raised as an IOException, so it shares the
					// network-failure toast with real IO errors.
					if(Utility.isServerReachable(getApplicationContext()) ) 
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("model",
								UserAdviceActivity.this.getString(R.string.user_advice_model));
						jsonObject.put("content", adviceText);
						jsonObject.put("submitMail", Utility.getUserName(getApplicationContext()));
						// The title is the app name and the version name joined with no separator.
						jsonObject.put("title",
								Utility.getAppName(getApplicationContext())
										+ Utility.getAppVersionName(getApplicationContext()));

						final String data = jsonObject.toString();
						HttpURIMaker httpURIMaker = Utility.getSmsURIMaker(
								UserAdviceActivity.this, "feedback/api/submit");
						HttpResponse response = BaseNetWorker.doPostResponse(
								UserAdviceActivity.this, httpURIMaker, data);
						StatusLine sl = response.getStatusLine();
						// Any status other than 200 is raised as a plain Exception, which lands in
						// the generic exception branch, not the IO one.
						if (sl.getStatusCode() != HttpStatus.SC_OK) {
							throw new Exception("Status code is "
									+ sl.getStatusCode());
						} else {
							InputStream inputStream = response.getEntity()
									.getContent();
							String out = StreamUtil.read(inputStream, "UTF-8");
							JSONObject outJson = new JSONObject(out);
							// Only a reply whose result field equals 1 counts as success; a
							// missing field makes getInt throw JSONException, which the generic
							// branch handles.
							if (outJson != null
									&& 1 == outJson.getInt("result")) {
								Log.i(UserAdviceActivity.class.getSimpleName(),
										"save user feedback success!");
								showToastMsg(R.string.user_advice_success);
							} else {
								result = TOTAL;
								Log.i(UserAdviceActivity.class.getSimpleName(),
										"save user feedback fail!");
								showToastMsg(R.string.user_advice_fail);
							}
						}

					} 
					else
					{
						throw new IOException("Server is not reachable!");
					}
				} catch (IOException ioe) 
				{
					ioe.printStackTrace();
					Utility.errorFeedBack(UserAdviceActivity.this , ioe, TAG);
					result = TOTAL;
					showToastMsg(R.string.lenovouser_forget_failure);
				}
				catch (Exception me) {
					me.printStackTrace();
					Utility.errorFeedBack(UserAdviceActivity.this, me, TAG);
					result = TOTAL;
					showToastMsg(R.string.user_advice_exception);
				}
				finally{
					ReaperUtil.setParam(1, "userName", Utility.getUserName(UserAdviceActivity.this));
	                ReaperUtil.trackEvent("PCMGen", "FK", String.valueOf(result), -1);
				}
			}
		});
		thread.start();
	}

	/**
	 * Callable from the upload thread, because the toast is posted through
	 * ThreadUtil.runOnUiThread and built with the application context rather than this activity.
	 */
	void showToastMsg(final int resId) {
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();	
			}
		});

	}

	/**
	 * Fills the counter from the user_advice_text format string, with num as its argument.
	 */
	private void setTotalNumber(int num) {
        numberView.setText(getString(R.string.user_advice_text, num));
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		EditText vEdit= (EditText) v;
		if (!hasFocus) {
			vEdit.setHint(vEdit.getTag().toString());
		}else {
			String hint = vEdit.getHint().toString();
			vEdit.setTag(hint);
			vEdit.setHint("");
		}
	}


}
