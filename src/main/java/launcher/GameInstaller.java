/*
 * Installs the base game and a mod loader into one root in the usual versions/, libraries/ and
 * assets/ layout, and builds the process command that starts the game. installVanilla reads the
 * version JSON, which the global manifest locates only on first install, and downloads the client
 * jar, the rule-filtered libraries, the asset index and every asset object as one batch. The
 * NeoForge and Forge methods run the loader's own installer with the chosen Java only when the
 * loader's version JSON is absent. buildCommand then merges the loader JSON over the version JSON,
 * and it resolves files from the same root as the installs.
 */
package launcher;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Установка Minecraft и загрузчика в раскладке обычного лаунчера и команда запуска игры. */
final class GameInstaller {
    private static final String VERSION_MANIFEST =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String QUICK_PLAY = "is_quick_play_multiplayer";
    /**
     * Captures the name inside ${...}; for "${auth_player_name}" group 1 is auth_player_name.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    /**
     * Windows is checked first; any OS name containing neither "win" nor "mac" is treated as
     * linux, and this value is compared with the os.name field of rules.
     */
    private static final String OS = OS_NAME.contains("win") ? "windows" : OS_NAME.contains("mac") ? "osx" : "linux";

    private final Path root;

    GameInstaller(Path installRoot) {
        // Normalising here lets every resolved path, and the root passed to installers, be
        // absolute.
        root = installRoot.toAbsolutePath().normalize();
    }

    /** Папка игры: installRoot/game. */
    Path gameDir() {
        return root.resolve("game");
    }

    /** Ставит версию Minecraft: её JSON, клиент, библиотеки и ресурсы. */
    Map<String, Object> installVanilla(String mc, Progress progress) throws IOException {
        progress.status("Установка Minecraft " + mc + "…");
        // An existing version JSON is taken as already installed, so the global manifest is
        // fetched only when it is missing.
        Path json = versionJson(mc);
        if (!Files.isRegularFile(json)) {
            Map<String, Object> entry = null;
            for (Object item : Json.arr(Json.obj(Json.parse(Http.getString(VERSION_MANIFEST))).get("versions"))) {
                // The loop keeps the last entry whose id matches.
                if (mc.equals(Json.obj(item).get("id"))) entry = Json.obj(item);
            }
            if (entry == null) throw new IOException("Версия Minecraft " + mc + " не найдена.");
            Http.downloadAll(List.of(task(entry, json)), progress);
        }
        Map<String, Object> version = read(json);
        List<Http.Task> tasks = new ArrayList<>();
        tasks.add(task(Json.obj(Json.obj(version.get("downloads")).get("client")), clientJar(mc)));
        for (Object item : Json.arr(version.get("libraries"))) {
            // Null means the library has no downloads section or its rules exclude this OS, so it
            // is not downloaded.
            Map<String, Object> artifact = artifact(Json.obj(item));
            if (artifact != null) tasks.add(task(artifact, library(artifact)));
        }
        Map<String, Object> assetIndex = Json.obj(version.get("assetIndex"));
        Path index = root.resolve("assets/indexes/" + Json.str(assetIndex.get("id")) + ".json");
        // The index is downloaded on its own first, because its contents list the objects to fetch
        // next.
        Http.downloadAll(List.of(task(assetIndex, index)), progress);
        for (Object item : Json.obj(read(index).get("objects")).values()) {
            String hash = Json.str(Json.obj(item).get("hash"));
            // Objects live under their hash's first two characters, e.g. hash "3f2a..." goes to
            // "3f/3f2a...".
            String path = hash.substring(0, 2) + "/" + hash;
            tasks.add(new Http.Task("https://resources.download.minecraft.net/" + path,
                    root.resolve("assets/objects/" + path), hash, Json.num(Json.obj(item).get("size"))));
        }
        // Client, libraries and assets go in one batch so a single progress total covers them.
        Http.downloadAll(tasks, progress);
        return version;
    }

    /** Java, на которой работает лаунчер, если её версия подходит игре. */
    Path javaExecutable(Map<String, Object> version, Progress progress) throws IOException {
        progress.status("Проверка Java…");
        long needed = Json.num(Json.obj(version.get("javaVersion")).get("majorVersion"));
        // E.g. majorVersion 21 on a runtime whose feature release is 17 fails here; no other Java
        // is searched for.
        if (Runtime.version().feature() < needed) {
            throw new IOException("Для игры нужна Java " + needed + " или новее.");
        }
        return Path.of(System.getProperty("java.home"), "bin", "java");
    }

    /** Ставит NeoForge через его установщик; уже установленный не скачивается. */
    Map<String, Object> installNeoForge(String v, Path java, Progress progress) throws IOException {
        String id = "neoforge-" + v;
        // The version JSON that the installer writes is the marker of a finished install, so a
        // failed run is retried next time.
        if (!Files.isRegularFile(versionJson(id))) {
            progress.status("Установка NeoForge " + v + "…");
            Path installer = root.resolve("installers/" + id + "-installer.jar");
            Http.downloadAll(List.of(NeoForgeDownloads.installer(v, installer)), progress);
            NeoForgeDownloads.prefetch(installer, root, progress);
            runInstaller(installer, "--install-client", java, progress);
        }
        return read(versionJson(id));
    }

    /** Ставит Forge через его установщик; уже установленный не скачивается. */
    Map<String, Object> installForge(String mc, String forge, Path java, Progress progress) throws IOException {
        String id = mc + "-forge-" + forge;
        if (!Files.isRegularFile(versionJson(id))) {
            progress.status("Установка Forge " + forge + "…");
            String url = "https://maven.minecraftforge.net/net/minecraftforge/forge/" + mc + "-" + forge
                    + "/forge-" + mc + "-" + forge + "-installer.jar";
            Path installer = root.resolve("installers/forge-" + mc + "-" + forge + "-installer.jar");
            // The .sha1 file may hold the hash followed by other text, so only its first
            // whitespace-separated token is kept.
            String sha1 = Http.getString(url + ".sha1").strip().split("\\s+", 2)[0];
            Http.downloadAll(List.of(new Http.Task(url, installer, sha1, 0)), progress);
            runInstaller(installer, "--installClient", java, progress);
        }
        return read(versionJson(id));
    }

    /** Запускает установщик загрузчика; его вывод — в installer.log. */
    private void runInstaller(Path installer, String option, Path java, Progress progress) throws IOException {
        progress.status("Запуск установщика загрузчика…");
        Path profiles = root.resolve("launcher_profiles.json");
        // The installers refuse a folder without the vanilla launcher's profile file.
        if (!Files.exists(profiles)) Files.writeString(profiles, "{\"profiles\":{}}");
        Path log = root.resolve("installer.log");
        // The installer runs on the same Java as the game, with its working folder and target both
        // set to root; stderr is merged into stdout and the log file is rewritten on each run.
        Process process = new ProcessBuilder(java.toString(), "-jar", installer.toString(), option, root.toString())
                .directory(root.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        try {
            if (process.waitFor() != 0) {
                throw new IOException("Установщик загрузчика завершился с ошибкой. Подробности: " + log);
            }
        } catch (InterruptedException e) {
            // The child is stopped and the interrupt flag restored, and the exception is an
            // IOException so callers handle it like any other install failure.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Установка прервана");
        }
    }

    /** Команда запуска: аргументы версии, затем загрузчика; главный класс — загрузчика. */
    List<String> buildCommand(Map<String, Object> version, Map<String, Object> loader, Path java,
                              String nick, int ramMb, String quickPlayServer, String uuid) {
        String mc = Json.str(version.get("id"));
        List<String> classpath = new ArrayList<>();
        // Loader libraries come before the version's, so the JVM finds loader classes first when
        // both ship the same class; the client jar is appended last.
        for (Map<String, Object> json : List.of(loader, version)) {
            for (Object item : Json.arr(json.get("libraries"))) {
                Map<String, Object> artifact = artifact(Json.obj(item));
                if (artifact != null) classpath.add(library(artifact).toString());
            }
        }
        classpath.add(clientJar(mc).toString());
        Map<String, String> values = new HashMap<>();
        values.put("auth_player_name", nick);
        values.put("auth_uuid", uuid);
        values.put("game_directory", gameDir().toString());
        values.put("assets_root", root.resolve("assets").toString());
        values.put("assets_index_name", Json.str(version.get("assets")));
        // The loader's id names the running version, e.g. "neoforge-1"; the game's id is used only
        // when the loader has none.
        values.put("version_name", Objects.requireNonNullElse(Json.str(loader.get("id")), mc));
        values.put("classpath", String.join(File.pathSeparator, classpath));
        values.put("library_directory", root.resolve("libraries").toString());
        values.put("classpath_separator", File.pathSeparator);
        values.put("natives_directory", root.resolve("versions/" + mc + "/natives").toString());
        values.put("launcher_name", Config.get("name"));
        values.put("launcher_version", Config.get("launcherVersion"));
        // Null when not joining a server; the argument that uses it is dropped by its quick-play
        // rule, and an unresolved placeholder would stay as literal text.
        values.put("quickPlayMultiplayer", quickPlayServer);

        // The heap limit precedes all JSON arguments, e.g. ramMb 4096 gives "-Xmx4096M".
        List<String> command = new ArrayList<>(List.of(java.toString(), "-Xmx" + ramMb + "M"));
        addArguments(command, "jvm", values, quickPlayServer != null, version, loader);
        // The loader's main class wins, since it starts the game itself.
        command.add(Objects.requireNonNullElse(Json.str(loader.get("mainClass")), Json.str(version.get("mainClass"))));
        addArguments(command, "game", values, quickPlayServer != null, version, loader);
        return command;
    }

    /** Офлайн-UUID игрока по нику. */
    static String offlineUuid(String nick) {
        // Uses a name-based UUID of "OfflinePlayer:" plus the nick, so the same nick always gives
        // the same id, and nicks that differ only in case give different ids.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The order of jsons is the order their arguments are appended, so version arguments precede
     * loader arguments of the same kind.
     */
    @SafeVarargs
    private static void addArguments(List<String> command, String kind, Map<String, String> values,
                                     boolean quickPlay, Map<String, Object>... jsons) {
        for (Map<String, Object> json : jsons) {
            Map<String, Object> arguments = Json.obj(json.get("arguments"));
            // A JSON with no arguments object adds nothing for either kind.
            for (Object item : arguments == null ? List.of() : Json.arr(arguments.get(kind))) {
                Object value = item;
                if (item instanceof Map) {
                    if (!allowed(Json.obj(item).get("rules"), quickPlay)) continue;
                    value = Json.obj(item).get("value");
                }
                // A value may be a single string or a list of strings; each string becomes its own
                // argument.
                for (Object argument : value instanceof List ? Json.arr(value) : List.of(value)) {
                    Matcher matcher = PLACEHOLDER.matcher(Json.str(argument));
                    // quoteReplacement keeps "$" and "\" in values, such as Windows paths,
                    // literal; a placeholder with no value is left as written.
                    command.add(matcher.replaceAll(match -> Matcher.quoteReplacement(
                            Objects.requireNonNullElse(values.get(match.group(1)), match.group()))));
                }
            }
        }
    }

    /** Правила: без правил — разрешено; иначе решает последнее подходящее по ОС и признакам. */
    private static boolean allowed(Object rules, boolean quickPlay) {
        if (rules == null) return true;
        // With rules present, nothing is allowed unless some rule matches.
        boolean allowed = false;
        for (Object item : Json.arr(rules)) {
            Map<String, Object> rule = Json.obj(item);
            Map<String, Object> os = Json.obj(rule.get("os"));
            Map<String, Object> features = Json.obj(rule.get("features"));
            boolean matches = (os == null || os.get("name") == null || OS.equals(os.get("name")))
                    && (features == null || features.entrySet().stream().allMatch(feature ->
                    feature.getValue().equals(feature.getKey().equals(QUICK_PLAY) && quickPlay)));
            // Later matches override earlier ones: with [allow, disallow for osx], osx gets false
            // and other systems true.
            if (matches) allowed = "allow".equals(rule.get("action"));
        }
        return allowed;
    }

    /** Файл библиотеки, если она нужна на этой ОС; иначе null. */
    private static Map<String, Object> artifact(Map<String, Object> library) {
        Map<String, Object> downloads = Json.obj(library.get("downloads"));
        // Library rules are checked with quick play off, so libraries never depend on that
        // feature.
        return downloads == null || !allowed(library.get("rules"), false) ? null : Json.obj(downloads.get("artifact"));
    }

    private Path library(Map<String, Object> artifact) {
        return root.resolve("libraries").resolve(Json.str(artifact.get("path")));
    }

    private Path versionJson(String id) {
        return root.resolve("versions/" + id + "/" + id + ".json");
    }

    private Path clientJar(String mc) {
        return root.resolve("versions/" + mc + "/" + mc + ".jar");
    }

    private static Http.Task task(Map<String, Object> download, Path target) {
        return new Http.Task(Json.str(download.get("url")), target, Json.str(download.get("sha1")),
                Json.num(download.get("size")));
    }

    private static Map<String, Object> read(Path json) throws IOException {
        // A file holding JSON null gives null rather than an exception.
        return Json.obj(Json.parse(Files.readString(json)));
    }
}
