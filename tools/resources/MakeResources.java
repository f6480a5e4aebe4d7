import java.io.File;

/**
 * Writes the game's archives into the directory args[0] (src/main/resources): the ones read up to
 * and in the main menu (MenuResources), then the ones of the level (LevelResources), then the
 * archives both parts fill (strings and sounds, MenuResources.finish).
 */
public final class MakeResources {

    public static void main(String[] args) throws Exception {
        String dir = args[0];
        new File(dir).mkdirs();
        MenuResources.make(dir);
        LevelResources.make(dir);
        MenuResources.finish(dir);
    }
}
