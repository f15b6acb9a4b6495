/*
 * Each test opens a Session in try-with-resources and places a table at Session.TABLE, which the
 * commands here use as 2 65 0. The tests drive the table the way a player would, through the
 * host's scripted use, button, key and break lines. They then check the screen, the table's state
 * or the world. Several tests call setPermissionLevel(0) or give the table a random owner, so that
 * the tests check the rules that apply to a non-op who does not own the table. tables counts
 * command table items in a player's inventory.
 */
package com.prisato.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.prisato.ModRegistry;
import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.client.CommandTableScreen;
import com.prisato.entity.WorkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The Command Table as its owner meets it: placing, opening, its screen, its ticking and breaking it. */
class TableTest {
    @Test
    void aSecondTableIsRefusedToANonOp() {
        try (Session s = new Session()) {
            CommandTableBlockEntity table = s.placeTable();
            // Placing the table makes the placing player its owner.
            assertEquals(s.host.player().getUUID(), table.getOwner());
            s.run("/give prisato:command_table");
            // Permission level 0 removes op rights, which are exempt from the one-table rule.
            s.host.player().setPermissionLevel(0);
            String said = s.run("look -3.5 64.5 0.5", "use -4 64 0");
            assertTrue(said.contains("[actionbar] You already have a Command Table. Break it first to move it."), said);
            // The cell 6 west of the table at 2 65 0 is -4 65 0, the cell the refused placement
            // would have filled.
            assertTrue(s.host.level().getBlockState(Session.TABLE.offset(-6, 0, 0)).isAir());
        }
    }

    @Test
    void rightClickOpensTheScreenButNotOnSomeoneElsesTable() {
        try (Session s = new Session()) {
            CommandTableBlockEntity table = s.placeTable();
            s.run("use 2 65 0");
            assertInstanceOf(CommandTableScreen.class, Minecraft.getInstance().screen);
            s.run("key ESCAPE");
            assertNull(Minecraft.getInstance().screen);

            // A random owner makes the table someone else's. Dropping to permission 0 stops op
            // rights from letting Dev in anyway.
            table.setOwner(UUID.randomUUID());
            s.host.player().setPermissionLevel(0);
            String said = s.run("use 2 65 0");
            assertTrue(said.contains("[actionbar] This Command Table belongs to someone else."), said);
            assertNull(Minecraft.getInstance().screen);
        }
    }

    @Test
    void pageButtonsStepThroughFourPagesAndWrap() {
        try (Session s = new Session()) {
            s.placeTable();
            s.run("use 2 65 0");
            assertTrue(s.run("button >", "button >", "screen").contains("text: 3/4"));
            // From page 3, three presses of < go to 2, then 1, then wrap round to 4.
            assertTrue(s.run("button <", "button <", "button <", "screen").contains("text: 4/4"));
        }
    }

    @Test
    void settingsButtonsChangeTheShownSettings() {
        try (Session s = new Session()) {
            CommandTableBlockEntity table = s.placeTable();
            s.run("use 2 65 0");
            // Each button shows the current value, so pressing a button moves the setting on.
            // Respawn On becomes Off, Tools Diamond becomes Netherite, Stance Defensive becomes
            // Hold fire, and +5s takes the delay from 30s to 35s.
            String shown = s.run("button -1", "button +5s", "button Respawn: On", "button Tools: Diamond",
                    "button Stance: Defensive", "screen");
            for (String label : List.of("Workers: 0 / 9", "Respawn delay: 35s", "Respawn: Off", "Tools: Netherite",
                    "Stance: Hold fire")) {
                assertTrue(shown.contains("text: " + label), label + " in " + shown);
            }
            assertEquals(CommandTableBlockEntity.Stance.HOLD_FIRE, table.stance());
        }
    }

    @Test
    void theTableRecruitsAReplacementOnlyAfterTheDelay() {
        try (Session s = new Session()) {
            s.placeTable();
            s.run("use 2 65 0");
            for (int i = 0; i < 5; i++) s.run("button -5s");
            s.run("button -10", "button +1", "key ESCAPE"); // one worker at most, spawned at once
            assertEquals(1, s.workers().size());
            // 1000 damage kills the worker outright.
            s.workers().get(0).hurt(s.host.level().damageSources().generic(), 1000.0F);
            s.run("tick 80");
            assertEquals(0, s.workers().size(), "the 5 s delay has not passed");
            s.run("tick 40");
            assertEquals(1, s.workers().size());
        }
    }

    @Test
    void onlyAConfigurerBreaksTheTableAndItsWorkersGoWithIt() {
        try (Session s = new Session()) {
            List<WorkerEntity> crew = s.crew(2);
            CommandTableBlockEntity table = s.table();
            UUID me = s.host.player().getUUID();
            s.host.player().setPermissionLevel(0);
            table.setOwner(UUID.randomUUID());
            // A non-op who does not own the table cannot break it.
            assertTrue(s.run("break 2 65 0").contains("not broken"));
            assertEquals(ModRegistry.COMMAND_TABLE.get(), s.host.level().getBlockState(Session.TABLE).getBlock());

            table.setOwner(me);
            // The helmet is worn by a worker so that the test can check that it drops when the
            // table breaks.
            crew.get(0).setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            assertTrue(s.run("break 2 65 0").contains("Broke prisato:command_table at 2 65 0"));
            assertTrue(s.host.level().getBlockState(Session.TABLE).isAir());
            assertTrue(crew.stream().allMatch(WorkerEntity::isRemoved));
            assertFalse(s.host.level().getEntitiesOfClass(ItemEntity.class, new AABB(Session.TABLE).inflate(1),
                    e -> e.getItem().is(ModRegistry.COMMAND_TABLE_ITEM.get())).isEmpty());
            assertFalse(s.host.level().getEntitiesOfClass(ItemEntity.class, new AABB(Session.TABLE).inflate(1),
                    e -> e.getItem().is(Items.IRON_HELMET)).isEmpty()); // the worn helmet went back into the table
        }
    }

    @Test
    void theStarterTableComesOnlyOnTheFirstJoinEvenAfterARespawn() {
        try (Session s = new Session()) {
            ServerPlayer dev = s.host.player();
            assertTrue(s.all().contains("You received a Command Table."));
            assertEquals(1, tables(dev));

            // A new ServerPlayer with Dev's profile stands for Dev after respawning. The clone and
            // login events are then posted in the order the game posts them.
            ServerPlayer respawned = new ServerPlayer(s.host.server(), s.host.level(), dev.getGameProfile());
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, dev, true));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(respawned));
            // Logging Dev in again does not give him a second table either.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
            assertEquals(0, tables(respawned));
            assertEquals(1, tables(dev));
        }
    }

    private static int tables(ServerPlayer player) {
        return Session.count(player, ModRegistry.COMMAND_TABLE_ITEM.get());
    }
}
