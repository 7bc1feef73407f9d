/*
 * Stand-in for the game server's console (not part of the plug-in): starts the stand-in server on a data folder
 * (args[0]) and runs standard input one line at a time until "stop" or the end of input.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Console DATA_FOLDER  (then console lines on standard input)");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            if (line.trim().equalsIgnoreCase("stop")) break;
            try {
                server.run(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
        server.stop();
        System.exit(0);
    }
}
