/*
 * Runs PackSync.sync on a game folder that already holds a state file from an earlier sync. Files
 * named in the old state but not in the new manifest are deleted, listed files stay, and the state
 * is rewritten to the new list. A manifest containing a path that climbs out of the folder is
 * refused with a message naming that path.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pack files: those dropped from the pack are deleted, and no path leaves the game folder. */
class PackSyncTest {
    // Nothing listens here: a sync that tried to download would fail with a download error.
    private static final URI BASE = URI.create("http://127.0.0.1:1/pack/manifest.json");

    @Test
    void staleFileIsDeletedAndEscapingPathRefused(@TempDir Path game) throws IOException {
        Files.createDirectories(game.resolve("mods"));
        Files.writeString(game.resolve("mods/old.jar"), "old");
        Files.writeString(game.resolve("mods/keep.jar"), "keep");
        // The state lists both files, marking them as pack files that may be removed when dropped.
        Files.writeString(game.resolve(".launcher-pack-state.json"), "[\"mods/old.jar\",\"mods/keep.jar\"]");

        PackSync.sync(Json.obj(Json.parse("{\"files\":[{\"path\":\"mods/keep.jar\",\"size\":4}]}")),
                BASE, game, LaunchFlowTest.QUIET);
        assertFalse(Files.exists(game.resolve("mods/old.jar")));
        assertTrue(Files.exists(game.resolve("mods/keep.jar")));
        assertEquals("[\"mods/keep.jar\"]", Files.readString(game.resolve(".launcher-pack-state.json")));

        // mods/new.jar would need a download, yet the refusal is about the escaping path, so paths
        // are checked before any file is fetched.
        IOException refused = assertThrows(IOException.class, () -> PackSync.sync(Json.obj(Json.parse(
                "{\"files\":[{\"path\":\"mods/new.jar\",\"size\":1},{\"path\":\"mods/../../evil.jar\",\"size\":1}]}")),
                BASE, game, LaunchFlowTest.QUIET));
        assertEquals("Неверный путь файла сборки: mods/../../evil.jar", refused.getMessage());
    }
}
