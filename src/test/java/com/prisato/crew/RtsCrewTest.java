/*
 * Runs crew orders given from RTS mode inside a Session. Setting a rally point is stored on the
 * table and sends a new recruit there, clearing it is confirmed, and dismissing a selection
 * removes exactly the selected workers and lowers the table's cap. Each test drives the client
 * with commands such as use, button, key and tick and reads back action-bar and screen text.
 */
package com.prisato.crew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.client.RtsClient;
import com.prisato.entity.WorkerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Crew orders given from RTS mode: the rally point and dismissing selected workers. */
class RtsCrewTest {
    @Test
    void newWorkersReportAtTheRallyPoint() {
        // The Session is closed at the end of each test, even when an assertion fails.
        try (Session s = new Session()) {
            CommandTableBlockEntity table = s.placeTable();
            s.run("use 2 65 0", "button Respawn: On", "button Enter RTS", "tick 2");
            BlockPos rally = new BlockPos(-10, 65, 12);
            // A position sets the rally; the action bar confirms it, and table.rally() must then
            // hold the same position.
            RtsClient.sendRally(rally);
            assertTrue(s.all().contains("[actionbar] Rally point set at -10, 65, 12. New and respawned workers will report there."));
            assertEquals(rally, table.rally());

            // ESCAPE leaves RTS so the table can be reopened to spawn a worker; 300 ticks give the
            // recruit time to walk to the rally.
            s.run("key ESCAPE", "use 2 65 0", "button Spawn Worker", "key ESCAPE", "tick 300");
            WorkerEntity recruit = s.workers().get(0);
            // Within 2.5 blocks of the bottom centre of the rally block counts as arrived; on
            // failure the entity list is the message.
            assertTrue(recruit.position().distanceTo(Vec3.atBottomCenterOf(rally)) < 2.5, () -> s.run("entities"));

            s.run("use 2 65 0", "button Enter RTS", "tick 2");
            // Null clears the rally, and new workers then wait at the table.
            RtsClient.sendRally(null);
            assertTrue(s.all().contains("[actionbar] Rally point cleared: new workers wait at the table again."));
            assertNull(table.rally());
        }
    }

    @Test
    void dismissSelectedTakesThemOffTheTable() {
        try (Session s = new Session()) {
            List<WorkerEntity> crew = s.crew(3);
            CommandTableBlockEntity table = s.table();
            s.run("use 2 65 0", "button Enter RTS", "tick 2");
            // select replaces the selection with one worker and toggle adds a second, leaving the
            // third unselected.
            RtsClient.select(crew.get(0).getId());
            RtsClient.toggle(crew.get(1).getId()); // Shift+click adds
            RtsClient.sendDismissSelected();
            s.run("tick 2");
            assertTrue(crew.get(0).isRemoved() && crew.get(1).isRemoved() && !crew.get(2).isRemoved());
            // With the cap at 8 after dropping by two, it stood at 10 before.
            assertEquals(1, table.workerCount());
            assertEquals(8, table.maxWorkers(), "the cap drops by two, so none are recruited back");
            String shown = s.run("screen");
            // The screen must show none selected out of the one worker left.
            assertTrue(shown.contains("0 / 1 selected"), shown);
        }
    }
}
