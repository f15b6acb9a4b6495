// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The launcher: boots the host, then reads lines from standard input until its end, echoing each as
 * "&gt; line" before running it. A line that fails is reported and the next one is read.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        // Unlike the game's Main, args are ignored; lines from standard input drive the host.
        Host host = Host.boot();
        System.out.printf("PrisaTo host ready: %s in %s at %.1f %.1f %.1f; levels:",
                host.player().getGameProfile().getName(), host.level().dimension().location(),
                host.player().getX(), host.player().getY(), host.player().getZ());
        host.server().getAllLevels().forEach(level -> System.out.print(" " + level.dimension().location()));
        System.out.println();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            try {
                host.run(line);
            } catch (RuntimeException | Error e) {
                StackTraceElement[] trace = e.getStackTrace();
                System.out.println("Error: " + e + (trace.length > 0 ? " at " + trace[0] : ""));
            }
            System.out.flush();
        }
        host.stop();
    }
}
