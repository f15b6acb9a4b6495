/*
 * Drives the RTS screen's client-side jobs on a booted game host by sending key, click, drag and
 * scroll lines through Session.client, then reads back what the screen draws (screenText) or what
 * RtsClient holds. Each test boots a fresh host and places the starter table in boot, then calls
 * enterRts, which opens the table, waits 20 ticks for its first recruit and presses Enter RTS.
 * Screen positions are GUI pixels of the 427x240 GUI: either fixed dock coordinates or world
 * points projected through RtsClient.project. stop resets the config entries that tests change
 * before stopping the host.
 */
package com.prisato.client;

import static com.prisato.Session.client;
import static com.prisato.Session.screenText;
import static com.prisato.Session.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.prisato.ClientConfig;
import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.entity.WorkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The RTS screen's client jobs as the player drives them with keys, clicks, drags and the wheel
 * (854x480 window, GUI scale 2: 427x240 GUI pixels), checked on what the screen shows.
 */
class RtsClientJobsTest {
    // bottom dock tiles, 26 px apart from x 70, at y 188
    private static final String JOBS = "click 133 199", SETTINGS = "click 211 199", MANUAL = "click 237 199",
            COLONY = "click 341 199";

    /**
     * One host per test, made in boot and stopped in stop.
     */
    private Host host;
    private Minecraft mc;

    @BeforeEach
    void boot() {
        host = Host.boot();
        mc = Minecraft.getInstance();
        Session.placeTable(host);
    }

    @AfterEach
    void stop() {
        // HOTBAR and CAMERA_SPEED are config values that outlive the host, so they are put back
        // here; otherwise the hotbar and camera-speed tests would leave their values for the next
        // test's boot.
        ClientConfig.HOTBAR.set(List.of());
        ClientConfig.CAMERA_SPEED.set(1.0);
        host.stop();
    }

    /**
     * With secondWorker, Spawn Worker is pressed after the 20-tick recruit wait, so the table has
     * two workers; the 5 ticks let the new one appear before the RTS screen replaces the table
     * screen.
     */
    private void enterRts(boolean secondWorker) {
        host.run("use 2 65 0");
        host.tick(20);
        if (secondWorker) {
            client("button Spawn Worker");
            host.tick(5);
        }
        client("button Enter RTS");
        assertInstanceOf(RtsScreen.class, Minecraft.getInstance().screen);
    }

    /**
     * The status line is found by its " selected" text; with no such line it returns "", so a
     * missing line fails the startsWith or contains check instead of throwing.
     */
    private static String status() {
        return screenText().lines().filter(l -> l.contains(" selected")).findFirst().orElse("");
    }

    private Vec3 camera() {
        return RtsClient.cameraPos(mc);
    }

    private double[] onScreen(Vec3 at) {
        return RtsClient.project(mc, at);
    }

    /** A drag of a small box around a worker's middle, as the player rubber-bands it. */
    private void boxAround(WorkerEntity w) {
        // Aims at the point half the bounding-box height above the worker's feet, then drags a
        // 10x10 GUI-pixel box around it; %.0f rounds the projected coordinates to whole pixels.
        double[] p = onScreen(w.position().add(0, w.getBbHeight() * 0.5, 0));
        client(String.format("drag %.0f %.0f %.0f %.0f", p[0] - 5, p[1] - 5, p[0] + 5, p[1] + 5));
    }

    @Test
    void wasdQeWheelAndFFlyTheCamera() {
        enterRts(false);
        Vec3 start = camera();
        client("hold W");
        host.tick(10);
        client("release W");
        host.tick(10);
        Vec3 flown = camera();
        // W is held for 10 ticks and then released for 10 more; the camera must have gone over two
        // blocks along x with z unchanged to within 0.01.
        assertTrue(flown.x > start.x + 2 && Math.abs(flown.z - start.z) < 0.01, start + " -> " + flown); // yaw -90 faces +x

        Vec3 look = new Vec3(mc.gameRenderer.getMainCamera().getLookVector());
        client("hold E");
        host.tick(10);
        client("release E");
        host.tick(10);
        Vec3 turned = new Vec3(mc.gameRenderer.getMainCamera().getLookVector());
        // Holding E turns the camera: the look vector's z has to rise by more than 0.1.
        assertTrue(turned.z > look.z + 0.1, look + " -> " + turned);

        double high = camera().y;
        // Two wheel notches at the screen centre must bring the camera down by more than two
        // blocks.
        client("scroll 213 120 2");
        host.tick(1);
        assertTrue(camera().y < high - 2, high + " -> " + camera().y);

        client("key PERIOD", "key F"); // the idle worker, then focus on it
        host.tick(1);
        WorkerEntity w = RtsClient.workers(mc).get(0);
        double[] p = onScreen(w.position());
        // After focusing, the worker's feet must project to the screen centre: 427 / 2 = 213.5 and
        // 240 / 2 = 120, each within one pixel.
        assertEquals(213.5, p[0], 1.0);
        assertEquals(120.0, p[1], 1.0);
    }

    @Test
    void middleDragTurnsAndTiltsTheCamera() {
        enterRts(false);
        Vec3 look = new Vec3(mc.gameRenderer.getMainCamera().getLookVector());
        // A middle-button drag 60 px right and 20 px down both turns the view (look z grows) and
        // tilts it downward (look y falls).
        client("drag 213 160 273 180 middle");
        host.tick(1);
        Vec3 turned = new Vec3(mc.gameRenderer.getMainCamera().getLookVector());
        assertTrue(turned.z > look.z + 0.1 && turned.y < look.y, look + " -> " + turned);
    }

    @Test
    void boxShiftGroupsAndIdleSelectWorkers() {
        enterRts(true);
        List<WorkerEntity> two = RtsClient.workers(mc);
        assertEquals(2, two.size());
        // Workers spawn at random spots round the table, some under the panels: stand them in view.
        two.get(0).moveTo(8.5, 65, -1.5, 0, 0);
        two.get(1).moveTo(8.5, 65, 2.5, 0, 0);
        host.tick(1);
        // Neither worker is selected yet, so the line reads 0 of 2 in Select / Move mode.
        assertTrue(status().startsWith("Select / Move   |   0 / 2 selected"), status());

        boxAround(two.get(0));
        assertTrue(status().contains("1 / 2 selected"), status());
        // Ctrl+1 stores the current one-worker selection as group 1; the shift-box that follows
        // adds the second worker without dropping the first.
        client("hold LEFT_CONTROL", "key 1", "release LEFT_CONTROL"); // group 1: the first worker
        client("hold LEFT_SHIFT");
        boxAround(two.get(1));
        client("release LEFT_SHIFT");
        assertTrue(status().contains("2 / 2 selected"), status());

        client("click 60 60"); // empty ground clears
        assertTrue(status().contains("0 / 2 selected"), status());
        // Recalling group 1 selects exactly the first worker again after the empty click cleared
        // everything.
        client("key 1");
        assertTrue(status().contains("1 / 2 selected"), status());
        assertTrue(RtsClient.isSelected(two.get(0).getId()));
        client("key PERIOD"); // every idle worker
        assertTrue(status().contains("2 / 2 selected"), status());
    }

    @Test
    void toolKeysSwitchTheModeShownOnTheStatusLine() {
        enterRts(false);
        String[][] keys = {{"V", "Dig (squares)"}, {"B", "Build (squares)"}, {"H", "Farm"},
                {"K", "Harvest (ripe crops only"}, {"L", "Fluid: "}, // their J options outlive a session
                {"N", "Storage chests"}, {"Y", "Cut trees"}, {"Q", "Safe zone (protect)"},
                {"GRAVE_ACCENT", "Mark creatures: "}};
        // Each key must put its mode's prefix on the status line, and C must bring back Select /
        // Move before the next key is tried.
        for (String[] k : keys) {
            client("key " + k[0]);
            assertTrue(status().startsWith(k[1]), k[0] + ": " + status());
            client("key C");
            assertTrue(status().startsWith("Select / Move"), status());
        }
        client("key V", "key V"); // a tool's key again goes back to select
        assertTrue(status().startsWith("Select / Move"), status());
        client("key P"); // the blueprint library
        assertInstanceOf(BlueprintsScreen.class, mc.screen);
    }

    @Test
    void hotbarIsLoadedFromTheConfigAndASearchedBlockDraggedOntoItIsSaved() {
        // Index 2 is the third hotbar slot, which RtsClient.hotbar(2) must return as dirt after
        // entering.
        ClientConfig.HOTBAR.set(List.of("", "", "minecraft:dirt")); // saved in an earlier game
        CommandTableBlockEntity table = Session.table(host);
        table.insert(new ItemStack(Items.DIRT, 20));
        table.insert(new ItemStack(Items.COBBLESTONE, 10));
        enterRts(false);
        client("key B");
        assertEquals(Items.DIRT, RtsClient.hotbar(2));
        client("click 111 168", "click 200 34"); // the picker, its search box
        client("key C", "key O", "key B");
        String text = screenText(); // the search (with a blinking cursor), then the grid's one match
        // The screen text must end with the search line "cob", optionally followed by the cursor's
        // underscore, then the only match's id and its stock of 10.
        assertTrue(text.matches("(?s).*\ncob_?\n\\[minecraft:cobblestone]\n10"), text);
        client("drag 130 54 225 168"); // onto slot 5
        List<? extends String> saved = ClientConfig.HOTBAR.get();
        // Slot 5 is list index 4; index 2 must still hold the dirt loaded from the config.
        assertEquals(List.of("minecraft:dirt", "minecraft:cobblestone"), List.of(saved.get(2), saved.get(4)));
        assertEquals(Items.COBBLESTONE, RtsClient.buildItem()); // the dropped slot is selected
    }

    @Test
    void liftAndDepthKeysReshapeTheDraggedArea() {
        enterRts(false);
        client("key V", "click 213 120");
        // One click with the dig tool gives a one-block preview, 1 x 1 x 1.
        assertTrue(screenText(213, 120).contains("1 x 1 x 1  =  1 blocks"), screenText(213, 120));
        client("key PAGE_UP", "key PAGE_UP");
        // Each PAGE_UP adds one to the middle dimension: 1 becomes 3 after two presses.
        assertTrue(screenText(213, 120).contains("1 x 3 x 1  =  3 blocks"), screenText(213, 120));
        client("key HOME");
        // HOME raises the first dimension from 1 to 2, so 2 x 3 x 1 = 6 blocks.
        assertTrue(screenText(213, 120).contains("2 x 3 x 1  =  6 blocks"), screenText(213, 120));
        client("click 213 120 right"); // cancelled
        assertTrue(screenText(213, 120).contains("Click a corner to start"), screenText(213, 120));
    }

    @Test
    void jobsPanelShowsProgress() {
        enterRts(true);
        // The corners at 213,120 and 240,140 make a 4x1x5 dig, 20 blocks.
        client(JOBS, "key V", "click 213 120", "click 240 140");
        assertTrue(screenText().contains("Dig 4x1x5\n0/20"), screenText());
        // Waits in 10-tick steps, at most 60 of them (600 ticks), until at least 5 blocks are dug,
        // so the panel is checked while the job is part way.
        for (int i = 0; i < 60 && RtsClient.tasks().get(0).done() < 5; i++) host.tick(10);
        int done = RtsClient.tasks().get(0).done();
        assertTrue(done >= 5 && done < 20, screenText());
        assertTrue(screenText().contains("Dig 4x1x5\n" + done + "/20"), screenText());
        // The percentage is integer division: for example 7 done gives 7 * 100 / 20 = 35%.
        assertTrue(screenText().contains(done * 100 / 20 + "%"), screenText());
    }

    @Test
    void cameraSpeedButtonsSetTheClampedConfig() {
        enterRts(false);
        // Each + adds 0.1, so 1.0 becomes 1.10.
        client(SETTINGS, "click 78 71"); // +
        assertTrue(screenText().contains("Camera speed  1.10x"), screenText());
        assertEquals(1.1, ClientConfig.CAMERA_SPEED.get(), 1e-9);
        // Twelve presses of - would take 1.1 below zero, yet the value stops at 0.25, the lower
        // clamp.
        for (int i = 0; i < 12; i++) client("click 34 71"); // -
        assertEquals(0.25, ClientConfig.CAMERA_SPEED.get(), 1e-9);
        assertTrue(screenText().contains("Camera speed  0.25x"), screenText());
        client("click 140 71"); // Reset
        assertEquals(1.0, ClientConfig.CAMERA_SPEED.get(), 1e-9);
    }

    @Test
    void manualAndColonyScreensReturnToTheRts() {
        enterRts(false);
        client(MANUAL);
        assertInstanceOf(ManualScreen.class, mc.screen);
        client("key ESCAPE");
        host.tick(1);
        assertInstanceOf(RtsScreen.class, mc.screen);
        client(COLONY);
        assertInstanceOf(ColonyScreen.class, mc.screen);
        client("button Close");
        host.tick(1);
        assertInstanceOf(RtsScreen.class, mc.screen);
        assertTrue(RtsClient.isActive());
    }

    @Test
    void manualCommandOpensTheBookAndArrowsAndKeysTurnPages() {
        // The chat command opens the book; > and RIGHT and PAGE_DOWN each go one page on, LEFT and
        // < one page back.
        host.run("/prisato manual");
        assertInstanceOf(ManualScreen.class, mc.screen);
        int page = page();
        client("button >");
        assertEquals(page + 1, page());
        client("key RIGHT", "key PAGE_DOWN");
        assertEquals(page + 3, page());
        client("key LEFT", "button <");
        assertEquals(page + 1, page());
        client("button Done");
        host.run("/prisato manual"); // reopens where it was left
        assertEquals(page + 1, page());
    }

    private static int page() {
        // Reads the number after "Page " on the first line that starts with it; orElseThrow fails
        // the test if the book shows no page line.
        String line = screenText().lines().filter(l -> l.startsWith("Page ")).findFirst().orElseThrow();
        return Integer.parseInt(line.split(" ")[1]);
    }

    @Test
    void colonyWhereButtonRunsTheChatCommand() {
        enterRts(false);
        client(COLONY);
        // seen captures the chat written while the Where button runs; only the table's first
        // recruit exists here.
        String text = seen(() -> client("button Where"));
        assertTrue(text.contains("1 worker"), text);
    }
}
