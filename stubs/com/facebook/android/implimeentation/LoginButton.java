package com.facebook.android.implimeentation;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;

/**
 * Stand-in for the Facebook login button: a plain button whose click asks the session to sign in.
 */
public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void a(final Activity activity, final Facebook facebook) {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				facebook.authorize(activity);
			}
		});
	}
}
