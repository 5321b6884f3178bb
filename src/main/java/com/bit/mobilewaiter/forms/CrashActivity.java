/*
 * Asks the user whether to send a crash report; DefaultActivity.showCrashDialog starts this
 * screen. The send button builds an email intent with the trace file from external storage
 * attached, and either button then finishes the screen.
 */
package com.bit.mobilewaiter.forms;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bit.mobilewaiter.R;

import java.io.File;

public class CrashActivity extends DefaultActivity {
	private Button btnOk;
	private Button btnCancel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crash_activity);
		btnOk = (Button)findViewById(R.id.btnCrashSend);
		btnCancel = (Button)findViewById(R.id.btnCrashCancel);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The file is looked up under the external storage root that
				// DefaultActivity.onCreate stores in absolutePath.
				String filePath = absolutePath + "/vm/.errorTrace.txt";
				sendErrorMail(CrashActivity.this, filePath);
				// Finishes as soon as the chooser is requested; it does not wait for the mail to
				// be sent.
				activityBack();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activityBack();
			}
		});
	}

	@Override
	public void dataChanged(int type) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		model.setIDataChanged(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		model.setIDataChanged(this);
	}

	private void sendErrorMail(Context _context, String filePath) {
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		Resources res = getResources();
		String subject = res.getString(R.string.app_name) + ": Crash report";
		String body = res.getString(R.string.email_body);

		// This type is replaced by the later setType call, so only "message/rfc822" reaches the
		// chooser.
		sendIntent.setType("plain/text");

		// Two recipients, both read from string resources.
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
				res.getString(R.string.email),
				res.getString(R.string.second_email) });
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(android.content.Intent.EXTRA_STREAM,
				Uri.fromFile(new File(filePath)));
		sendIntent.setType("message/rfc822");
		// Wrapped in a chooser titled with the app name, so the user picks the mail app.
		_context.startActivity(Intent.createChooser(sendIntent,
				res.getString(R.string.app_name)));
	}
}
