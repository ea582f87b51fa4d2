/*
 * Packs a one-library installer jar and checks that NeoForgeDownloads.libraries turns its
 * install_profile.json into download tasks targeted under root/libraries. A library hosted
 * elsewhere, or with a path that climbs out with "..", makes the whole list fail with IOException.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer's library list is trusted only for NeoForge's and Mojang's hosts, inside libraries/. */
class NeoForgeDownloadsTest {
    @TempDir
    Path dir;

    /**
     * Each call rewrites installer.jar with one artifact of size 5 and a 40-character sha1, plus a
     * version.json holding an empty object.
     */
    private List<Http.Task> libraries(String path, String url) throws IOException {
        Path installer = dir.resolve("installer.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(installer))) {
            zip.putNextEntry(new ZipEntry("install_profile.json"));
            zip.write(("{\"libraries\":[{\"downloads\":{\"artifact\":{\"path\":\"" + path + "\",\"url\":\"" + url
                    + "\",\"sha1\":\"" + "a".repeat(40) + "\",\"size\":5}}}]}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("version.json"));
            zip.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        return NeoForgeDownloads.libraries(installer, dir.resolve("root"));
    }

    @Test
    void librariesRefuseForeignHostAndEscapingPath() throws IOException {
        // The artifact path is resolved under root/libraries, giving root/libraries/org/x/x.jar
        // for the first task.
        assertEquals(dir.resolve("root/libraries/org/x/x.jar"),
                libraries("org/x/x.jar", "https://libraries.minecraft.net/org/x/x.jar").get(0).target());
        // Same path, but the URL's host is not one of the accepted library hosts.
        assertThrows(IOException.class, () -> libraries("org/x/x.jar", "https://evil.example/org/x/x.jar"));
        // An accepted host does not save a path that starts with "..".
        assertThrows(IOException.class, () -> libraries("../x.jar", "https://libraries.minecraft.net/x.jar"));
    }
}
