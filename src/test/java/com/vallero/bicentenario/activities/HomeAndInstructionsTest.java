/*
 * Checks that each of the home screen's two buttons starts its activity while home stays open. It
 * also checks that the instructions screen shows its text in a non-default typeface at 14 sp, can
 * scroll, and closes with its button. getNextStartedActivity takes each started intent from
 * Robolectric's queue in order, so each click is read right after it is made.
 */
package com.vallero.bicentenario.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.widget.TextView;

import com.vallero.bicentenario.fusilado.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeAndInstructionsTest
{
	@Test
	public void homeButtonsOpenInstructionsAndGameAndHomeStays()
	{
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.Instructions).performClick();
		assertEquals(InstructionsActivity.class.getName(),
			shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.Play).performClick();
		assertEquals(GameActivity.class.getName(),
			shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse(home.isFinishing());
	}

	@Test
	public void instructionsShowTheTextInTheAssetFontAndTheButtonGoesBack()
	{
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.Instructions).performClick();
		Intent opened = shadowOf(home).getNextStartedActivity();
		// The instructions screen is built from the intent the home click started.
		InstructionsActivity instructions =
			Robolectric.buildActivity(InstructionsActivity.class, opened).setup().get();

		TextView text = instructions.findViewById(R.id.InstructionsText);
		assertEquals(instructions.getString(R.string.instructions), text.getText().toString());
		// Only checks that some typeface other than the default was set.
		assertNotEquals(Typeface.DEFAULT, text.getTypeface());
		// 14 sp is converted to pixels with the screen's display metrics, with a 0.01 tolerance
		// for float error.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
			instructions.getResources().getDisplayMetrics()), text.getTextSize(), 0.01f);
		assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);

		instructions.findViewById(R.id.instHButton).performClick();
		assertTrue(instructions.isFinishing());
		// The instructions button closes only the instructions screen, not home.
		assertFalse(home.isFinishing());
	}
}
