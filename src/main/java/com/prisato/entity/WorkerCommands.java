/*
 * Splits a roster into boat riders and walkers, then gives or queues orders. Each rider gets its
 * own order to sail within 3 blocks of the target's bottom centre. Walkers are sorted
 * nearest-first and paired by index with formation spots. Stop and dismount clear every order, and
 * dismount also takes passengers off their vehicles. All three return the full roster size as the
 * count handled.
 */
package com.prisato.entity;

import com.prisato.entity.order.DriveBoatOrder;
import com.prisato.entity.order.MoveToOrder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

/** Formation-aware entry points for issuing move, stop and dismount commands to a worker roster. */
public final class WorkerCommands {

    private WorkerCommands() {}

    /**
     * With queue true each order is appended after existing ones; otherwise it replaces them.
     */
    public static int move(ServerLevel level, List<WorkerEntity> workers, BlockPos target, boolean queue) {
        if (workers.isEmpty()) {
            return 0;
        }
        Vec3 centre = Vec3.atBottomCenterOf(target);
        List<WorkerEntity> walkers = new ArrayList<>();
        for (WorkerEntity w : workers) {
            if (w.getVehicle() instanceof Boat) {
                // rider behaviour: the boat carries the worker over water
                DriveBoatOrder sail = new DriveBoatOrder(centre, 3.0);
                if (queue) {
                    w.queueOrder(sail);
                } else {
                    w.setOrder(sail);
                }
                continue;
            }
            walkers.add(w);
        }
        if (walkers.isEmpty()) {
            return workers.size();
        }
        List<WorkerEntity> sorted = new ArrayList<>(walkers);
        // Sorting by squared distance to the target centre gives the nearest walker the first spot
        // that Formation.spots returns.
        sorted.sort(Comparator.comparingDouble(w -> w.distanceToSqr(centre)));
        List<Vec3> spots = Formation.spots(level, target, sorted.size());
        // A lone walker gets a slightly looser arrival radius (1.2) than walkers in a group (1.1).
        double radius = sorted.size() == 1 ? 1.2 : 1.1;
        for (int i = 0; i < sorted.size(); i++) {
            MoveToOrder order = new MoveToOrder(spots.get(i), radius).fromPlayer();
            if (queue) {
                sorted.get(i).queueOrder(order);
            } else {
                sorted.get(i).setOrder(order);
            }
        }
        return workers.size();
    }

    public static int stop(List<WorkerEntity> workers) {
        workers.forEach(WorkerEntity::clearOrders);
        return workers.size();
    }

    public static int dismount(List<WorkerEntity> workers) {
        for (WorkerEntity w : workers) {
            w.clearOrders();
            if (w.isPassenger()) {
                w.stopRiding();
            }
        }
        return workers.size();
    }
}
