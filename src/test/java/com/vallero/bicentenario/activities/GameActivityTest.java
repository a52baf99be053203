/*
 * Drives the quiz game through Robolectric the way a player would. Each test opens the game from
 * the home screen, picks a difficulty and answers question dialogs, then checks the character,
 * soldier and animation views, the sounds and the finish dialog. setUp gives every fake
 * MediaPlayer a fixed duration and records each one created, so the last entry in players is the
 * sound just started. The field question holds the last dialog seen, and nextDialog only accepts a
 * different one, so a test assigns a dismissed dialog to question before waiting for the next.
 * Waits poll real time while idling the main looper, because the game's dialogs and view changes
 * arrive after real delays.
 */
package com.vallero.bicentenario.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.vallero.bicentenario.fusilado.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	/**
	 * Duration the fake media info reports for every sound; assertSoundPlayedAndReleased advances
	 * the looper clock by this plus 50 ms so the completion has fired.
	 */
	static final int SOUND_MS = 400;
	static final String FINISH = "¿Qué deseas hacer a continuación?";
	/**
	 * Buttons in answer order: index 0, 1 and 2 of answers_array map to positive, neutral and
	 * negative, labelled a), b) and c).
	 */
	static final int[] BUTTON = {
		DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
	/**
	 * Views the game shows and hides together as the character.
	 */
	static final int[] CHARACTER = {R.id.character, R.id.character_frame, R.id.character_face};
	static final int[] DIFFICULTY = {R.id.easy_button, R.id.medium_button, R.id.hard_button};

	/**
	 * Every controller opened, including those from open() calls inside a test, so tearDown can
	 * pause, stop and destroy each one.
	 */
	final List<ActivityController<GameActivity>> controllers = new ArrayList<>();
	final List<MediaPlayer> players = new ArrayList<>();
	GameActivity game;
	AlertDialog question;

	@Before
	public void setUp()
	{
		// Every sound source gets the same duration, so completion timing is the same for every
		// raw resource.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
		// Records players in creation order; assertSoundPlayedAndReleased reads the newest one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		game = open();
	}

	@After
	public void tearDown()
	{
		for (ActivityController<GameActivity> controller : controllers)
		{
			controller.pause().stop().destroy();
		}
	}

	/** Opens the game as the home screen's Play button does. */
	GameActivity open()
	{
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.Play).performClick();
		// The game is built from the exact intent the Play click started, not from a fresh intent.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(
			GameActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		controllers.add(controller);
		return controller.get();
	}

	/**
	 * Idles the main looper and checks the condition every 20 ms of real time, and fails once more
	 * than timeoutMs has passed without it holding.
	 */
	static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
	{
		long start = System.currentTimeMillis();
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() - start > timeoutMs)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a dialog other than the last one seen and returns it. */
	AlertDialog nextDialog(long timeoutMs) throws InterruptedException
	{
		AlertDialog previous = question;
		idleUntil("a dialog", timeoutMs, () -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// Counts only a dialog that differs from the one seen before and is showing, so the
			// dismissed or still-open previous dialog is never taken as the next one.
			return latest != null && latest != previous && latest.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the next question and checks it against its q_NN string and answers_array. */
	AlertDialog nextQuestion(long timeoutMs) throws InterruptedException
	{
		question = nextDialog(timeoutMs);
		assertEquals("Pregunta", shadowOf(question).getTitle().toString());
		// iCurrentQuestion counts from 1, so the entry at iCurrentQuestion - 1 is the question on
		// screen; the first question reads iPassedQuestions[0].
		int index = game.iPassedQuestions[game.iCurrentQuestion - 1];
		// Each question string is the text and three answers joined by "|". Adding index to
		// R.string.q_01 relies on the q_ ids being consecutive.
		String[] parts = game.getString(R.string.q_01 + index).split("\\|");
		assertEquals(parts[0], shadowOf(question).getMessage().toString());
		for (int i = 0; i < 3; i++)
		{
			assertEquals("abc".charAt(i) + ") " + parts[i + 1], question.getButton(BUTTON[i]).getText().toString());
		}
		assertEquals(game.getResources().getIntArray(R.array.answers_array)[index], game.iCurrentAnswer);
		return question;
	}

	/** Clicks the right or a wrong answer; returns when the click was made. */
	long answer(boolean right)
	{
		// A wrong choice is the next button round the circle: if the right answer is 2, (2 + 1) %
		// 3 picks button 0.
		int choice = right ? game.iCurrentAnswer : (game.iCurrentAnswer + 1) % 3;
		// The time is taken before the click, so delays measured from it are never overstated.
		long time = System.currentTimeMillis();
		click(question, BUTTON[choice]);
		return time;
	}

	void startGame(int buttonId) throws InterruptedException
	{
		game.findViewById(buttonId).performClick();
		nextQuestion(2000);
	}

	/** The newest player plays the raw resource and is released once it completes. */
	void assertSoundPlayedAndReleased(int rawId)
	{
		ShadowMediaPlayer sound = shadowOf(players.get(players.size() - 1));
		assertEquals(rawId, sound.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
		// Moving the looper clock past the 400 ms duration lets the fake player complete. END
		// means the player was released after completing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MS + 50));
		assertEquals(ShadowMediaPlayer.State.END, sound.getState());
	}

	int backgroundOf(int viewId)
	{
		return shadowOf(game.findViewById(viewId).getBackground()).getCreatedFromResId();
	}

	void assertVisibility(int visibility, int... viewIds)
	{
		for (int viewId : viewIds)
		{
			assertEquals(visibility, game.findViewById(viewId).getVisibility());
		}
	}

	/**
	 * Checks the five views from batallon1 and expects consecutive drawable ids starting at
	 * firstDrawable, one per soldier.
	 */
	void assertSoldiers(int visibility, int firstDrawable)
	{
		for (int i = 0; i < 5; i++)
		{
			assertVisibility(visibility, R.id.batallon1 + i);
			assertEquals(firstDrawable + i, backgroundOf(R.id.batallon1 + i));
		}
	}

	/** Answers wrong until the smoke starts; returns when it started. */
	long answerWrongUntilFire() throws InterruptedException
	{
		// Every wrong answer short of fire brings another question. The answer that reaches fire
		// shows none, so the method waits for the face_5 background instead.
		while (game.iCurrentStep < Constants.STEP_FIRE - 1)
		{
			answer(false);
			nextQuestion(4000);
		}
		answer(false);
		idleUntil("the smoke", 3000, () -> backgroundOf(R.id.character_face) == R.drawable.face_5);
		return System.currentTimeMillis();
	}

	/** Waits for the finish dialog, due TIME_FINISH_GAME after the last animation started. */
	AlertDialog finishDialog(long animationStart) throws InterruptedException
	{
		AlertDialog finish = nextDialog(10000);
		// The 100 ms slack covers the gap between the smoke starting and the polling loop noticing
		// it, which makes animationStart slightly late.
		assertTrue(System.currentTimeMillis() - animationStart >= Constants.TIME_FINISH_GAME - 100);
		assertEquals(FINISH, shadowOf(finish).getMessage().toString());
		return finish;
	}

	void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Runs whatever the click handler posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachDifficultyShowsItsStartingStepThenAQuestion() throws Exception
	{
		// Easy starts at an empty wall: no character, hidden soldiers and no step sound.
		startGame(R.id.easy_button);
		assertVisibility(View.INVISIBLE, DIFFICULTY);
		assertVisibility(View.INVISIBLE, CHARACTER);
		assertSoldiers(View.INVISIBLE, R.drawable.s_batallon_1);
		assertTrue(players.isEmpty());

		// Each row holds the button, the expected face, the soldier visibility and the step sound.
		// Medium starts at step 1 and hard at step 2.
		int[][] starts = {
			{R.id.medium_button, R.drawable.face_1, View.INVISIBLE, R.raw.step_1},
			{R.id.hard_button, R.drawable.face_2, View.VISIBLE, R.raw.step_2}};
		for (int[] start : starts)
		{
			// Each difficulty runs in a fresh game. The previous game's question stays in the
			// field, and the new game's dialog still differs from it.
			game = open();
			startGame(start[0]);
			assertVisibility(View.INVISIBLE, DIFFICULTY);
			assertVisibility(View.VISIBLE, CHARACTER);
			assertEquals(start[1], backgroundOf(R.id.character_face));
			assertSoldiers(start[2], R.drawable.s_batallon_1);
			assertSoundPlayedAndReleased(start[3]);
		}
	}

	@Test
	public void rightAnswerPlaysCorrectThenTheNextQuestionAfterThreeSeconds() throws Exception
	{
		startGame(R.id.easy_button);
		long clicked = answer(true);
		assertSoundPlayedAndReleased(R.raw.correct);
		nextQuestion(5000);
		// The next question must not appear before TIME_CORRECT has passed since the click.
		assertTrue(System.currentTimeMillis() - clicked >= Constants.TIME_CORRECT);
		// A right answer does not advance the wall, so the character stays hidden on easy.
		assertVisibility(View.INVISIBLE, CHARACTER);
	}

	@Test
	public void wrongAnswersShowTheRightOneAndStepTheWall() throws Exception
	{
		startGame(R.id.easy_button);
		// Each wrong answer on easy advances one step. A row holds the step sound, the face, the
		// soldier visibility and the first soldier drawable, which changes from batallon to
		// apunten to fuego.
		int[][] steps = {
			{R.raw.step_1, R.drawable.face_1, View.INVISIBLE, R.drawable.s_batallon_1},
			{R.raw.step_2, R.drawable.face_2, View.VISIBLE, R.drawable.s_batallon_1},
			{R.raw.step_3, R.drawable.face_3, View.VISIBLE, R.drawable.s_apunten_1},
			{R.raw.step_4, R.drawable.face_4, View.VISIBLE, R.drawable.s_fuego_1}};
		for (int[] step : steps)
		{
			// Reads the right answer's button text before clicking, because the toast after a
			// wrong answer must show exactly that text.
			String right = question.getButton(BUTTON[game.iCurrentAnswer]).getText().toString();
			long clicked = answer(false);
			assertEquals(right, ShadowToast.getTextOfLatestToast());
			nextQuestion(4000);
			assertTrue(System.currentTimeMillis() - clicked >= Constants.TIME_CORRECT_ANSWER);
			assertVisibility(View.VISIBLE, CHARACTER);
			assertEquals(step[1], backgroundOf(R.id.character_face));
			assertSoldiers(step[2], step[3]);
			assertSoundPlayedAndReleased(step[0]);
		}
	}

	@Test
	public void theWrongAnswerThatReachesFireRunsTheSmokeThenTheFinishDialog() throws Exception
	{
		// Hard starts at step 2, so fewer wrong answers reach fire.
		startGame(R.id.hard_button);
		long fire = answerWrongUntilFire();
		assertVisibility(View.INVISIBLE, R.id.character);
		// During the smoke, ImageView01's background holds the running smoke animation.
		AnimationDrawable smoke = (AnimationDrawable) game.findViewById(R.id.ImageView01).getBackground();
		assertEquals(R.drawable.anim_smoke, shadowOf(smoke).getCreatedFromResId());
		assertTrue(smoke.isRunning());
		assertSoundPlayedAndReleased(R.raw.step_5);

		AlertDialog finish = finishDialog(fire);
		assertEquals("Reiniciar juego", finish.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Ir al Inicio", finish.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void sixRightAnswersRunAwayThenTheFinishDialog() throws Exception
	{
		startGame(R.id.easy_button);
		Set<Integer> asked = new HashSet<>();
		asked.add(game.iPassedQuestions[0]);
		for (int i = 1; i < 6; i++)
		{
			answer(true);
			nextQuestion(5000);
			asked.add(game.iPassedQuestions[i]);
		}
		// Six distinct indices show that no question repeated within one game.
		assertEquals(6, asked.size());
		answer(true);
		// The run is detected when theAnimation becomes non-null, and the finish delay is measured
		// from that moment.
		idleUntil("the run", 3000, () -> game.theAnimation != null);
		long run = System.currentTimeMillis();
		assertVisibility(View.INVISIBLE, R.id.character);
		AnimationDrawable running = (AnimationDrawable) game.findViewById(R.id.ImageView01).getBackground();
		assertEquals(R.drawable.anim_running, shadowOf(running).getCreatedFromResId());
		assertTrue(running.isRunning());
		assertSoundPlayedAndReleased(R.raw.winning);
		finishDialog(run);
	}

	@Test
	public void finishDialogRestartsOnTheSameWorkerOrGoesHome() throws Exception
	{
		startGame(R.id.hard_button);
		// The worker thread is kept so the test can check that a restart reuses it and that going
		// home ends it.
		Thread worker = game.theThread;
		AlertDialog finish = finishDialog(answerWrongUntilFire());
		click(finish, DialogInterface.BUTTON_POSITIVE);
		assertVisibility(View.VISIBLE, DIFFICULTY);
		assertVisibility(View.INVISIBLE, CHARACTER);
		assertEquals(R.drawable.face_1, backgroundOf(R.id.character_face));
		assertSoldiers(View.INVISIBLE, R.drawable.s_batallon_1);
		// A restart clears the animation background and resets the face and soldiers.
		assertNull(game.findViewById(R.id.ImageView01).getBackground());

		// The finish dialog is marked as seen, so the wait below needs the new game's first
		// question.
		question = finish;
		startGame(R.id.hard_button);
		assertSame(worker, game.theThread);
		// A restart resets the question count to 1.
		assertEquals(1, game.iCurrentQuestion);
		assertSoldiers(View.VISIBLE, R.drawable.s_batallon_1);
		click(finishDialog(answerWrongUntilFire()), DialogInterface.BUTTON_NEGATIVE);
		// Joins with a timeout, so a worker that never stops fails the next assertion instead of
		// hanging the test.
		worker.join(1000);
		assertFalse(worker.isAlive());
		assertTrue(game.isFinishing());
	}

	/**
	 * The legacy looper runs a message as soon as it is sent from the main thread, as a handler
	 * that runs before the worker's next line does; what that message schedules must stay.
	 */
	@Test
	@LooperMode(LooperMode.Mode.LEGACY)
	public void whatTheHandlerSchedulesBeforeTheWorkerWaitsIsKept() throws Exception
	{
		// An empty wall puts the game straight into STATE_QUESTION.
		game.iCurrentStep = Constants.STEP_EMPTY_WALL;
		game.updateStepWall();
		assertEquals(Constants.STATE_QUESTION, game.iState);

		game.iAnimToLoad = R.drawable.anim_running;
		game.iNextMessage = Constants.MESSAGE_START_ANIMATION;
		// Sets up a run animation followed by a start-animation message, then runs the worker loop
		// directly on the test's main thread.
		game.setState(Constants.STATE_LOAD_ANIMATION);
		// A second thread sets STATE_END after the finish delay plus a 1.5 s margin, which is the
		// state that lets run() return here.
		Thread ender = new Thread(() -> {
			try
			{
				Thread.sleep(Constants.TIME_FINISH_GAME + 1500);
			}
			catch (InterruptedException e)
			{
			}
			game.setState(Constants.STATE_END);
		});
		ender.start();
		game.run();
		ender.join();
		// The finish dialog must still appear even though its message was handled at once.
		assertTrue(game.bFinishedGame);
		assertEquals(FINISH, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void leavingAsksFirst() throws Exception
	{
		game.findViewById(R.id.home_button).performClick();
		AlertDialog ask = nextDialog(1000);
		assertEquals("¿Ir a Inicio?", shadowOf(ask).getMessage().toString());
		// Declining keeps the game open and the difficulty buttons shown.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());
		assertFalse(ask.isShowing());
		assertVisibility(View.VISIBLE, DIFFICULTY);

		question = ask;
		// The back key asks with its own, stronger message.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ask = nextDialog(1000);
		assertEquals("¿Realmente deseas salir?\nPerderás todos tus avances.", shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());

		question = ask;
		game = open();
		// The Inicio menu item asks the same question as the home button.
		assertTrue(shadowOf(game).clickMenuItem(Constants.MENU_HOME));
		ask = nextDialog(1000);
		assertEquals("¿Ir a Inicio?", shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void menuContinuesOrRestartsAfterAsking() throws Exception
	{
		// A RoboMenu filled directly lets the test read the item titles.
		RoboMenu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		assertEquals("Continuar", menu.findItem(Constants.MENU_CONTINUE).getTitle().toString());
		assertEquals("Reiniciar", menu.findItem(Constants.MENU_RESTART).getTitle().toString());
		assertEquals("Inicio", menu.findItem(Constants.MENU_HOME).getTitle().toString());

		startGame(R.id.medium_button);
		answer(true);
		// After a right answer, Continuar shows no new dialog: the latest dialog is still the
		// answered question.
		assertTrue(shadowOf(game).clickMenuItem(Constants.MENU_CONTINUE));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(question, ShadowAlertDialog.getLatestAlertDialog());
		assertVisibility(View.VISIBLE, CHARACTER);

		assertTrue(shadowOf(game).clickMenuItem(Constants.MENU_RESTART));
		AlertDialog ask = nextDialog(1000);
		assertEquals("¿Realmente deseas reiniciar? Perderás todos tus avances", shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertVisibility(View.VISIBLE, CHARACTER);
		assertVisibility(View.INVISIBLE, DIFFICULTY);

		question = ask;
		assertTrue(shadowOf(game).clickMenuItem(Constants.MENU_RESTART));
		ask = nextDialog(1000);
		click(ask, DialogInterface.BUTTON_POSITIVE);
		// Sleeping past TIME_CORRECT gives the question scheduled by the earlier right answer time
		// to appear. The confirm dialog staying latest shows that the restart dropped it.
		Thread.sleep(Constants.TIME_CORRECT + 500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertVisibility(View.INVISIBLE, CHARACTER);
		assertVisibility(View.VISIBLE, DIFFICULTY);
	}

	@Test
	public void everyQuestionSplitsIntoThreeAnswersWithTheRightIndex()
	{
		int[] answers = game.getResources().getIntArray(R.array.answers_array);
		// The answer count must equal the number of ids from q_01 to q_61, which assumes those ids
		// are consecutive.
		assertEquals(R.string.q_61 - R.string.q_01 + 1, answers.length);
		for (int i = 0; i < answers.length; i++)
		{
			String[] parts = game.getString(R.string.q_01 + i).split("\\|");
			// Four parts: the question text and three answers, none of them blank. Each answer
			// index must be 0, 1 or 2.
			assertEquals("q_" + (i + 1), 4, parts.length);
			for (String part : parts)
			{
				assertFalse("q_" + (i + 1), part.trim().isEmpty());
			}
			assertTrue("q_" + (i + 1), answers[i] >= 0 && answers[i] <= 2);
		}
	}
}
