/*
 * Runs the quiz game. A worker thread polls iState about every 20 ms, and for each state it either
 * advances the game itself or posts a message to msgHandler, which does all view, dialog and sound
 * work on the main thread. Timed pauses go through setScheduledState, which stores a target state
 * and puts the loop into STATE_WAITING until updateWaiting sees the delay pass. Each wrong answer
 * moves iCurrentStep one scene closer to STEP_FIRE. After six questions the winning animation
 * plays instead. Both threads write the shared state fields; iState is volatile.
 */
package com.vallero.bicentenario.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vallero.bicentenario.fusilado.R;
import com.vallero.bicentenario.fusilado.Sound;

import java.util.Random;

public class GameActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener, Runnable {
	
	Random randomizer;
	ImageButton mediumButton;
	ImageView image;
	ImageView character;
	ImageView frame;
	ImageView characterFace;
	ImageView [] platoon = new ImageView[5];
	AnimationDrawable theAnimation;
	AlertDialog.Builder dialog;
	ImageButton [] buttons = new ImageButton[3];
	int iLastMessage;	
	/**
	 * Set once the finish dialog is requested, so the worker, which keeps polling
	 * STATE_FINISH_GAME, posts that message only once per game; restart clears it.
	 */
	boolean bFinishedGame = false;	
	boolean bHasThreadStarted = false;
	
	int iCurrentQuestion =0;
	int iCurrentAnswer = 0;
	int iCurrentStep = 0;
	int iDifficulty = 0;
	int iAnimToLoad = 0;
	/**
	 * Written by both the worker and the main thread; volatile so each sees the other's changes
	 * inside the polling loop.
	 */
	volatile int iState;
	int iLastState;
	/**
	 * State entered when the current wait ends; -2 means none pending.
	 */
	int iNextState;
	/**
	 * One of the WAIT_* codes read by updateWaiting; iWaitingTime is in milliseconds and is only
	 * used with WAIT_FOR_TIME.
	 */
	int iWaitingType;
	int iWaitingTime;
	int iNextMessage = 0;
	
	/**
	 * Indexes of the questions asked this game, in asking order; only the first iCurrentQuestion
	 * slots are valid.
	 */
	int [] iPassedQuestions = null;
	/**
	 * Correct option per question index: 0 for a), 1 for b), 2 for c).
	 */
	int [] iAnswers = null;
	Sound soundPlayer;
	
	Thread theThread;
	ImageButton easyButton;
	ImageButton hardButton;
	
	RelativeLayout theLayout;		
	long lLastScheduledInitialTime;	
	long lastTimeFreedMemory = 0;
	
	ImageView animatedImage;
	

	/**
	 * Labelled options of the question on screen, kept so a wrong answer can show the correct one.
	 */
	String [] sAnswers = null;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there; the worker posts
	 * to it for anything that touches views, dialogs or sound.
	 */
	final Handler msgHandler  = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			printFreeMemory();			
			iLastMessage = msg.what;
			
			switch (msg.what) {
			case Constants.MESSAGE_DISMISS_BUTTONS:				
				dismissButtons();
				
				break;
			case Constants.MESSAGE_NEW_QUESTION:
				String [][]question = getNewQuestion();			
				
				// The builder is made once and reused for every question; it is not cancelable, so
				// the player must pick an answer.
				if(dialog == null) {
					dialog = new AlertDialog.Builder(GameActivity.this);
					dialog.setCancelable(false);	
					dialog.setTitle("Pregunta");
				}
				
				dialog.setIcon(null);
				dialog.setMessage(question[0][0]);
				for(int i=0; i< question[1].length;i++) {
					System.out.println("Answer " + i + ": " + question[1][i]);
				}
				sAnswers = question[1];
				// Positive, neutral and negative carry a), b) and c), matching the 0, 1, 2 the
				// answer listener maps them back to.
				dialog.setPositiveButton(question[1][0], GameActivity.this);			
				dialog.setNeutralButton(question[1][1], GameActivity.this);
				dialog.setNegativeButton(question[1][2], GameActivity.this);

				dialog.show();
				System.gc();
				break;
			case Constants.MESSAGE_NEXT_STEP:
				// Shows the scene for the step just reached; every scene except STEP_FIRE
				// schedules the next question.
				switch(iCurrentStep) {
				case Constants.STEP_EMPTY_WALL:
					
					// The empty wall has nothing to show, so the question follows at once.
					setState(Constants.STATE_QUESTION);
					break;
				case Constants.STEP_TO_THE_WALL:
					character.setVisibility(View.VISIBLE);
					frame.setVisibility(View.VISIBLE);
					characterFace.setVisibility(View.VISIBLE);					
					soundPlayer.setSoundFromId(R.raw.step_1);					
					soundPlayer.start();
					// WAIT_FOR_TIME with 0 ms moves to the question on the worker's next poll,
					// while the sound keeps playing.
					setScheduledState(Constants.STATE_QUESTION,Constants.WAIT_FOR_TIME,0);
					break;
				case Constants.STEP_BATTALLION:					
					// Hard starts here, so the character views are made visible here too rather
					// than relying on STEP_TO_THE_WALL.
					character.setVisibility(View.VISIBLE);
					frame.setVisibility(View.VISIBLE);
					characterFace.setVisibility(View.VISIBLE);
					characterFace.setBackgroundResource(R.drawable.face_2);
					for(int i=0; i< platoon.length; i++) {
						platoon[i].setVisibility(View.VISIBLE);
					}
					soundPlayer.setSoundFromId(R.raw.step_2);						
					soundPlayer.start();
					setScheduledState(Constants.STATE_QUESTION,Constants.WAIT_FOR_TIME,0);				
					break;
				case Constants.STEP_READY:
					soundPlayer.setSoundFromId(R.raw.step_3);						
					soundPlayer.start();
					characterFace.setBackgroundResource(R.drawable.face_3);
					for(int i=0; i< platoon.length; i++) {
						// one consecutive "ready" drawable per soldier
						platoon[i].setBackgroundResource(R.drawable.s_apunten_1 + i);
					}
					setScheduledState(Constants.STATE_QUESTION,Constants.WAIT_FOR_TIME,0);		
					break;
				case Constants.STEP_AIM:
					characterFace.setBackgroundResource(R.drawable.face_4);
					for(int i=0; i< platoon.length; i++) {
						// one consecutive "aim" drawable per soldier
						platoon[i].setBackgroundResource(R.drawable.s_fuego_1 + i);
					}
					soundPlayer.setSoundFromId(R.raw.step_4);						
					soundPlayer.start();
					setScheduledState(Constants.STATE_QUESTION,Constants.WAIT_FOR_TIME,0);				
					break;
				case Constants.STEP_FIRE:
					characterFace.setBackgroundResource(R.drawable.face_5);
					character.setVisibility(View.INVISIBLE);			
					// Moves the smoke animation the worker loaded from the temporary image view
					// onto the on-screen view; image was only its carrier.
					animatedImage.setBackgroundDrawable(image.getBackground());
					theAnimation = (AnimationDrawable)animatedImage.getBackground();
					image = null;
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) animatedImage.getLayoutParams();
					// Lifts the smoke view by 20 pixels; restart lowers it back.
					lParams.topMargin -= 20;
					animatedImage.setLayoutParams(lParams);
					soundPlayer.setSoundFromId(R.raw.step_5);					
					soundPlayer.start();
					theAnimation.start();
					// The worker enters STATE_FINISH_GAME TIME_FINISH_GAME (7500 ms) after this.
					setScheduledState(Constants.STATE_FINISH_GAME,Constants.WAIT_FOR_TIME,Constants.TIME_FINISH_GAME);	
					break;

				}					
				break;
			case Constants.MESSAGE_START_ANIMATION:
				// Winning path: the running animation loaded by the worker replaces the character,
				// together with the winning sound.
				character.setVisibility(View.INVISIBLE);								
				animatedImage.setBackgroundDrawable(image.getBackground());
				theAnimation = (AnimationDrawable)animatedImage.getBackground();
				image = null;
				soundPlayer.setSoundFromId(R.raw.winning);
				soundPlayer.start();
				theAnimation.start();		
				setScheduledState(Constants.STATE_FINISH_GAME,Constants.WAIT_FOR_TIME,Constants.TIME_FINISH_GAME);	
				break;
			case Constants.MESSAGE_FINISH_GAME: 
				// End-of-game choice: the positive button restarts on the same worker thread, and
				// the other ends the loop and closes the screen.
				AlertDialog.Builder newDialog = new AlertDialog.Builder(GameActivity.this);
				DialogInterface.OnClickListener clickable = new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int button) {
						switch(button) {
						case DialogInterface.BUTTON_POSITIVE:
							restart();
							break;
						default:
							// STATE_END lets the worker leave its loop before the activity
							// finishes.
							setState(Constants.STATE_END);
							GameActivity.this.finish();							
							break;
						}
						System.gc();
					}
				};		        
		        newDialog.setMessage("¿Qué deseas hacer a continuación?");		        
		        newDialog.setPositiveButton("Reiniciar juego", clickable);
		        newDialog.setNegativeButton("Ir al Inicio", clickable);	       
		        newDialog.show();
				break;
			}
					
			
		}
		
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.game);
		theLayout = (RelativeLayout) this.findViewById(R.id.RelativeLayout01);
		soundPlayer = new Sound(this);
		
		character = (ImageView) findViewById(R.id.character);
		animatedImage = (ImageView) findViewById(R.id.ImageView01);		
		frame = (ImageView) findViewById(R.id.character_frame);
		characterFace = (ImageView) findViewById(R.id.character_face);
		
		// Relies on the five soldier view ids being consecutive, starting at batallon1.
		for(int i=0; i<this.platoon.length; i++)
			this.platoon[i] = (ImageView) findViewById(R.id.batallon1 + i);
		
		// Difficulty buttons in easy, medium, hard order; onClick(View) tells them apart by these
		// slots.
		buttons[0] = (ImageButton) findViewById(R.id.easy_button);
		buttons[1] = (ImageButton) findViewById(R.id.medium_button);
		buttons[2] = (ImageButton) findViewById(R.id.hard_button);
		
		ImageButton b = (ImageButton) findViewById(R.id.home_button);
		b.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					attemptToGoHome("¿Ir a Inicio?");				
				}
			});
		
		randomizer = new Random();
		
		// Created but not started; the first difficulty click starts it.
		theThread = new Thread(this);
		iAnswers = this.getResources().getIntArray(R.array.answers_array);			
		for(int i=0; i<buttons.length;i++) {
			buttons[i].setOnClickListener(GameActivity.this);
		}
		iCurrentQuestion = 0;
		// Six slots, the number of questions per game checked by canGetNewQuestion.
		iPassedQuestions = new int [6];		
		this.iState = Constants.STATE_SETTING_UP;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,Constants.MENU_CONTINUE, 0, "Continuar");
		menu.add(0,Constants.MENU_RESTART, 0, "Reiniciar");
		menu.add(0,Constants.MENU_HOME, 0, "Inicio");
		
		return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Continue only closes the menu.
		case Constants.MENU_CONTINUE:
			
			return true;
			
		case Constants.MENU_RESTART:
			attemptToRestart();
			return true;
			
		case Constants.MENU_HOME:
			attemptToGoHome("¿Ir a Inicio?");
			return true;		
		}	
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Answer listener for the question dialog. It maps the pressed button to option 0, 1 or 2 and
	 * compares that with iCurrentAnswer. A wrong answer shows the right option and advances
	 * iCurrentStep. Reaching STEP_FIRE loads the smoke after 1000 ms. Otherwise the next scene
	 * follows after TIME_CORRECT_ANSWER (2500 ms).
	 */
	public void onClick(DialogInterface dialog, int button) {
		int answer = 0;
		switch(button) {
		case DialogInterface.BUTTON_NEGATIVE:
			answer = 2;
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			answer = 1;
			break;
		case DialogInterface.BUTTON_POSITIVE:
			answer = 0;
			break;
		}
		if(answer == iCurrentAnswer) {
			// iCurrentQuestion was already incremented when the question was built, so 6 means
			// this was the sixth question.
			if(iCurrentQuestion == 6) {
				iAnimToLoad = R.drawable.anim_running;
				iNextMessage = Constants.MESSAGE_START_ANIMATION;
				setState(Constants.STATE_LOAD_ANIMATION);
			}else {
				// Any other correct answer plays a sound and asks again after TIME_CORRECT (3000
				// ms).
				soundPlayer.setSoundFromId(R.raw.correct);					
				setScheduledState(Constants.STATE_QUESTION,Constants.WAIT_FOR_TIME,Constants.TIME_CORRECT);					
				soundPlayer.start();
			}
		}else {
			Toast.makeText(this, sAnswers[iCurrentAnswer], 1000).show();
			iCurrentStep++;
			if(iCurrentStep == Constants.STEP_FIRE) {
				iAnimToLoad = R.drawable.anim_smoke;
				iNextMessage = Constants.MESSAGE_NEXT_STEP;
				setScheduledState(Constants.STATE_LOAD_ANIMATION,Constants.WAIT_FOR_TIME,1000);
			}else {
				// setScheduledState below overwrites iState right away, so the worker goes on to
				// wait for STATE_STEP_WALL.
				setState(Constants.STATE_CORRECT_ANSWER);	
				setScheduledState(Constants.STATE_STEP_WALL,Constants.WAIT_FOR_TIME,Constants.TIME_CORRECT_ANSWER);
			}
		}
		System.gc();
	}

	/**
	 * Difficulty button handler; any button other than the first two counts as hard. A Thread can
	 * be started only once, so later games reuse the running loop by putting it back into
	 * STATE_SETTING_UP.
	 */
	public void onClick(View view) {
		ImageButton button = (ImageButton) view;
		if(button == buttons[0])
			iDifficulty=Constants.DIFF_EASY;
		else if(button == buttons[1])
			iDifficulty=Constants.DIFF_MEDIUM;
		else
			iDifficulty=Constants.DIFF_HARD;
		if(!theThread.isAlive()) {
			theThread.start();
		}else {
			setState(Constants.STATE_SETTING_UP);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of leaving at once.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			attemptToGoHome("¿Realmente deseas salir?\nPerderás todos tus avances.");
			return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		
		// Releases sound, views and drawables; the STATE_END set at the end lets the worker leave
		// its loop and call freeMemory.
		if(soundPlayer != null) {
			soundPlayer.stop();
			soundPlayer = null;
		}
		
		theLayout.removeAllViews();		
		if(animatedImage != null)
			animatedImage.setBackgroundDrawable(null);
		animatedImage = null;
		
		
		if(buttons != null) {
			for(int i=0; i<buttons.length; i++) {
				buttons[i].setOnClickListener(null);
				buttons[i].setBackgroundDrawable(null);
				buttons[i] = null;
			}
		}
		buttons = null;
		
		if(platoon != null) {			
			for(int i=0; i< platoon.length; i++) {
				platoon[i].setBackgroundDrawable(null);
				platoon[i]=null;
			}			
		}
		platoon = null;
		
		theAnimation = null;
		iPassedQuestions = null;
		iAnswers = null;
		setState(Constants.STATE_END);
		super.onDestroy();
	}

	/**
	 * Worker loop. It dispatches on iState until STATE_END. STATE_IDDLE has no case, so while the
	 * game waits on the player or a dialog the loop only sleeps.
	 */
	public void run() {
		bHasThreadStarted = true;
		while (iState != Constants.STATE_END) {
			switch (this.iState) {
			case Constants.STATE_WAITING:
				updateWaiting();
				break;
			case Constants.STATE_SETTING_UP:
				updateSetUp();
				break;
			case Constants.STATE_QUESTION:
				updateQuestion();
				break;
			case Constants.STATE_CORRECT_ANSWER:
				updateCorrectAnswer();
				break;
			case Constants.STATE_STEP_WALL:
				updateStepWall();
				break;
			case Constants.STATE_FINISH_GAME:
				updateFinishGame();
				break;
			case Constants.STATE_LOAD_ANIMATION:
				// The drawable is inflated on the worker, then the handler is told which message
				// to run with it. The worker waits indefinitely before sending it, so the next
				// state that message schedules is kept.
				System.out.println("Loading Animation: " + iAnimToLoad);
				// The loaded view is handed to the main thread through the image field; the
				// handler reads it for MESSAGE_START_ANIMATION or the STEP_FIRE scene.
				image = new ImageView(this);
				image.setBackgroundResource(iAnimToLoad);
				System.out.println("Animation Loaded + Next Message: " + iNextMessage);
				// -2: no state scheduled
				iNextState = -2;
				goToWaitingState();
				msgHandler.sendEmptyMessage(iNextMessage);
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
		}
		freeMemory();
	}
		
	void dismissButtons() {
		if(buttons != null) {
			for(int i=0; i<buttons.length; i++) {
				buttons[i].setVisibility(View.INVISIBLE);				
			}
		}
	}

	/**
	 * Records the previous state in iLastState before switching.
	 */
	public void setState(int newState) {		
		this.iLastState = iState;		
		iState = newState;
	}

	/**
	 * Confirmation dialog: yes finishes the activity, whose onDestroy stops the worker; no just
	 * closes the dialog.
	 */
	public void attemptToGoHome(String str) {
		AlertDialog.Builder newDialog = new AlertDialog.Builder(GameActivity.this);
		DialogInterface.OnClickListener clickable = new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int button) {
						switch(button) {
						case DialogInterface.BUTTON_POSITIVE:							
							GameActivity.this.finish();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
						System.gc();
					}
				};		        
		        newDialog.setMessage(str);		        
		        newDialog.setPositiveButton("Si", clickable);
		        newDialog.setNegativeButton("No", clickable);	       
		        newDialog.show();
	}
	
	public void attemptToRestart() {		
		AlertDialog.Builder newDialog = new AlertDialog.Builder(GameActivity.this);
		DialogInterface.OnClickListener clickable = new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int button) {
						switch(button) {
						case DialogInterface.BUTTON_POSITIVE:
							restart();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
						System.gc();
					}
				};		        
		        newDialog.setMessage("¿Realmente deseas reiniciar? Perderás todos tus avances");		        
		        newDialog.setPositiveButton("Si", clickable);
		        newDialog.setNegativeButton("No", clickable);	       
		        newDialog.show();
	}
	
	/**
	 * Returns the screen to its pre-game look and shows the difficulty buttons again. STATE_IDDLE
	 * is set first, so the worker posts nothing while the views are reset.
	 */
	void restart() {
		setState(Constants.STATE_IDDLE);		
		soundPlayer.stop();
		if(theAnimation != null && iCurrentStep == Constants.STEP_FIRE) {
			// undo the lift that STEP_FIRE gave the smoke, so it does not add up game after game
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) animatedImage.getLayoutParams();
			lParams.topMargin += 20;
			animatedImage.setLayoutParams(lParams);
		}
		animatedImage.setBackgroundDrawable(null);
		theAnimation = null;
		characterFace.setBackgroundResource(R.drawable.face_1);
		characterFace.setVisibility(View.INVISIBLE);
		character.setVisibility(View.INVISIBLE);				
		frame.setVisibility(View.INVISIBLE);
		for(int i=0; i< platoon.length; i++) {					
			// one consecutive idle drawable per soldier
			platoon[i].setBackgroundResource(R.drawable.s_batallon_1 + i);
			platoon[i].setVisibility(View.INVISIBLE);	
		}
		for(int i=0; i<buttons.length;i++)
			buttons[i].setVisibility(View.VISIBLE);
		bFinishedGame = false;
		System.gc();
	}
	
	/**
	 * Starts a wait that leads to newState. The target and wait settings are stored before the
	 * volatile iState write, so the worker sees them once it sees STATE_WAITING; iLastState is
	 * left unchanged. Example: a 3000 ms wait scheduled at 10000 switches on the first poll at or
	 * after 13000.
	 */
	public void setScheduledState(int newState, int waitingType, int timeToChangeState) {
		this.iNextState = newState;
		this.iWaitingType = waitingType;
		this.iWaitingTime = timeToChangeState;
		this.iState = Constants.STATE_WAITING;					
		this.lLastScheduledInitialTime = System.currentTimeMillis();
	}
	
	/**
	 * A wait with no exit of its own: updateWaiting has no case for WAIT_INDEFINITELY, so only
	 * another setState or setScheduledState moves the loop on.
	 */
	public void goToWaitingState() {
		setState(Constants.STATE_WAITING);
		iWaitingType = Constants.WAIT_INDEFINITELY;
	}
	
	/**
	 * Polled by the worker while in STATE_WAITING; each exit enters iNextState and clears it to
	 * -2. A null sound player or animation keeps the wait going.
	 */
	public void updateWaiting() {
		switch(iWaitingType) {
		case Constants.WAIT_FOR_TIME:
			if((System.currentTimeMillis() - lLastScheduledInitialTime) >= iWaitingTime) {
				setState(iNextState);
				iNextState = -2;
			}
			break;
		case Constants.WAIT_FOR_SOUND:			
			if(soundPlayer != null) {
				if(!soundPlayer.update()) {
					setState(iNextState);
					iNextState = -2;
				}
			}
			break;
		case Constants.WAIT_FOR_ANIMATION:
			if(theAnimation != null) {
				if(!theAnimation.isRunning()) {
					setState(iNextState);
					iNextState = -2;
				}
			}
			break;
		}
	}
	
	/**
	 * Posts the finish dialog message once, however many times the worker polls this state.
	 */
	void updateFinishGame() {		
		if(!bFinishedGame) {
			bFinishedGame = true;
			msgHandler.sendEmptyMessage(Constants.MESSAGE_FINISH_GAME);
		}
	}
	
	/**
	 * Starts a game from the chosen difficulty: easy begins at the empty wall, medium with the
	 * character at the wall, hard with the battalion. The question count is reset, so the
	 * passed-question slots are reused.
	 */
	public void updateSetUp() {
		msgHandler.sendEmptyMessage(Constants.MESSAGE_DISMISS_BUTTONS);
		switch(iDifficulty) {
		case Constants.DIFF_EASY:
			iCurrentStep = Constants.STEP_EMPTY_WALL;
			break;
		case Constants.DIFF_MEDIUM:
			iCurrentStep = Constants.STEP_TO_THE_WALL;
			break;
		case Constants.DIFF_HARD:
			iCurrentStep = Constants.STEP_BATTALLION;
			break;
		}
		iCurrentQuestion = 0;
		// STATE_STEP_WALL shows the starting scene, which then leads to the first question.
		setState(Constants.STATE_STEP_WALL);
	}
	
	/**
	 * Posts a question and idles until the answer listener sets the next state.
	 */
	public void updateQuestion() {
		
		if(canGetNewQuestion()) {
			
			msgHandler.sendEmptyMessage(Constants.MESSAGE_NEW_QUESTION);
			// Idling stops the worker from posting another question while the dialog is open.
			setState(Constants.STATE_IDDLE);
		}else //no questions left: load the winning animation
		{
			iNextMessage = Constants.MESSAGE_START_ANIMATION;
			iAnimToLoad = R.drawable.anim_running;
			setState(Constants.STATE_LOAD_ANIMATION);
		}
	}
	
	public void updateCorrectAnswer() {
	}
	
	public void updateStepWall() {	
		// The handler schedules what follows the step, so the worker waits indefinitely first.
		goToWaitingState();			
		msgHandler.sendEmptyMessage(Constants.MESSAGE_NEXT_STEP);
	}
	
	/**
	 * Scans only the slots filled this game, so entries left from an earlier game are ignored.
	 */
	public boolean findInPassedQuestions(int newQuestion) {
		for(int i=0;i<iCurrentQuestion; i++) {
			if(iPassedQuestions[i] == newQuestion) {				
				return true;				
			}
		}				
		return false;
	}
	
	/**
	 * Draws indexes 0 to 60 until it finds one not asked this game; with at most six in use,
	 * retries are rare.
	 */
	public int getNewIndex() {
		int question = randomizer.nextInt(61);
		while(findInPassedQuestions(question)) {			
			question = randomizer.nextInt(61);
		}
		return question;
	}
	
	/**
	 * Picks an unused index, records it, sets iCurrentAnswer for the answer listener and advances
	 * iCurrentQuestion. The resource string needs at least four '|'-separated parts: "Q|x|y|z"
	 * gives question "Q" and options "a) x", "b) y", "c) z".
	 */
	public String [][] getNewQuestion() {
		int newIndex = getNewIndex();
		String [][] strings = new String [2][];
		// Callers must have iCurrentQuestion below 6, or this write runs past the six-slot array.
		iPassedQuestions[iCurrentQuestion] = newIndex;
		// question strings are consecutive resources starting at the first question
		String str = this.getResources().getString(R.string.q_01 + newIndex);
		iCurrentAnswer = iAnswers[newIndex];		
		strings[0] = new String[1];
		strings[1] = new String[3];
		String [] strs = str.split("\\|");
		strings[0][0] = strs[0];		
		strings[1][0] = "a) " + strs[1];
		strings[1][1] = "b) " + strs[2];
		strings[1][2] = "c) " + strs[3];
		strs = null;
		iCurrentQuestion++;
		return strings;
	}
	
	/**
	 * Parses the question at index the same way but neither records it nor advances the count; it
	 * still overwrites iCurrentAnswer.
	 */
	public String [][] getQuestionFromIndex(int index) {		
		String [][] strings = new String [2][];
		String str = this.getResources().getString(R.string.q_01 + index);
		iCurrentAnswer = iAnswers[index];		
		strings[0] = new String[1];
		strings[1] = new String[3];
		String [] strs = str.split("\\|");
		strings[0][0] = strs[0];		
		strings[1][0] = "a) " + strs[1];
		strings[1][1] = "b) " + strs[2];
		strings[1][2] = "c) " + strs[3];
		strs = null;
		return strings;
	}
	
	/**
	 * Six questions per game, matching the size of iPassedQuestions.
	 */
	boolean canGetNewQuestion() {
		return iCurrentQuestion < 6;		
	}

	/**
	 * Collects and logs free memory in KiB at most once per FREE_MEM_INTERVAL (4500 ms);
	 * lastTimeFreedMemory starts at 0, so the first call always runs.
	 */
	public void freeMemory() {
		long curr = System.currentTimeMillis();
		if(curr - lastTimeFreedMemory > Constants.FREE_MEM_INTERVAL) {
			System.gc();
			System.out.println("FreeMemory: " + Runtime.getRuntime().freeMemory() / 1024);
			lastTimeFreedMemory = curr;
		}
	}
	
	/**
	 * Static so HomeActivity can use it too; prints the free heap in KiB.
	 */
	public static void printFreeMemory() {
		System.out.println("FreeMemory: " + Runtime.getRuntime().freeMemory() / 1024);
	}
	

}
