/*
 * Checks Http's fallback to a relay, its handling of HTTP status and its SHA-1 checks without any
 * network access. A fake sender records each URI it is asked for and answers from a per-test
 * function. Each test then asserts both the outcome and the exact list of requests sent.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import javax.net.ssl.SSLSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Relay, status and SHA-1 rules of Http, with a sender that answers without a network. */
class HttpTest {
    /**
     * An address that NeoForgeDownloads.isOrigin recognises, so it can be relayed.
     */
    private static final String ORIGIN = "https://maven.neoforged.net/releases/net/neoforged/neoforge/x.jar";

    /** Answers each request from a function: an exception is thrown, an Integer is a status, else a body. */
    private static final class Answers implements Http.Sender {
        /**
         * Every requested URI in order, for asserting how many requests were made and where they
         * went.
         */
        final List<URI> sent = new ArrayList<>();
        final Function<URI, Object> answer;

        Answers(Function<URI, Object> answer) {
            this.answer = answer;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException {
            sent.add(request.uri());
            Object answer = this.answer.apply(request.uri());
            // A returned IOException is thrown as a transport failure rather than answered.
            if (answer instanceof IOException error) throw error;
            int status = answer instanceof Integer code ? code : 200;
            // byte arrays are wrapped as an InputStream body, and a String is returned as the body
            // itself; the unchecked cast relies on each test pairing these with the matching body
            // handler.
            T body = (T) (answer instanceof byte[] bytes ? new ByteArrayInputStream(bytes) : answer);
            return new HttpResponse<>() {
                public int statusCode() { return status; }
                public HttpRequest request() { return request; }
                public Optional<HttpResponse<T>> previousResponse() { return Optional.empty(); }
                public HttpHeaders headers() { return HttpHeaders.of(Map.of(), (name, value) -> true); }
                public T body() { return body; }
                public Optional<SSLSession> sslSession() { return Optional.empty(); }
                public URI uri() { return request.uri(); }
                public HttpClient.Version version() { return HttpClient.Version.HTTP_1_1; }
            };
        }
    }

    @Test
    void connectFailureGoesToRelayAndSkipsPrimaryAfterwards() throws IOException {
        // The origin refuses the connection while every other URI, including the relay, answers
        // "relayed".
        Answers answers = new Answers(uri -> NeoForgeDownloads.isOrigin(uri) ? new ConnectException("refused") : "relayed");
        Http.GetPolicy policy = new Http.GetPolicy();
        URI relay = NeoForgeDownloads.relay(URI.create(ORIGIN));

        assertEquals("relayed", Http.getString(ORIGIN, answers, policy));
        assertEquals("relayed", Http.getString(ORIGIN, answers, policy));
        // Origin then relay on the first call, but only the relay on the second, since the shared
        // policy remembers the failure.
        assertEquals(List.of(URI.create(ORIGIN), relay, relay), answers.sent);
    }

    @Test
    void notFoundIsNotRelayed() {
        Answers answers = new Answers(uri -> 404);
        assertThrows(Http.DownloadException.class, () -> Http.getString(ORIGIN, answers, new Http.GetPolicy()));
        // A 404 fails after the single request to the origin, with no relay attempt.
        assertEquals(List.of(URI.create(ORIGIN)), answers.sent);
    }

    @Test
    void badSha1IsRetriedThenFails(@TempDir Path dir) {
        Answers answers = new Answers(uri -> "abc".getBytes());
        // The declared size 3 equals the body length, so only the hash disagrees.
        Http.Task task = new Http.Task("https://libraries.minecraft.net/a.jar", dir.resolve("a.jar"), "0".repeat(40), 3);
        assertThrows(Http.DownloadException.class, () -> Http.download(task, bytes -> {}, answers, new Http.GetPolicy()));
        // Three requests show the download was repeated before giving up.
        assertEquals(3, answers.sent.size());
        // Neither the target nor its .part file may be left behind after the failure.
        assertFalse(dir.resolve("a.jar").toFile().exists() || dir.resolve("a.jar.part").toFile().exists());
    }
}
