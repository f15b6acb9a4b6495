/*
 * Runs combat and formation orders through a Session that owns the host: tests spawn a crew, enter
 * the RTS or use chat commands, tick the server and then check entities, chat and action-bar lines
 * gathered by Session.all, and the formation banners RtsClient keeps. boot first resets
 * RtsClient's static order settings, which carry over between tests, then makes a new Session that
 * stop closes. Helpers project world points to GUI pixels, summon zombies and follow arrows tick
 * by tick to find where each one came down.
 */
package com.prisato.combat;

import static com.prisato.Session.screenText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.prisato.Session;
import com.prisato.client.RtsClient;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.AttackMoveOrder;
import com.prisato.network.FormationsPayload;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ClientHost;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The combat and formation jobs as the player starts them: the RTS screen's keys, clicks and
 * right-drags (at an 854x480 window, GUI scale 2) and the chat commands. What is checked is what
 * the player sees: creatures hurt or dead, where the workers stand, chat and action-bar lines,
 * the banners the screen draws.
 */
class CombatJobsTest {
    /**
     * The session owns the host; host is kept only as a shortcut to s.host.
     */
    private Session s;
    private Host host;

    @BeforeEach
    void boot() {
        // The RTS keeps its order settings between sessions, as the game's client does.
        while (RtsClient.attackStyle() != 0) RtsClient.cycleAttackStyle();
        if (RtsClient.attackMove()) RtsClient.toggleAttackMove();
        if (RtsClient.groundFire()) RtsClient.toggleGroundFire();
        if (RtsClient.optionsCollapsed()) RtsClient.toggleOptionsCollapsed();
        while (RtsClient.formationType() != Formation.Type.LINE) RtsClient.cycleFormation();
        while (RtsClient.moveFormation()) RtsClient.cycleMoveFormation();
        s = new Session();
        host = s.host;
    }

    @AfterEach
    void stop() {
        s.close();
    }

    @Test
    void shootGroundSendsTheArrowsToThePlace() {
        crew(3);
        rts();
        // The right-click on 14.5, -6.5 comes after the keys; then at least 12 arrows must land
        // within 3 blocks of that point.
        client("key PERIOD", "key O", "key M", "click " + at(14.5, 65, -6.5) + " right");
        List<Vec3> landed = arrowsLanding(200);
        assertTrue(landed.size() >= 12, "arrows: " + landed);
        // hypot(end.x - 14.5, end.z + 6.5) is the flat distance from the target at 14.5, -6.5.
        for (Vec3 end : landed) assertTrue(Math.hypot(end.x - 14.5, end.z + 6.5) < 3, "arrow ended at " + end);
    }

    @Test
    void attackMoveMarchesInLineToTheDraggedFrontAndFightsOnTheWay() {
        List<WorkerEntity> crew = crew(4);
        Zombie zombie = zombie(22, -9);
        rts();
        // The right-drag at x 26.5 from z -14.5 to -6.5 sets the front line; the zombie at 22, -9
        // stands on the way there.
        client("key PERIOD", "key SEMICOLON", "drag " + at(26.5, 65, -14.5) + " " + at(26.5, 65, -6.5) + " right");
        host.tick(400);
        assertFalse(zombie.isAlive());
        for (WorkerEntity w : crew) {
            // Each worker must end near x 26 with z between -14 and -7, and hold its position.
            assertTrue(Math.abs(w.getX() - 26) < 2 && w.getZ() > -14 && w.getZ() < -7, w.position().toString());
            assertEquals("hold position", w.currentOrder().describe());
        }
    }

    @Test
    void squadOrdersFromTheF1MenuAnswerOnTheActionBar() {
        List<WorkerEntity> crew = crew(3);
        // F1 opens the squad menu and 1 picks hold, which answers on the action bar and adds a
        // banner for all three members.
        rts("key PERIOD", "key F1", "key 1");
        host.tick(10);
        assertTrue(s.all().contains("[actionbar] Hold here."));
        FormationsPayload.Banner banner = RtsClient.banners().get(0);
        assertEquals(Squad.Behavior.HOLD.ordinal(), banner.behavior());
        assertEquals(3, banner.members().size());

        client("key F1", "key 2");
        // The charge is ordered before any zombie exists; the one summoned afterwards must be dead
        // within 140 ticks.
        assertTrue(s.all().contains("[actionbar] Charge! No enemies in sight yet"));
        Zombie zombie = zombie(14, -8);
        host.tick(140);
        assertFalse(zombie.isAlive());

        client("key F1", "key 6");
        host.tick(10);
        assertTrue(s.all().contains("[actionbar] Dismissed: 3 workers go back to work."));
        assertTrue(RtsClient.banners().isEmpty());
        // Dismissing removes the banner and leaves no worker with an attack-move order.
        for (WorkerEntity w : crew) assertFalse(w.currentOrder() instanceof AttackMoveOrder);
    }

    @Test
    void arrangeTurnsTheLineIntoASquare() {
        List<WorkerEntity> crew = crew(4);
        rts("key PERIOD", "key F1", "key 1");
        host.tick(60);
        // In a line across the view all four share nearly one x (spread under 1); after the box
        // shape they spread over more than 2 blocks.
        assertTrue(spread(crew) < 1, "a line across the camera's view: " + spread(crew));
        client("key F3", "key 5");
        host.tick(60);
        assertTrue(s.all().contains("[actionbar] Formation: Box."));
        assertEquals(Formation.Type.BOX.ordinal(), RtsClient.banners().get(0).shape());
        assertTrue(spread(crew) > 2, "a square has depth: " + spread(crew));
    }

    @Test
    void holdFireKeepsTheArchersQuietAndFacingFollowsTheCamera() {
        crew(3);
        rts("key PERIOD", "key O", "key F4", "key 2");
        host.tick(10);
        assertTrue(s.all().contains("[actionbar] Hold fire."));
        assertTrue(screenText().contains("I  Hold  (hold fire)"), screenText());
        Zombie zombie = zombie(16, -12);
        // The zombie at 16, -12 is in range, yet no arrow lands in 40 ticks under hold fire.
        assertTrue(arrowsLanding(40).isEmpty());

        client("key F4", "key 1");
        assertTrue(s.all().contains("[actionbar] Fire at will."));
        // Fire at will brings arrows within 40 ticks and the zombie loses health.
        assertFalse(arrowsLanding(40).isEmpty());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());

        client("hold E");
        host.tick(10);
        client("release E", "key F4", "key 4");
        // The camera's forward direction is taken right after the turn; after 60 ticks the
        // banner's facing must match it within 0.2 on x and z, and a z over 0.3 shows the camera
        // did turn.
        double[] camera = RtsClient.cameraForward();
        host.tick(60);
        FormationsPayload.Banner banner = RtsClient.banners().get(0);
        assertTrue(s.all().contains("[actionbar] Facing set."));
        assertTrue(Math.abs(camera[1]) > 0.3, "the camera turned: " + camera[0] + "," + camera[1]);
        assertEquals(camera[0], banner.facingX(), 0.2);
        assertEquals(camera[1], banner.facingZ(), 0.2);
    }

    @Test
    void reshapingAGuardKeepsItGuardingAndPutsTheWedgeAhead() {
        List<WorkerEntity> crew = crew(3);
        host.run("/guard");
        host.tick(40);
        host.run("/wedge");
        host.tick(60);
        assertTrue(s.all().contains("3 workers guard you in a circle."));
        // The wedge keeps the guard order, as the second chat line says.
        assertTrue(s.all().contains("3 workers take a wedge with you (guarding)."));
        // Dev looks east (+x) since placing the table: the wedge stands a few blocks ahead of him.
        for (WorkerEntity w : crew) assertTrue(w.getX() > 3 && w.getX() < 8, w.position().toString());
    }

    @Test
    void anEscortFollowsThePlayer() {
        List<WorkerEntity> crew = crew(3);
        host.run("/follow");
        host.run("/tp 20 65 -10");
        host.tick(200);
        assertTrue(s.all().contains("3 workers follow you. /work sends them back to work."));
        // After the teleport to 20, -10 and 200 ticks, each worker must be within 8 blocks of the
        // player.
        for (WorkerEntity w : crew) assertTrue(w.distanceTo(host.player()) < 8, w.position().toString());
    }

    @Test
    void bannersShowAMarchAndSelectItsMembers() {
        crew(3);
        rts();
        client("key PERIOD", "key SLASH", "drag " + at(20.5, 65, -12.5) + " " + at(20.5, 65, -6.5) + " right");
        host.tick(10);
        // The move order shows a banner with Move, Line and 3 members.
        assertTrue(screenText().contains("I  Move\nLine  ·  3"), screenText());

        client("click " + at(30.5, 65, -20.5)); // empty ground: nobody selected
        assertEquals(0, RtsClient.selectedCount());
        FormationsPayload.Banner banner = RtsClient.banners().get(0);
        // The banner's top is projected 3.3 blocks above its position; the click 11 px higher hits
        // the banner and selects its 3 members.
        double[] top = RtsClient.project(Minecraft.getInstance(), new Vec3(banner.x(), banner.y() + 3.3, banner.z()));
        client(String.format("click %.0f %.0f", top[0], top[1] - 11));
        assertEquals(3, RtsClient.selectedCount());
        assertNotNull(RtsClient.selectedFormation());
        host.tick(300);
        // After 300 ticks the march is over and the banner reads Hold.
        assertTrue(screenText().contains("I  Hold\nLine  ·  3"), screenText());
    }

    @Test
    void hostilesNearTheTableBringWorkersOut() {
        crew(2);
        // The zombie at 14, 8 is close enough to the table at 2, 65, 0 for the colony warning and
        // for workers to come out and kill it.
        Zombie zombie = zombie(14, 8);
        host.tick(200);
        assertTrue(s.all().contains("[Colony] Hostile creatures are near your Command Table at 2, 65, 0."));
        assertFalse(zombie.isAlive());
    }

    @Test
    void aPlayerInTheRtsTakesNoDamage() {
        // No workers, so nothing defends the player: the zombie at 1, 1 is right by him, yet in
        // the RTS his health stays 20.
        crew(0);
        rts();
        zombie(1, 1);
        host.tick(60);
        assertEquals(20, host.player().getHealth());
        client("key ESCAPE");
        // After Escape leaves the RTS, the same zombie can hurt him.
        host.tick(60);
        assertTrue(host.player().getHealth() < 20);
    }

    @Test
    void withoutPvpOnlyTheOwnerOrAnOperatorHurtsAWorker() {
        WorkerEntity worker = crew(1).get(0);
        // Another player, no operator, hits Dev's worker (the stand-in has no second client).
        ServerPlayer guest = new ServerPlayer(host.server(), host.level(),
                new GameProfile(java.util.UUID.randomUUID(), "Guest"));
        host.level().addFreshEntity(guest);
        host.server().setPvpAllowed(false);
        worker.hurt(host.level().damageSources().playerAttack(guest), 5);
        // With PvP off the guest's 5 damage is ignored; the owner's hit takes 20 to 15.
        assertEquals(20, worker.getHealth());
        worker.hurt(host.level().damageSources().playerAttack(host.player()), 5);
        assertEquals(15, worker.getHealth());
        host.server().setPvpAllowed(true); // with PvP a stranger's worker is fair game
        // The 20 ticks let the hurt cooldown from the owner's hit run out, so the guest's 5 counts
        // in full: 15 to 10.
        host.tick(20);
        worker.hurt(host.level().damageSources().playerAttack(guest), 5);
        assertEquals(10, worker.getHealth());
    }

    @Test
    void workerArrowsPassThroughAWorkerInTheWay() {
        List<WorkerEntity> crew = crew(2);
        rts("key BACKSLASH", "hold S"); // fold the options away and step the camera back
        host.tick(15);
        client("release S");
        WorkerEntity bystander = crew.get(0);
        // Clicking the bystander's body selects it and the right-click sends it to 10.5, -5.5; the
        // other idle worker goes to 3.5, -5.5, putting the bystander between the shooter and the
        // target at 16.5.
        client("click " + at(bystander.getX(), bystander.getY() + 1, bystander.getZ()),
                "click " + at(10.5, 65, -5.5) + " right");
        host.tick(10);
        client("key PERIOD", "click " + at(3.5, 65, -5.5) + " right"); // the other, idle one
        host.tick(100);
        assertEquals(10.5, bystander.getX(), 1.5);
        client("key O", "key M", "click " + at(16.5, 65, -5.5) + " right");
        List<Vec3> landed = arrowsLanding(200);
        assertTrue(landed.size() >= 6, "arrows: " + landed);
        // Every arrow must land past x 13, beyond the bystander, and the bystander keeps full
        // health.
        for (Vec3 end : landed) assertTrue(end.x > 13, "arrow stopped at " + end);
        assertEquals(20, bystander.getHealth());
    }

    // ---- helpers -------------------------------------------------------------------

    /** Places the starter table, switches its respawn off and spawns {@code n} workers from its screen. */
    private List<WorkerEntity> crew(int n) {
        List<WorkerEntity> out = s.crew(n);
        // Fails the test at once if the session made fewer workers than asked.
        assertEquals(n, out.size());
        return out;
    }

    /** Opens the table, enters the RTS and runs the client lines there. */
    private void rts(String... lines) {
        // The table screen is opened from the world before Enter RTS, then the caller's lines run
        // on the RTS screen.
        client("use 2 65 0", "button Enter RTS");
        client(lines);
    }

    private void client(String... lines) {
        // Lines run in the order given, each through host.run.
        for (String line : lines) host.run(line);
    }

    private Zombie zombie(int x, int z) {
        host.run("/summon minecraft:zombie " + x + " 65 " + z);
        Zombie found = null;
        // Keeps the last zombie the level yields, which is the one just summoned since each test
        // summons at most one; null if none is found.
        for (Entity e : host.level().getAllEntities()) if (e instanceof Zombie zombie) found = zombie;
        return found;
    }

    /** Where a world point is drawn on the RTS screen, as "X Y" in GUI pixels. */
    private static String at(double x, double y, double z) {
        double[] p = RtsClient.project(Minecraft.getInstance(), new Vec3(x, y, z));
        // The projected point is rounded to whole GUI pixels for click and drag lines.
        return String.format("%.0f %.0f", p[0], p[1]);
    }

    /** Ticks, and returns where each arrow that was gone came down: on its last flight, at ground level. */
    private List<Vec3> arrowsLanding(int ticks) {
        // Each tick every arrow's position and velocity are stored by id; an id seen last tick but
        // gone now has landed, and its end is taken along its last step down to y 65.
        Map<Integer, Vec3[]> flying = new HashMap<>();
        List<Vec3> ended = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            host.tick(1);
            Map<Integer, Vec3[]> now = new HashMap<>();
            for (Entity e : host.level().getAllEntities())
                if (e instanceof AbstractArrow a) now.put(a.getId(), new Vec3[] {a.position(), a.getDeltaMovement()});
            flying.forEach((id, last) -> {
                if (now.containsKey(id)) return;
                double down = -last[1].y;
                // Example: last y 66 and velocity y -2 give down 2 and t = (66 - 65) / 2 = 0.5,
                // half a step; an arrow not falling (down <= 0) takes the full step, and t is kept
                // within 0 and 1.
                double t = down <= 0 ? 1 : Math.max(0, Math.min(1, (last[0].y - 65) / down));
                ended.add(last[0].add(last[1].scale(t)));
            });
            // The new map replaces the old so the next tick compares against this one.
            flying = now;
        }
        return ended;
    }

    /** How far the workers stand apart along the camera's view (x). */
    private static double spread(List<WorkerEntity> crew) {
        // The spread is max x minus min x; an empty crew would give a negative infinity, but
        // callers pass four workers.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (LivingEntity w : crew) {
            min = Math.min(min, w.getX());
            max = Math.max(max, w.getX());
        }
        return max - min;
    }
}
