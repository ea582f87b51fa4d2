/*
 * Sends a login or registration request to the configured authUrl and turns the JSON reply into a
 * Session. authenticate checks the credentials locally first, then posts the trimmed login and the
 * password as one JSON object to authUrl plus /register or /login. A reply that carries an error
 * becomes an IOException. Credentials shares the caller's password array until close() zeroes it.
 */
package launcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Вход и регистрация на сервере авторизации сборки. */
public final class AuthClient {
    /** Сессия входа; сроки — в секундах эпохи. */
    public record Session(String username, String uuid, String ticket, long expiresAt,
                          String sessionToken, long sessionExpiresAt) {}

    /** Логин и пароль; close() затирает пароль. */
    public record Credentials(String login, char[] password, boolean register) implements AutoCloseable {
        @Override
        public void close() {
            // Zeroes the very array given to the constructor, because the record keeps that
            // reference; a null password is skipped.
            if (password != null) Arrays.fill(password, '\0');
        }
    }

    private AuthClient() {}

    static boolean wantsRegistration(Credentials credentials) {
        return credentials != null && credentials.register();
    }

    /** Регистрирует или входит; ответ с "error" — IOException с его текстом. */
    static Session authenticate(Credentials credentials, boolean register) throws IOException {
        // Rejects the input before any network call: a blank login, or an empty password such as
        // the empty array read at end of input, gives the same message.
        if (credentials == null || credentials.login() == null || credentials.login().isBlank()
                || credentials.password() == null || credentials.password().length == 0) {
            throw new IOException("Введите логин и пароль (--login ЛОГИН).");
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("login", credentials.login().trim());
        request.put("password", new String(credentials.password()));
        Map<String, Object> reply = Json.obj(Json.parse(Http.postJson(
                Config.get("authUrl") + (register ? "/register" : "/login"), Json.write(request))));
        // Any non-null error value, even a number, becomes the exception text.
        if (reply.get("error") != null) throw new IOException(reply.get("error").toString());
        // Missing string fields come back as null and missing times as 0 through Json.str and
        // Json.num.
        return new Session(Json.str(reply.get("username")), Json.str(reply.get("uuid")),
                Json.str(reply.get("ticket")), Json.num(reply.get("expiresAt")),
                Json.str(reply.get("sessionToken")), Json.num(reply.get("sessionExpiresAt")));
    }
}
