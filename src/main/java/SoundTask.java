final class SoundTask implements Runnable {

    /**
     * Plays sound 4 when this task runs, on a thread of its own.
     */
    public final void run() {
        GameCanvas.playSound(4);
    }
}
