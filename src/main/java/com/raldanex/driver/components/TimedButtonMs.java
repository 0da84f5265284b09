/*
 * A button with a millisecond countdown. Every 50 ms it reports the remaining milliseconds, and it
 * reports whole seconds only when that value changes. When the countdown ends it calls onTimeout,
 * unless stopTimer ran first.
 */
package com.raldanex.driver.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

import com.raldanex.driver.R;

public class TimedButtonMs extends Button {
	private int timeout;
	private boolean isStarted;
	private CountDownTimer cdt;
	private TimedButtonInterface mListener;
	private int lastSecond;

	public TimedButtonMs(Context context) {
		super(context);
	}

	public TimedButtonMs(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray att = getContext().obtainStyledAttributes(attrs, R.styleable.TimedButton);
		// This reads the same attribute as TimedButton but treats it as milliseconds, so the
		// default 30 lasts 30 ms.
		timeout = att.getInt(R.styleable.TimedButton_timeout, 30);
		att.recycle();
	}

	public TimedButtonMs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(TimedButtonInterface listener) {
		this.mListener = listener;
	}

	public void startTimer() {
		this.isStarted = true;
		// Seeded with the starting whole second, so onTime fires only after a drop. With a timeout
		// of 5000 the seed is 5, and onTime(4) comes once less than 5000 ms remain.
		lastSecond = timeout / 1000;
		cdt = new CountDownTimer(timeout, 50) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (mListener != null) {
					mListener.onTimeChange((int) millisUntilFinished);
				}
				int sec = (int) (millisUntilFinished / 1000);
				if (sec != lastSecond) {
					lastSecond = sec;
					if (mListener != null) mListener.onTime(lastSecond);
				}
			}

			@Override
			public void onFinish() {
				if (mListener != null && isStarted()) {
					mListener.onTimeout();
				}
			}
		};
		cdt.start();
	}

	public void stopTimer() {
		this.isStarted = false;
		if (cdt != null) {
			cdt.cancel();
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private boolean isStarted() {
		return isStarted;
	}

	public interface TimedButtonInterface {
		public void onTimeout();

		public void onTime(int seconds);

		public void onTimeChange(int milliseconds);
	}
}
