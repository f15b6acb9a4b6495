package com.prisato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Factions: named groups of players. Members who are faction-mates are "allied".
 *
 * A faction is an EXPLICIT, joined, named commitment, with its own membership,
 * its hierarchy, and how you recruit.
 *
 *   - Anyone may FOUND a faction (one membership at a time, see {@link #create}).
 *   - Only recruits can JOIN, by accepting an invite issued by a member with the rank to do so.
 *   - A world has MANY factions, each a separate group.
 */
public final class Factions extends SavedData {
    /**
     * SavedData key under the overworld's data storage; renaming it starts every world with no
     * factions.
     */
    private static final String NAME = "prisato_factions";

    /** How long a faction invite stays open before it lapses (12 000 ticks = 10 min). */
    public static final long INVITE_TICKS = 12_000L;

    /**
     * An ordered hierarchy: MEMBER < OFFICER < LEADER (only one LEADER per faction).
     * It governs command, each tier outranks the ones below and commands them:
     *  - LEADER:  invites, kicks, promotes/demotes, and disbands. Only the leader can
     *             promote someone to LEADER, which passes the mantle on.
     *  - OFFICER: invites, kicks, promotes and demotes, but only members ranked BELOW them.
     *  - MEMBER:  just allied.
     */
    public enum Rank {
        /**
         * Declaration order is the rank order: compareTo, ensureLeader and the OUTRANKED checks
         * all rely on MEMBER < OFFICER < LEADER, so a new rank must be inserted at its place in
         * the hierarchy.
         */
        MEMBER, OFFICER, LEADER;

        public String pretty() {
            // Locale.ROOT keeps the casing stable on any server locale; "OFFICER" becomes
            // "Officer".
            String n = name().toLowerCase(java.util.Locale.ROOT);
            return Character.toUpperCase(n.charAt(0)) + n.substring(1);
        }

        public boolean mayInvite() { return this != MEMBER; }

        /**
         * Same test as mayInvite today; kept separate so invite and manage rights can diverge.
         */
        public boolean mayManage() { return this != MEMBER; } // kick / promote / demote
    }

    /**
     * Map keys in Factions are the lower-cased name; display keeps the casing the founder typed.
     */
    private static final class Faction {
        final String display;                                   // original-cased name
        /** Members and their ranks, in join order. Exactly one is {@link Rank#LEADER}. */
        final Map<UUID, Rank> members = new LinkedHashMap<>();
        /** Pending invites: player -> the tick the invite lapses. */
        final Map<UUID, Long> invites = new HashMap<>();

        Faction(String display) { this.display = display; }
    }

    /** Faction key (lower-cased name) -> faction. */
    private final Map<String, Faction> factions = new LinkedHashMap<>();
    /** Player -> their faction's key. */
    private final Map<UUID, String> membership = new HashMap<>();

    /**
     * Shared per server through the overworld's data storage, so every dimension sees the same
     * factions.
     */
    public static Factions get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Factions::new, Factions::load, null), NAME);
    }

    // ---- SavedData <-> NBT ----

    private static Factions load(CompoundTag tag, HolderLookup.Provider lookup) {
        Factions f = new Factions();
        // The current format is a "Factions" list; without it the tag is read as the older flat
        // roster below.
        if (tag.contains("Factions", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Factions", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                String display = entry.getString("Name");
                // An entry with no name cannot be keyed and is dropped along with its members.
                if (display.isEmpty()) continue;
                Faction faction = new Faction(display);

                // Members stored with their rank.
                ListTag members = entry.getList("Members", Tag.TAG_COMPOUND);
                for (int m = 0; m < members.size(); m++) {
                    CompoundTag member = members.getCompound(m);
                    // Members lacking an Id are skipped rather than failing the whole load.
                    if (!member.hasUUID("Id")) continue;
                    // An unknown or missing rank string falls back to MEMBER via rankByName.
                    faction.members.put(member.getUUID("Id"), rankByName(member.getString("Rank")));
                    f.membership.put(member.getUUID("Id"), key(display));
                }
                // A faction whose members all lacked an Id is not kept, so no empty faction is
                // restored.
                if (!faction.members.isEmpty()) {
                    // Repairs files with no leader; it does not demote extra leaders if several
                    // were saved as LEADER.
                    ensureLeader(faction); // a faction must always have exactly one leader
                    f.factions.put(key(display), faction);
                }
            }
            // Returning here skips the legacy branch, so a tag is never read in both formats.
            return f;
        }

        // Older format: one FLAT roster ("Members": UUID -> faction name), no ranks or invites.
        // Rebuild each faction from the faction names.
        CompoundTag all = tag.getCompound("Members");
        // Keys are player UUID strings; iteration order decides who becomes leader below.
        for (String player : all.getAllKeys()) {
            try {
                // A key that is not a UUID throws IllegalArgumentException and only that entry is
                // skipped.
                UUID id = UUID.fromString(player);
                String display = all.getString(player);
                if (display.isEmpty()) continue;
                // Names differing only in case merge into one faction; the first spelling seen
                // becomes the display name.
                Faction faction = f.factions.computeIfAbsent(key(display), k -> new Faction(display));
                // The first member of a freshly-loaded faction founded it, so they lead.
                faction.members.put(id, faction.members.isEmpty() ? Rank.LEADER : Rank.MEMBER);
                f.membership.put(id, key(display));
            } catch (IllegalArgumentException ignored) {}
        }
        return f;
    }

    /**
     * Pending invites are not written, so open invites lapse on every restart.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        factions.forEach((key, faction) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", faction.display);
            ListTag members = new ListTag();
            faction.members.forEach((id, rank) -> {
                CompoundTag member = new CompoundTag();
                member.putUUID("Id", id);
                // Stored by enum name so rankByName can read it back; renaming a Rank constant
                // turns saved holders of it into MEMBER.
                member.putString("Rank", rank.name());
                members.add(member);
            });
            entry.put("Members", members);
            list.add(entry);
        });
        tag.put("Factions", list);
        return tag;
    }

    // ---- helpers ----

    private static Rank rankByName(String name) {
        // Case-insensitive, so "officer" and "OFFICER" both load as OFFICER.
        for (Rank rank : Rank.values())
            if (rank.name().equalsIgnoreCase(name)) return rank;
        return Rank.MEMBER;
    }

    /**
     * Locale.ROOT keeps keys identical on every server locale; a locale-sensitive lower-case could
     * split or merge names.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * A faction always has exactly one leader: if none is set (a fresh faction, a migrated
     * one, or the leader left/was kicked), the highest-ranked remaining member takes it.
     */
    private static void ensureLeader(Faction faction) {
        // Any existing leader ends the check at once; a second leader is left as is.
        for (Rank rank : faction.members.values()) if (rank == Rank.LEADER) return;
        UUID best = null; Rank bestRank = null;
        for (Map.Entry<UUID, Rank> e : faction.members.entrySet()) {
            // Strictly greater keeps the first of equal ranks, so ties go to the earliest joiner
            // (members keeps join order). With members A:MEMBER, B:OFFICER, C:OFFICER, B becomes
            // leader.
            if (bestRank == null || e.getValue().compareTo(bestRank) > 0) {
                bestRank = e.getValue(); best = e.getKey();
            }
        }
        // best is null only when members is empty; callers remove empty factions before this
        // matters.
        if (best != null) faction.members.put(best, Rank.LEADER);
    }

    // ---- queries ----

    /** The faction this player belongs to (display name), or "" if they belong to none. */
    public String of(UUID player) {
        Faction faction = factionOf(player);
        // Callers get "" rather than null for "no faction".
        return faction == null ? "" : faction.display;
    }

    private Faction factionOf(UUID player) {
        // A null player is treated as factionless instead of passing null to the map.
        if (player == null) return null;
        String key = membership.get(player);
        return key == null ? null : factions.get(key);
    }

    /** Whether a faction with this name exists. */
    public boolean exists(String name) {
        return name != null && factions.containsKey(key(name));
    }

    /** The player's rank in their faction, or null if they are not in one. */
    public Rank rankOf(UUID player) {
        Faction faction = factionOf(player);
        return faction == null ? null : faction.members.get(player);
    }

    /** How many members the named faction has (0 if it doesn't exist). */
    public int size(String faction) {
        // Lookups take any casing of the name because they go through key().
        Faction f = faction == null ? null : factions.get(key(faction));
        return f == null ? 0 : f.members.size();
    }

    /** Members of the named faction, leaders first (then registration order), for listings. */
    public List<UUID> membersOf(String faction) {
        Faction f = faction == null ? null : factions.get(key(faction));
        if (f == null) return List.of();
        List<UUID> out = new ArrayList<>(f.members.keySet());
        // List.sort is stable, so within a rank the join order is kept; comparing b to a puts high
        // ranks first.
        out.sort((a, b) -> f.members.get(b).compareTo(f.members.get(a))); // high rank first, stable
        return out;
    }

    /** Members of the named faction with their rank, leaders first. */
    public Map<UUID, Rank> rankedMembersOf(String faction) {
        Faction f = faction == null ? null : factions.get(key(faction));
        if (f == null) return Map.of();
        Map<UUID, Rank> out = new LinkedHashMap<>();
        // Reuses the sorted order so the returned map is leaders first as well.
        for (UUID id : membersOf(faction)) out.put(id, f.members.get(id));
        return out;
    }

    /** The player's other faction-mates (themselves excluded). */
    public List<UUID> alliesOf(UUID player) {
        Faction faction = factionOf(player);
        if (faction == null) return List.of();
        List<UUID> out = new ArrayList<>(faction.members.keySet());
        // Removes by object, not by index, because player is a UUID.
        out.remove(player);
        return out;
    }

    /** Whether two players are faction-mates (or the same player). */
    public boolean allied(UUID a, UUID b) {
        if (a == null || b == null) return false;
        // A player is allied with themselves even when in no faction.
        if (a.equals(b)) return true;
        String fa = membership.get(a);
        // Compares faction keys, so two factionless players are never allied.
        return fa != null && fa.equals(membership.get(b));
    }

    /** The open invites waiting on this player, by faction display name. Prunes any that lapsed. */
    public List<String> invitesFor(UUID player, long now) {
        List<String> out = new ArrayList<>();
        boolean changed = false;
        for (Faction faction : factions.values()) {
            Long until = faction.invites.get(player);
            if (until == null) continue;
            // An invite is open only while its lapse tick is strictly after now; one at exactly
            // now is treated as lapsed and dropped.
            if (until <= now) { faction.invites.remove(player); changed = true; }
            else out.add(faction.display);
        }
        // Marks the data dirty only when something was pruned, so a plain lookup writes nothing.
        if (changed) setDirty();
        return out;
    }

    /** Players with an open (unlapsed) invite to the named faction. */
    public List<UUID> pendingInvites(String faction, long now) {
        Faction f = faction == null ? null : factions.get(key(faction));
        if (f == null) return List.of();
        List<UUID> out = new ArrayList<>();
        // Reads without pruning; lapsed entries stay until invitesFor, invite or accept replaces
        // or removes them.
        f.invites.forEach((id, until) -> { if (until > now) out.add(id); });
        return out;
    }

    // ---- outcomes ----

    public enum Result {
        /** The action went through. */
        OK,
        /** You already belong to a faction, leave it before founding or joining another. */
        ALREADY_IN_A_FACTION,
        /** A faction with that name already exists. */
        NAME_TAKEN,
        /** No such faction. */
        NO_SUCH_FACTION,
        /** The action needs you to be in a faction. */
        NOT_IN_A_FACTION,
        /** Your rank is too low for this. */
        NOT_ALLOWED,
        /** You have no open invite to that faction. */
        NO_INVITE,
        /** They are already a member. */
        ALREADY_A_MEMBER,
        /** They already have an open invite. */
        ALREADY_INVITED,
        /** They are not a member of your faction. */
        NOT_A_MEMBER,
        /** You can't do that to yourself. */
        CANNOT_TARGET_SELF,
        /** They rank at or above you. */
        OUTRANKED,
    }

    // ---- actions (each persists) ----

    /** Found a new faction named {@code name} with the founder as leader. One faction per player. */
    public Result create(UUID player, String name) {
        // Order of checks fixes which Result is reported when several apply: membership first,
        // then the name.
        if (factionOf(player) != null) return Result.ALREADY_IN_A_FACTION;
        // Names clash regardless of case: "Red" is taken once "red" exists.
        if (factions.containsKey(key(name))) return Result.NAME_TAKEN;
        Faction faction = new Faction(name);
        faction.members.put(player, Rank.LEADER); // the founder is the leader
        factions.put(key(name), faction);
        membership.put(player, key(name));
        setDirty();
        return Result.OK;
    }

    /** Invite {@code invited} to the member's faction. Needs an inviting rank. */
    public Result invite(UUID by, UUID invited, long now) {
        Faction faction = factionOf(by);
        if (faction == null) return Result.NOT_IN_A_FACTION;
        Rank rank = faction.members.get(by);
        if (rank == null || !rank.mayInvite()) return Result.NOT_ALLOWED;
        // Checked after the rank test, so a MEMBER inviting themselves gets NOT_ALLOWED.
        if (invited.equals(by)) return Result.CANNOT_TARGET_SELF;
        if (faction.members.containsKey(invited)) return Result.ALREADY_A_MEMBER;
        Long prior = faction.invites.get(invited);
        // A lapsed invite is overwritten with a fresh one rather than rejected.
        if (prior != null && prior > now) return Result.ALREADY_INVITED;
        // With now = 1000 the invite lapses at 13 000; accept needs a tick below that.
        faction.invites.put(invited, now + INVITE_TICKS);
        setDirty();
        return Result.OK;
    }

    /** Accept an open invite to the named faction, joining as a plain member. */
    public Result accept(UUID player, String name, long now) {
        Faction faction = factions.get(key(name));
        if (faction == null) return Result.NO_SUCH_FACTION;
        // One membership at a time; a player in another faction must leave before accepting.
        if (factionOf(player) != null) return Result.ALREADY_IN_A_FACTION;
        Long until = faction.invites.get(player);
        if (until == null || until <= now) return Result.NO_INVITE;
        // The invite is spent on accept; invites to other factions stay as they are.
        faction.invites.remove(player);
        faction.members.put(player, Rank.MEMBER);
        membership.put(player, key(name));
        setDirty();
        return Result.OK;
    }

    /** Decline an open invite. */
    public Result declineInvite(UUID player, String name) {
        Faction faction = factions.get(key(name));
        if (faction == null) return Result.NO_SUCH_FACTION;
        // Removes even a lapsed invite, which still counts as declined.
        if (faction.invites.remove(player) == null) return Result.NO_INVITE;
        setDirty();
        return Result.OK;
    }

    /** Leave your faction. If you held its command, the command passes to the next-ranked member. */
    public Result leave(UUID player) {
        Faction faction = factionOf(player);
        if (faction == null) return Result.NOT_IN_A_FACTION;
        faction.members.remove(player);
        // Key is taken from membership; the faction is dropped once its last member leaves.
        String key = membership.remove(player);
        if (faction.members.isEmpty()) factions.remove(key);
        else ensureLeader(faction); // if you led, promote the next in command
        setDirty();
        return Result.OK;
    }

    /** Kick {@code target}. Needs a managing rank and a strictly higher rank than the target. */
    public Result kick(UUID by, UUID target) {
        Faction faction = factionOf(by);
        if (faction == null) return Result.NOT_IN_A_FACTION;
        Rank mine = faction.members.get(by);
        // Read before the checks so OUTRANKED compares ranks held when the call began.
        Rank theirs = faction.members.get(target);
        if (mine == null || !mine.mayManage()) return Result.NOT_ALLOWED;
        if (target.equals(by)) return Result.CANNOT_TARGET_SELF;
        if (theirs == null) return Result.NOT_A_MEMBER;
        // Equal ranks cannot kick each other; the leader is never kickable since nothing outranks
        // it.
        if (theirs.compareTo(mine) >= 0) return Result.OUTRANKED;
        faction.members.remove(target);
        // The kicked player's entry is cleared so factionOf and allied see them as factionless.
        membership.remove(target);
        setDirty();
        return Result.OK;
    }

    /**
     * Set {@code target}'s rank. Needs a managing rank. Only the leader may promote to LEADER,
     * which passes the mantle on (the old leader steps down to OFFICER). Otherwise the target's
     * current rank must be strictly below yours.
     */
    public Result setRank(UUID by, UUID target, Rank newRank) {
        Faction faction = factionOf(by);
        if (faction == null) return Result.NOT_IN_A_FACTION;
        Rank mine = faction.members.get(by);
        Rank theirs = faction.members.get(target);
        if (mine == null || !mine.mayManage()) return Result.NOT_ALLOWED;
        if (target.equals(by)) return Result.CANNOT_TARGET_SELF;
        if (theirs == null) return Result.NOT_A_MEMBER;
        if (newRank == Rank.LEADER) {
            // Handing over command bypasses the OUTRANKED check, since the leader outranks
            // everyone else.
            if (mine != Rank.LEADER) return Result.NOT_ALLOWED; // only the leader passes command
            // Demoting first then promoting keeps exactly one leader after the call.
            faction.members.put(by, Rank.OFFICER);              // the old leader steps down
            faction.members.put(target, Rank.LEADER);           // the successor takes over
            setDirty();
            return Result.OK;
        }
        // An officer also cannot raise someone above their own rank only because the target must
        // be below; newRank itself is not bounded here.
        if (theirs.compareTo(mine) >= 0) return Result.OUTRANKED; // you can only manage below you
        faction.members.put(target, newRank);
        // Keeps the one-leader rule after any rank change.
        ensureLeader(faction); // a leader must always remain
        setDirty();
        return Result.OK;
    }

    /** Disband your faction. Only the leader can, it breaks everyone's allegiance at once. */
    public Result disband(UUID player) {
        Faction faction = factionOf(player);
        if (faction == null) return Result.NOT_IN_A_FACTION;
        if (faction.members.get(player) != Rank.LEADER) return Result.NOT_ALLOWED;
        // Copies the keys before clearing members' entries from membership.
        for (UUID id : new ArrayList<>(faction.members.keySet())) membership.remove(id);
        // Removes by the key derived from display, which equals the key the faction was stored
        // under.
        factions.remove(key(faction.display));
        setDirty();
        return Result.OK;
    }
}
