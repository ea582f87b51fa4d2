/*
 * Checks a folder the user picked for the pack install and returns the normalized absolute path to
 * use. A drive root gets an emosaya subfolder. The path may not be an ancestor of the install
 * root, a symlink or a file. A non-empty folder is accepted only if it is the install root, the
 * legacy root, or it looks like an existing installation. The folder is then created, and a
 * temporary file is written and deleted to confirm it is writable.
 */
package launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.stream.Stream;

final class InstallLocation {
    private InstallLocation() {}

    static Path validate(Path chosen, Path installRoot, Path legacyRoot) throws IOException {
        if (!chosen.isAbsolute()) throw new IOException("Выберите папку с полным путём.");
        Path normalized = chosen.normalize();
        // Для корня диска используется вложенная папка emosaya.
        if (normalized.getParent() == null) normalized = normalized.resolve("emosaya");
        Path stable = installRoot.toAbsolutePath().normalize();
        Path legacy = legacyRoot.toAbsolutePath().normalize();
        // Rejects an ancestor of the install root: with installRoot C:\Games\emosaya, choosing
        // C:\Games fails.
        if (!normalized.equals(stable) && stable.startsWith(normalized)) {
            throw new IOException("Выберите отдельную папку для сборки, например emosaya.");
        }
        if (Files.isSymbolicLink(normalized) || Files.exists(normalized) && !Files.isDirectory(normalized)) {
            throw new IOException("Нужна обычная папка для установки сборки.");
        }
        // The install root and the legacy root are accepted even when they already contain files.
        if (Files.exists(normalized)
                && !normalized.equals(stable) && !normalized.equals(legacy)) {
            try (Stream<Path> entries = Files.list(normalized)) {
                if (entries.findAny().isPresent() && !isInstallation(normalized)) {
                    throw new IOException("Выберите пустую папку или папку уже установленной emosaya.");
                }
            }
        }
        Files.createDirectories(normalized);
        if (!Files.isWritable(normalized)) {
            throw new IOException("В эту папку нельзя записывать файлы.");
        }
        // Creating and deleting a real file confirms that writes succeed; any failure propagates
        // as an IOException.
        Path probe = Files.createTempFile(normalized, ".emosayaa-write-", ".tmp");
        Files.delete(probe);
        return normalized;
    }

    /**
     * game and game/mods must be real directories, not links, and must hold the pack state file
     * and the auth mod jar.
     */
    private static boolean isInstallation(Path root) {
        Path game = root.resolve("game");
        Path mods = game.resolve("mods");
        return Files.isDirectory(game, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(game)
                && Files.isRegularFile(game.resolve(".launcher-pack-state.json"), LinkOption.NOFOLLOW_LINKS)
                && Files.isDirectory(mods, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(mods)
                && Files.isRegularFile(mods.resolve("emosayaa-auth-1.0.0.jar"), LinkOption.NOFOLLOW_LINKS);
    }
}
