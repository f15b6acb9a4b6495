package com.prisato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.prisato.block.CommandTableBlockEntity;

import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The mod starts through the host as NeoForge starts it: commands answer and the starter table places. */
class StartTest {
    @Test
    void bootsAndPlacesTheStarterTable() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        Host host;
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            host = Host.boot();
            host.run("/prisato help");
            host.run("look 2.5 64.5 0.5");
            host.run("use 2 64 0");
        } finally {
            System.setOut(out);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("  /follow - "), text);

        BlockPos placed = new BlockPos(2, 65, 0);
        assertEquals(ModRegistry.COMMAND_TABLE.get(), host.level().getBlockState(placed).getBlock());
        CommandTableBlockEntity table = assertInstanceOf(CommandTableBlockEntity.class, host.level().getBlockEntity(placed));
        assertEquals(host.player().getUUID(), table.getOwner());
        host.stop();
    }
}
