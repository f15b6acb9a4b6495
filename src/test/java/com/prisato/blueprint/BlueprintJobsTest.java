/*
 * Tests the blueprint jobs: listing, viewing, designing, editing, deleting and placing, plus who
 * may edit or delete. A fresh host is booted before each test and stopped after it. Most tests
 * first write the sample blueprint file with shed, then go through openBlueprints, which places
 * the starter table, enters the RTS, presses P and runs further launcher lines. Every line's
 * output is captured, and the assertions search that text or the world, the files and the client
 * state.
 */
package com.prisato.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prisato.Session;
import com.prisato.client.BlueprintClient;
import com.prisato.client.BlueprintViewScreen;
import com.prisato.client.BlueprintsScreen;
import com.prisato.client.DesignScreen;
import com.prisato.client.RtsClient;
import com.prisato.network.DesignActionPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The blueprint jobs from the RTS Blueprints screen (key P), the design menu and /prisato design. */
class BlueprintJobsTest {
    /**
     * Rebuilt for every test, so no design session, blueprint file or table is carried from one
     * test to the next.
     */
    private Host host;

    @BeforeEach
    void boot() {
        host = Host.boot(); // each boot has its own game dir, so the blueprint folder starts empty
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void listShowsAFolderBlueprintWithSizeAndMaterials() throws IOException {
        shed(null);
        // The click at 50, 30 picks the shed entry from the list; the later buttons act on that
        // entry.
        String shown = openBlueprints("click 50 30", "tick 2", "screen");
        assertTrue(shown.contains("text: Shed") && shown.contains("text: 2x2x1"), shown);
        // Three blocks are counted: two planks and one glass, because the air cell is no block.
        assertTrue(shown.contains("2 x 2 x 1   3 blocks"), shown);
        assertTrue(shown.contains("[minecraft:oak_planks]\n  text: 2 / 0"), shown);
        assertTrue(shown.contains("[minecraft:glass]\n  text: 1 / 0"), shown);
    }

    @Test
    void viewOpensTheViewerAndClosesBackToTheList() throws IOException {
        shed(null);
        String shown = openBlueprints("click 50 30", "tick 1", "button View", "tick 1", "screen");
        assertInstanceOf(BlueprintViewScreen.class, Minecraft.getInstance().screen);
        // The viewer opens on the bottom layer, which holds the two planks.
        assertTrue(shown.contains("shed  2 x 2 x 1") && shown.contains("2 blocks on this layer"), shown);
        shown = run("scroll 100 100 1", "screen"); // the glass layer: its air cell is no block
        assertTrue(shown.contains("Layer 2 / 2") && shown.contains("1 blocks on this layer"), shown);
        run("button Close");
        assertInstanceOf(BlueprintsScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void newDesignSavedFromThePlotLandsInTheFolderAndRestoresThePlayer() {
        // Three loaves are given so the test can check that the player's items are taken away
        // during the design session and given back afterwards.
        run("/give minecraft:bread 3");
        // The keys H, U and T type the name "hut" before New starts the design.
        String said = openBlueprints("click 50 200", "key H", "key U", "key T", "button New", "tick 2");
        assertTrue(said.contains("Designing \"hut\"."), said);
        assertEquals(DesignWorld.DIM, host.player().level().dimension());
        assertEquals(GameType.CREATIVE, host.player().gameMode.getGameModeForPlayer());
        assertEquals(0, Session.count(host.player(), Items.BREAD));
        assertInstanceOf(DesignScreen.class, Minecraft.getInstance().screen);

        // The fill covers three by two by three cells, 18 planks, which gives a blueprint 3 wide
        // and 2 high.
        said = run("/fill ~ ~ ~ ~2 ~1 ~2 minecraft:oak_planks", "button Save and leave", "tick 2");
        assertTrue(said.contains("Saved blueprint \"hut\" (18 blocks)."), said);
        Blueprint hut = BlueprintLibrary.get("hut");
        assertEquals(3, hut.sx);
        assertEquals(2, hut.sy);
        assertEquals(host.player().getUUID(), hut.author);
        // After saving, the player is back in the overworld in survival, with the three loaves
        // returned and no screen open.
        assertEquals(host.level(), host.player().level());
        assertEquals(GameType.SURVIVAL, host.player().gameMode.getGameModeForPlayer());
        assertEquals(3, Session.count(host.player(), Items.BREAD));
        assertNull(Minecraft.getInstance().screen);
        said = run("use 2 65 0", "button Enter RTS", "key P", "tick 1", "screen"); // the list is asked for anew
        assertTrue(said.contains("text: hut"), said);
    }

    @Test
    void editPastesTheBlueprintAndClearAndLeaveKeepTheFile() throws IOException {
        Path file = shed(null);
        openBlueprints("click 50 30", "tick 1", "button Edit", "tick 2");
        ServerLevel design = host.server().getLevel(DesignWorld.DIM);
        // The plot corner is taken as 16 blocks west and north of the player's block, at y 0.
        BlockPos start = new BlockPos((int) Math.floor(host.player().getX()) - 16, 0,
                (int) Math.floor(host.player().getZ()) - 16);
        // a 2 x 1 footprint is centred at offset 15 of the 32-block plot, its floor on y 16
        assertEquals(Blocks.OAK_PLANKS, design.getBlockState(start.offset(15, 16, 15)).getBlock());
        // The glass stands on the plank in the same column, one layer up, as the shed file puts
        // it.
        assertEquals(Blocks.GLASS, design.getBlockState(start.offset(15, 17, 15)).getBlock());

        // Clearing empties the plot but keeps the player in the design dimension.
        run("button Clear the plot", "tick 1");
        assertTrue(design.getBlockState(start.offset(15, 16, 15)).isAir());
        assertEquals(DesignWorld.DIM, host.player().level().dimension());

        // The file size is taken before leaving, so the test can show that leaving without saving
        // leaves the file alone.
        long size = Files.size(file);
        run("/prisato design", "tick 1", "button Leave without saving", "tick 2");
        assertEquals(host.level(), host.player().level());
        assertEquals(size, Files.size(file));
        // The library still holds the shed with its three blocks.
        assertEquals(3, BlueprintLibrary.get("shed").blockCount());
    }

    @Test
    void deleteAsksOnceMoreThenRemovesTheFile() throws IOException {
        Path file = shed(null);
        // The first press only turns the button into a confirmation; the file stays until Sure? is
        // pressed.
        String shown = openBlueprints("click 50 30", "tick 1", "button Delete", "tick 1", "screen");
        assertTrue(shown.contains("button [Sure?]"), shown);
        assertTrue(Files.exists(file));
        run("button Sure?", "tick 1");
        assertFalse(Files.exists(file));
        // Once the file is gone, the client's list of entries is empty as well.
        assertTrue(BlueprintClient.entries().isEmpty());
    }

    @Test
    void placeFromRtsStartsABuildJob() throws IOException {
        shed(null);
        // After Place, the click at 213, 120 picks a spot in the RTS view, and forty ticks let the
        // job start.
        String said = openBlueprints("click 50 30", "tick 1", "button Place", "tick 2",
                "click 213 120", "tick 40");
        // The new table's storage is empty, so the job starts with materials missing, and a Shed
        // task with a positive total appears.
        assertTrue(said.contains("Started, but the storage is short of"), said);
        assertTrue(RtsClient.tasks().stream().anyMatch(t -> t.label().contains("Shed") && t.total() > 0),
                String.valueOf(RtsClient.tasks()));
    }

    @Test
    void designCommandReopensTheMenuOnlyWhileDesigning() {
        // With no session running, the command only answers with a refusal.
        String said = run("/prisato design");
        assertTrue(said.contains("You are not designing a blueprint."), said);
        // The name "a" is typed and a new design started; Keep building closes the menu, so that
        // the command can open it again.
        openBlueprints("click 50 200", "key A", "button New", "tick 2", "button Keep building", "tick 1");
        assertNull(Minecraft.getInstance().screen);
        run("/prisato design", "tick 1");
        assertInstanceOf(DesignScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void savingAnUntouchedPlotKeepsTheSession() {
        // Saving straight away finds an empty plot: the session goes on and no blueprint "e" is
        // written.
        openBlueprints("click 50 200", "key E", "button New", "tick 2");
        String said = run("button Save and leave", "tick 2");
        assertTrue(said.contains("The plot is empty: nothing to save."), said);
        assertEquals(DesignWorld.DIM, host.player().level().dimension());
        assertTrue(DesignWorld.inSession(host.player()));
        assertNull(BlueprintLibrary.get("e"));
    }

    @Test
    void onlyTheAuthorOrAnOpMayEditOrDelete() throws IOException {
        // A random author and permission level 0 make the player neither the author nor an
        // operator.
        Path file = shed(UUID.randomUUID());
        host.player().setPermissionLevel(0);
        String shown = openBlueprints("click 50 30", "tick 1", "screen");
        assertTrue(shown.contains("button [Edit] at 281,171 60x18 (inactive)"), shown);
        assertTrue(shown.contains("button [Delete] at 345,171 58x18 (inactive)"), shown);
        // a client that sends the actions anyway gets nothing done
        PacketDistributor.sendToServer(new DesignActionPayload(1, "", "shed"));
        PacketDistributor.sendToServer(new DesignActionPayload(5, "", "shed"));
        // The player stays in the overworld and the file still exists, so neither action took
        // effect.
        assertEquals(host.level(), host.player().level());
        assertTrue(Files.exists(file));
    }

    // ------------------------------------------------------------------ helpers

    /** A 2 x 2 x 1 blueprint, two planks with glass on one and air on the other, saved into the library folder. */
    private static Path shed(UUID author) throws IOException {
        // A LinkedHashMap keeps the cells in the order they are put in.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        blocks.put(new BlockPos(0, 0, 0), Blocks.OAK_PLANKS.defaultBlockState());
        blocks.put(new BlockPos(1, 0, 0), Blocks.OAK_PLANKS.defaultBlockState());
        blocks.put(new BlockPos(0, 1, 0), Blocks.GLASS.defaultBlockState());
        blocks.put(new BlockPos(1, 1, 0), Blocks.AIR.defaultBlockState()); // a cell the placement carves out
        // Written straight into the library folder, where the listing and BlueprintLibrary.get
        // find it by the name "shed".
        Path file = BlueprintLibrary.folder().resolve("shed.nbt");
        new Blueprint("shed", "Shed", 2, 2, 1, 0, author, blocks).save(file);
        return file;
    }

    /** Places the starter table, enters the RTS from its screen, presses P and runs the lines; returns what all printed. */
    private String openBlueprints(String... lines) {
        // The nested captures in placeTable and run each pass their text on, so this outer capture
        // gets everything printed.
        return Session.seen(() -> {
            Session.placeTable(host);
            // Two ticks after P let the blueprint list reach the client before the test's own
            // lines run.
            run("use 2 65 0", "button Enter RTS", "key P", "tick 2");
            run(lines);
        });
    }

    /** Runs launcher lines and returns what they printed. */
    private String run(String... lines) {
        // Shares the Session helper so that the test's output both reaches standard output and is
        // returned.
        return Session.run(host, lines);
    }
}
