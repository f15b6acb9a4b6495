/*
 * Exercises the chat orders a player gives their own workers inside a Session. Each test builds a
 * crew, runs commands such as /follow, /guard, /stay, /come, /work, /charge, /home and /where, and
 * checks the reply text. Most then tick the world and check where the workers ended up and which
 * state flags they carry: held, idle, available or removed. A failed position check prints the
 * entity list as its message.
 */
package com.prisato.crew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.prisato.Session;
import com.prisato.combat.CombatDirector;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.AttackMoveOrder;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The chat orders any player gives their own workers (/follow, /guard, /stay, ...) and what comes of them. */
class WorkerCommandsTest {
    /**
     * True only when every worker is within the given distance of the point; an empty crew passes.
     */
    private static boolean allNear(List<WorkerEntity> crew, Vec3 at, double blocks) {
        return crew.stream().allMatch(w -> w.position().distanceTo(at) <= blocks);
    }

    @Test
    void followMeBringsThemAlong() {
        try (Session s = new Session()) {
            List<WorkerEntity> crew = s.crew(3);
            // The player moves before /follow, so following means walking to the new spot.
            String said = s.run("/tp 20 65 20", "/follow");
            assertTrue(said.contains("3 workers follow you. /work sends them back to work."), said);
            s.run("tick 1");
            // One tick later, each follower's current order must be an AttackMoveOrder.
            assertTrue(crew.stream().allMatch(w -> w.currentOrder() instanceof AttackMoveOrder));
            s.run("tick 200");
            // 200 ticks must bring all three within 5 blocks of the player.
            assertTrue(allNear(crew, s.host.player().position(), 5), () -> s.run("entities"));
        }
    }

    @Test
    void guardMeMakesAGuardingEscort() {
        try (Session s = new Session()) {
            s.crew(3);
            assertTrue(s.run("/guard").contains("3 workers guard you in a circle. /work sends them back to work."));
            // escortWorkers returns the escort list and reports through this one-element array
            // whether the escort is guarding.
            boolean[] guarding = {false};
            assertEquals(3, CombatDirector.escortWorkers(s.host.player().getUUID(), guarding).size());
            assertTrue(guarding[0]);
            // /where counts the escort under "with a squad or guarding".
            assertTrue(s.run("tick 1", "/where").contains("3 with a squad or guarding"));
        }
    }

    @Test
    void stayDropsTheirOrdersAndHoldsThem() {
        try (Session s = new Session()) {
            List<WorkerEntity> crew = s.crew(3);
            // They follow for 40 ticks first, so /stay has to halt workers that are already
            // moving.
            s.run("/tp 20 65 20", "/follow", "tick 40");
            String said = s.run("/stay");
            assertTrue(said.contains("3 workers stay where they are. /work releases them."), said);
            // Positions are taken right after /stay and compared after 60 more ticks; less than
            // half a block of drift counts as staying put.
            List<Vec3> where = crew.stream().map(Entity::position).toList();
            s.run("tick 60");
            for (int i = 0; i < crew.size(); i++) {
                WorkerEntity w = crew.get(i);
                // A held worker is idle yet not available for work.
                assertTrue(w.isHeld() && w.isIdle() && !w.isAvailable());
                assertTrue(w.position().distanceTo(where.get(i)) < 0.5, "stayed put");
            }
        }
    }

    @Test
    void comeBringsThemToThePlayerAndHoldsThem() {
        try (Session s = new Session()) {
            List<WorkerEntity> crew = s.crew(2);
            String said = s.run("/tp -12 65 8", "/come");
            assertTrue(said.contains("2 workers come to you and wait. /work releases them."), said);
            s.run("tick 200");
            // a loose group ends its march once its middle is within 6 blocks (Squad.NEAR), and waits there
            Vec3 middle = crew.get(0).position().add(crew.get(1).position()).scale(0.5);
            // 6.2 gives a little slack over the 6-block limit.
            assertTrue(middle.distanceTo(s.host.player().position()) <= 6.2, () -> s.run("entities"));
            assertTrue(crew.stream().allMatch(w -> w.isHeld() && w.isIdle()));
        }
    }

    @Test
    void workReleasesHeldWorkers() {
        try (Session s = new Session()) {
            List<WorkerEntity> crew = s.crew(2);
            s.run("/come");
            assertTrue(s.run("/work").contains("2 workers go back to work."));
            // /work clears the hold, so both are idle and available again.
            assertTrue(crew.stream().allMatch(w -> !w.isHeld() && w.isIdle() && w.isAvailable()));
        }
    }

    @Test
    void chargeSendsThemToWhereThePlayerLooks() {
        try (Session s = new Session()) {
            List<WorkerEntity> crew = s.crew(2);
            // The look target lies about 14 blocks along z from the player, and arrival is checked
            // within 5 blocks of (-20, 65, 14).
            String said = s.run("/tp -20 65 0", "look -20.5 65 14.5", "/charge");
            assertTrue(said.contains("2 workers charge to where you are looking in a line, and fight what they meet."), said);
            s.run("tick 1");
            assertTrue(crew.stream().allMatch(w -> w.currentOrder() instanceof AttackMoveOrder));
            s.run("tick 300");
            assertTrue(allNear(crew, new Vec3(-20, 65, 14), 5), () -> s.run("entities"));
        }
    }

    @Test
    void homeWalksThemBackToTheTable() {
        try (Session s = new Session()) {
            List<WorkerEntity> crew = s.crew(2);
            // They are first brought far from the table and held, so /home must also lift the
            // hold.
            s.run("/tp -24 65 -20", "/come", "tick 300");
            String said = s.run("/home");
            assertTrue(said.contains("2 workers walk back to their Command Table."), said);
            assertFalse(crew.stream().anyMatch(WorkerEntity::isHeld));
            s.run("tick 300");
            // Arrival is within 5 blocks of the bottom centre of the table block.
            assertTrue(allNear(crew, Vec3.atBottomCenterOf(Session.TABLE), 5), () -> s.run("entities"));
        }
    }

    @Test
    void whereCountsThemAndNamesTheFarOnes() {
        try (Session s = new Session()) {
            s.crew(3);
            // All three come to (40, 65, 40) and are held, then /work 2 releases two, leaving one
            // told to stay.
            s.run("/tp 40 65 40", "/come", "tick 300", "/work 2");
            // The player then moves far away, so every worker is reported as far off.
            String said = s.run("/tp -44 65 -44", "/where");
            assertTrue(said.contains("3 workers: 0 working, 2 idle, 0 with a squad or guarding, 1 told to stay, 0 resting."), said);
            assertTrue(said.contains("Nearest: "), said);
            // Splitting with limit -1 keeps trailing parts, so the part count minus one is how
            // often the marker occurs: once per worker, three in all.
            assertEquals(3, said.split("  far off: ", -1).length - 1, said);
        }
    }

    @Test
    void statusCountsIdleAndBusyWorkers() {
        try (Session s = new Session()) {
            s.crew(3);
            // /follow 1 takes only one worker, so status shows the other two idle.
            s.run("/tp 10 65 10", "/follow 1");
            assertTrue(s.run("/prisato status").contains("3 workers, 2 idle, 0 failed"));
        }
    }
}
