/*
 * Checks behaviour that workers start by themselves after a game event or a player command, using
 * a fresh Host per test. Before each test the starter table is placed and the worker it recruits
 * is taken as the subject. Each test then drives the game with launcher lines and single ticks. It
 * checks chat and status text, blocks, the worker's position and health, the table's storage and
 * chunk tickets. tickUntil polls a condition once per tick, said captures printed text, and near
 * measures horizontal distance to the worker. The static WATER_CLUTCH setting is restored after
 * every test so a test that turns it off cannot leak into the next one.
 */
package com.prisato.entity;

import static com.prisato.Session.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import com.prisato.Config;
import com.prisato.RtsTickets;
import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;

import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What workers do by themselves, each started by the game event or the player's command that
 * sets it off, and checked on what the player sees: chat, blocks, the worker and the storage.
 */
class WorkerAutonomyTest {
    private Host host;
    /**
     * Set in boot to the first worker found within 16 blocks of the table; each test acts on this
     * one worker.
     */
    private WorkerEntity worker;

    @BeforeEach
    void boot() {
        host = Host.boot();
        Session.placeTable(host);
        host.tick(20); // the table recruits its first worker
        worker = host.level().getEntitiesOfClass(WorkerEntity.class, new net.minecraft.world.phys.AABB(Session.TABLE).inflate(16))
                .get(0);
    }

    @AfterEach
    void stop() {
        // Restored before the host stops, so it is reset even when
        // theWaterClutchTakesTheFallDamage fails after switching the clutch off.
        Config.WATER_CLUTCH.set(true);
        host.stop();
    }

    private CommandTableBlockEntity table() {
        return Session.table(host);
    }

    /** Ticks until the condition holds; false when it did not within the ticks given. */
    private boolean tickUntil(int ticks, BooleanSupplier done) {
        // The condition is checked before each tick, so a condition that already holds costs no
        // tick. With ticks = 0 it is checked once and nothing is ticked.
        for (int i = 0; i < ticks; i++) {
            if (done.getAsBoolean()) return true;
            host.tick(1);
        }
        // One last check covers the state after the final tick; without it a condition met on that
        // tick would be reported as false.
        return done.getAsBoolean();
    }

    /** What the player is told (standard output) while the line runs. */
    private String said(String line) {
        return Session.run(host, line);
    }

    private boolean near(double x, double z, double r) {
        // Only X and Z count, so a worker standing on a step or a slope still counts as arrived.
        return Math.hypot(worker.getX() - x, worker.getZ() - z) <= r;
    }

    @Test
    void queuedMovesRunInTurnAndStatusShowsWhyOneFailed() {
        host.run("look 12.5 65 0.5");
        assertTrue(said("/prisato move").contains("Moving 1 workers."));
        host.run("look 12.5 65 8.5");
        assertTrue(said("/prisato queue").contains("Queued move for 1 workers."));
        assertTrue(tickUntil(400, () -> near(12.5, 0.5, 1.5)));
        // At the moment the worker reaches the first spot it must not already be near the second,
        // which shows the queued move waited its turn.
        assertFalse(near(12.5, 8.5, 3));
        assertTrue(tickUntil(400, () -> near(12.5, 8.5, 1.5)));

        // walled in with bedrock, the next move cannot be done
        BlockPos at = worker.blockPosition();
        // A solid 3x3x4 bedrock box is built around the worker, then its two body cells are
        // cleared, so it stands enclosed but not inside a block.
        host.run(String.format("/fill %d %d %d %d %d %d bedrock", at.getX() - 1, at.getY() - 1, at.getZ() - 1,
                at.getX() + 1, at.getY() + 2, at.getZ() + 1));
        host.run(String.format("/fill %d %d %d %d %d %d air", at.getX(), at.getY(), at.getZ(), at.getX(), at.getY() + 1, at.getZ()));
        host.run("look -20.5 65 -20.5");
        said("/prisato move");
        // The long wait gives the move time to be given up as failed, after which the worker is
        // idle.
        assertTrue(tickUntil(1500, () -> worker.isIdle()));
        String status = said("/prisato status");
        // The status line must name the same reason the worker reports, with a count of 1.
        assertTrue(status.contains("1 workers, 1 idle, 1 failed | 1x " + worker.lastFailureReason()), status);
    }

    @Test
    void aBadlyWoundedWorkerWalksToTheTableAndHeals() {
        host.run("look 14.5 65 0.5");
        said("/prisato move");
        assertTrue(tickUntil(400, () -> near(14.5, 0.5, 1.5)));
        // 14 of 20 health leaves 6. The worker must start recovering within 20 ticks, walk back to
        // within 3 blocks of 2.5 0.5, then finish with at least 17 health.
        worker.hurt(host.level().damageSources().generic(), 14.0F); // 6 of 20 left
        assertTrue(tickUntil(20, worker::isRecovering));
        assertTrue(tickUntil(400, () -> near(2.5, 0.5, 3.0)));
        assertTrue(tickUntil(600, () -> !worker.isRecovering()));
        assertTrue(worker.getHealth() >= 17.0F, "health " + worker.getHealth());
    }

    @Test
    void aWorkerFightsAZombieThatComesClose() {
        host.run("look 40.5 65 0.5"); // beyond the table's 32-block defence radius
        said("/prisato move");
        assertTrue(tickUntil(600, () -> near(40.5, 0.5, 1.5)));
        // The zombie appears 3 blocks east of the worker, at the same Z.
        host.run(String.format("/summon zombie %.1f 65 %.1f", worker.getX() + 3, worker.getZ()));
        Zombie zombie = host.level().getEntitiesOfClass(Zombie.class, worker.getBoundingBox().inflate(8)).get(0);
        assertTrue(tickUntil(400, () -> !zombie.isAlive()));
        assertTrue(worker.isAlive());
    }

    @Test
    void aWorkerRunsFromASwellingCreeper() {
        use("button Stance"); // defensive -> hold fire: no hunting, so the creeper gets to swell
        assertEquals(CommandTableBlockEntity.Stance.HOLD_FIRE, table().stance());
        host.run(String.format("/tp %.1f 65 %.1f", worker.getX(), worker.getZ() + 1));
        host.run(String.format("/summon creeper %.1f 65 %.1f", worker.getX() + 2, worker.getZ() + 1));
        Creeper creeper = host.level().getEntitiesOfClass(Creeper.class, worker.getBoundingBox().inflate(8)).get(0);
        // A positive swell direction means the creeper has begun to ignite.
        assertTrue(tickUntil(60, () -> creeper.getSwellDir() > 0));
        assertTrue(tickUntil(60, () -> !creeper.isAlive() || worker.distanceTo(creeper) > 6.0),
                "distance " + worker.distanceTo(creeper));
        // Checked again on its own because the wait above also ends when the creeper dies, and
        // that alone must not pass the test.
        assertTrue(worker.distanceTo(creeper) > 6.0);
    }

    private void use(String button) {
        // Opens the table at 2 65 0, presses the named button, then closes the screen with Escape
        // so later lines act in the world.
        host.run("use 2 65 0");
        host.run(button);
        host.run("key ESCAPE");
    }

    @Test
    void aWorkerPutsOnIronArmourFromTheStorage() {
        table().insert(new ItemStack(Items.IRON_HELMET));
        table().insert(new ItemStack(Items.IRON_CHESTPLATE));
        table().insert(new ItemStack(Items.IRON_LEGGINGS));
        table().insert(new ItemStack(Items.IRON_BOOTS));
        host.tick(420); // one slot every 100 ticks
        assertEquals(Items.IRON_HELMET, worker.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertEquals(Items.IRON_CHESTPLATE, worker.getItemBySlot(EquipmentSlot.CHEST).getItem());
        assertEquals(Items.IRON_LEGGINGS, worker.getItemBySlot(EquipmentSlot.LEGS).getItem());
        assertEquals(Items.IRON_BOOTS, worker.getItemBySlot(EquipmentSlot.FEET).getItem());
        // The chestplate must have left the storage, not merely been copied onto the worker.
        assertEquals(0, table().count(Items.IRON_CHESTPLATE));
    }

    @Test
    void looseItemsOnAWorkersWayGoIntoTheStorage() {
        // Three wheat are dropped at x 8.5 on the worker's own Z line, between it and the target
        // at x 14.5, so they lie on its way.
        host.level().addFreshEntity(new ItemEntity(host.level(), 8.5, 65, worker.getZ(), new ItemStack(Items.WHEAT, 3)));
        host.run(String.format("look 14.5 65 %.1f", worker.getZ()));
        said("/prisato move");
        assertTrue(tickUntil(400, () -> near(14.5, worker.getZ(), 1.5)));
        // Extra ticks after arrival let the picked-up items reach the storage.
        host.tick(20);
        assertEquals(3, table().count(Items.WHEAT));
        // No item entity may remain within 20 blocks, so none of the stack was left lying.
        assertTrue(host.level().getEntitiesOfClass(ItemEntity.class, worker.getBoundingBox().inflate(20)).isEmpty());
    }

    @Test
    void aWorkerBuriedInAWallGetsOut() {
        BlockPos at = worker.blockPosition();
        // The stone column fills the worker's body cells and the two above them, from y to y + 3.
        host.run(String.format("/fill %d %d %d %d %d %d stone", at.getX(), at.getY(), at.getZ(),
                at.getX(), at.getY() + 3, at.getZ())); // stone where its body is, and above
        assertTrue(worker.isInWall());
        assertTrue(tickUntil(100, () -> !worker.isInWall()));
        // The worker must end at y + 4, on top of the column, rather than stepping out sideways.
        assertEquals(at.getY() + 4, worker.getBlockY());
    }

    @Test
    void theWaterClutchTakesTheFallDamage() {
        // The edge 8 85 8 counts as a safe drop while the clutch is on, and a 20-block fall there
        // leaves the worker at full health.
        BlockPos edge = new BlockPos(8, 85, 8); // twenty blocks over the ground
        assertTrue(WorkerActions.safeToDrop(host.level(), edge));
        worker.teleportTo(worker.getX(), 85, worker.getZ());
        assertTrue(tickUntil(100, worker::onGround));
        assertEquals(20.0F, worker.getHealth());

        Config.WATER_CLUTCH.set(false);
        // With the clutch off the same edge is unsafe, and the same fall must now cost health.
        assertFalse(WorkerActions.safeToDrop(host.level(), edge)); // a path may not lead off that edge
        worker.teleportTo(worker.getX(), 85, worker.getZ());
        assertTrue(tickUntil(100, worker::onGround));
        assertTrue(worker.getHealth() < 20.0F, "health " + worker.getHealth());
    }

    @Test
    void workersOpenAndShutDoorsAndGatesAndNeverTrampleFarmland() {
        // a wall across x = 8 with an oak door in it
        host.run("/fill 8 65 -6 8 67 6 stone");
        // A door takes two blocks, its lower and upper half, placed separately.
        host.run("/setblock 8 65 0 oak_door[half=lower]");
        host.run("/setblock 8 66 0 oak_door[half=upper]");
        host.run("/tp 16.5 65 0.5"); // beyond the wall, ordering the worker over to this side
        // The player stands past the wall at x 16.5, and the order is for x 12.5, so the worker
        // has to cross the doorway.
        walkThrough("look 12.5 65 0.5", 12.5);
        // back through a fence gate in its place
        host.run("/setblock 8 65 0 oak_fence_gate");
        // The gate is one block high, so the upper doorway cell is cleared to air.
        host.run("/setblock 8 66 0 air");
        host.run("/tp -4.5 65 0.5");
        walkThrough("look 4.5 65 0.5", 4.5);

        BlockPos field = worker.blockPosition().below();
        host.run(String.format("/setblock %d %d %d farmland", field.getX(), field.getY(), field.getZ()));
        // The worker is lifted above the new farmland and dropped onto it, and the farmland block
        // must still be there after it lands.
        worker.teleportTo(worker.getX(), 67, worker.getZ());
        assertTrue(tickUntil(40, worker::onGround));
        assertEquals(Blocks.FARMLAND, host.level().getBlockState(field).getBlock());
    }

    /** Orders the worker to the looked-at spot; the doorway at 8 65 0 opens on the way and is shut afterwards. */
    private void walkThrough(String look, double x) {
        host.run(look);
        said("/prisato move");
        BlockPos doorway = new BlockPos(8, 65, 0);
        // The array lets the lambda record state across ticks; |= keeps true once the doorway has
        // been seen open on any tick.
        boolean[] opened = {false};
        assertTrue(tickUntil(600, () -> {
            opened[0] |= host.level().getBlockState(doorway).getValue(BlockStateProperties.OPEN);
            return near(x, 0.5, 1.5);
        }));
        assertTrue(opened[0]);
        // 60 ticks after arrival the doorway must be shut again.
        host.tick(60);
        assertFalse(host.level().getBlockState(doorway).getValue(BlockStateProperties.OPEN));
    }

    @Test
    void aWorkerFarFromAnyPlayerKeepsItsChunksLoaded() {
        ChunkPos chunk = new ChunkPos(worker.blockPosition());
        host.tick(40);
        assertFalse(host.level().getChunkSource().hasTicket(RtsTickets.WORK, chunk));
        host.run("/tp 150 65 0"); // the worker still ticks, but 48 blocks west of it is past the player's view
        host.tick(40);
        assertTrue(host.level().getChunkSource().hasTicket(RtsTickets.WORK, chunk));
        host.run("/tp 400 65 400"); // the player leaves: only the ticket keeps the worker ticking
        host.tick(100); // past the ticket's 60-tick lifespan: the worker has renewed it
        assertTrue(host.level().getChunkSource().hasTicket(RtsTickets.WORK, chunk));
    }

    @Test
    void theOwnerHearsWhoKilledAWorker() {
        host.run(String.format("/summon zombie %.1f 65 %.1f", worker.getX() + 1, worker.getZ()));
        Zombie zombie = host.level().getEntitiesOfClass(Zombie.class, worker.getBoundingBox().inflate(8)).get(0);
        BlockPos at = worker.blockPosition();
        // seen captures the chat printed during the fatal hit. The position is taken before the
        // hit, so the expected text uses the block the worker died on.
        String text = seen(() -> worker.hurt(host.level().damageSources().mobAttack(zombie), 100.0F));
        assertTrue(text.contains("[Colony] One of your workers was killed by " + zombie.getName().getString()
                + " near " + at.getX() + ", " + at.getY() + ", " + at.getZ() + "."), text);
    }
}
