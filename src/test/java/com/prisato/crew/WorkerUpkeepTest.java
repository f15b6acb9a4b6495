package com.prisato.crew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prisato.ModRegistry;
import com.prisato.Session;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;
import com.prisato.util.ToolTier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** What workers see to on their own: checking in with their table, and clearing their scaffolds away. */
class WorkerUpkeepTest {
    @Test
    void aWorkerWithNoTableLeavesTheWorld() { // W24
        try (Session s = new Session()) {
            s.run("/summon prisato:worker 6 65 6", "/summon prisato:worker -6 65 6");
            assertEquals(2, s.workers().size());
            s.workers().get(0).bindToTable(new BlockPos(10, 65, 10), s.host.player().getUUID(), ToolTier.DIAMOND);
            s.run("tick 41");
            assertEquals(0, s.workers().size(), () -> s.run("entities"));
        }
    }

    @Test
    void aLeftScaffoldGoesOnItsScheduledTick() { // W26
        try (Session s = new Session()) {
            WorkerEntity builder = s.crew(1).get(0);
            BlockPos step = new BlockPos(8, 66, 8);
            assertTrue(WorkerActions.placeScaffold(builder, step));
            builder.discard(); // nobody is left to tear it down
            s.run("tick 390");
            assertEquals(ModRegistry.SCAFFOLD.get(), s.host.level().getBlockState(step).getBlock());
            s.run("tick 20");
            assertTrue(s.host.level().getBlockState(step).isAir());
            assertTrue(s.host.level().getEntitiesOfClass(ItemEntity.class, new AABB(step).inflate(2)).isEmpty());
        }
    }
}
