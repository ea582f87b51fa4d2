// Stand-in for the game, which can't be had here: prints what the launcher started it with and
// the three sign-in variables that LaunchFlow.start sets, then exits 0.
import java.lang.management.ManagementFactory;

public class Game {
    public static void main(String[] args) {
        System.out.println("JVM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.out.println("Classpath: " + System.getProperty("java.class.path"));
        System.out.println("Arguments: " + String.join(" ", args));
        for (String name : new String[] {"EMOSAYAA_JOIN_TICKET", "EMOSAYAA_SERVER_ADDRESS", "EMOSAYAA_SESSION_TOKEN"}) {
            System.out.println(name + "=" + System.getenv(name));
        }
    }
}
