/*
 * Home screen: one button opens the instructions screen and the other opens the game screen, with
 * free heap logged before and after the layout is set up. onDestroy clears both buttons'
 * backgrounds and references before requesting a collection.
 */
package com.vallero.bicentenario.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.vallero.bicentenario.fusilado.R;

public class HomeActivity extends Activity {
	
	ImageButton instructions, play;	
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	GameActivity.printFreeMemory();
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.home);
        setUpButtons();
        GameActivity.printFreeMemory();
    }
    
    /**
     * Must run after setContentView, since both buttons are looked up in the home layout;
     * onDestroy relies on the fields it fills.
     */
    public void setUpButtons() {
        instructions = (ImageButton) this.findViewById(R.id.Instructions);
        play = (ImageButton) this.findViewById(R.id.Play);
        
        instructions.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity.this, InstructionsActivity.class);
				startActivity(i);				
			}
		});
        
        play.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {				
				// Logs free heap in KiB before the game screen opens.
				System.out.println("FreeMemory: " + Runtime.getRuntime().freeMemory() / 1024);
				Intent i = new Intent(HomeActivity.this, GameActivity.class);
				startActivity(i);				
			}
		});
    }
    
    @Override
    public void onDestroy() {
    	instructions.setBackgroundDrawable(null);
    	instructions = null;    	
    	play.setBackgroundDrawable(null);
    	play = null;    	
    	System.gc();
    	super.onDestroy();
    }

}
