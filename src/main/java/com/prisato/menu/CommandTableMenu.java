/*
 * Backs the Command Table screen with 54 grid slots, then 27 player inventory slots and 9 hotbar
 * slots. The grid slots are mapped by page onto a larger item handler. The server constructor
 * wires in the block entity's inventory, settings data and level access. The client constructor
 * reads the block position from the opening buffer and builds a 54-slot handler and a 7-value data
 * array for sync to fill. Each grid slot looks up its handler index from the page data slot on
 * every access, so a page flip in clickMenuButton changes what all 54 slots show without
 * rebuilding them. Other buttons reach the block entity only when the player may configure it.
 */
package com.prisato.menu;

import com.prisato.ModRegistry;
import com.prisato.block.CommandTableBlockEntity;

import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The Command Table's GUI: a paged 6×9 item grid (see {@link #page()}) above
 * the player inventory. Table settings are synced through a
 * {@link ContainerData}, the current page through a separate data slot.
 */
public class CommandTableMenu extends AbstractContainerMenu {

    /**
     * Button ids sent through clickMenuButton: 100 and 101 are handled here as page flips, and
     * every other id goes to the table's handleButton after the permission check.
     */
    public static final int BTN_RESPAWN = 0;
    public static final int BTN_DELAY_DOWN = 1;
    public static final int BTN_DELAY_UP = 2;
    public static final int BTN_MAX_DOWN = 3;
    public static final int BTN_MAX_UP = 4;
    public static final int BTN_MAX_DOWN_10 = 5;
    public static final int BTN_MAX_UP_10 = 6;
    public static final int BTN_TIER = 7;
    public static final int BTN_SPAWN = 8;
    public static final int BTN_FREE = 9;
    public static final int BTN_PAUSE = 10;
    public static final int BTN_PACK = 11;
    public static final int BTN_STANCE = 12;
    public static final int BTN_PAGE_PREV = 100;
    public static final int BTN_PAGE_NEXT = 101;

    /** Item slots shown per page (6×9). */
    private static final int TABLE_SLOTS = 54;
    /**
     * Exclusive end of the player slots: 54 grid slots plus 27 inventory and 9 hotbar slots gives
     * 90, the upper bound quickMoveStack uses.
     */
    private static final int PLAYER_END = TABLE_SLOTS + 36;

    /**
     * Used by stillValid to check that the block is still a command table and the player is close
     * enough; the client gets ContainerLevelAccess.NULL.
     */
    private final ContainerLevelAccess access;
    private final BlockPos pos;
    private final CommandTableBlockEntity table; // null on the client
    /**
     * Seven synced values, read by index through the accessors below.
     */
    private final ContainerData data;
    /** Currently shown page of the item grid. */
    private final DataSlot page = DataSlot.standalone();

    /** Client constructor (from the network). */
    public CommandTableMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The position comes from the buffer written when the menu is opened; the 54-slot handler
        // only mirrors one page of grid contents.
        this(id, inv, buf.readBlockPos(), new ItemStackHandler(TABLE_SLOTS),
                new SimpleContainerData(7), ContainerLevelAccess.NULL, null);
    }

    /** Server constructor (wired up directly by the block). */
    public CommandTableMenu(int id, Inventory inv, CommandTableBlockEntity be) {
        this(id, inv, be.getBlockPos(), be.getInventory(), be.getData(),
                ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()), be);
    }

    private CommandTableMenu(int id, Inventory inv, BlockPos pos, IItemHandler handler, ContainerData data,
                             ContainerLevelAccess access, CommandTableBlockEntity table) {
        super(ModRegistry.COMMAND_TABLE_MENU.get(), id);
        this.pos = pos;
        this.data = data;
        this.access = access;
        this.table = table;

        // Each slot maps to its index on the current page (always page 0 on the client).
        IntSupplier currentPage = table == null ? () -> 0 : page::get;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                // Row-major index and pixel position: for example row 2, column 3 gives index 21
                // at x = 8 + 3*18 = 62, y = 18 + 2*18 = 54.
                int local = col + row * 9;
                this.addSlot(new PagedSlot(handler, local, 8 + col * 18, 18 + row * 18, currentPage));
            }
        }
        // Standard player inventory + hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the main inventory, offset by 9 because 0 to 8 are
                // the hotbar added below at y 197.
                this.addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 139 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inv, col, 8 + col * 18, 197));
        }

        // The page slot is registered after the seven ContainerData values, so it is data index 7
        // on both sides; client and server must add them in the same order for sync to match.
        this.addDataSlots(data);
        this.addDataSlot(page);
    }

    /** A slot showing one local index of the current page, backed by the item handler. */
    private static final class PagedSlot extends Slot {
        /**
         * Empty placeholder container for the Slot constructor; every item read and write below
         * goes to the handler instead.
         */
        private static final Container NONE = new SimpleContainer(0);
        private final IItemHandler handler;
        private final int local;
        private final IntSupplier page;

        PagedSlot(IItemHandler handler, int local, int x, int y, IntSupplier page) {
            super(NONE, local, x, y);
            this.handler = handler;
            this.local = local;
            this.page = page;
        }

        /**
         * Handler index is page * 54 + local, clamped to the last handler slot: page 2, local 5
         * gives 113, and on a 100-slot handler that becomes 99.
         */
        private int real() {
            return Math.min(handler.getSlots() - 1, page.getAsInt() * TABLE_SLOTS + local);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return handler.isItemValid(real(), stack);
        }

        @Override
        public ItemStack getItem() {
            return handler.getStackInSlot(real());
        }

        /**
         * Requires the handler to implement IItemHandlerModifiable, as the client's
         * ItemStackHandler does; otherwise the cast throws ClassCastException.
         */
        @Override
        public void set(ItemStack stack) {
            ((IItemHandlerModifiable) handler).setStackInSlot(real(), stack);
        }

        @Override
        public void setChanged() {
            // Intentionally a no-op.
        }

        @Override
        public int getMaxStackSize() {
            return handler.getSlotLimit(real());
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Lower of the handler's slot limit and the item's own limit: a limit of 64 with ender
            // pearls (16) gives 16.
            return Math.min(getMaxStackSize(), stack.getMaxStackSize());
        }

        /**
         * Extracts for real (simulate = false) and returns what was taken, at most amount.
         */
        @Override
        public ItemStack remove(int amount) {
            return handler.extractItem(real(), amount, false);
        }
    }

    public BlockPos getPos() { return pos; }

    // ---- Client-side accessors ----

    public int page() { return page.get(); }

    /**
     * Index layout 0 to 6 must match the server's ContainerData; respawn is read as a flag, with
     * any non-zero value meaning enabled.
     */
    public boolean respawnEnabled() { return data.get(0) != 0; }
    public int respawnDelay() { return data.get(1); }
    public int maxWorkers() { return data.get(2); }
    public int toolTierOrdinal() { return data.get(3); }
    public int aliveWorkers() { return data.get(4); }
    public int stanceOrdinal() { return data.get(5); }
    public int itemsHeld() { return data.get(6); }

    /** Menu buttons: page flips, or settings changes for players allowed to configure the table. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Client copies have no table, so button handling only runs on the server.
        if (table == null) return false;
        // Paging is allowed for any player and is checked before the owner check.
        if (id == BTN_PAGE_PREV || id == BTN_PAGE_NEXT) {
            int pages = CommandTableBlockEntity.PAGES;
            // Adding pages - 1 modulo pages steps back one page without going negative: with 4
            // pages, previous from 0 gives (0 + 3) % 4 = 3, and next from 3 gives (3 + 1) % 4 = 0.
            page.set((page.get() + (id == BTN_PAGE_NEXT ? 1 : pages - 1)) % pages);
            return true;
        }
        if (!table.canConfigure(player)) {
            // The true argument shows the message above the hotbar rather than in chat.
            player.displayClientMessage(
                    Component.translatable("gui.prisato.not_owner"), true);
            return false;
        }
        // Players that are not ServerPlayer instances reach handleButton as null.
        return table.handleButton(id, player instanceof ServerPlayer sp ? sp : null);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack moved = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return moved;
        }
        ItemStack stack = slot.getItem();
        // The copy is what the caller receives; returning ItemStack.EMPTY on any failure tells the
        // shift-click caller to stop repeating.
        moved = stack.copy();
        if (index < TABLE_SLOTS) {
            // item grid -> player inventory
            if (!this.moveItemStackTo(stack, TABLE_SLOTS, PLAYER_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 0, TABLE_SLOTS, false)) {
            // player inventory -> item grid
            return ItemStack.EMPTY;
        }
        // moveItemStackTo shrinks stack in place; an emptied source slot is cleared, and otherwise
        // setChanged runs, which for a grid slot does nothing.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        // With the NULL access on the client this check passes, and the server checks the block
        // type and distance.
        return stillValid(access, player, ModRegistry.COMMAND_TABLE.get());
    }
}
