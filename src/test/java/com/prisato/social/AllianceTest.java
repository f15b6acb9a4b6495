/*
 * Each test boots a fresh host, places Dev's table, spawns one worker from it, logs Bob in, and
 * stops the host afterwards. Both tests first check that Bob is turned away, then call
 * Session.redWithBob, then repeat the same action and expect it to succeed. The refused try has to
 * come first because the tests never take Bob back out of the faction. useAt imitates a
 * right-click on a block's top face. send hands a payload to the server's handlers as if Bob's
 * client had sent it.
 */
package com.prisato.social;

import static com.prisato.Session.redWithBob;
import static com.prisato.Session.seen;
import static com.prisato.Session.shows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prisato.Config;
import com.prisato.Session;
import com.prisato.entity.WorkerEntity;
import com.prisato.menu.CommandTableMenu;
import com.prisato.network.EnterRtsPayload;
import com.prisato.network.MoveOrderPayload;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Bob (no op) may use Dev's table and order Dev's worker once in Dev's faction, not before. */
class AllianceTest {
    private Host host;
    private ServerPlayer bob;

    @BeforeEach
    void boot() {
        host = Host.boot();
        Session.placeTable(host);
        // The script is split on '|' into one host command per step: open the table, press Spawn
        // Worker, wait 40 ticks, then close the screen.
        for (String line : "use 2 65 0|button Spawn Worker|tick 40|key ESCAPE".split("\\|")) host.run(line);
        // Bob logs in only after setup, so the table and the worker both belong to Dev.
        bob = host.login("Bob");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void anAllyMayOpenTheTableAStrangerMayNot() {
        // The refusal below relies on this setting being on, so this check shows when a failure
        // comes from the setting and not from the faction rule.
        assertTrue(Config.LOCK_TABLE_INVENTORY.get()); // the default
        // seen captures the chat output of the action and shows checks that the refusal message is
        // in it.
        shows(seen(() -> useAt(new BlockPos(2, 65, 0))), "This Command Table belongs to someone else.");
        assertFalse(bob.containerMenu instanceof CommandTableMenu);
        redWithBob(host, bob);
        useAt(new BlockPos(2, 65, 0));
        assertTrue(bob.containerMenu instanceof CommandTableMenu);
    }

    @Test
    void anAllysOrderMovesDevsWorkerAStrangersDoesNot() {
        // The setting is shared by every test in this JVM, so the finally block below puts it back
        // even when an assertion fails.
        Config.WORKERS_ATTACK_WORKERS.set(false); // else the strangers' workers fight
        try {
            // get(0) throws when no worker owned by Dev is within 20 blocks of Bob, so a failed
            // spawn in setup shows up here.
            WorkerEntity worker = host.level().getEntitiesOfClass(WorkerEntity.class,
                    bob.getBoundingBox().inflate(20), w -> w.isOwnedBy(host.player().getUUID())).get(0);
            useAt(new BlockPos(-2, 64, 0)); // Bob's starter table
            send(new EnterRtsPayload(new BlockPos(-2, 65, 0)));
            BlockPos target = new BlockPos(-6, 65, 8);
            // The same payload is sent before and after joining the faction, so the faction is the
            // only thing that changes between the two tries.
            MoveOrderPayload move = new MoveOrderPayload(target, false, List.of(worker.getId()));

            send(move);
            host.tick(100);
            assertTrue(worker.distanceToSqr(Vec3.atBottomCenterOf(target)) > 16);

            redWithBob(host, bob);
            send(move);
            host.tick(100);
            assertTrue(worker.distanceToSqr(Vec3.atBottomCenterOf(target)) < 4);
        } finally {
            Config.WORKERS_ATTACK_WORKERS.set(true);
        }
    }

    /** Bob right-clicks the block's top. */
    private void useAt(BlockPos pos) {
        // The hit point is the centre of the block raised by 0.5, which puts it on the middle of
        // the top face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        // The block's own use is tried first. Only when it does not consume the action is the held
        // item used on the block.
        if (!host.level().getBlockState(pos).useWithoutItem(host.level(), bob, hit).consumesAction()) {
            var held = bob.getInventory().getSelected();
            held.getItem().useOn(new UseOnContext(host.level(), bob, InteractionHand.MAIN_HAND, held, hit));
        }
    }

    /** A payload from Bob's client, decoded, Bob the sender. */
    private void send(CustomPacketPayload payload) {
        PayloadRegistry.deliver(PayloadRegistry.Flow.TO_SERVER, payload, new IPayloadContext() {
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                // Passing Runnable::run as the executor runs the work at once on the calling
                // thread, so the handler's effects are in place when send returns.
                return CompletableFuture.runAsync(work, Runnable::run);
            }

            public Player player() {
                // Handlers that ask for the sender get Bob.
                return bob;
            }
        });
    }
}
