/*
 * Boots a session host, asks for the help text and places the starter table with the session
 * helper. It then checks three things: the printed help has the /follow entry, the block at the
 * table spot is the registered command table, and the table's owner is the host's player.
 */
package com.prisato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prisato.block.CommandTableBlockEntity;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The mod starts through the host as NeoForge starts it: commands answer and the starter table places. */
class StartTest {
    @Test
    void bootsAndPlacesTheStarterTable() {
        try (Session s = new Session()) {
            s.run("/prisato help");
            s.placeTable();
            String text = s.all();
            assertTrue(text.contains("  /follow - "), text);

            // Using the block at 2 64 0 places the table one block up, on the same spot as
            // Session.TABLE.
            BlockPos placed = new BlockPos(2, 65, 0);
            assertEquals(ModRegistry.COMMAND_TABLE.get(), s.host.level().getBlockState(placed).getBlock());
            CommandTableBlockEntity table = assertInstanceOf(CommandTableBlockEntity.class, s.host.level().getBlockEntity(placed));
            // The table records the player who placed it as its owner, so the owner must equal the
            // host player's UUID.
            assertEquals(s.host.player().getUUID(), table.getOwner());
        }
    }
}
