package com.prisato.social;

import static com.prisato.social.Chat.seen;
import static com.prisato.social.Chat.shows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prisato.Config;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** F9: Bob, a non-op, may use Dev's table and command Dev's worker once they share a faction, and not before. */
class AllianceTest {
    private static final BlockPos DEV_TABLE = new BlockPos(2, 65, 0);
    private Host host;
    private ServerPlayer bob;

    @BeforeEach
    void boot() {
        host = Host.boot();
        for (String line : new String[] {"look 2.5 64.5 0.5", "use 2 64 0", "use 2 65 0", "button Spawn Worker",
                "tick 40", "key ESCAPE"}) {
            host.run(line);
        }
        bob = host.login("Bob");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private void redWithBob() {
        host.run("/prisato faction create Red");
        host.run("/prisato faction invite Bob");
        host.run(bob, "/prisato faction accept Red");
    }

    @Test
    void anAllyMayOpenTheTableAStrangerMayNot() {
        assertTrue(Config.LOCK_TABLE_INVENTORY.get()); // the default
        shows(seen(() -> useAt(DEV_TABLE)), "This Command Table belongs to someone else.");
        assertFalse(bob.containerMenu instanceof CommandTableMenu);
        redWithBob();
        assertFalse(seen(() -> useAt(DEV_TABLE)).contains("belongs to someone else"));
        assertTrue(bob.containerMenu instanceof CommandTableMenu);
    }

    @Test
    void anAllysOrderMovesDevsWorkerAStrangersDoesNot() {
        Config.WORKERS_ATTACK_WORKERS.set(false); // else Bob's and Dev's workers fight while they are strangers
        try {
            WorkerEntity worker = host.level().getEntitiesOfClass(WorkerEntity.class,
                    new AABB(-20, 60, -20, 20, 70, 20), w -> w.isOwnedBy(host.player().getUUID())).get(0);
            useAt(new BlockPos(-2, 64, 0)); // Bob places his starter table at -2 65 0
            send(new EnterRtsPayload(new BlockPos(-2, 65, 0)));
            BlockPos target = new BlockPos(-6, 65, 8);
            MoveOrderPayload move = new MoveOrderPayload(target, false, List.of(worker.getId()));

            send(move);
            host.tick(100);
            assertTrue(worker.distanceToSqr(Vec3.atBottomCenterOf(target)) > 16, worker.position().toString());

            redWithBob();
            send(move);
            host.tick(100);
            assertTrue(worker.distanceToSqr(Vec3.atBottomCenterOf(target)) < 4, worker.position().toString());
        } finally {
            Config.WORKERS_ATTACK_WORKERS.set(true);
        }
    }

    /** Bob right-clicks the block from its top, with what he holds. */
    private void useAt(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        if (!host.level().getBlockState(pos).useWithoutItem(host.level(), bob, hit).consumesAction()) {
            ItemStack held = bob.getItemBySlot(EquipmentSlot.MAINHAND);
            held.getItem().useOn(new UseOnContext(host.level(), bob, InteractionHand.MAIN_HAND, held, hit));
        }
    }

    /** A payload from Bob's client, as the network hands it to the server: decoded, with Bob as sender. */
    private void send(CustomPacketPayload payload) {
        PayloadRegistry.deliver(PayloadRegistry.Flow.TO_SERVER, payload, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public Player player() {
                return bob;
            }
        });
    }
}
