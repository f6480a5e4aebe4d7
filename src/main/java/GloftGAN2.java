import javax.microedition.midlet.MIDlet;

public final class GloftGAN2 extends MIDlet {

    static GloftGAN2 instance;
    static GameCanvas game;

    /**
     * The constructor publishes this instance and creates the GameCanvas before startApp can run, so
     * both statics are set first.
     */
    public GloftGAN2() {
        instance = this;
        game = new GameCanvas();
    }

    public final void startApp() {
        game.refresh();
    }

    public final void pauseApp() {
        GameCanvas.requestPause();
    }

    /**
     * GameCanvas shuts down before notifyDestroyed tells the platform the MIDlet is gone.
     */
    public final void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
        notifyDestroyed();
    }
}
