/*
 * Signs a user in to CalvoFen with an email and password and reports success to the calling
 * activity. The keyboard action on the password field and the login button both check the email
 * first, hide the keyboard, and then call loginToCalvofen. The login request runs through the
 * app's CalvoFen client with a callback. On success it stores the returned authentication token in
 * mApp, sets RESULT_OK and finishes; on failure it shows the error as a toast and leaves the form
 * open. A separate button opens the CalvoFen store page.
 */
package com.calvofen.minime;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvofen.minime.client.CalvoFenClient;
import com.calvofen.minime.helper.LBValidator;
import com.calvofen.minime.util.LBLog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginCalvofenActivity extends LBActivity {
	private static final String TAG = "LoginCalvofenActivity";

	private EditText userEmail;
	private EditText userPassword;
	private ProgressDialog progressDialog;
	private RelativeLayout rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login_calvofen);
		
		userEmail = (EditText)findViewById(R.id.userEmail);
		userPassword = (EditText)findViewById(R.id.userPassword);
		rootView = (RelativeLayout)findViewById(R.id.rootView);

		userPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Only the email is checked; an empty password still goes on to the request.
				if ( SendButtonValidation() )
				{
					// Hide the software keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);					
					imm.hideSoftInputFromWindow(userPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					// Sign in
					loginToCalvofen();
				}
				
				// The editor action is consumed whether or not validation passed, so an invalid
				// email just leaves the form as it is.
				return true;
			}
	        
	    });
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
			// The settings item is consumed without doing anything.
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
				// The on-screen back button behaves exactly like the system back key.
				this.onBackPressed();
				break;
			case R.id.login_button:
				LBLog.v(TAG, "button login");
				
				// Same sequence as the keyboard action: validate, hide the keyboard using the
				// clicked view's window token, then sign in.
				if ( SendButtonValidation() )
				{
					// Hide the software keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);					
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					loginToCalvofen();
				}
				break;
			case R.id.button_get_calvofen:
				LBLog.v(TAG, "button save to gallery");
				showCalvofenInStore();
				break;
		}
	}
	
	private void loginToCalvofen()
	{
		LBLog.v(TAG, "loginToCalvofen");
		
		// Log in on CalvoFen
		progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.logging_in), true, false);
		mApp.getCalvoFenClient().getUserLoginService().login(userEmail.getText().toString(), userPassword.getText().toString(), new Callback<CalvoFenClient.User>() {
			@Override
			public void success(CalvoFenClient.User user, Response response) 
			{
				// Save user info
				mApp.setAuthToken(user.authentication_token);
				
				// Handle result
				progressDialog.dismiss();
				
				// Return to the caller
				Intent intent = new Intent();
				// The result carries no extras; the caller learns only from RESULT_OK that login
				// succeeded, and reads the token from mApp.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
	
			@Override
			public void failure(RetrofitError error) {
				LBLog.v(TAG, "login RetrofitError = " + error);
	
				progressDialog.dismiss();
				// The toast text is the localized error label, a colon, and the error's own
				// localized message.
				String errorMessage = getString(R.string.error) + ": " + error.getLocalizedMessage();
				Toast.makeText(LoginCalvofenActivity.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Returns false exactly when LBValidator rejects the email field; no other field is checked.
	 */
	public boolean SendButtonValidation() 
	{
		boolean valid = true;
		
		if (!LBValidator.ValidateEmail(userEmail)) 
		{
			valid = false;
		}
		
		return valid;
	}
	
	private void showCalvofenInStore() 
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the store listing through a market: URI, so some installed app has to handle that
		// scheme.
		intent.setData(Uri.parse("market://details?id=us.calvofen"));
		startActivity(intent);
	}
}
