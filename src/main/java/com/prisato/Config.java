/*
 * Declares every tunable setting as a static handle into one of two NeoForge config specs, and
 * fills them all in a single static initializer. Each handle comes from chaining comment(...) with
 * a define call on a builder. The comment text becomes the help written above that key in the
 * config file, and the string key, not the Java field name, is what the file stores. Once a
 * builder's last entry is defined, build() turns it into SPEC or SERVER_SPEC. Values are then read
 * through each handle's get().
 */
package com.prisato;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** All tunable settings. */
public class Config {
    /**
     * Builder for the larger spec. It is a static field initializer written above the static
     * block, so it already exists when the block starts chaining defines onto it.
     */
    private static final ModConfigSpec.Builder COMMON_BUILDER = new ModConfigSpec.Builder();

    /**
     * Hard per-table cap, stored under the key maxWorkersPerTable. Renaming the Java field leaves
     * saved files readable, but changing the key string leaves any value saved under the old key
     * unread.
     */
    public static final ModConfigSpec.IntValue MAX_WORKERS_CAP;
    /**
     * Starting value for a new table. It accepts 1 to 500, the same bounds as the cap, and nothing
     * in this spec compares the two settings.
     */
    public static final ModConfigSpec.IntValue DEFAULT_MAX_WORKERS;
    /**
     * Lowest respawn delay a player may pick, in seconds. The range 0 to 3600 means an admin can
     * allow no delay at all or demand up to an hour.
     */
    public static final ModConfigSpec.IntValue MIN_RESPAWN_SECONDS;
    public static final ModConfigSpec.BooleanValue GIVE_STARTER_TABLE;
    /**
     * Stored as workerPathBreaking. Which blocks may be broken is given by the block tag named in
     * the comment on its define.
     */
    public static final ModConfigSpec.BooleanValue PATH_BREAKING;
    public static final ModConfigSpec.BooleanValue PATH_PLACING;
    public static final ModConfigSpec.BooleanValue WATER_CLUTCH;
    /**
     * Only matters when the water clutch itself is on. With the default false, the clutch is shown
     * as an effect and never changes the world.
     */
    public static final ModConfigSpec.BooleanValue REAL_CLUTCH_WATER;
    /**
     * Stored as rtsMaxDistance, in blocks from the table. 0 is the default and adds no limit
     * beyond the loaded chunks.
     */
    public static final ModConfigSpec.IntValue RTS_RADIUS;
    /**
     * Distance of the player's body from the table, not of the camera. It accepts 8 to 512 and
     * defaults to 64.
     */
    public static final ModConfigSpec.IntValue RTS_SESSION_DISTANCE;
    /**
     * Declared here but defined last in the static block, just before the larger spec is built.
     */
    public static final ModConfigSpec.IntValue SCAFFOLD_SECONDS;
    /**
     * Stored as maxOrderBlocks. The bounds are 16 to 250,000, written with underscore digit
     * separators.
     */
    public static final ModConfigSpec.IntValue MAX_TASK_BLOCKS;
    /**
     * The only DoubleValue here. Its bounds are doubles, so a fractional reach such as 4.5 is
     * accepted between 3.0 and 12.0.
     */
    public static final ModConfigSpec.DoubleValue WORKER_REACH;
    /**
     * Stored as blueprintCarveFootprint. True also digs out filled cells inside the footprint;
     * false digs only where the blueprint stores air.
     */
    public static final ModConfigSpec.BooleanValue BLUEPRINT_CARVE;
    public static final ModConfigSpec.IntValue MAX_BLUEPRINT_BLOCKS;
    public static final ModConfigSpec.BooleanValue ALLOW_FLUID_TOOL;
    /**
     * Only lava placement depends on this. Water and draining follow ALLOW_FLUID_TOOL alone.
     */
    public static final ModConfigSpec.BooleanValue ALLOW_LAVA;
    /**
     * Size limit for a single fluid-tool use. It accepts 1 to 16,384 blocks and defaults to 512.
     */
    public static final ModConfigSpec.IntValue MAX_FLUID_BLOCKS;
    public static final ModConfigSpec.BooleanValue ALLOW_INCOMPLETE_BUILDS;
    /**
     * Applies to tables that have automatic zones or jobs, as described where it is defined.
     */
    public static final ModConfigSpec.BooleanValue KEEP_COLONY_LOADED;
    public static final ModConfigSpec.BooleanValue ALLOW_FREE_MATERIALS;
    public static final ModConfigSpec.BooleanValue ALLOW_BLUEPRINT_DESIGN;
    public static final ModConfigSpec.BooleanValue ALLOW_CRYSTAL_ATTACK;
    public static final ModConfigSpec.BooleanValue LOCK_TABLE_INVENTORY;
    /**
     * 0 means no limit, and the range tops out at 100. The define's text says ops are exempt.
     */
    public static final ModConfigSpec.IntValue MAX_TABLES_PER_PLAYER;
    public static final ModConfigSpec.BooleanValue PROTECT_TABLES;
    /**
     * Accepts 0 to 1024. At 0, no chest can be linked as extra storage.
     */
    public static final ModConfigSpec.IntValue MAX_STORAGE_CHESTS;
    public static final ModConfigSpec.BooleanValue AUTO_STORAGE;
    public static final ModConfigSpec.BooleanValue AUTO_CRAFT;
    public static final ModConfigSpec.BooleanValue WORKER_BLINK;
    /**
     * Stored as workerBlinkSeconds. It only has an effect while WORKER_BLINK is true.
     */
    public static final ModConfigSpec.IntValue BLINK_SECONDS;
    /**
     * Stored as recallLostWorkers.
     */
    public static final ModConfigSpec.BooleanValue WORKER_RECALL;
    public static final ModConfigSpec.BooleanValue FISHING_ENABLED;
    /**
     * A rough average wait, accepting 3 to 300 seconds. The define's text says the real wait
     * varies.
     */
    public static final ModConfigSpec.IntValue FISHING_SECONDS_PER_CATCH;
    public static final ModConfigSpec.BooleanValue ALLOW_AUTOMATION;
    /**
     * Stored as maxAutomaticZones, per colony, from 1 to 64.
     */
    public static final ModConfigSpec.IntValue MAX_AUTO_ZONES;
    /**
     * Stored as maxZoneBlocks. The same 100 to 400,000 range and 40,000 default as
     * MAX_BLUEPRINT_BLOCKS, but a separate key.
     */
    public static final ModConfigSpec.IntValue MAX_AUTO_ZONE_CELLS;
    /**
     * Stored as protectWorkersFromOtherPlayers.
     */
    public static final ModConfigSpec.BooleanValue PROTECT_WORKERS;
    public static final ModConfigSpec.BooleanValue MINE_WIDE_TUNNELS;
    public static final ModConfigSpec.BooleanValue SHORT_COMMANDS;
    public static final ModConfigSpec.BooleanValue DEFEND_BASE;
    /**
     * Radius around the table for the base-defence squad. It accepts 8 to 96 and defaults to 32,
     * compared with 1 to 16 for AUTO_DEFEND_RADIUS.
     */
    public static final ModConfigSpec.IntValue DEFEND_BASE_RADIUS;
    public static final ModConfigSpec.BooleanValue WORKER_RETREAT;
    public static final ModConfigSpec.BooleanValue WORKER_SCAVENGE;
    public static final ModConfigSpec.BooleanValue SEND_ALERTS;
    /**
     * Limit across all of a player's tables. 0, the default, adds nothing beyond each table's own
     * cap.
     */
    public static final ModConfigSpec.IntValue MAX_WORKERS_PER_PLAYER;
    /**
     * Same scheme as MAX_WORKERS_PER_PLAYER: 0 adds nothing beyond each table's own zone limit.
     */
    public static final ModConfigSpec.IntValue MAX_ZONES_PER_PLAYER;
    /**
     * List of command names. The element validator accepts only String instances, and the list may
     * be empty; it starts as List.of().
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DISABLED_COMMANDS;
    /**
     * Stored as continueAttackAfterKill.
     */
    public static final ModConfigSpec.BooleanValue CONTINUE_AFTER_KILL;
    /**
     * Stored as stayAfterMoveSeconds, from 0 to 3600. The default of 60 keeps a moved worker in
     * place for one minute.
     */
    public static final ModConfigSpec.IntValue PARK_AFTER_MOVE;
    /**
     * Stored as formationsHoldUntilDismissed.
     */
    public static final ModConfigSpec.BooleanValue FORMATIONS_HOLD;
    public static final ModConfigSpec.BooleanValue PACK_TABLE_ON_BREAK;
    /**
     * Entity ids or modid:* patterns. Like the other three string lists, it takes only String
     * elements and may be empty.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FRIENDLY_MOBS;
    /**
     * Same format as FRIENDLY_MOBS. It names creatures to treat as hostile.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> HOSTILE_MOBS;
    /**
     * Same format again. It names creatures that are never treated as hostile.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PEACEFUL_MOBS;
    /**
     * Stored as showManualOnFirstJoin.
     */
    public static final ModConfigSpec.BooleanValue SHOW_MANUAL_ON_JOIN;
    public static final ModConfigSpec.BooleanValue WORKER_ARMOUR;
    /**
     * Stored as workerAutoDefend. Its distance comes from AUTO_DEFEND_RADIUS.
     */
    public static final ModConfigSpec.BooleanValue AUTO_DEFEND;
    /**
     * Accepts 1 to 16 blocks and defaults to 5, much shorter than the base-defence radius.
     */
    public static final ModConfigSpec.IntValue AUTO_DEFEND_RADIUS;
    public static final ModConfigSpec.BooleanValue RESPECT_PROTECTIONS;
    public static final ModConfigSpec.BooleanValue RTS_INVULNERABLE;
    /**
     * Assigned only after every common define, at the end of the first half of the static block.
     */
    public static final ModConfigSpec SPEC;

    // A second, separately built spec for the settings about fights between players.
    private static final ModConfigSpec.Builder SERVER_BUILDER = new ModConfigSpec.Builder();
    /**
     * Belongs to SERVER_SPEC, not SPEC. It is built on SERVER_BUILDER further down.
     */
    public static final ModConfigSpec.BooleanValue WORKERS_ATTACK_PLAYERS;
    /**
     * Also in SERVER_SPEC. It is the second and last entry of that spec.
     */
    public static final ModConfigSpec.BooleanValue WORKERS_ATTACK_WORKERS;
    /**
     * Built from SERVER_BUILDER once both player-fight entries are defined.
     */
    public static final ModConfigSpec SERVER_SPEC;

    static {
        // Each chain below follows the same pattern. comment(...) attaches its lines to the entry
        // defined next, and defineInRange takes the key, the default and the inclusive minimum and
        // maximum. Here the default is 50, within 1 to 500.
        MAX_WORKERS_CAP = COMMON_BUILDER
            .comment("Hard cap on how many workers one Command Table may keep alive.",
                     "Players cannot raise the in-game setting above this. Protects server performance.")
            .defineInRange("maxWorkersPerTable", 50, 1, 500);
        // Default 10, within 1 to 500. It is the value a new table starts from, not an upper
        // bound.
        DEFAULT_MAX_WORKERS = COMMON_BUILDER
            .comment("Max-workers value a freshly placed table starts with.")
            .defineInRange("defaultMaxWorkers", 10, 1, 500);
        // Default 5 seconds, within 0 to 3600.
        MIN_RESPAWN_SECONDS = COMMON_BUILDER
            .comment("Lowest respawn delay (seconds) a player may choose.")
            .defineInRange("minRespawnSeconds", 5, 0, 3600);
        // define with a boolean default creates a BooleanValue. The same holds for every
        // define(...) call below.
        GIVE_STARTER_TABLE = COMMON_BUILDER
            .comment("Give every player one Command Table the first time they join a world.")
            .define("giveStarterTable", true);
        // The tag named in this text is resolved elsewhere, by whatever reads this flag.
        PATH_BREAKING = COMMON_BUILDER
            .comment("Workers may break blocks (see tag prisato:path_breakable) to reach an order: hills, trees.")
            .define("workerPathBreaking", true);
        PATH_PLACING = COMMON_BUILDER
            .comment("Workers may place temporary scaffold blocks to bridge gaps and build up to an order.")
            .define("workerPathPlacing", true);
        // Covers both the fall survival and the permission to path down cliffs. REAL_CLUTCH_WATER
        // then decides whether the water is real.
        WATER_CLUTCH = COMMON_BUILDER
            .comment("Workers survive big falls by placing (and then picking up) a water source, and may path down cliffs.")
            .define("workerWaterClutch", true);
        // Off by default, so the world is never changed by a clutch unless an admin opts in.
        REAL_CLUTCH_WATER = COMMON_BUILDER
            .comment("If true, the water clutch places a REAL water block (and picks it up again).",
                     "Default false: workers show the splash and take no fall damage, but never touch the world.",
                     "Real water can leave pools behind when several workers land next to each other.")
            .define("realClutchWater", false);
        // Default 0, within 0 to 8192. 0 is the value documented as adding no extra limit.
        RTS_RADIUS = COMMON_BUILDER
            .comment("How far (blocks, from its Command Table) a player may command workers and build in RTS mode, on top of",
                     "the real limit: the chunks the player has loaded (the view distance). 0 = no extra limit.")
            .defineInRange("rtsMaxDistance", 0, 0, 8192);
        // Default 64, within 8 to 512. The minimum of 8 means the session can never end at a
        // shorter distance than that.
        RTS_SESSION_DISTANCE = COMMON_BUILDER
            .comment("An RTS session ends if the player's own body ends up farther than this (blocks) from the Command Table",
                     "(pushed by a mob or water, say). The camera itself can go as far as the loaded chunks.")
            .defineInRange("rtsSessionDistance", 64, 8, 512);
        // Default 30,000, within 16 to 250,000.
        MAX_TASK_BLOCKS = COMMON_BUILDER
            .comment("Largest dig/build area (in blocks) a player may order at once.")
            .defineInRange("maxOrderBlocks", 30_000, 16, 250_000);
        // Default 6.0, within 3.0 to 12.0. The last line of this text notes that the stand-spot
        // search gets slower as reach grows, so raising the maximum has a cost.
        WORKER_REACH = COMMON_BUILDER
            .comment("How far (blocks) a worker can break and place from where it stands. Vanilla players reach about",
                     "4.5; the workers used the same. Raising this is the single biggest thing you can do about workers",
                     "getting stuck: most of the time they are not lost, they simply cannot find anywhere to STAND that",
                     "is within arm's reach of the next block, so the cell is put off and tried again later. Twice the",
                     "reach is eight times the volume of places to stand from.",
                     "6-8 is a good middle ground. Much higher and they look like they are building by telekinesis,",
                     "and the search for somewhere to stand gets slower (it is bounded, but it widens in steps).")
            .defineInRange("workerReach", 6.0, 3.0, 12.0);
        // Default true. The text records that only currently filled cells are added, so flat
        // ground adds no cells.
        BLUEPRINT_CARVE = COMMON_BUILDER
            .comment("When a blueprint is placed, dig out everything standing inside its footprint, not just the cells the",
                     "plan itself marks as empty. This is what the placement overlay shows, so a building put into a hillside",
                     "is really cut into the hill instead of being built around the dirt. Only cells that actually have",
                     "something in them right now are added to the job, so a plan on flat ground costs nothing extra.",
                     "Set to false for the old behaviour (dig only where the blueprint file stores air).")
            .define("blueprintCarveFootprint", true);
        // Default 40,000, within 100 to 400,000. It counts non-air blocks only.
        MAX_BLUEPRINT_BLOCKS = COMMON_BUILDER
            .comment("Largest blueprint (non-air blocks) that can be saved or built.")
            .defineInRange("maxBlueprintBlocks", 40_000, 100, 400_000);
        // Gates the whole fluid tool. ALLOW_LAVA and MAX_FLUID_BLOCKS narrow what it may do.
        ALLOW_FLUID_TOOL = COMMON_BUILDER
            .comment("Allow the water/lava tool: workers place or drain fluid anywhere, for free (their endless bucket).")
            .define("allowFluidTool", true);
        ALLOW_LAVA = COMMON_BUILDER
            .comment("Allow the fluid tool to place LAVA (water and draining are always allowed when the tool is).")
            .define("allowLava", true);
        // Default 512, within 1 to 16,384.
        MAX_FLUID_BLOCKS = COMMON_BUILDER
            .comment("Largest area (blocks) the fluid tool may place or drain at once.")
            .defineInRange("maxFluidBlocks", 512, 1, 16_384);
        // Default true. When false, a building starts only when its materials are fully covered.
        ALLOW_INCOMPLETE_BUILDS = COMMON_BUILDER
            .comment("Start a building even when the storage is short of materials (survival): the workers build what they",
                     "can, make what they can from the raw materials, and wait for the rest. The Materials list (paper icon in",
                     "the RTS screen) says what to bring. Off: a building is only started when everything is covered.")
            .define("allowIncompleteBuilds", true);
        // Default true. When false, a colony works only while a player keeps its chunk loaded.
        KEEP_COLONY_LOADED = COMMON_BUILDER
            .comment("A Command Table with automatic zones or jobs keeps its own chunk loaded, so the colony carries on working",
                     "when the player walks away. Off: the colony only works while a player is near enough to load it.")
            .define("keepColonyLoaded", true);
        ALLOW_FREE_MATERIALS = COMMON_BUILDER
            .comment("Let table owners switch their colony to free materials (like creative mode) for building.")
            .define("allowFreeMaterials", true);
        ALLOW_BLUEPRINT_DESIGN = COMMON_BUILDER
            .comment("Allow players to design blueprints in the flat creative design world.")
            .define("allowBlueprintDesign", true);
        ALLOW_CRYSTAL_ATTACK = COMMON_BUILDER
            .comment("Allow the end-crystal attack style (costs one End Crystal each; hurts only enemies, never blocks).")
            .define("allowCrystalAttack", true);
        LOCK_TABLE_INVENTORY = COMMON_BUILDER
            .comment("Only the owner (or an op) may open a Command Table's inventory.")
            .define("lockTableInventory", true);
        // Default 1, within 0 to 100. 0 is the value documented as no limit.
        MAX_TABLES_PER_PLAYER = COMMON_BUILDER
            .comment("How many Command Tables one player may place (0 = no limit). Ops are not limited.")
            .defineInRange("maxTablesPerPlayer", 1, 0, 100);
        PROTECT_TABLES = COMMON_BUILDER
            .comment("Only the owner (or an op) can break a Command Table.")
            .define("protectTables", true);
        // Default 128, within 0 to 1024.
        MAX_STORAGE_CHESTS = COMMON_BUILDER
            .comment("How many chests/barrels one colony may link as extra storage with the Storage tool.")
            .defineInRange("maxStorageChests", 128, 0, 1024);
        // The text fixes a radius of 10 blocks from the table. That number is part of the help,
        // not a setting of its own.
        AUTO_STORAGE = COMMON_BUILDER
            .comment("When the colony's storage is nearly full, workers build a new chest within 10 blocks of the Command Table",
                     "(from a chest in the storage, or one crafted from its wood) and link it as storage.")
            .define("autoStorage", true);
        WORKER_BLINK = COMMON_BUILDER
            .comment("A worker that cannot walk to where it has to work (or takes far too long) appears next to the spot with",
                     "a puff of smoke, like a unit in an RTS. Turn off for strictly walking workers (they may get stuck more).")
            .define("workerBlink", true);
        // Default 15, within 3 to 120 seconds.
        BLINK_SECONDS = COMMON_BUILDER
            .comment("A worker only appears at its work spot after this many seconds of making no progress toward it.",
                     "Walking that is still getting closer is never interrupted.")
            .defineInRange("workerBlinkSeconds", 15, 3, 120);
        AUTO_CRAFT = COMMON_BUILDER
            .comment("In survival, workers that are short of a building material craft it from other materials in the",
                     "shared storage (planks from logs, stairs from planks, torches from coal and sticks...).")
            .define("autoCraft", true);
        WORKER_RECALL = COMMON_BUILDER
            .comment("A worker that is lost underground and cannot find a way out is recalled to its Command Table.")
            .define("recallLostWorkers", true);
        FISHING_ENABLED = COMMON_BUILDER
            .comment("Allow fishing zones: idle workers fish from the shore with a built-in rod (no rod item needed).")
            .define("fishingEnabled", true);
        // Default 15, within 3 to 300 seconds.
        FISHING_SECONDS_PER_CATCH = COMMON_BUILDER
            .comment("About how long a worker waits for a bite, in seconds (it varies a lot; better tools are a bit quicker).")
            .defineInRange("fishingSecondsPerCatch", 15, 3, 300);
        ALLOW_AUTOMATION = COMMON_BUILDER
            .comment("Allow automatic zones (workers keep farming, cutting trees or mining ores by themselves).")
            .define("allowAutomation", true);
        // Default 16, within 1 to 64 zones per colony.
        MAX_AUTO_ZONES = COMMON_BUILDER
            .comment("How many automatic zones one colony may have.")
            .defineInRange("maxAutomaticZones", 16, 1, 64);
        // Default 40,000, within 100 to 400,000 blocks per zone.
        MAX_AUTO_ZONE_CELLS = COMMON_BUILDER
            .comment("Largest automatic zone, in blocks (the zone is looked at every few seconds, so keep it modest).")
            .defineInRange("maxZoneBlocks", 40_000, 100, 400_000);
        PROTECT_WORKERS = COMMON_BUILDER
            .comment("On shared servers and LAN worlds: only a worker's owner (or an op) can hurt it, so friends cannot",
                     "kill each other's workers by accident.")
            .define("protectWorkersFromOtherPlayers", true);
        MINE_WIDE_TUNNELS = COMMON_BUILDER
            .comment("Tunnels to ore are three blocks wide and three high, like the main shaft, with timber frames in them.",
                     "False: one block wide (faster to dig, much smaller, but frames have to be cut into the walls).")
            .define("mineWideTunnels", true);
        // The text promises that every command is also available as /prisato <command>, and that
        // DISABLED_COMMANDS also removes the short form.
        SHORT_COMMANDS = COMMON_BUILDER
            .comment("Also register the short commands (/follow, /guard, /stay, /come, /work, /charge, /home, /square...) at the top level.",
                     "A short name another mod already uses is never taken over. Everything is always available as /prisato <command> too.")
            .define("shortCommands", true);
        DEFEND_BASE = COMMON_BUILDER
            .comment("Your workers send a squad (swordsmen and archers, in formation; idle workers first, a couple from zone work if",
                     "none are idle) against hostile creatures",
                     "that come near the Command Table, without the player having to give an order.")
            .define("defendBase", true);
        // Default 32, within 8 to 96 blocks.
        DEFEND_BASE_RADIUS = COMMON_BUILDER
            .comment("How far from the Command Table (blocks) a hostile creature has to come for the workers to react.")
            .defineInRange("defendBaseRadius", 32, 8, 96);
        WORKER_RETREAT = COMMON_BUILDER
            .comment("A badly hurt worker leaves what it is doing, goes back to its table to rest, and takes no new work from the",
                     "director until it is healed again.")
            .define("workerRetreat", true);
        WORKER_SCAVENGE = COMMON_BUILDER
            .comment("An idle worker walks over to loose items lying nearby (drops from mining, felling, fights) and puts them in",
                     "the storage. Items a player has thrown are left alone.")
            .define("workerScavenge", true);
        SEND_ALERTS = COMMON_BUILDER
            .comment("Send the owner a short chat message when a worker is killed, hostile creatures come near the Command Table,",
                     "or a guard zone is short of guards (each kind of message at most every few minutes).")
            .define("sendAlerts", true);
        // Default 0, within 0 to 1000.
        MAX_WORKERS_PER_PLAYER = COMMON_BUILDER
            .comment("The most workers one player may have across all of his Command Tables (0 = no limit beyond each table's own cap).")
            .defineInRange("maxWorkersPerPlayer", 0, 0, 1000);
        // Default 0, within 0 to 500.
        MAX_ZONES_PER_PLAYER = COMMON_BUILDER
            .comment("The most automatic zones one player may have across all of his Command Tables (0 = no limit beyond each table's own limit).")
            .defineInRange("maxZonesPerPlayer", 0, 0, 500);
        // defineListAllowEmpty takes the key, a default list, a supplier for new elements and an
        // element validator. Here the default is List.of() and the validator accepts only String
        // instances, so any other element type fails validation. The same shape is used for the
        // three creature lists below.
        DISABLED_COMMANDS = COMMON_BUILDER
            .comment("Commands to switch off on this server, by name: follow, guard, stay, come, work, charge, home, chop, farm, mine, fish,",
                     "where, square, circle, line, wedge, column, loose. A switched-off command is not registered as a short command either.",
                     "Example: [\"chop\", \"farm\", \"mine\"]")
            .defineListAllowEmpty("disabledCommands", List.of(), () -> "", o -> o instanceof String);
        // The text gives about 14 blocks as the search distance. It is not a setting of its own.
        CONTINUE_AFTER_KILL = COMMON_BUILDER
            .comment("When the creature a worker was sent to kill goes down, turn on the nearest other monster within",
                     "about 14 blocks instead of walking back to work. Stops a squad downing tools in the middle of a",
                     "fight and having to be ordered back in, one enemy at a time.")
            .define("continueAttackAfterKill", true);
        // Default 60, within 0 to 3600 seconds. 0 returns a moved worker to work at once.
        PARK_AFTER_MOVE = COMMON_BUILDER
            .comment("Seconds a worker you moved yourself stays where you sent him before the colony gives him work again.",
                     "Without this he was handed a job the moment he arrived and walked off, which looked like the order",
                     "being ignored. Any new order ends it at once. 0: back to work straight away, as it used to be.")
            .defineInRange("stayAfterMoveSeconds", 60, 0, 3600);
        // The text gives ten quiet seconds as the delay when this is off. It is not a setting of
        // its own.
        FORMATIONS_HOLD = COMMON_BUILDER
            .comment("A formation that reaches where it was sent stands there, ready, until it is given another order or",
                     "dismissed (X, or the Dismiss order), the way troops do in a field-battle game. Off: it goes back",
                     "to work on its own once the area has been quiet for ten seconds, as it used to.")
            .define("formationsHoldUntilDismissed", true);
        PACK_TABLE_ON_BREAK = COMMON_BUILDER
            .comment("When a Command Table is broken, first move everything it holds into the colony's linked chests,",
                     "and drop only what will not fit. The table is the whole colony's store, so without this breaking",
                     "one sprays thousands of items across the ground.")
            .define("packTableOnBreak", true);
        // The text names an in-game command that marks creatures as friendly alongside this list.
        FRIENDLY_MOBS = COMMON_BUILDER
            .comment("Creatures the workers must NEVER attack, even when ordered to, and even if they fight back",
                     "against the colony: your own side in a war mod. Entity ids, or a whole mod with modid:*.",
                     "Example: [\"hundredyearswar:english_soldier\", \"somemod:*\"]",
                     "You can also mark a creature in game by looking at it: /prisato mark friendly.")
            .defineListAllowEmpty("friendlyMobs", List.of(), () -> "", o -> o instanceof String);
        HOSTILE_MOBS = COMMON_BUILDER
            .comment("Creatures from other mods that workers should treat as hostile (defend against, shoot, fight in attack-move)",
                     "even though they do not call themselves monsters. Entity ids, or a whole mod with modid:*.",
                     "Example: [\"somemod:raider\", \"othermod:*\"]")
            .defineListAllowEmpty("hostileMobs", List.of(), () -> "", o -> o instanceof String);
        PEACEFUL_MOBS = COMMON_BUILDER
            .comment("Creatures workers must never treat as hostile, even if they are monsters (same format as hostileMobs).")
            .defineListAllowEmpty("peacefulMobs", List.of(), () -> "", o -> o instanceof String);
        SHOW_MANUAL_ON_JOIN = COMMON_BUILDER
            .comment("Open the colony manual the first time a player joins a world (it can always be opened again from the bottom bar, or with /prisato manual).")
            .define("showManualOnFirstJoin", true);
        WORKER_ARMOUR = COMMON_BUILDER
            .comment("Workers put on the best armour they find in the colony storage (they keep it on, hand back worse pieces,",
                     "and return what they wear if they are dismissed). Set to false to leave workers unarmoured.")
            .define("workerArmour", true);
        AUTO_DEFEND = COMMON_BUILDER
            .comment("Workers automatically fight hostile monsters that come close, even while working.")
            .define("workerAutoDefend", true);
        // Default 5, within 1 to 16 blocks.
        AUTO_DEFEND_RADIUS = COMMON_BUILDER
            .comment("How close (blocks) a hostile monster must be before a worker fights it.")
            .defineInRange("workerAutoDefendRadius", 5, 1, 16);
        RESPECT_PROTECTIONS = COMMON_BUILDER
            .comment("Before a worker breaks or places a block, ask the rest of the game (as the table's owner),",
                     "so land-claim and protection mods can refuse. Turn off only if a mod misbehaves with it.")
            .define("respectProtections", true);
        RTS_INVULNERABLE = COMMON_BUILDER
            .comment("The player cannot be hurt while in RTS mode (they stand still at the table).")
            .define("rtsInvulnerable", true);
        // Defined last of the larger spec, though its field sits earlier. Default 20, within 5 to
        // 600 seconds.
        SCAFFOLD_SECONDS = COMMON_BUILDER
            .comment("How long a scaffold block stays after nobody is standing on or near it.")
            .defineInRange("scaffoldSeconds", 20, 5, 600);
        // All entries of the larger spec are defined above this line, so SPEC contains each of
        // them.
        SPEC = COMMON_BUILDER.build();

        // From here on, entries go to SERVER_BUILDER. Only these two booleans are defined on it,
        // so they live in a spec of their own.
        WORKERS_ATTACK_PLAYERS = SERVER_BUILDER
            .comment("Allow players to order workers to attack other players (never the player giving the order,",
                     "and never an ally in the same faction: see /prisato faction).",
                     "Works in singleplayer, on LAN and on dedicated servers. The world's own 'pvp' setting is respected",
                     "as well: with pvp=false in server.properties workers still will not hurt players.",
                     "Set to false on a server that does not want fights between players.")
            .define("workersAttackPlayers", true);
        // Default true. It covers attacks on other players' workers only; attacks on players are
        // governed by WORKERS_ATTACK_PLAYERS.
        WORKERS_ATTACK_WORKERS = SERVER_BUILDER
            .comment("Allow players to order workers to attack the workers of other players (not allies in the same faction).")
            .define("workersAttackWorkers", true);
        // Builds SERVER_SPEC from its two entries. The two specs are built separately, so each key
        // here belongs to SERVER_SPEC and not to SPEC.
        SERVER_SPEC = SERVER_BUILDER.build();
    }
}
