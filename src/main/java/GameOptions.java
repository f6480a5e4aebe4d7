/**
 * Holds settings as static fields with their starting values; the constructor does nothing, so
 * every setting is read and changed through the class itself.
 */
final class GameOptions {

    static boolean soundEnabled = true;
    static int volumeLevel = 4;
    static int difficulty = 1;
    static boolean vibrationEnabled = true;
    static boolean musicEnabled = true;
    static boolean debugMode = false;
    static boolean showHints = true;
    static int speedLevel = 1;
    static boolean fullscreen = true;
    static boolean autoSave = true;
    static boolean cheatsEnabled = false;
    static boolean networkEnabled = false;
    static boolean tutorialDone = false;
    static boolean logEnabled = false;
    static boolean hudVisible = true;

    GameOptions() {
    }
}
