/*
 * Runs three in-game scenarios, each in its own Session closed by try-with-resources, and checks
 * the upkeep workers do unprompted. A worker that is not kept goes away but leaves its gear
 * behind. A scaffold whose builder is gone disappears on its own schedule without dropping an
 * item. A climbing worker keeps only the scaffold it stands on. Time is driven by "tick" lines,
 * and the results are read back from entities, blocks and command output.
 */
package com.prisato.crew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prisato.ModRegistry;
import com.prisato.Session;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;
import com.prisato.util.ToolTier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** What workers see to on their own: checking in with their table, and clearing their scaffolds away. */
class WorkerUpkeepTest {
    @Test
    void aWorkerWithNoTableLeavesTheWorld() {
        try (Session s = new Session()) {
            s.run("/summon prisato:worker 6 65 6", "/summon prisato:worker -6 65 6");
            assertEquals(2, s.workers().size());
            // Only the first of the two workers is bound, to the position 10 65 10, and given a
            // helmet, so the test can see that this binding alone does not keep it in the world.
            s.workers().get(0).bindToTable(new BlockPos(10, 65, 10), s.host.player().getUUID(), ToolTier.DIAMOND);
            s.workers().get(0).setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            s.run("tick 41");
            // Both workers must be gone after 41 ticks; on failure the supplier runs "entities" so
            // the message lists what is still there.
            assertEquals(0, s.workers().size(), () -> s.run("entities"));
            // The box is centred on the first worker's summon spot and grown by 8 blocks, so it
            // finds the helmet even if the worker moved a little before leaving.
            assertEquals(1, s.host.level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(6, 65, 6)).inflate(8),
                    e -> e.getItem().is(Items.IRON_HELMET)).size()); // its helmet stays behind
        }
    }

    @Test
    void aLeftScaffoldGoesOnItsScheduledTick() {
        try (Session s = new Session()) {
            WorkerEntity builder = s.crew(1).get(0);
            BlockPos step = new BlockPos(8, 66, 8);
            assertTrue(WorkerActions.placeScaffold(builder, step));
            builder.discard(); // nobody is left to tear it down
            // At 390 ticks the scaffold must still stand, and by 410 it must be gone, which pins
            // its removal into that 20-tick window.
            s.run("tick 390");
            assertEquals(ModRegistry.SCAFFOLD.get(), s.host.level().getBlockState(step).getBlock());
            s.run("tick 20");
            assertTrue(s.host.level().getBlockState(step).isAir());
            // No item entity within 2 blocks means the removal dropped nothing.
            assertTrue(s.host.level().getEntitiesOfClass(ItemEntity.class, new AABB(step).inflate(2)).isEmpty());
        }
    }

    @Test
    void aWorkerClimbsBesideAColumnTopAndStaysOnItsLastScaffold() { // under a move
        try (Session s = new Session()) {
            WorkerEntity w = s.crew(1).get(0);
            // The bedrock column runs from y 65 to 69 at 2 1, and the look point is just above its
            // top, so reaching it needs climbing beside the column on scaffolds at z 0.
            s.run("/fill 2 65 1 2 69 1 minecraft:bedrock", "look 2.5 70 1.5", "/prisato move", "tick 600");
            // A Y of at least 69 while on the ground means the worker stands on the top scaffold
            // at 2 68 0 and did not fall back down.
            assertTrue(w.onGround() && w.getY() >= 69, () -> s.run("entities")); // not fallen back
            Session.shows(s.run("/prisato status"), "1 idle, 0 failed");
            // The three cells 2 66 0 to 2 68 0 must hold two air blocks and one scaffold, so only
            // the scaffold under the worker remains.
            Session.shows(s.run("show 2 66 0 2 68 0"), "2 minecraft:air", "1 prisato:scaffold"); // the lower ones went
        }
    }
}
