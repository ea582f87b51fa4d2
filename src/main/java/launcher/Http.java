/*
 * Fetches strings, posts JSON and downloads files over HTTP, checks each download's SHA-1, and
 * runs batches on a shared pool of ten daemon threads. GET requests from getString and download go
 * through get. It tries the primary URL first. When NeoForgeDownloads supplies a relay and the
 * failure is a connect, DNS or timeout problem or a 502/503/504 status, the shared GetPolicy marks
 * the primary down for ten minutes and the request is repeated through the relay. sendChecked
 * turns every non-2xx status into a StatusException, which canRetryThroughRelay inspects. download
 * writes to a .part file and moves it into place only after the hash matches.
 */
package launcher;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

/** HTTP, проверяемые скачивания и параллельная загрузка файлов. Основной origin пробуется первым. */
public final class Http {
    /**
     * THREADS sizes the download pool, and ATTEMPTS caps how many times download tries each file.
     */
    private static final int THREADS = 10;
    private static final int ATTEMPTS = 3;

    /** Файл к загрузке: целевой путь, основной URL, SHA-1 и размер известны заранее. */
    public record Task(String url, Path target, String sha1, long size) {}

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build();
    /**
     * sendRaw uses this client for GET requests to a NeoForge origin or relay. It does not follow
     * redirects and has a 5-second connect timeout, so an unreachable host fails sooner than with
     * CLIENT.
     */
    private static final HttpClient NEOFORGE_CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    /**
     * Both public getString and download share this policy, so one primary failure sends all later
     * GETs from every thread through the relay.
     */
    private static final GetPolicy NEOFORGE_POLICY = new GetPolicy();
    /**
     * Daemon threads do not keep the JVM alive at exit while downloads are still pending.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(THREADS, runnable -> {
        Thread thread = new Thread(runnable, "download");
        thread.setDaemon(true);
        return thread;
    });

    private Http() {}

    /**
     * Records until when the primary origin counts as down; the field is volatile because pool
     * threads read and write it concurrently.
     */
    static final class GetPolicy {
        private volatile long primaryUnavailableUntil;

        boolean primaryAvailable() {
            long until = primaryUnavailableUntil;
            // Zero means the primary was never marked down. The subtraction keeps the comparison
            // correct if nanoTime wraps: with until = now - 1 the difference is 1, so the primary
            // counts as available again.
            return until == 0L || System.nanoTime() - until >= 0L;
        }

        void unavailable() {
            // Each call moves the deadline to ten minutes from now, even if an earlier deadline
            // has not passed yet.
            primaryUnavailableUntil = System.nanoTime() + Duration.ofMinutes(10).toNanos();
        }
    }

    /**
     * The public entry points pass sendRaw, and the package-level overloads accept any Sender in
     * its place.
     */
    interface Sender {
        <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException;
    }

    /** Ошибка скачивания с адресом источника и подсказкой повторить попытку. */
    public static final class DownloadException extends IOException {
        /**
         * Holds only the host and path from safeAddress, so atStage can rewrap the error without
         * the URI.
         */
        private final String address;

        DownloadException(URI uri, Throwable cause) {
            this(safeAddress(uri), "Не удалось скачать файл", cause);
        }

        private DownloadException(String address, String message, Throwable cause) {
            super(message + ".\nИсточник: " + address
                    + "\nПопробуйте ещё раз — уже скачанные файлы сохранятся.", cause);
            this.address = address;
        }

        /**
         * The new exception keeps the same source address and has this one as its cause; only the
         * leading message changes.
         */
        DownloadException atStage(String message) {
            return new DownloadException(address, message, this);
        }
    }

    private static final class StatusException extends IOException {
        /**
         * canRetryThroughRelay reads this status to decide which server errors allow falling back
         * to the relay.
         */
        private final int status;

        StatusException(int status, URI uri) {
            super("Сервер ответил " + status + " на " + safeAddress(uri));
            this.status = status;
        }
    }

    public static String getString(String url) throws IOException {
        return getString(url, Http::sendRaw, NEOFORGE_POLICY);
    }

    static String getString(String url, Sender sender, GetPolicy policy) throws IOException {
        return get(URI.create(url), HttpResponse.BodyHandlers.ofString(), sender, policy).body();
    }

    public static String postJson(String url, String json) throws IOException {
        return postJson(url, json, Http::sendRaw);
    }

    static String postJson(String url, String json, Sender sender) throws IOException {
        // This skips get, so there is no relay fallback and no DownloadException wrapping. A
        // non-2xx reply surfaces as a StatusException, and sendRaw sends POSTs through CLIENT.
        return sendChecked(sender,request(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString())
                .body();
    }

    /** Скачивает в *.part, проверяет SHA-1 и только затем атомарно ставит файл на место. */
    public static void download(Task task, LongConsumer onBytes) throws IOException {
        download(task, onBytes, Http::sendRaw, NEOFORGE_POLICY);
    }

    static void download(Task task, LongConsumer onBytes, Sender sender, GetPolicy policy) throws IOException {
        // The target must have a parent directory, because getParent is passed straight to
        // createDirectories.
        Files.createDirectories(task.target().getParent());
        // For example, mods/a.jar becomes mods/a.jar.part in the same directory, so the later move
        // stays inside one file system.
        Path part = task.target().resolveSibling(task.target().getFileName() + ".part");
        IOException lastError = null;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            // Counts only the bytes reported during this attempt, so a failed attempt can roll
            // back exactly that amount.
            long transferred = 0;
            try {
                HttpResponse<InputStream> response =
                        get(URI.create(task.url()), HttpResponse.BodyHandlers.ofInputStream(), sender, policy);
                MessageDigest sha1 = sha1Digest();
                try (InputStream body = response.body();
                     OutputStream out = Files.newOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = body.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                        sha1.update(buffer, 0, read);
                        transferred += read;
                        // onBytes receives each chunk's size as a positive delta, not a running
                        // total.
                        onBytes.accept(read);
                    }
                }
                // A null sha1 skips verification. The comparison ignores case, so an uppercase
                // expected hash still matches the hex digest.
                if (task.sha1() != null
                        && !task.sha1().equalsIgnoreCase(HexFormat.of().formatHex(sha1.digest()))) {
                    throw new IOException("Файл скачался повреждённым: " + safeAddress(URI.create(task.url())));
                }
                Files.move(part, task.target(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (InterruptedIOException e) {
                // An interruption is not retried: the partial file is removed and the exception
                // propagates as-is.
                Files.deleteIfExists(part);
                throw e;
            } catch (IOException e) {
                lastError = e;
                // For example, if 30000 bytes were reported before a failure, accept(-30000) keeps
                // the next attempt from counting them twice.
                onBytes.accept(-transferred); // откатываем счётчик перед повтором
                Files.deleteIfExists(part);
            }
        }
        // A DownloadException from get already names its source and is rethrown as-is; other
        // errors such as a hash mismatch are wrapped with the task URL.
        if (lastError instanceof DownloadException downloadError) throw downloadError;
        throw new DownloadException(URI.create(task.url()), lastError);
    }

    /** Параллельно скачивает задачи; {@code progress} получает суммарные байты и общий размер. */
    public static void downloadAll(List<Task> tasks, Progress progress) throws IOException {
        // Deduplicates tasks by target path and keeps the first one, in list order. Files that
        // isPresent accepts are dropped before their sizes are summed.
        Map<Path, Task> unique = new LinkedHashMap<>();
        for (Task task : tasks) if (!isPresent(task)) unique.putIfAbsent(task.target(), task);
        if (unique.isEmpty()) return;

        long totalBytes = unique.values().stream().mapToLong(Task::size).sum();
        AtomicLong done = new AtomicLong();
        progress.progress(0, totalBytes);
        List<Future<Void>> results = new ArrayList<>(unique.size());
        for (Task task : unique.values()) {
            results.add(POOL.submit(() -> {
                // done adds up the deltas from all threads, including rollbacks, so the reported
                // total can drop after a failed attempt.
                download(task, bytes -> progress.progress(done.addAndGet(bytes), totalBytes));
                return null;
            }));
        }
        try {
            // Waits in submission order; the first failure found ends the wait while later tasks
            // may still be running.
            for (Future<Void> result : results) result.get();
        } catch (ExecutionException e) {
            // Unwraps the task's own IOException, for example a DownloadException, so callers see
            // it directly.
            if (e.getCause() instanceof IOException ioException) throw ioException;
            throw new IOException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Загрузка прервана");
        } finally {
            // After success, cancel has no effect on completed futures; after a failure or
            // interruption it interrupts downloads that are still running.
            for (Future<Void> result : results) result.cancel(true);
        }
    }

    /**
     * Для файлов с основного адреса NeoForge сверяются размер и SHA-1. Для остальных
     * достаточно совпадения размера, а если он неизвестен — SHA-1, если он задан.
     */
    static boolean isPresent(Task task) {
        // Any I/O error during the check counts as absent, so that file is downloaded again.
        try {
            if (!Files.isRegularFile(task.target())) return false;
            if (NeoForgeDownloads.isOrigin(URI.create(task.url()))) {
                if (task.size() > 0 && Files.size(task.target()) != task.size()) return false;
                // An origin file with no known SHA-1 never counts as present, so it is fetched
                // every time.
                return task.sha1() != null && task.sha1().equalsIgnoreCase(sha1(task.target()));
            }
            if (task.size() > 0) return Files.size(task.target()) == task.size();
            // When the size is unknown (zero or less) and no hash is given, any existing regular
            // file counts as present.
            return task.sha1() == null || task.sha1().equalsIgnoreCase(sha1(task.target()));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the file in 64 KiB chunks and returns the digest as lowercase hex from HexFormat.of().
     */
    public static String sha1(Path file) throws IOException {
        MessageDigest sha1 = sha1Digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) > 0; ) sha1.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(sha1.digest());
    }

    private static MessageDigest sha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-1, so this branch turns a checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static HttpRequest.Builder request(String url) {
        // Each request gets a 60-second timeout and a User-Agent built from the Config values name
        // and launcherVersion.
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("User-Agent",
                        Config.get("name") + "-launcher/" + Config.get("launcherVersion"));
    }

    private static <T> HttpResponse<T> get(URI uri, HttpResponse.BodyHandler<T> body, Sender sender, GetPolicy policy)
            throws IOException {
        // A null relay means there is no fallback: a primary error is rethrown and then wrapped
        // below.
        URI relay = NeoForgeDownloads.relay(uri);
        try {
            if (relay == null || policy.primaryAvailable()) {
                try {
                    return sendChecked(sender, request(uri.toString()).GET().build(), body);
                } catch (IOException originError) {
                    // Only errors that allow fallback mark the primary down and fall through to
                    // the relay; any other error is rethrown.
                    if (relay != null && canRetryThroughRelay(originError)) policy.unavailable();
                    else throw originError;
                }
            }
            // После недавней неудачи основного адреса запрос идёт сразу через relay.
            return sendChecked(sender, request(relay.toString()).GET().build(), body);
        } catch (InterruptedIOException interrupted) {
            // The interruption passes through unwrapped, so download can tell it apart from a
            // failure and stop retrying.
            throw interrupted;
        } catch (IOException connectionError) {
            // Errors from the primary and from the relay are both wrapped with the primary uri,
            // not the relay address.
            throw new DownloadException(uri, connectionError);
        }
    }

    private static boolean canRetryThroughRelay(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            // SocketTimeoutException extends InterruptedIOException, so it is excluded here; any
            // other interruption stops the fallback.
            if (current instanceof InterruptedIOException && !(current instanceof SocketTimeoutException)) return false;
            if (current instanceof ConnectException
                    || current instanceof UnknownHostException
                    || current instanceof HttpTimeoutException
                    || current instanceof SocketTimeoutException) return true;
            if (current instanceof StatusException status) {
                // Only gateway-type statuses allow the fallback; a 404, for example, returns
                // false.
                return status.status == 502 || status.status == 503 || status.status == 504;
            }
        }
        return false;
    }

    private static String safeAddress(URI uri) {
        String host = uri.getHost();
        return (host == null ? "неизвестный сервер" : host)
                + (uri.getRawPath() == null ? "" : uri.getRawPath());
    }
    private static <T> HttpResponse<T> sendRaw(HttpRequest request, HttpResponse.BodyHandler<T> body)
            throws IOException {
        try {
            boolean neoforgeRequest = request.method().equals("GET")
                    && (NeoForgeDownloads.isOrigin(request.uri()) || NeoForgeDownloads.isRelay(request.uri()));
            HttpClient client = neoforgeRequest ? NEOFORGE_CLIENT : CLIENT;
            return client.send(request, body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag and reports the interruption as an IOException subtype
            // that callers already handle.
            throw new InterruptedIOException("Загрузка прервана");
        }
    }

    private static <T> HttpResponse<T> sendChecked(Sender sender, HttpRequest request,
            HttpResponse.BodyHandler<T> body)
            throws IOException {
        HttpResponse<T> response = sender.send(request, body);
        // For example, 204 / 100 is 2 and passes, while 301 / 100 is 3 and fails; NEOFORGE_CLIENT
        // does not follow redirects, so a redirect from those hosts ends up here.
        if (response.statusCode() / 100 != 2) {
            // A stream body is closed before throwing so the connection is released; string bodies
            // are not Closeable.
            if (response.body() instanceof Closeable closeable) closeable.close();
            throw new StatusException(response.statusCode(), request.uri());
        }
        return response;
    }
}
