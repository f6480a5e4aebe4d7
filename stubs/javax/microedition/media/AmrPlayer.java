package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the phone's AMR-NB player, which MicroEmulator lacks: it decodes no sound and
 * plays silence for as long as the file's frames last (20 ms each), with the states, loop count,
 * events and volume control of a Player.
 */
final class AmrPlayer implements Player, VolumeControl
{
	/** Bytes after the header byte of a frame, by frame type; -1 where the type is not AMR-NB. */
	private static final int[] FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, -1, -1, -1, -1, -1, -1, 0 };

	private final long duration;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private int loopCount = 1;
	private long startedAt;
	private long mediaTime;
	private int level = 100;
	private boolean muted;
	private Thread playback;

	AmrPlayer(InputStream stream) throws IOException, MediaException
	{
		byte[] magic = "#!AMR\n".getBytes();
		for (int i = 0; i < magic.length; i++)
		{
			if (stream.read() != magic[i])
			{
				throw new MediaException("not an AMR-NB file");
			}
		}
		long frames = 0;
		int header;
		while ((header = stream.read()) >= 0)
		{
			int bytes = FRAME_BYTES[(header >> 3) & 15];
			if (bytes < 0 || stream.skip(bytes) != bytes)
			{
				throw new MediaException("bad AMR frame " + frames);
			}
			frames++;
		}
		duration = frames * 20000L;
	}

	public void realize() throws MediaException
	{
		checkOpen();
		if (state == UNREALIZED)
		{
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException
	{
		realize();
		if (state == REALIZED)
		{
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException
	{
		prefetch();
		if (state == STARTED)
		{
			return;
		}
		state = STARTED;
		startedAt = System.currentTimeMillis() * 1000L - mediaTime;
		final Thread run = new Thread()
		{
			public void run()
			{
				playTo(this);
			}
		};
		playback = run;
		notify(PlayerListener.STARTED, Long.valueOf(mediaTime));
		run.start();
	}

	/** Waits out the silence; at its end the player loops or stops as the loop count says. */
	private synchronized void playTo(Thread run)
	{
		int loops = loopCount;
		while (playback == run)
		{
			long left = (startedAt + duration) / 1000L - System.currentTimeMillis();
			if (left > 0)
			{
				try
				{
					wait(left);
				}
				catch (InterruptedException ex)
				{
					return;
				}
				continue;
			}
			notify(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
			if (loops > 0 && --loops == 0)
			{
				mediaTime = 0;
				state = PREFETCHED;
				playback = null;
				return;
			}
			startedAt += duration;
		}
	}

	public synchronized void stop() throws MediaException
	{
		checkOpen();
		if (state == STARTED)
		{
			mediaTime = getMediaTime();
			state = PREFETCHED;
			playback = null;
			notifyAll();
			notify(PlayerListener.STOPPED, Long.valueOf(mediaTime));
		}
	}

	public synchronized void deallocate()
	{
		if (state == STARTED)
		{
			playback = null;
			notifyAll();
		}
		if (state >= REALIZED)
		{
			state = REALIZED;
		}
	}

	public synchronized void close()
	{
		deallocate();
		state = CLOSED;
		notify(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) throws MediaException
	{
		checkOpen();
		// This stub sets the time in any state but CLOSED, even UNREALIZED, where a MIDP Player
		// throws IllegalStateException.
		mediaTime = Math.max(0, Math.min(now, duration));
		startedAt = System.currentTimeMillis() * 1000L - mediaTime;
		return mediaTime;
	}

	public synchronized long getMediaTime()
	{
		if (state == STARTED)
		{
			return (System.currentTimeMillis() * 1000L - startedAt) % Math.max(1, duration);
		}
		return mediaTime;
	}

	public int getState()
	{
		return state;
	}

	public long getDuration()
	{
		return duration;
	}

	public String getContentType()
	{
		return "audio/amr";
	}

	/** count times in all, or -1 for ever. */
	public void setLoopCount(int count)
	{
		if (count == 0)
		{
			throw new IllegalArgumentException("loop count 0");
		}
		// This stub accepts a new count even while STARTED, where a MIDP Player throws
		// IllegalStateException.
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener listener)
	{
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener)
	{
		listeners.removeElement(listener);
	}

	private void notify(String event, Object data)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			((PlayerListener)listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	private void checkOpen()
	{
		if (state == CLOSED)
		{
			throw new IllegalStateException("closed");
		}
	}

	public Control[] getControls()
	{
		// This stub returns the control even when UNREALIZED, where a MIDP Player throws
		// IllegalStateException.
		return new Control[] { this };
	}

	public Control getControl(String type)
	{
		return type.equals("VolumeControl") || type.equals("javax.microedition.media.control.VolumeControl") ? this : null;
	}

	public void setMute(boolean mute)
	{
		muted = mute;
	}

	public boolean isMuted()
	{
		return muted;
	}

	public int setLevel(int value)
	{
		// This stub sends no VOLUME_CHANGED event, unlike a MIDP VolumeControl, which delivers one
		// to the player's listeners.
		level = Math.max(0, Math.min(value, 100));
		return level;
	}

	public int getLevel()
	{
		return level;
	}
}
