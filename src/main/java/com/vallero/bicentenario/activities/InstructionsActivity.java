/*
 * Shows a full-screen, title-less instructions screen. Its text is drawn in a bundled Times New
 * Roman font and scrolls inside its own TextView. An image button closes the screen, which returns
 * to the activity that opened it.
 */
package com.vallero.bicentenario.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallero.bicentenario.fusilado.R;

public class InstructionsActivity extends Activity
{
	public void onCreate(Bundle icicle)
	{
		// The window feature has to be requested before setContentView, or Android throws. Here it
		// also comes before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(icicle);
		setContentView(R.layout.instructions);
		TextView tv = (TextView)findViewById(R.id.InstructionsText);
		tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Times New Roman.ttf"));
		tv.setMovementMethod(new ScrollingMovementMethod());
		// 14 scaled pixels.
		tv.setTextSize(14);

		ImageButton button = (ImageButton)findViewById(R.id.instHButton);
		button.setOnClickListener(new View.OnClickListener()
		{
	 		public void onClick( View v )
			{
	 			InstructionsActivity.this.finish();
			}	
		});
	}
}
