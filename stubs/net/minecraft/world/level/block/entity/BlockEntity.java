// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Data and behaviour attached to one block in a level (a chest's items, a table's state, ...). */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public Level getLevel() {
        return level;
    }

    /** Host plumbing: the level sets itself here when it adds the block entity. */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** Host plumbing: the state of the block this entity belongs to (read from the level when placed). */
    public BlockState getBlockState() {
        // Unlike the host, which returns the state the level last set, this stub rereads the level
        // and keeps that state only when its block matches.
        if (level != null && !remove) {
            BlockState current = level.getBlockState(worldPosition);
            if (current.getBlock() == blockState.getBlock()) blockState = current;
        }
        return blockState;
    }

    /** Host plumbing: the entity's type. */
    public BlockEntityType<?> getType() {
        return type;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    /** Marks the data as changed; the stand-in keeps everything in memory, so nothing more happens. */
    public void setChanged() {
    }

    /** Called once the level holds the block entity. */
    public void onLoad() {
    }

    /** Called when the block entity's chunk unloads. */
    public void onChunkUnloaded() {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Host plumbing: the entity's data as NBT (what saveAdditional writes). */
    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /** Host plumbing: reads what saveWithoutMetadata wrote. */
    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + worldPosition.toShortString() + (remove ? ", removed" : "") + "}";
    }
}
