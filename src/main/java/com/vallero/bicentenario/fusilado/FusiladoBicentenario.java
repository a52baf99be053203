/*
 * Shows a full-screen splash text that blinks every half second until the user touches the screen,
 * which opens the home screen. A background thread flips the shared textVisible flag and posts an
 * empty message. The Handler, created on the UI thread, then applies that flag to the label's
 * visibility. A touch or onStop sets the finished flag, which ends the thread's loop.
 */
package com.vallero.bicentenario.fusilado;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.vallero.bicentenario.activities.GameActivity;
import com.vallero.bicentenario.activities.HomeActivity;

public class FusiladoBicentenario extends Activity implements Runnable
{
	boolean textVisible = true;
	/**
	 * Volatile so that the spinning thread sees a stop written by the UI thread.
	 */
	volatile boolean finished = false;
	Thread theThread;
	TextView textView;
	long lastTimeFrame;
	static final int intervalMS = 500;

	/**
	 * Built during construction on the main thread, so handleMessage runs there, where views may
	 * be changed.
	 */
	Handler msgHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
		{
			if (textView != null)
			{
				if (textVisible)
				{
					textView.setVisibility(View.VISIBLE);
				}
				else
				{
					textView.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

    public void run()
	{
		lastTimeFrame = System.currentTimeMillis();

		while (true)
		{
			long currFrameTime = System.currentTimeMillis();

			// The loop spins without sleeping. If it starts at 1000 ms, it toggles at the first
			// reading of 1500 or later, then times the next toggle from that reading.
			if (currFrameTime - lastTimeFrame >= intervalMS)
			{
				textVisible = !textVisible;
				lastTimeFrame = currFrameTime;
				// the handler is cleared in onStop while this thread may still be running
				Handler handler = msgHandler;
				if (handler != null)
				{
					handler.sendEmptyMessage(0);
				}
			}

			if (finished)
			{
				break;
			}
		}
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		GameActivity.printFreeMemory();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		textView = (TextView)findViewById(R.id.text);
		textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Times New Roman.ttf"));

		// create the update thread
		theThread = new Thread(this);
		theThread.start();
		GameActivity.printFreeMemory();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN)
		{
			finished = true;
			Intent i = new Intent(FusiladoBicentenario.this, HomeActivity.class);
			startActivity(i);
			finish();
		}
		return true;
	}

	/**
	 * Called when the activity is no longer visible; stops the blink thread.
	 */
	@Override
	public void onStop()
	{
		finished = true;
		msgHandler = null;
		System.gc();
		super.onStop();
	}
}
