// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A boat for two. It floats: under water it rises, on a water surface it rests there, elsewhere it
 * falls. Its first rider steers it with {@link #setInput}: left and right turn it 4 degrees a
 * tick, forward pushes it 0.04 a tick along its heading, back 0.005 against it. Water slows it by
 * 10% a tick, land by half. It stops at whatever it runs into.
 */
public class Boat extends Entity {
    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** Host plumbing (real name): the steering keys of the rider. */
    public void setInput(boolean left, boolean right, boolean forward, boolean back) {
        this.inputLeft = left;
        this.inputRight = right;
        this.inputUp = forward;
        this.inputDown = back;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return !getPassengers().isEmpty() && getPassengers().get(0) instanceof LivingEntity rider ? rider : null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < 2;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public void tick() {
        startTick();
        if (level() == null) return;
        if (getControllingPassenger() == null) setInput(false, false, false, false);

        // Each key turns the boat a fixed 4 degrees here. The host's boat instead builds up a
        // turning speed.
        float turn = (inputRight ? 4.0F : 0.0F) - (inputLeft ? 4.0F : 0.0F);
        setYRot(getYRot() + turn);
        double push = (inputUp ? 0.04 : 0.0) - (inputDown ? 0.005 : 0.0);
        double yaw = Math.toRadians(getYRot());
        Vec3 v = getDeltaMovement().add(-Math.sin(yaw) * push, 0.0, Math.cos(yaw) * push);

        BlockPos feet = blockPosition();
        boolean submerged = level().getFluidState(feet).is(FluidTags.WATER);
        boolean afloat = !submerged && level().getFluidState(feet.below()).is(FluidTags.WATER)
                && getY() - feet.getY() < 0.2;
        double vy;
        if (submerged) {
            vy = Math.min(v.y + 0.06, 0.1);
        } else if (afloat) {
            vy = 0.0;
            if (getY() != feet.getY()) setPos(getX(), feet.getY(), getZ());
        } else {
            vy = (v.y - 0.04) * 0.98;
        }
        setDeltaMovement(v.x, vy, v.z);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 after = getDeltaMovement();
        double friction = submerged || afloat ? 0.9 : onGround() ? 0.5 : 0.9;
        setDeltaMovement(after.x * friction, after.y, after.z * friction);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
