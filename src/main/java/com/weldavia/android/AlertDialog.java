/*
 * Wraps an Android Dialog built from a caller-supplied layout and set up through chained setters
 * before display. The constructor only captures the default display, so builder must run before
 * anything else. builder inflates the layout, finds the optional title, message, two buttons and
 * divider, hides each one present, and creates the dialog. The setters fill in text and listeners
 * and record in the show flags which parts were set. show then runs setLayout, which turns those
 * flags into visible views and button backgrounds before displaying.
 */
package com.weldavia.android;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout lLayout_bg;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_neg;
	private Button btn_pos;
	private ImageView img_line;
	private Display display;
	private View view;
	/**
	 * Only the setters set these flags, and only setLayout reads them, so visibility is decided
	 * once, at show time.
	 */
	private boolean showTitle = false;
	private boolean showMsg = false;
	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	public AlertDialog(Context context) {
		this.context = context;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}

	/**
	 * resid must name a layout that contains lLayout_bg, because that view is resized with no null
	 * check. The other views may be absent, in which case the setters and setLayout skip them.
	 */
	public AlertDialog builder(int resid) {
		// 获取Dialog布局
		view = LayoutInflater.from(context).inflate(resid,null);

		// 获取自定义Dialog布局中的控件
		lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		if (txt_title != null)
		{
			txt_title.setVisibility(View.GONE);
		}
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		if (txt_msg != null)
		{
			txt_msg.setVisibility(View.GONE);
		}
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		if (btn_neg != null)
		{
			btn_neg.setVisibility(View.GONE);
		}
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		if (btn_pos != null)
		{
			btn_pos.setVisibility(View.GONE);
		}
		img_line = (ImageView) view.findViewById(R.id.img_line);
		if (img_line != null)
		{
			img_line.setVisibility(View.GONE);
		}

		// 定义Dialog布局和参数
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);

		// 调整dialog背景大小
		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));

		return this;
	}
	
	/**
	 * Changes only the message alignment. If the layout has no message view, this does nothing.
	 */
	public void setGravity(int g)
	{
		if (txt_msg != null)
		{
			txt_msg.setGravity(g);
		}
	}
	
	/**
	 * Needs builder to have run, since the dialog is created there.
	 */
	public void dismiss() {
		dialog.dismiss();
	}
	
	public View getView()
	{
		return view;
	}

	/**
	 * Unlike the other setters, this one has no null check, so the layout must contain txt_title
	 * when it is called. An empty title is set as a single space.
	 */
	public AlertDialog setTitle(String title) {
		showTitle = true;
		if ("".equals(title)) {
			txt_title.setText(" ");
		} else {
			txt_title.setText(title);
		}
		return this;
	}

	public AlertDialog setMsg(Spanned msg) {
		showMsg = true;
		if (txt_msg != null) {
			if ("".equals(msg)) {
				txt_msg.setText(" ");
			} else {
				txt_msg.setText(msg);
			}
		}
		return this;
	}
	
	public AlertDialog setMsg(String msg) {
		showMsg = true;
		if (txt_msg != null) {
			if ("".equals(msg)) {
				txt_msg.setText(" ");
			} else {
				txt_msg.setText(msg);
			}
		}
		return this;
	}

	/**
	 * Links become clickable here even when the message is empty. setMsgHtml installs
	 * LinkMovementMethod only for non-empty text.
	 */
	public AlertDialog setHtmlMsg(Spanned msg) {
		showMsg = true;
		if (txt_msg != null) {
			if ("".equals(msg)) {
				txt_msg.setText(" ");
			} else {
				txt_msg.setText(msg);
			}
			txt_msg.setMovementMethod(LinkMovementMethod.getInstance());
		}
		return this;
	}
	
	public AlertDialog setMsgHtml(String msg) {
		showMsg = true;
		if (txt_msg != null) {
			if ("".equals(msg)) {
				txt_msg.setText(" ");
			} else {
				// Html.fromHtml turns the markup into styled text, and LinkMovementMethod makes
				// its links respond to taps.
				txt_msg.setText(Html.fromHtml(msg));
				txt_msg.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		return this;
	}

	public AlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	/**
	 * If the layout has no positive button, the call returns without setting showPosBtn. The click
	 * handler only forwards to the listener and does not dismiss, so the listener must close the
	 * dialog if needed. A null listener fails only when the button is tapped.
	 */
	public AlertDialog setPositiveButton(String text,
			final View.OnClickListener listener) {
		if (btn_pos == null)
			return this;
		showPosBtn = true;
		if ("".equals(text)) {
			btn_pos.setText(context.getString(R.string.ok));
		} else {
			btn_pos.setText(text);
		}
		btn_pos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(v);
			}
		});
		return this;
	}

	/**
	 * Empty text falls back to the cancel string. Unlike the positive button, this handler
	 * dismisses the dialog after the listener runs.
	 */
	public AlertDialog setNegativeButton(String text,
			final View.OnClickListener listener) {
		if (btn_neg != null)
		{
			showNegBtn = true;
			if ("".equals(text)) {
				btn_neg.setText(context.getString(R.string.cancel));
			} else {
				btn_neg.setText(text);
			}
			btn_neg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(v);
					dialog.dismiss();
				}
			});
		}
		return this;
	}

	/**
	 * Runs inside show, so the order of setter calls does not matter, and it only ever makes views
	 * visible. Example: after only setMsg and setPositiveButton, the message shows and the
	 * positive button gets the single-button background. With no button set at all, the positive
	 * button shows the OK string and just dismisses.
	 */
	private void setLayout() {
		if (!showTitle && !showMsg && txt_title != null) {
			txt_title.setText(" ");
			txt_title.setVisibility(View.VISIBLE);
		}

		if (showTitle && txt_title != null) {
			txt_title.setVisibility(View.VISIBLE);
		}

		if (showMsg && txt_msg != null) {
			txt_msg.setVisibility(View.VISIBLE);
		}

		if (!showPosBtn && !showNegBtn) {
			if (btn_pos != null)
			{
				btn_pos.setText(context.getString(R.string.ok));
				btn_pos.setVisibility(View.VISIBLE);
				btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
				btn_pos.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		}

		// With both buttons set, negative gets the left background, positive the right, and the
		// divider line appears between them.
		if (showPosBtn && showNegBtn) {
			if (btn_pos != null)
			{
				btn_pos.setVisibility(View.VISIBLE);
				btn_pos.setBackgroundResource(R.drawable.alertdialog_right_selector);
			}
			if (btn_neg != null)
			{
				btn_neg.setVisibility(View.VISIBLE);
				btn_neg.setBackgroundResource(R.drawable.alertdialog_left_selector);
			}
			if (img_line != null)
			{
				img_line.setVisibility(View.VISIBLE);
			}
		}

		if (showPosBtn && !showNegBtn && btn_pos != null) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}

		if (!showPosBtn && showNegBtn && btn_neg != null) {
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
	}

	public void show() {
		setLayout();
		dialog.show();
	}
}
