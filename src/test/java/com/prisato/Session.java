package com.prisato;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.prisato.block.CommandTableBlockEntity;
import com.prisato.entity.WorkerEntity;

import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** A booted host whose standard output is kept, so a test reads what the player was shown. */
public final class Session implements AutoCloseable {
    /** Where the starter table goes: on the grass east of the player. */
    public static final BlockPos TABLE = new BlockPos(2, 65, 0);

    private final PrintStream saved = System.out;
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    public final Host host;

    public Session() {
        OutputStream both = new OutputStream() {
            @Override
            public void write(int b) {
                seen.write(b);
                saved.write(b);
            }
        };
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
        return seen.toString(StandardCharsets.UTF_8);
    }

    /** Runs launcher lines; returns what they printed. */
    public String run(String... lines) {
        int from = seen.size();
        for (String line : lines) host.run(line);
        byte[] bytes = seen.toByteArray();
        return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
    }

    /** Places the starter table at {@link #TABLE} and returns it. */
    public CommandTableBlockEntity placeTable() {
        run("look 2.5 64.5 0.5", "use 2 64 0");
        return (CommandTableBlockEntity) host.level().getBlockEntity(TABLE);
    }

    /** Places the table, switches its respawn off and spawns {@code n} workers from its screen. */
    public List<WorkerEntity> crew(int n) {
        placeTable();
        run("use 2 65 0", "button Respawn: On");
        for (int i = 0; i < n; i++) run("button Spawn Worker");
        run("key ESCAPE", "tick 20");
        return workers();
    }

    /** The live workers in the overworld. */
    public List<WorkerEntity> workers() {
        List<WorkerEntity> out = new ArrayList<>();
        for (Entity e : host.level().getAllEntities()) {
            if (e instanceof WorkerEntity w && w.isAlive()) out.add(w);
        }
        return out;
    }

    @Override
    public void close() {
        try {
            host.stop();
        } finally {
            System.setOut(saved);
        }
    }
}
