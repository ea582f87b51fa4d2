/*
 * Calls Main.run with --dir under a temp home and a pack URL nobody answers, checking the refusal
 * text for a relative path, a plain file, a non-empty foreign folder and the temp folder itself.
 * It also checks that an accepted folder is saved to Settings although the start then fails, and
 * that InstallLocation.validate accepts a folder that already holds an installed build.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Choosing the install folder: InstallLocation's rules reach the user, and the choice is kept. */
class MainTest {
    @Test
    void chosenFolderIsCheckedAndKept(@TempDir Path dir) throws Exception {
        // Saved so the finally block can restore it whatever the assertions do.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        // Nothing listens on port 1, so any pack download fails at once.
        System.setProperty("launcher.packUrl", "http://127.0.0.1:1/pack/manifest.json");
        try {
            // A relative path is refused before anything is saved.
            assertEquals("Выберите папку с полным путём.", message("--dir", "games"));
            Path chosen = dir.resolve("games");
            // Nothing is installed and the update server is down, so the start stops after keeping the folder.
            assertThrows(IOException.class, () -> Main.run(new String[] {"--dir", chosen.toString()}));
            // The choice is saved before the failing download, so Settings.load returns it after
            // the exception.
            assertEquals(chosen, Settings.load().installRoot());

            Files.writeString(dir.resolve("file"), "x");
            assertEquals("Нужна обычная папка для установки сборки.", message("--dir", dir.resolve("file").toString()));
            Files.createDirectories(dir.resolve("foreign/photos"));
            assertEquals("Выберите пустую папку или папку уже установленной emosaya.",
                    message("--dir", dir.resolve("foreign").toString()));
            // The temp folder, which holds home, games, file and foreign, gets its own message
            // asking for a separate subfolder.
            assertEquals("Выберите отдельную папку для сборки, например emosaya.", message("--dir", dir.toString()));

            Path installed = dir.resolve("installed");
            Files.createDirectories(installed.resolve("game/mods"));
            Files.writeString(installed.resolve("game/.launcher-pack-state.json"), "[]");
            Files.writeString(installed.resolve("game/mods/emosayaa-auth-1.0.0.jar"), "mod");
            // A folder with a pack state file and the auth mod is returned unchanged; the other
            // arguments are the current choice and the home folder.
            assertEquals(installed, InstallLocation.validate(installed, chosen, Settings.home()));
        } finally {
            System.setProperty("user.home", home);
            System.clearProperty("launcher.packUrl");
        }
    }

    private static String message(String... args) {
        // Main.run must throw IOException; its message is what the user would see.
        return assertThrows(IOException.class, () -> Main.run(args)).getMessage();
    }
}
