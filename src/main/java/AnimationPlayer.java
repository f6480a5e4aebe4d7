/*
 * Tracks playback within a sprite's animation sequences. Each advance call raises a tick counter
 * and, when it reaches the current frame's duration, moves to the next frame, wrapping to frame
 * zero. Draw renders the current state at posX, posY. Changing the sprite or the sequence resets
 * frame and tick.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {

    int posX;

    int posY;

    public Sprite sprite;

    int frame;

    int sequence;

    int tick;

    int[] slots = new int[4];

    AnimationPlayer() {
    }

    AnimationPlayer(Sprite sprite, int x, int y) {
        this.posX = x;
        this.posY = y;
        this.sprite = sprite;
    }

    final void setSprite(Sprite sprite) {
        sequence = frame = tick = 0;
        this.sprite = sprite;
    }

    /**
     * Reselecting the current sequence keeps frame and tick, so this can be called every update
     * without restarting playback.
     */
    final void setSequence(int newSequence) {
        if (newSequence != sequence) {
            sequence = newSequence;
            frame = 0;
            tick = 0;
        }
    }

    final boolean isFinished() {
        if (frame != sprite.getSequenceLength(sequence) - 1)
            return false;
        int duration = sprite.getFrameDuration(sequence, frame);
        // A zero duration means the last frame is held, so it counts as finished at once;
        // otherwise it finishes on the final tick, e.g. a duration of 3 finishes at tick 2.
        return duration == 0 || tick >= duration - 1;
    }

    final void draw(Graphics g) {
        if (sprite == null)
            return;
        // A negative tick selects decoded-frame drawing, and a negative sequence too selects
        // drawing the frame group with frame as index.
        if (tick >= 0)
            sprite.drawFrame(g, sequence, frame, posX, posY, 0, 0, 0);
        else if (sequence >= 0)
            sprite.drawDecodedFrame(g, sequence, posX, posY, 0);
        else if (frame >= 0)
            sprite.drawGroup(g, frame, posX, posY, 0, 0, 0);
    }

    final void advance() {
        if (sprite == null || GameCanvas.frameSuspended || tick < 0)
            return;
        int duration = sprite.getFrameDuration(sequence, frame);
        // A zero-duration frame never advances, so playback stays on it.
        if (duration == 0)
            return;
        tick++;
        if (duration <= tick) {
            tick = 0;
            frame++;
            // wrap around to the first frame at the end of the sequence
            if (frame >= sprite.getSequenceLength(sequence))
                frame = 0;
        }
    }
}
