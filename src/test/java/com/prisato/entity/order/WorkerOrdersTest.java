/*
 * Tests the orders a player gives the crew, through chat commands and the RTS screen's selection,
 * clicks and keys, each on a fresh Host. JUnit creates a new instance for each test by default, so
 * the field initializer boots a host per test, and stop shuts it down afterwards. colony places
 * the table and recruits workers, and enterRtsAndSelectAll opens the RTS screen and drag-selects
 * everyone. rightClick turns a world point into screen coordinates for a click, and run returns
 * what the lines printed. The checks cover move formation, stopping, boarding, leaving and sailing
 * a boat, and a ranged bow attack.
 */
package com.prisato.entity.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.prisato.Session;
import com.prisato.client.RtsClient;
import com.prisato.entity.WorkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Orders to the crew as the player gives them: chat commands, and the RTS screen's selection and payloads. */
class WorkerOrdersTest {
    private final Host host = Host.boot();

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void moveSendsEachWorkerToItsOwnSpot() {
        colony(2);
        // colony(2) adds two workers to the one the table recruits itself, hence three moving.
        String chat = run("look 8.5 65 8.5", "/prisato move", "tick 200");
        assertTrue(chat.contains("Moving 3 workers."), chat);
        List<WorkerEntity> crew = workers();
        assertEquals(3, crew.size());
        Set<BlockPos> cells = new HashSet<>();
        for (WorkerEntity w : crew) {
            assertNull(w.currentOrder(), "still under way");
            assertNull(w.lastFailureReason());
            // the farthest formation spot of three is 2 blocks out, reached within 1.1
            assertTrue(Math.hypot(w.getX() - 8.5, w.getZ() - 8.5) < 3.1, w.position().toString());
            cells.add(w.blockPosition());
        }
        // Three distinct block positions show each worker got its own formation spot.
        assertEquals(3, cells.size(), "workers share a spot");
    }

    @Test
    void stopHaltsAWalkingCrew() {
        colony(2);
        // 20 ticks let the crew get under way toward a far spot before positions are recorded.
        run("look -30.5 65 -20.5", "/prisato move", "tick 20");
        Map<Integer, Vec3> before = new HashMap<>();
        for (WorkerEntity w : workers()) before.put(w.getId(), w.position());
        String chat = run("/prisato stop", "tick 40");
        assertTrue(chat.contains("Stopped 3 workers."), chat);
        for (WorkerEntity w : workers()) {
            assertNull(w.currentOrder());
            // Under 0.6 blocks of movement in the 40 ticks after stop counts as halted.
            assertTrue(w.position().distanceTo(before.get(w.getId())) < 0.6, "kept walking");
        }
    }

    @Test
    void rightClickOnABoatBoardsIt() {
        colony(0);
        // The water covers the boat's spot at 13.5 -8.5 so the boat floats there.
        run("/fill 9 64 -13 24 64 -5 minecraft:water");
        Boat boat = boatAt("13.5 64 -8.5");
        enterRtsAndSelectAll();
        // Aiming 0.3 above the boat's position puts the click on the boat itself rather than the
        // water.
        rightClick(boat.position().add(0, 0.3, 0));
        host.tick(100);
        assertSame(boat, workers().get(0).getVehicle());
    }

    @Test
    void dismountKeyLetsTheRiderOff() {
        colony(0);
        Boat boat = boatAt("12.5 64 10.5");
        WorkerEntity rider = workers().get(0);
        assertTrue(rider.startRiding(boat));
        enterRtsAndSelectAll();
        // The U key, pressed with the rider selected, must unmount it on the next tick.
        run("key U", "tick 1");
        assertFalse(rider.isPassenger());
        assertTrue(boat.getPassengers().isEmpty());
    }

    @Test
    void moveSailsARiderInItsBoat() {
        colony(0);
        // The water covers both the boat's start and the target at 22.5 18.5, so the boat can sail
        // the whole way.
        run("/fill 8 64 4 26 64 22 minecraft:water");
        Boat boat = boatAt("12.5 64 10.5");
        assertTrue(workers().get(0).startRiding(boat));
        String chat = run("look 22.5 64 18.5", "/prisato move", "tick 100");
        assertTrue(chat.contains("Moving 1 workers."), chat);
        assertTrue(Math.hypot(boat.getX() - 22.5, boat.getZ() - 18.5) <= 3.0, boat.position().toString());
        // The rider must still be in the same boat after the move.
        assertSame(boat, workers().get(0).getVehicle());
    }

    @Test
    void bowAttackShootsTheCowDead() {
        colony(1);
        run("/summon minecraft:cow 12.5 65 -8.5");
        Cow cow = (Cow) only(Cow.class);
        enterRtsAndSelectAll();
        while (RtsClient.attackStyle() != AttackOrder.BOW) run("key O");
        // Clicking 0.7 above the cow's feet aims at its body.
        rightClick(cow.position().add(0, 0.7, 0));
        Set<Integer> arrows = new HashSet<>();
        double closest = Double.MAX_VALUE;
        // Runs for up to 300 ticks or until the cow dies, recording the IDs of arrows owned by
        // workers and the nearest any worker came to the cow.
        for (int t = 0; t < 300 && cow.isAlive(); t++) {
            host.tick(1);
            for (Entity e : host.level().getAllEntities()) {
                if (e instanceof Arrow a && a.getOwner() instanceof WorkerEntity) arrows.add(a.getId());
            }
            for (WorkerEntity w : workers()) closest = Math.min(closest, w.distanceTo(cow));
        }
        assertFalse(cow.isAlive(), "the cow survived");
        assertFalse(arrows.isEmpty(), "no arrow was shot");
        // Keeping further than 3 blocks away shows the cow was killed from range, not in melee.
        assertTrue(closest > 3.0, "a worker closed to melee range: " + closest);
    }

    /** The starter table placed and opened; the worker it recruits itself, plus {@code more} from its button. */
    private void colony(int more) {
        Session.placeTable(host);
        // The table screen is opened and left open so the Spawn Worker presses below reach it; the
        // 20 ticks let the table recruit its own worker.
        run("use 2 65 0", "tick 20");
        for (int i = 0; i < more; i++) run("button Spawn Worker");
        run("tick 5");
        assertEquals(1 + more, workers().size());
    }

    private void enterRtsAndSelectAll() {
        // The drag spans from near the top-left corner across the screen so the box takes in every
        // worker.
        run("use 2 65 0", "button Enter RTS", "tick 2", "drag 1 1 426 239");
        assertEquals(workers().size(), RtsClient.selectedCount());
    }

    /** A right-click in the RTS screen where the point shows. */
    private void rightClick(Vec3 at) {
        // project gives the GUI coordinates where the world point shows, used as the click's x and
        // y.
        double[] gui = RtsClient.project(Minecraft.getInstance(), at);
        run("click " + gui[0] + " " + gui[1] + " right");
    }

    private Boat boatAt(String xyz) {
        run("/summon minecraft:boat " + xyz, "tick 10");
        return (Boat) only(Boat.class);
    }

    private Entity only(Class<? extends Entity> type) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : host.level().getAllEntities()) if (type.isInstance(e)) found.add(e);
        // Fails unless exactly one entity of the type exists, so the cast by the caller is never
        // ambiguous.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private List<WorkerEntity> workers() {
        return Session.workers(host);
    }

    /** Runs launcher lines and returns what they printed. */
    private String run(String... lines) {
        return Session.run(host, lines);
    }
}
