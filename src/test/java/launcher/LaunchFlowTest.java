/*
 * Runs LaunchFlow.prepare and LaunchFlow.start against a local HTTP server that answers pack
 * manifest, mod file and sign-in requests. The install folder already holds a base 1.21.1 version
 * JSON, its client jar, an asset index and two loader version JSONs. Each test assigns the
 * manifest field before preparing, and the server handlers read it on every request. Setup points
 * the launcher.packUrl, launcher.authUrl and user.home properties at that server and the temp
 * folder, and restore undoes this after each test. The Game class packed into the client jar is
 * what start runs, and tests check the line it writes into logs/launcher-output.log.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Launches through LaunchFlow as Main runs them, with the game and its loaders already installed. */
class LaunchFlowTest {
    /**
     * Progress that drops every report; PackSyncTest borrows it as well.
     */
    static final Progress QUIET = new Progress() {
        @Override
        public void status(String status) {}

        @Override
        public void progress(long done, long total) {}
    };
    /**
     * Read once when the class loads, so restore can put the real home back after each test
     * redirects it.
     */
    private static final String HOME = System.getProperty("user.home");

    /** Stands in for the game: prints its arguments and the ticket it was given. */
    public static final class Game {
        public static void main(String[] args) {
            // With no ticket variable set, getenv returns null and the line ends with
            // "ticket=null", which the offline test relies on.
            System.out.println(String.join(" ", args) + " ticket=" + System.getenv("EMOSAYAA_JOIN_TICKET"));
        }
    }

    @TempDir
    Path dir;
    private Path root;
    private HttpServer server;
    /**
     * Body served for every manifest request, read by the handler at request time, so each test
     * sets it before calling prepare.
     */
    private String manifest;
    /**
     * Paths of the auth requests in arrival order; its size after each add numbers the ticket, so
     * the first sign-in gets ticket-1 and the second ticket-2.
     */
    private final List<String> signIns = new ArrayList<>();

    @BeforeEach
    void serversAndInstalledGame() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pack/manifest.json", exchange -> answer(exchange, manifest));
        // Any file under mods/ answers the three bytes "mod", matching size 3 in the first test's
        // manifest.
        server.createContext("/pack/mods/", exchange -> answer(exchange, "mod"));
        server.createContext("/auth/", exchange -> {
            signIns.add(exchange.getRequestURI().getPath());
            Map<String, Object> request = Json.obj(Json.parse(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // The login "taken" gets an error body with status 200; any other login gets a session
            // whose expiresAt is 300 seconds ahead, so start does not refuse it as expired.
            answer(exchange, "taken".equals(request.get("login")) ? "{\"error\":\"Логин занят\"}"
                    : "{\"username\":\"Steve\",\"uuid\":\"uuid-1\",\"ticket\":\"ticket-" + signIns.size()
                    + "\",\"expiresAt\":" + (Instant.now().getEpochSecond() + 300) + "}");
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("launcher.packUrl", url + "/pack/manifest.json");
        System.setProperty("launcher.authUrl", url + "/auth");
        // Anything the launcher resolves against the home folder then lands under the temp folder
        // instead of the real home.
        System.setProperty("user.home", dir.resolve("home").toString());

        root = dir.resolve("install");
        Path client = root.resolve("versions/1.21.1/1.21.1.jar");
        Files.createDirectories(client.getParent());
        // The jar holds Game's class file under its package path, so the loaders' mainClass
        // launcher.LaunchFlowTest$Game loads from the client jar on the classpath.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(client));
             InputStream game = Game.class.getResourceAsStream("LaunchFlowTest$Game.class")) {
            jar.putNextEntry(new JarEntry("launcher/LaunchFlowTest$Game.class"));
            game.transferTo(jar);
        }
        Files.createDirectories(root.resolve("assets/indexes"));
        Files.writeString(root.resolve("assets/indexes/17.json"), "{\"objects\":{}}");
        // The client size is filled in from the jar on disk; --quickPlayMultiplayer is added only
        // under the is_quick_play_multiplayer feature rule, which is how the expected output shows
        // whether quick play was chosen.
        Files.writeString(client.resolveSibling("1.21.1.json"), """
                {"id":"1.21.1","mainClass":"none","javaVersion":{"majorVersion":17},"assets":"17",
                 "assetIndex":{"id":"17","url":"https://piston-meta.mojang.com/17.json","size":14},
                 "downloads":{"client":{"url":"https://piston-data.mojang.com/client.jar","size":%d}},
                 "arguments":{"jvm":["-cp","${classpath}"],"game":["--username","${auth_player_name}",
                   "--uuid","${auth_uuid}",{"rules":[{"action":"allow","features":{"is_quick_play_multiplayer":true}}],
                   "value":["--quickPlayMultiplayer","${quickPlayMultiplayer}"]}]}}
                """.formatted(Files.size(client)));
        // Both loaders use Game as main class and add "--loader <id>", so the printed arguments
        // and the command show which loader prepare picked.
        for (String loader : List.of("neoforge-21.1.264", "1.21.1-forge-52.0.1")) {
            Path json = root.resolve("versions/" + loader + "/" + loader + ".json");
            Files.createDirectories(json.getParent());
            Files.writeString(json, "{\"id\":\"" + loader + "\",\"mainClass\":\"launcher.LaunchFlowTest$Game\","
                    + "\"arguments\":{\"game\":[\"--loader\",\"" + loader + "\"]}}");
        }
    }

    @AfterEach
    void restore() {
        // Stopping the server and clearing the URLs keeps later tests and other test classes from
        // reaching this server or this home.
        server.stop(0);
        System.clearProperty("launcher.packUrl");
        System.clearProperty("launcher.authUrl");
        System.setProperty("user.home", HOME);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Errors are sent as status 200 with an error field in the body, so refusals reach the
        // launcher through the JSON rather than the status code.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Settings settings(String nick) {
        Settings settings = new Settings();
        // A null nick is allowed; the account tests pass null because the server's username
        // replaces it.
        settings.nick = nick;
        settings.installDir = root.toString();
        return settings;
    }

    /** Starts the prepared game, waits for it and gives its log. */
    private static String play(LaunchFlow.Prepared prepared) throws Exception {
        // The game must exit with 0; its output is then read from the game folder's log, where
        // start sends it.
        assertEquals(0, LaunchFlow.start(prepared).waitFor());
        return Files.readString(prepared.gameDir().resolve("logs/launcher-output.log"));
    }

    @Test
    void accountPlaysWithFreshTicketQuickPlayAndSyncedFiles() throws Exception {
        // The server is written in mixed case with the default port 25565, and the manifest
        // carries memory and a single three-byte mod.
        manifest = "{\"server\":\"Play.Example.org:25565\",\"memory\":{\"mb\":3072},"
                + "\"files\":[{\"path\":\"mods/emosayaa-auth-1.0.0.jar\",\"size\":3}]}";
        Settings settings = settings("typed");
        char[] password = "secret".toCharArray();
        LaunchFlow.Prepared prepared = LaunchFlow.prepare(settings, QUIET,
                new AuthClient.Credentials("steve", password, false));

        // prepare sends two logins, and the game below receives ticket-2, so the later sign-in's
        // ticket is the one launched with.
        assertEquals(List.of("/auth/login", "/auth/login"), signIns);
        assertEquals("Steve", settings.nick);
        assertEquals(3072, settings.ramMb());
        // The six password chars are all zero after prepare, so the caller's array is wiped.
        assertArrayEquals(new char[6], password);
        assertEquals("mod", Files.readString(root.resolve("game/mods/emosayaa-auth-1.0.0.jar")));
        assertTrue(PackSync.isInstalled(root.resolve("game")));
        // Quick play gets "play.example.org": lowercased and with port 25565 dropped; neoforge is
        // chosen since the manifest names no forge version.
        assertTrue(play(prepared).contains("--username Steve --uuid uuid-1 --quickPlayMultiplayer play.example.org "
                + "--loader neoforge-21.1.264 ticket=ticket-2"));
    }

    @Test
    void registrationThenConfirmingLoginAndRefusalReachesUser() throws Exception {
        manifest = "{\"server\":\"play.example.org\",\"files\":[]}";
        IOException taken = assertThrows(IOException.class, () -> LaunchFlow.prepare(settings(null), QUIET,
                new AuthClient.Credentials("taken", "x".toCharArray(), true)));
        // The server's error field becomes the exception message unchanged.
        assertEquals("Логин занят", taken.getMessage());
        // Cleared so the next assertion sees only the second prepare's requests.
        signIns.clear();

        LaunchFlow.prepare(settings(null), QUIET, new AuthClient.Credentials("steve", "x".toCharArray(), true));
        // Registration is followed by a login for the same account.
        assertEquals(List.of("/auth/register", "/auth/login"), signIns);
    }

    @Test
    void packWithoutServerPlaysOffline() throws Exception {
        manifest = "{\"files\":[]}";
        LaunchFlow.Prepared prepared = LaunchFlow.prepare(settings("Bob"), QUIET);

        // No server in the manifest means no request reaches /auth and prepare returns no session.
        assertTrue(signIns.isEmpty());
        assertNull(prepared.session());
        String log = play(prepared);
        // The offline uuid comes from GameInstaller.offlineUuid for the nick, and "--loader"
        // follows it directly, so no quick play argument was added.
        assertTrue(log.contains("--username Bob --uuid " + GameInstaller.offlineUuid("Bob") + " --loader"), log);
        assertTrue(log.contains("ticket=null"));
    }

    @Test
    void forgePackUsesForge() throws Exception {
        // A forge key in the manifest selects the version "1.21.1-forge-" plus that value instead
        // of neoforge.
        manifest = "{\"forge\":\"52.0.1\",\"files\":[]}";
        assertTrue(LaunchFlow.prepare(settings("Bob"), QUIET).command().contains("1.21.1-forge-52.0.1"));
    }

    @Test
    void serverDownPlaysInstalledBuildOrRefuses() throws Exception {
        server.stop(0);
        IOException refused = assertThrows(IOException.class, () -> LaunchFlow.prepare(settings("Bob"), QUIET));
        // With the server down and no pack state file, prepare fails with the download refusal.
        assertTrue(refused.getMessage().startsWith("Не удалось скачать сборку с сервера обновлений."));

        Files.createDirectories(root.resolve("game"));
        // An empty pack state list is enough for prepare to go on with the build already on disk
        // when the manifest cannot be fetched.
        Files.writeString(root.resolve("game/.launcher-pack-state.json"), "[]");
        assertTrue(LaunchFlow.prepare(settings("Bob"), QUIET).command().contains("neoforge-21.1.264"));
    }

    @Test
    void startRefusesExpiredTicket() {
        // expiresAt set to the current second already counts as expired for start.
        AuthClient.Session expired = new AuthClient.Session("Steve", "uuid-1", "ticket",
                Instant.now().getEpochSecond(), null, 0);
        IOException error = assertThrows(IOException.class, () -> LaunchFlow.start(
                new LaunchFlow.Prepared(List.of("java"), dir, expired, "play.example.org")));
        assertTrue(error.getMessage().startsWith("Время входа истекло"));
        // The refusal comes before any log file is created.
        assertFalse(Files.exists(dir.resolve("logs/launcher-output.log")));
    }
}
