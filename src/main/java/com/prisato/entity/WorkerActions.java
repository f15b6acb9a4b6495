package com.prisato.entity;

import com.prisato.Config;
import com.prisato.SafeZones;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** In-world actions a worker can perform: breaking, placing, scaffolding and drop checks. */
public final class WorkerActions {

    /**
     * Tag the world data fills in; an empty tag means path breaking allows nothing.
     */
    public static final TagKey<Block> PATH_BREAKABLE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("prisato", "path_breakable"));
    public static final TagKey<Block> TASK_PROTECTED = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("prisato", "task_protected"));

    /** Blocks a worker should not walk into or scaffold over. */
    public static boolean dangerous(BlockState s) {
        // Lava is checked through the fluid state, so waterlogged or flowing variants also count.
        return s.getFluidState().is(FluidTags.LAVA)
                || s.is(BlockTags.FIRE)
                || s.is(Blocks.CACTUS) || s.is(Blocks.MAGMA_BLOCK)
                || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.WITHER_ROSE)
                || s.is(Blocks.POWDER_SNOW);
    }

    private WorkerActions() {}

    /** Pass-through block: no collision and not dangerous. */
    public static boolean passable(Level l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        // Dangerous blocks with no collision, such as fire or berry bushes, are still refused.
        return s.getCollisionShape(l, p).isEmpty() && !dangerous(s);
    }

    /** Ground a worker could stand on at this cell. */
    public static boolean hasFloor(Level l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        // Water counts as floor so a worker may swim across it.
        return !s.getCollisionShape(l, p).isEmpty() || s.getFluidState().is(FluidTags.WATER);
    }

    /** Whether a worker may clear this block to open a path: configured, whitelisted, safe. */
    public static boolean canBreak(Level l, BlockPos p) {
        if (!Config.PATH_BREAKING.get() || SafeZones.isProtected(l, p)) {
            return false;
        }
        BlockState s = l.getBlockState(p);
        if (!s.is(PATH_BREAKABLE)
                || s.hasBlockEntity()
                || s.getDestroySpeed(l, p) < 0) {
            return false;
        }
        // Opening a block beside lava could let the lava flow into the path.
        for (Direction d : Direction.values()) { // face not adjacent to open lava
            if (l.getBlockState(p.relative(d)).getFluidState().is(FluidTags.LAVA)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ticks needed to clear {@code s} with the best matching tool in hand (vanilla
     * formula: destroyTime × 30 with the correct tool, × 100 without), at least 3.
     */
    public static int breakTicks(WorkerEntity w, BlockState s, BlockPos p) {
        float hardness = s.getDestroySpeed(w.level(), p);
        ItemStack tool = WorkerTools.best(s, w.toolTier());
        // Speed is floored at 1 so a worse item never makes the time longer than bare hands.
        float speed = Math.max(1, tool.getDestroySpeed(s));
        float perTick = speed / hardness / (tool.isCorrectToolForDrops(s) ? 30f : 100f);
        // Example: stone, hardness 1.5, with a correct tool of speed 4 gives 4/1.5/30 per tick, so
        // 12 ticks.
        return Math.max(3, (int) Math.ceil(1f / perTick));
    }

    /**
     * General demolition permission for tasks: any breakable block except air,
     * liquids, block entities, the task-protected tag and safe zones.
     */
    public static boolean canBreakForTask(Level l, BlockPos p) {
        BlockState current = l.getBlockState(p);
        // Checks the block only; land claims are asked separately through mayBreak.
        return !current.isAir()
                && current.getDestroySpeed(l, p) >= 0
                && !current.hasBlockEntity()
                && !(current.getBlock() instanceof LiquidBlock)
                && !current.is(TASK_PROTECTED)
                && !SafeZones.isProtected(l, p);
    }

    /** Land-claim / protection hook: may THIS worker break here, like a player would? */
    public static boolean mayBreak(WorkerEntity w, BlockPos p) {
        if (!Config.RESPECT_PROTECTIONS.get() || !(w.level() instanceof ServerLevel sl)) {
            return true;
        }
        var event = new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(
                sl, p, sl.getBlockState(p), w.actingPlayer(sl));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /** Land-claim / protection hook: may THIS worker place a block here? */
    public static boolean mayPlace(WorkerEntity w, BlockPos p) {
        if (!Config.RESPECT_PROTECTIONS.get() || !(w.level() instanceof ServerLevel sl)) {
            return true;
        }
        var snapshot = net.neoforged.neoforge.common.util.BlockSnapshot.create(
                sl.dimension(), sl, p);
        var event = new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(
                snapshot, sl.getBlockState(p.below()), w.actingPlayer(sl));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /** Break the block at {@code p}, handing its loot to the worker. True when broken or already air. */
    public static boolean finishBreak(WorkerEntity w, BlockPos p) {
        Level level = w.level();
        BlockState s = level.getBlockState(p);
        if (s.isAir()) {
            return true;
        }
        if (SafeZones.isProtected(level, p)) {
            // A safe zone overrides the task, so the caller must not treat false as done.
            return false; // never clear a chest or a job block
        }
        if (!mayBreak(w, p)) {
            return false; // a land claim / protection mod says no
        }
        if (level instanceof ServerLevel sl) {
            ItemStack tool = WorkerTools.best(s, w.toolTier());
            // Drops are computed with the tool the worker would use, and destroyBlock below is
            // told not to drop, so loot is not doubled.
            w.collectLoot(Block.getDrops(s, sl, p, level.getBlockEntity(p), w, tool), p);
        }
        level.destroyBlock(p, false, w); // credit the worker
        return true;
    }

    /** Place {@code item} at {@code cell} with default orientation. */
    public static boolean placeItemAt(WorkerEntity w, ServerLevel level, BlockPos cell,
            Item item, com.prisato.block.CommandTableBlockEntity table) {
        return placeItemAt(w, level, cell, item, table, null, null);
    }

    /**
     * Place {@code item} into the world through the worker's fake player, aiming it so
     * FACING-/HALF-/SHAPE-from-look blocks (stairs, fence gates, signs, doors)
     * orient the way the player intended.
     */
    public static boolean placeItemAt(WorkerEntity w, ServerLevel level, BlockPos cell,
            Item item, com.prisato.block.CommandTableBlockEntity table,
            Direction facing, Boolean top) {
        var fake = w.actionFakePlayer(level);
        net.minecraft.world.phys.Vec3 target =
                net.minecraft.world.phys.Vec3.atCenterOf(cell);
        // The fake player stands at the worker, so reach and the look angles are measured from the
        // worker's eye.
        fake.setPos(w.getX(), w.getY(), w.getZ());
        net.minecraft.world.phys.Vec3 d =
                target.subtract(w.getEyePosition());
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        // Yaw uses atan2 with a negated x, which matches the game's yaw convention, where 0 faces
        // south.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        fake.setYRot(yaw);
        fake.yHeadRot = yaw;
        fake.setXRot((float) -Math.toDegrees(Math.atan2(d.y, flat)));

        BlockPos clicked = cell;
        Direction face = Direction.UP;
        net.minecraft.world.phys.Vec3 hitAt = null;
        if (facing != null) {
            // aim along the requested facing so look-dependent blocks orient as intended
            if (facing.getAxis().isVertical()) {
                fake.setXRot(facing == Direction.UP ? -90f : 90f);
                // A block is clicked on the face opposite the look direction; looking up hits the
                // underside of the block above.
                face = facing == Direction.UP ? Direction.DOWN : Direction.UP;
            } else {
                float aimed = facing.toYRot();
                fake.setYRot(aimed);
                fake.yHeadRot = aimed;
                fake.setXRot(0f);
                face = facing.getOpposite();
            }
        }
        if (top != null) {
            // half from the hit-y (above center = top half), independent of FACING
            face = facing != null && facing.getAxis().isVertical() ? face
                    : (top ? Direction.DOWN : Direction.UP);
            hitAt = new net.minecraft.world.phys.Vec3(target.x,
                    cell.getY() + (top ? 0.9 : 0.1), target.z);
        }
        if (item instanceof net.minecraft.world.item.MinecartItem) {
            // carts sit on rails (or on top of the block below otherwise)
            clicked = level.getBlockState(cell).is(net.minecraft.tags.BlockTags.RAILS)
                    ? cell : cell.below();
        } else if (item instanceof net.minecraft.world.item.HangingEntityItem) {
            // paintings/item frames only "use" against a sturdy wall face
            for (Direction wall : Direction.Plane.HORIZONTAL) {
                BlockPos onto = cell.relative(wall.getOpposite());
                if (level.getBlockState(onto).isFaceSturdy(level, onto, wall)) {
                    clicked = onto;
                    face = wall;
                    break;
                }
            }
        }
        if (hitAt == null) {
            // The plain centre is used only for a floor click on the cell itself; otherwise the
            // hit is the middle of the clicked face.
            hitAt = clicked.equals(cell) && face == Direction.UP ? target
                    : net.minecraft.world.phys.Vec3.atCenterOf(clicked)
                            .relative(face, 0.5);
        }

        ItemStack stack = new ItemStack(item);
        fake.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
        var hit = new net.minecraft.world.phys.BlockHitResult(hitAt, face, clicked, false);
        var result = item.useOn(new net.minecraft.world.item.context.UseOnContext(
                level, fake, net.minecraft.world.InteractionHand.MAIN_HAND, stack, hit));
        ItemStack after = stack;
        // Items such as buckets or boats place by use rather than useOn, so they get a second try
        // while looking straight down.
        if (!result.consumesAction()) {
            // fall back to plain use, looking straight down from above the cell
            fake.setPos(target.x, target.y + 2.0 - fake.getEyeHeight(), target.z);
            fake.setXRot(90f);
            fake.setYRot(yaw);
            fake.yHeadRot = yaw;
            stack = new ItemStack(item);
            fake.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
            var held = item.use(level, fake, net.minecraft.world.InteractionHand.MAIN_HAND);
            result = held.getResult();
            after = held.getObject();
        }
        // The hand is emptied so the shared fake player holds nothing between calls.
        fake.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        boolean placed = result.consumesAction();
        if (placed && table != null && !after.isEmpty()
                && !net.minecraft.world.item.ItemStack.isSameItem(after, new ItemStack(item))) {
            table.insert(after.copy()); // keep a changed leftover (e.g. an emptied bucket)
        }
        return placed;
    }

    /** Empty/replaceable cell a worker could scaffold a temporary block into. */
    public static boolean canPlaceScaffold(Level l, BlockPos p) {
        if (!Config.PATH_PLACING.get()) {
            return false;
        }
        BlockState s = l.getBlockState(p);
        boolean replaceable = s.isAir() || s.canBeReplaced()
                || (s.getBlock() instanceof LiquidBlock && !s.getFluidState().is(FluidTags.LAVA));
        return replaceable && !dangerous(s);
    }

    /** Temporary scaffold/bridge block; vanishes again via a scheduled tick. */
    public static boolean placeScaffold(WorkerEntity w, BlockPos p) {
        Level level = w.level();
        if (canPlaceScaffold(level, p) && mayPlace(w, p)) {
            // never entomb another living entity in a scaffold
            if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(p).deflate(0.1),
                    e -> e != w).isEmpty()) {
                return false;
            }
            Block scaffold = com.prisato.ModRegistry.SCAFFOLD.get();
            level.setBlock(p, scaffold.defaultBlockState(), 3);
            if (level instanceof ServerLevel sl) {
                // Config seconds times 20 ticks; the scaffold's own tick removes it.
                sl.scheduleTick(p, scaffold, Config.SCAFFOLD_SECONDS.get() * 20);
            }
            level.playSound(null, p, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1f, 1f);
            w.swing(InteractionHand.MAIN_HAND);
            w.trackScaffold(p);
            return true;
        }
        return false;
    }

    /** True if walking off at {@code cell} lands in water or a short drop (any drop with the water clutch). */
    public static boolean safeToDrop(Level l, BlockPos cell) {
        for (int y = cell.getY() - 1; y >= l.getMinBuildHeight()
                && (cell.getY() - y) <= 64; y--) {
            BlockPos below = new BlockPos(cell.getX(), y, cell.getZ());
            BlockState s = l.getBlockState(below);
            if (s.getFluidState().is(FluidTags.LAVA)) {
                return false;
            }
            if (s.getFluidState().is(FluidTags.WATER)) {
                return true;
            }
            if (!s.getCollisionShape(l, below).isEmpty()) {
                // landed on something; a fall of up to 3 blocks deals no damage, and the water
                // clutch breaks longer ones
                return !dangerous(s) && (Config.WATER_CLUTCH.get() || cell.getY() - y - 1 <= 3);
            }
        }
        return false; // drop too far or void
    }
}
