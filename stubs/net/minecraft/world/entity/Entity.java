// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Anything in a level that is not a block: position, rotation, box, motion, riding, removal.
 * The only physics: gravity pulls an unsupported entity down until it lands on a block's
 * collision top, and a move into a cell whose block collides is refused (entities with a step
 * height climb a low ledge, swimmers a one-block bank). Fences, walls and fence gates count as 1.5 blocks high, as in the game.
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double EPS = 1.0E-7;

    private final EntityType<?> type;
    private Level level;
    private final int id;
    private UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public int tickCount;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public float fallDistance;

    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean invulnerable;
    private Entity.RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData = new CompoundTag();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.id = ENTITY_COUNTER.incrementAndGet();
        this.uuid = UUID.randomUUID();
        placeAt(0.0, 0.0, 0.0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    abstract protected void defineSynchedData(SynchedEntityData.Builder builder);

    abstract protected void readAdditionalSaveData(CompoundTag tag);

    abstract protected void addAdditionalSaveData(CompoundTag tag);

    // ------------------------------------------------------------------ identity

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Host plumbing (real name): players take their profile's id. */
    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Host plumbing (real name): moves the entity into another level's bookkeeping. */
    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public Component getName() {
        return type.getDescription();
    }

    /** No scoreboard in the stand-in: nobody is on a team. */
    public PlayerTeam getTeam() {
        return null;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    // ------------------------------------------------------------------ position and box

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public int getBlockX() {
        return Mth.floor(x);
    }

    public int getBlockY() {
        return Mth.floor(y);
    }

    public int getBlockZ() {
        return Mth.floor(z);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbHeight() {
        return type.height;
    }

    float bbWidth() {
        return type.width;
    }

    public float getEyeHeight() {
        return type.height * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public void setPos(double x, double y, double z) {
        placeAt(x, y, z);
    }

    private void placeAt(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double half = type.width / 2.0;
        this.bb = new AABB(x - half, y, z - half, x + half, y + type.height, z + half);
        for (Entity passenger : passengers) {
            passenger.placeAt(x, passengerY(), z);
        }
    }

    /** Where riders sit: half way up this entity. */
    private double passengerY() {
        return y + type.height * 0.5;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    public void teleportTo(double x, double y, double z) {
        if (isPassenger()) stopRiding();
        moveTo(x, y, z, getYRot(), getXRot());
        fallDistance = 0.0F;
        onGround = false;
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ------------------------------------------------------------------ rotation and look

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Mth.clamp(xRot, -90.0F, 90.0F);
    }

    /** The yaw the entity looks along; living entities look with their head. */
    float viewYRot() {
        return getYRot();
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(getXRot(), viewYRot());
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    /** A ray from the eyes along the look, against block outlines (and fluids when asked). */
    public HitResult pick(double distance, float partialTicks, boolean fluids) {
        Vec3 eye = getEyePosition();
        Vec3 end = eye.add(getLookAngle().scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ------------------------------------------------------------------ motion

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    /** Host plumbing (real name). */
    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** Host plumbing (real name). */
    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void push(double x, double y, double z) {
        this.deltaMovement = deltaMovement.add(x, y, z);
    }

    public boolean onGround() {
        return onGround;
    }

    /** How high a ledge this entity walks up without jumping. */
    float stepHeight() {
        return 0.0F;
    }

    /**
     * Host plumbing (real name): moves by delta, vertical part first. Falling stops on the first
     * collision top below; rising stops under a ceiling; a horizontal step into a new cell whose
     * block collides with the body is refused, unless the entity stands on the ground and the
     * block's top is within its step height. Sets onGround, counts the fall distance and calls
     * {@link #causeFallDamage} on landing. Riders do not move on their own.
     */
    public void move(MoverType type, Vec3 delta) {
        if (isPassenger() || level == null) return;
        double nx = x;
        double ny = y;
        double nz = z;
        float height = Math.max(this.type.height, 0.1F);
        boolean hitBelow = false;

        double dy = delta.y;
        if (dy < 0.0) {
            double floor = floorTop(x, y, z, y + dy);
            if (!Double.isNaN(floor)) {
                ny = floor;
                hitBelow = true;
            } else {
                ny = y + dy;
            }
        } else if (dy > 0.0) {
            double ceiling = ceilingBottom(x, y + height, z, y + height + dy);
            ny = Double.isNaN(ceiling) ? y + dy : ceiling - height;
        }
        if (!hitBelow && dy == 0.0) {
            hitBelow = !Double.isNaN(floorTop(x, ny, z, ny - 1.0E-3));
        }
        if (dy != 0.0 && ny != y + dy) {
            deltaMovement = new Vec3(deltaMovement.x, 0.0, deltaMovement.z);
        }

        boolean grounded = hitBelow || (onGround && dy == 0.0);
        if (delta.x != 0.0) {
            double[] r = stepTo(nx + delta.x, ny, nz, nx, nz, height, grounded);
            if (r != null) {
                nx = r[0];
                ny = r[1];
            } else {
                deltaMovement = new Vec3(0.0, deltaMovement.y, deltaMovement.z);
            }
        }
        if (delta.z != 0.0) {
            double[] r = stepTo(nx, ny, nz + delta.z, nx, nz, height, grounded);
            if (r != null) {
                nz = r[2];
                ny = r[1];
            } else {
                deltaMovement = new Vec3(deltaMovement.x, deltaMovement.y, 0.0);
            }
        }
        if (delta.x != 0.0 || delta.z != 0.0) {
            // Walking off a ledge leaves the ground; walking onto a lower floor does not snap down.
            double support = floorTop(nx, ny, nz, ny - 1.0E-3);
            hitBelow = !Double.isNaN(support) && dy <= 0.0;
        }

        double fell = y - ny;
        setPos(nx, ny, nz);
        if (isInWater() || isInLava()) {
            fallDistance = 0.0F;
        } else if (fell > 0.0) {
            fallDistance += (float) fell;
        }
        boolean wasOnGround = onGround;
        onGround = hitBelow;
        if (onGround && !wasOnGround && fallDistance > 0.0F) {
            float distance = fallDistance;
            fallDistance = 0.0F;
            trampleFarmland(distance);
            causeFallDamage(distance, 1.0F, level.damageSources().fall());
        } else if (onGround) {
            fallDistance = 0.0F;
        }
    }

    /**
     * A living entity landing on farmland after a fall of more than half a block turns it to dirt,
     * unless a FarmlandTrampleEvent listener cancels; a plant on it that can no longer stand breaks.
     */
    private void trampleFarmland(float distance) {
        // In the game, trampling is a roll with chance fall distance minus 0.5 and needs a large
        // enough body, plus the mob griefing rule for non-players. Here any living entity that
        // falls past half a block always tramples.
        if (!(this instanceof LivingEntity) || distance <= 0.5F || level.isClientSide) return;
        BlockPos below = BlockPos.containing(x, y - 0.2, z);
        BlockState state = level.getBlockState(below);
        if (state.getBlock() != Blocks.FARMLAND) return;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(level, below, state, distance, this)).isCanceled()) {
            return;
        }
        level.setBlock(below, Blocks.DIRT.defaultBlockState(), 3);
        BlockPos above = below.above();
        if (!level.getBlockState(above).isAir() && !level.getBlockState(above).canSurvive(level, above)) {
            level.destroyBlock(above, true);
        }
    }

    /** The new position for a horizontal step, or null when the step is refused. */
    private double[] stepTo(double tx, double ty, double tz, double fromX, double fromZ, float height, boolean grounded) {
        if (Mth.floor(tx) == Mth.floor(fromX) && Mth.floor(tz) == Mth.floor(fromZ)) {
            return new double[] {tx, ty, tz};
        }
        double top = obstacleTop(tx, ty, tz, height);
        if (Double.isNaN(top)) return new double[] {tx, ty, tz};
        float step = stepHeight();
        // A swimmer pulls itself out onto a bank up to a block above its feet.
        boolean swimming = step > 0.0F && (isInWater() || isInLava());
        if (swimming) step = Math.max(step, 1.1F);
        if ((grounded || swimming) && step > 0.0F && top - ty <= step + EPS
                && Double.isNaN(obstacleTop(tx, top, tz, height))) {
            return new double[] {tx, top, tz};
        }
        return null;
    }

    /** The highest collision top in the column that overlaps a body standing at y, or NaN. */
    private double obstacleTop(double px, double py, double pz, float height) {
        int bx = Mth.floor(px);
        int bz = Mth.floor(pz);
        double best = Double.NaN;
        for (int cy = Mth.floor(py) - 1; cy <= Mth.floor(py + height - 1.0E-3); cy++) {
            double top = collisionTop(bx, cy, bz);
            if (Double.isNaN(top)) continue;
            if (top > py + 1.0E-3 && cy < py + height) {
                best = Double.isNaN(best) ? top : Math.max(best, top);
            }
        }
        return best;
    }

    /** The highest collision top between toY and fromY (inclusive) below the column at x/z, or NaN. */
    private double floorTop(double px, double fromY, double pz, double toY) {
        int bx = Mth.floor(px);
        int bz = Mth.floor(pz);
        for (int cy = Mth.floor(fromY + EPS); cy >= Mth.floor(toY) - 1; cy--) {
            double top = collisionTop(bx, cy, bz);
            if (Double.isNaN(top)) continue;
            if (top <= fromY + EPS && top >= toY - EPS) return top;
        }
        return Double.NaN;
    }

    /** The bottom of the first colliding cell the head meets rising from headY to toHeadY, or NaN. */
    private double ceilingBottom(double px, double headY, double pz, double toHeadY) {
        int bx = Mth.floor(px);
        int bz = Mth.floor(pz);
        for (int cy = Mth.floor(headY - EPS); cy <= Mth.floor(toHeadY); cy++) {
            if (cy < headY - EPS) continue;
            if (!Double.isNaN(collisionTop(bx, cy, bz)) && cy < toHeadY) return cy;
        }
        return Double.NaN;
    }

    /** The world height of the block's collision top at the cell, or NaN when it does not collide. */
    private double collisionTop(int bx, int cy, int bz) {
        BlockPos pos = new BlockPos(bx, cy, bz);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return Double.NaN;
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return Double.NaN;
        double top = shape.max(Direction.Axis.Y);
        if (state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS) || state.getBlock() instanceof FenceGateBlock) {
            top = Math.max(top, 1.5);
        }
        return cy + top;
    }

    /** Host plumbing (real name): called on landing; plain entities take no fall damage. */
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    // ------------------------------------------------------------------ ticking

    /** The start of every tick: counts it and remembers the last position and rotation. */
    protected final void startTick() {
        tickCount++;
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /**
     * One game tick: counts, remembers the last position and rotation, follows the vehicle when
     * riding, else lets gravity and the remaining motion act.
     */
    public void tick() {
        startTick();
        if (vehicle != null) {
            if (vehicle.isRemoved()) {
                stopRiding();
            } else {
                placeAt(vehicle.getX(), vehicle.passengerY(), vehicle.getZ());
                fallDistance = 0.0F;
                return;
            }
        }
        if (level == null) return;
        // The game's base Entity applies no gravity or friction in tick; subclasses add them. Here
        // every entity falls and slows by these living-entity factors (0.546 is 0.6 times 0.91).
        Vec3 motion = deltaMovement;
        move(MoverType.SELF, motion);
        motion = deltaMovement;
        if (isInWater() || isInLava()) {
            deltaMovement = new Vec3(motion.x * 0.8, motion.y * 0.8 - 0.02, motion.z * 0.8);
        } else {
            double friction = onGround ? 0.546 : 0.91;
            deltaMovement = new Vec3(motion.x * friction, (motion.y - 0.08) * 0.98, motion.z * friction);
        }
        if (Math.abs(deltaMovement.x) < 0.003 && Math.abs(deltaMovement.z) < 0.003) {
            deltaMovement = new Vec3(0.0, deltaMovement.y, 0.0);
        }
        // In the game an entity this low is discarded, and a living one takes out-of-world damage
        // instead; this stub removes it as KILLED.
        if (y < level.getMinBuildHeight() - 64) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // ------------------------------------------------------------------ environment

    public boolean isInWater() {
        // Only the fluid in the block at the feet counts; the game tests the whole bounding box.
        return level != null && level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    public boolean isInLava() {
        return level != null && level.getFluidState(blockPosition()).is(FluidTags.LAVA);
    }

    /** The block at the eyes is a solid one. */
    public boolean isInWall() {
        if (level == null) return false;
        return level.getBlockState(BlockPos.containing(x, getEyeY(), z)).isSolid();
    }

    // ------------------------------------------------------------------ damage and life

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Host plumbing (real name). */
    public boolean isInvulnerable() {
        return invulnerable;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void discard() {
        remove(Entity.RemovalReason.DISCARDED);
    }

    public void remove(Entity.RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        for (Entity passenger : new ArrayList<>(passengers)) passenger.stopRiding();
        stopRiding();
        if (level != null) level.removeEntity(this);
    }

    /** Drops the stack as an item entity at this entity's feet; null for an empty stack. */
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level == null || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setPickUpDelay(10);
        level.addFreshEntity(item);
        return item;
    }

    // ------------------------------------------------------------------ riding

    /** Host plumbing (real name): climbs onto the vehicle if it takes this rider. */
    public boolean startRiding(Entity vehicle) {
        if (vehicle == null || vehicle == this || vehicle.isRemoved() || isRemoved()) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) {
            if (v == this) return false;
        }
        if (this.vehicle == vehicle) return false;
        if (!vehicle.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        placeAt(vehicle.getX(), vehicle.passengerY(), vehicle.getZ());
        deltaMovement = Vec3.ZERO;
        fallDistance = 0.0F;
        return true;
    }

    /** Host plumbing (real name): whether this entity takes another rider. */
    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity old = vehicle;
        vehicle = null;
        old.passengers.remove(this);
        placeAt(old.getX(), old.getY() + old.getBbHeight(), old.getZ());
        onGround = false;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /** Host plumbing (real name): the riders, first one first. */
    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /** Host plumbing (real name): the rider that steers; plain entities are not steered. */
    public LivingEntity getControllingPassenger() {
        return null;
    }

    // ------------------------------------------------------------------ saving

    /** Host plumbing (real name): writes position, rotation, id and the entity's own data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The game saves position, motion and rotation as the lists Pos, Motion and Rotation.
        // These flat keys belong to this stub only, so tags do not carry over between the two.
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (!persistentData.getAllKeys().isEmpty()) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Host plumbing (real name): reads what saveWithoutId wrote. */
    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        deltaMovement = new Vec3(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        persistentData = tag.contains("NeoForgeData") ? tag.getCompound("NeoForgeData").copy() : new CompoundTag();
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + " #" + id
                + String.format(" %.2f, %.2f, %.2f]", x, y, z);
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
