package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Настройки лаунчера из launcher.properties; свойство JVM launcher.&lt;ключ&gt; важнее файла. */
final class Config {
    private static final Properties FILE = load();

    private Config() {}

    /** Значение ключа: сначала свойство JVM, затем файл. */
    static String get(String key) {
        return System.getProperty("launcher." + key, FILE.getProperty(key));
    }

    /** Тестовый режим (ключ test). */
    static boolean isTest() {
        return Boolean.parseBoolean(get("test"));
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = Config.class.getResourceAsStream("/launcher.properties")) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
