import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. It also serves the descriptor's properties to GameCanvas.
 */
public final class GuitarHero extends MIDlet {

    // GameCanvas reads the descriptor's properties through this; set before the canvas is made.
    static GuitarHero appProperties;
    private GameApp game = null;

    // A missing key gives "", since the callers call equals and length on the result.
    final String get(String key) {
        String value = getAppProperty(key);
        return value == null ? "" : value;
    }

    public void startApp() {
        // startApp is called again after pauseApp: the game is made only once.
        if (game == null) {
            appProperties = this;
            game = new GameApp(this);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Only raises GameCanvas's flag; nothing is released here.
        GameCanvas.exitRequested = true;
    }
}
