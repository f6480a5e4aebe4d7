final class ActionRunnerA implements Runnable {

    /**
     * Switches the game to mode 4 when this task runs.
     */
    public final void run() {
        GameCanvas.playSound(4);
    }
}
