package com.prisato.gametest;

import com.prisato.ModRegistry;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.combat.CombatDirector;
import com.prisato.combat.Formation;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.AttackOrder;
import com.prisato.entity.order.MoveToOrder;
import com.prisato.entity.order.WorkerOrder;
import com.prisato.util.PathDebug;
import com.prisato.util.ToolTier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-engine pathing checks. Each case builds a structure, spawns workers, gives them an order
 * and succeeds only once they have reached the goal; otherwise the test times out and fails
 * with a report of where each worker ended up, his order, his last failure and the vanilla
 * path's state.
 */
@GameTestHolder("prisato")
@PrefixGameTestTemplate(false)
public final class PathingTests {

    private static final String ARENA = "arena";

    private PathingTests() {}

    /** Place a Command Table at a fixed relative spot, give it a test owner and switch respawn off. */
    private static BlockPos table(GameTestHelper h) {
        // This is a static flag, so it stays on for every later test in the same run.
        PathDebug.enabled = true; // debug output on for the test run
        BlockPos rel = new BlockPos(1, 2, 1);
        h.setBlock(rel, ModRegistry.COMMAND_TABLE.get().defaultBlockState());
        BlockPos abs = h.absolutePos(rel);
        if (h.getLevel().getBlockEntity(abs) instanceof CommandTableBlockEntity t) {
            // The same name-based UUID is used when binding workers, so table and workers share
            // one owner.
            t.setOwner(UUID.nameUUIDFromBytes("prisato-test".getBytes()));
            // The button with index 0 is pressed only while respawn is on, so the call turns
            // respawn off rather than toggling it blindly.
            if (t.respawnEnabled()) t.handleButton(0);
        }
        return abs;
    }

    /** Spawn one worker bound to {@code table}, standing at the given relative feet position. */
    private static WorkerEntity worker(GameTestHelper h, BlockPos tableAbs, int x, int y, int z) {
        ServerLevel level = h.getLevel();
        WorkerEntity w = ModRegistry.WORKER.get().create(level);
        BlockPos abs = h.absolutePos(new BlockPos(x, y, z));
        // The half-block offsets put the feet at the centre of the block, not on its corner.
        w.moveTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0, 0);
        w.bindToTable(tableAbs, UUID.nameUUIDFromBytes("prisato-test".getBytes()), ToolTier.DIAMOND);
        level.addFreshEntity(w);
        org.slf4j.LoggerFactory.getLogger("prisato-test").info(
            "[path] worker spawned at {} standing on {} (feet block {})",
            abs.toShortString(), level.getBlockState(abs.below()).getBlock(),
            level.getBlockState(abs).getBlock());
        return w;
    }

    /** A box of {@code wall} blocks: walls on the outer edge at y=2..4, ceiling at y=5,
     *  x0..x1 and z0..z1 inclusive. The caller owns the opening. */
    private static void house(GameTestHelper h, int x0, int z0, int x1, int z1, net.minecraft.world.level.block.Block wall) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
            // Walls rise only on the outer edge, while the ceiling at y=5 covers the whole x0..x1,
            // z0..z1 area. The door replaces two wall blocks afterwards.
            for (int y = 2; y <= 4; y++) {
                if (edge) h.setBlock(new BlockPos(x, y, z), wall.defaultBlockState());
            }
            h.setBlock(new BlockPos(x, 5, z), wall.defaultBlockState());
        }
    }

    /** A two-block oak door at the given relative spot (y=2 and y=3), facing {@code facing}. */
    private static void door(GameTestHelper h, int x, int z, net.minecraft.core.Direction facing) {
        BlockState lower = Blocks.OAK_DOOR.defaultBlockState()
            .setValue(net.minecraft.world.level.block.DoorBlock.FACING, facing)
            .setValue(net.minecraft.world.level.block.DoorBlock.HALF,
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER);
        // The lower half is placed before the upper half, and both get the same facing so they
        // form one door.
        h.setBlock(new BlockPos(x, 2, z), lower);
        h.setBlock(new BlockPos(x, 3, z), lower.setValue(net.minecraft.world.level.block.DoorBlock.HALF,
            net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
        org.slf4j.LoggerFactory.getLogger("prisato-test").info(
            "[path] door placed at {}: lower={} upper={}", h.absolutePos(new BlockPos(x, 2, z)).toShortString(),
            h.getBlockState(new BlockPos(x, 2, z)), h.getBlockState(new BlockPos(x, 3, z)));
    }

    /** Describe the worker's position, distance to the goal, order, last failure and vanilla path. */
    private static String report(GameTestHelper h, WorkerEntity w, Vec3 goalAbs) {
        BlockPos rel = h.relativePos(w.blockPosition());
        WorkerOrder o = w.currentOrder();
        net.minecraft.world.level.pathfinder.Path p = w.getNavigation().getPath();
        // A path that does not reach tells whether the worker gave up on the door or never found
        // it.
        String path = p == null ? "no vanilla path" : p.isDone() ? "vanilla path done"
            : "vanilla path " + p.getNextNodeIndex() + "/" + p.getNodeCount()
                + (p.canReach() ? " (reaches)" : " (does NOT reach)");
        return "worker at " + rel.toShortString() + " ("
            + String.format("%.1f", Math.hypot(w.getX() - goalAbs.x, w.getZ() - goalAbs.z))
            + " from goal), alive=" + w.isAlive()
            + ", order=" + (o == null ? "none" : o.getClass().getSimpleName() + " '" + o.describe() + "'")
            + ", last failure=" + w.lastFailureReason()
            + ", " + path;
    }

    /** Succeed once the worker is within arrival range of {@code goalAbs} and {@code alsoCheck} passes. */
    private static void arrive(GameTestHelper h, WorkerEntity w, Vec3 goalAbs, Runnable alsoCheck) {
        h.succeedWhen(() -> {
            if (!w.isAlive()) throw new GameTestAssertException("the worker is gone (removed or killed)");
            // Arrival allows 1.6 blocks horizontally and 1.5 vertically, so standing next to the
            // goal block counts.
            boolean there = Math.hypot(w.getX() - goalAbs.x, w.getZ() - goalAbs.z) <= 1.6
                && Math.abs(w.getY() - goalAbs.y) <= 1.5;
            if (!there) throw new GameTestAssertException("did not arrive: " + report(h, w, goalAbs));
            // Extra checks run only after arrival, so a broken wall fails at arrival, not partway
            // through.
            if (alsoCheck != null) alsoCheck.run();
        });
    }

    /** A goal block in RELATIVE coords -> the absolute point a worker standing ON it finishes at. */
    private static Vec3 goal(GameTestHelper h, int x, int y, int z) {
        BlockPos abs = h.absolutePos(new BlockPos(x, y, z));
        // Bottom centre of the block. For example, relative (24,2,24) gives absolute x+0.5, y,
        // z+0.5.
        return new Vec3(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
    }

    private static void move(WorkerEntity w, Vec3 goalAbs) {
        w.setOrder(new MoveToOrder(goalAbs, 1.2).fromPlayer());
    }

    /** Track the highest relative y the worker reaches; the check fails if he climbed over the building. */
    private static Runnable stayedLow(GameTestHelper h, WorkerEntity w, int maxRelY) {
        // A one-element array lets the tick lambda update the maximum it has captured.
        double[] highest = {Double.NEGATIVE_INFINITY};
        h.onEachTick(() -> highest[0] = Math.max(highest[0], h.relativeVec(w.position()).y));
        return () -> {
            // The 0.6 margin allows a step or a jump in place. Anything higher means he stood on a
            // wall or the roof, whose top is at y=6.
            if (highest[0] > maxRelY + 0.6) throw new GameTestAssertException(
                "he went OVER the building (got up to height " + String.format("%.1f", highest[0])
                + ") instead of through the door");
        };
    }

    /** Check that every wall and ceiling block of the house is still there, except the door's two blocks. */
    private static Runnable intact(GameTestHelper h, int x0, int z0, int x1, int z1, net.minecraft.world.level.block.Block wall, int doorX, int doorZ) {
        return () -> {
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                for (int y = 2; y <= 5; y++) {
                    // Only edge blocks at y=2..4 and the full ceiling at y=5 are checked, matching
                    // what house places.
                    if (!(edge || y >= 5)) continue;
                    // The door's two blocks, y=2 and y=3, are skipped, since opening the door
                    // changes their state.
                    if (x == doorX && z == doorZ && y <= 3) continue; // the door itself
                    BlockPos rel = new BlockPos(x, y, z);
                    if (!h.getBlockState(rel).is(wall)) throw new GameTestAssertException(
                        "he got there by breaking the building at " + rel.toShortString() + " instead of using the door");
                }
            }
        };
    }

    @GameTest(templateNamespace = "prisato", template = ARENA, timeoutTicks = 400)
    public static void walkOpenField(GameTestHelper h) {
        BlockPos t = table(h);
        WorkerEntity w = worker(h, t, 4, 2, 4);
        Vec3 g = goal(h, 24, 2, 24);
        move(w, g);
        arrive(h, w, g, null);
    }

    @GameTest(templateNamespace = "prisato", template = ARENA, timeoutTicks = 900)
    public static void leaveHouseByDoor(GameTestHelper h) {
        BlockPos t = table(h);
        house(h, 10, 10, 16, 16, Blocks.OAK_PLANKS);
        // The door sits in the z=10 wall, so the only way out faces away from the goal at z=22.
        // The worker must turn back to use it.
        door(h, 13, 10, net.minecraft.core.Direction.NORTH); // faces -Z
        // He starts inside at z=14, with wall at z=16 between him and the goal.
        WorkerEntity w = worker(h, t, 13, 2, 14);
        Vec3 g = goal(h, 13, 2, 22);
        move(w, g);
        // He must get out through the door: not by breaking the walls and not over the roof.
        Runnable low = stayedLow(h, w, 2);
        Runnable walls = intact(h, 10, 10, 16, 16, Blocks.OAK_PLANKS, 13, 10);
        // Walls are checked before height, so breaking through is reported ahead of climbing.
        arrive(h, w, g, () -> { walls.run(); low.run(); });
    }

    @GameTest(templateNamespace = "prisato", template = ARENA, timeoutTicks = 900)
    public static void enterHouseByDoor(GameTestHelper h) {
        BlockPos t = table(h);
        house(h, 10, 10, 16, 16, Blocks.OAK_PLANKS);
        door(h, 13, 10, net.minecraft.core.Direction.NORTH);
        WorkerEntity w = worker(h, t, 13, 2, 24);
        Vec3 g = goal(h, 13, 2, 14);
        move(w, g);
        arrive(h, w, g, intact(h, 10, 10, 16, 16, Blocks.OAK_PLANKS, 13, 10));
    }

    /** The same house built from logs instead of planks. */
    @GameTest(templateNamespace = "prisato", template = ARENA, timeoutTicks = 900)
    public static void leaveLogHouseByDoor(GameTestHelper h) {
        BlockPos t = table(h);
        house(h, 10, 10, 16, 16, Blocks.OAK_LOG);
        door(h, 13, 10, net.minecraft.core.Direction.NORTH);
        WorkerEntity w = worker(h, t, 13, 2, 14);
        Vec3 g = goal(h, 13, 2, 22);
        move(w, g);
        arrive(h, w, g, intact(h, 10, 10, 16, 16, Blocks.OAK_LOG, 13, 10));
    }

    /** A fenced pen whose only opening is a gate in the north side. */
    @GameTest(templateNamespace = "prisato", template = ARENA, timeoutTicks = 900)
    public static void leavePenByGate(GameTestHelper h) {
        BlockPos t = table(h);
        // Fence posts are set at i=8..18 on all four sides, with the corners placed twice. The
        // gate then replaces the post at (13,8).
        for (int i = 8; i <= 18; i++) {
            h.setBlock(new BlockPos(i, 2, 8), Blocks.OAK_FENCE.defaultBlockState());
            h.setBlock(new BlockPos(i, 2, 18), Blocks.OAK_FENCE.defaultBlockState());
            h.setBlock(new BlockPos(8, 2, i), Blocks.OAK_FENCE.defaultBlockState());
            h.setBlock(new BlockPos(18, 2, i), Blocks.OAK_FENCE.defaultBlockState());
        }
        h.setBlock(new BlockPos(13, 2, 8), Blocks.OAK_FENCE_GATE.defaultBlockState()
            .setValue(net.minecraft.world.level.block.FenceGateBlock.FACING, net.minecraft.core.Direction.NORTH));
        WorkerEntity w = worker(h, t, 13, 2, 15);
        Vec3 g = goal(h, 13, 2, 24);
        move(w, g);
        arrive(h, w, g, null);
    }

    /** A worker outside the house is ordered to attack a cow inside it; succeeds once the cow is dead. */
    @GameTest(templateNamespace = "prisato", template = ARENA, timeoutTicks = 1200)
    public static void attackInsideHouse(GameTestHelper h) {
        BlockPos t = table(h);
        house(h, 10, 10, 16, 16, Blocks.OAK_PLANKS);
        door(h, 13, 10, net.minecraft.core.Direction.NORTH);
        net.minecraft.world.entity.LivingEntity cow =
            h.spawn(net.minecraft.world.entity.EntityType.COW, new BlockPos(13, 2, 14));
        WorkerEntity w = worker(h, t, 13, 2, 24);
        w.setOrder(new AttackOrder(cow.getId(), 0));
        // This target position is used only in the failure report. Success depends only on the cow
        // dying.
        Vec3 g = new Vec3(cow.getX(), cow.getY(), cow.getZ());
        h.succeedWhen(() -> {
            if (cow.isAlive()) throw new GameTestAssertException(
                "the cow inside is still alive (" + cow.getHealth() + " hp): " + report(h, w, g));
        });
    }

    /** Four workers inside a fenced pen are commanded as a line formation to a point beyond its gate. */
    @GameTest(templateNamespace = "prisato", template = ARENA, timeoutTicks = 1200)
    public static void formationThroughGate(GameTestHelper h) {
        BlockPos t = table(h);
        for (int i = 8; i <= 18; i++) {
            // Together the loops build the same square as leavePenByGate.
            for (int z : new int[] { 8, 18 }) h.setBlock(new BlockPos(i, 2, z), Blocks.OAK_FENCE.defaultBlockState());
            for (int x : new int[] { 8, 18 }) h.setBlock(new BlockPos(x, 2, i), Blocks.OAK_FENCE.defaultBlockState());
        }
        h.setBlock(new BlockPos(13, 2, 8), Blocks.OAK_FENCE_GATE.defaultBlockState()
            .setValue(net.minecraft.world.level.block.FenceGateBlock.FACING, net.minecraft.core.Direction.NORTH));

        // all start side by side inside the pen, then are ordered to the same destination
        List<WorkerEntity> crew = new ArrayList<>();
        // Workers start at x=11..14, z=14, all on the far side of the pen from the gate.
        for (int i = 0; i < 4; i++) crew.add(worker(h, t, 11 + i, 2, 14));
        net.minecraft.core.BlockPos dest = h.absolutePos(new BlockPos(13, 2, 25));
        // The command is delayed 5 ticks so the freshly added workers are in the level first. The
        // arguments are passed as they stand.
        h.runAfterDelay(5, () -> CombatDirector.command(h.getLevel(), crew, dest, 0, Formation.Type.LINE, 1, 1, -1, false, true));
        Vec3 g = Vec3.atBottomCenterOf(dest);
        h.succeedWhen(() -> {
            StringBuilder late = new StringBuilder();
            for (WorkerEntity w : crew) {
                // A formation spreads its members around the destination, so 6 blocks of
                // horizontal slack is allowed instead of 1.6.
                if (!w.isAlive() || Math.hypot(w.getX() - g.x, w.getZ() - g.z) > 6.0) late.append("\n  ").append(report(h, w, g));
            }
            if (late.length() > 0) throw new GameTestAssertException("not all of the formation got out:" + late);
        });
    }

}
