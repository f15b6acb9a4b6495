package com.prisato;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.prisato.block.CommandTableBlockEntity;
import com.prisato.entity.WorkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.ClientHost;
import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * A booted host whose standard output is kept, so a test reads what the player was shown (chat and
 * action-bar lines go to stdout); and the same helpers, static, for a test that boots its own {@link Host}.
 */
public final class Session implements AutoCloseable {
    /** Where the starter table goes: on the grass east of the player. */
    public static final BlockPos TABLE = new BlockPos(2, 65, 0);

    /**
     * Taken before the swap below. Both close() and a failed boot put it back.
     */
    private final PrintStream saved = System.out;
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    public final Host host;

    public Session() {
        // Copies every byte to the buffer and to the real stdout, so the console still shows the
        // run.
        OutputStream both = new OutputStream() {
            @Override
            public void write(int b) {
                seen.write(b);
                saved.write(b);
            }
        };
        // Auto-flush, so all() sees each line at once. UTF-8 matches the decoding in all() and
        // seen().
        System.setOut(new PrintStream(both, true, StandardCharsets.UTF_8));
        try {
            host = Host.boot();
        } catch (RuntimeException | Error e) {
            System.setOut(saved);
            throw e;
        }
    }

    /** Everything printed since the session started. */
    public String all() {
        // Also holds what seen() captured inside the session, since seen() prints it on to the
        // stream it swapped out.
        return seen.toString(StandardCharsets.UTF_8);
    }

    /** What was printed while the steps ran; it is passed on to the standard output as well. */
    public static String seen(Runnable steps) {
        // May be the session's copying stream. Nested captures then pass their text outward.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        String text;
        try {
            steps.run();
        } finally {
            // Runs even when a step throws, so stdout is never left captured. The text is still
            // printed before the exception goes on.
            System.setOut(out);
            text = captured.toString(StandardCharsets.UTF_8);
            out.print(text);
        }
        return text;
    }

    /** Fails unless every part was shown. */
    public static void shows(String text, String... parts) {
        // The message is built only when a part is missing.
        for (String part : parts) assertTrue(text.contains(part), () -> "missing \"" + part + "\" in:\n" + text);
    }

    /** Runs launcher lines; returns what they printed. */
    public static String run(Host host, String... lines) {
        return seen(() -> {
            for (String line : lines) host.run(line);
        });
    }

    public String run(String... lines) {
        return run(host, lines);
    }

    /** Client lines, each of which the client must handle. */
    public static void client(String... lines) {
        // handle() returns false for a line it does not know, and that line becomes the failure
        // message.
        for (String line : lines) assertTrue(ClientHost.handle(line), line);
    }

    /** The texts the open screen draws with the mouse at x, y. */
    public static String screenText(int x, int y) {
        GuiGraphics g = new GuiGraphics();
        // Needs an open screen.
        Minecraft.getInstance().screen.render(g, x, y, 0.0F);
        return String.join("\n", g.drawn());
    }

    public static String screenText() {
        return screenText(0, 0);
    }

    /** The table at {@link #TABLE}. */
    public static CommandTableBlockEntity table(Host host) {
        // Null when no block entity stands there.
        return (CommandTableBlockEntity) host.level().getBlockEntity(TABLE);
    }

    public CommandTableBlockEntity table() {
        return table(host);
    }

    /** Places the starter table at {@link #TABLE} and returns it. */
    public static CommandTableBlockEntity placeTable(Host host) {
        // Aims at the middle of the grass at 2 64 0 and uses it, so the table lands on top at 2 65
        // 0.
        run(host, "look 2.5 64.5 0.5", "use 2 64 0");
        return table(host);
    }

    public CommandTableBlockEntity placeTable() {
        return placeTable(host);
    }

    /** The starter table placed by the player's first use (no look line), and an RTS session entered from its screen. */
    public static void tableAndRts(Host host) {
        // The first use places the table. The second opens its screen.
        host.run("use 2 64 0");
        host.run("use 2 65 0");
        ClientHost.handle("button Enter RTS");
        host.tick(2);
    }

    /** Places the table, switches its respawn off and spawns {@code n} workers from its screen. */
    public List<WorkerEntity> crew(int n) {
        placeTable();
        // The button is labelled by the current state, so "On" is clicked to turn respawn off.
        run("use 2 65 0", "button Respawn: On");
        for (int i = 0; i < n; i++) run("button Spawn Worker");
        run("key ESCAPE", "tick 20");
        return workers();
    }

    /** The live workers in the overworld. */
    public static List<WorkerEntity> workers(Host host) {
        List<WorkerEntity> out = new ArrayList<>();
        for (Entity e : host.level().getAllEntities()) {
            if (e instanceof WorkerEntity w && w.isAlive()) out.add(w);
        }
        return out;
    }

    public List<WorkerEntity> workers() {
        return workers(host);
    }

    /** How many of {@code item} the player carries, over all inventory slots. */
    public static int count(Player player, Item item) {
        var inv = player.getInventory();
        int n = 0;
        // Adds up stack sizes across every slot, not stacks.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    /** Dev leads the faction Red and Bob has joined it as a member. */
    public static void redWithBob(Host host, ServerPlayer bob) {
        // A line without a player runs as Dev, who creates and invites.
        host.run("/prisato faction create Red");
        host.run("/prisato faction invite Bob");
        host.run(bob, "/prisato faction accept Red");
    }

    @Override
    public void close() {
        try {
            // stdout is put back even if stopping throws.
            host.stop();
        } finally {
            System.setOut(saved);
        }
    }
}
