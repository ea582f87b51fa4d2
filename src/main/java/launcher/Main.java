/*
 * Command-line entry point that applies the options to saved settings, optionally asks for a
 * password, and then prepares, starts and waits for the game. Options are read in order and change
 * the Settings object, which is saved before any download or login. LaunchFlow.prepare receives a
 * console Progress and the credentials, and LaunchFlow.start returns the game process whose exit
 * code becomes the launcher's.
 */
package launcher;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.file.Path;

/** Запуск лаунчера: [--dir ПАПКА] [--nick НИК] [--login ЛОГИН [--register]]. */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        try {
            // The game's exit code becomes the launcher's; any IOException, including interrupts,
            // prints only its message and exits with 1.
            System.exit(run(args));
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Применяет параметры, готовит и запускает игру; возвращает её код выхода. */
    static int run(String[] args) throws IOException {
        Settings settings = Settings.load();
        String login = null;
        boolean register = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // The folder is checked against the current install root and the launcher's home
                // before it is stored.
                case "--dir" -> settings.installDir = InstallLocation.validate(
                        Path.of(args[++i]), settings.installRoot(), Settings.home()).toString();
                case "--nick" -> settings.nick = args[++i];
                case "--login" -> login = args[++i];
                case "--register" -> register = true;
                default -> throw new IOException("Неизвестный параметр " + args[i]
                        + ". Параметры: [--dir ПАПКА] [--nick НИК] [--login ЛОГИН [--register]]");
            }
        }
        // Saved before logging in or downloading, so the options persist even if a later step
        // fails.
        settings.save();
        AuthClient.Credentials credentials =
                login == null ? null : new AuthClient.Credentials(login, readPassword(), register);
        LaunchFlow.Prepared prepared = LaunchFlow.prepare(settings, new Progress() {
            // The last percentage printed; -1 means none yet.
            private long shown = -1;

            @Override
            public void status(String status) {
                System.out.println(status);
            }

            @Override
            public synchronized void progress(long done, long total) {
                // E.g. 512 of 2048 bytes gives 25%, printed only when it differs from the last; an
                // unknown total gives -1, prints nothing and resets shown so the next known value
                // prints.
                long percent = total > 0 ? done * 100 / total : -1;
                if (percent >= 0 && percent != shown) System.out.println("Загрузка: " + percent + "%");
                shown = percent;
            }
        }, credentials);
        Process game = LaunchFlow.start(prepared);
        System.out.println("Игра запущена, журнал: " + prepared.gameDir().resolve("logs/launcher-output.log"));
        try {
            return game.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Ожидание игры прервано");
        }
    }

    /** Пароль без эха с консоли, а без неё — строка стандартного ввода. */
    private static char[] readPassword() throws IOException {
        Console console = System.console();
        if (console != null) return console.readPassword("Пароль: ");
        System.out.println("Пароль: ");
        String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
        // End of input gives an empty array, which authenticate rejects as a missing password.
        return line == null ? new char[0] : line.toCharArray();
    }
}
