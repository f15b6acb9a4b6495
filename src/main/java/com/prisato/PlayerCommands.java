/*
 * Registers the colony's chat commands with Brigadier under /prisato and, when the config allows,
 * as short top-level names. Each verb is a Verb lambda kept in VERBS with its help text in HELP;
 * run parses the trailing words with Words.parse and dispatches by name. The worker verbs choose
 * workers near the player and either set holds and orders on them or hand them to CombatDirector.
 * The zone verbs build AutoZone rectangles on the Command Table found through the player's nearest
 * worker, within the config caps. The faction, mark, zones, pack and manual subcommands wrap
 * Factions, MobStances and the tables, and CORNERS holds each player's pending /guard area corner
 * between the two calls.
 */
package com.prisato;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.combat.CombatDirector;
import com.prisato.combat.Formation;
import com.prisato.combat.GuardPlan;
import com.prisato.combat.Words;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.AttackMoveOrder;
import com.prisato.entity.order.MoveToOrder;
import com.prisato.network.OpenManualPayload;
import com.prisato.server.RtsServer;
import com.prisato.task.AutoZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Plain-text commands for playing the colony like an RTS.
 *
 * <p>{@code /prisato <command> [words]} always works, and each command is also its own short name
 * ({@code /guard}, {@code /charge}, …) when {@code shortCommands} is on. The verbs:
 *
 * <pre>
 *   follow   — your workers follow you
 *   guard    — they follow you AND attack whatever threatens you or has hit you (default: circle)
 *   stay     — they stop where they are (until work)
 *   come     — they walk to you and wait
 *   charge   — they attack-move to the block you are looking at, in formation (default: line)
 *   home     — they walk back to their Command Table
 *   work     — they return to their job
 *   chop     — the workers clear every tree in a square around you, and replant
 *   farm     — the workers till, water, plant and harvest a patch where you stand
 *   fish     — idle workers fish from the shore of the water round you
 *   mine     — the workers dig a mine under where you stand
 *   where    — where they are: how many working / idle / resting / far off, and how far the farthest is
 *   line …   — reshape them round you in place (also: column, wedge, square (box), circle, loose)
 * </pre>
 *
 * <p>Each of them can be switched off in the config ({@code disabledCommands}), and
 * {@code /prisato help} lists what this server allows.
 */
public final class PlayerCommands {

    /** Every verb, by name — which is also the short command it registers under. Order = help order. */
    private static final Map<String, Verb> VERBS = new LinkedHashMap<>();
    /**
     * Help text for each verb, with the same keys as VERBS, filled in the same order by define, so
     * the help output follows definition order; only verbs appear here, not help, manual, zones,
     * faction, pack or mark.
     */
    private static final Map<String, String> HELP = new LinkedHashMap<>();

    /**
     * A verb's handler gets the player, the parsed option words and the source for replies; the
     * handlers here return the number of workers or zones affected, 1 for a made zone, or 0 on
     * failure.
     */
    private interface Verb {
        int run(ServerPlayer player, Words.Options options, CommandSourceStack source) throws CommandSyntaxException;
    }

    /**
     * Writes both maps at once, which keeps VERBS and HELP holding the same keys in the same order
     * until register removes disabled names from both.
     */
    private static void define(String name, String help, Verb verb) {
        VERBS.put(name, verb);
        HELP.put(name, help);
    }

    /**
     * Offered after any verb for tab-completion only; the words are read by Words.parse, so what
     * is accepted is decided there, not by this list.
     */
    private static final List<String> WORDS = List.of(
            "all", "line", "column", "wedge", "square", "circle", "loose",
            "tight", "spread", "narrow", "wide");

    private PlayerCommands() {
    }

    /**
     * Builds the verb table, then registers everything. Both maps are static, so they are cleared
     * first and each call rebuilds them before the disabled list is applied. Every subcommand is
     * registered as its own /prisato literal; Brigadier merges literals of the same name into one
     * node, so the pieces join into a single /prisato tree.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        VERBS.clear();
        HELP.clear();
        define("follow", "your workers follow you (add: a number, a shape, tight or spread, narrow or wide)",
                PlayerCommands::follow);
        define("guard", "they follow you and fight what threatens you or has hit you, staying within about 10 blocks of you (default shape: circle). /guard area: guard a rectangle (stand on one corner and type it, walk to the opposite corner and type it again; add patrol or posts, short or far, and a number of guards)",
                PlayerCommands::guard);
        define("stay", "they stop and stay where they are, until /work", PlayerCommands::stay);
        define("come", "they walk to you and wait there, until /work", PlayerCommands::come);
        define("work", "release them: they go back to work for the colony", PlayerCommands::work);
        define("charge", "they attack-move to where you are looking, in formation (default: line)",
                PlayerCommands::charge);
        define("home", "they walk back to the Command Table", PlayerCommands::home);
        define("chop", "the workers cut the trees round you (a forest zone centred on you; add a radius, default 16)", PlayerCommands::chop);
        define("farm", "the workers farm the ground where you stand (a farm zone centred on you; add a size, default 9)", PlayerCommands::farm);
        define("fish", "idle workers fish from the shore of the water round you (a fishing zone centred on you; add a size, default 15)", PlayerCommands::fish);
        define("mine", "the workers dig a mine under where you stand (a mine zone centred on you; add a size, default 16, and seek or strip)", PlayerCommands::mine);
        define("where", "tells you where your workers are: how many are working, idle, resting or with you, and how far the farthest is", PlayerCommands::where);
        // The five verbs after square have help text that begins with an ellipsis, carrying on
        // square's sentence; each lambda fixes one Formation.Type, so all six share reshape.
        define("square", "the workers with you take a hollow square round you", (p, o, s) -> reshape(p, o, s, Formation.Type.BOX));
        define("circle", "...a ring round you", (p, o, s) -> reshape(p, o, s, Formation.Type.CIRCLE));
        define("line", "...a line ahead of you", (p, o, s) -> reshape(p, o, s, Formation.Type.LINE));
        define("wedge", "...an arrowhead ahead of you", (p, o, s) -> reshape(p, o, s, Formation.Type.WEDGE));
        define("column", "...a file behind you", (p, o, s) -> reshape(p, o, s, Formation.Type.COLUMN));
        define("loose", "...a wide skirmish line ahead of you", (p, o, s) -> reshape(p, o, s, Formation.Type.LOOSE));

        // Commands the server owner switched off (disabledCommands) are neither registered nor listed in help.
        List<String> off = disabled();
        // Both maps are trimmed so help and registration stay in step; only verb names can be
        // removed this way, so help, manual, zones, faction, pack and mark stay available whatever
        // the list holds.
        VERBS.keySet().removeIf(off::contains);
        HELP.keySet().removeIf(off::contains);

        // Each remaining verb becomes /prisato <verb> [options]; builder supplies the executes for
        // both the bare form and the form with options.
        for (String name : VERBS.keySet()) {
            dispatcher.register(Commands.literal("prisato").then(builder(name)));
        }
        dispatcher.register(Commands.literal("prisato").then(Commands.literal("help").executes(ctx -> help(ctx.getSource()))));
        dispatcher.register(Commands.literal("prisato").then(Commands.literal("manual")
                .executes(ctx -> manual(ctx.getSource()))));
        // The zones, faction and mark trees are built by their own methods and hung under the same
        // /prisato literal.
        dispatcher.register(Commands.literal("prisato").then(zonesCommand()));
        dispatcher.register(Commands.literal("prisato").then(factionCommand()));
        dispatcher.register(Commands.literal("prisato").then(Commands.literal("pack")
                .executes(ctx -> pack(ctx.getSource()))));
        dispatcher.register(Commands.literal("prisato").then(markCommand()));

        // The short names are registered after every /prisato subcommand. They reuse the same
        // builder, so /guard and /prisato guard behave the same way.
        if (Config.SHORT_COMMANDS.get()) {
            // Only verbs left after the disabled list are walked, so a disabled verb gets neither
            // its /prisato form nor its short name.
            for (String name : VERBS.keySet()) {
                // Skip short names that another command already uses.
                if (dispatcher.getRoot().getChild(name) == null) {
                    dispatcher.register(builder(name));
                }
            }
        }
    }

    /** The server owner's list, lower-cased so "Mine" and "mine" are the same entry. */
    private static List<String> disabled() {
        // Trimmed as well as lower-cased, so an entry such as " Mine " still equals the registered
        // name mine when checked with List.contains.
        List<String> names = new ArrayList<>();
        for (String name : Config.DISABLED_COMMANDS.get()) names.add(name.trim().toLowerCase(Locale.ROOT));
        return names;
    }

    /** {@code /prisato manual}: open the manual for the player running it. */
    private static int manual(CommandSourceStack source) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException for a non-player source, so the
        // console gets Brigadier's error; for a player an OpenManualPayload goes to that one
        // client and 1 is returned.
        PacketDistributor.sendToPlayer(source.getPlayerOrException(), new OpenManualPayload());
        return 1;
    }

    /** The words /prisato zones pause and resume suggest. */
    private static final List<String> ZONE_WORDS = List.of("all", "guard", "farm", "forest", "mine", "fish");

    /** {@code /prisato pack}: empty your Command Table into the colony's linked storage chests. */
    private static int pack(CommandSourceStack source) {
        // Any source but a player gets the same failure text as a player with no workers, through
        // none.
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        // The table is found through the player's nearby workers (tableFor), not by the player's
        // distance to the block, so it is found only when such a worker belongs to a loaded table
        // this player may configure.
        CommandTableBlockEntity table = tableFor(player);
        if (table == null) {
            source.sendFailure(Component.literal("No Command Table of yours is near enough."));
            return 0;
        }
        // emptyIntoStorage reports how many items moved and itemsHeld what stayed; together they
        // pick the reply. Nothing moved while items remain means no linked chest had room; every
        // other outcome, an already empty table (0 moved, 0 left) included, is reported as counts.
        int moved = table.emptyIntoStorage();
        int left = table.itemsHeld();
        source.sendSuccess(() -> Component.literal(moved == 0 && left > 0
                ? "Nothing could be moved: the colony has no linked storage chests with room. Place some with the Storage tool first."
                : "Moved " + moved + " item(s) into the colony's chests. " + left + " left in the table."), false);
        return 1;
    }

    // ---- creature stances ---------------------------------------------------------------------

    private static final List<String> MARK_WORDS = List.of("hostile", "neutral", "friendly", "clear", "list");

    /**
     * {@code /prisato mark}: tell the colony what a creature counts as. Point at it and say hostile
     * (attacked on sight), neutral (left alone unless it attacks first) or friendly (never attacked, not
     * even on an order); say clear to take your mark back, and {@code list} for the table.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> markCommand() {
        // With no argument this lists the marks; the one word argument carries both the three
        // stances and the clear and list actions, which mark tells apart.
        return Commands.literal("mark")
                .executes(ctx -> markList(ctx.getSource()))
                .then(Commands.argument("how", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(MARK_WORDS, b))
                        .executes(ctx -> mark(ctx.getSource(), StringArgumentType.getString(ctx, "how"))));
    }

    /**
     * Lists the marks held by MobStances, one line each, or a hint when there are none; mark list
     * comes here as well.
     */
    private static int markList(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        // The map is keyed by entity type id, so a mark covers every creature of that type, not
        // one entity.
        Map<String, MobStances.Stance> all = MobStances.get(player.server).all();
        if (all.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Nothing is marked. Look at a creature and use /prisato mark friendly (your own side), hostile (attack on sight) or neutral (leave alone unless it starts something). Unmarked armed strangers are treated as neutral."), false);
            return 1;
        }
        StringBuilder text = new StringBuilder("Marked creatures:");
        // Stance names are printed lower-cased, the same form the player types.
        all.forEach((id, stance) -> text.append("\n  ").append(id).append(" - ").append(stance.name().toLowerCase(Locale.ROOT)));
        source.sendSuccess(() -> Component.literal(text.toString()), false);
        return 1;
    }

    /**
     * Sets or clears the stance of the looked-at creature's type and then broadcasts the stance
     * table.
     */
    private static int mark(CommandSourceStack source, String how) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        // Checked before looking for a target, so list works even when the player looks at
        // nothing.
        if (how.equalsIgnoreCase("list")) return markList(source);

        LivingEntity looking = lookingAt(player);
        if (looking == null) {
            source.sendFailure(Component.literal("Look at the creature you want to mark (within 48 blocks) and run this again."));
            return 0;
        }
        // The registry key gives the namespaced type id, such as minecraft:zombie, which is what
        // MobStances stores; the description is only the readable name used in the reply.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(looking.getType()).toString();
        String name = looking.getType().getDescription().getString();
        MobStances stances = MobStances.get(player.server);

        if (how.equalsIgnoreCase("clear")) {
            boolean had = stances.clear(id);
            // broadcastMobStances runs whether or not clear found a mark, as it does after every
            // mark below.
            RtsServer.broadcastMobStances(player.server);
            source.sendSuccess(() -> Component.literal(had
                    ? name + " (" + id + ") is no longer marked: judged the usual way again."
                    : name + " was not marked."), false);
            return 1;
        }

        MobStances.Stance stance;
        try {
            // Upper-cased to match the enum constant, so Hostile and HOSTILE work too; clear and
            // list never reach this point, and any other word throws IllegalArgumentException and
            // gets the hint.
            stance = MobStances.Stance.valueOf(how.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Say hostile, neutral, friendly, clear or list."));
            return 0;
        }
        stances.mark(id, stance);
        RtsServer.broadcastMobStances(player.server);
        // The switch has no default, so the compiler requires a case for every Stance constant; a
        // new stance needs its description added here.
        String what = switch (stance) {
            case HOSTILE -> "attacked on sight";
            case NEUTRAL -> "left alone unless it attacks first";
            case FRIENDLY -> "never attacked, even on an order";
        };
        source.sendSuccess(() -> Component.literal(name + " (" + id + ") will be " + what + "."), false);
        return 1;
    }

    /** The nearest living creature along the player's look, within 48 blocks. */
    private static LivingEntity lookingAt(ServerPlayer player) {
        // Casts the player's look as a 48-block segment and keeps the creature whose box the
        // segment enters first.
        Vec3 eyes = player.getEyePosition();
        Vec3 end = eyes.add(player.getLookAngle().scale(48.0));
        // The search box is the player's own box stretched along the whole look segment and grown
        // by 2 on every side, so creatures just off the line are gathered before the exact clip
        // test.
        AABB box = player.getBoundingBox().expandTowards(player.getLookAngle().scale(48.0)).inflate(2.0);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The player, dead creatures and creatures that cannot be picked are never candidates.
        for (LivingEntity e : player.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
                x -> x != player && x.isAlive() && x.isPickable())) {
            // Measure to the point where the look line enters the creature's (slightly enlarged) box.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.4).clip(eyes, end);
            if (hit.isPresent()) {
                // Squared distances order the same as true distances without a square root; the
                // nearest entry point wins, so of two creatures on the line the closer one is
                // chosen.
                double d = eyes.distanceToSqr(hit.get());
                if (d < bestDistance) {
                    bestDistance = d;
                    best = e;
                }
            }
        }
        // Null when no creature's box meets the segment, which mark turns into the look-at-it
        // hint.
        return best;
    }

    // ---- factions ------------------------------------------------------------------------------

    /** {@code /prisato faction} … : create, join and manage factions of players. */
    private static LiteralArgumentBuilder<CommandSourceStack> factionCommand() {
        // Bare faction and faction info give the same summary. Every other subcommand takes one
        // word argument, a player or faction name, which Brigadier's word type limits to letters,
        // digits and _ - . +.
        return Commands.literal("faction")
                .executes(ctx -> factionInfo(ctx.getSource()))
                .then(Commands.literal("info").executes(ctx -> factionInfo(ctx.getSource())))
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> factionCreate(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(onlineNames(ctx.getSource()), b))
                                .executes(ctx -> factionInvite(ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
                .then(Commands.literal("accept")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(myInvites(ctx.getSource()), b))
                                .executes(ctx -> factionAccept(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("decline")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(myInvites(ctx.getSource()), b))
                                .executes(ctx -> factionDecline(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(memberNames(ctx.getSource()), b))
                                .executes(ctx -> factionKick(ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
                // Rank changes.
                .then(Commands.literal("promote")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(memberNames(ctx.getSource()), b))
                                .executes(ctx -> factionRank(ctx.getSource(), StringArgumentType.getString(ctx, "player"), Factions.Rank.OFFICER))))
                .then(Commands.literal("demote")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(memberNames(ctx.getSource()), b))
                                .executes(ctx -> factionRank(ctx.getSource(), StringArgumentType.getString(ctx, "player"), Factions.Rank.MEMBER))))
                .then(Commands.literal("transfer")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(memberNames(ctx.getSource()), b))
                                .executes(ctx -> factionRank(ctx.getSource(), StringArgumentType.getString(ctx, "player"), Factions.Rank.LEADER))))
                .then(Commands.literal("leave").executes(ctx -> factionLeave(ctx.getSource())))
                .then(Commands.literal("disband").executes(ctx -> factionDisband(ctx.getSource())));
    }

    /** Names of the players online, for tab-completion. */
    private static List<String> onlineNames(CommandSourceStack source) {
        // Empty when the source has no server; otherwise the names come in the player list's
        // order.
        List<String> out = new ArrayList<>();
        if (source.getServer() != null) {
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) out.add(p.getGameProfile().getName());
        }
        return out;
    }

    /** Factions the player can accept right now, by name — what tab-completion offers after {@code accept}. */
    private static List<String> myInvites(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            // The current tick count goes in with the player, so Factions can judge which
            // invitations still stand; the replies elsewhere say they lapse after 10 minutes.
            return Factions.get(player.server).invitesFor(player.getUUID(), player.server.getTickCount());
        }
        // Sources that are not players get no suggestions.
        return List.of();
    }

    /** The other members of the sender's faction by name, for tab-completion. Empty for non-players. */
    private static List<String> memberNames(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            Factions f = Factions.get(player.server);
            List<String> out = new ArrayList<>();
            // of gives the sender's faction name and membersOf that faction's members; the sender
            // is left out, since kick, promote, demote and transfer all need somebody else.
            for (UUID id : f.membersOf(f.of(player.getUUID()))) {
                if (!id.equals(player.getUUID())) out.add(nameOf(player.server, id));
            }
            return out;
        }
        return List.of();
    }

    /** A player's name for display: online, else the profile cache, else the first eight of the UUID. */
    private static String nameOf(MinecraftServer server, UUID id) {
        // Tried in order: the online player's name, then the profile cache when the server has
        // one, then the first eight characters of the UUID's string form.
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        String cached = server.getProfileCache() == null ? null
                : server.getProfileCache().get(id).map(GameProfile::getName).orElse(null);
        return cached != null ? cached : id.toString().substring(0, 8);
    }

    /** Looks a player up by name: online first, else the server's profile cache. */
    private static UUID idOf(MinecraftServer server, String name) {
        // Null when the name is neither online nor in the profile cache; every caller answers that
        // with an unknown-player failure before touching Factions.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        return server.getProfileCache() == null ? null
                : server.getProfileCache().get(name).map(GameProfile::getId).orElse(null);
    }

    /**
     * Turns a Factions result into the reply: OK sends the caller's success text and returns 1,
     * any other result sends a fixed explanation and returns 0. The caller builds the success text
     * before the call, whether or not it is used.
     */
    private static int say(CommandSourceStack source, Factions.Result r, String inOneLine) {
        if (r == Factions.Result.OK) {
            source.sendSuccess(() -> Component.literal(inOneLine), false);
            return 1;
        }
        String why = switch (r) {
            case ALREADY_IN_A_FACTION -> "You are already in a faction. Leave it first (/prisato faction leave).";
            case NAME_TAKEN -> "There is already a faction with that name.";
            case NO_SUCH_FACTION -> "There is no faction with that name.";
            case NOT_IN_A_FACTION -> "You are not in a faction.";
            case NOT_ALLOWED -> "Your rank in the faction does not allow that.";
            case NO_INVITE -> "You have no standing invitation to that faction (they lapse after 10 minutes).";
            case ALREADY_A_MEMBER -> "They are already in your faction.";
            case ALREADY_INVITED -> "They have already been invited and have not answered yet.";
            case NOT_A_MEMBER -> "They are not in your faction.";
            case CANNOT_TARGET_SELF -> "That one has to be somebody else.";
            case OUTRANKED -> "They are the same rank as you or higher.";
            // Covers any result that has no message of its own.
            default -> "That did not work.";
        };
        source.sendFailure(Component.literal(why));
        return 0;
    }

    /**
     * Shows the sender's faction with ranks and pending invitations, or explains factions to a
     * player who is in none.
     */
    private static int factionInfo(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        Factions factions = Factions.get(player.server);
        // An empty name means the player is in no faction; that branch explains factions and lists
        // any invitations still open.
        String name = factions.of(player.getUUID());
        if (name.isEmpty()) {
            List<String> invites = factions.invitesFor(player.getUUID(), player.server.getTickCount());
            source.sendSuccess(() -> Component.literal(
                    "You are in no faction. A faction shares its colonies: members use each other's "
                            + "Command Tables, storage and workers, see each other's workers, get each "
                            + "other's alerts, and never attack one another.\n"
                            + "/prisato faction create <name> starts one. Joining is by invitation."
                            + (invites.isEmpty() ? ""
                                    : "\nYou are invited to: " + String.join(", ", invites)
                                            + " - /prisato faction accept <name>")), false);
            return 1;
        }
        // The heading carries the member count from size, e.g. "Faction Iron (3):", followed by
        // one line per member with its rank and " (you)" on the sender's own line.
        StringBuilder text = new StringBuilder("Faction " + name + " (" + factions.size(name) + "):");
        factions.rankedMembersOf(name).forEach((id, rank) ->
                text.append("\n  ").append(nameOf(player.server, id))
                        .append(" - ").append(rank.pretty())
                        .append(id.equals(player.getUUID()) ? " (you)" : ""));
        // Who has been invited and has not answered yet.
        List<UUID> pending = factions.pendingInvites(name, player.server.getTickCount());
        if (!pending.isEmpty()) {
            List<String> names = new ArrayList<>();
            pending.forEach(id -> names.add(nameOf(player.server, id)));
            text.append("\nInvited, not yet answered: ").append(String.join(", ", names));
        }
        text.append("\nYou share colonies with these players and never fight them.");
        source.sendSuccess(() -> Component.literal(text.toString()), false);
        return 1;
    }

    private static int factionCreate(CommandSourceStack source, String name) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        // The word argument already stops at spaces but lets through -, . and +, which this
        // pattern rejects: Iron_Guard passes, while iron.guard or a 25-character name fails.
        if (!name.matches("[A-Za-z0-9_]{1,24}")) {
            source.sendFailure(Component.literal("A faction name is 1-24 letters, numbers or underscores."));
            return 0;
        }
        Factions f = Factions.get(player.server);
        // Factions.create decides on name clashes and on whether the player is free to found one;
        // say turns its result into the reply.
        return say(source, f.create(player.getUUID(), name),
                "Faction " + name + " created, and you lead it. Invite people with /prisato faction invite <player>.");
    }

    private static int factionInvite(CommandSourceStack source, String who) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        UUID id = idOf(player.server, who);
        if (id == null) {
            source.sendFailure(Component.literal("No player called " + who + " is known to this server."));
            return 0;
        }
        Factions factions = Factions.get(player.server);
        // The inviter's faction name is read before invite so both messages can name it; the
        // invited player is only messaged when the result is OK.
        String name = factions.of(player.getUUID());
        Factions.Result r = factions.invite(player.getUUID(), id, player.server.getTickCount());
        if (r == Factions.Result.OK) {
            // Tell them right now if they are online.
            ServerPlayer invited = player.server.getPlayerList().getPlayer(id);
            if (invited != null) {
                invited.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                        + " invited you to the faction " + name + ". /prisato faction accept " + name
                        + " to join (the invitation lapses in 10 minutes). You will share colonies: "
                        + "each of you can use the other's Command Tables, storage and workers."));
            }
        }
        // The success text uses the name as typed, while the invitation itself goes to the UUID
        // idOf found.
        return say(source, r, "Invited " + who + " to " + name + ".");
    }

    private static int factionAccept(CommandSourceStack source, String name) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        Factions factions = Factions.get(player.server);
        // accept gets the tick count too, so it can weigh the invitation against the current tick.
        Factions.Result r = factions.accept(player.getUUID(), name, player.server.getTickCount());
        // Only a successful join is announced, and announce runs after accept, so allies are
        // looked up with the new member already counted by Factions.
        if (r == Factions.Result.OK) {
            // Tell the other members who are online.
            announce(player, factions, player.getGameProfile().getName() + " joined the faction.");
        }
        return say(source, r, "You joined the faction " + name + ". You now share colonies with its members.");
    }

    private static int factionDecline(CommandSourceStack source, String name) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        // declineInvite takes no tick count; its result goes straight to say.
        return say(source, Factions.get(player.server).declineInvite(player.getUUID(), name),
                "You turned down the invitation to " + name + ".");
    }

    private static int factionKick(CommandSourceStack source, String who) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        UUID id = idOf(player.server, who);
        if (id == null) {
            source.sendFailure(Component.literal("No player called " + who + " is known to this server."));
            return 0;
        }
        Factions factions = Factions.get(player.server);
        // kick decides whether the sender may remove this player and returns that as a Result;
        // nothing is announced otherwise.
        Factions.Result r = factions.kick(player.getUUID(), id);
        if (r == Factions.Result.OK) {
            // Announced after the kick, through the sender's allies; the removed player gets a
            // message of their own just below.
            announce(player, factions, who + " was removed from the faction.");
            // Tell the removed player too, if online.
            ServerPlayer gone = player.server.getPlayerList().getPlayer(id);
            if (gone != null) {
                gone.sendSystemMessage(Component.literal("You were removed from the faction. "
                        + "You no longer share colonies with its members."));
            }
        }
        return say(source, r, "Removed " + who + " from the faction.");
    }

    /**
     * One path serves promote, demote and transfer: the subcommand fixes the target rank, and
     * setRank decides whether the sender may give it.
     */
    private static int factionRank(CommandSourceStack source, String who, Factions.Rank rank) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        UUID id = idOf(player.server, who);
        if (id == null) {
            source.sendFailure(Component.literal("No player called " + who + " is known to this server."));
            return 0;
        }
        Factions factions = Factions.get(player.server);
        Factions.Result r = factions.setRank(player.getUUID(), id, rank);
        if (r == Factions.Result.OK) {
            // The rank's pretty name is lower-cased to read inside a sentence, e.g. "is now
            // officer of the faction".
            announce(player, factions, who + " is now " + rank.pretty().toLowerCase(Locale.ROOT) + " of the faction.");
        }
        return say(source, r, who + " is now " + rank.pretty().toLowerCase(Locale.ROOT) + ".");
    }

    private static int factionLeave(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        Factions factions = Factions.get(player.server);
        // The faction name is read while the player is still a member, so the notice to the others
        // can still name it.
        String name = factions.of(player.getUUID());
        String leaver = player.getGameProfile().getName();
        Factions.Result r = factions.leave(player.getUUID());
        // Nobody is told if the faction no longer exists after the leave; otherwise the members
        // listed after it, which no longer include the leaver, are sent the notice.
        if (r == Factions.Result.OK && factions.exists(name)) {
            for (UUID id : factions.membersOf(name)) {
                ServerPlayer other = player.server.getPlayerList().getPlayer(id);
                if (other != null) {
                    other.sendSystemMessage(Component.literal("[Faction] " + leaver + " left the faction."));
                }
            }
        }
        return say(source, r, "You left your faction.");
    }

    private static int factionDisband(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return none(source);
        Factions factions = Factions.get(player.server);
        String name = factions.of(player.getUUID());
        // The members are copied before disband so the notice can still reach everyone who was in
        // the faction once it is gone.
        List<UUID> were = new ArrayList<>(factions.membersOf(name));
        Factions.Result r = factions.disband(player.getUUID());
        if (r == Factions.Result.OK) {
            for (UUID id : were) {
                ServerPlayer other = player.server.getPlayerList().getPlayer(id);
                // The disbander is skipped here; they get say's reply instead.
                if (other != null && !id.equals(player.getUUID())) {
                    other.sendSystemMessage(Component.literal("[Faction] " + name
                            + " was disbanded. You no longer share colonies with its members."));
                }
            }
        }
        return say(source, r, "Faction " + name + " disbanded.");
    }

    /** Sends a faction message to the player's allies who are online. */
    private static void announce(ServerPlayer player, Factions factions, String text) {
        // alliesOf is asked with the player, not a faction name, so the recipients are whoever
        // Factions counts as the player's allies at the moment of the call.
        for (UUID id : factions.alliesOf(player.getUUID())) {
            ServerPlayer other = player.server.getPlayerList().getPlayer(id);
            if (other != null) other.sendSystemMessage(Component.literal("[Faction] " + text));
        }
    }

    // ---- zones --------------------------------------------------------------------------------

    /** {@code /prisato zones} … : see your areas, pause them, give them names. */
    private static LiteralArgumentBuilder<CommandSourceStack> zonesCommand() {
        // Bare zones and zones list both list; pause and resume share zonesSwitch and differ only
        // in the flag; rename takes a zone number of at least 1 and a greedy name, so the name may
        // contain spaces.
        return Commands.literal("zones")
                .executes(ctx -> zonesList(ctx.getSource()))
                .then(Commands.literal("list").executes(ctx -> zonesList(ctx.getSource())))
                .then(Commands.literal("pause")
                        .then(Commands.argument("which", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(ZONE_WORDS, b))
                                .executes(ctx -> zonesSwitch(ctx.getSource(), StringArgumentType.getString(ctx, "which"), false))))
                .then(Commands.literal("resume")
                        .then(Commands.argument("which", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(ZONE_WORDS, b))
                                .executes(ctx -> zonesSwitch(ctx.getSource(), StringArgumentType.getString(ctx, "which"), true))))
                .then(Commands.literal("rename")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> zoneRename(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"),
                                                StringArgumentType.getString(ctx, "name"))))));
    }

    /** "Guard zone 3", or "name (guard 3)" when it has been given a name. */
    private static String zoneLabel(AutoZone zone) {
        // Builds the kind's display form from its enum name, keeping the first letter and
        // lower-casing the rest, so GUARD becomes Guard.
        String kind = zone.kind().name().charAt(0) + zone.kind().name().substring(1).toLowerCase(Locale.ROOT);
        return zone.name().isEmpty() ? kind + " zone " + zone.id() : zone.name() + " (" + kind.toLowerCase(Locale.ROOT) + " " + zone.id() + ")";
    }

    private static int zonesList(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        int count = 0;
        // Only tables that tablesOf returns for the player's UUID are listed; the failure text
        // calls them the loaded tables.
        for (CommandTableBlockEntity table : CommandTableBlockEntity.tablesOf(player.getUUID())) {
            for (AutoZone zone : table.zones()) {
                // Each zone is placed by its minimum corner's X and Z, with " - paused" added for
                // a disabled zone.
                String line = "  " + zoneLabel(zone) + (zone.enabled() ? "" : " - paused")
                        + "  at " + zone.min().getX() + ", " + zone.min().getZ();
                source.sendSuccess(() -> Component.literal(line), false);
                count++;
            }
        }
        if (count == 0) {
            source.sendFailure(Component.literal("You have no automatic zones (on loaded tables)."));
        } else {
            source.sendSuccess(() -> Component.literal("/prisato zones pause|resume <all|guard|farm|forest|mine|fish|number>, /prisato zones rename <number> <name>"), false);
        }
        // The command result is the number of zones listed, 0 when there are none.
        return count;
    }

    /**
     * Pauses or resumes the zones matching one word across all of the player's tables and returns
     * how many switched.
     */
    private static int zonesSwitch(CommandSourceStack source, String which, boolean on)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Lower-cased first, so All, GUARD or Farm match.
        String word = which.toLowerCase(Locale.ROOT);
        Integer id = null;
        AutoZone.Kind kind = null;
        // all leaves both filters null, which matches every zone; a number sets the id filter; any
        // other word must equal a Kind name, ignoring case, or the command fails before any table
        // is touched.
        if (!word.equals("all")) {
            try {
                id = Integer.parseInt(word);
            } catch (NumberFormatException notANumber) {
                for (AutoZone.Kind k : AutoZone.Kind.values()) {
                    if (k.name().equalsIgnoreCase(word)) kind = k;
                }
                if (kind == null) {
                    source.sendFailure(Component.literal("Say all, guard, farm, forest, mine, fish, or a zone number."));
                    return 0;
                }
            }
        }
        int changed = 0;
        for (CommandTableBlockEntity table : CommandTableBlockEntity.tablesOf(player.getUUID())) {
            // The loop walks a copy, so changes that setZoneEnabled makes to the table's zone list
            // cannot disturb it.
            for (AutoZone zone : new ArrayList<>(table.zones())) {
                if (id != null && zone.id() != id) continue;
                if (kind != null && zone.kind() != kind) continue;
                // Zones already in the wanted state are skipped, so changed counts only real
                // switches, and repeating the command reports that no zone changed.
                if (zone.enabled() == on) continue;
                // A zone counts only when setZoneEnabled reports success.
                if (table.setZoneEnabled(zone.id(), on)) changed++;
            }
        }
        // Copied into a final local because the reply lambda cannot capture the counter, which
        // changes in the loop.
        final int total = changed;
        if (changed == 0) {
            source.sendFailure(Component.literal("No zone changed (none matched, or they were already "
                    + (on ? "running" : "paused") + ")."));
            return 0;
        }
        // One zone reads "1 zone resumed."; three paused read "3 zones paused: ..." with the hint
        // on bringing them back.
        source.sendSuccess(() -> Component.literal(total + (total == 1 ? " zone " : " zones ")
                + (on ? "resumed." : "paused: guards and workers go back to other work. /prisato zones resume brings them back.")), false);
        return total;
    }

    /**
     * Renames one zone by number, trying the player's tables in order.
     */
    private static int zoneRename(CommandSourceStack source, int id, String name) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        for (CommandTableBlockEntity table : CommandTableBlockEntity.tablesOf(player.getUUID())) {
            // The first table whose renameZone accepts the number ends the search; the reply shows
            // the name trimmed.
            if (table.renameZone(id, name)) {
                source.sendSuccess(() -> Component.literal("Zone " + id + " is now called \"" + name.trim() + "\"."),
                        false);
                return 1;
            }
        }
        source.sendFailure(Component.literal("You have no zone number " + id + " (/prisato zones lists them)."));
        return 0;
    }

    // ---- where ---------------------------------------------------------------------------------

    /** {@code /where}: what the player's workers are doing, and where the nearest and farthest are. */
    private static int where(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        // allWorkersOf is used instead of pick, so the count is not limited to the nearby,
        // non-resting workers the other verbs take.
        List<WorkerEntity> all = ModCommands.allWorkersOf(player);
        if (all.isEmpty()) {
            source.sendFailure(Component.literal("You have no workers in the loaded world."));
            return 0;
        }
        int idle = 0;
        int resting = 0;
        int held = 0;
        int squad = 0;
        int working = 0;
        // Each worker falls in exactly one bucket and the first test that matches wins: a resting
        // worker counts as resting even when held, a held one as held even with an attack-move
        // order, and only the rest are split into squad, idle and working.
        for (WorkerEntity w : all) {
            if (w.isRecovering()) resting++;
            else if (w.isHeld()) held++;
            else if (w.currentOrder() instanceof AttackMoveOrder) squad++;
            else if (w.isIdle()) idle++;
            else working++;
        }

        // Sorted farthest first by squared distance, so the first entry is the farthest, the last
        // the nearest, and the far-off loop below can stop at the first worker within range.
        all.sort(Comparator.comparingDouble((WorkerEntity w) -> w.distanceToSqr(player)).reversed());
        WorkerEntity far = all.get(0);
        WorkerEntity near = all.get(all.size() - 1);

        String summary = all.size() + " workers: " + working + " working, " + idle + " idle, "
                + squad + " with a squad or guarding, " + held + " told to stay, " + resting + " resting.";
        source.sendSuccess(() -> Component.literal(summary), false);
        // Distances are rounded to whole blocks; only the farthest worker's position is given
        // here.
        source.sendSuccess(() -> Component.literal("Nearest: " + Math.round(near.distanceTo(player))
                + " blocks away. Farthest: " + Math.round(far.distanceTo(player)) + " blocks away, at "
                + far.blockPosition().getX() + ", " + far.blockPosition().getY() + ", "
                + far.blockPosition().getZ() + "."), false);

        // Name up to four workers more than 64 blocks away, farthest first.
        int shown = 0;
        for (WorkerEntity w : all) {
            // The list runs farthest first, so the first worker under 64 blocks (compared squared,
            // against 4096) ends the loop; workers at 120, 90 and 30 blocks give two far-off
            // lines.
            if (shown >= 4 || w.distanceToSqr(player) < 64.0 * 64.0) break;
            String line = "  far off: " + w.blockPosition().getX() + ", " + w.blockPosition().getY() + ", "
                    + w.blockPosition().getZ() + " (" + Math.round(w.distanceTo(player)) + " blocks)";
            source.sendSuccess(() -> Component.literal(line), false);
            shown++;
        }
        // The command result is the number of workers counted.
        return all.size();
    }

    // ---- the commands ---------------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> builder(String name) {
        // Two forms share each name: without options the verb runs with an empty word string; with
        // options the greedy argument takes everything after the name, spaces included, for
        // Words.parse.
        return Commands.literal(name)
                .executes(ctx -> run(ctx.getSource(), name, ""))
                .then(Commands.argument("options", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORDS, builder))
                        .executes(ctx -> run(ctx.getSource(), name,
                                StringArgumentType.getString(ctx, "options"))));
    }

    private static int run(CommandSourceStack source, String name, String words)
            throws CommandSyntaxException {
        // A non-player source throws here, so no verb handler ever gets a console source.
        ServerPlayer player = source.getPlayerOrException();
        // Words.parse turns the free words into options; an error text from it ends the command
        // before any worker is touched.
        Words.Options options = Words.parse(words);
        if (options.error() != null) {
            source.sendFailure(Component.literal(options.error()));
            return 0;
        }
        // area is meaningful only to guard, so every other verb refuses it rather than ignore it.
        if (options.area() && !name.equals("guard")) {
            source.sendFailure(Component.literal("\"area\" only works with /guard (/guard area)."));
            return 0;
        }
        // The name has an entry because builder is only used for names present in VERBS when
        // register runs.
        return VERBS.get(name).run(player, options, source);
    }

    /** The workers within reach, nearest first, trimmed to the requested number. */
    private static List<WorkerEntity> pick(ServerPlayer player, int count) {
        // workersOf gives the nearby workers (the no-workers reply speaks of 256 blocks); dead and
        // recovering ones are dropped before sorting nearest first.
        List<WorkerEntity> all = ModCommands.workersOf(player);
        all.removeIf(worker -> !worker.isAlive() || worker.isRecovering());
        all.sort(Comparator.comparingDouble(worker -> worker.distanceToSqr(player)));
        // A count of 0, or one at or above the list size, keeps everyone; otherwise a copy of the
        // nearest count is returned. With 10 workers, count 3 gives the three nearest and count 12
        // gives all 10.
        return count > 0 && count < all.size() ? new ArrayList<>(all.subList(0, count)) : all;
    }

    private static int none(CommandSourceStack source) {
        source.sendFailure(Component.literal(
                "You have no workers nearby (within 256 blocks). A Command Table's Spawn Worker button makes some."));
        return 0;
    }

    /** Sends the confirmation and returns {@code count}. */
    private static int said(CommandSourceStack source, int count, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
        return count;
    }

    private static String shapeName(Formation.Type shape, Words.Options o) {
        // Spacing 1 adds no word; any other value is looked up in Formation.SPACING_NAMES by
        // index. A null shape gives an empty string whatever the spacing, so a caller without a
        // shape gets no suffix.
        String spacing = o.spacing() == 1 ? ""
                : Formation.SPACING_NAMES[o.spacing()].toLowerCase() + " ";
        return shape == null ? "" : " in a " + spacing + shape.label().toLowerCase();
    }

    // ---- follow / guard ----

    private static int follow(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        // The shape goes through as parsed and may be null; follow escorts without guarding.
        return escort(player, o, source, o.shape(), false);
    }

    private static int guard(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        // area or cancel switches guard to the rectangle mode; otherwise it escorts like follow,
        // with guarding on and a circle unless another shape was asked for.
        if (o.area() || o.cancel()) return guardArea(player, o, source);
        return escort(player, o, source, o.shape() == null ? Formation.Type.CIRCLE : o.shape(), true);
    }

    /** Each player's pending first corner for {@code /guard area} — walked to, not typed as coordinates. */
    private static final Map<UUID, BlockPos> CORNERS = new HashMap<>();

    /** Forgets the player's half-set corner. */
    public static void forget(UUID player) {
        // The corner lives only in the static map, so it lasts until it is used, cancelled,
        // forgotten here or the server stops.
        CORNERS.remove(player);
    }

    /**
     * The Command Table of the player's nearest worker whose table is loaded and may be configured by
     * {@code player}; null when there is none.
     */
    private static CommandTableBlockEntity tableFor(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        List<WorkerEntity> workers = ModCommands.workersOf(player);
        // Nearest worker first, so the table chosen belongs to the closest worker that qualifies.
        workers.sort(Comparator.comparingDouble(w -> w.distanceToSqr(player)));
        for (WorkerEntity w : workers) {
            BlockPos table = w.tablePos();
            // Workers without a table, or whose table's chunk is not loaded, are passed over, so
            // the block entity is only read from a loaded chunk.
            if (table == null || !level.hasChunkAt(table)) continue;
            // canConfigure is the permission test; when it fails, the next worker's table is
            // tried.
            if (level.getBlockEntity(table) instanceof CommandTableBlockEntity be && be.canConfigure(player)) return be;
        }
        return null;
    }

    /** Why automation cannot start here, given the cost of the zone being asked for; null when it can. */
    private static String zoneProblem(CommandTableBlockEntity table, long cells) {
        // The checks run in order: the server switch, the table's zone count,
        // CommandTableBlockEntity.playerZoneProblem, then the size cap; the first failing check's
        // text is returned.
        if (!Config.ALLOW_AUTOMATION.get()) return "Automatic zones are switched off on this server.";
        if (table.zones().size() >= Config.MAX_AUTO_ZONES.get())
            return "That table already has as many zones as it may (" + Config.MAX_AUTO_ZONES.get()
                    + "). Remove one in RTS mode first.";
        String mine = CommandTableBlockEntity.playerZoneProblem(table);
        if (mine != null) return mine;
        // cells is the billed count the caller passes, which for a mine is already a quarter of
        // its volume.
        if (cells > Config.MAX_AUTO_ZONE_CELLS.get())
            return "That area is too big (" + cells + " blocks; the limit is "
                    + Config.MAX_AUTO_ZONE_CELLS.get() + ").";
        return null;
    }

    /** Add a zone over {@code a..b} and say so. {@code style} is the mine style or a guard plan. */
    private static int makeZone(ServerPlayer player, CommandSourceStack source,
                                AutoZone.Kind kind, BlockPos a, BlockPos b, int style, String done) {
        // none is also the reply when no worker's table qualifies.
        CommandTableBlockEntity table = tableFor(player);
        if (table == null) return none(source);
        ServerLevel level = player.serverLevel();
        // Both corners must be in loaded chunks and inside the world's bounds, or nothing is
        // added.
        if (!level.hasChunkAt(a) || !level.hasChunkAt(b)
                || !level.isInWorldBounds(a) || !level.isInWorldBounds(b)) {
            source.sendFailure(Component.literal("That area is not loaded, or outside the world."));
            return 0;
        }
        // Farm, guard and fish zones are flat and billed for their footprint; the others for their whole volume.
        long span = kind == AutoZone.Kind.FARM || kind == AutoZone.Kind.GUARD
                || kind == AutoZone.Kind.FISH
                ? 1L : Math.abs(a.getY() - b.getY()) + 1L;
        // Worked: a /chop at radius 16 spans 33 by 33 columns and 24 layers, 33 * 33 * 24 = 26136
        // cells. The first factor is cast to long, so the whole product is computed in long and
        // cannot overflow int.
        long cells = (long) (Math.abs(a.getX() - b.getX()) + 1) * (Math.abs(a.getZ() - b.getZ()) + 1) * span;
        // Mines are billed at a quarter of their volume.
        String problem = zoneProblem(table, kind == AutoZone.Kind.MINE ? cells / 4L : cells);
        if (problem != null) {
            source.sendFailure(Component.literal(problem));
            return 0;
        }
        // The style is set only for mines and guard areas; the other kinds get 0 from their
        // callers, which is not stored.
        AutoZone zone = table.addZone(kind, a, b);
        if (kind == AutoZone.Kind.MINE || kind == AutoZone.Kind.GUARD) zone.setStyle(style);
        // The result is 1, for the one zone made.
        return said(source, 1, done + " (zone " + zone.id() + "; the zones list in RTS mode switches it off or removes it.)");
    }

    /** {@code /chop [radius]}: a forest zone centred on the player. */
    private static int chop(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        BlockPos feet = player.blockPosition();
        // From three blocks below the feet to twenty above.
        int low = feet.getY() - 3;
        int high = feet.getY() + 20;
        // The count is the radius, at most 48, with 16 as the default.
        int r = o.count() > 0 ? Math.min(o.count(), 48) : 16;
        // Shrink the radius until the zone fits the configured cap.
        while (r > 3 && (long) (2 * r + 1) * (2 * r + 1) * (high - low + 1) > Config.MAX_AUTO_ZONE_CELLS.get()) r--;
        // The shrink loop stops at the first radius that fits: with a cap of 10000, radius 16
        // (26136 cells) drops to 9, where 19 * 19 * 24 = 8664. It never goes below 3, so a very
        // small cap leaves the 7x7 zone for makeZone to refuse.
        return makeZone(player, source, AutoZone.Kind.FOREST,
                new BlockPos(feet.getX() - r, low, feet.getZ() - r),
                new BlockPos(feet.getX() + r, high, feet.getZ() + r), 0,
                "The workers cut every tree within " + r + " blocks of you, and replant");
    }

    /** {@code /farm [size]}: a farm zone on the ground where the player stands. */
    private static int farm(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        // The zone lies one block under the player's feet, on the ground layer, and is one block
        // thick.
        BlockPos ground = player.blockPosition().below();
        // The count is the side length, at most 41, halved into h with rounding down, so an even
        // size gives the next odd side: 9 gives 9x9 and 10 gives 11x11, while 1 or 2 still give
        // 3x3 because h is at least 1.
        int size = o.count() > 0 ? Math.min(o.count(), 41) : 9;
        int h = Math.max(1, size / 2);
        // Shrink until the footprint fits the configured cap.
        while (h > 1 && (long) (2 * h + 1) * (2 * h + 1) > Config.MAX_AUTO_ZONE_CELLS.get()) h--;
        // Shrinking stops at h = 1, a 3x3 footprint, even if that still exceeds the cap; makeZone
        // then reports the area as too big.
        return makeZone(player, source, AutoZone.Kind.FARM,
                new BlockPos(ground.getX() - h, ground.getY(), ground.getZ() - h),
                new BlockPos(ground.getX() + h, ground.getY(), ground.getZ() + h), 0,
                "A " + (2 * h + 1) + "x" + (2 * h + 1) + " farm where you stand: the workers till, "
                        + "water, plant and harvest it");
    }

    /** {@code /fish [size]}: a fishing zone where the player stands; idle workers fish from its shore. */
    private static int fish(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        // Checked before anything else, and replied to with a translated message rather than
        // literal text.
        if (!Config.FISHING_ENABLED.get()) {
            source.sendFailure(Component.translatable("message.prisato.fishing_off"));
            return 0;
        }
        BlockPos ground = player.blockPosition().below();
        int size = o.count() > 0 ? Math.min(o.count(), 61) : 15;
        // The size defaults to 15 (a 15x15 zone) and is capped at 61; h is at least 2, so the
        // smallest fishing zone is 5x5.
        int h = Math.max(2, size / 2);
        while (h > 2 && (long) (2 * h + 1) * (2 * h + 1) > Config.MAX_AUTO_ZONE_CELLS.get()) h--;
        return makeZone(player, source, AutoZone.Kind.FISH,
                new BlockPos(ground.getX() - h, ground.getY(), ground.getZ() - h),
                new BlockPos(ground.getX() + h, ground.getY(), ground.getZ() + h), 0,
                "A " + (2 * h + 1) + "x" + (2 * h + 1)
                        + " fishing zone where you stand: idle workers fish from the shore");
    }

    /** {@code /mine [size]}: a mine zone under where the player stands, up to 40 blocks deep. */
    private static int mine(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        BlockPos feet = player.blockPosition();
        // The floor is 40 blocks below the feet but stays at least 4 above the world's bottom, and
        // the top is the block under the feet, so the zone's height is feet minus floor.
        int floor = Math.max(player.serverLevel().getMinBuildHeight() + 4, feet.getY() - 40);
        // The count is a side length halved into a radius: the default 16 gives r = 8, a 17x17
        // mine; 48 gives 49x49; a count of 7 or less still gives r = 3, 7x7.
        int r = Math.max(3, (o.count() > 0 ? Math.min(o.count(), 48) : 16) / 2);
        // Mines are billed at a quarter of their volume, so the cap is compared against four times the limit.
        while (r > 3 && (long) (2 * r + 1) * (2 * r + 1) * (feet.getY() - floor) > 4L * Config.MAX_AUTO_ZONE_CELLS.get()) r--;
        // Style 1 (strip + seek) unless the player asked for another.
        int style = o.style() >= 0 ? o.style() : 1;
        // A negative style from the options means none was given; the reply calls style 1 strip +
        // seek and any other value seek ores.
        return makeZone(player, source, AutoZone.Kind.MINE,
                new BlockPos(feet.getX() - r, floor, feet.getZ() - r),
                new BlockPos(feet.getX() + r, feet.getY() - 1, feet.getZ() + r), style,
                "A " + (2 * r + 1) + "x" + (2 * r + 1) + " mine under where you stand ("
                        + (style == 1 ? "strip + seek ores" : "seek ores") + "): the workers dig a shaft and mine out the ore");
    }

    /**
     * {@code /guard area}: guard a RECTANGLE, set by walking to two opposite corners.
     * {@code /guard area cancel} forgets a pending corner, or removes the guard area you stand in.
     */
    private static int guardArea(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        UUID id = player.getUUID();
        // Corners are taken at the block under the player, so a corner is the ground they stand
        // on.
        BlockPos here = player.blockPosition().below();

        if (o.cancel()) {
            // cancel first drops a pending corner; only when there is none does it look for a
            // guard area to remove.
            if (CORNERS.remove(id) != null) return said(source, 1, "Forgot the corner you had set.");
            CommandTableBlockEntity table = tableFor(player);
            if (table != null) {
                for (AutoZone zone : table.zones()) {
                    // The player counts as inside when within 2 blocks of the zone's X and Z
                    // edges, so standing just outside still works; height is ignored and the first
                    // matching guard zone is removed.
                    if (zone.kind() == AutoZone.Kind.GUARD
                            && here.getX() >= zone.min().getX() - 2 && here.getX() <= zone.max().getX() + 2
                            && here.getZ() >= zone.min().getZ() - 2 && here.getZ() <= zone.max().getZ() + 2) {
                        table.removeZone(zone.id());
                        return said(source, 1, "Guard area " + zone.id() + " removed. Its guards go back to work.");
                    }
                }
            }
            source.sendFailure(Component.literal("You are not in a guard area, and have set no corner."));
            return 0;
        }

        // Without a stored corner this call only records one; the area is made on the next call
        // from elsewhere.
        BlockPos first = CORNERS.get(id);
        if (first == null) {
            CORNERS.put(id, here);
            return said(source, 1, "First corner set at " + here.getX() + ", " + here.getZ()
                    + ". Walk to the opposite corner and type /guard area again (or /guard area cancel).");
        }
        // Width and depth count blocks inclusively: corners at X 10 and 14 give width 5, at Z 20
        // and 22 depth 3, so that 5x3 area passes the minimum.
        int width = Math.abs(here.getX() - first.getX()) + 1;
        int depth = Math.abs(here.getZ() - first.getZ()) + 1;
        if (width < 3 || depth < 3) {
            // Keep the first corner: the mistake is a step the walk can correct, not a reason to start over.
            source.sendFailure(Component.literal("That area is only " + width + "x" + depth
                    + ": walk farther from the first corner (at least 3 blocks each way)."));
            return 0;
        }
        // The table is looked up only once the rectangle itself is acceptable.
        CommandTableBlockEntity table = tableFor(player);
        if (table == null) return none(source);
        // Guard areas are billed by footprint, width times depth.
        String problem = zoneProblem(table, (long) width * depth);
        if (problem != null) {
            source.sendFailure(Component.literal(problem));
            return 0;
        }
        // The corner is dropped only once the rectangle, table and limits have all passed, so an
        // area that is too big or a missing table leaves it set for another try.
        CORNERS.remove(id);

        // A count given with the command picks the crew through GuardPlan.crewChoice; 0 leaves it
        // automatic, as the reply says.
        int crew = o.count() > 0 ? GuardPlan.crewChoice(o.count()) : 0;
        GuardPlan.Settings settings = new GuardPlan.Settings(
                GuardPlan.Mode.values()[Math.max(0, o.mode())], Math.max(0, o.reach()), crew);
        // GuardPlan.crew works out the guard count for the reply from the rectangle and the
        // settings.
        int guards = GuardPlan.crew(width, depth, settings);
        // The second corner takes the first corner's height, so the zone is flat at that level;
        // GuardPlan.encode packs the settings into the zone's style.
        return makeZone(player, source, AutoZone.Kind.GUARD, first,
                new BlockPos(here.getX(), first.getY(), here.getZ()), GuardPlan.encode(settings),
                "Guard area " + width + "x" + depth + " set: " + guards + " guards"
                        + (crew == 0 ? " (automatic)" : "") + ". Idle workers are posted along its edge");
    }

    private static int escort(ServerPlayer player, Words.Options o, CommandSourceStack source,
                              Formation.Type shape, boolean guard) {
        // pick supplies the nearest living, non-recovering workers, trimmed to the count.
        List<WorkerEntity> workers = pick(player, o.count());
        if (workers.isEmpty()) return none(source);
        // Any hold from stay or come is cleared before the escort is set up.
        for (WorkerEntity worker : workers) worker.setHeld(false);
        CombatDirector.escort(player.serverLevel(), player, workers, shape, o.spacing(), o.width(), guard);
        // The result is the number of workers given the order.
        return said(source, workers.size(),
                workers.size() + (guard ? " workers guard you" : " workers follow you")
                        + shapeName(shape, o) + ". /work sends them back to work.");
    }

    // ---- stay / come / work / charge / home ----

    private static int stay(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        List<WorkerEntity> workers = pick(player, o.count());
        if (workers.isEmpty()) return none(source);
        for (WorkerEntity worker : workers) {
            // Drop their current orders too.
            worker.clearOrders();
            worker.setHeld(true);
        }
        return said(source, workers.size(),
                workers.size() + " workers stay where they are. /work releases them.");
    }

    private static int come(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        List<WorkerEntity> workers = pick(player, o.count());
        if (workers.isEmpty()) return none(source);
        for (WorkerEntity worker : workers) worker.setHeld(true);
        // Held, so they wait where they arrive until /work.
        CombatDirector.command(player.serverLevel(), workers, player.blockPosition(),
                3, o.shape(), o.spacing(), o.width(), -1, false, true);
        // With no shape given, shapeName returns nothing, so the reply has no shape suffix.
        return said(source, workers.size(),
                workers.size() + " workers come to you" + shapeName(o.shape(), o) + " and wait. /work releases them.");
    }

    /**
     * {@code /work}: release the player's workers anywhere in the loaded world (or the nearest few, given a
     * count) from holds and orders, back to their jobs.
     */
    private static int work(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        // allWorkersOf is used instead of pick, so the list is not stripped of resting workers
        // before the release.
        List<WorkerEntity> workers = ModCommands.allWorkersOf(player);
        workers.sort(Comparator.comparingDouble(w -> w.distanceToSqr(player)));
        // Trimmed the same way as pick: a count of 0, or one at or above the total, keeps
        // everyone.
        if (o.count() > 0 && o.count() < workers.size()) {
            workers = new ArrayList<>(workers.subList(0, o.count()));
        }
        if (workers.isEmpty()) return none(source);
        for (WorkerEntity worker : workers) {
            // The hold is lifted and the orders cleared, leaving each worker with no command from
            // the player.
            worker.setHeld(false);
            worker.clearOrders();
        }
        return said(source, workers.size(), workers.size() + " workers go back to work.");
    }

    private static int charge(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        // Ray-picks up to 64 blocks, ignoring fluids (the false argument); anything but a block
        // hit is refused.
        HitResult hit = player.pick(64.0, 1.0F, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            source.sendFailure(Component.literal("Look at a place within 64 blocks."));
            return 0;
        }
        // The target is the block above the one looked at, the space standing on it.
        BlockPos target = ((BlockHitResult) hit).getBlockPos().above();

        // Prefer the workers already escorting — the point is to send the army you have, not pull in strangers.
        List<WorkerEntity> workers = escorting(player);
        // Only with no escort does charge fall back to nearby workers, and only then does the
        // count matter.
        if (workers.isEmpty()) workers = pick(player, o.count());
        if (workers.isEmpty()) return none(source);

        Vec3 look = player.getLookAngle();
        // Facing in whole degrees from the look's horizontal direction, measured from +X toward
        // +Z: a look along +Z gives atan2 = 90, plus 360 is 450, which mod 360 is 90. Adding 360
        // first keeps negative angles positive, so -90 becomes 270.
        int facing = (int) Math.round(Math.toDegrees(Math.atan2(look.z, look.x)) + 360.0) % 360;
        for (WorkerEntity worker : workers) worker.setHeld(false);

        // A charge is a line unless another shape was asked for.
        Formation.Type shape = o.shape() == null ? Formation.Type.LINE : o.shape();
        CombatDirector.command(player.serverLevel(), workers, target, 3, shape, o.spacing(), o.width(), facing, false, false);
        return said(source, workers.size(),
                workers.size() + " workers charge to where you are looking"
                        + shapeName(shape, o) + ", and fight what they meet.");
    }

    /**
     * Sends each picked worker that has a table back to it, lifting any hold.
     */
    private static int home(ServerPlayer player, Words.Options o, CommandSourceStack source) {
        List<WorkerEntity> workers = pick(player, o.count());
        if (workers.isEmpty()) return none(source);
        int sent = 0;
        for (WorkerEntity worker : workers) {
            // Workers without a table are skipped and not counted, so sent can be below the number
            // picked, and 0 when none has a table.
            BlockPos table = worker.tablePos();
            if (table == null) continue;
            worker.setHeld(false);
            // Each worker is ordered to the bottom centre of the block above its own table.
            worker.setOrder(new MoveToOrder(Vec3.atBottomCenterOf(table.above()), 3.0));
            sent++;
        }
        return said(source, sent, sent + " workers walk back to their Command Table.");
    }

    // ---- reshaping in place ----

    /** {@code /line} and the rest: reform the workers you are already with, where you are. */
    private static int reshape(ServerPlayer player, Words.Options o, CommandSourceStack source,
                               Formation.Type shape) {
        // A one-element array is passed to escortWorkers so it can report whether the current
        // escort is guarding; reshape reads that flag back afterwards.
        boolean[] guard = { false };
        List<WorkerEntity> workers = escorting(player, guard);
        // Only with no escort are nearby workers taken instead, trimmed to the count.
        if (workers.isEmpty()) workers = pick(player, o.count());
        if (workers.isEmpty()) return none(source);
        for (WorkerEntity worker : workers) worker.setHeld(false);
        // The escort is started again with the new shape and the guard flag read back, so
        // reshaping guards keeps them guarding.
        CombatDirector.escort(player.serverLevel(), player, workers, shape, o.spacing(), o.width(), guard[0]);
        return said(source, workers.size(),
                workers.size() + " workers take a " + shape.label().toLowerCase()
                        + " with you" + shapeName(null, o) + (guard[0] ? " (guarding)" : "") + ".");
    }

    /** The workers currently escorting {@code player}, so "charge" and reshape use the party you have. */
    private static List<WorkerEntity> escorting(ServerPlayer player) {
        // Same lookup without asking for the guard flag.
        return escorting(player, null);
    }

    private static List<WorkerEntity> escorting(ServerPlayer player, boolean[] guard) {
        // The ids from CombatDirector go into a LinkedHashSet, which drops repeats and keeps their
        // order.
        Set<UUID> ids = new LinkedHashSet<>(CombatDirector.escortWorkers(player.getUUID(), guard));
        ServerLevel level = player.serverLevel();
        List<WorkerEntity> workers = new ArrayList<>();
        for (UUID id : ids) {
            // Ids are resolved only in the player's current level; ones not found there, not
            // workers, or dead are left out.
            if (level.getEntity(id) instanceof WorkerEntity worker && worker.isAlive()) workers.add(worker);
        }
        return workers;
    }

    /**
     * {@code /prisato help}: what THIS server allows. Generated from {@link #HELP}, which holds the same
     * names as {@link #VERBS}, so running a command and asking for help can never disagree.
     */
    private static int help(CommandSourceStack source) {
        // One heading line explains the option words, then one line per entry in HELP, which
        // already lacks disabled verbs.
        source.sendSuccess(() -> Component.literal(
                "RTS Colony commands (also /prisato <command>): optional words after each: a number or all, "
                        + "a shape (line, column, wedge, square (box), circle, loose), tight or spread, narrow or wide."), false);
        HELP.forEach((name, text) -> source.sendSuccess(
                () -> Component.literal("  /" + name + " - " + text), false));
        // The command result is the number of commands listed.
        return HELP.size();
    }
}
