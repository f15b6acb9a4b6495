package com.prisato.block;

import com.prisato.Config;
import com.prisato.Factions;
import com.prisato.ModRegistry;
import com.prisato.RtsTickets;
import com.prisato.TableRegistry;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.MoveToOrder;
import com.prisato.menu.CommandTableMenu;
import com.prisato.task.AutoManager;
import com.prisato.task.AutoZone;
import com.prisato.task.StorageGrowth;
import com.prisato.task.TaskBoard;
import com.prisato.util.ToolTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

public class CommandTableBlockEntity extends BlockEntity implements MenuProvider {

    public static final int VISIBLE_SLOTS = 54;
    public static final int PAGES = 4;
    public static final int SLOTS = VISIBLE_SLOTS * PAGES;

    /** Workers that have not checked in for this long are forgotten. */
    private static final long WORKER_TIMEOUT_TICKS = 600L;

    private final ItemStackHandler inventory = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            // While busy is set the table is moving items itself and patches the cached totals
            // with adjust, so only changes made from outside, such as a player in the menu, force
            // a full recount.
            if (!busy) totalsDirty = true;   // changed from outside, recount later
            if (level != null) setChanged();
        }
    };

    // ---- configuration ----
    private UUID owner;
    private boolean respawnEnabled = true;
    private int respawnDelaySeconds = 30;
    private int maxWorkers = 10;
    private ToolTier toolTier = ToolTier.DIAMOND;
    private boolean freeMaterials = false;
    /** Work-pause switch. */
    private boolean workPaused = false;
    /** Workers bound to this table, by id, with the tick they last proved they exist. */
    private final Map<UUID, Long> workers = new HashMap<>();
    private long nextSpawnTime = 0;

    /** The task queue. */
    private final TaskBoard tasks = new TaskBoard();
    /** Automatic work zones. */
    private final List<AutoZone> zones = new ArrayList<>();
    private int nextZoneId = 1;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> respawnEnabled ? 1 : 0;
                case 1 -> respawnDelaySeconds;
                case 2 -> maxWorkers;
                case 3 -> toolTier.ordinal();
                case 4 -> workers.size();
                case 5 -> stance.ordinal();
                case 6 -> itemsHeld();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) { }

        @Override
        public int getCount() {
            return 7;
        }
    };

    /**
     * Every table currently loaded on the server side.
     *
     * Identity, not equality: two tables are never the same because two block positions
     * are.
     */
    private static final Set<CommandTableBlockEntity> LOADED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // Only server-side tables join LOADED, so the per-player zone and worker limits count
            // only tables that are currently loaded.
            LOADED.add(this);
            if (owner != null)
                TableRegistry.get(server.getServer())
                        .add(owner, server.dimension().location().toString(), worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        LOADED.remove(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        LOADED.remove(this);
        super.onChunkUnloaded();
    }

    /** Clears the set of loaded tables. */
    public static void forgetAll() {
        LOADED.clear();
    }

    /** Live tables of one player, in this world or any other. */
    public static List<CommandTableBlockEntity> tablesOf(UUID player) {
        List<CommandTableBlockEntity> out = new ArrayList<>();
        for (CommandTableBlockEntity t : LOADED)
            if (player.equals(t.owner) && !t.isRemoved()) out.add(t);
        return out;
    }

    /**
     * Why this table can't take another zone, if anything — the server-wide cap applies
     * across every loaded table this player owns. Null when it can.
     */
    public static String playerZoneProblem(CommandTableBlockEntity table) {
        int limit = Config.MAX_ZONES_PER_PLAYER.get();
        if (limit <= 0 || table.owner == null) return null;
        int have = 0;
        for (CommandTableBlockEntity t : tablesOf(table.owner))
            have += t.zones.size();
        // The cap is checked against the sum over all the owner's loaded tables, not just this
        // one; a limit of zero or less means no cap.
        return have >= limit ? "You already have as many automatic zones as the server allows (" + limit + ").": null;
    }

    /**
     * Turn one zone on or off. Turning it off also cancels its running task.
     */
    public boolean setZoneEnabled(int id, boolean on) {
        for (AutoZone zone : zones) {
            if (zone.id() != id) continue;
            if (zone.enabled() != on) {
                zone.setEnabled(on);
                // Disabling a zone cancels its running task so no worker keeps working an area
                // that is off.
                if (!on && zone.taskId() >= 0) tasks.cancel(zone.taskId());
                // Re-evaluate at once.
                zone.setNextRun(0);
                setChanged();
            }
            return true;
        }
        return false;
    }

    /** Give a zone a name. */
    public boolean renameZone(int id, String name) {
        for (AutoZone zone : zones) {
            if (zone.id() != id) continue;
            zone.setName(name);
            setChanged();
            return true;
        }
        return false;
    }

    public CommandTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.COMMAND_TABLE_BE.get(), pos, state);
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public ContainerData getData() {
        return data;
    }

    public List<AutoZone> zones() {
        return zones;
    }

    /** Registers a zone; the caller enforces the limit. */
    public AutoZone addZone(AutoZone.Kind kind, BlockPos a, BlockPos b) {
        AutoZone zone = new AutoZone(nextZoneId++, kind, a, b);
        zones.add(zone);
        setChanged();
        return zone;
    }

    /** Removes a zone by its id, not its list index. */
    public boolean removeZone(int id) {
        for (AutoZone zone : zones) {
            if (zone.id() != id) continue;
            if (zone.taskId() >= 0) tasks.cancel(zone.taskId());
            zones.remove(zone);
            setChanged();
            return true;
        }
        return false;
    }

    public boolean toggleZone(int id) {
        for (AutoZone zone : zones) {
            if (zone.id() != id) continue;
            zone.setEnabled(!zone.enabled());
            if (!zone.enabled() && zone.taskId() >= 0) tasks.cancel(zone.taskId());
            zone.setNextRun(0);
            setChanged();
            return true;
        }
        return false;
    }

    public TaskBoard tasks() {
        return tasks;
    }

    public boolean workPaused() {
        return workPaused;
    }

    public boolean freeMaterials() {
        return freeMaterials;
    }

    /** Free materials checks nothing and takes nothing — the colony cheats for you. */
    public boolean hasMaterials(Item item, int amount) {
        return freeMaterials || count(item) >= amount;
    }

    public boolean useMaterials(Item item, int amount) {
        return freeMaterials || take(item, amount);
    }

    public boolean respawnEnabled() {
        return respawnEnabled;
    }

    public int respawnDelaySeconds() {
        return respawnDelaySeconds;
    }

    public int maxWorkers() {
        return maxWorkers;
    }

    public int workerCount() {
        return workers.size();
    }

    /**
     * The live entities behind the registered worker ids, for those that are loaded and alive.
     */
    public List<WorkerEntity> loadedWorkers(ServerLevel level) {
        List<WorkerEntity> out = new ArrayList<>();
        for (UUID id : workers.keySet())
            if (level.getEntity(id) instanceof WorkerEntity w && w.isAlive()) out.add(w);
        return out;
    }

    // ---- linked storage ----

    private final Set<BlockPos> storage = new LinkedHashSet<>();

    // Resolved handlers, cached for one game tick.
    private long handlersTick = Long.MIN_VALUE;
    private List<IItemHandler> cachedHandlers = List.of();

    // The whole colony's inventory, by type. It is recomputed lazily, and patched as this
    // table itself moves items around.
    private long totalsTick = Long.MIN_VALUE;
    private Map<Item, Integer> cachedTotals;
    private boolean totalsDirty = true;

    /**
     * We are moving items ourselves. While true, slot changes are ours to account for as
     * deltas instead of a reason to recount.
     */
    private boolean busy;

    /** Recipes that have just failed and should not be retried every tick. */
    private final Map<Item, Long> craftRetry = new HashMap<>();

    /** A chest being added, and the job id that goes with it. */
    private BlockPos pendingStorage;
    private int storageJob = -1;

    public BlockPos pendingStorage() {
        return pendingStorage;
    }

    public int storageJob() {
        return storageJob;
    }

    public void setPendingStorage(BlockPos pos, int job) {
        pendingStorage = pos;
        storageJob = job;
        setChanged();
    }

    /** How many slots the colony could fill — the table plus every linked chest. */
    public int emptySlots() {
        int empty = 0;
        for (IItemHandler h : allHandlers())
            for (int i = 0; i < h.getSlots(); i++)
                if (h.getStackInSlot(i).isEmpty()) empty++;
        return empty;
    }

    public boolean canAddStorage() {
        return storage.size() < Config.MAX_STORAGE_CHESTS.get();
    }

    public void registerStorage(BlockPos pos) {
        if (storage.add(pos.immutable())) {
            handlersTick = Long.MIN_VALUE;
            totalsDirty = true;
            setChanged();
        }
    }

    /**
     * Can this block be linked as storage? Decided by block, not by what is in it.
     *
     * Ender chests take the player's items; they are excluded explicitly.
     */
    public static boolean linkable(BlockState s) {
        if (s.getBlock() instanceof EnderChestBlock) return false;
        return s.getBlock() instanceof ChestBlock
                || s.getBlock() instanceof BarrelBlock
                || s.is(Tags.Blocks.CHESTS)
                || s.is(Tags.Blocks.BARRELS);
    }

    public List<BlockPos> storagePositions() {
        return new ArrayList<>(storage);
    }

    public boolean isStorage(BlockPos pos) {
        return storage.contains(pos);
    }

    public boolean unregisterStorage(BlockPos pos) {
        if (storage.remove(pos)) {
            handlersTick = Long.MIN_VALUE;
            totalsDirty = true;
            setChanged();
            return true;
        }
        return false;
    }

    /** Handlers of every loaded, still linkable chest; skips the rest. */
    private List<IItemHandler> storageHandlers() {
        if (!(level instanceof ServerLevel sl)) return List.of();

        long now = sl.getGameTime();
        // Handlers are resolved at most once per game tick; setting handlersTick to Long.MIN_VALUE
        // elsewhere forces a fresh lookup after the linked set changes.
        if (handlersTick == now) return cachedHandlers;

        List<IItemHandler> out = new ArrayList<>(storage.size());
        for (BlockPos pos : storage) {
            // Checking hasChunkAt first means an unloaded chest is skipped rather than loaded, and
            // it stays linked.
            if (!sl.hasChunkAt(pos)) continue;                  // leave unloaded chests alone
            BlockState state = sl.getBlockState(pos);
            if (!linkable(state)) continue;                     // broken, or became an ender chest
            // A double chest has two block entities and we must count it once.
            if (state.getBlock() instanceof ChestBlock
                    && state.hasProperty(ChestBlock.TYPE)
                    && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                BlockPos partner = pos.relative(ChestBlock.getConnectedDirection(state));
                // A double chest is linked at both halves but exposes the same combined handler at
                // each; when both halves are linked only the half with the larger packed position
                // is kept, so the pair counts once. If the partner is not linked, this half is
                // kept on its own.
                if (storage.contains(partner) && partner.asLong() < pos.asLong()) continue;
            }
            IItemHandler h = sl.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            if (h != null) out.add(h);
        }
        cachedHandlers = out;
        handlersTick = now;
        return out;
    }

    /** Forget linked positions whose block no longer exists as far as we can see. */
    private void pruneStorage(ServerLevel sl) {
        // Only positions in loaded chunks are judged; an unloaded chest can't be inspected and
        // stays linked until its chunk is loaded again.
        boolean removed = storage.removeIf(pos -> sl.hasChunkAt(pos)
                && (!linkable(sl.getBlockState(pos))
                || sl.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null));
        if (removed) {
            handlersTick = Long.MIN_VALUE;
            totalsDirty = true;
            setChanged();
        }
    }

    private List<IItemHandler> allHandlers() {
        List<IItemHandler> all = new ArrayList<>(storageHandlers());
        // The table's own inventory is always first, so inserts, takes and armour searches use it
        // before any linked chest.
        all.add(0, inventory);
        return all;
    }

    /** The cached totals, recomputed when marked dirty or once a new game tick starts. */
    private Map<Item, Integer> currentTotals() {
        long now = level == null ? 0 : level.getGameTime();
        // The totals are rebuilt at most once per game tick unless marked dirty; chests can change
        // from outside without notifying this table, so the per-tick rebuild bounds how stale the
        // count can get.
        if (cachedTotals == null || totalsDirty || totalsTick != now) {
            Map<Item, Integer> sums = new LinkedHashMap<>();
            for (IItemHandler h : allHandlers())
                for (int i = 0; i < h.getSlots(); i++) {
                    ItemStack stack = h.getStackInSlot(i);
                    if (!stack.isEmpty()) sums.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            cachedTotals = sums;
            totalsTick = now;
            totalsDirty = false;
        }
        return cachedTotals;
    }

    /** Reflect a change we just made ourselves, so the cache never has to be recounted. */
    private void adjust(Item item, int delta) {
        // A missing or dirty cache will be rebuilt from the handlers anyway, so patching it would
        // be wasted; an entry that reaches zero or below is removed so the map holds only items
        // actually present.
        if (delta == 0 || cachedTotals == null || totalsDirty) return;
        int now = cachedTotals.getOrDefault(item, 0) + delta;
        if (now > 0) cachedTotals.put(item, now);
        else cachedTotals.remove(item);
    }

    /**
     * Store a stack, returning whatever did not fit (usually empty).
     */
    public ItemStack insert(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        int before = stack.getCount();
        Item item = stack.getItem();
        busy = true;
        try {
            ItemStack rest = ItemHandlerHelper.insertItemStacked(inventory, stack, false);
            if (!rest.isEmpty() && !storage.isEmpty()) {
                for (IItemHandler h : storageHandlers()) {
                    rest = ItemHandlerHelper.insertItemStacked(h, rest, false);
                    if (rest.isEmpty()) break;
                }
            }
            adjust(item, before - rest.getCount());
            return rest;
        } finally {
            busy = false;
        }
    }

    /** How many of an item the colony holds, in the table and its linked storage. */
    public int count(Item item) {
        return currentTotals().getOrDefault(item, 0);
    }

    public Map<Item, Integer> totals() {
        return java.util.Collections.unmodifiableMap(currentTotals());
    }

    /**
     * Take exactly {@code amount} of an item, or do nothing (returns false) if the
     * colony does not hold that many. Stacks without extra components are taken first.
     */
    private record Pick(IItemHandler handler, int slot, int amount) {
    }

    public boolean take(Item item, int amount) {
        if (amount <= 0) return true;
        if (count(item) < amount) return false;

        // Plan first, move second: a failed take must not have taken anything.
        List<IItemHandler> all = allHandlers();
        List<Pick> picks = new ArrayList<>();
        int left = amount;
        // Pass 0 takes only stacks with no component patch and pass 1 takes the rest, so plain
        // stacks are used up before named, enchanted or otherwise changed ones.
        for (int pass = 0; pass < 2 && left > 0; pass++)
            for (IItemHandler h : all)
                for (int i = 0; i < h.getSlots() && left > 0; i++) {
                    ItemStack stack = h.getStackInSlot(i);
                    if (!stack.is(item) || (pass == 0) != stack.getComponentsPatch().isEmpty()) continue;
                    ItemStack sim = h.extractItem(i, Math.min(left, stack.getCount()), true);
                    if (!sim.isEmpty()) {
                        picks.add(new Pick(h, i, sim.getCount()));
                        left -= sim.getCount();
                    }
                }
        // The totals said there was enough but the simulated extracts fell short; marking the
        // totals dirty forces a full recount on the next query instead of trusting the cache
        // again.
        if (left > 0) {
            totalsDirty = true;   // the count disagreed with reality (eg. a custom handler)
            return false;
        }
        busy = true;
        try {
            for (Pick p : picks) p.handler().extractItem(p.slot(), p.amount(), false);
        } finally {
            busy = false;
        }
        // The cached totals are patched by the exact amount rather than recounted; this is correct
        // only because every pick was simulated first and the whole amount is known to have moved.
        adjust(item, -amount);
        return true;
    }

    // ---- equipment from the colony stores ----

    /** Defence a piece of armour offers; anything that is not armour scores -1. */
    public static double armourScore(ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem armor)
            return armor.getDefense() + armor.getToughness() * 0.5 + (stack.isEnchanted() ? 0.5 : 0);
        return -1;
    }

    /**
     * Take armour for this slot out of the colony if the colony has something that
     * scores better than {@code worn}; otherwise returns an empty stack.
     */
    public ItemStack takeArmour(EquipmentSlot slot, ItemStack worn) {
        // An empty slot scores -0.5, so any real armour, scoring zero or more, beats it, while a
        // non-armour item in the slot scores -1.
        double wornScore = worn.isEmpty() ? -0.5 : armourScore(worn);
        // Nothing better for this slot in the totals → skip scanning every slot.
        boolean any = false;
        // A cheap check over the cached totals, using an undamaged, unenchanted stack as the
        // score; if nothing of this slot type scores higher, the full slot scan is skipped.
        for (Item item : currentTotals().keySet())
            if (item instanceof ArmorItem armor && armor.getEquipmentSlot() == slot
                    && armourScore(new ItemStack(item)) > wornScore) {
                any = true;
                break;
            }
        if (!any) return ItemStack.EMPTY;
        IItemHandler bestHandler = null;
        int bestSlot = -1;
        double best = wornScore;
        for (IItemHandler h : allHandlers()) {
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack stack = h.getStackInSlot(i);
                if (!(stack.getItem() instanceof ArmorItem armor) || armor.getEquipmentSlot() != slot) continue;
                // Pieces with 20 or fewer durability points left are never picked, even if they
                // score best.
                if (stack.getMaxDamage() - stack.getDamageValue() <= 20) continue; // too worn to fight in
                double score = armourScore(stack);
                if (score > best) {
                    best = score;
                    bestHandler = h;
                    bestSlot = i;
                }
            }
        }
        if (bestHandler == null) return ItemStack.EMPTY;
        busy = true;
        try {
            ItemStack taken = bestHandler.extractItem(bestSlot, 1, false);
            if (!taken.isEmpty()) adjust(taken.getItem(), -1);
            return taken;
        } finally {
            busy = false;
        }
    }

    /** True if this item failed to craft recently and should not be retried yet. */
    public boolean craftCooling(Item item, long now) {
        Long until = craftRetry.get(item);
        return until != null && now < until;
    }

    public void coolCraft(Item item, long until) {
        // Once more than 64 items are cooling down the whole map is cleared, so every cooldown
        // ends early instead of the map growing without bound.
        if (craftRetry.size() > 64) craftRetry.clear();
        craftRetry.put(item, until);
    }

    public enum Stance {AGGRESSIVE, DEFENSIVE, HOLD_FIRE}

    private Stance stance = Stance.DEFENSIVE;
    /** Rally point new workers are sent to. */
    private BlockPos rally;

    public BlockPos rally() {
        return rally;
    }

    public void setRally(BlockPos pos) {
        // The position is stored as an immutable copy because a mutable position passed in could
        // change afterwards.
        rally = pos == null ? null : pos.immutable();
        setChanged();
    }

    public Stance stance() {
        return stance;
    }

    public void cycleStance() {
        stance = switch (stance) {
            case AGGRESSIVE -> Stance.DEFENSIVE;
            case DEFENSIVE -> Stance.HOLD_FIRE;
            case HOLD_FIRE -> Stance.AGGRESSIVE;
        };
        setChanged();
    }

    public ToolTier getToolTier() {
        return toolTier;
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        this.maxWorkers = Math.min(Config.DEFAULT_MAX_WORKERS.get(), Config.MAX_WORKERS_CAP.get());
        capToPlayerLimit();
        setChanged();
    }

    /**
     * May this player configure the table? Unowned tables, the owner and operators
     * always may; otherwise only an ally of the owner.
     */
    public boolean canConfigure(Player player) {
        if (owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2)) return true;
        return player.getServer() != null
                && Factions.get(player.getServer()).allied(owner, player.getUUID());
    }

    /** Keep a player's total command within Config.MAX_WORKERS_PER_PLAYER across all their tables. */
    private void capToPlayerLimit() {
        int perPlayer = Config.MAX_WORKERS_PER_PLAYER.get();
        if (perPlayer <= 0 || owner == null) return;
        int others = 0;
        for (CommandTableBlockEntity t : tablesOf(owner))
            if (t != this) others += t.maxWorkers;
        // The cap is reduced to what the per-player limit leaves after the caps of the owner's
        // other loaded tables, never below zero; for example a limit of 20 with others at 15
        // leaves at most 5. Tables in unloaded chunks are not counted.
        maxWorkers = Math.min(maxWorkers, Math.max(0, perPlayer - others));
    }

    // ---- incoming actions ----

    /**
     * Apply a GUI button action. Runs on the server.
     */
    public boolean handleButton(int id) {
        return handleButton(id, null);
    }

    /**
     * Apply a GUI button action; {@code who}, if given, is told the result of packing up.
     */
    public boolean handleButton(int id, ServerPlayer who) {
        int sizeBefore = maxWorkers;
        switch (id) {
            case CommandTableMenu.BTN_RESPAWN -> respawnEnabled = !respawnEnabled;
            case CommandTableMenu.BTN_DELAY_DOWN -> respawnDelaySeconds =
                    Math.max(Config.MIN_RESPAWN_SECONDS.get(), respawnDelaySeconds - 5);
            case CommandTableMenu.BTN_DELAY_UP -> respawnDelaySeconds = Math.min(3600, respawnDelaySeconds + 5);
            case CommandTableMenu.BTN_MAX_DOWN -> maxWorkers = Math.max(0, maxWorkers - 1);
            case CommandTableMenu.BTN_MAX_UP -> maxWorkers = Math.min(Config.MAX_WORKERS_CAP.get(), maxWorkers + 1);
            case CommandTableMenu.BTN_MAX_DOWN_10 -> maxWorkers = Math.max(0, maxWorkers - 10);
            case CommandTableMenu.BTN_MAX_UP_10 -> maxWorkers = Math.min(Config.MAX_WORKERS_CAP.get(), maxWorkers + 10);
            case CommandTableMenu.BTN_TIER -> toolTier = toolTier.next();
            case CommandTableMenu.BTN_SPAWN -> {
                if (level instanceof ServerLevel sl && workers.size() < maxWorkers) spawnWorker(sl);
            }
            // Turning free materials on only works when the server config allows it; when it is
            // disallowed this always turns it off.
            case CommandTableMenu.BTN_FREE -> freeMaterials = Config.ALLOW_FREE_MATERIALS.get() && !freeMaterials;
            case CommandTableMenu.BTN_PAUSE -> workPaused = !workPaused;
            case CommandTableMenu.BTN_PACK -> {
                if (level instanceof ServerLevel) {
                    int moved = emptyIntoStorage();
                    if (who != null)
                        who.displayClientMessage(moved == 0 && storage.isEmpty()
                                        ? Component.translatable("message.prisato.packed_none")
                                        : Component.translatable(
                                        "message.prisato.packed", moved, itemsHeld()),
                                true);
                }
            }
            case CommandTableMenu.BTN_STANCE -> cycleStance();
            default -> {
                return false;
            }
        }
        // Every button runs through the per-player cap, so raising the count can still end below
        // the requested number.
        capToPlayerLimit();
        if (level instanceof ServerLevel sl && maxWorkers != sizeBefore)
            applyNewSize(sl, sizeBefore);
        setChanged();
        return true;
    }

    /**
     * The cap was changed; make the colony match it. A smaller number sends the extra
     * workers home. A larger number spawns reinforcements.
     */
    private void applyNewSize(ServerLevel sl, int sizeBefore) {
        if (workers.size() > maxWorkers) {
            int extra = workers.size() - maxWorkers;
            // Idle workers are dismissed first.
            List<WorkerEntity> loaded = loadedWorkers(sl);
            // The sort is stable, so idle workers come first and the others keep their map order.
            loaded.sort(Comparator.comparingInt(w -> w.isIdle() ? 0 : 1));
            int removed = 0;
            for (WorkerEntity w : loaded) {
                if (removed >= extra) break;
                workers.remove(w.getUUID());
                w.dismiss();
                removed++;
            }
            // The rest are not loaded; they cannot be reached, only forgotten.
            Iterator<UUID> unloaded = workers.keySet().iterator();
            while (removed < extra && unloaded.hasNext()) {
                unloaded.next();
                unloaded.remove();
                removed++;
            }
        } else if (maxWorkers > sizeBefore) {
            // The loop spawns at most the increase in the cap and stops at the first failed spawn
            // instead of retrying.
            for (int i = 0; i < maxWorkers - sizeBefore && workers.size() < maxWorkers; i++)
                if (!spawnWorker(sl)) break;
        }
    }

    /** Let go of specific workers. */
    public int dismissWorkers(List<WorkerEntity> selected) {
        int n = 0;
        for (WorkerEntity w : selected)
            if (workers.remove(w.getUUID()) != null) {
                w.dismiss();
                n++;
            }
        // The cap does not silently refill itself with replacements.
        if (n > 0) {
            // Lowering the cap by the number dismissed stops the respawn logic from immediately
            // recruiting replacements.
            maxWorkers = Math.max(0, maxWorkers - n);
            setChanged();
        }
        return n;
    }

    // ---- ticking ----

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  CommandTableBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        // Offset the tables so not every one works on the same game tick.
        long phase = Math.floorMod(pos.getX() * 31 + pos.getZ() * 17, 20);
        long t = now + phase;

        if (t % 5 == 0) be.tasks.tick(sl, be, now);
        if (t % 20 == 0) be.tickWorkers(sl, now);
        // The offsets 7, 11 and 3 spread the automatic zones, storage growth and chunk ticket work
        // onto different ticks from the task and worker passes.
        if ((t + 7) % 20 == 0) AutoManager.tick(sl, be, now);
        if ((t + 11) % 100 == 0) StorageGrowth.tick(sl, be, now);

        // Keep the area around the table loaded while there is work to do.
        if ((t + 3) % 20 == 0 && Config.KEEP_COLONY_LOADED.get() && !be.workPaused()
                && (!be.tasks.tasks().isEmpty()
                || be.zones.stream().anyMatch(AutoZone::enabled))) {
            ChunkPos here = new ChunkPos(pos);
            // The ticket is only renewed while work is pending and unpaused; if it is not renewed
            // the chunks can unload again.
            sl.getChunkSource().addRegionTicket(RtsTickets.WORK, here, 2, here);
        }
    }

    private void tickWorkers(ServerLevel level, long now) {
        boolean changed = false;

        pruneStorage(level);

        // Forget workers that stopped checking in.
        Iterator<Map.Entry<UUID, Long>> it = workers.entrySet().iterator();
        while (it.hasNext()) {
            // A worker that has not checked in for more than 600 ticks, which is 30 seconds at 20
            // ticks per second, is dropped and counts as a death for the respawn delay.
            if (now - it.next().getValue() > WORKER_TIMEOUT_TICKS) {
                it.remove();
                // Max keeps the later of the existing delay and this one, so several losses never
                // pull the next spawn earlier.
                nextSpawnTime = Math.max(nextSpawnTime, now + respawnDelaySeconds * 20L);
                changed = true;
            }
        }

        // Recruit replacements.
        if (respawnEnabled && workers.size() < maxWorkers && now >= nextSpawnTime) {
            if (spawnWorker(level)) {
                nextSpawnTime = now + respawnDelaySeconds * 20L;
                changed = true;
            }
        }

        if (changed) setChanged();
    }

    /**
     * Refreshes a worker's last-seen time, registering it if it is unknown and there is room.
     */
    public boolean checkIn(UUID id, long now) {
        if (workers.containsKey(id)) {
            workers.put(id, now);
            return true;
        }
        // An unknown worker is only adopted while the table is under its cap; a false return tells
        // the caller the worker was not registered.
        if (workers.size() >= maxWorkers) return false;
        workers.put(id, now);
        setChanged();
        return true;
    }

    /**
     * Forgets a worker that is gone and delays the next respawn, instead of waiting for
     * the timeout in {@link #tickWorkers}.
     */
    public void onWorkerGone(UUID id, long now) {
        if (workers.remove(id) != null) {
            nextSpawnTime = Math.max(nextSpawnTime, now + respawnDelaySeconds * 20L);
            setChanged();
        }
    }

    /**
     * Discard every loaded worker this table refers to and forget them all.
     */
    public void discardWorkers(ServerLevel level) {
        for (UUID id : new ArrayList<>(workers.keySet())) {
            Entity entity = level.getEntity(id);
            // A worker is dismissed, so its worn armour goes back into the table first.
            if (entity instanceof WorkerEntity worker) worker.dismiss();
            else if (entity != null) entity.discard();
        }
        workers.clear();
    }

    private boolean spawnWorker(ServerLevel level) {
        WorkerEntity worker = ModRegistry.WORKER.get().create(level);
        if (worker == null) return false;

        RandomSource random = level.random;
        // Prefer a spot with no other worker; stacking them is better than no reinforcements.
        for (int pass = 0; pass < 2; pass++) {
            for (int attempt = 0; attempt < 30; attempt++) {
                int dx = random.nextInt(7) - 3;
                int dz = random.nextInt(7) - 3;
                if (dx == 0 && dz == 0) continue;

                // Heights are tried from two above to three below, taking the first with a sturdy
                // top face beneath and room for the worker.
                for (int dy = 2; dy >= -3; dy--) {
                    BlockPos feet = worldPosition.offset(dx, dy, dz);
                    BlockPos below = feet.below();
                    if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) continue;

                    worker.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5,
                            random.nextFloat() * 360f, 0f);
                    if (level.noCollision(worker)
                            && (pass != 0
                            || level.getEntitiesOfClass(WorkerEntity.class, worker.getBoundingBox()).isEmpty())) {
                        worker.bindToTable(worldPosition, owner, toolTier);
                        level.addFreshEntity(worker);
                        // The new worker heads for the rally point.
                        if (rally != null && level.hasChunkAt(rally))
                            worker.setOrder(new MoveToOrder(Vec3.atBottomCenterOf(rally), 1.5D));
                        // The new worker counts as checked in at spawn time, so the timeout starts
                        // from now.
                        workers.put(worker.getUUID(), level.getGameTime());
                        setChanged();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- contents ----

    /**
     * Move as much of the table's own inventory as fits into linked storage.
     *
     * @return how many items were moved.
     */
    public int emptyIntoStorage() {
        List<IItemHandler> chests = storageHandlers();
        if (chests.isEmpty()) return 0;   // nowhere to put anything, so keep it

        int moved = 0;
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            // A copy is inserted so the handler's live stack is not changed while it is still in
            // the slot; the slot is then set to whatever did not fit.
            ItemStack left = stack.copy();
            for (IItemHandler chest : chests) {
                left = ItemHandlerHelper.insertItemStacked(chest, left, false);
                if (left.isEmpty()) break;
            }
            moved += stack.getCount() - left.getCount();
            inventory.setStackInSlot(i, left);
        }
        if (moved > 0) {
            setChanged();
            // These moves go through setStackInSlot without busy set, so the totals were already
            // marked dirty; this keeps them dirty either way.
            totalsDirty = true;
        }
        return moved;
    }

    public int itemsHeld() {
        int n = 0;
        for (int i = 0; i < inventory.getSlots(); i++) n += inventory.getStackInSlot(i).getCount();
        return n;
    }

    /**
     * Called when the block is broken.
     */
    public void dropContents(Level level, BlockPos pos) {
        // Optionally move what fits into linked storage first; the rest is dropped.
        if (level instanceof ServerLevel && Config.PACK_TABLE_ON_BREAK.get()) {
            // Anything moved to storage is gone from the inventory, so the drop loop below only
            // drops what did not fit.
            emptyIntoStorage();
        }
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Inventory", inventory.serializeNBT(registries));
        tag.putBoolean("RespawnEnabled", respawnEnabled);
        tag.putInt("RespawnDelay", respawnDelaySeconds);
        tag.putInt("MaxWorkers", maxWorkers);
        tag.putString("ToolTier", toolTier.name());
        tag.putBoolean("FreeMaterials", freeMaterials);
        tag.putString("Stance", stance.name());
        if (rally != null) tag.putLong("Rally", rally.asLong());
        tag.putBoolean("Paused", workPaused);
        long[] packedStorage = new long[storage.size()];
        int si = 0;
        for (BlockPos sp : storage) packedStorage[si++] = sp.asLong();
        tag.putLongArray("Storage", packedStorage);
        if (pendingStorage != null) tag.putLong("NewChest", pendingStorage.asLong());
        ListTag zoneList = new ListTag();
        for (AutoZone zone : zones) zoneList.add(zone.save());
        tag.put("Zones", zoneList);
        tag.putInt("NextZoneId", nextZoneId);
        tag.putLong("NextSpawn", nextSpawnTime);
        if (owner != null) tag.putUUID("Owner", owner);

        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> e : workers.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", e.getKey());
            t.putLong("Seen", e.getValue());
            list.add(t);
        }
        tag.put("Workers", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Deserialise into a standalone handler first: ItemStackHandler sizes itself to the
        // data, so a table saved with a different capacity would otherwise resize this one.
        // Copying only the slots that fit keeps the items and never shrinks ours.
        ItemStackHandler saved = new ItemStackHandler();
        saved.deserializeNBT(registries, tag.getCompound("Inventory"));
        // Slots beyond SLOTS in the saved data are dropped; slots the save lacks keep whatever
        // this inventory already held.
        for (int i = 0; i < Math.min(saved.getSlots(), SLOTS); i++)
            inventory.setStackInSlot(i, saved.getStackInSlot(i));

        zones.clear();
        ListTag zoneList = tag.getList("Zones", Tag.TAG_COMPOUND);
        for (int i = 0; i < zoneList.size(); i++) zones.add(AutoZone.load(zoneList.getCompound(i)));
        nextZoneId = Math.max(1, tag.getInt("NextZoneId"));

        storage.clear();
        // Positions are loaded as saved, with no check that a chest is still there; pruneStorage
        // drops stale ones on a later worker tick.
        for (long packed : tag.getLongArray("Storage")) storage.add(BlockPos.of(packed));
        pendingStorage = tag.contains("NewChest") ? BlockPos.of(tag.getLong("NewChest")) : null;
        // The job id is not saved, so after a load a pending chest has no job attached to it.
        storageJob = -1; // the job id is not saved
        if (tag.contains("RespawnEnabled")) respawnEnabled = tag.getBoolean("RespawnEnabled");
        if (tag.contains("RespawnDelay")) respawnDelaySeconds = tag.getInt("RespawnDelay");
        if (tag.contains("MaxWorkers")) maxWorkers = tag.getInt("MaxWorkers");
        if (tag.contains("ToolTier")) toolTier = ToolTier.byName(tag.getString("ToolTier"));
        // A table saved with free materials loses it when the server no longer allows it.
        freeMaterials = tag.getBoolean("FreeMaterials") && Config.ALLOW_FREE_MATERIALS.get();
        rally = tag.contains("Rally") ? BlockPos.of(tag.getLong("Rally")) : null;
        if (tag.contains("Stance"))
            try {
                stance = Stance.valueOf(tag.getString("Stance"));
            } catch (IllegalArgumentException ignored) {
                stance = Stance.DEFENSIVE;
            }
        workPaused = tag.getBoolean("Paused");
        nextSpawnTime = tag.getLong("NextSpawn");
        // Owner and maxWorkers are loaded directly and are not checked against the per-player
        // limit until the next button press or owner change.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;

        workers.clear();
        ListTag list = tag.getList("Workers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // Saved last-seen times are game ticks; a worker that does not check in again within
            // the timeout after loading is forgotten.
            workers.put(t.getUUID("Id"), t.getLong("Seen"));
        }
    }

    // ---- menu ----

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.prisato.command_table");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new CommandTableMenu(containerId, playerInventory, this);
    }
}
