package launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Настройки игрока в settings.json в собственной папке лаунчера. */
public final class Settings {
    public String nick;
    public boolean autoJoin = true;
    private int ramMb = 4096;
    /** Выбранная папка установки; null — собственная папка лаунчера. */
    String installDir;

    /** Собственная папка лаунчера: ~/.&lt;name&gt;. */
    static Path home() {
        return Path.of(System.getProperty("user.home"), "." + Config.get("name"));
    }

    /** Читает settings.json; без файла — настройки по умолчанию. */
    static Settings load() throws IOException {
        Settings settings = new Settings();
        Path file = home().resolve("settings.json");
        if (Files.isRegularFile(file)) {
            Map<String, Object> saved = Json.obj(Json.parse(Files.readString(file)));
            settings.nick = Json.str(saved.get("nick"));
            settings.autoJoin = !Boolean.FALSE.equals(saved.get("autoJoin"));
            if (saved.get("ramMb") != null) settings.ramMb = (int) Json.num(saved.get("ramMb"));
            settings.installDir = Json.str(saved.get("installDir"));
        }
        return settings;
    }

    /** Сохраняет settings.json. */
    void save() throws IOException {
        Files.createDirectories(home());
        Files.writeString(home().resolve("settings.json"), Json.write(this));
    }

    int ramMb() {
        return ramMb;
    }

    /** Память из manifest сборки ({"mb": N}); null ничего не меняет. */
    void applyPackMemory(Map<String, Object> memory) {
        if (memory != null) ramMb = (int) Json.num(memory.get("mb"));
    }

    /** Папка установки: выбранная, иначе собственная папка лаунчера. */
    Path installRoot() {
        return installDir == null ? home() : Path.of(installDir);
    }
}
