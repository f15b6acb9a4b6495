// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

/** The client's end of the connection. Commands go to the server through {@link #commandSink}. */
public class ClientPacketListener {
    /** Host plumbing: receives each command the client sends (without the leading '/'); null drops them. */
    public static Consumer<String> commandSink;

    /** Host plumbing: a connection to the in-process server. */
    public ClientPacketListener() {
    }

    /** Sends a chat command, as if typed after '/'. */
    public void sendCommand(String command) {
        Consumer<String> sink = commandSink;
        // A null sink drops the command; the game sends a packet.
        if (sink != null) {
            sink.accept(command.startsWith("/") ? command.substring(1) : command);
        }
    }
}
