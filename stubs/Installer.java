// Stand-in for the NeoForge and Forge installers, which can't be had here: "--install-client DIR"
// or "--installClient DIR" checks what a client install needs (the launcher profile file and the
// libraries that its install_profile.json lists), then writes the loader's version JSON it carries.
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Installer {
    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !args[0].matches("--install-client|--installClient")) fail("usage: --install-client DIR");
        Path dir = Path.of(args[1]);
        if (!Files.isRegularFile(dir.resolve("launcher_profiles.json"))) fail("no launcher_profiles.json in " + dir);
        Matcher path = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]+)\"").matcher(resource("/install_profile.json"));
        while (path.find()) {
            if (!Files.isRegularFile(dir.resolve("libraries").resolve(path.group(1)))) fail("missing library " + path.group(1));
        }
        String version = resource("/version.json");
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(version);
        if (!id.find()) fail("version.json has no id");
        Path target = dir.resolve("versions").resolve(id.group(1)).resolve(id.group(1) + ".json");
        Files.createDirectories(target.getParent());
        Files.writeString(target, version);
        System.out.println("Installed " + id.group(1));
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = Installer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
