package com.prisato.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.prisato.ClientConfig;
import com.prisato.combat.Formation;
import com.prisato.craft.AutoCraft;
import com.prisato.entity.WorkerEntity;
import com.prisato.network.AttackOrderPayload;
import com.prisato.network.CancelTaskPayload;
import com.prisato.network.ColonySyncPayload;
import com.prisato.network.CraftPayload;
import com.prisato.network.EnterRtsPayload;
import com.prisato.network.ExitRtsPayload;
import com.prisato.network.MoveOrderPayload;
import com.prisato.network.OpenInventoryPayload;
import com.prisato.network.StopOrderPayload;
import com.prisato.network.TableButtonPayload;
import com.prisato.network.TaskInfo;
import com.prisato.network.ZoneInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Client state for the RTS layer.
 *
 * <p>The camera is a {@link Marker} entity set as the local client's camera entity, flown by the
 * keys each tick. The commander selects the workers already tracked on the client and sends its
 * orders to the server.
 */
public final class RtsClient {

    private RtsClient() {}

    private static boolean active;
    /** The command table this RTS session is tied to; null while inactive. */
    private static BlockPos table;

    public static boolean isActive() {
        return active;
    }

    public static BlockPos table() {
        return table;
    }

    private static Marker camera;

    // ---- camera flight state -------------------------------------------------

    /** Eye position of the RTS camera. */
    private static Vec3 camPos = Vec3.ZERO;

    /** Smoothed free-flight velocity, so directional changes ease in instead of snapping. */
    private static Vec3 velocity = Vec3.ZERO;

    /** Minecraft yaw: 0 = looking south (+z). */
    private static float yaw;

    /** 0 = level, 90 = straight down. */
    private static float pitch = 55.0F;

    /** Yaw currently applied from the Q/E keys, eased towards a target and decayed to rest. */
    private static float yawSpeed;

    /** Eased height above the ground below the camera; scales flight and zoom speed. */
    private static double heightAbove = 14.0;

    // ---- commander -----------------------------------------------------------

    /** Selected worker entity ids. A LinkedHashSet keeps the panel list stable. */
    private static final Set<Integer> selected = new LinkedHashSet<>();

    /** Numbered saved selections. */
    private static final Map<Integer, List<Integer>> groups = new HashMap<>();

    /** The commander acts on a mode rather than on a selected item. */
    public enum Mode { SELECT, DIG, BUILD, FARM, HARVEST, STORAGE, TREE, AUTO, FLUID, PLACE, SAFE, MARK }

    private static Mode mode = Mode.SELECT;
    /** AreaTask.Shape ordinal for dig/build drags; farm and harvest always apply as squares. */
    private static int shape;
    /** What a build drag places: the item in the selected hotbar slot. */
    private static Item buildItem;
    /** Dig only: clear just the trees, leaving the ground. */
    private static boolean treesOnly;
    /** Harvest only: replant what was picked. Defaults on. */
    private static boolean replant = true;
    /** How workers attack, a style code 0-3; 2 attacks the ground. */
    private static int attackStyle;
    /** Whether right click orders an attack-move. */
    private static boolean attackMove;
    /** The attack formation: 0 off, otherwise a Formation.Type ordinal plus one. */
    private static int formationChoice = 1;
    /** The march formation for move orders, default Off. */
    private static int moveFormationChoice;
    /** Formation spacing setting, 0-2. */
    private static int formationSpacing = 1;
    /** Formation width setting, 0-2. */
    private static int formationWidth = 1;
    /** Whether the order options shape sections sit collapsed to one line. */
    private static boolean optionsCollapsed;
    /** Whether ground fire is toggled on. */
    private static boolean groundFire;

    /** The nine templates, each the block an area of that slot places; null when the slot is empty. */
    private static final Item[] hotbar = new Item[9];
    /** The selected hotbar slot. */
    private static int hotbarSel;

    /** Where one worker is headed, and why, so the chosen rows can show a destination. */
    public record Plan(int kind, Vec3 pos, int entityId, long born) {}

    /** Worker entity id to its queued plans; the first is the one under way. */
    private static final Map<Integer, List<Plan>> plans = new HashMap<>();

    /** FLUID mode's kind; 2 drains. */
    private static int fluidKind;
    /** Item the FARM drag plants, picked from the seeds in the colony. */
    private static Item seedItem;
    /** First corner of the two corner dig/build/farm drag, null when nothing has been clicked. */
    private static BlockPos areaStart;
    /** The spot under the cursor; the second corner of the drag. */
    private static BlockPos areaHover;
    /** How many blocks the end corner has been raised above the cell under the cursor. */
    private static int areaLift;
    /** How far the end corner has been pushed along X, in blocks. */
    private static int areaPushX;
    /** As areaPushX, along the other horizontal axis. */
    private static int areaPushZ;

    /** The template being stamped; null when not placing. */
    private static com.prisato.network.BlueprintEntry placeEntry;
    /** Quarter turns, 0-3. */
    private static int placeRotation;
    /** The hovered cell expresses the ground plane only; vertical is adjusted here. */
    private static int placeLift;
    /** Horizontal offset of the placement along X. */
    private static int placePushX;
    /** As placePushX, along the other horizontal axis. */
    private static int placePushZ;
    /** The cell under the cursor, Y included. */
    private static BlockPos placeHover;

    // ---- tweakables, mirrored into player config ----------------------------

    private static double cameraSpeed = 1.0;

    // ---- values mirrored from colony sync -----------------------------------

    private static boolean respawn;
    private static int delay;
    private static int maxWorkers;
    private static int tier;
    private static int alive;
    /** Whether orders cost no materials. */
    private static boolean free;
    private static final Map<Item, Integer> inventory = new LinkedHashMap<>();

    private static List<TaskInfo> tasks = new ArrayList<>();

    private static boolean workPaused;
    private static List<com.prisato.network.MaterialsPayload.Line> materialNeeds = new ArrayList<>();
    private static List<com.prisato.network.MaterialsPayload.Line> materialMissing = new ArrayList<>();
    private static boolean materialsFree;
    private static long materialsAskedAt = -1000L;
    private static List<ZoneInfo> zones = new ArrayList<>();
    /** The Auto mode's patch kind, 0-4. */
    private static int autoKind;
    /** The AUTO guard panel: how to place, how far apart, how many. */
    private static int guardMode;
    private static int guardReach;
    private static int guardCrew;
    /** The AUTO mine panel's style, 0 or 1. */
    private static int mineStyle;
    /** Where the last order was pointed, and how long its marker stays up. */
    private static BlockPos orderMarker;
    private static int orderMarkerAge;

    /** When the RTS was last suspended for another screen, or 0. */
    private static long suspendedAt;
    /** Set when a suspending screen closed and the RTS should resume. */
    private static boolean returnPending;

    public static Vec3 cameraPos(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().getPosition();
    }

    /** Opens the RTS around the given table. */
    public static void enter(BlockPos tablePos) {
        Minecraft mc = Minecraft.getInstance();
        // A second enter while active, or one without a level or player, is ignored.
        if (active || mc.level == null || mc.player == null) return;

        // Copied as immutable, so later changes to a mutable position passed in do not move the
        // table.
        table = tablePos.immutable();
        // Force an immediate recompute: the cache survives across sessions and another colony's pick
        // could otherwise answer here.
        workersTime = Long.MIN_VALUE;
        targetsTime = Long.MIN_VALUE;
        vehiclesTime = Long.MIN_VALUE;
        camera = new Marker(EntityType.MARKER, mc.level);

        yaw = mc.player.getYRot();
        pitch = 55.0F;
        yawSpeed = 0.0F;
        heightAbove = 14.0;
        velocity = Vec3.ZERO;
        Vec3 back = Vec3.directionFromRotation(pitch, yaw);
        // Starts 13 above the player and 10 back along the view, then leashed and lifted out of
        // any terrain.
        camPos = clampToLeash(mc, mc.player.position().add(0.0, 13.0, 0.0).subtract(back.scale(10.0)));
        camPos = freeSpot(mc, camPos);

        selected.clear();
        groups.clear();
        orderMarker = null;
        mode = Mode.SELECT;
        cancelArea();
        placeEntry = null;
        cameraSpeed = ClientConfig.CAMERA_SPEED.get();
        plans.clear();
        // Loading the hotbar also resets the build item to the selected slot.
        loadHotbar();

        // Snapped, so the first frame does not interpolate from the marker's spawn point.
        applyCamera(mc, true);
        // The player's own view settings are saved before being overridden, so exit can put them
        // back.
        previousHideGui = mc.options.hideGui;
        previousCameraType = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.options.hideGui = true;
        mc.setCameraEntity(camera);
        active = true;

        // The server hears of the session before the screen opens.
        PacketDistributor.sendToServer(new EnterRtsPayload(table));
        mc.setScreen(new RtsScreen());
    }

    /** Closes the RTS, restoring the player camera. */
    public static void exit() {
        if (!active) return;
        // Cleared first, so tick stops driving the camera before anything is torn down.
        active = false;
        returnPending = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.setCameraEntity(mc.player);
        mc.options.hideGui = previousHideGui;
        // Run only once per saved value. restoreCameraType clears it afterwards.
        restoreCameraType(mc);
        camera = null;
        selected.clear();
        plans.clear();
        workersTime = Long.MIN_VALUE;
        targetsTime = Long.MIN_VALUE;
        cancelArea();
        PacketDistributor.sendToServer(new ExitRtsPayload());
    }

    /** Restores the camera mode that was active before the RTS took over, then forgets it. */
    private static void restoreCameraType(Minecraft mc) {
        if (previousCameraType == null) return;
        mc.options.setCameraType(previousCameraType);
        previousCameraType = null;
    }

    /** Called when the server has already torn the session down. */
    public static void onServerEnded() {
        Minecraft mc = Minecraft.getInstance();
        if (!active) return;
        // With the RTS screen open, this only closes the screen. Otherwise exit runs here.
        if (mc.screen instanceof RtsScreen) mc.setScreen(null);
        else exit();
    }

    public static void reset() {
        // Local cleanup only; restore the view first so the player is not left flying.
        if (active) {
            // The view is restored only when a session was active, because previousHideGui holds a
            // saved value only then.
            Minecraft.getInstance().options.hideGui = previousHideGui;
            restoreCameraType(Minecraft.getInstance());
        }
        materialsAskedAt = -1000L;
        active = false;
        returnPending = false;
        camera = null;
        selected.clear();
        groups.clear();
        inventory.clear();
        tasks = new ArrayList<>();
        placeEntry = null;
        cancelArea();
    }

    /** Asks the server to open this colony's table inventory, suspending the RTS view. */
    public static void openInventory() {
        // Stamped before asking, so the inventory screen's close counts as a return within two
        // seconds.
        suspendedAt = System.currentTimeMillis();
        PacketDistributor.sendToServer(new OpenInventoryPayload());
    }

    /** Opens another screen while the RTS stays active, so closing it returns to the RTS. */
    public static void openScreen(net.minecraft.client.gui.screens.Screen screen) {
        suspendedAt = System.currentTimeMillis();
        Minecraft.getInstance().setScreen(screen);
    }

    /**
     * The screen just closed: if the RTS was suspended for it within the last two seconds, the RTS
     * should come back. Returns true once.
     */
    public static boolean consumeSuspend() {
        // A screen closed more than 2000 ms after the suspend does not bring the RTS back.
        // Clearing the stamp makes the return fire only once.
        if (!active || System.currentTimeMillis() - suspendedAt >= 2000L) return false;
        suspendedAt = 0L;
        returnPending = true;
        return true;
    }

    public static boolean returnPending() {
        return returnPending;
    }

    public static void clearReturn() {
        returnPending = false;
    }

    /** Gates the RTS's own key checks, so keys typed into another input are not acted on. */
    private static boolean keysEnabled = true;

    public static void setKeysEnabled(boolean enabled) {
        keysEnabled = enabled;
    }

    /** A held key, but only while the RTS may act on it. */
    private static boolean down(long window, int key) {
        // Disabling this blocks every key the RTS polls, but not other input.
        return keysEnabled && InputConstants.isKeyDown(window, key);
    }

    private static boolean previousHideGui;
    private static CameraType previousCameraType;

    public static void tick(Minecraft mc) {
        if (!active || mc.level == null || camera == null) return;
        long window = mc.getWindow().getWindow();

        boolean fast = down(window, GLFW.GLFW_KEY_LEFT_SHIFT);

        // ---- camera motion --------------------------------------------------

        // Ease the height above ground, which scales the flight speed.
        double ground = surfaceY(mc, camPos.x, camPos.z, camPos.y);
        double relative = camPos.y - ground;
        // Moves 10% of the way each tick towards the real height, clamped to 1.5..60, so the speed
        // does not jump over cliffs. From 14 with the ground 30 below, it becomes 14 + (30 - 14) *
        // 0.10 = 15.6.
        heightAbove += (Mth.clamp(relative, 1.5, 60.0) - heightAbove) * 0.10;

        // Blocks per tick. At the start height of 14 and speed 1.0 this is 0.10 + 14 * 0.016 =
        // 0.324; at the 60 cap it is 1.06. Shift doubles both.
        double maxSpeed = (0.10 + heightAbove * 0.016) * cameraSpeed * (fast ? 2.0 : 1.0);

        double fwd = (down(window, GLFW.GLFW_KEY_W) || down(window, GLFW.GLFW_KEY_UP)  ? 1 : 0)
                   - (down(window, GLFW.GLFW_KEY_S) || down(window, GLFW.GLFW_KEY_DOWN)  ? 1 : 0);
        double side = (down(window, GLFW.GLFW_KEY_D) || down(window, GLFW.GLFW_KEY_RIGHT)  ? 1 : 0)
                    - (down(window, GLFW.GLFW_KEY_A) || down(window, GLFW.GLFW_KEY_LEFT)  ? 1 : 0);
        // PageUp and PageDown lift an order area or a placement instead while one is in progress.
        boolean idle = areaStart == null && mode != Mode.PLACE;
        // Space always rises. PageUp and PageDown move the camera only when no drag or placement
        // uses them.
        double rise = (down(window, GLFW.GLFW_KEY_SPACE) || (idle && down(window, GLFW.GLFW_KEY_PAGE_UP)) ? 1 : 0)
                    - (idle && down(window, GLFW.GLFW_KEY_PAGE_DOWN) ? 1 : 0);
        float turn = (down(window, GLFW.GLFW_KEY_E) ? 1.0F : 0.0F) - (down(window, GLFW.GLFW_KEY_Q) ? 1.0F : 0.0F);

        // Q/E ease the rotation speed in while held and let it decay to rest after release.
        yawSpeed += (turn * 3.6F * (fast ? 1.7F : 1.0F) - yawSpeed) * 0.35F;
        // Without this snap, the easing would leave a tiny residual turn that never quite reaches
        // zero.
        if (Math.abs(yawSpeed) < 0.02F) yawSpeed = 0.0F;
        yaw += yawSpeed;

        double rad = Math.toRadians(yaw);
        // Yaw 0 gives (0, 0, 1), looking south. Yaw 90 gives (-1, 0, 0), looking west.
        Vec3 fwdVec = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        // Points to the camera's right. At yaw 0 (facing south) this is -x, so D moves west.
        Vec3 sideVec = new Vec3(-Math.cos(rad), 0.0, -Math.sin(rad));
        // Horizontal motion follows the yaw only; vertical motion is added separately.
        Vec3 wish = fwdVec.scale(fwd).add(sideVec.scale(side));
        if (wish.lengthSqr() > 0) {
            // Normalising keeps a diagonal key pair from moving sqrt(2) times faster than a single
            // key.
            wish = wish.normalize().scale(maxSpeed);
        }
        // Vertical motion is added after the normalise, so it is not capped with the horizontal
        // part. It runs at 80% of maxSpeed.
        wish = wish.add(0.0, rise * maxSpeed * 0.8, 0.0);

        // Ease the velocity towards the wished motion.
        double response = 0.25;
        // Closes 25% of the gap to the wished motion each tick. Starting and stopping therefore
        // take several ticks.
        velocity = velocity.add(wish.subtract(velocity).scale(response));
        // Below 0.001 blocks per tick the velocity is zeroed, so the easing does not keep sending
        // tiny moves through the collision checks.
        if (velocity.lengthSqr() < 1.0E-6) velocity = Vec3.ZERO;

        // Stuck in terrain every axis is blocked and nothing would ever move; lift out instead.
        if (blocked(mc, camPos)) {
            camPos = camPos.add(0.0, 0.5, 0.0);
        } else {
            moveCamera(mc, velocity);
        }

        // Keep only live selections, and drop finished plans.
        selected.removeIf(id -> {
            Entity e = mc.level.getEntity(id);
            return !(e instanceof WorkerEntity w && w.isAlive());
        });
        prunePlans(mc);
        if (orderMarkerAge > 0) orderMarkerAge--;

        // Forced back every tick, so switching the view while the RTS is active has no lasting
        // effect.
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        applyCamera(mc, false);
    }

    /**
     * Drops the plans of missing or dead workers, and queued plans that are done or have been under
     * way for a minute.
     */
    private static void prunePlans(Minecraft mc) {
        // Kind 0 (move) is reached within 4.5 blocks horizontally and under 3 vertically. Kind 1
        // (attack) ends with its target. Other kinds end once they are at least 120 ticks old and
        // within 18 blocks. Any plan ends after 1200 ticks (60 seconds at 20 per tick).
        final double reachSq = 4.5 * 4.5;
        final long stallTicks = 60 * 20;
        long now = mc.level.getGameTime();
        plans.entrySet().removeIf(entry -> {
            Entity entity = mc.level.getEntity(entry.getKey());
            if (!(entity instanceof WorkerEntity w) || !w.isAlive()) return true;
            List<Plan> list = entry.getValue();
            // Only the head of the queue is tested. A finished head is removed and the next plan
            // is tested in the same tick; an unfinished head that is not yet stalled stops the
            // loop.
            while (!list.isEmpty()) {
                Plan p = list.get(0);
                double dx = w.getX() - p.pos().x;
                double dz = w.getZ() - p.pos().z;
                boolean done = switch (p.kind()) {
                    case 0 -> dx * dx + dz * dz < reachSq
                            && Math.abs(w.getY() - p.pos().y) < 3.0;
                    // An attack is done once its target is gone or dead.
                    case 1 -> {
                        Entity target = mc.level.getEntity(p.entityId());
                        yield !(target instanceof LivingEntity living && living.isAlive());
                    }
                    default -> now - p.born() > 120 && w.distanceToSqr(p.pos()) < 18.0 * 18.0;
                };
                if (!done && now - p.born() < stallTicks) break;
                list.remove(0);
            }
            // A worker with no plans left loses its map entry, so plans() never holds empty lists.
            return list.isEmpty();
        });
    }

    /**
     * Clamps a position to the square around the player's chunk and to the band from just above the
     * minimum build height to 48 above the maximum.
     */
    private static Vec3 clampToLeash(Minecraft mc, Vec3 p) {
        double r = leashRadius(mc);
        double cx = leashCentreX(mc);
        double cz = leashCentreZ(mc);
        // X and Z are clamped separately, so the leash is a square around the centre, not a
        // circle.
        p = new Vec3(cx + Mth.clamp(p.x - cx, -r, r), p.y, cz + Mth.clamp(p.z - cz, -r, r));
        // The band runs from 2 above the minimum build height to 48 above the maximum.
        int min = mc.level.getMinBuildHeight() + 2;
        int max = mc.level.getMaxBuildHeight() + 48;
        return new Vec3(p.x, Mth.clamp(p.y, min, max), p.z);
    }

    // The leash is centred on the player's chunk, or on the table when there is no player.
    private static double leashCentreX(Minecraft mc) {
        // The centre of the player's chunk. For chunk x = 3 this is 3 * 16 + 8 = 56.
        return mc.player == null ? table.getX() + 0.5 : mc.player.chunkPosition().x * 16 + 8.0;
    }

    private static double leashCentreZ(Minecraft mc) {
        return mc.player == null ? table.getZ() + 0.5 : mc.player.chunkPosition().z * 16 + 8.0;
    }

    /** True when a small box around this point overlaps any block collision shape. */
    private static boolean blocked(Minecraft mc, Vec3 p) {
        // A 0.6-block cube around the eye. Any collision shape inside it counts as blocked.
        AABB box = new AABB(p.x - 0.3, p.y - 0.3, p.z - 0.3, p.x + 0.3, p.y + 0.3, p.z + 0.3);
        return mc.level.getBlockCollisions(null, box).iterator().hasNext();
    }

    /** Takes a step unless it would end inside a block. */
    private static Vec3 tryMove(Minecraft mc, Vec3 from, Vec3 step) {
        // A zero step returns at once and skips the collision query.
        if (step.lengthSqr() == 0.0) return from;
        Vec3 to = from.add(step);
        return blocked(mc, to) ? from : to;
    }

    /**
     * Moves the camera by a delta, one axis at a time (x, then y, then z), so contact with a wall
     * slides instead of stopping the whole move.
     */
    private static void moveCamera(Minecraft mc, Vec3 delta) {
        // Deltas under 0.0001 blocks are dropped before the three collision queries.
        if (delta.lengthSqr() < 1.0E-8) return;
        Vec3 p = camPos;
        p = tryMove(mc, p, new Vec3(delta.x, 0.0, 0.0));
        p = tryMove(mc, p, new Vec3(0.0, delta.y, 0.0));
        p = tryMove(mc, p, new Vec3(0.0, 0.0, delta.z));
        // The leash is applied after the collision steps, so clamping can place the camera without
        // testing for blocks.
        camPos = clampToLeash(mc, p);
    }

    /** Lifts until it finds free room, at most 48 blocks; used when starting inside terrain. */
    private static Vec3 freeSpot(Minecraft mc, Vec3 p) {
        int guard = 0;
        while (guard++ < 48 && blocked(mc, p)) p = p.add(0.0, 1.0, 0.0);
        return p;
    }

    /** Horizontal half-width of the leash square, tied to the client's render distance. */
    private static double leashRadius(Minecraft mc) {
        int view = mc.options.getEffectiveRenderDistance();
        // For render distance 12 this is 11 * 16 + 8 = 184 blocks. It is never below 16, even at
        // the smallest render distances.
        return Math.max(16.0, (view - 1) * 16.0 + 8.0);
    }

    /** Ray reach for screen-space picks across the whole visible field. */
    private static double rayReach(Minecraft mc) {
        // With a radius of 184 the ray reaches 184 * 2 + 120 = 488 blocks, enough to cross the
        // whole leash square plus margin.
        return leashRadius(mc) * 2.0 + 120.0;
    }

    public static double groundY(Minecraft mc, double x, double z, double around) {
        return surfaceY(mc, x, z, around);
    }

    /**
     * The top of the first solid or fluid block in the column, searched from 24 above to 40 below
     * the given height, ignoring leaves; the given height when nothing is found or the chunk is not
     * loaded.
     */
    private static double surfaceY(Minecraft mc, double x, double z, double around) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Unloaded columns answer the given height, which makes the relative height 0. heightAbove
        // then eases towards its floor of 1.5.
        if (!mc.level.hasChunkAt(new BlockPos(bx, 0, bz))) return around;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(bx, 0, bz);
        // Scans from 24 above down to 40 below the given height. From y = 64 that is 88 down to
        // 24, inclusive.
        for (int y = Mth.floor(around) + 24; y >= Mth.floor(around) - 40; y--) {
            p.setY(y);
            BlockState s = mc.level.getBlockState(p);
            // Air and leaves are not the ground.
            if (s.isAir() || s.is(net.minecraft.tags.BlockTags.LEAVES)) continue;
            // The top of a fluid counts as the surface even when the fluid block has no collision
            // shape.
            if (!s.getFluidState().isEmpty()) return y + 1.0;
            if (!s.getCollisionShape(mc.level, p).isEmpty()) return y + 1.0;
        }
        return around;
    }

    private static void applyCamera(Minecraft mc, boolean snap) {
        // The previous position and rotation are copied first, so the renderer interpolates from
        // last tick's pose to the new one.
        camera.xo = camera.getX();
        camera.yo = camera.getY();
        camera.zo = camera.getZ();
        camera.xRotO = camera.getXRot();
        camera.yRotO = camera.getYRot();

        camera.setPos(camPos.x, camPos.y, camPos.z);
        camera.setXRot(pitch);
        camera.setYRot(yaw);

        // On a snap, old and new pose match, so the first frame does not interpolate from wherever
        // the marker was created.
        if (snap) {
            camera.xo = camPos.x;
            camera.yo = camPos.y;
            camera.zo = camPos.z;
            camera.xRotO = pitch;
            camera.yRotO = yaw;
        }
    }

    // ---- camera controls ----------------------------------------------------

    /** Dollies along the ray through the cursor, by a step that grows with the height above ground. */
    public static void zoom(Minecraft mc, double guiX, double guiY, double scrollY) {
        double dir = scrollY > 0 ? 1.0 : -1.0;
        // At the start height of 14 one scroll step moves 14 * 0.22 = 3.08 blocks along the ray.
        // The step is clamped to 0.8..7.
        double step = Mth.clamp(heightAbove * 0.22, 0.8, 7.0) * dir;
        Vec3 ray = rayDirection(mc, guiX, guiY);
        // Goes through moveCamera, so zooming into terrain stops at the surface and stays inside
        // the leash.
        moveCamera(mc, ray.scale(step));
    }

    public static void rotate(double dYaw, double dPitch) {
        yaw += (float) (dYaw * 1.7);
        // Pitch is limited to -80 (up) through 88 (almost straight down). Yaw is left unbounded.
        pitch = Mth.clamp(pitch + (float) (dPitch * 1.5), -80.0F, 88.0F);
    }

    /** Jumps to the selected workers, falling back to the table, without changing the heading. */
    public static void focusSelection(Minecraft mc) {
        Vec3 sum = Vec3.ZERO;
        int n = 0;
        for (int id : selected) {
            if (mc.level.getEntity(id) instanceof WorkerEntity w) {
                sum = sum.add(w.position());
                n++;
            }
        }
        // With nobody loaded from the selection, this centres on the table's block.
        Vec3 c = n > 0 ? sum.scale(1.0 / n) : Vec3.atBottomCenterOf(table);
        Vec3 back = Vec3.directionFromRotation(pitch, yaw);
        // Backs off along the current view by at least 14 blocks, so the heading and pitch stay as
        // they were.
        camPos = clampToLeash(mc, c.subtract(back.scale(Math.max(14.0, heightAbove))));
        camPos = freeSpot(mc, camPos);
        // Zeroes the leftover flight velocity, so the camera does not drift away from the new
        // spot.
        velocity = Vec3.ZERO;
    }

    // ---- projection, for placing boxes over the world -----------------------

    private static double tanHalfFov(Minecraft mc) {
        return Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);
    }

    private static double aspect(Minecraft mc) {
        // Uses the window's pixel size. The GUI-scaled size has the same ratio.
        return (double) mc.getWindow().getWidth() / mc.getWindow().getHeight();
    }

    /** A unit ray from the camera through a GUI pixel. */
    public static Vec3 rayDirection(Minecraft mc, double guiX, double guiY) {
        Camera cam = mc.gameRenderer.getMainCamera();
        // Maps the GUI x to -1 (left edge) through +1 (right edge). Y is flipped so +1 is the top.
        double ndcX = (guiX / mc.getWindow().getGuiScaledWidth()) * 2.0 - 1.0;
        double ndcY = 1.0 - (guiY / mc.getWindow().getGuiScaledHeight()) * 2.0;
        double tan = tanHalfFov(mc);
        Vec3 look = new Vec3(cam.getLookVector());
        Vec3 left = new Vec3(cam.getLeftVector());
        Vec3 up = new Vec3(cam.getUpVector());
        // The left vector is negated because positive ndcX means right of centre.
        return look.add(left.scale(-ndcX * tan * aspect(mc))).add(up.scale(ndcY * tan)).normalize();
    }

    /** {guiX, guiY, depth} of a world point, or null when it is behind the camera. */
    public static double[] project(Minecraft mc, Vec3 point) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 v = point.subtract(cam.getPosition());
        Vec3 look = new Vec3(cam.getLookVector());
        double depth = v.dot(look);
        // Points less than 0.1 blocks in front would divide by a near-zero depth and land far
        // off-screen, so they count as behind.
        if (depth < 0.1) return null;
        Vec3 left = new Vec3(cam.getLeftVector());
        Vec3 up = new Vec3(cam.getUpVector());
        double tan = tanHalfFov(mc);
        // The inverse of rayDirection. A point on the look axis gives ndc (0, 0), the centre of
        // the screen.
        double ndcX = -v.dot(left) / (depth * tan * aspect(mc));
        double ndcY = v.dot(up) / (depth * tan);
        double gx = (ndcX + 1.0) / 2.0 * mc.getWindow().getGuiScaledWidth();
        double gy = (1.0 - ndcY) / 2.0 * mc.getWindow().getGuiScaledHeight();
        return new double[] {gx, gy, depth};
    }

    // ---- targeting ----------------------------------------------------------

    /** The block under the cursor, by a ray from the camera against block outlines. */
    public static BlockHitResult pickBlock(Minecraft mc, double guiX, double guiY) {
        return pickBlock(mc, guiX, guiY, false);
    }

    /** As pickBlock, optionally stopping at fluids too. */
    public static BlockHitResult pickBlock(Minecraft mc, double guiX, double guiY, boolean fluids) {
        Vec3 start = cameraPos(mc);
        Vec3 end = start.add(rayDirection(mc, guiX, guiY).scale(rayReach(mc)));
        // The camera marker is the context entity, and OUTLINE clips against the shapes drawn
        // under the cursor.
        return mc.level.clip(new net.minecraft.world.level.ClipContext(start, end,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY
                       : net.minecraft.world.level.ClipContext.Fluid.NONE,
                camera));
    }

    /** The cell in front of the hit face; with dropThrough, the ground below it when there is one. */
    public static BlockPos orderCell(Minecraft mc, BlockHitResult hit, boolean dropThrough) {
        // The neighbouring cell on the side that was hit, i.e. the cell where something could
        // stand or be placed.
        BlockPos cell = hit.getBlockPos().relative(hit.getDirection());
        if (dropThrough && mc.level != null) {
            BlockPos ground = groundBelow(mc, cell);
            if (ground != null) return ground;
        }
        return cell;
    }

    /**
     * The first two-high open spot on solid ground below a column that passes through solid blocks
     * first, searched at most 32 blocks down; null when there is none.
     */
    public static BlockPos groundBelow(Minecraft mc, BlockPos from) {
        if (mc.level == null) return null;
        int floor = mc.level.getMinBuildHeight();
        boolean leftTheStructure = false;
        // Returns a spot only after the column has passed at least one blocked cell. Open sky
        // straight down to the ground therefore gives null, and orderCell falls back to the face
        // cell.
        for (int y = from.getY() - 1; y >= floor && from.getY() - y <= 32; y--) {
            BlockPos at = new BlockPos(from.getX(), y, from.getZ());
            boolean open = clear(mc, at) && clear(mc, at.above());
            if (!open) leftTheStructure = true;
            else if (leftTheStructure && !clear(mc, at.below())) return at;
        }
        return null;
    }

    private static boolean clear(Minecraft mc, BlockPos p) {
        return mc.level.getBlockState(p).getCollisionShape(mc.level, p).isEmpty();
    }

    /** Where a point under the cursor drops to, for the preview marker. */
    public static BlockPos dropPreview(Minecraft mc, double guiX, double guiY) {
        BlockHitResult hit = pickBlock(mc, guiX, guiY);
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        return groundBelow(mc, hit.getBlockPos().relative(hit.getDirection()));
    }

    /** A worker under the cursor, the nearest along the ray, or null. Only loaded ones can answer. */
    public static WorkerEntity pickWorker(Minecraft mc, double guiX, double guiY) {
        Vec3 start = cameraPos(mc);
        Vec3 end = start.add(rayDirection(mc, guiX, guiY).scale(rayReach(mc)));
        WorkerEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (WorkerEntity w : workers(mc)) {
            // Pad by distance, so far workers stay clickable.
            double pad = 0.25 + start.distanceTo(w.position()) * 0.012;
            java.util.Optional<Vec3> hit = w.getBoundingBox().inflate(pad).clip(start, end);
            if (hit.isPresent()) {
                // The nearest hit point along the ray wins, not the nearest entity centre. The
                // first box the cursor meets takes the click.
                double d = start.distanceToSqr(hit.get());
                if (d < bestDist) {
                    bestDist = d;
                    best = w;
                }
            }
        }
        return best;
    }

    /** An attackable creature under the cursor, nearest along the ray, or null. */
    public static LivingEntity pickTarget(Minecraft mc, double guiX, double guiY) {
        Vec3 start = cameraPos(mc);
        Vec3 end = start.add(rayDirection(mc, guiX, guiY).scale(rayReach(mc)));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : targets(mc)) {
            double pad = 0.2 + start.distanceTo(e.position()) * 0.010;
            java.util.Optional<Vec3> hit = e.getBoundingBox().inflate(pad).clip(start, end);
            if (hit.isPresent()) {
                double d = start.distanceToSqr(hit.get());
                if (d < bestDist) {
                    bestDist = d;
                    best = e;
                }
            }
        }
        return best;
    }

    // ---- mounts ----------------------------------------------------------

    /** Mountable entities near the camera, cached per game tick. */
    private static long vehiclesTime = Long.MIN_VALUE;

    private static List<Entity> vehiclesCache = List.of();

    private static AABB entityBox(Minecraft mc, double extra) {
        // Extends the leash by 16 plus extra. With radius 184 and extra 40, workers are searched
        // within 240 blocks of the centre on X and Z, over the full build height.
        double r = leashRadius(mc) + 16.0 + extra;
        return new AABB(leashCentreX(mc) - r, mc.level.getMinBuildHeight(), leashCentreZ(mc) - r,
                leashCentreX(mc) + r, mc.level.getMaxBuildHeight(), leashCentreZ(mc) + r);
    }

    private static List<Entity> vehicles(Minecraft mc) {
        long now = mc.level.getGameTime();
        if (now != vehiclesTime) {
            AABB area = entityBox(mc, 24.0);
            // MountOrder.canMount decides what counts as a mount for this player.
            java.util.UUID me = mc.player == null ? null : mc.player.getUUID();
            vehiclesCache = mc.level.getEntitiesOfClass(Entity.class, area,
                    e -> me != null && com.prisato.entity.order.MountOrder.canMount(e, me));
            vehiclesTime = now;
        }
        return vehiclesCache;
    }

    /** The mount whose box the cursor ray meets, nearest first, or null. */
    public static Entity pickVehicle(Minecraft mc, double guiX, double guiY) {
        Vec3 start = cameraPos(mc);
        Vec3 end = start.add(rayDirection(mc, guiX, guiY).scale(rayReach(mc)));
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : vehicles(mc)) {
            double pad = 0.2 + start.distanceTo(e.position()) * 0.01;
            java.util.Optional<Vec3> hit = e.getBoundingBox().inflate(pad).clip(start, end);
            if (hit.isPresent()) {
                double d = start.distanceToSqr(hit.get());
                if (d < bestDist) {
                    bestDist = d;
                    best = e;
                }
            }
        }
        return best;
    }

    public static void sendMount(Entity vehicle, boolean queue) {
        if (selected.isEmpty()) return;
        PacketDistributor.sendToServer(new com.prisato.network.MountOrderPayload(
                vehicle.getId(), queue, new ArrayList<>(selected)));
        // Without a level the plan's birth time is 0. The plan then looks old at once to the age
        // tests in prunePlans.
        long now = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
        // A mount offers no click point, so the queued chevron marks the chosen mount's position.
        for (int id : selected) addPlan(id, queue, new com.prisato.client.RtsClient.Plan(
                0, vehicle.position(), -1, now));
    }

    public static void sendDismount() {
        if (selected.isEmpty()) return;
        // Plans are dropped before sending, since a dismount cancels where the selection was
        // headed.
        forgetPlans();
        PacketDistributor.sendToServer(new com.prisato.network.DismountPayload(new ArrayList<>(selected)));
    }

    /** Dismisses the selected workers from the colony. */
    public static void sendDismissSelected() {
        if (selected.isEmpty()) return;
        forgetPlans();
        PacketDistributor.sendToServer(
                new com.prisato.network.DismissWorkersPayload(new ArrayList<>(selected)));
        // Dismissed workers leave the colony, so they are removed from the selection right away.
        selected.clear();
    }

    // ---- entity lists ----------------------------------------------------------

    /** Live workers of this table and its allies near the camera, cached per game tick. */
    private static long workersTime = Long.MIN_VALUE;

    private static List<WorkerEntity> workersCache = List.of();

    /** Attackable entities near the camera, cached per game tick. */
    private static long targetsTime = Long.MIN_VALUE;

    private static List<LivingEntity> targetsCache = List.of();

    /** The storage tool in effect: 0 place new chests, 1 add existing, 2 remove from storage. */
    private static int storageTool;

    public static List<WorkerEntity> workers(Minecraft mc) {
        long now = mc.level.getGameTime();
        if (now != workersTime) {
            AABB area = entityBox(mc, 40.0);
            // Keeps this table's workers and allied workers. A worker whose tablePos is null is
            // never included.
            workersCache = mc.level.getEntitiesOfClass(WorkerEntity.class, area,
                    w -> w.isAlive()
                            && ((table.equals(w.tablePos()))
                                    || (w.tablePos() != null && allyTables.contains(w.tablePos()))));
            workersTime = now;
        }
        return workersCache;
    }

    private static List<LivingEntity> targets(Minecraft mc) {
        long now = mc.level.getGameTime();
        if (now != targetsTime) {
            AABB area = entityBox(mc, 24.0);
            // Allied and own workers are excluded, but so is any worker with a null tablePos.
            targetsCache = mc.level.getEntitiesOfClass(LivingEntity.class, area, x ->
                    x.isAlive()
                    // Workers of this colony and of allies are never targets.
                    && (!(x instanceof WorkerEntity w)
                        || (w.tablePos() != null && !w.tablePos().equals(table)
                            && !allyTables.contains(w.tablePos())))
                    // Neither is the local player or a spectator.
                    && !(x instanceof Player other
                            && (other == mc.player || other.isSpectator())));
            targetsTime = now;
        }
        return targetsCache;
    }

    /** Server answer for the materials panel. */
    public static void onMaterials(com.prisato.network.MaterialsPayload p) {
        // The lists are copied, so later changes to the payload do not show through.
        materialNeeds = new ArrayList<>(p.needs());
        materialMissing = new ArrayList<>(p.missing());
        materialsFree = p.free();
    }

    /** Asks for the materials panel's figures, at most once every 30 ticks. */
    public static void requestMaterials(Minecraft mc) {
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // Game-time throttle. The initial -1000 lets the first request through at once.
        if (now - materialsAskedAt < 30) return;
        materialsAskedAt = now;
        PacketDistributor.sendToServer(
                new com.prisato.network.MaterialsRequestPayload());
    }

    public static List<com.prisato.network.MaterialsPayload.Line> materialNeeds() {
        return materialNeeds;
    }

    public static List<com.prisato.network.MaterialsPayload.Line> materialMissing() {
        return materialMissing;
    }

    public static boolean materialsFree() {
        return materialsFree;
    }

    public static boolean workPaused() {
        return workPaused;
    }

    public static int idleCount(Minecraft mc) {
        int n = 0;
        for (WorkerEntity w : workers(mc)) if (w.activity() == 0) n++;
        return n;
    }

    // ---- selection ----------------------------------------------------------

    public static void selectAll(Minecraft mc) {
        selected.clear();
        for (WorkerEntity w : workers(mc)) selected.add(w.getId());
    }

    public static void selectIdle(Minecraft mc) {
        selected.clear();
        for (WorkerEntity w : workers(mc)) {
            if (w.activity() == 0) selected.add(w.getId());
        }
    }

    /** Selects everyone and sends them to the table. */
    public static void gather(Minecraft mc) {
        selectAll(mc);
        // The move targets the block above the table.
        if (!selected.isEmpty()) sendMove(table.above(), false);
    }

    public static boolean isSelected(int id) {
        return selected.contains(id);
    }

    public static int selectedCount() {
        return selected.size();
    }

    public static void clearSelection() {
        selected.clear();
    }

    public static void select(int id) {
        selected.clear();
        selected.add(id);
    }

    public static void toggle(int id) {
        // remove returns false when the id was absent, and the id is then added. One call flips
        // membership.
        if (!selected.remove(id)) selected.add(id);
    }

    /** Replaces the selection, or appends, for a drag box; at most 256 are selected. */
    public static void addAll(List<Integer> ids, boolean replace) {
        if (replace) selected.clear();
        for (int id : ids) {
            // Appending stops at 256. Ids already selected still count towards the cap.
            if (selected.size() >= 256) break;
            selected.add(id);
        }
    }

    public static void saveGroup(int n) {
        // Saves a copy of the selection, so later selection changes do not alter the group.
        groups.put(n, new ArrayList<>(selected));
    }

    public static void recallGroup(Minecraft mc, int n, boolean centreCamera) {
        selected.clear();
        // An unsaved group number selects nothing.
        selected.addAll(groups.getOrDefault(n, List.of()));
        if (centreCamera) focusSelection(mc);
    }

    // ---- commander modes ------------------------------------------------------

    public static Mode mode() {
        return mode;
    }

    public static void setMode(Mode newMode) {
        mode = newMode;
        // Switching mode drops any half-made drag and the tree hover. The scan is then redone for
        // the new mode.
        cancelArea();
        treeHover = null;
        treeLogKey = null;
        treeLogs = Set.of();
        // Leaving PLACE forgets the template and clears its ghost. Switching into PLACE here keeps
        // whatever beginPlacing set.
        if (newMode != Mode.PLACE) {
            placeEntry = null;
            GhostClient.clear();
        }
        // Building fills an empty slot with the first buildable stack.
        if (newMode == Mode.BUILD && hotbar[hotbarSel] == null) {
            Item first = firstBuildable();
            if (first != null) setHotbar(hotbarSel, first);
        }
        if (newMode == Mode.FARM || newMode == Mode.AUTO) {
            // A missing or spent seed falls back to the first seed in stock; free colonies never spend.
            if (seedItem == null || (!free && inventoryCount(seedItem) == 0)) seedItem = firstSeed();
        }
    }

    /** The drag shape; farm, harvest, storage and auto always use 0. */
    public static int shape() {
        // For these modes the stored shape is kept for later but reported as 0.
        return mode == Mode.FARM || mode == Mode.HARVEST || mode == Mode.STORAGE || mode == Mode.AUTO ? 0 : shape;
    }

    public static void toggleShape() {
        // Flips between 0 and 1 only.
        shape = 1 - shape;
    }

    public static boolean treesOnly() {
        return treesOnly;
    }

    public static void toggleTrees() {
        treesOnly = !treesOnly;
    }

    /**
     * The slot templates, read from config. Ids that do not parse, are empty or name an item that
     * cannot be placed leave the slot empty.
     */
    private static void loadHotbar() {
        java.util.Arrays.fill(hotbar, null);
        List<? extends String> saved = com.prisato.ClientConfig.HOTBAR.get();
        for (int i = 0; i < 9 && i < saved.size(); i++) {
            var id = net.minecraft.resources.ResourceLocation.tryParse(saved.get(i));
            // Empty strings are what saveHotbar writes for empty slots. They and unparsable ids
            // leave the slot null.
            if (id == null || saved.get(i).isEmpty()) continue;
            Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
            // Items that are no longer placeable are dropped from the slot on load.
            if (com.prisato.craft.PlaceableItems.isPlaceable(item)) hotbar[i] = item;
        }
        // The build item follows the selected slot after every load and save.
        buildItem = hotbar[hotbarSel];
    }

    private static void saveHotbar() {
        List<String> out = new ArrayList<>();
        for (Item item : hotbar) {
            // Empty slots are saved as empty strings, which keeps each entry in its slot index.
            out.add(item == null ? ""
                    : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString());
        }
        com.prisato.ClientConfig.HOTBAR.set(out);
        com.prisato.ClientConfig.HOTBAR.save();
        buildItem = hotbar[hotbarSel];
    }

    /** The template in a slot, or null for a free slot. */
    public static Item hotbar(int slot) {
        return hotbar[slot];
    }

    public static int hotbarSelected() {
        return hotbarSel;
    }

    /** Wraps around the nine slots. */
    public static void selectHotbar(int slot) {
        // floorMod wraps negatives. -1 becomes 8 and 9 becomes 0.
        hotbarSel = Math.floorMod(slot, 9);
        buildItem = hotbar[hotbarSel];
    }

    /** Pins an item to a slot and saves the hotbar. */
    public static void setHotbar(int slot, Item item) {
        hotbar[slot] = item;
        saveHotbar();
    }

    public static void swapHotbar(int a, int b) {
        Item t = hotbar[a];
        hotbar[a] = hotbar[b];
        hotbar[b] = t;
        saveHotbar();
    }

    public static boolean groundFire() {
        return groundFire;
    }

    public static void toggleGroundFire() {
        groundFire = !groundFire;
    }

    public static Map<Integer, List<Plan>> plans() {
        return plans;
    }

    private static void addPlan(int workerId, boolean queue, Plan plan) {
        List<Plan> list = plans.computeIfAbsent(workerId, k -> new ArrayList<>());
        // Without queue, a new plan replaces the worker's list. With queue, it is appended behind
        // the current ones.
        if (!queue) list.clear();
        list.add(plan);
    }

    /** A new order replaces the selected workers' shown plans. */
    private static void forgetPlans() {
        // Removes whole plan lists for the selected ids only. Other workers keep their plans.
        plans.keySet().removeAll(selected);
    }

    public static int storageTool() {
        return storageTool;
    }

    public static void cycleStorageTool() {
        // Cycles 0, 1, 2. The drag is cancelled because it was made for the previous tool.
        storageTool = (storageTool + 1) % 3;
        cancelArea();
    }

    public static String storageToolName() {
        // Indexed by storageTool, which cycles within 0..2.
        return new String[] {"Place new chests", "Add existing", "Remove from storage"}[storageTool];
    }

    /** Chests linked as colony storage. */
    private static Set<BlockPos> storageChests = Set.of();

    public static boolean isStorageChest(BlockPos pos) {
        return storageChests.contains(pos);
    }

    public static int storageCount() {
        return storageChests.size();
    }

    /** Linkable block entities near the camera, recomputed at most every half second. */
    private static long chestsTime = Long.MIN_VALUE / 2;

    private static List<BlockPos> chestsCache = List.of();

    public static List<BlockPos> chestsNear(Minecraft mc) {
        // Also reseed if game time jumped backward after a world reload; otherwise the next scan is
        // postponed until the old session's tick counter catches up.
        long now = mc.level.getGameTime();
        // Rescans at most every 10 ticks. The second test forces a rescan when game time went
        // backwards, e.g. after loading another world.
        if (now - chestsTime < 10 && now >= chestsTime) return chestsCache;
        chestsTime = now;
        Vec3 cam = cameraPos(mc);
        // Shifting by 4 turns a block coordinate into its chunk coordinate, also for negatives: -1
        // >> 4 = -1.
        int ccx = Mth.floor(cam.x) >> 4;
        int ccz = Mth.floor(cam.z) >> 4;

        List<BlockPos> found = new ArrayList<>();
        // A 9 by 9 block of chunks around the camera's chunk, 144 blocks across. Unloaded chunks
        // are skipped.
        for (int cx = ccx - 4; cx <= ccx + 4; cx++) {
            for (int cz = ccz - 4; cz <= ccz + 4; cz++) {
                if (!mc.level.hasChunk(cx, cz)) continue;
                for (BlockPos pos : mc.level.getChunk(cx, cz).getBlockEntities().keySet()) {
                    if (com.prisato.block.CommandTableBlockEntity
                            .linkable(mc.level.getBlockState(pos))) found.add(pos.immutable());
                }
            }
        }
        chestsCache = found;
        return found;
    }

    /** Links or unlinks chests; at most the first 256 are sent. */
    public static void sendLinkStorage(boolean link, List<BlockPos> chests) {
        if (chests.isEmpty()) return;
        // Only the first 256 positions are sent. The copy detaches the sent list from the
        // caller's.
        PacketDistributor.sendToServer(new com.prisato.network.LinkStoragePayload(
                link, new ArrayList<>(chests.subList(0,
                        Math.min(256, chests.size())))));
    }

    /** 0 hostile, 1 friendly, 2 neutral, 3 clear mark. */
    private static int markHow = com.prisato.network.MarkMobsPayload.HOSTILE;

    /** Entity type id to stance for every marked kind, as synced from the server. */
    private static Map<String, Integer> mobMarks = Map.of();

    public static void onMobStances(com.prisato.network.MobStancesPayload payload) {
        // Copied, so the payload's map is not kept.
        mobMarks = new HashMap<>(payload.marks());
    }

    public static int markHow() {
        return markHow;
    }

    public static void cycleMarkHow() {
        markHow = (markHow + 1) % 4;
    }

    public static String markHowName() {
        // Indexed by markHow, which cycles within 0..3.
        return new String[] {"Hostile", "Friendly", "Neutral", "Clear mark"}[markHow];
    }

    /** How many entity kinds carry a mark. */
    public static int markedKinds() {
        return mobMarks.size();
    }

    /** This mob's stance, -1 unmarked. */
    public static int mobMark(LivingEntity e) {
        Integer v = mobMarks.get(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(e.getType()).toString());
        // Kinds with no entry report -1.
        return v == null ? -1 : v;
    }

    /** Targets loaded here that a stance command can touch. */
    public static List<LivingEntity> markable(Minecraft mc) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : targets(mc)) {
            // Players and workers are never offered for marking, even when they are targets.
            if (e instanceof Player || e instanceof WorkerEntity) continue;
            out.add(e);
        }
        return out;
    }

    /** Marks entities' kinds; at most the first 512 are sent. */
    public static void sendMark(List<Integer> entityIds) {
        if (entityIds.isEmpty()) return;
        PacketDistributor.sendToServer(new com.prisato.network.MarkMobsPayload(markHow,
                new ArrayList<>(entityIds.subList(0,
                        Math.min(512, entityIds.size())))));
    }

    private static List<com.prisato.network.FormationsPayload.Banner> banners = List.of();

    public static void onFormations(com.prisato.network.FormationsPayload payload) {
        banners = payload.banners();
    }

    /** The formation banners to draw; nothing while the RTS is inactive. */
    public static List<com.prisato.network.FormationsPayload.Banner> banners() {
        // Banners stay stored after exit but are hidden until the RTS is active again.
        return active ? banners : List.of();
    }

    /** Selects a formation's members, replacing the selection unless adding. */
    public static void selectFormation(com.prisato.network.FormationsPayload.Banner banner,
                                       boolean add) {
        if (!add) selected.clear();
        // addAll adds members who are already selected only once. There is no size cap here.
        selected.addAll(banner.members());
    }

    /** Selects whichever formation a worker belongs to; reports whether that worker was in one. */
    public static boolean selectFormationOf(int workerId, boolean add) {
        for (com.prisato.network.FormationsPayload.Banner b : banners) {
            if (b.members().contains(workerId)) {
                selectFormation(b, add);
                return true;
            }
        }
        return false;
    }

    /** The formation whose members are exactly the selection, or null. */
    public static com.prisato.network.FormationsPayload.Banner selectedFormation() {
        if (selected.isEmpty()) return null;
        for (com.prisato.network.FormationsPayload.Banner b : banners) {
            // Only an exact match counts. A selection that is a superset or subset of a formation
            // returns null.
            if (b.members().size() == selected.size() && selected.containsAll(b.members())) return b;
        }
        return null;
    }

    /** Facing of the camera in degrees, 0 east (+x), rising toward south (+z). */
    public static int cameraFacingDegrees() {
        // In Minecraft yaw 0 looks south (+z) and rises to the west; this is atan2(z, x) of the
        // forward vector.
        double r = Math.toRadians(yaw);
        double bearing = Math.toDegrees(Math.atan2(Math.cos(r), -Math.sin(r)));
        // Adding 360 before the modulo keeps negative bearings in 0..359.
        return (int) Math.round(bearing + 360) % 360;
    }

    /** The camera's horizontal forward direction as {x, z}. */
    public static double[] cameraForward() {
        double r = Math.toRadians(yaw);
        return new double[] {-Math.sin(r), Math.cos(r)};
    }

    /** Sends a formation order for the whole selection. */
    public static void sendOrder(int order, int arg) {
        if (selected.isEmpty()) return;
        // The attack formation when one is set, else the march formation.
        int shape = formationType() != null ? formationType().ordinal()
                : (moveFormationType() != null ? moveFormationType().ordinal() : -1);
        // Only styles 1 and 3 go with a formation order. Styles 0 and 2 are sent as 0.
        int style = attackStyle == 1 || attackStyle == 3 ? attackStyle : 0;
        PacketDistributor.sendToServer(new com.prisato.network.FormationOrderPayload(order,
                arg, style, com.prisato.network.AttackMovePayload.pack(
                        shape, formationSpacing, formationWidth, false), cameraFacingDegrees(),
                new ArrayList<>(selected)));
        // Only the dismiss order clears the selection's plans here.
        if (order == com.prisato.combat.CombatDirector.ORDER_DISMISS) forgetPlans();
    }

    /** Orders the selection to attack a ground point; styles 0 and 3 send nothing. */
    public static void sendAttackGround(BlockPos point, boolean queue) {
        // Styles 0 and 3 send no packet and add no plan.
        if (selected.isEmpty() || attackStyle == 0 || attackStyle == 3) return;
        PacketDistributor.sendToServer(new com.prisato.network.AttackGroundPayload(
                point.immutable(), queue, attackStyle, new ArrayList<>(selected)));
        Vec3 at = Vec3.atBottomCenterOf(point);
        long now = Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime();
        // Ground attacks use plan kind 2, so prunePlans drops them after 120 ticks once a worker
        // is within 18 blocks.
        for (int id : selected) addPlan(id, queue, new com.prisato.client.RtsClient.Plan(
                2, at, -1, now));
    }

    public static int attackStyle() {
        return attackStyle;
    }

    public static void cycleAttackStyle() {
        // The button order is 0, 1, 3, 2, then back to 0. Any other value returns to 0.
        attackStyle = switch (attackStyle) {
            case 0 -> 1;
            case 1 -> 3;
            case 3 -> 2;
            default -> 0;
        };
    }

    public static boolean attackMove() {
        return attackMove;
    }

    public static void toggleAttackMove() {
        attackMove = !attackMove;
    }

    public static boolean formation() {
        return formationChoice != 0;
    }

    public static Formation.Type formationType() {
        // formationChoice is a Formation.Type ordinal plus one. Choice 1 is the first type.
        return formationChoice == 0 ? null : Formation.Type.values()[formationChoice - 1];
    }

    public static String formationName() {
        return formationChoice == 0 ? "Off" : formationType().label();
    }

    /** Steps through Off and every formation type, then wraps. */
    public static void cycleFormation() {
        // With N types there are N + 1 settings. Off is 0, so the cycle wraps back to Off.
        formationChoice = (formationChoice + 1) % (Formation.Type.values().length + 1);
    }

    public static boolean moveFormation() {
        return moveFormationChoice != 0;
    }

    public static Formation.Type moveFormationType() {
        return moveFormationChoice == 0 ? null : Formation.Type.values()[moveFormationChoice - 1];
    }

    public static String moveFormationName() {
        return moveFormationChoice == 0 ? "Off" : moveFormationType().label();
    }

    /**
     * The shape a march uses: the march formation when set, otherwise the formation shape most of
     * the selected workers already belong to, or null.
     */
    public static Formation.Type marchShape() {
        if (moveFormationType() != null) return moveFormationType();
        // Formations vote by how many of their members are selected.
        java.util.Map<Integer, Integer> votes = new java.util.HashMap<>();
        for (com.prisato.network.FormationsPayload.Banner b : banners) {
            int id = b.shape();
            // Banners with a negative shape take no part in the vote.
            if (id < 0) continue;
            int n = 0;
            for (int m : b.members()) if (selected.contains(m)) n++;
            if (n > 0) votes.merge(id, n, Integer::sum);
        }
        int best = -1, most = 0;
        for (java.util.Map.Entry<Integer, Integer> e : votes.entrySet()) {
            // Only a strictly larger count replaces the leader. A tie goes to whichever entry the
            // HashMap yields first.
            if (e.getValue() > most) {
                most = e.getValue();
                best = e.getKey();
            }
        }
        return best < 0 ? null : Formation.Type.values()[best];
    }

    /** The selected formation's shape when the selection is exactly one, else the attack formation. */
    public static Formation.Type attackShape() {
        com.prisato.network.FormationsPayload.Banner squad = selectedFormation();
        // The shape of an exactly selected formation beats the attack formation setting.
        if (squad != null && squad.shape() >= 0)
            return Formation.Type.values()[squad.shape()];
        return formationType();
    }

    /** Whether the selection marches in a formation. */
    public static boolean marchesInFormation() {
        // A single worker never marches in formation, whatever the shape setting.
        return selected.size() > 1 && marchShape() != null;
    }

    public static void cycleMoveFormation() {
        moveFormationChoice = (moveFormationChoice + 1) % (Formation.Type.values().length + 1);
    }

    public static int formationSpacing() {
        return formationSpacing;
    }

    public static void cycleSpacing() {
        formationSpacing = (formationSpacing + 1) % 3;
    }

    public static int formationWidth() {
        return formationWidth;
    }

    public static void cycleWidth() {
        formationWidth = (formationWidth + 1) % 3;
    }

    public static boolean optionsCollapsed() {
        return optionsCollapsed;
    }

    public static void toggleOptionsCollapsed() {
        optionsCollapsed = !optionsCollapsed;
    }

    public static void sendAttackMove(BlockPos point, boolean queue, int facingDegrees) {
        sendAttackMove(point, queue, facingDegrees, 0);
    }

    public static void sendAttackMove(BlockPos point, boolean queue, int facingDegrees, int abreast) {
        if (selected.isEmpty()) return;
        // Style 2 attacks the ground point instead.
        if (attackStyle == 2) {
            // Style 2 turns an attack-move into a ground attack, with that method's plan and its
            // own empty check.
            sendAttackGround(point, queue);
            return;
        }
        PacketDistributor.sendToServer(new com.prisato.network.AttackMovePayload(
                point.immutable(), queue, attackStyle, com.prisato.network.AttackMovePayload.pack(
                        attackShape() == null ? -1 : attackShape().ordinal(),
                        formationSpacing, formationWidth, false, abreast),
                attackShape() != null ? facingDegrees : -1, new ArrayList<>(selected)));
        Vec3 at = Vec3.atBottomCenterOf(point);
        long now = Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime();
        for (int id : selected) addPlan(id, queue, new com.prisato.client.RtsClient.Plan(
                2, at, -1, now));
    }

    /** Orders the selection to march to a point, in formation when a shape applies. */
    public static void sendMarch(BlockPos point, boolean queue, int facingDegrees) {
        sendMarch(point, queue, facingDegrees, 0);
    }

    public static void sendMarch(BlockPos point, boolean queue, int facingDegrees, int abreast) {
        if (selected.isEmpty()) return;
        // Only styles 1 and 3 ride along with a march.
        int style = attackStyle == 1 || attackStyle == 3 ? attackStyle : 0;
        PacketDistributor.sendToServer(new com.prisato.network.AttackMovePayload(
                point.immutable(), queue, style, com.prisato.network.AttackMovePayload.pack(
                        marchShape() == null ? -1 : marchShape().ordinal(),
                        formationSpacing, formationWidth, true, abreast),
                facingDegrees, new ArrayList<>(selected)));
        Vec3 at = Vec3.atBottomCenterOf(point);
        long now = Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime();
        for (int id : selected) addPlan(id, queue, new com.prisato.client.RtsClient.Plan(
                0, at, -1, now));
        orderMarker = point.immutable();
        // Shown for 25 ticks. tick counts this down.
        orderMarkerAge = 25;
    }

    /** Whether ghost blocks are drawn. */
    private static boolean ghostOn = true;

    /** The log under the cursor in TREE mode, or null. */
    private static BlockPos treeHover;

    /** What the scan above last ran for; see updateTreeHover. */
    private static BlockPos treeLogKey;

    public static boolean ghostBlocks() {
        return ghostOn;
    }

    public static void toggleGhostBlocks() {
        ghostOn = !ghostOn;
    }

    /** Whether harvesting replants; on by default. */
    public static boolean replant() {
        return replant;
    }

    /** The logs of the hovered tree, as found by TreeScanner. */
    private static Set<BlockPos> treeLogs = Set.of();

    /**
     * Tracks the hovered log, rescanning the tree only when the cursor moves to a log outside the
     * tree already found.
     */
    public static void updateTreeHover(Minecraft mc, double mx, double my) {
        BlockHitResult hit = pickBlock(mc, mx, my);
        BlockPos log = null;
        if (hit.getType() == HitResult.Type.BLOCK
                && mc.level.getBlockState(hit.getBlockPos()).is(net.minecraft.tags.BlockTags.LOGS))
            log = hit.getBlockPos();
        treeHover = log;
        if (log == null) {
            treeLogKey = null;
            treeLogs = Set.of();
        } else if (!log.equals(treeLogKey) && (treeLogKey == null || !treeLogs.contains(log))) {
            treeLogKey = log;
            treeLogs = com.prisato.task.TreeScanner.find(mc.level, log);
        }
    }

    public static Set<BlockPos> treeLogs() {
        return treeHover == null ? Set.of() : treeLogs;
    }

    public static boolean treeHovered() {
        return treeHover != null;
    }

    /** Orders the selection to cut the hovered tree. */
    public static void clickTree() {
        // Nothing is sent unless a tree was found under the cursor.
        if (treeHover == null || treeLogs.isEmpty()) return;
        PacketDistributor.sendToServer(
                new com.prisato.network.TreeCutPayload(treeHover.immutable(),
                        new ArrayList<>(selected)));
        forgetPlans();
    }

    public static void toggleReplant() {
        replant = !replant;
    }

    public static int fluidKind() {
        return fluidKind;
    }

    public static void setFluidKind(int kind) {
        fluidKind = kind;
        // The drag is cancelled, since the cell choice in cellFor depends on the fluid kind.
        cancelArea();
    }

    /** The item the current drag places: the seed when the mode plants, else the build item. */
    public static Item buildItem() {
        return choosesSeed() ? seedItem : buildItem;
    }

    /** Safe zones as pairs of corners: low corner, then high corner. */
    private static List<BlockPos> safeZones = new ArrayList<>();

    private static boolean safeClearing;

    public static List<BlockPos> safeZones() {
        return safeZones;
    }

    public static boolean safeClearing() {
        return safeClearing;
    }

    public static void toggleSafeClearing() {
        safeClearing = !safeClearing;
    }

    /** Whether a position lies inside any safe zone. */
    public static boolean inSafeZone(BlockPos p) {
        // Entries are read two at a time, low corner then high corner. A trailing odd entry is
        // ignored.
        for (int i = 0; i + 1 < safeZones.size(); i += 2) {
            BlockPos lo = safeZones.get(i);
            BlockPos hi = safeZones.get(i + 1);
            // Bounds are inclusive on every axis.
            if (p.getX() >= lo.getX() && p.getX() <= hi.getX()
                    && p.getY() >= lo.getY() && p.getY() <= hi.getY()
                    && p.getZ() >= lo.getZ() && p.getZ() <= hi.getZ()) return true;
        }
        return false;
    }

    /** Whether the area being dragged overlaps any safe zone. */
    public static boolean areaTouchesSafeZone() {
        BlockPos a = areaStart();
        BlockPos b = areaEnd();
        if (a == null || b == null || safeZones.isEmpty()) return false;
        // The drag's corners are sorted first, so the drag direction does not matter.
        int x0 = Math.min(a.getX(), b.getX());
        int y0 = Math.min(a.getY(), b.getY());
        int z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX());
        int y1 = Math.max(a.getY(), b.getY());
        int z1 = Math.max(a.getZ(), b.getZ());
        for (int i = 0; i + 1 < safeZones.size(); i += 2) {
            BlockPos lo = safeZones.get(i);
            BlockPos hi = safeZones.get(i + 1);
            // Two boxes overlap when neither lies wholly past the other on any axis. Touching
            // faces count as overlap.
            if (x0 <= hi.getX() && x1 >= lo.getX()
                    && y0 <= hi.getY() && y1 >= lo.getY()
                    && z0 <= hi.getZ() && z1 >= lo.getZ()) return true;
        }
        return false;
    }

    // ---- Building options ----------------------------------------------------

    /** The facing build orders ask for: -1 auto, or a direction code 0-5. */
    private static int buildFacing = -1;

    /** -1 auto, 0 bottom, 1 top. */
    private static int buildHalf = -1;

    /**
     * Auto first, then the direction codes as facingName names them: North, East, South, West, Up,
     * Down.
     */
    private static final int[] FACING_CYCLE = {-1, 2, 5, 3, 4, 1, 0};

    public static int buildFacing() {
        return buildFacing;
    }

    public static int buildHalf() {
        return buildHalf;
    }

    public static void cycleFacing() {
        int at = 0;
        for (int i = 0; i < FACING_CYCLE.length; i++)
            if (FACING_CYCLE[i] == buildFacing) at = i;
        buildFacing = FACING_CYCLE[(at + 1) % FACING_CYCLE.length];
    }

    public static void cycleHalf() {
        // Cycles Auto, Bottom, Top, then back to Auto.
        buildHalf = buildHalf == -1 ? 0 : buildHalf == 0 ? 1 : -1;
    }

    public static String facingName() {
        return switch (buildFacing) {
            case 0 -> "Down";
            case 1 -> "Up";
            case 2 -> "North";
            case 3 -> "South";
            case 4 -> "West";
            case 5 -> "East";
            default -> "Auto";
        };
    }

    public static String halfName() {
        return buildHalf == 0 ? "Bottom" : buildHalf == 1 ? "Top" : "Auto";
    }

    /** FARM always plants a seed; AUTO only for its kind 0. */
    public static boolean choosesSeed() {
        return mode == Mode.FARM || (mode == Mode.AUTO && autoKind == 0);
    }

    /** Routes a clicked item to the seed when the mode plants, else to the selected hotbar slot. */
    public static void setBuildItem(Item item) {
        // In planting modes the click changes the seed and leaves the hotbar alone. Otherwise it
        // overwrites and saves the selected slot.
        if (choosesSeed()) seedItem = item;
        else setHotbar(hotbarSel, item);
    }

    public static boolean hasArea() {
        return areaStart != null;
    }

    public static void cancelArea() {
        areaStart = null;
        areaHover = null;
        areaLift = 0;
        areaPushX = 0;
        areaPushZ = 0;
    }

    /**
     * Pushes the placement, or the end corner of an area in progress, along the camera's horizontal
     * facing.
     */
    public static void adjustDepth(int delta) {
        // The push follows the nearest of the four compass directions to the current yaw.
        net.minecraft.core.Direction forward = net.minecraft.core.Direction.fromYRot(yaw);
        if (mode == Mode.PLACE) {
            // Placement pushes are kept until beginPlacing resets them.
            placePushX += forward.getStepX() * delta;
            placePushZ += forward.getStepZ() * delta;
        } else if (areaStart != null) {
            areaPushX += forward.getStepX() * delta;
            areaPushZ += forward.getStepZ() * delta;
        }
    }

    public static boolean canAdjustDepth() {
        return mode == Mode.PLACE || areaStart != null;
    }

    /** Steps the placement or the end corner up or down; flat area kinds keep their height. */
    public static void adjustLift(int delta) {
        if (mode == Mode.PLACE) {
            placeLift += delta;
        } else if (areaStart != null && mode != Mode.FARM && mode != Mode.HARVEST && mode != Mode.STORAGE
                && !(mode == Mode.AUTO && autoFlat())) {
            areaLift += delta;
        }
    }

    /** Follows the cursor with the cell the current mode would use. */
    public static void updateAreaHover(Minecraft mc, double mx, double my) {
        // Only draining reaches into fluids.
        boolean drain = mode == Mode.FLUID && fluidKind == 2;
        // Fluids stop the ray only when draining. Otherwise the ray passes through water to the
        // block beneath.
        BlockHitResult hit = pickBlock(mc, mx, my, drain);
        BlockPos cell = hit.getType() == HitResult.Type.BLOCK ? cellFor(hit) : null;
        // PLACE and area drags keep separate hover cells. A miss clears the one in use.
        if (mode == Mode.PLACE) placeHover = cell; else areaHover = cell;
    }

    /** The cell a hit marks: the block itself for modes that work on blocks, else the cell in front. */
    private static BlockPos cellFor(BlockHitResult hit) {
        if (mode == Mode.HARVEST) {
            // A click on farmland means the crop above it.
            BlockPos p = hit.getBlockPos();
            Minecraft mc = Minecraft.getInstance();
            // Farmland is swapped for the block above it, where the crop is.
            if (mc.level != null && mc.level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.FARMLAND))
                return p.above();
            return p;
        }
        // These modes work on the clicked block itself. BUILD and the rest use the empty cell in
        // front of the hit face.
        boolean onBlock = mode == Mode.DIG || mode == Mode.FARM || mode == Mode.AUTO
                || (mode == Mode.FLUID && fluidKind == 2);
        return onBlock ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
    }

    /**
     * First click anchors a corner; second click sends the area order for the current mode. In PLACE
     * mode a click places the blueprint instead.
     */
    public static void clickArea() {
        if (mode == Mode.PLACE) {
            placeBlueprint();
            return;
        }
        // With nothing under the cursor the click does nothing, even as a second click.
        if (areaHover == null) return;
        if (areaStart == null) {
            // The first click resets lift and push, so leftovers from an earlier drag do not carry
            // over.
            areaStart = areaHover;
            areaLift = 0;
            areaPushX = 0;
            areaPushZ = 0;
            return;
        }
        BlockPos end = areaEnd();
        if (end == null) return;
        if (mode == Mode.AUTO) {
            // Kind 0 carries the chosen seed; everything else sends air.
            var crop = autoKind == 0 && seedItem != null
                    ? net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(seedItem)
                    : net.minecraft.resources.ResourceLocation.withDefaultNamespace("air");
            PacketDistributor.sendToServer(new com.prisato.network.AutoZonePayload(
                    0,
                    // Mine and guard settings ride the kind value in steps of ten.
                    autoKind + (autoKind == 2 ? 10 * mineStyle
                            : autoKind == 3 ? 10 * guardStyle() : 0), 0,
                    areaStart, end, crop));
            cancelArea();
            return;
        }
        if (mode == Mode.SAFE) {
            PacketDistributor.sendToServer(new com.prisato.network.SafeZonePayload(
                    safeClearing ? com.prisato.network.SafeZonePayload.CLEAR
                            : com.prisato.network.SafeZonePayload.ADD,
                    areaStart, end));
            cancelArea();
            return;
        }
        int kind;
        int filter = 0;
        var item = net.minecraft.resources.ResourceLocation.withDefaultNamespace("air");
        switch (mode) {
            case DIG -> { kind = 0; filter = treesOnly ? 1 : 0; }
            case BUILD -> {
                // With no item or seed chosen the click returns early and keeps the drag, so a
                // later click can complete it.
                if (buildItem == null) return;
                kind = 1;
                item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(buildItem);
            }
            case FARM -> {
                if (seedItem == null) return;
                kind = 2;
                item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(seedItem);
            }
            case HARVEST -> {
                kind = 4;
                filter = replant ? 1 : 0;
            }
            case STORAGE -> kind = 5;
            case FLUID -> {
                kind = 3;
                filter = fluidKind;
            }
            // SELECT, TREE, MARK and PLACE never send an area task. The drag is left as it was.
            default -> { return; }
        }
        PacketDistributor.sendToServer(new com.prisato.network.AreaTaskPayload(kind,
                shape(), filter, areaStart, end, item,
                kind == 1 ? buildFacing : -1, kind == 1 ? buildHalf : -1,
                new ArrayList<>(selected)
        ));
        forgetPlans();
        cancelArea();
    }

    /** The first corner of the drag, or null. */
    public static BlockPos areaStart() {
        return areaStart;
    }

    /** The opposite corner, honouring the lift and push; flat kinds keep the first corner's Y. */
    public static BlockPos areaEnd() {
        if (areaHover == null) return null;
        if ((mode == Mode.FARM || mode == Mode.HARVEST || mode == Mode.STORAGE
                || (mode == Mode.AUTO && autoFlat())) && areaStart != null) {
            // Flat kinds take the first corner's Y and ignore lift, but still apply the push.
            return new BlockPos(areaHover.getX() + areaPushX, areaStart.getY(),
                    areaHover.getZ() + areaPushZ);
        }
        // Lift is applied before the horizontal push.
        return areaHover.above(areaLift).offset(areaPushX, 0, areaPushZ);
    }

    public static com.prisato.task.AreaTask.Type areaType() {
        return switch (mode) {
            case DIG -> com.prisato.task.AreaTask.Type.DIG;
            case BUILD -> com.prisato.task.AreaTask.Type.BUILD;
            case FARM -> com.prisato.task.AreaTask.Type.FARM;
            case HARVEST -> com.prisato.task.AreaTask.Type.HARVEST;
            case STORAGE -> com.prisato.task.AreaTask.Type.STORAGE;
            case FLUID -> com.prisato.task.AreaTask.Type.FLUID;
            // Modes without an area task of their own default to DIG.
            case SELECT, TREE, AUTO, PLACE, SAFE, MARK -> com.prisato.task.AreaTask.Type.DIG;
        };
    }

    // ---- staged placement -----------------------------------------------------

    /** Cache key and answer of the last cannotCover check. */
    private static String lackKey;

    private static boolean lackValue;

    /**
     * Whether the inventory, with auto-crafting, cannot cover the given items. Cached per question
     * and inventory version.
     */
    private static boolean cannotCover(String question, Map<Item, Integer> need) {
        // The answer is reused until the question text or the inventory version changes.
        String key = question + "|" + inventoryVersion;
        if (key.equals(lackKey)) return lackValue;
        // A shortage only decides whether AutoCraft is asked. AutoCraft gets the full need, not
        // just the shortage.
        Map<Item, Integer> shortage = new HashMap<>();
        for (var e : need.entrySet())
            if (inventoryCount(e.getKey()) < e.getValue()) shortage.put(e.getKey(), e.getValue());

        boolean lacks = false;
        if (!shortage.isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            // Without a level, any shortage counts as lacking.
            lacks = mc.level == null || !AutoCraft.canCover(mc.level, inventory, need);
        }
        lackKey = key;
        lackValue = lacks;
        return lacks;
    }

    /**
     * Whether the inventory cannot pay for the area being dragged. Build, storage and farm drags are
     * priced; free colonies and AUTO never lack.
     */
    public static boolean areaLacksMaterials() {
        // Free colonies, AUTO and a drag with no second corner never report a shortage.
        if (free || mode == Mode.AUTO || areaStart == null || areaEnd() == null) return false;
        if (mode == Mode.BUILD && buildItem != null) {
            int cells = com.prisato.task.AreaTask.cellCount(com.prisato.task.AreaTask.Type.BUILD,
                    com.prisato.task.AreaTask.Shape.values()[shape], areaStart, areaEnd());
            return cannotCover("build|" + buildItem + '|' + cells, Map.of(buildItem, cells));
        }
        if (mode == Mode.STORAGE) {
            int cells = com.prisato.task.AreaTask.cellCount(
                    com.prisato.task.AreaTask.Type.STORAGE,
                    com.prisato.task.AreaTask.Shape.SQUARES, areaStart, areaEnd());
            return cannotCover("chests|" + cells, Map.of(Items.CHEST, cells));
        }
        if (mode == Mode.FARM && seedItem != null) {
            int cells = com.prisato.task.AreaTask.cellCount(
                    com.prisato.task.AreaTask.Type.FARM,
                    com.prisato.task.AreaTask.Shape.SQUARES, areaStart, areaEnd());
            return cannotCover("farm|" + seedItem + '|' + cells,
                    Map.of(seedItem, Math.max(1, cells - cells / 81 - 1)));
        }
        return false;
    }

    /** Picks a template and switches to PLACE mode, requesting its ghost and details. */
    public static void beginPlacing(com.prisato.network.BlueprintEntry entry) {
        // Ghost and detail requests start before the mode switch. placeLacksMaterials stays false
        // until details for this id arrive.
        GhostClient.request(entry);
        placeEntry = entry;
        placeRotation = 0;
        placeLift = 0;
        placePushX = 0;
        placePushZ = 0;
        placeHover = null;
        mode = Mode.PLACE;
        cancelArea();
        com.prisato.client.BlueprintClient.requestDetail(entry.id());
    }

    public static com.prisato.network.BlueprintEntry placeEntry() {
        return placeEntry;
    }

    public static void rotateBlueprint(int turns) {
        // Wraps negatives as well. Turning -1 from 0 gives 3.
        placeRotation = ((placeRotation + turns) % 4 + 4) % 4;
    }

    public static int placeRotation() {
        return placeRotation;
    }

    public static int placeLift() {
        return placeLift;
    }

    public static BlockPos placeHover() {
        return placeHover;
    }

    /** Footprint under the current turn: rotation swaps the two horizontal axes at quarter turns. */
    public static int placeSizeX() {
        if (placeEntry == null) return 1;
        // At odd turns the footprint is swapped. A 5 by 3 template turned once covers 3 by 5.
        return placeRotation % 2 == 0 ? placeEntry.sx() : placeEntry.sz();
    }

    public static int placeSizeZ() {
        if (placeEntry == null) return 1;
        return placeRotation % 2 == 0 ? placeEntry.sz() : placeEntry.sx();
    }

    /**
     * The build origin for a clicked ground cell: centred under the cursor, with the template's floor
     * on the clicked plane, shifted by the lift and push.
     */
    public static BlockPos placeOrigin(BlockPos spot) {
        // A width of 5 starts 2 left of the cursor, centring it. An even width of 4 starts 2 left,
        // so the extra column falls on the far side. The template's floor row lands on the clicked
        // Y.
        return new BlockPos(spot.getX() - placeSizeX() / 2 + placePushX,
                spot.getY() - placeEntry.floor() + placeLift,
                spot.getZ() - placeSizeZ() / 2 + placePushZ);
    }

    /** Whether the inventory cannot cover the chosen template's materials, once its details arrived. */
    public static boolean placeLacksMaterials() {
        com.prisato.network.BlueprintDetailPayload d = com.prisato.client.BlueprintClient.detail();
        // False until details for the same id as the current template arrive.
        return !free && placeEntry != null && d != null && d.id().equals(placeEntry.id())
                && cannotCover("place|" + d.id(), d.materials());
    }

    /** Sends the placement to the server. */
    private static void placeBlueprint() {
        if (placeEntry == null || placeHover == null) return;
        PacketDistributor.sendToServer(new com.prisato.network.BlueprintPlacePayload(
                placeEntry.id(),
                placeHover.offset(placePushX, 0, placePushZ),
                placeRotation,
                placeLift, new ArrayList<>(selected)));
        forgetPlans();
        // Holding Shift keeps placing.
        if (!Screen.hasShiftDown()) setMode(Mode.SELECT);
    }

    public static double cameraSpeed() {
        return cameraSpeed;
    }

    public static void adjustCameraSpeed(double delta) {
        // Rounds to the nearest 0.05 and keeps 0.25..4.0. 1.0 + 0.03 becomes 1.05.
        cameraSpeed = Mth.clamp(Math.round((cameraSpeed + delta) * 20.0) / 20.0, 0.25, 4.0);
        ClientConfig.CAMERA_SPEED.set(cameraSpeed);
    }

    public static void onSync(ColonySyncPayload p) {
        respawn = p.respawn();
        delay = p.delay();
        maxWorkers = p.maxWorkers();
        tier = p.tier();
        alive = p.alive();
        free = p.free();
        inventory.clear();
        inventory.putAll(p.items());
        // Caches in front of the inventory key on this.
        inventoryVersion++;
        tasks = new ArrayList<>(p.tasks());
        zones = new ArrayList<>(p.zones());
        workPaused = p.paused();
        allyTables = java.util.Set.copyOf(p.allyTables());
        safeZones = new ArrayList<>(p.safeZones());
        storageChests = new HashSet<>(p.storage());
        // A missing rally in the sync clears the local rally point.
        rally = p.rally().orElse(null);
        // Fills the seed only when none is set. A seed that ran out is replaced in setMode
        // instead.
        if (mode == Mode.FARM && seedItem == null) seedItem = firstSeed();
    }

    /** Tables of allied colonies; their workers are never targets. */
    private static java.util.Set<net.minecraft.core.BlockPos> allyTables = java.util.Set.of();

    /** The rally point, or null when none is set. */
    private static net.minecraft.core.BlockPos rally;

    /** Whether a worker belongs to an allied colony rather than this one. */
    public static boolean isAlly(WorkerEntity w) {
        net.minecraft.core.BlockPos at = w.tablePos();
        // Workers of this colony are not allies, even if this table also appears in allyTables.
        return at != null && !at.equals(table) && allyTables.contains(at);
    }

    /** The rally point, or null. */
    public static net.minecraft.core.BlockPos rally() {
        return rally;
    }

    /** Sets a rally point, or clears it when given null. */
    public static void sendRally(net.minecraft.core.BlockPos at) {
        // Clearing sends false with ZERO as the position.
        PacketDistributor.sendToServer(new com.prisato.network.RallyPayload(at != null,
                at == null ? net.minecraft.core.BlockPos.ZERO : at.immutable()));
        // Applied locally right away, without waiting for the next sync.
        rally = at;
    }

    public static boolean respawnEnabled() {
        return respawn;
    }

    public static int respawnDelay() {
        return delay;
    }

    public static int maxWorkers() {
        return maxWorkers;
    }

    public static int toolTier() {
        return tier;
    }

    /** Whether orders cost no materials. */
    public static boolean freeMaterials() {
        return free;
    }

    public static int aliveWorkers() {
        return alive;
    }

    public static List<ZoneInfo> zones() {
        return zones;
    }

    /** The AUTO kinds whose areas are flat: 0, 3 and 4. */
    private static boolean autoFlat() {
        return autoKind == 0
                || autoKind == 3
                || autoKind == 4;
    }

    /** The AUTO guard settings, encoded for the zone's kind value. */
    private static int guardStyle() {
        return com.prisato.combat.GuardPlan.encode(new com.prisato.combat.GuardPlan.Settings(
                com.prisato.combat.GuardPlan.Mode.values()[guardMode], guardReach, guardCrew));
    }

    public static String guardModeName() {
        // Indexed by guardMode, which cycles within 0..2.
        return new String[] {"Auto", "Posts", "Patrol"}[guardMode];
    }

    public static void cycleGuardMode() {
        guardMode = (guardMode + 1) % 3;
    }

    public static String guardReachName() {
        return com.prisato.combat.GuardPlan.REACH_NAMES[guardReach];
    }

    public static void cycleGuardReach() {
        guardReach = (guardReach + 1) % 4;
    }

    public static String guardCrewName() {
        return com.prisato.combat.GuardPlan.CREW_NAMES[guardCrew];
    }

    public static void cycleGuardCrew() {
        guardCrew = (guardCrew + 1) % com.prisato.combat.GuardPlan.CREW.length;
    }

    /** The AUTO mine panel's style, 0 or 1. */
    public static int mineStyle() {
        return mineStyle;
    }

    public static void toggleMineStyle() {
        mineStyle = 1 - mineStyle;
    }

    public static int autoKind() {
        return autoKind;
    }

    public static void setAutoKind(int kind) {
        // Values outside 0..4 are clamped, and the drag is cancelled because flatness depends on
        // the kind.
        autoKind = Mth.clamp(kind, 0, 4);
        cancelArea();
    }

    /** Sends a zone action for an existing zone id. */
    public static void sendZone(int action, int id) {
        PacketDistributor.sendToServer(new com.prisato.network.AutoZonePayload(action, 0, id,
                net.minecraft.core.BlockPos.ZERO, net.minecraft.core.BlockPos.ZERO,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("air")));
    }

    public static List<TaskInfo> tasks() {
        return tasks;
    }

    /** How many of an item the colony holds. */
    public static int inventoryCount(Item item) {
        return inventory.getOrDefault(item, 0);
    }

    /** Each item's lowercased name, cached because the palette filter runs over every entry often. */
    private static final Map<Item, String> NAME_CACHE = new HashMap<>();

    private static String nameOf(Item item) {
        // Names are cached per item for the whole client run. A later change of language keeps the
        // old names.
        return NAME_CACHE.computeIfAbsent(item, i -> i.getDescription().getString()
                .toLowerCase(java.util.Locale.ROOT));
    }

    /** Bumped with every applied sync, read as the fingerprint everything cached in front of the inventory keys on. */
    private static int inventoryVersion;

    public static int inventoryVersion() {
        return inventoryVersion;
    }

    /** Cache key and result of the last palette() call. */
    private static String paletteKey;

    private static List<Map.Entry<Item, Integer>> paletteCache = List.of();

    /** Every placeable, non-operator item in the registry, built once for free colonies. */
    private static List<Item> creativeItems;

    /** Every seed item in the registry, wheat seeds first, built once for free colonies. */
    private static List<Item> creativeSeeds;

    /**
     * The placeable palette filtered by name: the whole registry when free, else the colony's
     * buildable stock. Cached until the filter, the free flag or the inventory changes.
     */
    public static List<Map.Entry<Item, Integer>> palette(String filter) {
        String f = filter.toLowerCase(java.util.Locale.ROOT).trim();
        // Free, filter and inventory version form the key. Any change to one rebuilds the list.
        String key = free + "|" + f + '|' + inventoryVersion;
        if (key.equals(paletteKey)) return paletteCache;
        List<Map.Entry<Item, Integer>> out = new ArrayList<>();
        if (free) {
            // Built once on first use in a free colony and kept afterwards.
            if (creativeItems == null) {
                creativeItems = new ArrayList<>();
                for (Item it : net.minecraft.core.registries.BuiltInRegistries.ITEM)
                    if (com.prisato.craft.PlaceableItems.isPlaceable(it)
                            && !com.prisato.craft.PlaceableItems.operatorOnly(it)) creativeItems.add(it);
            }
            for (Item it : creativeItems) {
                // An empty filter, including one that was only spaces before trimming, matches
                // everything.
                if (!f.isEmpty() && !nameOf(it).contains(f)) continue;
                // Free entries carry a count of 0. craftCount reports the free stock instead.
                out.add(Map.entry(it, 0));
            }
        } else {
            for (Map.Entry<Item, Integer> e : buildableItems()) {
                if (!f.isEmpty() && !nameOf(e.getKey()).contains(f)) continue;
                out.add(e);
            }
        }
        paletteKey = key;
        paletteCache = out;
        return out;
    }

    /** How many of an item may be used: effectively unlimited when free. */
    public static int craftCount(Item item) {
        // A free colony reports 1,000,000 for every item.
        return free ? 1_000_000 : inventoryCount(item);
    }

    /**
     * The seeds a drag could plant: every seed in the registry when free, else the seeds in stock,
     * largest count first.
     */
    public static List<Map.Entry<Item, Integer>> seedItems() {
        List<Map.Entry<Item, Integer>> list = new ArrayList<>();
        if (free) {
            if (creativeSeeds == null) {
                creativeSeeds = new ArrayList<>();
                for (Item it : net.minecraft.core.registries.BuiltInRegistries.ITEM)
                    if (com.prisato.craft.PlaceableItems.isSeed(it)) creativeSeeds.add(it);
                // Wheat seeds first.
                creativeSeeds.sort(Comparator.comparingInt(
                        i -> i == net.minecraft.world.item.Items.WHEAT_SEEDS ? 0 : 1));
            }
            for (Item it : creativeSeeds) list.add(Map.entry(it, 0));
            return list;
        }
        for (Map.Entry<Item, Integer> e : inventory.entrySet()) {
            if (com.prisato.craft.PlaceableItems.isSeed(e.getKey()) && e.getValue() > 0)
                list.add(e);
        }
        // Sorted by count, largest first. Items with equal counts keep their inventory order.
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return list;
    }

    /** The first seed offered, or null. */
    private static Item firstSeed() {
        List<Map.Entry<Item, Integer>> list = seedItems();
        return list.isEmpty() ? null : list.get(0).getKey();
    }

    /** The buildable item with the largest stock, or null. */
    private static Item firstBuildable() {
        List<Map.Entry<Item, Integer>> list = buildableItems();
        return list.isEmpty() ? null : list.get(0).getKey();
    }

    /** The placeable items in stock, largest count first. */
    public static List<Map.Entry<Item, Integer>> buildableItems() {
        List<Map.Entry<Item, Integer>> list = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : inventory.entrySet()) {
            if (com.prisato.craft.PlaceableItems.isPlaceable(e.getKey()) && e.getValue() > 0) list.add(e);
        }
        // firstBuildable relies on this order to pick the largest stock.
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return list;
    }

    /** Orders the selection to move to a block. */
    public static void sendMove(BlockPos target, boolean queue) {
        if (selected.isEmpty()) return;
        PacketDistributor.sendToServer(new MoveOrderPayload(target.immutable(), queue,
                new ArrayList<>(selected)));
        // A move has no entity, so the queued chevron is drawn where the move will end.
        Vec3 at = Vec3.atBottomCenterOf(target);
        long now = Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime();
        for (int id : selected) addPlan(id, queue, new com.prisato.client.RtsClient.Plan(
                0, at, -1, now));
        // Also marks the target for 25 ticks. sendAttack and sendAttackMove do not set the marker.
        orderMarker = target.immutable();
        orderMarkerAge = 25;
    }

    public static void sendAttack(LivingEntity target, boolean queue) {
        if (selected.isEmpty()) return;
        PacketDistributor.sendToServer(new AttackOrderPayload(target.getId(), queue, attackStyle,
                new ArrayList<>(selected)));
        long now = Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime();
        // The plan follows the target until it dies.
        for (int id : selected) addPlan(id, queue, new com.prisato.client.RtsClient.Plan(
                1, target.position(), target.getId(),
                now));
    }

    public static void sendStop() {
        // With an empty selection nothing is sent and plans are kept.
        if (!selected.isEmpty()) {
            forgetPlans();
            PacketDistributor.sendToServer(new StopOrderPayload(new ArrayList<>(selected)));
        }
    }

    public static void sendCraft(ResourceLocation recipe, int times) {
        PacketDistributor.sendToServer(new CraftPayload(recipe, times));
    }

    public static void sendCancelTask(int id) {
        PacketDistributor.sendToServer(new CancelTaskPayload(id));
    }

    public static void sendTableButton(int button) {
        PacketDistributor.sendToServer(new TableButtonPayload(button));
    }

    /** Where the last order was pointed, while its marker still has life left. */
    public static BlockPos orderMarker() {
        // After 25 ticks this returns null, although the position is still stored.
        return orderMarkerAge > 0 ? orderMarker : null;
    }

    public static int orderMarkerAge() {
        return orderMarkerAge;
    }
}
