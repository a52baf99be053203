package com.vallero.bicentenario.fusilado;

import android.content.Context;
import android.media.MediaPlayer;

import com.vallero.bicentenario.activities.GameActivity;

public class Sound implements MediaPlayer.OnCompletionListener
{
	/**
	 * Leaves releaseOnCompletion false and no context set.
	 */
	public Sound()
	{
	}

    public Sound( Context context)
    {
		theContext = context;
		releaseOnCompletion = true;
    }

    /**
     * Reports the playing flag; it turns false on stop or on completion.
     */
    public boolean update()
	{
		return bIsPlaying;
    }

    public void stop()
	{
		try
		{
			player.stop();
			// completion never comes for a stopped player, so release it here
			player.release();
		}
		catch (Exception e)
		{
			// the player may be unset or already released
		}

		bIsPlaying = false;
	}

	public void start()
	{
		try
		{
			player.start();
			bIsPlaying = true;
		}
		catch (Exception e)
		{
			// the player may be unset or already released
		}
    }

    public void setSoundFromId(int id)
	{
		player = MediaPlayer.create(theContext, id);
		player.setOnCompletionListener(this);
    }
     
    public void onCompletion(MediaPlayer media)
	{
		bIsPlaying = false;

		// A released player cannot restart; call setSoundFromId again first.
		if (releaseOnCompletion)
		{
			media.release();
			System.gc();
			GameActivity.printFreeMemory();
		}
    }

	private Context theContext;
	private boolean releaseOnCompletion;
	private MediaPlayer player;
	private boolean bIsPlaying;
}
