/*
 * Signs a user in to migme, and what happens next depends on an action code passed in the intent
 * extras. Before any request, the user name must be non-empty, then the password, then the device
 * must be online; the first check that fails shows a message and stops. A successful sign-in
 * stores the access token, user id and user name in mApp. The login action then opens
 * ProfileActivity, while post_photo and set_profile return RESULT_OK to the caller. Two text links
 * open the migme password-reset and registration pages, and a third toggles whether the password
 * is shown.
 */
package com.calvofen.minime;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvofen.minime.custom.LBCustomDialog;
import com.calvofen.minime.fragment.MigmePostDialogFragment;
import com.calvofen.minime.migme.MIGSession;
import com.calvofen.minime.util.LBLog;
import com.calvofen.minime.util.LBUtil;

public class LoginMigmeActivity extends LBActivity {
	
	private final String MIGME_FORGOT_PASSWORD_URL  = "https://login.mig.me/forgotpassword";
	private final String MIGME_REGISTER_URL = "https://register.mig.me/touch/register";
	
	private static final String TAG = "LoginMigmeActivity";
	public static final String ACTION_KEY = "action";
	/**
	 * Action codes that callers put under ACTION_KEY to choose the sign-in path and what happens
	 * after success.
	 */
	public static final int login = 0;
	public static final int post_photo = 1;
	public static final int set_profile = 2;
	
	private EditText userName;
	private EditText userPassword;
	
	private RelativeLayout rootView;
	
	private MigmePostDialogFragment migmePostDialogFragment;
	
	private LBCustomDialog mLBCustomDialog;
	
	private TextView changePasswordStatus;
	
	private int action;
	
	/**
	 * True while the password is masked; the toggle flips it together with the link text.
	 */
	private boolean passwordStatus = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login_migme);
		
		userName = (EditText)findViewById(R.id.userName);
		userPassword = (EditText)findViewById(R.id.userPassword);
		rootView = (RelativeLayout)findViewById(R.id.rootView);
		
		// Callers must start this screen with an extras bundle. If the bundle lacks ACTION_KEY,
		// getInt returns 0, which selects login.
		action = getIntent().getExtras().getInt(ACTION_KEY);
		userPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Hide the software keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);					
				imm.hideSoftInputFromWindow(userPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// Sign in
				loginToMigme();
				// The editor action always consumes the event and tries to sign in; loginToMigme
				// does the field checks.
				return true;
			}
	        
	    });
		
		TextView forgotPassword = (TextView) findViewById(R.id.textView_forgot_password);
		forgotPassword.setOnClickListener(new View.OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
	        	Intent intent = new Intent(Intent.ACTION_VIEW); 
	        	intent.setData(Uri.parse(MIGME_FORGOT_PASSWORD_URL)); 
	        	startActivity(intent); 
	        }
	    });
		
		TextView signUpHere = (TextView) findViewById(R.id.textView_sign_up_here);
		signUpHere.setOnClickListener(new View.OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
	        	Intent intent = new Intent(Intent.ACTION_VIEW); 
	        	intent.setData(Uri.parse(MIGME_REGISTER_URL)); 
	        	startActivity(intent); 
	        }
	    });
		
		changePasswordStatus = (TextView) findViewById(R.id.textView_password_status);
		changePasswordStatus.setOnClickListener(new View.OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
	        	if (passwordStatus)
	        	{
	        		// Removing the transformation shows the password as plain text, and the link
	        		// then offers to hide it.
	        		userPassword.setTransformationMethod(null);
	        		changePasswordStatus.setText(getResources().getString(R.string.sign_in_migme_password_hide));
	        		passwordStatus = false;
	        	} else
	        	{
	        		userPassword.setTransformationMethod(new PasswordTransformationMethod());
	        		changePasswordStatus.setText(getResources().getString(R.string.sign_in_migme_password_show));
	        		passwordStatus = true;
	        	}
	        }
	    });
		
		// Prefills the name saved by an earlier successful sign-in.
		if (mApp.getMigmeUserName() != null)
		{
			userName.setText(mApp.getMigmeUserName());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login_calvofen, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) 
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onClickHandler(View view) 
	{
		switch(view.getId())
		{
			case R.id.back_button:
				LBLog.v(TAG, "button back");
				this.onBackPressed();
				break;
			case R.id.login_button:
				LBLog.v(TAG, "button login");
				
				// Hide the software keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);					
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				loginToMigme();
				break;
		}
	}
	
	private void loginToMigme()
	{
		LBLog.v(TAG, "loginToMigme");
		
		// The checks run in a fixed order (name, password, connectivity), and no sign-in request
		// is sent unless all three pass.
		if (TextUtils.isEmpty(userName.getText().toString()))
		{
			String errorMessage = getString(R.string.sign_in_migme_enter_user_name);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(userPassword.getText().toString()))
		{
			String errorMessage = getString(R.string.sign_in_migme_enter_password);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		} else if (!LBUtil.isOnline(this))
		{
			// The no-connection alert is a single-choice dialog; both of its handlers below only
			// dismiss it.
			mLBCustomDialog = new LBCustomDialog(this, R.style.CustomDialogTheme, null,
													LBUtil.CustomDialogCategory.singleChoice,
													getResources().getString(R.string.sign_in_alert_title),
													getResources().getString(R.string.sign_in_no_connection_alert_message));
			
			mLBCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() 
			{
				
				@Override
				public void onRightClick(String name)
				{
					if (mLBCustomDialog.isShowing() && mLBCustomDialog != null)
					{
						mLBCustomDialog.dismiss();
					}	
				}
				
				@Override
				public void onCancelClick() 
				{
					if (mLBCustomDialog.isShowing() && mLBCustomDialog != null)
					{
						mLBCustomDialog.dismiss();
					}
				}
			});
			
			mLBCustomDialog.show();
		} else
		{
			// Each action picks its own sign-in call and success step; a value outside the three
			// codes sends no request.
			switch (action) 
			{
			case login:
				new MIGSession().SignInToMigme(this,userName.getText().toString(), userPassword.getText().toString(), new MIGSession.AccessTokenCallback()
				{
					@Override
					public void onComplete(String accessToken, String userid, int expires_in) 
					{
						// A null token is only logged. The user sees no message and the screen
						// stays open.
						if(accessToken != null)
						{
							mApp.setMigmeAccessToken(accessToken);
							mApp.setMigmeUserID(userid);
							mApp.setMigmeUserName(userName.getText().toString());
							
							// The login action leads to the profile screen instead of returning a
							// result to the caller.
							MoveToProfileActivity();
							
						} else 
						{
							LBLog.v(TAG, "migme authorize failure");
						}
					}
				});
				
				break;
				
			case post_photo:
				// Photo posting uses the mini-blog sign-in variant rather than SignInToMigme.
				new MIGSession().SignInToMigmeForMiniBlog(this,userName.getText().toString(), userPassword.getText().toString(), new MIGSession.AccessTokenCallback()
				{
					@Override
					public void onComplete(String accessToken,String userid, int expires_in) 
					{
						if(accessToken != null)
						{
							mApp.setMigmeAccessToken(accessToken);
							mApp.setMigmeUserID(userid);
							mApp.setMigmeUserName(userName.getText().toString());
							
							// RESULT_OK tells the caller it can continue with the post now that
							// the token is stored in mApp.
							setResult(Activity.RESULT_OK);
							finish();
						} else 
						{
							LBLog.v(TAG, "migme authorize failure");
						}
					}
				});
				break;
			case set_profile:
				new MIGSession().SignInToMigme(this,userName.getText().toString(), userPassword.getText().toString(), new MIGSession.AccessTokenCallback()
				{
					@Override
					public void onComplete(String accessToken, String userid, int expires_in) 
					{
						if(accessToken != null)
						{
							mApp.setMigmeAccessToken(accessToken);
							mApp.setMigmeUserID(userid);
							mApp.setMigmeUserName(userName.getText().toString());
							
							// set_profile uses the same sign-in as login but returns to the caller
							// instead of opening the profile screen.
							setResult(Activity.RESULT_OK);
							finish();
							
						} else 
						{
							LBLog.v(TAG, "migme authorize failure");
						}
					}
				});
				break;
			}
		}
	}
	
	private void MoveToProfileActivity()
	{
		Intent intentProfileActivity = new Intent(this, ProfileActivity.class);
		startActivity(intentProfileActivity);
		// Finishing here means back from the profile screen does not return to this login form.
		finish();
	}
}
