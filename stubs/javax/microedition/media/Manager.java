package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;

/**
 * Stand-in for MicroEmulator's Manager, which has no player for audio/amr, the phone's AMR
 * decoder. It takes the emulator's place on the classpath (same package and name): MIDI goes to
 * the emulator's own player, through MidiPlayer so that a tune can play again after its end, AMR
 * to the silent AmrPlayer. createPlayer, the one member the game calls, is here.
 */
public final class Manager
{
	/**
	 * A player for the stream of the given content type, or null for a type no player here reads.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		Player player;
		if (type.equals("audio/midi"))
		{
			MidiAudioPlayer midi = new MidiPlayer();
			midi.open(stream, type);
			player = midi;
		}
		else if (type.equals("audio/amr"))
		{
			player = new AmrPlayer(stream);
		}
		else
		{
			return null;
		}
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
