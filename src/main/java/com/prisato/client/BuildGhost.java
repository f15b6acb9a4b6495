package com.prisato.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The build-item ghost: the block's own placement state, computed with a context
 *  aligned to the chosen facing and half. The result is cached until the item,
 *  facing or half change. */
public final class BuildGhost {
    private BuildGhost() {}

    private static Item cachedItem;
    /**
     * MIN_VALUE never equals a real facing or half, so the first call always computes.
     */
    private static int cachedFacing = Integer.MIN_VALUE;
    private static int cachedHalf = Integer.MIN_VALUE;
    private static BlockState cached;

    public static BlockState state(BlockPos at) {
        Item item = RtsClient.buildItem();
        int facing = RtsClient.buildFacing();
        int half = RtsClient.buildHalf();
        if (!(item instanceof BlockItem bi)) return null;
        // The cache key leaves out the position, so the state computed at the first position is
        // reused until item, facing or half change.
        if (item != cachedItem || facing != cachedFacing || half != cachedHalf || cached == null) {
            cachedItem = item; cachedFacing = facing; cachedHalf = half;
            cached = compute(bi, at, facing, half);
        }
        return cached;
    }

    private static BlockState compute(BlockItem bi, BlockPos at, int facingIdx, int half) {
        var mc = Minecraft.getInstance();
        Block block = bi.getBlock();
        BlockState fallback = block.defaultBlockState();
        if (mc.level == null || mc.player == null) return fallback;

        // Out-of-range facing indices, including negative ones, mean "no chosen facing".
        Direction side = facingIdx >= 0 && facingIdx < Direction.values().length
                ? Direction.values()[facingIdx] : null;
        // A negative half means unset; 1 means the top half and any other value the bottom half.
        Boolean top = half < 0 ? null : half == 1;

        // Clicked face: opposite of a vertical facing, otherwise taken from the chosen half.
        Direction hitDir;
        // A vertical facing is expressed as clicking the face opposite to it, so placement logic
        // that orients from the clicked face points the block that way.
        if (side != null && side.getAxis().isVertical()) hitDir = (side == Direction.UP) ? Direction.DOWN : Direction.UP;
        else if (top != null) hitDir = top ? Direction.DOWN : Direction.UP;
        else hitDir = Direction.UP;
        // The hit height is what slab- and stair-like blocks use to choose their half; 0.5 is used
        // when no half is chosen.
        double hitY = (top == null) ? 0.5 : (top ? 0.9 : 0.1); // near the top or bottom of the block

        Vec3 hitVec = new Vec3(at.getX() + 0.5, at.getY() + hitY, at.getZ() + 0.5);
        // The chosen facing, or the player's own, is reported as the look direction.
        Direction look = side != null ? side : mc.player.getDirection();
        try {
            BlockPlaceContext ctx = new AlignedContext(mc.level, mc.player, InteractionHand.MAIN_HAND,
                    new ItemStack(bi), new BlockHitResult(hitVec, hitDir, at, false), look);
            BlockState s = block.getStateForPlacement(ctx);
            return s != null ? s : fallback;
        } catch (RuntimeException e) {
            return fallback; // never crash the render over a single weird block
        }
    }

    /** Placement context that reports a fixed look direction — see compute(). */
    private static final class AlignedContext extends BlockPlaceContext {
        private final Direction look;

        AlignedContext(Level level, Player player, InteractionHand hand,
                       ItemStack stack, BlockHitResult hit, Direction look) {
            super(level, player, hand, stack, hit);
            this.look = look;
        }

        @Override
        public Direction getHorizontalDirection() {
            // Horizontal-only placement logic gets NORTH when the look direction is vertical.
            return look.getAxis().isVertical() ? Direction.NORTH : look;
        }

        @Override
        public Direction getNearestLookingDirection() { return look; }

        @Override
        public Direction[] getNearestLookingDirections() {
            Direction[] base = super.getNearestLookingDirections();
            Direction[] out = new Direction[base.length];
            out[0] = look;
            int n = 1;
            // Puts the chosen look first, then the remaining directions in their original order
            // without repeating it, keeping the array the same length.
            for (Direction d : base) if (d != look && n < out.length) out[n++] = d;
            return out;
        }

        @Override
        public float getRotation() {
            // A vertical look has no yaw, so rotation falls back to 0.
            return look.getAxis().isVertical() ? 0f : look.toYRot();
        }
    }

    /**
     * Resets to the sentinel values so the next state() call recomputes.
     */
    public static void clear() { cachedItem = null; cachedFacing = Integer.MIN_VALUE; cachedHalf = Integer.MIN_VALUE; cached = null; }
}
