/*
 * Checks the splash screen's blinking text, its exit on touch and its background thread. The text
 * must first hide after at least 400 ms, then show again between 400 and 1000 ms later. Only a
 * touch-down opens home and finishes the splash. Stopping the activity must end the blink thread
 * within two seconds.
 */
package com.vallero.bicentenario.fusilado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vallero.bicentenario.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
	/** Runs the main looper until the text shows the given visibility; returns the time it took. */
	static long waitForVisibility(TextView text, int visibility) throws InterruptedException
	{
		// Sleeps 20 ms and then idles the main looper on each pass, so work posted from another
		// thread gets run, and fails with "no blink" after 3 s of real time.
		long start = System.currentTimeMillis();
		while (text.getVisibility() != visibility)
		{
			assertTrue("no blink", System.currentTimeMillis() - start < 3000);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return System.currentTimeMillis() - start;
	}

	@Test
	public void splashBlinksAndATouchOpensHome() throws Exception
	{
		ActivityController<FusiladoBicentenario> controller =
			Robolectric.buildActivity(FusiladoBicentenario.class).setup();
		FusiladoBicentenario splash = controller.get();
		TextView text = splash.findViewById(R.id.text);
		assertEquals(View.VISIBLE, text.getVisibility());

		long hidden = waitForVisibility(text, View.INVISIBLE);
		assertTrue("hidden after " + hidden, hidden >= 400);
		long shown = waitForVisibility(text, View.VISIBLE);
		assertTrue("shown after " + shown, shown >= 400 && shown < 1000);

		// A touch-up alone does not leave the splash.
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(splash.isFinishing());
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void onStopEndsTheBlinkThread() throws Exception
	{
		ActivityController<FusiladoBicentenario> controller =
			Robolectric.buildActivity(FusiladoBicentenario.class).setup();
		// The blink thread is already running after setup.
		Thread blink = controller.get().theThread;
		assertTrue(blink.isAlive());
		controller.pause().stop();
		// Joins with a timeout so a thread that keeps running fails the assertion instead of
		// hanging the test.
		blink.join(2000);
		assertFalse(blink.isAlive());
		controller.destroy();
	}
}
