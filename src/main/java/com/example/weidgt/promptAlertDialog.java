/*
 * Wraps a platform Dialog built from the prompt layout and configured through chained setters that
 * each return this. builder must run first: it creates the dialog and looks up the title, message
 * and both buttons, and every setter and show use those fields, so calling them earlier throws
 * NullPointerException. A button click runs the caller's listener, if any, and then dismisses the
 * dialog.
 */
package com.example.weidgt;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalverix.kob.wifi.R;

/**
 * A prompt with a title, a message and two buttons; a button runs its listener and closes it.
 */
public class promptAlertDialog {
	private Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_pos;
	private Button btn_neg;

	public promptAlertDialog(Context context) {
		this.context = context;
	}

	/**
	 * Calling builder again makes a new Dialog and rebinds the views, so earlier title, message
	 * and buttons are lost.
	 */
	public promptAlertDialog builder() {
		dialog = new Dialog(context);
		dialog.setContentView(R.layout.view_prompt_alert_dialog);
		txt_title = (TextView) dialog.findViewById(R.id.alert_title);
		txt_msg = (TextView) dialog.findViewById(R.id.alert_msg);
		btn_pos = (Button) dialog.findViewById(R.id.alert_positive);
		btn_neg = (Button) dialog.findViewById(R.id.alert_negative);
		return this;
	}

	public promptAlertDialog setTitle(String title) {
		txt_title.setText(title);
		return this;
	}

	public promptAlertDialog setMsg(String msg) {
		txt_msg.setText(msg);
		return this;
	}

	public promptAlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public promptAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
		return setButton(btn_pos, text, listener);
	}

	public promptAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
		return setButton(btn_neg, text, listener);
	}

	private promptAlertDialog setButton(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		// Dismissing comes after the caller's listener, so a null listener gives a button that
		// only closes the prompt; setting the same button again replaces its listener.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}
}
