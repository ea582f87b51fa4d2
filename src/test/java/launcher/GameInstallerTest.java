/*
 * Builds the game command from inline version and loader JSON and checks the whole argument list,
 * once while joining a server and once without. The version holds one library and one JVM argument
 * limited to the other OS, a demo-only argument and a quick-play pair; the loader adds a library,
 * a JVM argument and a game argument.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The game's command: OS and QuickPlay rules, and the loader merged over the version. */
class GameInstallerTest {
    @Test
    void commandFollowsRulesAndMergesLoader() {
        // Picks an OS name the test host is not, so rules naming it must be excluded.
        String otherOs = System.getProperty("os.name").toLowerCase().contains("win") ? "linux" : "windows";
        Map<String, Object> version = Json.obj(Json.parse("""
                {"id":"1.21.1","mainClass":"vanilla.Main","libraries":[
                  {"downloads":{"artifact":{"path":"vanilla.jar"}}},
                  {"downloads":{"artifact":{"path":"other-os.jar"}},"rules":[{"action":"allow","os":{"name":"%s"}}]}],
                 "arguments":{"jvm":[{"rules":[{"action":"allow","os":{"name":"%s"}}],"value":"-XotherOs"},"-cp","${classpath}"],
                  "game":["--username","${auth_player_name}",
                   {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"},
                   {"rules":[{"action":"allow","features":{"is_quick_play_multiplayer":true}}],
                    "value":["--quickPlayMultiplayer","${quickPlayMultiplayer}"]}]}}
                """.formatted(otherOs, otherOs)));
        Map<String, Object> loader = Json.obj(Json.parse("""
                {"id":"neoforge-1","mainClass":"loader.Main","libraries":[{"downloads":{"artifact":{"path":"loader.jar"}}}],
                 "arguments":{"jvm":["-Dversion=${version_name}"],"game":["--fml"]}}
                """));
        // Made absolute so the expected paths match the ones GameInstaller normalises on any host.
        Path root = Path.of("/games").toAbsolutePath();
        GameInstaller installer = new GameInstaller(root);
        // Loader library first, then the version library without other-os.jar, then the client
        // jar.
        String classpath = String.join(File.pathSeparator, root.resolve("libraries/loader.jar").toString(),
                root.resolve("libraries/vanilla.jar").toString(), root.resolve("versions/1.21.1/1.21.1.jar").toString());

        // Version JVM arguments come before the loader's, then the loader's main class; --demo is
        // dropped because its feature is never true.
        assertEquals(List.of("java", "-Xmx2048M", "-cp", classpath, "-Dversion=neoforge-1", "loader.Main",
                        "--username", "Nick", "--quickPlayMultiplayer", "play.example.org", "--fml"),
                installer.buildCommand(version, loader, Path.of("java"), "Nick", 2048, "play.example.org", "uuid"));
        // Without a server the quick-play pair disappears while everything else stays the same.
        assertEquals(List.of("java", "-Xmx2048M", "-cp", classpath, "-Dversion=neoforge-1", "loader.Main",
                        "--username", "Nick", "--fml"),
                installer.buildCommand(version, loader, Path.of("java"), "Nick", 2048, null, "uuid"));
    }
}
