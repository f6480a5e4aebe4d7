package javax.microedition.media;

import javax.sound.midi.MetaMessage;

/**
 * MicroEmulator's MIDI player, which closes itself at the end of the media, so that it can never
 * be started again. Here it stops there instead, back at the start of the media, as a Player that
 * has reached its end does, and start() plays it again.
 */
final class MidiPlayer extends MidiAudioPlayer
{
	private boolean atEnd;

	public void meta(MetaMessage message)
	{
		// 47 is the end of the track, where the emulator's player closes itself.
		atEnd = message.getType() == 47;
		super.meta(message);
		atEnd = false;
	}

	public void close()
	{
		if (!atEnd)
		{
			super.close();
			return;
		}
		try
		{
			stop();
			setMediaTime(0);
		}
		catch (MediaException ex)
		{
		}
	}
}
