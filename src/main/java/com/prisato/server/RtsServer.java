package com.prisato.server;

import com.prisato.Config;
import com.prisato.Factions;
import com.prisato.MobStances;
import com.prisato.PlayerCommands;
import com.prisato.SafeZones;
import com.prisato.TableRegistry;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.blueprint.Blueprint;
import com.prisato.blueprint.BlueprintLibrary;
import com.prisato.combat.CombatDirector;
import com.prisato.combat.Formation;
import com.prisato.combat.Hostiles;
import com.prisato.combat.Squad;
import com.prisato.craft.AutoCraft;
import com.prisato.craft.CraftingHelper;
import com.prisato.craft.PlaceableItems;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerCommands;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.AttackOrder;
import com.prisato.entity.order.MountOrder;
import com.prisato.entity.order.WorkPartOrder;
import com.prisato.menu.CommandTableMenu;
import com.prisato.network.AreaTaskPayload;
import com.prisato.network.AttackGroundPayload;
import com.prisato.network.AttackMovePayload;
import com.prisato.network.AttackOrderPayload;
import com.prisato.network.AutoZonePayload;
import com.prisato.network.BlueprintPlacePayload;
import com.prisato.network.CancelTaskPayload;
import com.prisato.network.ColonySyncPayload;
import com.prisato.network.CraftPayload;
import com.prisato.network.DismissWorkersPayload;
import com.prisato.network.DismountPayload;
import com.prisato.network.EnterRtsPayload;
import com.prisato.network.ExitRtsPayload;
import com.prisato.network.FactionInfoPayload;
import com.prisato.network.FactionRequestPayload;
import com.prisato.network.FormationOrderPayload;
import com.prisato.network.FormationsPayload;
import com.prisato.network.LinkStoragePayload;
import com.prisato.network.MarkMobsPayload;
import com.prisato.network.MaterialsPayload;
import com.prisato.network.MaterialsRequestPayload;
import com.prisato.network.MobStancesPayload;
import com.prisato.network.MountOrderPayload;
import com.prisato.network.MoveOrderPayload;
import com.prisato.network.OpenInventoryPayload;
import com.prisato.network.RallyPayload;
import com.prisato.network.RtsEndedPayload;
import com.prisato.network.SafeZonePayload;
import com.prisato.network.StopOrderPayload;
import com.prisato.network.TableButtonPayload;
import com.prisato.network.TaskInfo;
import com.prisato.network.TreeCutPayload;
import com.prisato.network.ZoneInfo;
import com.prisato.task.AreaTask;
import com.prisato.task.AutoManager;
import com.prisato.task.AutoZone;
import com.prisato.task.TreeScanner;
import com.prisato.util.Alerts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-side coordinator: sessions, command handling, state sync. */
@EventBusSubscriber(modid = "prisato")
public final class RtsServer {
    private static final double ENTER_RANGE_SQ = 7.5 * 7.5;
    /** Defensive cap on how many workers a single order payload may address. */
    private static final int MAX_WORKERS_PER_ORDER = 1024;
    /** Player UUID -> the command table they have open in RTS mode. */
    private static final java.util.Map<UUID, BlockPos> SESSIONS = new java.util.HashMap<>();

    private RtsServer() {
    }

    /** The player asked for their faction (over the mod network channel). */
    public static void onFactionRequest(FactionRequestPayload payload, IPayloadContext context) {
        // Payloads can arrive without a server player; such requests are ignored.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        Factions factions = Factions.get(player.server);
        long now = player.server.getTickCount();
        String faction = factions.of(player.getUUID());
        Factions.Rank mine = factions.rankOf(player.getUUID());
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<String> pending = new java.util.ArrayList<>();
        if (!faction.isEmpty()) {
            for (java.util.Map.Entry<UUID, Factions.Rank> entry
                    : factions.rankedMembersOf(faction).entrySet()) {
                names.add(playerName(player, entry.getKey()) + " - " + entry.getValue().pretty());
                // Member, pending and invite lists are capped (64, 64, 16) to bound the payload
                // size.
                if (names.size() >= 64) break;
            }
            // Players with a pending invitation to this faction.
            for (UUID invited : factions.pendingInvites(faction, now)) {
                pending.add(playerName(player, invited));
                if (pending.size() >= 64) break;
            }
        }
        java.util.List<String> invites = new java.util.ArrayList<>(
                factions.invitesFor(player.getUUID(), now));
        if (invites.size() > 16) {
            invites = new java.util.ArrayList<>(invites.subList(0, 16));
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new FactionInfoPayload(faction, names,
                        mine == null ? "" : mine.name(), invites, pending));
    }

    /** Best-effort display name for a player UUID (online first, then the cache). */
    private static String playerName(ServerPlayer asker, UUID id) {
        ServerPlayer online = asker.server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        String cached = asker.server.getProfileCache() == null ? null
                : asker.server.getProfileCache().get(id)
                .map(com.mojang.authlib.GameProfile::getName).orElse(null);
        // Falls back to the first 8 characters of the UUID when the player is neither online nor
        // in the profile cache.
        return cached != null ? cached : id.toString().substring(0, 8);
    }

    /** Start a session: validate the table and send the first state sync. */
    public static void onEnter(EnterRtsPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos pos = payload.table();
        ServerLevel level = player.serverLevel();
        // Entry is refused unless the player stands near the table, the chunk is loaded and the
        // player may configure it; the client is told the session ended so its UI does not stay in
        // RTS mode.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > ENTER_RANGE_SQ
                || !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof CommandTableBlockEntity table)
                || !table.canConfigure(player)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new RtsEndedPayload());
            return; // stale or invalid session request
        }
        SESSIONS.put(player.getUUID(), pos.immutable());
        // Clearing the hash makes the first periodic send after entry go out even if the state
        // matches an older session.
        LAST_SYNC_HASH.remove(player.getUUID());
        syncNow(player, table);
        sendMobStances(player);
    }

    /** Link the given chests to the colony's shared storage, or unlink them. */
    public static void onLinkStorage(LinkStoragePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        int changed = 0;
        int already = 0;
        int refused = 0;
        boolean full = false;
        // Each chest is checked on its own; refused ones are counted and the loop goes on, but
        // once storage is full it stops and the remaining chests are neither counted nor linked.
        for (BlockPos pos : payload.chests()) {
            if (!level.hasChunkAt(pos) || !inRange(player, table.getBlockPos(), pos)) {
                refused++;
                continue;
            }
            // Unlinking needs no ownership or capability checks, only range and a loaded chunk.
            if (!payload.link()) {
                if (table.unregisterStorage(pos)) changed++;
                continue;
            }
            if (table.isStorage(pos)) {
                already++;
                continue;
            }
            if (!table.canAddStorage()) {
                full = true;
                break;
            }
            BlockState state = level.getBlockState(pos);
            BlockEntity be = level.getBlockEntity(pos);
            // Only real, reachable storage the player may open, and not one another colony already uses.
            boolean ok = CommandTableBlockEntity.linkable(state)
                    && level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null
                    && level.mayInteract(player, pos)
                    && (!(be instanceof BaseContainerBlockEntity container) || container.canOpen(player))
                    && !storageOfOtherColony(player, table, pos);
            if (!ok) {
                refused++;
                continue;
            }
            table.registerStorage(pos);
            changed++;
        }
        String text;
        if (payload.link()) {
            text = changed == 0 && already == 0 && refused == 0 && !full ? "No chests or barrels there."
                    : changed + (changed == 1 ? " chest added" : " chests added") + " to the shared storage"
                    + (already > 0 ? ", " + already + " already in it" : "")
                    + (refused > 0 ? ", " + refused + " refused (locked, protected or not a storage chest)" : "")
                    + (full ? ". The colony's storage is full (" + Config.MAX_STORAGE_CHESTS.get() + " chests)" : "")
                    + ".";
        } else {
            text = changed == 0 ? "None of those were in the shared storage."
                    : changed + (changed == 1 ? " chest" : " chests")
                    + " taken out of the shared storage (their items stay in them).";
        }
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(text), true);
        syncNow(player, table);
    }

    /** Whether the chest is already storage of a nearby table owned by a non-ally. */
    private static boolean storageOfOtherColony(ServerPlayer player, CommandTableBlockEntity mine, BlockPos pos) {
        if (player.getServer() == null) {
            return false;
        }
        Factions factions = Factions.get(player.getServer());
        // Only tables within 256 blocks are searched, so a chest linked by a farther foreign table
        // is not detected.
        for (BlockPos other : TableRegistry.get(player.getServer()).near(player.serverLevel().dimension(), pos, 256)) {
            if (!other.equals(mine.getBlockPos()) && player.serverLevel().hasChunkAt(other)
                    && player.serverLevel().getBlockEntity(other) instanceof CommandTableBlockEntity t
                    && t.isStorage(pos)) {
                UUID owner = t.getOwner();
                // Ownerless tables and the player's own or allied tables never block a link.
                if (owner != null && !owner.equals(player.getUUID()) && !factions.allied(player.getUUID(), owner)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Send the player the server's table of marked mob stances. */
    private static void sendMobStances(ServerPlayer player) {
        java.util.Map<String, Integer> marks = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, MobStances.Stance> entry
                : MobStances.get(player.server).all().entrySet()) {
            // The stance table sent to a client is capped at 1024 entries.
            if (marks.size() >= 1024) break;
            marks.put(entry.getKey(), entry.getValue().ordinal());
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new MobStancesPayload(marks));
    }

    /** Re-send the stance table to every open session (after a change). */
    public static void broadcastMobStances(net.minecraft.server.MinecraftServer server) {
        for (UUID id : new java.util.ArrayList<>(SESSIONS.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) continue;
            sendMobStances(player);
        }
    }

    public static void onMarkMobs(MarkMobsPayload payload,
                                    IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        BlockPos tablePos = activeTable(player);
        if (tablePos == null) return;
        ServerLevel level = player.serverLevel();
        java.util.Map<String, String> kinds = new java.util.LinkedHashMap<>();
        // Players and workers can never be marked; duplicates of one entity type count once and at
        // most 32 types are marked per request.
        for (int id : payload.entities()) {
            if (!(level.getEntity(id) instanceof LivingEntity living) || !living.isAlive()
                    || living instanceof net.minecraft.world.entity.player.Player
                    || living instanceof WorkerEntity) continue;
            if (!inRange(player, tablePos, living.blockPosition())) continue;
            kinds.putIfAbsent(
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                            .getKey(living.getType()).toString(),
                    living.getType().getDescription().getString());
            if (kinds.size() >= 32) break;
        }
        if (kinds.isEmpty()) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("No creatures there to mark."), true);
            return;
        }
        MobStances stances = MobStances.get(player.server);
        int how = payload.how();
        for (String id : kinds.keySet()) {
            // Any code other than 0-2 clears the mark, so out-of-range values from the client act
            // as "clear".
            switch (how) {
                case MarkMobsPayload.HOSTILE -> stances.mark(id, MobStances.Stance.HOSTILE);
                case MarkMobsPayload.FRIENDLY -> stances.mark(id, MobStances.Stance.FRIENDLY);
                case MarkMobsPayload.NEUTRAL -> stances.mark(id, MobStances.Stance.NEUTRAL);
                default -> stances.clear(id);
            }
        }
        String names = String.join(", ", kinds.values());
        String what = switch (how) {
            case MarkMobsPayload.HOSTILE -> "Hostile (attacked on sight): ";
            case MarkMobsPayload.FRIENDLY -> "Friendly (never attacked): ";
            case MarkMobsPayload.NEUTRAL -> "Neutral (left alone unless they attack): ";
            default -> "Marks cleared: ";
        };
        player.displayClientMessage(net.minecraft.network.chat.Component
                .literal(what + names), true);
        broadcastMobStances(player.server);
    }

    public static void onExit(ExitRtsPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            SESSIONS.remove(player.getUUID());
            LAST_SYNC_HASH.remove(player.getUUID());
            LAST_SYNC_TIME.remove(player.getUUID());
        }
    }

    public static void onMove(MoveOrderPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos tablePos = activeTable(player);
        if (tablePos == null) {
            return;
        }
        BlockPos target = payload.target();
        ServerLevel level = player.serverLevel();
        if (!inRange(player, tablePos, target) || !level.hasChunkAt(target)) {
            return; // spoofed destination
        }
        List<WorkerEntity> workers = resolve(level, tablePos, payload.workers(), player);
        // An unqueued move may be carried out as a formation; queued moves
        // always go as plain ones.
        if (!payload.queue() && CombatDirector.moveAsFormation(level, workers, target)) {
            return;
        }
        WorkerCommands.move(level, workers, target, payload.queue());
    }

    public static void onStop(StopOrderPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos tablePos = activeTable(player);
        if (tablePos == null) {
            return;
        }
        WorkerCommands.stop(resolve(player.serverLevel(), tablePos, payload.workers(), player));
    }

    public static void onAttack(AttackOrderPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos tablePos = activeTable(player);
        if (tablePos == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Entity entity = level.getEntity(payload.target());
        // Target must be a live living entity in range and not the commanding player.
        if (!(entity instanceof LivingEntity target) || !target.isAlive()
                || target == player
                || !inRange(player, tablePos, target.blockPosition())) {
            return; // spoofed target / range (also covers attacking ourself)
        }
        if (target instanceof WorkerEntity other) {
            if (!Config.WORKERS_ATTACK_WORKERS.get()) {
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("This world does not let workers attack other workers."), true);
                return;
            }
            // A worker of this table, an ownerless one, or one owned by the player counts as own
            // and is not attacked.
            if (other.ownerId() == null || tablePos.equals(other.tablePos())
                    || other.isOwnedBy(player.getUUID())) {
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("Those are your own workers."), true);
                return;
            }
            if (Factions.get(level.getServer()).allied(player.getUUID(), other.ownerId())) {
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("Those workers belong to an ally in your faction."), true);
                return;
            }
        }
        if (target instanceof net.minecraft.world.entity.player.Player victim) {
            if (level.getServer() != null && !level.getServer().isPvpAllowed()) {
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("Player-versus-player is off in this world (pvp=false), so "
                                + "workers cannot attack players."), true);
                return;
            }
            if (!Config.WORKERS_ATTACK_PLAYERS.get()) {
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("This world does not let workers attack players "
                                + "(workersAttackPlayers in the server config)."), true);
                return;
            }
            if (Factions.get(level.getServer())
                    .allied(player.getUUID(), victim.getUUID())) {
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("That player is an ally in your faction."), true);
                return;
            }
            if (victim.isCreative() || victim.isSpectator()) {
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("That player cannot be hurt (creative or spectator)."), true);
                return;
            }
        }
        // Out-of-range styles are clamped to 0-3 before any policy check, so the gate below sees
        // only valid values.
        int style = net.minecraft.util.Mth.clamp(payload.style(), 0, 3);
        // The crystal style (2) is server-policy gated: a denied style
        // degrades so a hand-crafted payload can't force the behaviour
        // the operator switched off.
        if (style == AttackOrder.CRYSTAL && !Config.ALLOW_CRYSTAL_ATTACK.get()) {
            style = AttackOrder.SWORD;
        }
        // An unqueued order may be carried out as a formation charge.
        List<WorkerEntity> attackers = resolve(level, tablePos, payload.workers(), player);
        if (!payload.queue() && CombatDirector.attackAsFormation(level, attackers, target)) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("Charge " + target.getName().getString() + "!"), true);
            return;
        }
        // Style 3 splits the attackers into melee and ranged roles by their
        // distance to the target.
        Formation.Role[] roles = null;
        // Roles come from each attacker's squared distance to the target; ranged workers get style
        // 1, melee style 0.
        if (style == Formation.STYLE_MIXED) {
            double[] back = new double[attackers.size()];
            for (int i = 0; i < back.length; i++) {
                back[i] = attackers.get(i).distanceToSqr(target);
            }
            roles = Formation.split(attackers.size(), style, back);
        }
        for (int i = 0; i < attackers.size(); i++) {
            WorkerEntity worker = attackers.get(i);
            // Without a split every attacker gets the single chosen style.
            int how = roles == null ? style
                    : (roles[i] == Formation.Role.RANGED ? AttackOrder.BOW : AttackOrder.SWORD);
            AttackOrder order = new AttackOrder(target.getId(), how);
            if (payload.queue()) worker.queueOrder(order); else worker.setOrder(order);
        }
    }

    public static void onAutoZone(AutoZonePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        if (!Config.ALLOW_AUTOMATION.get()) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.prisato.automation_off"), true);
            return;
        }
        ServerLevel level = player.serverLevel();
        switch (payload.action()) {
            case 0 -> {
                AutoZone.Kind[] kinds = AutoZone.Kind.values();
                // The kind code carries a style too:
                // kind % 10 = AutoZone.Kind index, / 10 = style.
                int kindIndex = payload.kind() % 10;
                int mineStyle = payload.kind() / 10;
                if (payload.kind() < 0 || kindIndex >= kinds.length) return;
                BlockPos a = payload.a(), b = payload.b();
                // Both corners must be in range, loaded and inside the world,
                // so a spoofed packet cannot register a zone far outside the
                // colony or in unloaded terrain.
                if (!inRange(player, table.getBlockPos(), a)
                        || !inRange(player, table.getBlockPos(), b)
                        || !level.hasChunkAt(a) || !level.hasChunkAt(b)
                        || !level.isInWorldBounds(a) || !level.isInWorldBounds(b)) {
                    player.displayClientMessage(net.minecraft.network.chat.Component
                            .literal("That corner is too far from you or the table, or not loaded."), true);
                    return;
                }
                AutoZone.Kind kind = kinds[kindIndex];
                // Fishing is server-policy gated: a denied kind must not be
                // registerable by a hand-crafted payload any more than by the UI.
                if (kind == AutoZone.Kind.FISH
                        && !Config.FISHING_ENABLED.get()) {
                    player.displayClientMessage(net.minecraft.network.chat.Component
                            .translatable("message.prisato.fishing_off"), true);
                    return;
                }
                // Farm, guard and fish zones are sized by their ground
                // rectangle; every other kind by its whole volume.
                long cells = (long) (Math.abs(a.getX() - b.getX()) + 1)
                        * (Math.abs(a.getZ() - b.getZ()) + 1)
                        * (kind == AutoZone.Kind.FARM
                                        || kind == AutoZone.Kind.GUARD
                                        || kind == AutoZone.Kind.FISH
                                ? 1 : Math.abs(a.getY() - b.getY()) + 1);
                // Mine zones get four times the cell budget.
                if (tooBig(player, (int) Math.min(cells, Integer.MAX_VALUE),
                        Config.MAX_AUTO_ZONE_CELLS.get()
                                * (kind == AutoZone.Kind.MINE ? 4 : 1))) return;
                if (table.zones().size() >= Config.MAX_AUTO_ZONES.get()) {
                    player.displayClientMessage(net.minecraft.network.chat.Component
                            .translatable("message.prisato.zone_limit",
                                    Config.MAX_AUTO_ZONES.get()), true);
                    return;
                }
                String perPlayer = CommandTableBlockEntity.playerZoneProblem(table);
                if (perPlayer != null) {
                    player.displayClientMessage(net.minecraft.network.chat.Component.literal(perPlayer), true);
                    return;
                }
                AutoZone zone = table.addZone(kind, a, b);
                // An unknown crop id simply yields a non-seed item and the zone keeps no crop.
                net.minecraft.world.item.Item crop =
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.get(payload.crop());
                if (kind == AutoZone.Kind.FARM
                        && PlaceableItems.isSeed(crop)) {
                    zone.setCrop(crop);
                }
                if (kind == AutoZone.Kind.MINE
                        || kind == AutoZone.Kind.GUARD) {
                    zone.setStyle(mineStyle);
                }
                syncNow(player, table);
            }
            case 1 -> {
                if (table.removeZone(payload.id())) syncNow(player, table);
            }
            case 2 -> {
                if (table.toggleZone(payload.id())) syncNow(player, table);
            }
            default -> {
                // Unknown action code: ignore it.
            }
        }
    }

    public static void onTreeCut(TreeCutPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos log = payload.log();
        if (!inRange(player, table.getBlockPos(), log)
                || !level.hasChunkAt(log) || !level.isInWorldBounds(log)) {
            return; // spoofed target
        }
        java.util.Set<BlockPos> logs = TreeScanner.find(level, log);
        if (logs.isEmpty()) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.prisato.not_a_tree"), true);
            return;
        }
        // Every log of the tree must be in range.
        for (BlockPos p : logs) {
            if (!inRange(player, table.getBlockPos(), p)) return;
        }
        AreaTask task = AreaTask.trees(
                table.tasks().nextId(), "tree", java.util.List.of(logs));
        startTask(player, table, level, task, payload.workers());
    }

    public static void onMount(MountOrderPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos tablePos = activeTable(player);
        if (tablePos == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Entity vehicle = level.getEntity(payload.vehicle());
        if (vehicle == null || !MountOrder.canMount(vehicle, player.getUUID())
                || !inRange(player, tablePos, vehicle.blockPosition())) {
            return; // spoofed or invalid vehicle
        }
        for (WorkerEntity worker : resolve(level, tablePos, payload.workers(), player)) {
            MountOrder order = new MountOrder(vehicle.getId());
            if (payload.queue()) worker.queueOrder(order); else worker.setOrder(order);
        }
    }

    public static void onDismount(DismountPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos tablePos = activeTable(player);
        if (tablePos == null) {
            return;
        }
        WorkerCommands.dismount(resolve(player.serverLevel(), tablePos, payload.workers(), player));
    }

    /** Per-player cooldown for the materials query: it does real work each time. */
    private static final java.util.Map<UUID, Long> MATERIALS_LAST = new java.util.HashMap<>();

    /** Answer the "what are we missing" query: the materials the open jobs
     *  still need, and what the colony lacks of them. Throttled per player,
     *  since each answer walks the tasks and the storage. */
    public static void onMaterialsRequest(MaterialsRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        Long last = MATERIALS_LAST.get(player.getUUID());
        // 10 game ticks between queries per player; a request inside that window gets no reply.
        if (last != null && now - last < 10) {
            return; // ~2 queries per second is plenty for a panel
        }
        MATERIALS_LAST.put(player.getUUID(), now);
        java.util.Map<net.minecraft.world.item.Item, Integer> owned = table.totals();
        java.util.Map<net.minecraft.world.item.Item, Integer> need = new java.util.LinkedHashMap<>();
        for (AreaTask task : table.tasks().tasks()) {
            // Only priority 0 jobs that are still open count toward the needed materials.
            if (task.priority() != 0 || task.isCancelled() || task.isComplete()) continue;
            task.remainingNeeds(level, owned).forEach((item, n) -> need.merge(item, n, Integer::sum));
        }
        // Every needed item is listed with how much is on hand; the missing
        // list holds only the shortfalls.
        java.util.List<MaterialsPayload.Line> needs = new java.util.ArrayList<>();
        java.util.List<MaterialsPayload.Line> missing = new java.util.ArrayList<>();
        for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e : need.entrySet()) {
            // Both lists are capped at 40 lines to bound the payload.
            if (needs.size() < 40) {
                needs.add(new MaterialsPayload.Line(e.getKey(), e.getValue(),
                        owned.getOrDefault(e.getKey(), 0)));
            }
        }
        // Creative builds require nothing, so nothing is reported missing.
        if (!table.freeMaterials() && !need.isEmpty()) {
            java.util.Map<net.minecraft.world.item.Item, Integer> lacking
                    = new java.util.LinkedHashMap<>();
            if (Config.AUTO_CRAFT.get()) {
                lacking = AutoCraft.shortages(level, owned, need);
            } else {
                for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e : need.entrySet()) {
                    int shortage = e.getValue() - owned.getOrDefault(e.getKey(), 0);
                    if (shortage > 0) lacking.put(e.getKey(), shortage);
                }
            }
            for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e : lacking.entrySet()) {
                if (missing.size() < 40) {
                    missing.add(new MaterialsPayload.Line(e.getKey(), e.getValue(), 0));
                }
            }
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new MaterialsPayload(table.freeMaterials(), needs, missing));
    }

    /** Disband: take the chosen workers off this table for good. Only a
     *  player who may configure the table may do so, and only this table's
     *  own workers are affected. */
    public static void onDismissWorkers(
            DismissWorkersPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        // Dismissal needs configure rights on top of a live session, unlike most orders.
        if (table == null || !table.canConfigure(player)) {
            return;
        }
        table.dismissWorkers(resolve(player.serverLevel(), table.getBlockPos(),
                payload.workers()));
        send(player, table, true);
    }

    public static void onAttackMove(
            AttackMovePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos tablePos = activeTable(player);
        if (tablePos == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos point = payload.point();
        if (!inRange(player, tablePos, point) || !level.hasChunkAt(point)) {
            return; // spoofed or out-of-range point
        }
        // Only styles 1 and 3 pass through as sent; anything else is style 0.
        int style = payload.style() == Formation.STYLE_BOW ? Formation.STYLE_BOW
                : payload.style() == Formation.STYLE_MIXED ? Formation.STYLE_MIXED
                : Formation.STYLE_SWORD;
        Formation.Type type;
        int t = payload.formationType();
        // An unknown formation type index becomes null rather than failing.
        type = (t >= 0 && t < Formation.Type.values().length)
                ? Formation.Type.values()[t] : null;
        // -1 means no facing; anything lower is treated as -1.
        int facing = Math.max(-1, payload.facing());
        if (facing >= 0) {
            // Keep a set facing within 0-359 degrees.
            facing %= 360;
        }
        List<WorkerEntity> squad = resolve(level, tablePos, payload.workers(), player);
        CombatDirector.command(level, squad, point, style, type,
                payload.spacing(), payload.width(), payload.abreast(), facing,
                payload.queue(), payload.march());
    }

    /** A formation order for the selected workers; the player gets the
     *  director's reply and the updated formation list. */
    public static void onFormationOrder(
            FormationOrderPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos tablePos = activeTable(player);
        if (tablePos == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // Only styles 1 and 3 pass through as sent; anything else is style 0.
        int style = payload.style() == Formation.STYLE_BOW ? Formation.STYLE_BOW
                : payload.style() == Formation.STYLE_MIXED ? Formation.STYLE_MIXED
                : Formation.STYLE_SWORD;
        // The setup byte: low nibble = formation type + 1 (0 = none),
        // bits 4-5 and bits 6-7 = two further two-bit settings.
        int setup = payload.setup();
        // A low nibble of 0 gives -1 and so no type; e.g. setup 0x53 gives type index 2, first
        // setting 1 and second setting 1.
        int typeCode = (setup & 0x0F) - 1;
        Formation.Type kind = typeCode >= 0 && typeCode < Formation.Type.values().length
                ? Formation.Type.values()[typeCode] : null;
        List<WorkerEntity> workers = resolve(level, tablePos, payload.workers(), player);
        String said = CombatDirector.order(level, player, workers,
                payload.order(), payload.arg(), style, kind, setup >> 4 & 3, setup >> 6 & 3,
                Math.floorMod(payload.facing(), 360));
        if (said != null && !said.isEmpty()) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal(said), true);
        }
        sendFormations(player, tablePos);
    }

    /** Send the player the formations of this table that still have living
     *  members, capped at 32. */
    private static void sendFormations(ServerPlayer player, BlockPos tablePos) {
        ServerLevel level = player.serverLevel();
        java.util.List<FormationsPayload.Banner> banners = new java.util.ArrayList<>();
        for (Squad squad : CombatDirector.formationsOf(level, tablePos)) {
            java.util.List<Integer> ids = new java.util.ArrayList<>();
            for (java.util.UUID id : squad.memberIds()) {
                if (level.getEntity(id) instanceof WorkerEntity w && w.isAlive()) {
                    ids.add(w.getId());
                }
            }
            if (ids.isEmpty()) continue; // no living members: nothing to show
            net.minecraft.world.phys.Vec3 at = squad.anchor();
            banners.add(new FormationsPayload.Banner(
                    squad.id(), at.x, at.y, at.z,
                    (float) squad.facingX(), (float) squad.facingZ(),
                    squad.behavior().ordinal(),
                    squad.type() == null ? -1 : squad.type().ordinal(),
                    squad.holdFire(), squad.persistent(), squad.doing(), ids));
            // At most 32 banners are sent per update.
            if (banners.size() >= 32) break;
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new FormationsPayload(banners));
    }

    /** Attack a point on the ground rather than an entity. */
    public static void onAttackGround(
            AttackGroundPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos tablePos = activeTable(player);
        if (tablePos == null) {
            return;
        }
        // Ground attacks only know styles 1 and 2; anything else is clamped into that range.
        int style = net.minecraft.util.Mth.clamp(payload.style(), 1, 2);
        // The crystal style (2) is server-policy gated: a denied style
        // degrades so a hand-crafted payload can't force the behaviour
        // the operator switched off.
        if (style == AttackOrder.CRYSTAL
                && !Config.ALLOW_CRYSTAL_ATTACK.get()) {
            style = AttackOrder.BOW;
        }
        ServerLevel level = player.serverLevel();
        BlockPos point = payload.point();
        if (!inRange(player, tablePos, point) || !level.hasChunkAt(point)) {
            return; // spoofed or out-of-range point
        }
        Vec3 at = Vec3.atBottomCenterOf(point);
        for (WorkerEntity worker : resolve(level, tablePos, payload.workers(), player)) {
            AttackOrder order = AttackOrder.atPoint(at, style);
            if (payload.queue()) worker.queueOrder(order); else worker.setOrder(order);
        }
    }

    public static boolean hasSession(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    public static void onAreaTask(AreaTaskPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos tablePos = table.getBlockPos();
        BlockPos a = payload.a();
        BlockPos b = payload.b();
        // Corners arrive over an untrusted custom payload, so both must be in
        // range of the player and the table, in-world and inside loaded chunks.
        if (!inRange(player, tablePos, a) || !inRange(player, tablePos, b)
                || !level.hasChunkAt(a) || !level.hasChunkAt(b)
                || !level.isInWorldBounds(a) || !level.isInWorldBounds(b)) {
            return;
        }
        AreaTask.Shape shape = payload.shape() == 1
                ? AreaTask.Shape.WALLS : AreaTask.Shape.SQUARES;
        // Tell the player that blocks inside a safe zone will be left alone.
        if (level.getServer() != null
                && SafeZones.get(level.getServer()).overlaps(level.dimension(), a, b)) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("Part of that area is inside a safe zone. Those blocks will be left as they are."), true);
        }
        int id = table.tasks().nextId();
        AreaTask task;
        switch (payload.kind()) {
            case 0 -> { // DIG
                if (tooBig(player, AreaTask.cellCount(
                                AreaTask.Type.DIG, shape, a, b),
                        Config.MAX_TASK_BLOCKS.get())) return;
                task = AreaTask.box(id,
                        AreaTask.Type.DIG, shape, null,
                        payload.filter() == 1, a, b);
            }
            case 1 -> { // BUILD
                net.minecraft.world.item.Item item =
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.get(payload.item());
                if (!PlaceableItems.isPlaceable(item)) return;
                // A spoofed packet must not get an operator-only block placed.
                if (PlaceableItems.operatorOnly(item)
                        && !player.hasPermissions(2)) return;
                if (tooBig(player, AreaTask.cellCount(
                                AreaTask.Type.BUILD, shape, a, b),
                        Config.MAX_TASK_BLOCKS.get())) return;
                task = AreaTask.box(id,
                        AreaTask.Type.BUILD, shape, item, false, a, b);
                int f = payload.facing();
                task.setAlignment(f >= 0 && f < net.minecraft.core.Direction.values().length
                        ? net.minecraft.core.Direction.values()[f] : null,
                        payload.half() < 0 ? null : payload.half() == 1);
                // Only cells that are air, replaceable or liquid need an item, so the cost ignores
                // cells already filled.
                int needed = task.countMatching(p -> {
                    net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
                    return s.isAir() || s.canBeReplaced() || s.getBlock()
                            instanceof net.minecraft.world.level.block.LiquidBlock;
                });
                if (!affordable(level, table, item, needed)) {
                    notEnough(player, needed - table.count(item), item);
                    return;
                }
            }
            case 2 -> { // FARM: sow seeds over a flat rectangle
                net.minecraft.world.item.Item seed =
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.get(payload.item());
                // The field is flat: both corners take the first corner's Y.
                net.minecraft.core.BlockPos fa =
                        new net.minecraft.core.BlockPos(a.getX(), a.getY(), a.getZ());
                net.minecraft.core.BlockPos fb =
                        new net.minecraft.core.BlockPos(b.getX(), a.getY(), b.getZ());
                // Checked after the flat corners are built but before any sizing, so a non-block
                // seed never creates a task.
                if (!(seed instanceof net.minecraft.world.item.BlockItem)) return;
                if (tooBig(player, AreaTask.cellCount(
                                AreaTask.Type.FARM,
                                AreaTask.Shape.SQUARES, fa, fb),
                        Config.MAX_TASK_BLOCKS.get())) return;
                task = AreaTask.box(id,
                        AreaTask.Type.FARM,
                        AreaTask.Shape.SQUARES, seed, false, fa, fb);
                // Water columns inside the rectangle are not planted, so they
                // need no seeds.
                AreaTask farm = task;
                // Uses the task itself to tell water columns apart, so it must run after the task
                // is built.
                int needed = task.countMatching(
                        p -> !farm.isWaterColumn(p.getX(), p.getZ()));
                if (!affordable(level, table, seed, needed)) {
                    notEnough(player, needed - table.count(seed), seed);
                    return;
                }
            }
            case 3 -> { // FLUID
                if (!Config.ALLOW_FLUID_TOOL.get()) return;
                // Filter is clamped to 0-2 before indexing the fluid enum, so a spoofed value
                // cannot go out of bounds.
                int kind = net.minecraft.util.Mth.clamp(payload.filter(), 0, 2);
                AreaTask.Fluid fluid = AreaTask.Fluid.values()[kind];
                if (fluid == AreaTask.Fluid.LAVA
                        && !Config.ALLOW_LAVA.get()) return;
                if (tooBig(player, AreaTask.cellCount(
                                AreaTask.Type.FLUID, shape, a, b),
                        Config.MAX_FLUID_BLOCKS.get())) return;
                task = AreaTask.fluid(id, fluid, shape, a, b);
            }
            case 4 -> { // HARVEST
                // flat, like FARM: the second corner takes the first one's Y
                net.minecraft.core.BlockPos ha =
                        new net.minecraft.core.BlockPos(a.getX(), a.getY(), a.getZ());
                net.minecraft.core.BlockPos hb =
                        new net.minecraft.core.BlockPos(b.getX(), a.getY(), b.getZ());
                if (tooBig(player, AreaTask.cellCount(
                                AreaTask.Type.HARVEST,
                                AreaTask.Shape.SQUARES, ha, hb),
                        Config.MAX_TASK_BLOCKS.get())) return;
                task = AreaTask.box(id,
                        AreaTask.Type.HARVEST,
                        AreaTask.Shape.SQUARES, null,
                        payload.filter() == 1, ha, hb);
            }
            case 5 -> { // STORAGE: place chests over a flat rectangle; the
                        //  storage chest limit also caps the job's size.
                if (Config.MAX_STORAGE_CHESTS.get() <= 0) return;
                net.minecraft.core.BlockPos sa =
                        new net.minecraft.core.BlockPos(a.getX(), a.getY(), a.getZ());
                net.minecraft.core.BlockPos sb =
                        new net.minecraft.core.BlockPos(b.getX(), a.getY(), b.getZ());
                if (tooBig(player, AreaTask.cellCount(
                                AreaTask.Type.STORAGE,
                                AreaTask.Shape.SQUARES, sa, sb),
                        Config.MAX_STORAGE_CHESTS.get())) return;
                task = AreaTask.box(id,
                        AreaTask.Type.STORAGE,
                        AreaTask.Shape.SQUARES,
                        net.minecraft.world.item.Items.CHEST, false, sa, sb);
                // Every free cell needs a chest.
                int needed = task.countMatching(p -> {
                    net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
                    return s.isAir() || s.canBeReplaced();
                });
                if (!affordable(level, table, net.minecraft.world.item.Items.CHEST, needed)) {
                    notEnough(player, needed - table.count(net.minecraft.world.item.Items.CHEST),
                            net.minecraft.world.item.Items.CHEST);
                    return;
                }
            }
            default -> { return; } // unknown kind: ignore
        }
        // Every branch that falls through has set task; all the rest return early.
        startTask(player, table, level, task, payload.workers());
    }

    /** Reject an oversized job and tell the player the limit. */
    private static boolean tooBig(ServerPlayer player, int cells, int limit) {
        if (cells > limit) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.prisato.too_big", limit), true);
            return true;
        }
        return false;
    }

    /** Whether the table holds the items, or (with auto-craft) can craft them. */
    private static boolean affordable(ServerLevel level, CommandTableBlockEntity table,
                                       net.minecraft.world.item.Item item, int count) {
        return table.hasMaterials(item, count)
                || Config.AUTO_CRAFT.get()
                && AutoCraft.canCover(level, table.totals(), Map.of(item, count));
    }

    /** The shortage message, so every order path speaks alike. */
    private static void notEnough(ServerPlayer player, int missing, net.minecraft.world.item.Item item) {
        player.displayClientMessage(net.minecraft.network.chat.Component
                .translatable("message.prisato.not_enough", Math.max(1, missing), item.getDescription()), true);
    }

    /** Queue a prepared job and arm the selected workers' first parts. */
    private static void startTask(
            ServerPlayer player, CommandTableBlockEntity table, ServerLevel level,
            AreaTask task, java.util.List<Integer> workerIds) {
        // Capped at 64 queued jobs per table, counting cancelled ones still in the list.
        if (table.tasks().tasks().size() >= 64) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("Too many jobs at once. Cancel some first."), true);
            return;
        }
        table.tasks().add(task);
        long now = level.getGameTime();
        for (WorkerEntity worker : resolve(level, table.getBlockPos(), workerIds)) {
            java.util.List<BlockPos> part = task.nextPart(worker.position(), now, null, null);
            // Workers are armed in order until the task has no part left; the rest of the
            // selection is left untouched.
            if (part == null || part.isEmpty()) break;
            worker.setOrder(new WorkPartOrder(task, part, now));
        }
        syncNow(player, table);
    }

    /** Set (or clear) where new and respawned workers report for duty. */
    public static void onRally(RallyPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        if (!payload.set()) {
            table.setRally(null);
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("Rally point cleared: new workers wait at the table again."), true);
            return;
        }
        BlockPos at = payload.at();
        ServerLevel level = player.serverLevel();
        if (!inRange(player, table.getBlockPos(), at)
                || !level.hasChunkAt(at) || !level.isInWorldBounds(at)) {
            return; // spoofed or out-of-range point
        }
        table.setRally(at);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Rally point set at " + at.getX() + ", " + at.getY() + ", " + at.getZ()
                        + ". New and respawned workers will report there."), true);
    }

    /** Mark (or unmark) a worker-safe zone (see SafeZones). Both corners must
     *  be in range, and the area is size-capped. */
    public static void onSafeZone(
            SafeZonePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos tablePos = table.getBlockPos();
        SafeZones zones = SafeZones.get(level.getServer());
        if (payload.action() == SafeZonePayload.CLEAR) {
            if (!inRange(player, tablePos, payload.a())) {
                return; // out of range
            }
            // The zone removeAt would take (the first at that spot) is cleared only by the player
            // who marked it or an operator.
            for (SafeZones.Zone zone : zones.in(level.dimension())) {
                if (!zone.contains(payload.a())) continue;
                if (zone.owner() != null && !zone.owner().equals(player.getUUID()) && !player.hasPermissions(2)) {
                    player.displayClientMessage(net.minecraft.network.chat.Component
                            .literal("That safe zone was marked by someone else."), true);
                    return;
                }
                break;
            }
            // A negative id means no zone was found at that spot.
            int id = zones.removeAt(level.dimension(), payload.a());
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(id < 0
                    ? "There is no safe zone there."
                    : "Safe zone " + id + " cleared: workers may dig there again."), true);
            return;
        }
        BlockPos a = payload.a(), b = payload.b();
        // Both corners must be in range and inside the world.
        if (!inRange(player, tablePos, a) || !inRange(player, tablePos, b)
                || !level.isInWorldBounds(a) || !level.isInWorldBounds(b)) {
            return;
        }
        // Computed in long so a full-height box across a wide area cannot overflow before the
        // 2,000,000 cap.
        long cells = (long) (Math.abs(a.getX() - b.getX()) + 1)
                * (Math.abs(a.getY() - b.getY()) + 1) * (Math.abs(a.getZ() - b.getZ()) + 1);
        if (cells > 2_000_000L) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("That area is too big to mark as a safe zone."), true);
            return;
        }
        int id = zones.add(level.dimension(), a, b, "", player.getUUID());
        if (id < 0) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("This world already has as many safe zones as it can hold."), true);
            return;
        }
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Safe zone " + id + " marked (" + cells
                        + " blocks). No worker will break anything inside it."), true);
    }

    /** Place a stored blueprint: project it onto the chosen spot, optionally
     *  clear the ground inside its box, check materials, then start the build. */
    public static void onBlueprintPlace(
            BlueprintPlacePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        Blueprint bp = BlueprintLibrary.get(payload.id());
        // Server-side ceiling on what one plan may contain.
        if (bp == null || bp.blockCount() > Config.MAX_BLUEPRINT_BLOCKS.get()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos tablePos = table.getBlockPos();
        Blueprint turned = bp.rotated(payload.rotation());
        BlockPos spot = payload.spot(); // foot of the under-cursor column
        // Lift is limited to 64 blocks up or down.
        int lift = net.minecraft.util.Mth.clamp(payload.lift(), -64, 64);
        // Foot of the model lands on the aimed column plus the lift; centred
        // horizontally on that column.
        BlockPos origin = new BlockPos(spot.getX() - turned.sx / 2,
                spot.getY() - turned.floor + lift, spot.getZ() - turned.sz / 2);
        // Project the whole plan and validate the entire footprint before a
        // single block moves: any block out of range or unloaded refuses the
        // placement up front.
        java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> plan
                = new java.util.LinkedHashMap<>();
        for (Map.Entry<BlockPos, net.minecraft.world.level.block.state.BlockState> e
                : turned.blocks.entrySet()) {
            BlockPos at = origin.offset(e.getKey());
            // Blocks above or below the world are dropped silently, while any in-world block out
            // of range or unloaded refuses the whole placement.
            if (!level.isInWorldBounds(at)) {
                continue; // parts outside the world's height are skipped
            }
            if (!inRange(player, tablePos, at)) {
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("message.prisato.out_of_range"), true);
                return;
            }
            if (!level.hasChunkAt(at)) {
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("message.prisato.not_loaded"), true);
                return;
            }
            plan.put(at, e.getValue());
        }
        if (plan.isEmpty()) {
            return;
        }
        // Ground prep: every breakable, non-liquid block inside the
        // blueprint's box that the plan does not fill is cleared to air,
        // up to the job's block limit.
        if (Config.BLUEPRINT_CARVE.get()) {
            int carved = 0;
            int limit = Config.MAX_TASK_BLOCKS.get();
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            outer:
            for (int dy = 0; dy < turned.sy; dy++) {
                for (int dx = 0; dx < turned.sx; dx++) {
                    for (int dz = 0; dz < turned.sz; dz++) {
                        at.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                        // Cells the plan already fills, or that fail the same range and loading
                        // checks, are never carved.
                        if (plan.containsKey(at) || !level.isInWorldBounds(at)
                                || !level.hasChunkAt(at) || !inRange(player, tablePos, at)) {
                            continue;
                        }
                        net.minecraft.world.level.block.state.BlockState there
                                = level.getBlockState(at);
                        if (there.isAir() || there.getBlock()
                                        instanceof net.minecraft.world.level.block.LiquidBlock
                                || !WorkerActions.canBreakForTask(level, at)) {
                            continue;
                        }
                        // The limit counts the whole plan, placed blocks included, not just carved
                        // cells.
                        if (plan.size() >= limit) {
                            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                                    "This spot needs more digging than one job allows: " + carved
                                            + " blocks cleared, the rest is left. "
                                            + "Try flatter ground or a smaller lift."), false);
                            break outer;
                        }
                        plan.put(at.immutable(),
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                        carved++;
                    }
                }
            }
            if (carved > 0) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Clearing " + carved + " block" + (carved == 1 ? "" : "s")
                                + " to make room for " + bp.name + "."), true);
            }
        }
        if (!table.freeMaterials()) {
            // Price every block not already in place.
            java.util.Map<net.minecraft.world.item.Item, Integer> need = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<BlockPos, net.minecraft.world.level.block.state.BlockState> e
                    : plan.entrySet()) {
                // Identity compare is valid because block states are shared singletons.
                if (level.getBlockState(e.getKey()) == e.getValue()) {
                    continue; // already in place
                }
                java.util.List<net.minecraft.world.item.Item> options
                        = Blueprint.costOptions(e.getValue());
                if (options.isEmpty()) {
                    continue; // costs nothing
                }
                // Any of a block's options pays for it; reserve (and report) the
                // one the table actually carries more of.
                net.minecraft.world.item.Item chosen = options.get(0);
                for (net.minecraft.world.item.Item option : options) {
                    // Ties keep the earlier option, so the first listed option wins when counts
                    // are equal.
                    if (table.count(option) > table.count(chosen)) {
                        chosen = option;
                    }
                }
                need.merge(chosen, Blueprint.costCount(e.getValue()),
                        Integer::sum);
            }
            java.util.Map<net.minecraft.world.item.Item, Integer> lacking
                    = new java.util.LinkedHashMap<>();
            // With auto-craft, what can be crafted from stock does not count
            // as lacking; otherwise only stored items do.
            if (Config.AUTO_CRAFT.get()) {
                if (!AutoCraft.canCover(level, table.totals(), need)) {
                    lacking = AutoCraft.shortages(level, table.totals(), need);
                }
            } else {
                for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e : need.entrySet()) {
                    int shortage = e.getValue() - table.count(e.getKey());
                    if (shortage > 0) {
                        lacking.put(e.getKey(), shortage);
                    }
                }
            }
            if (!lacking.isEmpty()) {
                net.minecraft.network.chat.MutableComponent list
                        = net.minecraft.network.chat.Component.empty();
                int shown = 0;
                for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e : lacking.entrySet()) {
                    // Only the first five shortfalls are listed, then an ellipsis.
                    if (shown++ >= 5) {
                        list.append(", ...");
                        break;
                    }
                    list.append(shown > 1 ? ", " : "").append(e.getValue() + " ")
                            .append(e.getKey().getDescription());
                }
                // Refused unless the server allows incomplete builds; either
                // way the message names the shortfall.
                boolean go = Config.ALLOW_INCOMPLETE_BUILDS.get();
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable(go ? "message.prisato.started_short"
                                : "message.prisato.missing_list", list), false);
                if (!go) {
                    return;
                }
            }
        }
        startTask(player, table, level,
                AreaTask.blueprint(table.tasks().nextId(), bp.name, plan,
                        p -> {
                            net.minecraft.world.level.block.state.BlockState there = level.getBlockState(p);
                            return !there.isAir() && !(there.getBlock()
                                    instanceof net.minecraft.world.level.block.LiquidBlock);
                        }),
                payload.workers());
    }

    /** Craft into the colony's storage; what does not fit goes to the player. */
    public static void onCraft(CraftPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // Untrusted id from the wire: always go through Optional, never a
        // throwing lookup, or a spoofed id crashes the server thread.
        Optional<RecipeHolder<?>> holder = level.getRecipeManager().byKey(payload.recipe());
        if (holder.isEmpty() || !(holder.get().value() instanceof CraftingRecipe recipe)) {
            return; // spoofed/unknown recipe id: nothing to craft
        }
        @SuppressWarnings("unchecked")
        RecipeHolder<CraftingRecipe> crafting = (RecipeHolder<CraftingRecipe>) holder.get();
        // Re-derive craftability from the registered definition instead of
        // trusting the client.
        if (!CraftingHelper.isCraftable(crafting, level.registryAccess())) {
            return;
        }
        ItemStack result = recipe.getResultItem(level.registryAccess());
        // The repeat count comes from the client, so it is bounded.
        final int times = net.minecraft.util.Mth.clamp(payload.times(), 1, 64);
        int made = 0;
        // A creative table crafts as if it stocked everything.
        boolean creative = table.freeMaterials();
        for (int i = 0; i < times; i++) {
            // The creative lookup reports a large stock for every item so planning never fails.
            Map<Item, Integer> plan = CraftingHelper.plan(recipe,
                    creative ? it -> 1_000_000 : table::count);
            if (plan == null) {
                break; // out of materials
            }
            boolean ok = true;
            for (var e : plan.entrySet()) {
                // Every entry is tried even after one fails, so inputs taken before a failure stay
                // spent.
                ok &= creative || table.take(e.getKey(), e.getValue());
            }
            if (!ok) {
                break;
            }
            ItemStack rest = table.insert(result.copy());
            // Leftovers: return each spent input's remainder item (a bucket,
            // a bowl) to storage, dropping at the player what does not fit.
            for (Item used : creative ? java.util.Set.<Item>of() : plan.keySet()) {
                // Remainders are inserted one per consumed unit; any that do not fit are dropped
                // at the player's position.
                Item rem = used.getCraftingRemainingItem();
                ItemStack container = rem == null ? ItemStack.EMPTY : new ItemStack(rem);
                for (int n = 0; n < plan.get(used) && !container.isEmpty(); n++) {
                    ItemStack left = table.insert(container.copy());
                    if (!left.isEmpty()) {
                        net.minecraft.world.entity.item.ItemEntity drop =
                                new net.minecraft.world.entity.item.ItemEntity(level,
                                player.getX(), player.getY() + 0.5, player.getZ(), left);
                        level.addFreshEntity(drop);
                    }
                }
            }
            if (!rest.isEmpty()) {
                // Storage is full: hand the rest to the player, then stop.
                if (!player.getInventory().add(rest)) {
                    player.drop(rest, false);
                }
                player.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("message.prisato.storage_full"), true);
                // The craft that overflowed still counts as made before stopping.
                made++;
                break;
            }
            made++;
        }
        if (made > 0) {
            syncNow(player, table);
        }
    }

    public static void onCancelTask(
            CancelTaskPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        // A negative id means cancel the most recent job.
        if (payload.taskId() < 0) {
            table.tasks().cancelLatest();
        } else {
            table.tasks().cancel(payload.taskId());
        }
        syncNow(player, table);
    }

    public static void onTableButton(
            TableButtonPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table == null) {
            return;
        }
        // The free-materials switch (button 9) is an operator concession:
        // even the owner cannot toggle it while the server forbids it.
        if (payload.button() == CommandTableMenu.BTN_FREE
                && !Config.ALLOW_FREE_MATERIALS.get()) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.prisato.creative_disabled"), true);
            return;
        }
        if (!table.canConfigure(player)) {
            return;
        }
        if (table.handleButton(payload.button(), player)) {
            syncNow(player, table);
        }
    }

    public static void onOpenInventory(OpenInventoryPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        CommandTableBlockEntity table = activeTableEntity(player);
        if (table != null) {
            BlockPos pos = table.getBlockPos();
            player.openMenu(table, buffer -> buffer.writeBlockPos(pos));
        }
    }

    // ---- colony state sync --------------------------------------------------

    private static final Map<UUID, Integer> LAST_SYNC_HASH = new HashMap<>();
    private static final Map<UUID, Long> LAST_SYNC_TIME = new HashMap<>();

    /** Force a sync to one player (called after they changed something). */
    public static void syncNow(ServerPlayer player, CommandTableBlockEntity table) {
        send(player, table, true);
    }

    private static void send(ServerPlayer player, CommandTableBlockEntity table, boolean force) {
        Map<net.minecraft.world.item.Item, Integer> items = table.totals();
        // Order-dependent rolling hash over stock, jobs, zones, allies, safe zones and table
        // settings; anything the panel shows must be folded in here or a change to it will not
        // trigger a resend until the staleness timer fires.
        int hash = 17;
        for (var entry : items.entrySet()) {
            hash = hash * 31 + BuiltInRegistries.ITEM.getKey(entry.getKey()).hashCode();
            hash = hash * 31 + entry.getValue();
        }
        // Task progress must count into the hash, or the panel's percentages
        // only move when the stock does.
        java.util.List<TaskInfo> tasks = new java.util.ArrayList<>();
        for (AreaTask t : table.tasks().tasks()) {
            if (t.isCancelled()) continue;
            int type = switch (t.type()) {
                case DIG -> 0;
                case BUILD -> 1;
                case FLUID -> 4;
                case BLUEPRINT -> 2;
                case HARVEST -> 5;
                case STORAGE -> 6;
                case FARM -> 3;
            };
            // Blueprints send their name, fluid jobs their fluid, tree digs
            // "trees"; everything else sends no label.
            String label = t.type() == AreaTask.Type.BLUEPRINT ? t.label()
                    : t.type() == AreaTask.Type.FLUID ? t.fluid().name().toLowerCase()
                    : t.type() == AreaTask.Type.DIG && t.treesOnly() ? "trees" : "";
            tasks.add(new TaskInfo(t.id(), type, t.shape() == AreaTask.Shape.WALLS ? 1 : 0,
                    t.min(), t.max(), t.done(), t.total(), label));
            hash = hash * 31 + t.id();
            hash = hash * 31 + t.done();
            hash = hash * 31 + t.total();
        }
        // Autonomous zones are shown to the player, so a colony working on
        // its own still tells you what it is doing.
        java.util.List<ZoneInfo> zoneInfos = new java.util.ArrayList<>();
        for (AutoZone z : table.zones()) {
            zoneInfos.add(new ZoneInfo(z.id(), z.kind().ordinal(), z.min(), z.max(), z.enabled(),
                    z.status(), z.name()));
            hash = hash * 31 + z.id() * 3 + (z.enabled() ? 1 : 0)
                    + 17 * z.status() + z.name().hashCode() * 7;
        }
        // Allied table positions in the same dimension, hashed so a change
        // at another table refreshes the panel.
        java.util.List<BlockPos> allyTables = new java.util.ArrayList<>();
        if (table.getOwner() != null && player.getServer() != null) {
            String dimension = player.serverLevel().dimension().location().toString();
            TableRegistry registry =
                    TableRegistry.get(player.getServer());
            for (UUID ally : Factions.get(player.getServer())
                    .alliesOf(table.getOwner())) {
                TableRegistry.Spot spot = registry.of(ally);
                if (spot == null || !spot.dimension().equals(dimension)) continue;
                allyTables.add(spot.blockPos());
                hash = hash * 31 + Long.hashCode(spot.pos());
            }
        }
        // Safe zones in this dimension, as corner pairs (two positions each -
        // a flat list on the wire).
        java.util.List<BlockPos> safeZones = new java.util.ArrayList<>();
        if (player.getServer() != null) {
            for (SafeZones.Zone zone : SafeZones
                    .get(player.getServer()).in(player.serverLevel().dimension())) {
                safeZones.add(zone.min());
                safeZones.add(zone.max());
                hash = hash * 31 + zone.id();
            }
        }
        // The pause flag and rally point can change without any stock change;
        // fold them into the hash so their toggling triggers a sync.
        hash = hash * 31 + (table.workPaused() ? 1 : 0);
        hash = hash * 31 + (table.rally() == null ? 0 : Long.hashCode(table.rally().asLong()));
        // The engagement stance: switching it with no stock change must still
        // trigger a sync.
        hash = hash * 31 + table.stance().ordinal();
        // Linked storage chests: a re-link changes the hash. (Their contents
        // count into totals(), already hashed above.)
        java.util.List<BlockPos> storageChests = table.storagePositions();
        for (BlockPos sp : storageChests) {
            hash = hash * 31 + Long.hashCode(sp.asLong());
        }
        // The table settings below must trigger a sync when a panel control
        // changes, even with stock and jobs unchanged.
        hash = hash * 31 + (table.respawnEnabled() ? 1 : 0) + 7 * table.respawnDelaySeconds()
                + 131 * table.maxWorkers() + 977 * table.workerCount()
                + 3 * table.getToolTier().ordinal() + (table.freeMaterials() ? 99_991 : 0);
        long now = player.serverLevel().getGameTime();
        UUID id = player.getUUID();
        Integer last = LAST_SYNC_HASH.get(id);
        Long lastTime = LAST_SYNC_TIME.get(id);
        // The hash is only a change detector: a collision could skip one sync, but the 100-tick
        // staleness resend below bounds how long the panel can lag.
        boolean unchanged = last != null && last == hash;
        // Resend at least every 100 ticks even when nothing changed.
        boolean stale = lastTime == null || now - lastTime >= 100;
        // A forced send (after the player changed something) always goes out and resets both the
        // hash and the timer, so the next periodic tick sees it as unchanged.
        if (!force && unchanged && !stale) {
            return;
        }
        LAST_SYNC_HASH.put(id, hash);
        LAST_SYNC_TIME.put(id, now);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new ColonySyncPayload(table.respawnEnabled(), table.respawnDelaySeconds(),
                        table.maxWorkers(), table.getToolTier().ordinal(), table.workerCount(),
                        table.freeMaterials(), items, tasks, zoneInfos, table.workPaused(), allyTables, safeZones,
                        java.util.Optional.ofNullable(table.rally()), storageChests));
    }

    // ---- ticking ------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Drop world state held in statics so it does not leak into the next
        // singleplayer session.
        CombatDirector.clear();
        AutoManager.clearStatics();
        Alerts.clear();
        CommandTableBlockEntity.forgetAll();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Combat runs whether or not anyone has the panel open.
        CombatDirector.tick(event.getServer());
        // Sessions are synced every 10th server tick; with 20 ticks a second that is two checks a
        // second, and send() itself skips unchanged state.
        if (SESSIONS.isEmpty() || event.getServer().getTickCount() % 10 != 0) {
            return; // about twice a second is plenty for a panel
        }
        // Iterates over a copy of the keys because activeTableEntity may end a stale session and
        // remove it from SESSIONS mid-loop.
        for (UUID id : new ArrayList<>(SESSIONS.keySet())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            if (player == null) {
                // The logout handler removes the session, so this is only a passing state.
                continue; // offline: logout handler cleans up
            }
            CommandTableBlockEntity table = activeTableEntity(player);
            if (table != null) {
                send(player, table, false);
                sendFormations(player, table.getBlockPos());
            }
        }
    }

    // ---- helpers ------------------------------------------------------------

    /**
     * A target is reachable if its chunk lies within the server's view
     * distance of the player's chunk and, when a radius is configured, within
     * that radius of the table.
     */
    private static boolean inRange(ServerPlayer player, BlockPos tablePos, BlockPos target) {
        // Range is checked per axis in chunks against the view distance, then per axis in blocks
        // against the table radius: a square, not a circle. With view distance 10, a target 11
        // chunks east is refused.
        ChunkPos at = player.chunkPosition();
        int view = player.serverLevel().getServer().getPlayerList().getViewDistance();
        if (Math.abs((target.getX() >> 4) - at.x) > view
                || Math.abs((target.getZ() >> 4) - at.z) > view) {
            return false;
        }
        // A radius of 0 or less means no limit around the table.
        int cap = Config.RTS_RADIUS.get();
        // Only X and Z are checked; height is left to isInWorldBounds at the callers.
        return cap <= 0
                || (Math.abs(target.getX() - tablePos.getX()) <= cap
                && Math.abs(target.getZ() - tablePos.getZ()) <= cap);
    }

    /** The session's table position, or null when no valid session is active. */
    private static BlockPos activeTable(ServerPlayer player) {
        CommandTableBlockEntity table = activeTableEntity(player);
        return table == null ? null : table.getBlockPos();
    }

    /** Squared max distance between the player and a session's table. */
    private static double sessionRangeSq() {
        // Compared against squared distances so no square root is taken per check.
        double r = Config.RTS_SESSION_DISTANCE.get();
        return r * r;
    }

    /** The table entity for a live session, ending stale sessions on the spot. */
    private static CommandTableBlockEntity activeTableEntity(ServerPlayer player) {
        BlockPos pos = SESSIONS.get(player.getUUID());
        if (pos == null) {
            return null;
        }
        ServerLevel level = player.serverLevel();
        // Any failed check ends the session and tells the client, so every handler that goes
        // through here drops orders once the table is gone, unloaded or out of reach.
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos)
                instanceof CommandTableBlockEntity table)
                || player.distanceToSqr(Vec3.atCenterOf(pos)) > sessionRangeSq()) {
            endSession(player);
            return null;
        }
        return table;
    }

    /** Resolve client-supplied worker ids to this table's live workers. */
    private static List<WorkerEntity> resolve(ServerLevel level, BlockPos tablePos, List<Integer> ids) {
        // Without a player only this table's own workers pass, so dismissal and task arming never
        // touch an ally's workers.
        return resolve(level, tablePos, ids, null);
    }

    /** Like the table overload, but with a player given also accepts the
     *  live workers of that player's allies. */
    private static List<WorkerEntity> resolve(ServerLevel level, BlockPos tablePos,
                                              List<Integer> ids, ServerPlayer player) {
        // Ids from the client are filtered to live workers of this table, or of an ally when a
        // player is given; at most MAX_WORKERS_PER_ORDER are returned, so a huge id list cannot
        // fan out.
        List<WorkerEntity> workers = new ArrayList<>();
        Factions factions = player != null && level.getServer() != null
                ? Factions.get(level.getServer()) : null;
        for (int id : ids) {
            if (workers.size() >= MAX_WORKERS_PER_ORDER) {
                break;
            }
            Entity entity = level.getEntity(id);
            if (entity instanceof WorkerEntity worker && worker.isAlive()
                    && (tablePos.equals(worker.tablePos())
                    || factions != null && factions.allied(player.getUUID(), worker.ownerId()))) {
                workers.add(worker);
            }
        }
        return workers;
    }

    /**
     * Sync bookkeeping is dropped with the session so a later re-entry starts with a fresh hash
     * and timer.
     */
    private static void endSession(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
        LAST_SYNC_HASH.remove(player.getUUID());
        LAST_SYNC_TIME.remove(player.getUUID());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new RtsEndedPayload());
    }

    // ---- event guards -------------------------------------------------------

    @SubscribeEvent
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // (a) rtsInvulnerable: a player in an RTS session takes no damage.
        if (Config.RTS_INVULNERABLE.get()
                && event.getEntity() instanceof ServerPlayer player
                && SESSIONS.containsKey(player.getUUID())) {
            // Cancels all incoming damage for players in a session while the option is on.
            event.setCanceled(true);
            return;
        }
        // (b) protectWorkers: a player who neither owns the worker nor is an
        // operator cannot hurt it, unless PvP is allowed and the worker has an
        // owner outside the attacker's faction. Non-player damage still applies.
        if (Config.PROTECT_WORKERS.get()
                && event.getEntity() instanceof WorkerEntity worker
                && event.getSource().getEntity() instanceof net.minecraft.world.entity.player.Player attacker
                && !worker.isOwnedBy(attacker.getUUID())
                && !attacker.hasPermissions(2)) {
            // Damage from a non-owner, non-operator player is blocked unless PvP is allowed and
            // the worker's owner is outside the attacker's faction; ownerless workers are always
            // protected from such players.
            boolean enemy = worker.level() instanceof net.minecraft.server.level.ServerLevel sl
                    && (Hostiles.pvpAllowed(sl)
                    && worker.ownerId() != null
                    && !Factions.get(sl.getServer())
                    .allied(attacker.getUUID(), worker.ownerId()));
            if (!enemy) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
        LAST_SYNC_HASH.remove(event.getEntity().getUUID());
        LAST_SYNC_TIME.remove(event.getEntity().getUUID());
        MATERIALS_LAST.remove(event.getEntity().getUUID());
        // Free the player's per-session entries elsewhere too.
        BlueprintServer.forget(event.getEntity().getUUID());
        PlayerCommands.forget(event.getEntity().getUUID());
        Alerts.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension or respawning ends the session, since the table position is only
        // valid in the old level.
        if (event.getEntity() instanceof ServerPlayer player && SESSIONS.containsKey(player.getUUID())) {
            endSession(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && SESSIONS.containsKey(player.getUUID())) {
            endSession(player);
        }
    }
}
