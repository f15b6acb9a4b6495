// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A use that places a block: it goes into the clicked block when that can be replaced (grass,
 * air, water), else into the neighbour on the clicked face.
 */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos neighbourPos;
    private final boolean replaceClicked;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        this.neighbourPos = hitResult.getBlockPos().relative(hitResult.getDirection());
        // The game passes this context to canBeReplaced, so the held item can matter; this stub
        // uses the check without a context.
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced();
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : neighbourPos;
    }

    /** True when the target spot holds a block that can be replaced. */
    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced();
    }

    /** The direction the player looks along most. */
    public Direction getNearestLookingDirection() {
        return getNearestLookingDirections()[0];
    }

    /**
     * All six directions, from the one the player looks along most to the one behind him. When
     * the block goes against a face, the direction into the clicked block comes first.
     */
    public Direction[] getNearestLookingDirections() {
        Player player = getPlayer();
        Vec3 look = player == null ? new Vec3(0.0, -1.0, 0.0) : player.getLookAngle();
        Direction[] out = Direction.values().clone();
        Arrays.sort(out, Comparator.comparingDouble((Direction d) -> -dot(d, look)));
        if (replaceClicked) return out;
        Direction into = getClickedFace().getOpposite();
        int at = Arrays.asList(out).indexOf(into);
        if (at > 0) {
            System.arraycopy(out, 0, out, 1, at);
            out[0] = into;
        }
        return out;
    }

    private static double dot(Direction d, Vec3 v) {
        int stepY = d == Direction.UP ? 1 : d == Direction.DOWN ? -1 : 0;
        return d.getStepX() * v.x + stepY * v.y + d.getStepZ() * v.z;
    }
}
