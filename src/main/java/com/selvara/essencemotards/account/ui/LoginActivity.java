/*
 * Drives LoginController and shows its state in three views: a progress view, a status text and a
 * retry button. onCreate starts the first attempt at once, and each retry goes through the same
 * login method. The listener callbacks arrive on the main thread and either update the views or
 * leave the screen.
 */
package com.selvara.essencemotards.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvara.essencemotards.R;
import com.selvara.essencemotards.account.LoginController;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.supportlibrary.support.sherlock.BaseActivity;

/**
 * Logs the device in on the app's server. On success it opens the main screen and finishes; on failure it shows why and lets the user try again.
 */
public class LoginActivity extends BaseActivity implements LoginController.LoginControllerListener {

	private LoginController loginController = null;
	private View progressView = null;
	private TextView statusTextView = null;
	private View retryButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);

		progressView = findViewById(R.id.login_progress);
		statusTextView = (TextView) findViewById(R.id.login_status);
		retryButton = findViewById(R.id.login_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				login();
			}
		});

		loginController = new LoginController(this);
		// The listener is set before the first login, since the controller drops any result that
		// arrives while it has no listener.
		loginController.setListener(this);
		login();
	}

	@Override
	protected void onDestroy() {
		// a login still running must not open the main screen once this screen is gone
		loginController.setListener(null);
		super.onDestroy();
	}

	private void login() {
		// Puts the views back into the waiting state before each attempt; hiding the retry button
		// keeps it from starting a second request while one runs.
		progressView.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		statusTextView.setText(R.string.login_in_progress);
		loginController.login();
	}

	@Override
	public void didLogin() {
		startActivity(new Intent(this, GasPriceActivity.class));
		// Finishing takes the login screen off the back stack, so Back from the main screen does
		// not return here.
		finish();
	}

	@Override
	public void didFailToLogin(String error) {
		progressView.setVisibility(View.GONE);
		// The text is the service's server error message, the same for every kind of failure.
		statusTextView.setText(error);
		retryButton.setVisibility(View.VISIBLE);
	}
}
