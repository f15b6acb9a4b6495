package com.prisato.entity.order;

import com.prisato.entity.WorkerEntity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;

/**
 * Board a vehicle: walk up to it as a {@link CombatChase} does (own pathing, the
 * {@link MoveToOrder} walk as fallback, re-aimed when the vehicle drifts) and climb in. Done
 * once aboard; fails when the vehicle is gone or full, or cannot be reached in time.
 */
public class MountOrder implements WorkerOrder {
    /** Hard cap on the whole order: 2 minutes. */
    private static final int MAX_TICKS = 20 * 120;
    /** Close enough to climb in. */
    private static final double REACH = 2.5;

    private final int vehicleId;
    private final CombatChase chase = new CombatChase();
    private int ticks;
    /** Why this order failed, for the task fail message. */
    private String failReason;

    public MountOrder(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Whether {@code player} may send workers into {@code vehicle}: a boat, a minecart, or a
     * tame mount of that player, with a seat free.
     */
    public static boolean canMount(Entity vehicle, UUID player) {
        // Full is checked before the kind of vehicle, so any full vehicle is refused.
        if (vehicle.getPassengers().size() >= seats(vehicle)) return false;
        // Boats and minecarts need no owner.
        if (vehicle instanceof Boat || vehicle instanceof AbstractMinecart) return true;
        // Another player's mount is never taken.
        return vehicle instanceof OwnableEntity owned && player.equals(owned.getOwnerUUID())
                && (!(vehicle instanceof TamableAnimal pet) || pet.isTame());
    }

    /** A boat seats two; a minecart or a mount one. */
    private static int seats(Entity vehicle) {
        return vehicle instanceof Boat ? 2 : 1;
    }

    @Override
    public void start(WorkerEntity w) {
        // Another vehicle is left first; the walk works on foot only.
        if (w.isPassenger() && w.getVehicle().getId() != vehicleId) w.stopRiding();
    }

    @Override
    public Status tick(WorkerEntity w) {
        Entity vehicle = w.level().getEntity(vehicleId);
        // A vehicle unloaded, removed or dead fails the order.
        if (vehicle == null || !vehicle.isAlive()) return failWith("the vehicle is gone");
        // Checked before the full test, because this worker's own seat could make the vehicle
        // count as full.
        if (w.getVehicle() == vehicle) return Status.DONE;
        if (vehicle.getPassengers().size() >= seats(vehicle)) return failWith("the vehicle is full");
        // Only ticks spent getting aboard count; being aboard ends the order first.
        if (++ticks > MAX_TICKS) return failWith("took too long");

        // The vehicle is re-read every tick, so a drifting boat is followed.
        Status st = chase.tick(w, vehicle.position(), 1.0, REACH);
        if (st == Status.FAILED) {
            return failWith(chase.failReason() == null ? "cannot reach the vehicle" : chase.failReason());
        }
        if (st == Status.RUNNING) return Status.RUNNING;

        // The path is stopped first so the walk does not pull the worker on while it climbs in.
        w.getNavigation().stop();
        w.startRiding(vehicle);
        // The vehicle may still refuse the rider.
        return w.getVehicle() == vehicle ? Status.DONE : failWith("could not climb in");
    }

    @Override
    public void stop(WorkerEntity w) {
        chase.stop(w);
    }

    @Override
    public String failureReason() {
        return failReason;
    }

    @Override
    public String describe() {
        String base = "board vehicle #" + vehicleId;
        return failReason == null ? base : base + " [" + failReason + "]";
    }

    private Status failWith(String reason) {
        failReason = reason;
        return Status.FAILED;
    }
}
