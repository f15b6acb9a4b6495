// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/** An event about the block at one position. */
public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    /** Host plumbing: the level of the block. */
    public LevelAccessor getLevel() {
        return level;
    }

    /** Host plumbing: the block's position. */
    public BlockPos getPos() {
        return pos;
    }

    /** Host plumbing: the block state the event is about. */
    public BlockState getState() {
        return state;
    }

    /** Posted before a player breaks a block; canceling it keeps the block. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        /** Host plumbing: the player breaking the block. */
        public Player getPlayer() {
            return player;
        }
    }

    /** Posted when an entity places a block; canceling it undoes the placement. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final BlockSnapshot blockSnapshot;
        private final BlockState placedAgainst;

        public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, Entity entity) {
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(),
                    blockSnapshot.getLevel().getBlockState(blockSnapshot.getPos()));
            this.entity = entity;
            this.blockSnapshot = blockSnapshot;
            this.placedAgainst = placedAgainst;
        }

        /** Host plumbing: the entity placing the block. */
        public Entity getEntity() {
            return entity;
        }

        /** Host plumbing: where the block goes. */
        public BlockSnapshot getBlockSnapshot() {
            return blockSnapshot;
        }

        /** Host plumbing: the block the new one is placed against. */
        public BlockState getPlacedAgainst() {
            return placedAgainst;
        }
    }

    /** Posted when an entity lands on farmland hard enough to trample it; canceling it keeps the farmland. */
    public static class FarmlandTrampleEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final float fallDistance;

        public FarmlandTrampleEvent(Level level, BlockPos pos, BlockState state, float fallDistance, Entity entity) {
            super(level, pos, state);
            this.entity = entity;
            this.fallDistance = fallDistance;
        }

        public Entity getEntity() {
            return entity;
        }

        /** Host plumbing: how far the entity fell. */
        public float getFallDistance() {
            return fallDistance;
        }
    }
}
