/*
 * Brings the game folder in line with the pack's manifest and records which files the pack owns.
 * fetchManifest turns any malformed or non-object reply into an IOException. sync downloads each
 * listed file relative to a base URI, then deletes files named in the previous state file but
 * absent from the new list, then rewrites the state. isInstalled reads the presence of that state
 * file.
 */
package launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Сверка файлов сборки с manifest сервера обновлений. */
final class PackSync {
    private static final String STATE = ".launcher-pack-state.json";

    private PackSync() {}

    /** Скачивает manifest сборки; не JSON-объект — IOException. */
    static Map<String, Object> fetchManifest(String url) throws IOException {
        try {
            Map<String, Object> manifest = Json.obj(Json.parse(Http.getString(url)));
            // Reached when the body parses to JSON null.
            if (manifest == null) throw new IOException("Сервер обновлений прислал пустой manifest.");
            return manifest;
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new IOException("Сервер обновлений прислал повреждённый manifest.", e);
        }
    }

    /** Сборка уже установлена, если есть файл состояния. */
    static boolean isInstalled(Path gameDir) {
        return Files.isRegularFile(gameDir.resolve(STATE));
    }

    /** Скачивает файлы manifest относительно его адреса и удаляет файлы, исключённые из сборки. */
    static void sync(Map<String, Object> manifest, URI base, Path gameDir, Progress progress) throws IOException {
        progress.status("Синхронизация файлов сборки…");
        Path root = gameDir.toAbsolutePath().normalize();
        List<Http.Task> tasks = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (Object item : Json.arr(manifest.get("files"))) {
            Map<String, Object> file = Json.obj(item);
            String path = Json.str(file.get("path"));
            tasks.add(new Http.Task(base.resolve(path).toString(), target(root, path),
                    Json.str(file.get("sha1")), Json.num(file.get("size"))));
            paths.add(path);
        }
        Http.downloadAll(tasks, progress);
        Path state = root.resolve(STATE);
        // Deletion runs only after all downloads succeed, so a failed sync leaves the previous
        // state file unchanged.
        if (Files.isRegularFile(state)) {
            for (Object old : Json.arr(Json.parse(Files.readString(state)))) {
                if (!paths.contains(old)) Files.deleteIfExists(target(root, Json.str(old)));
            }
        }
        // An empty file list downloads nothing, so the folder may not exist yet when the state is
        // written.
        Files.createDirectories(root);
        Files.writeString(state, Json.write(paths));
    }

    /** Путь файла сборки внутри папки игры; абсолютный путь или выход из неё — IOException. */
    private static Path target(Path root, String path) throws IOException {
        Path target = path == null ? root : root.resolve(path).normalize();
        // Rejects absolute paths, backslashes, colons and any "." or ".." segment, e.g.
        // "mods/../x" as "/mods/../x/"; the startsWith check also requires the target to stay
        // inside root.
        if (path == null || path.startsWith("/") || path.contains("\\") || path.contains(":")
                || ("/" + path + "/").matches(".*/\\.{1,2}/.*") || !target.startsWith(root)) {
            throw new IOException("Неверный путь файла сборки: " + path);
        }
        return target;
    }
}
