package launcher;

import java.util.Locale;

/** Правила для адреса сервера сборки. */
final class PackSettings {
    private PackSettings() {}

    /** Адрес без пробелов, в нижнем регистре и без порта по умолчанию; пустой — "". */
    static String normalizeServer(String address) {
        if (address == null || address.isBlank()) return "";
        String server = address.trim().toLowerCase(Locale.ROOT);
        return server.endsWith(":25565") ? server.substring(0, server.length() - ":25565".length()) : server;
    }
}
