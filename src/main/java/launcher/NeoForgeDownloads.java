/*
 * Builds and checks download tasks for the NeoForge installer and the libraries it lists. URIs
 * must use https on the default port, with no user info, query or fragment. Their path must lie
 * under the repository's /releases/ path or the relay path, and no segment may be empty, "." or
 * "..". installer returns a task for the installer jar, and libraries reads two JSON files from
 * that jar to produce deduplicated tasks under the libraries folder. prefetch compares those tasks
 * with files on disk and downloads only what fails the check.
 */
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Проверенный whitelist зависимостей установщика NeoForge. */
final class NeoForgeDownloads {
    private static final String SOURCE_HOST = "maven.neoforged.net";
    private static final String SOURCE_PATH = "/releases/";
    /**
     * Read once when the class loads. relay appends the upstream remainder to this string
     * directly, without adding a separator.
     */
    private static final String RELAY =
            Config.get("neoforgeRelay");
    private static final String KNOWN_VERSION = "21.1.264";
    private static final String KNOWN_SHA1 = "f801601bafa7f5957295353930e2cb61dcfddc6c";
    private static final long KNOWN_SIZE = 6_992_411L;

    private NeoForgeDownloads() {}

    static boolean isOrigin(URI uri) {
        // The host is compared case-insensitively, while the path must begin with the exact
        // "/releases/" prefix.
        return secure(uri) && SOURCE_HOST.equalsIgnoreCase(uri.getHost())
                && safeRelativePath(uri.getRawPath(), SOURCE_PATH);
    }

    static boolean isRelay(URI uri) {
        URI relay = URI.create(RELAY);
        return secure(uri) && relay.getHost().equalsIgnoreCase(uri.getHost())
                && safeRelativePath(uri.getRawPath(), relay.getRawPath());
    }

    static URI relay(URI upstream) {
        return isOrigin(upstream)
                ? URI.create(RELAY + upstream.getRawPath().substring(SOURCE_PATH.length()))
                : null;
    }

    private static boolean secure(URI uri) {
        // A port of -1 means none was given, so both the implicit and the explicit 443 pass.
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawUserInfo() == null && uri.getRawQuery() == null
                && uri.getRawFragment() == null;
    }

    private static boolean safeRelativePath(String path, String base) {
        // The path must be strictly longer than base, use only the listed characters and contain
        // no "//".
        if (path == null || !path.startsWith(base) || path.length() == base.length()
                || !path.matches("[A-Za-z0-9_./+~\\-]+") || path.contains("//")) {
            return false;
        }
        // The -1 limit keeps trailing empty parts. So "/releases/net/" splits into "net" and ""
        // and is rejected, as is any ".." segment.
        for (String part : path.substring(base.length()).split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /** Для известных версий хеш и размер закреплены, иначе SHA-1 берётся из репозитория. */
    static Http.Task installer(String version, Path destination) throws IOException {
        // Needs two to four numeric parts and an optional suffix. "21.1.264" passes and "21"
        // fails. The allowed characters keep '/' out of the URL built below.
        if (version == null || !version.matches("[0-9]+(?:\\.[0-9]+){1,3}(?:[-A-Za-z0-9._]+)?")) {
            throw new IOException("Неверная версия NeoForge.");
        }
        String url = "https://" + SOURCE_HOST
                + SOURCE_PATH + "net/neoforged/neoforge/" + version + "/neoforge-" + version
                + "-installer.jar";
        // For these two versions a fixed hash and size are used and no checksum is fetched.
        if (KNOWN_VERSION.equals(version)) {
            return new Http.Task(url, destination, KNOWN_SHA1, KNOWN_SIZE);
        }
        if ("21.1.265".equals(version)) {
            return new Http.Task(url, destination,
                    "25ce1d35d619ccfd3080076fa5758c18e11a9778", 6_992_412L);
        }
        String remote = Http.getString(url + ".sha1").strip();
        // Only the first whitespace-separated token of the .sha1 file is kept, so "hash filename"
        // yields just the hash. The task gets size 0 because no size is known here.
        String sha1 = remote.split("\\s+", 2)[0];
        if (!sha1.matches("[0-9a-fA-F]{40}")) {
            throw new IOException("Не удалось проверить контрольную сумму установщика NeoForge.");
        }
        return new Http.Task(url, destination, sha1, 0);
    }

    /** Библиотеки читаются из install_profile.json и version.json установщика. */
    static List<Http.Task> libraries(Path installer, Path installRoot) throws IOException {
        // base is made absolute and normalized so the startsWith check below compares paths of the
        // same form.
        Path base = installRoot.resolve("libraries").toAbsolutePath().normalize();
        // Keyed by relative path in first-seen order, so a library listed in both JSON files
        // yields one task.
        Map<String, Http.Task> unique = new LinkedHashMap<>();
        try (ZipFile file = new ZipFile(installer.toFile())) {
            for (String name : List.of("install_profile.json", "version.json")) {
                ZipEntry entry = file.getEntry(name);
                if (entry == null) {
                    // Both files must be present, even though either one alone could supply
                    // libraries.
                    throw new IOException("В установщике NeoForge отсутствует " + name);
                }
                Map<String, Object> root;
                try (InputStream input = file.getInputStream(entry)) {
                    root = Json.obj(Json.parse(
                            new String(input.readAllBytes(), StandardCharsets.UTF_8)));
                }
                for (Object item : Json.arr(root.get("libraries"))) {
                    Map<String, Object> downloads = Json.obj(Json.obj(item).get("downloads"));
                    Map<String, Object> artifact = downloads == null
                            ? null : Json.obj(downloads.get("artifact"));
                    // Entries without an artifact, or with an empty url, are skipped rather than
                    // rejected.
                    if (artifact == null) {
                        continue;
                    }
                    String path = Json.str(artifact.get("path"));
                    String url = Json.str(artifact.get("url"));
                    String sha1 = Json.str(artifact.get("sha1"));
                    long size = Json.num(artifact.get("size"));
                    if (url == null || url.isEmpty()) {
                        continue;
                    }
                    URI remote = URI.create(url);
                    // One bad entry fails the whole call. It fails for an absolute path, a
                    // backslash or colon, unsafe segments, a non-hex or wrong-length SHA-1, a size
                    // of 0 or less, or a host other than the repository or
                    // libraries.minecraft.net.
                    if (path == null || path.startsWith("/") || path.contains("\\")
                            || path.contains(":") || !safeRelativePath("/" + path, "/")
                            || sha1 == null || !sha1.matches("[0-9a-fA-F]{40}")
                            || size <= 0 || !secure(remote)
                            || !(isOrigin(remote)
                            || "libraries.minecraft.net".equalsIgnoreCase(remote.getHost()))) {
                        throw new IOException("Неверные сведения о библиотеке "
                                + "в установщике NeoForge.");
                    }
                    Path target = base.resolve(path).normalize();
                    // A second containment check on the resolved, normalized path.
                    if (!target.startsWith(base)) {
                        throw new IOException("Неверный путь библиотеки NeoForge.");
                    }
                    Http.Task task = new Http.Task(url, target, sha1, size);
                    Http.Task previous = unique.putIfAbsent(path, task);
                    // Identical duplicates are dropped, while the same path with a different url,
                    // hash or size is an error.
                    if (previous != null && !previous.equals(task)) {
                        throw new IOException(
                                "Противоречивые сведения о библиотеке NeoForge: " + path);
                    }
                }
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            // Failures of these two kinds while reading the JSON are reported as a single
            // IOException.
            throw new IOException("Повреждены сведения о библиотеках установщика NeoForge.", e);
        }
        // Reached when neither file lists a library with a downloadable artifact.
        if (unique.isEmpty()) {
            throw new IOException("В установщике NeoForge не найден список библиотек.");
        }
        return List.copyOf(unique.values());
    }

    /** Скачивает только отсутствующие или не прошедшие проверку библиотеки. */
    static void prefetch(Path installer, Path installRoot, Progress progress) throws IOException {
        progress.status("Загрузка библиотек NeoForge…");
        List<Http.Task> wanted = libraries(installer, installRoot);
        List<Http.Task> missing = new ArrayList<>();
        for (Http.Task task : wanted) {
            // Short-circuiting means the size and hash are read only for an existing regular file,
            // and only when the size matches.
            boolean valid = Files.isRegularFile(task.target())
                    && Files.size(task.target()) == task.size()
                    && task.sha1().equalsIgnoreCase(Http.sha1(task.target()));
            if (!valid) {
                // Files that fail the check are queued again with size 0, carrying only the url,
                // target and hash.
                missing.add(new Http.Task(task.url(), task.target(), task.sha1(), 0));
            }
        }
        try {
            Http.downloadAll(missing, progress);
        } catch (Http.DownloadException e) {
            // The download error is re-thrown with this stage message attached.
            throw e.atStage("Не удалось загрузить библиотеки NeoForge");
        }
    }
}
