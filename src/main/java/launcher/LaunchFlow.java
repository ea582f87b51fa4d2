/*
 * Prepares a game launch and then starts it. prepare fetches the pack manifest, falling back to an
 * installed pack if the fetch fails, and signs in when a server address is known. It then applies
 * the pack's memory setting, installs the base game, Java and a mod loader, syncs pack files,
 * signs in again and builds the launch command, returning it as Prepared. start runs that command
 * in the game folder, writing output to a log file and passing the ticket, server address and
 * optional session token in environment variables. Along the way prepare writes the nick and
 * memory into settings and saves them.
 */
package launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/** Подготовка: сверка сборки, авторизация и установка игры. */
public final class LaunchFlow {

    /** Подготовленный запуск: команда, папка игры, сессия входа и адрес сервера. */
    public record Prepared(List<String> command, Path gameDir,
                           AuthClient.Session session, String serverAddress) {
        /**
         * Used for a launch without sign-in: with a null session and empty address, start sets
         * none of the sign-in environment variables.
         */
        public Prepared(List<String> command, Path gameDir) {
            this(command, gameDir, null, "");
        }
    }

    private LaunchFlow() {}

    public static Prepared prepare(Settings settings, Progress progress) throws IOException {
        // The null credentials are passed on unchanged and only reach authenticate if the manifest
        // or configuration names a server.
        return prepare(settings, progress, null);
    }

    public static Prepared prepare(
            Settings settings, Progress progress, AuthClient.Credentials credentials
    ) throws IOException {
        try {
            return prepareAuthenticated(settings, progress, credentials);
        } finally {
            // Credentials are closed whether preparation succeeds or throws, so callers must not
            // reuse them afterwards.
            if (credentials != null) {
                credentials.close();
            }
        }
    }

    private static Prepared prepareAuthenticated(
            Settings settings, Progress progress, AuthClient.Credentials credentials
    ) throws IOException {
        GameInstaller installer = new GameInstaller(settings.installRoot());

        // manifest сборки на сервере обновлений. При его недоступности запускаем
        // уже установленную сборку, если она есть.
        String manifestUrl = Config.get("packUrl");
        progress.status("Проверка обновлений сборки…");
        progress.progress(0L, 0L);
        // A null manifest means offline mode: each later step checks for it, and fromManifest
        // falls back to configuration values.
        Map<String, Object> manifest = null;
        try {
            manifest = PackSync.fetchManifest(manifestUrl);
        } catch (IOException e) {
            Log.error("Не удалось получить " + manifestUrl, e);
            // The fetch failure is fatal only when there is no installed pack to fall back on.
            if (!PackSync.isInstalled(installer.gameDir())) {
                throw new IOException("Не удалось скачать сборку с сервера обновлений.\n"
                        + "Проверьте интернет и попробуйте ещё раз.\n\n" + e.getMessage(), e);
            }
            Log.info("Сервер обновлений недоступен — запускаем уже установленную сборку");
        }

        String mcVersion = fromManifest(manifest, "minecraft");
        String neoforge = fromManifest(manifest, "neoforge");
        String forge = fromManifest(manifest, "forge");
        String server = PackSettings.normalizeServer(fromManifest(manifest, "server"));

        // Вход предшествует установке клиента и определяет игровой ник.
        AuthClient.Session session = null;
        // An empty normalized server address skips sign-in entirely, leaving session null for the
        // rest of the method.
        if (!server.isEmpty()) {
            progress.status("Вход в аккаунт…");
            // Only this first sign-in may register a new account, and its username replaces the
            // nick used for the rest of the launch.
            session = AuthClient.authenticate(
                    credentials, AuthClient.wantsRegistration(credentials));
            settings.nick = session.username();
        }

        // Память для игры задаётся сборкой.
        if (manifest != null) {
            settings.applyPackMemory(Json.obj(manifest.get("memory")));
            try {
                // Failing to save here is only logged, unlike the save after the second sign-in,
                // which propagates its IOException.
                settings.save();
            } catch (IOException e) {
                Log.error("Не удалось сохранить настройки", e);
            }
        }
        Log.info("Память для игры: " + settings.ramMb() + " МБ");

        Map<String, Object> version = installer.installVanilla(mcVersion, progress);
        Path java = installer.javaExecutable(version, progress);
        // A non-empty forge value takes priority; otherwise the NeoForge path is used, even if
        // that value is null.
        Map<String, Object> loader =
                forge != null && !forge.isEmpty()
                        ? installer.installForge(mcVersion, forge, java, progress)
                        : installer.installNeoForge(neoforge, java, progress);

        // Синхронизация файлов сборки по manifest.
        if (manifest != null) {
            // Runs only with a fetched manifest, so in offline mode the installed files are used
            // as they are. The manifest URL serves as the base URI.
            PackSync.sync(manifest, URI.create(manifestUrl), installer.gameDir(), progress);
        }

        // Повторный вход после установки, чтобы тикет был свежим к моменту запуска.
        if (session != null) {
            progress.status("Подтверждение входа…");
            // The second sign-in never asks for registration and refreshes the ticket, whose
            // expiry start checks.
            session = AuthClient.authenticate(credentials, false);
            settings.nick = session.username();
            settings.save();
        }

        // Адрес сервера передаётся QuickPlay для автоподключения после загрузки.
        List<String> command = installer.buildCommand(version, loader, java,
                settings.nick, settings.ramMb(), quickPlayServer(settings, manifest),
                session == null ? GameInstaller.offlineUuid(settings.nick) : session.uuid());
        // The command above uses an offline UUID derived from the nick when there is no session.
        // The returned address is the normalized server value even when auto-join is off.
        return new Prepared(command, installer.gameDir(), session, server);
    }

    /** Адрес для автоподключения, если оно включено и режим не тестовый. */
    static String quickPlayServer(Settings settings, Map<String, Object> manifest) {
        // In test mode, or with auto-join off, the command gets no address to connect to.
        if (Config.isTest() || !settings.autoJoin) {
            return null;
        }
        // Адрес берётся из manifest (или из конфигурации, если в manifest его нет).
        String server = fromManifest(manifest, "server").trim();
        // A blank value yields null instead of an empty address. For example, "  " trims to "" and
        // returns null.
        return server.isEmpty() ? null : PackSettings.normalizeServer(server);
    }

    /** Запускает игру из подготовленной команды. */
    public static Process start(Prepared prepared) throws IOException {
        Path logs = prepared.gameDir().resolve("logs");
        // The logs folder must exist before start, because opening the redirect target fails
        // otherwise. Each launch overwrites launcher-output.log.
        Files.createDirectories(logs);

        Log.info("Запуск игры: " + String.join(" ", prepared.command()));
        ProcessBuilder builder = new ProcessBuilder(prepared.command())
                .directory(prepared.gameDir().toFile())
                .redirectErrorStream(true)
                // Вывод игры пишется в файл журнала.
                .redirectOutput(logs.resolve("launcher-output.log").toFile());
        // These variables are cleared from the inherited environment first, so values from the
        // launcher's own environment never reach the game, including launches without a session.
        builder.environment().remove("EMOSAYAA_JOIN_TICKET");
        builder.environment().remove("EMOSAYAA_SERVER_ADDRESS");
        builder.environment().remove("EMOSAYAA_SESSION_TOKEN");
        if (prepared.session() != null) {
            // A ticket expiring within 10 seconds is refused. With now = 1000, expiresAt = 1010
            // throws and 1011 passes.
            if (prepared.session().expiresAt() <= Instant.now().getEpochSecond() + 10) {
                throw new IOException("Время входа истекло. Нажмите «Играть» ещё раз.");
            }
            // Тикет и адрес сервера передаются игре через переменные окружения.
            builder.environment().put("EMOSAYAA_JOIN_TICKET", prepared.session().ticket());
            builder.environment().put(
                    "EMOSAYAA_SERVER_ADDRESS", prepared.serverAddress());
            // The session token is optional and gets its own expiry check with the same 10-second
            // margin.
            if (prepared.session().sessionToken() != null) {
                if (prepared.session().sessionExpiresAt()
                        <= Instant.now().getEpochSecond() + 10) {
                    throw new IOException(
                            "Сессия входа истекла. Войдите в лаунчер ещё раз.");
                }
                builder.environment().put(
                        "EMOSAYAA_SESSION_TOKEN", prepared.session().sessionToken());
            }
        }
        try {
            return builder.start();
        } finally {
            // The child receives its environment when start runs, so this only clears the values
            // from the builder's map, on both success and failure.
            builder.environment().remove("EMOSAYAA_JOIN_TICKET");
            builder.environment().remove("EMOSAYAA_SERVER_ADDRESS");
            builder.environment().remove("EMOSAYAA_SESSION_TOKEN");
        }
    }

    /** Значение из manifest, а если его нет — из конфигурации. */
    private static String fromManifest(Map<String, Object> manifest, String key) {
        Object value = manifest == null ? null : manifest.get(key);
        // Values are used via toString, so non-string JSON values such as numbers are accepted. A
        // missing key or null manifest falls back to configuration.
        return value != null ? value.toString() : Config.get(key);
    }
}
