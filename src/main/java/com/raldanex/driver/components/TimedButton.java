/*
 * A button that carries a countdown in whole seconds, reporting the remaining seconds to a
 * listener once per second. When the countdown ends it calls onTimeout, unless stopTimer ran
 * first. Only the XML constructor reads the timeout attribute.
 */
package com.raldanex.driver.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

import com.raldanex.driver.R;

public class TimedButton extends Button {
	private int timeout;
	private boolean isStarted;
	private CountDownTimer cdt;
	private TimedButtonInterface mListener;
	private long time;

	public TimedButton(Context context) {
		super(context);
	}

	public TimedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray att = getContext().obtainStyledAttributes(attrs, R.styleable.TimedButton);
		// Seconds, defaulting to 30. The other constructors leave it 0 until setTimeout is called.
		timeout = att.getInt(R.styleable.TimedButton_timeout, 30);
		att.recycle();
	}

	public TimedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(TimedButtonInterface listener) {
		this.mListener = listener;
	}

	public void startTimer() {
		this.isStarted = true;
		// A timeout of 30 gives 30000 ms with 1000 ms ticks. Integer division truncates, so 29999
		// ms remaining reports 29.
		cdt = new CountDownTimer(timeout * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				time = millisUntilFinished / 1000;
				if (mListener != null) {
					mListener.onTimeChange((int) (millisUntilFinished / 1000));
				}
			}

			@Override
			public void onFinish() {
				// The isStarted check keeps a stopped countdown from reporting a timeout.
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

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Last whole-second value seen by onTick, or 0 before the first tick.
	 */
	public long getTime() {
		return time;
	}

	public interface TimedButtonInterface {
		public void onTimeout();

		public void onTimeChange(int time);
	}
}
