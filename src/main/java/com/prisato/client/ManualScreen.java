/*
 * Shows a paged, book-style manual inside the game, built from the CHAPTERS table. init lays out
 * the book and calls buildPages, which word-wraps every chapter with the current font into lists
 * of lines. paginate keeps whole bullets together, and continued and addHeading write the heading
 * lines; contents pages go in front, and then the last page read is restored. Index 0 is a drawn
 * cover that has no entry in the pages list, so index n shows pages.get(n - 1) and pageCount is
 * one more than the list size. The page buttons, the arrow and Page keys and the mouse wheel all
 * go through turn, which clamps the index, stores it in the static rememberedPage and refreshes
 * which buttons are visible.
 */
package com.prisato.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/** The in-game manual: a book-style reader for the player's handbook of the mod. */
public class ManualScreen extends Screen {
    /**
     * The vanilla book background texture. Only its top-left BOOK_W by BOOK_H region is drawn, in
     * renderBackground, and every text and button offset below is measured from that region's
     * corner.
     */
    private static final ResourceLocation BOOK = ResourceLocation.withDefaultNamespace("textures/gui/book.png");
    /**
     * Size in pixels of the drawn texture region. init centers the book horizontally with BOOK_W
     * and puts the Done button BOOK_H + 4 below top.
     */
    private static final int BOOK_W = 192;
    /**
     * With LINES_PER_PAGE lines of 9 pixels starting at TEXT_Y, text ends at top + 156. That is
     * just above the page buttons at top + 157 and well inside this height.
     */
    private static final int BOOK_H = 192;
    /**
     * Left edge of the text column, relative to left. Wrapped bullet lines add their own indent of
     * 7 on top of it.
     */
    private static final int TEXT_X = 36;
    /**
     * Top of the first text line, relative to top. render moves each later line down by 9 pixels.
     */
    private static final int TEXT_Y = 30;
    /**
     * Width of the text column in pixels. Headings wrap at this width, bullets wrap 7 pixels
     * narrower to leave room for their indent, and the dot leaders on the contents pages fill up
     * to it.
     */
    private static final int TEXT_W = 114;
    /**
     * Lines per page, counting the heading and the blank line. 14 lines of 9 pixels give 126
     * pixels of text. A contents page holds a heading, a blank line and 12 entries, which is
     * exactly 14 when the heading fits on one line.
     */
    private static final int LINES_PER_PAGE = 14;
    /**
     * RGB color for headings and cover titles. drawCover draws the rule under the subtitle in the
     * same color with full alpha added.
     */
    private static final int HEADING = 0x6B1A0A;

    /**
     * One chapter: the heading text and its entries as raw strings, which paginate wraps later.
     */
    private record Chapter(String title, String... entries) {}

    /**
     * One wrapped display line plus its extra x offset in pixels: 0 for headings, blank lines and
     * first lines, and 7 for the wrapped continuation lines of a bullet.
     */
    private record Line(FormattedCharSequence text, int indent) {}

    /** Each body entry is a bullet paragraph, or a plain paragraph when it starts with "~". */
    private static final Chapter[] CHAPTERS = {
            new Chapter("Getting started",
                    "Craft a Command Table: a cartography table, 3 diamonds and 3 planks. You also get one"
                            + " the first time you join. Each player has one table, and only its owner can open,"
                            + " use or break it.",
                    "Place it and right-click it to set how many workers it keeps, how fast they respawn,"
                            + " and their tool tier.",
                    "Right-click your Command Table and press Enter RTS mode. Inside RTS mode, R or Tab leaves it again.",
                    "Esc backs out of whatever you are doing, one step at a time."),
            new Chapter("Camera",
                    "WASD or the arrow keys fly the camera. Hold Shift to go fast. Space (or Page Up) goes up,"
                            + " Page Down goes down.",
                    "Scroll flies toward the spot under the cursor, or away from it.",
                    "Q and E turn the view. Dragging with the middle mouse button turns and tilts it.",
                    "It is a free camera: blocks stop it (it never sinks into the ground) but it can fly through"
                            + " a door into a house.",
                    "F focuses the camera on your selection.",
                    "You can fly over every chunk you have loaded and give orders anywhere inside them, so a"
                            + " bigger render distance means a longer reach. Your own character has to stay near"
                            + " the Command Table."),
            new Chapter("Selecting",
                    "Left-click a worker to select it. Drag a box to select many. Hold Shift to add to the"
                            + " selection.",
                    "Ctrl+1 to 9 saves the selection as a group. Press 1 to 9 to recall it, twice to fly"
                            + " to it.",
                    "The people icon in the bottom bar lists your workers and holds the colony settings.",
                    "A \"z\" over a worker means it has nothing to do. In the colony panel, All / Idle / Gather"
                            + " select every worker, the idle ones, or call everyone back to the table, and Work"
                            + " pauses the whole colony.",
                    "Each job shows how far along it is. When one of your own jobs finishes you get a chime.",
                    "If the storage is short when you place a building (survival), it is started anyway: the"
                            + " workers build what they can and wait for the rest.",
                    "They make what they can from the storage: planks from logs, stairs from planks, torches"
                            + " from coal and sticks, glass from sand and coal (they smelt it), cobblestone stairs"
                            + " at a stonecutter. Smelting burns coal from the storage.",
                    "The paper icon opens Materials: what your unfinished jobs will use, and what is still"
                            + " missing (listed first; scroll with the mouse wheel). You only need to bring the"
                            + " plain materials listed as missing."),
            new Chapter("Giving orders",
                    "Right-click a place to move there (with Attack-move on, to move and fight on the way)."
                            + " Right-click a creature to attack it: creatures from other mods, other players and"
                            + " their workers too, if the server allows it. /prisato faction join <name> makes"
                            + " allies.",
                    "Hold Alt while you right-click to mean the ground UNDER the cursor, so a click aimed at"
                            + " a castle gate sends the men through the doorway instead of onto the bridge deck"
                            + " the view met on the way. The spot is outlined in gold before you click.",
                    "Ctrl+Shift+right-click plants a rally point: new and respawned workers walk there instead of"
                            + " standing at the table. Do it again on the same spot to clear it.",
                    "Press . to select every worker with nothing to do.",
                    "Hold Shift to queue orders one after another. A green line shows each selected worker's"
                            + " plan, and while Shift is held it previews where the next click would go.",
                    "X (or the barrier icon) stops the selected workers. Z cancels the last job you created.",
                    "Workers fight back on their own against hostile monsters within 5 blocks. A creeper"
                            + " is shot with the bow, and a fusing one is run away from."),
            new Chapter("Shared storage",
                    "The Storage tool (the chest, or N) has three modes; J switches between them.",
                    "Add existing: click a chest or barrel you already have, or drag a box over a whole"
                            + " storeroom, and it joins the colony's shared storage with everything in it."
                            + " Modded chests and barrels work too.",
                    "Remove from storage: the same, the other way. The items stay in the chest.",
                    "Place new chests: drag out an area and the workers build chests there.",
                    "Chests in the storage are outlined in orange while the tool is out."
                            + " A locked chest, one in spawn protection, or one another colony uses"
                            + " (unless it is an ally's) cannot be added. An ender chest never can:"
                            + " it is yours, not the colony's."),
            new Chapter("Marking creatures",
                    "The Mark tool (the name tag, or the ` key) tells the colony what a kind of creature is."
                            + " Click one, or drag a box over several. N switches between Hostile, Friendly,"
                            + " Neutral and Clear.",
                    "Hostile: attacked on sight. Friendly: never attacked, even if you order it - your own"
                            + " soldiers in a war mod. Neutral: left alone unless it attacks first."
                            + " Clear: judged the usual way again.",
                    "A mark covers every creature of that kind, not just the one you clicked,"
                            + " and is saved with the world. A red arrow floats over hostile kinds,"
                            + " a green one over friendly, a white one over neutral.",
                    "Players and workers cannot be marked: factions and the server's pvp rules"
                            + " decide those. /prisato mark does the same from the chat, by looking"
                            + " at a creature."),
            new Chapter("Battle orders",
                    "With workers selected, F1 opens Orders, F3 Formation and F4 Fire and facing."
                            + " Press the number beside an order, or click it. Esc closes the menu.",
                    "Orders: Hold here, Charge (break ranks and attack), Advance (close on the nearest"
                            + " enemy in shape and stop at fighting distance), Fall back (ten blocks,"
                            + " still facing the front), Follow me, and Dismiss (back to work).",
                    "Formation: Line, Shield wall (a tight line), Loose, Circle, Square, Wedge,"
                            + " Column, or no formation. A formation changes shape where it stands.",
                    "Fire and facing: Fire at will or Hold fire for the archers, Face the enemy, or"
                            + " face the way the camera looks.",
                    "A formation that reaches where you sent it stands there, ready, until you give it"
                            + " another order or dismiss it (X, or Dismiss). A charge re-forms where it ends.",
                    "Right-click the ground with a formation selected and it moves there AS a formation, keeping"
                            + " its shape and places - whether or not a Move shape is set. Right-click an enemy and"
                            + " the whole formation charges it, then re-forms.",
                    "Double-click a worker to select his whole formation.",
                    "Workers you send somewhere by hand stay there for a minute (stayAfterMoveSeconds in the config)"
                            + " before the colony gives them work again. Any new order, or X, ends that at once.",
                    "Soldiers under your orders no longer leave the line to rest when hurt; workers at work still do.",
                    "Hold the right mouse button and drag a line on the ground: that line is the front of the"
                            + " formation. Its length sets how wide the front is, and the formation faces across"
                            + " it, away from the camera.",
                    "A banner floats over each formation with its number, its order and its shape."
                            + " Click a banner to select that formation; Shift-click to add it.",
                    "Swordsmen in a standing formation only step a few blocks out of line to fight,"
                            + " and archers shoot from their places, so a line stays a line."
                            + " In a charge, everyone goes."),
            new Chapter("Digging and building",
                    "V digs, B builds. Click one corner, then the opposite corner. Click one block twice for a single block.",
                    "Height: PgUp / PgDn or Ctrl+scroll.",
                    "Forward and back: Home / End, [ and ], or Alt+scroll.",
                    "G switches between a solid box and walls only. T makes digging take only logs and leaves.",
                    "Building takes items from the shared storage, unless you switch to Creative.",
                    "In survival, if a building material is short the workers craft it from other materials"
                            + " in the storage: planks from logs, stairs from planks, chests from planks,"
                            + " torches from coal and sticks. If it cannot be made you are told what is missing.",
                    "The crew works as a team: a job is done one layer at a time (digging from the top down,"
                            + " building from the bottom up) and every worker takes the part nearest to it,"
                            + " so nothing is left behind."),
            new Chapter("Cutting trees",
                    "Y picks the tree tool. Move over a tree and it is outlined; click it and the workers"
                            + " cut the whole tree.",
                    "Only the logs are cut. The leaves rot away by themselves.",
                    "Buildings made of logs are never touched: a tree must have leaves."),
            new Chapter("The build hotbar",
                    "Building shows a 9-slot hotbar. Click a slot to pick it, or scroll over it to change slot.",
                    "The chest button beside it opens everything placeable in your storage. Scroll through it,"
                            + " then drag items onto the hotbar.",
                    "Drag between slots to rearrange. Right-click a slot, or drag it off the bar, to clear it.",
                    "Anything a player can put down works: blocks, doors, beds, boats, minecarts,"
                            + " item frames, paintings and armor stands."),
            new Chapter("Farming and harvest",
                    "H selects a flat area to farm. Workers clear it, till the soil, place water every 9"
                            + " blocks and plant seeds from your storage.",
                    "K selects an area to harvest. Workers check each crop first and cut only the ones"
                            + " that are fully grown.",
                    "J toggles replanting. A replant costs one seed from the harvest itself.",
                    "L is the endless bucket: place water, place lava, or drain. J cycles between them."),
            new Chapter("Storage and crafting",
                    "The table's inventory has 4 pages. Use the arrows beside its title to flip between them.",
                    "N has workers place chests. Linked chests count as colony storage, and overflow loot"
                            + " goes into them.",
                    "When the storage is nearly full the workers build a new chest within 10 blocks of the"
                            + " Command Table by themselves (from a chest in the storage, or one made from its"
                            + " wood), so the work never stops for want of room.",
                    "I opens crafting: search any recipe, then craft 1, 10 or 64 from the shared storage.",
                    "Hoppers can fill or empty the table, too."),
            new Chapter("Blueprints",
                    "P opens the blueprint list. Pick one to build, edit, or delete it, or design a new one.",
                    "Designing happens in a flat creative world with your own plot. Build there, then save.",
                    "While you place one, a see-through hologram of its real blocks shows exactly where the"
                            + " building will go. It follows the cursor, turns red if you cannot afford it,"
                            + " and can be switched to a plain outline in the options panel.",
                    "The 3D View button shows a blueprint as solid blocks you can turn, zoom and slice"
                            + " layer by layer.",
                    "70 buildings come with the mod (the MineFortress set and a city pack: houses, shops,"
                            + " a hospital, a police station, a bus station, towers and more)."
                            + " Standard structure"
                            + " .nbt files and MineColonies .blueprint files work too: put them in prisato/blueprints.",
                    "While placing: , and . rotate, PgUp / PgDn raise, Home / End push forward and back."
                            + " Shift+click keeps placing."),
            new Chapter("Fighting",
                    "O cycles the attack style: sword, bow, mixed or end crystal. The bow and the crystal"
                            + " are built in and need no ammo.",
                    "The sword needs a creature to hit. The bow and the crystal can also target a place: press M,"
                            + " then right-click the spot to shoot at it.",
                    "Attack-move (;): turn it on, then right-click a PLACE. The selected workers go there"
                            + " and fight the hostile creatures they meet on the way, then go back to work"
                            + " when it is quiet.",
                    "They only notice a creature that is within 30 blocks and in sight (or right beside them),"
                            + " so nobody tunnels after a monster in a cave. Whoever hits one of them is hit back,"
                            + " from wherever they are.",
                    "Two formations: the Attack shape (') is for attack-move. The Move shape (/)"
                            + " is for a plain move: workers walk there keeping their shape and do not"
                            + " look for a fight.",
                    "Shapes: Line (swordsmen in front, archers behind), Column (a file), Wedge (an"
                            + " arrowhead), Box (a hollow square), Circle (a ring) and Loose (a wide"
                            + " skirmish line). Spacing and Width change them.",
                    "Hold the right mouse button when you click and drag to point the formation, as in"
                            + " Bannerlord. They walk there in shape and turn to face the way you dragged."
                            + " A preview shows where everyone will stand.",
                    "Mixed makes about two in five of the squad archers. Archers shoot creepers first"
                            + " and swordsmen keep away from them; nobody piles onto one zombie while"
                            + " another is free.",
                    "Archers draw the bow before every shot. A badly hurt worker leaves the fight"
                            + " and rests at the table.",
                    "Attack orders have no distance limit but your loaded chunks: workers cross any"
                            + " distance, bridging and digging if they have to.",
                    "End crystals hurt only enemies, never workers or blocks. Arrows pass through"
                            + " your own workers."),
            new Chapter("Workers on their own",
                    "You do not have to manage every worker. The work is shared out sensibly: each job gets a"
                            + " crew in proportion to how much is left in it, your own orders come before zones,"
                            + " and a job nobody has worked on for a while gets help sooner or later.",
                    "Workers remember what they were doing and tend to stay with it. When everybody is busy and"
                            + " one job is crowded while another has nobody, a worker moves on at the end of his task.",
                    "If builders are waiting for wood or stone and you have a forest or mine zone, more workers go"
                            + " there to make it.",
                    "If hostile creatures come near your Command Table, idle workers form a squad and drive them"
                            + " off by themselves. A server can turn this off.",
                    "A badly hurt worker goes back to the table and rests until he is mostly healed before he"
                            + " takes work again.",
                    "A worker with nothing to do for a few seconds picks up loose items nearby: drops from mining,"
                            + " felling and fights (items you threw are left alone).",
                    "Creepers are shot from a distance, and a fusing one is run away from.",
                    "Armour: put helmets, chestplates, leggings and boots in the colony storage and your"
                            + " workers wear the best pieces they find there (you can see them on the workers)."
                            + " Dismissed workers hand their armour back; a worker that dies drops it.",
                    "Alerts: you get a short chat message when a worker is killed, hostile creatures come near"
                            + " your Command Table, or a guard zone is short of guards.",
                    "Game running slowly? /prisato perf shows how long each part of the mod takes."),
            new Chapter("Commands to type",
                    "You do not need the RTS screen to keep workers about you. These commands work anywhere,"
                            + " on the workers you own: /follow, /guard, /stay, /come, /work, /charge, /home,"
                            + " the shapes /square /circle /line /wedge /column /loose, and /chop, /farm, /mine.",
                    "Each is also /prisato <command>, and /prisato help lists them. A short name another"
                            + " mod already uses is never taken over.",
                    "/follow: workers follow you and stay near. /guard: they follow you and protect you:"
                            + " they stay within about 10 blocks of you and only fight what threatens you"
                            + " or has hit you.",
                    "/stay: they stop where they are. /come: they walk to you and wait."
                            + " /work: they go back to work. /home: they walk back to the Command Table.",
                    "/charge: they attack-move to where you are looking, in a line, and fight what they meet.",
                    "/square, /circle, /line, /wedge, /column, /loose: the workers with you take that shape."
                            + " A square or circle goes round you, a line or wedge ahead of you, a column behind you.",
                    "Add words after any command, in any order: a number (how many; or all), a shape, tight or spread,"
                            + " narrow or wide. For example /follow 6 square tight, /guard circle, /charge 10 wedge, /work 3.",
                    "/guard area guards a rectangle: stand on one corner and type it, walk to the opposite corner"
                            + " and type it again. /guard area cancel forgets a corner, or removes the guard area"
                            + " you are standing in. Words: a number of guards, patrol or posts, short or far.",
                    "The banner icon on the bottom bar opens the Colony screen: every order above as a button,"
                            + " and factions. /prisato faction join <name> makes you allies with everyone in that"
                            + " faction (their workers never fight yours), /prisato faction leave leaves it.",
                    "/where tells you where your workers are: how many are working, idle, resting or with you,"
                            + " and the farthest one.",
                    "/chop cuts the trees round you (add a radius, default 16). /farm farms the ground you"
                            + " stand on (add a size, default 9). /mine digs a mine under you (add a size,"
                            + " default 16, and seek or strip). Remove these zones from the zones list in RTS mode.",
                    "/prisato zones lists your zones. /prisato zones pause guard (or all, farm, forest, mine,"
                            + " or a zone number) pauses them without deleting them; resume starts them again;"
                            + " rename 3 North gate gives zone 3 a name. /prisato manual opens this book.",
                    "Workers you told to stay or come keep waiting until you say /work. Workers following or"
                            + " guarding you stop if you log out, die or change dimension."),
            new Chapter("Riding",
                    "Right-click a boat, minecart or saddled tame horse to send the selected workers aboard."
                            + " Ctrl+right-click attacks it instead.",
                    "Once aboard, right-click a place to ride or sail there. A boat steers only from the first seat.",
                    "U, or the saddle icon, gets them off. They also step off before digging or building."),
            new Chapter("Automatic zones",
                    "The zone tool (repeater icon) lets you drag out an area that the workers look after"
                            + " again and again. The Zones list shows what each zone is doing, and switches it"
                            + " on or off or deletes it. Zones are saved with the Command Table.",
                    "Farm zone: a flat field. Pick the seed to plant in the palette first. They harvest"
                            + " what is ripe (replanting), then till, water and plant the rest.",
                    "Forest zone: a worker cuts the foot of a tree and the whole tree comes down,"
                            + " leaves too, so nobody has to climb. Saplings and apples go to the storage,"
                            + " and saplings from the storage are planted again.",
                    "Mine zone: drag a box over the rock to mine, at least 14 by 14 (a smaller box grows"
                            + " to that; it can reach the surface). The workers dig one mineshaft that stays"
                            + " inside the box, with one way in at the corner nearest your table.",
                    "A decline runs down along the inside of the walls, and every six blocks or so a level"
                            + " leads off it. On each level the workers dig a tunnel, find where the ore is,"
                            + " then branch off to it. Strip mining digs regular side branches instead.",
                    "The tunnels are three blocks wide and high, like a real mine, with a timber frame every"
                            + " fourth block (fence posts and a plank beam) and torches. Diamond, emerald"
                            + " and ancient debris are dug for first. Ore in the floor or far from any level"
                            + " is left.",
                    "Frames use wood from the storage (about ten planks each); with none to spare they are"
                            + " built of stone instead. Stone also bridges caves and seals off water and lava."
                            + " Trees are never cut.",
                    "Guard zone: drag out two corners to guard an area: a base, a farm, a structure."
                            + " Workers stand along its edge facing outward, about a third of them archers.",
                    "Guards: how many (Auto: about one for every 16 blocks of edge, never more than about"
                            + " half your workers). They come from idle workers, or from zone work if nobody"
                            + " is idle.",
                    "Pattern: Auto stands them on posts where they cover the whole edge, and sends them on"
                            + " patrol where they do not (a big area). Posts and Patrol force one or the other.",
                    "Reach: how far they go after something outside the area. Anything inside is every guard's"
                            + " business, and an alarm stops the patrols so they all join in.",
                    "With several guard zones the guards are shared out fairly, every zone gets at least one"
                            + " while you have enough workers, and a zone refills if a guard dies.",
                    "Fishing zone: drag out a flat area that takes in some water. Workers fish from the shore"
                            + " with their built-in rods and put the catch in the shared inventory. The Zones"
                            + " list says if no water was found."),
            new Chapter("Creative and survival",
                    "The button at the right end of the bottom bar switches between Survival and Creative.",
                    "In Survival the workers use the shared storage. In Creative they have unlimited materials,"
                            + " the palette lists every block (with a search box), crafting is free and farming"
                            + " needs no seeds in the storage (pick any seed in the palette).",
                    "Only the owner can switch, and a server may turn Creative off."),
            new Chapter("Good to know",
                    "Hold the mouse over any icon for a tooltip. The book icon in the bottom bar opens this manual.",
                    "Click a tool again to put it away. Its options panel can be folded away to free up the view:"
                            + " click the panel's title, or press the backslash key.",
                    "The mod has no keyboard shortcuts outside RTS mode, so it never clashes with other mods."
                            + " Inside RTS mode, chords with Ctrl, Alt or Cmd are left alone (only Ctrl+1 to 9"
                            + " is used), and typing in a search box never moves the camera.",
                    "Workers that cannot reach a place will dig, bridge or climb to get there,"
                            + " within the limits of the server settings.",
                    "A worker that cannot walk to its work (or takes far too long) appears next to the spot"
                            + " with a puff of smoke. An idle worker standing where a block has to go steps out of the way.",
                    "A worker that cannot find a way out of a cave after a few tries is recalled to the"
                            + " Command Table.",
                    "If a job has to give up on a few blocks (nowhere to stand), you are told how many when it finishes.",
                    "Land claims and protection mods are asked before a worker breaks or places a block."),
    };

    /**
     * Wrapped pages, contents first and then chapter pages, with no cover. buildPages rebuilds the
     * list on every init call.
     */
    private final List<List<Line>> pages = new ArrayList<>();
    /**
     * Current index into the cover plus pages: 0 is the cover, and any n above 0 shows pages.get(n
     * - 1).
     */
    private int page;
    /**
     * Kept as a field so updateButtons can hide it on the last page.
     */
    private PageButton forward;
    /**
     * Kept as a field so updateButtons can hide it on the cover.
     */
    private PageButton back;
    /**
     * Top-left corner of the book on screen. init computes it, and every drawing offset in render
     * and drawCover is added to it.
     */
    private int left;
    private int top;

    /** Last page read, so reopening the book resumes where you left off. */
    private static int rememberedPage;

    public ManualScreen() {
        // This class never draws the title itself; the cover text is drawn separately in
        // drawCover.
        super(Component.literal("MineFortress Reforged - Manual"));
    }

    @Override
    protected void init() {
        // Centers the book horizontally; an odd amount of spare width rounds down.
        left = (width - BOOK_W) / 2;
        // Half of the height left over beyond 220 pixels, plus 2, kept between 2 and 12. A
        // 240-pixel screen gives 2 + 10 = 12. A 200-pixel screen gives 2 - 10 = -8, which is
        // raised to 2. Any tall screen is capped at 12, so the book stays near the top.
        top = Math.max(2, Math.min(2 + (height - 220) / 2, 12));
        // Wrapping needs the font, so pagination runs here. It runs again whenever init does, for
        // example on a resize, and buildPages clears the old pages first so the list is not
        // doubled.
        buildPages();
        // The remembered index can be past the end if the pages now wrap into fewer, so it is
        // clamped to the valid range. Only turn writes it back.
        page = Math.max(0, Math.min(rememberedPage, pageCount() - 1));
        // Done closes the screen. The button is 100 pixels wide, centered on the screen, and sits
        // 4 pixels below the book.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 50, top + BOOK_H + 4, 100, 20).build());
        // Both page buttons sit at y = top + 157, just under the last text line. Like the keys and
        // the wheel, they call turn.
        forward = addRenderableWidget(
                new PageButton(left + 116, top + 157, true, b -> turn(1), true));
        back = addRenderableWidget(
                new PageButton(left + 43, top + 157, false, b -> turn(-1), true));
        // This call must come after both buttons exist, because updateButtons dereferences them.
        // It hides back on the cover and forward on the last page.
        updateButtons();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the manual is open.
        return false;
    }

    /**
     * The last valid value of page equals pages.size(), and render relies on this when it reads
     * pages.get(page - 1).
     */
    private int pageCount() {
        // The cover page, then the contents and chapter pages.
        return pages.size() + 1;
    }

    /** Flow the chapters into body pages and build the contents list. */
    private void buildPages() {
        // init can run several times on one screen, so the list is emptied before it is filled
        // again.
        pages.clear();
        // For each chapter, in CHAPTERS order, the index in chapterPages of its first page. The
        // contents entries turn these into printed page numbers.
        List<Integer> starts = new ArrayList<>();
        List<List<Line>> chapterPages = new ArrayList<>();
        // Every chapter is paginated before any contents page is built, because the contents need
        // every chapter's start and the number of contents pages.
        for (Chapter chapter : CHAPTERS) {
            // This is recorded before paginate appends anything, so it is the index of the
            // chapter's own first page.
            starts.add(chapterPages.size());
            // paginate appends to chapterPages in place, one or more pages per chapter.
            paginate(chapter, chapterPages);
        }
        // The contents pages list the first body page of each chapter. They come before
        // the chapters, so every chapter's page number is shifted by their count.
        int perPage = 12;
        // Ceiling division. With the 20 chapters here and 12 per page, (20 + 11) / 12 = 2 contents
        // pages.
        int contentPages = (CHAPTERS.length + perPage - 1) / perPage;
        // Each pass builds one contents page for up to perPage chapters, with first = 0, 12, and
        // so on.
        for (int first = 0; first < CHAPTERS.length; first += perPage) {
            List<Line> contents = new ArrayList<>();
            addHeading(contents, first == 0 ? "Contents" : "Contents (cont.)");
            // A blank line separates the heading from the entries, the same layout as the chapter
            // pages.
            contents.add(line(Component.empty(), 0));
            // The last contents page can hold fewer entries; with 20 chapters the second page
            // lists chapters 12 to 19.
            for (int i = first; i < Math.min(CHAPTERS.length, first + perPage); i++) {
                // With two contents pages, the first chapter starts at index 0 and prints 0 + 2 +
                // 2 = 4. That matches the "Page 4 of N" render shows for it, since the cover is
                // page 1 and the contents are pages 2 and 3.
                int pageNumber = starts.get(i) + 2 + contentPages; // 1-based, cover + contents pages first
                String title = CHAPTERS[i].title();
                String number = String.valueOf(pageNumber);
                // Number of dots that fills the width left after the title and the number, with at
                // least 1 so the two never touch. If the title were 80 pixels, the number 12 and a
                // dot 2, that gives (114 - 80 - 12) / 2 = 11 dots. Integer division leaves any
                // remainder as a small gap after the number.
                int dots = Math.max(1, (TEXT_W - font.width(title) - font.width(number)) / font.width("."));
                // Title, dots and number make one line at indent 0. A title wider than the column
                // is not wrapped here.
                contents.add(line(Component.literal(title + ".".repeat(dots) + number), 0));
            }
            pages.add(contents);
        }
        // Chapter pages follow the contents, so a chapter's index in pages is its starts value
        // plus contentPages.
        pages.addAll(chapterPages);
    }

    /** Word-wrap a chapter into LINES_PER_PAGE-line pages, splitting a bullet only when it is too long for a page. */
    private void paginate(Chapter chapter, List<List<Line>> out) {
        // Each chapter starts on a fresh page with its heading and a blank line under it.
        List<Line> current = new ArrayList<>();
        addHeading(current, chapter.title());
        current.add(line(Component.empty(), 0));
        for (String entry : chapter.entries()) {
            // An entry that starts with ~ is a plain paragraph and loses the ~ before wrapping;
            // any other entry is a bullet.
            boolean bullet = !entry.startsWith("~");
            String text = bullet ? entry : entry.substring(1);
            // Bullets wrap 7 pixels narrower, so the continuation lines, which are indented by 7,
            // stay inside TEXT_W.
            List<FormattedCharSequence> wrapped = font.split(Component.literal(text),
                    TEXT_W - (bullet ? 7 : 0));
            // A bullet that fits on a page is kept whole; only an over-long one may
            // continue on the next page.
            if (wrapped.size() <= LINES_PER_PAGE - 2 && current.size() + wrapped.size() > LINES_PER_PAGE) {
                // Closes the page when an entry that would fit on a fresh page (12 lines or fewer,
                // since the heading and blank line take 2) would overflow this one. For example,
                // 10 lines used plus a 5-line entry makes 15 > 14, so the whole entry moves to a
                // continuation page.
                out.add(current);
                // The continuation page repeats the chapter title, marked as continued.
                current = continued(chapter);
            }
            for (int i = 0; i < wrapped.size(); i++) {
                if (current.size() >= LINES_PER_PAGE) { // a bullet/paragraph too long for a page
                    out.add(current);
                    current = continued(chapter);
                }
                // Only a bullet's first line gets the bullet mark, joined in front of the wrapped
                // text as one visual sequence with no indent.
                if (bullet && i == 0) {
                    current.add(new Line(FormattedCharSequence.composite(
                            Component.literal("\u2022 ").getVisualOrderText(), wrapped.get(0)), 0));
                } else {
                    // Later bullet lines are indented by 7 so they sit under the text; paragraph
                    // lines stay flush left.
                    current.add(new Line(wrapped.get(i), bullet ? 7 : 0));
                }
            }
        }
        // The last, partly filled page is always added. It is never empty, since it holds at least
        // a heading.
        out.add(current);
    }

    /**
     * Starts a continuation page for the chapter: the title with " (cont.)" and then a blank line,
     * the same two-line header that paginate's fit check counts on.
     */
    private List<Line> continued(Chapter chapter) {
        List<Line> page = new ArrayList<>();
        addHeading(page, chapter.title() + " (cont.)");
        page.add(line(Component.empty(), 0));
        return page;
    }

    private void addHeading(List<Line> out, String text) {
        // A heading wider than TEXT_W wraps onto several lines, each bold and colored, so a long
        // title uses more than one line of the page.
        for (FormattedCharSequence part : font.split(heading(text), TEXT_W)) {
            out.add(new Line(part, 0));
        }
    }

    /**
     * Turns a component into a single unwrapped line; used for blank lines and contents entries.
     */
    private static Line line(Component text, int indent) {
        return new Line(text.getVisualOrderText(), indent);
    }

    /**
     * Bold text in the HEADING color, built from an empty style so no other formatting is
     * inherited.
     */
    private static MutableComponent heading(String text) {
        return Component.literal(text).withStyle(
                Style.EMPTY.withBold(true).withColor(HEADING));
    }

    /**
     * Every page change, whether from the buttons, the keys or the wheel, goes through here.
     */
    private void turn(int delta) {
        // Clamped, so turning past either end leaves the page where it is; for example, going back
        // from the cover stays at 0.
        page = Math.max(0, Math.min(pageCount() - 1, page + delta));
        // Static, so a later ManualScreen instance starts on this page through init. It lasts only
        // as long as the game process.
        rememberedPage = page;
        // The buttons are refreshed after every change so their visibility follows the page.
        updateButtons();
    }

    private void updateButtons() {
        // The buttons are hidden at the ends, not disabled. turn clamps anyway, so the keys and
        // the wheel cannot go past the ends either.
        forward.visible = page < pageCount() - 1;
        back.visible = page > 0;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the normal screen background first, then the book texture over it, so the book
        // sits behind the widgets and the text.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // Copies the BOOK_W by BOOK_H region at texture position 0, 0 to the book's corner.
        g.blit(BOOK, left, top, 0, 0, BOOK_W, BOOK_H);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The superclass draws the background and the widgets added in init, so the text drawn
        // below lands on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        // The display number is 1-based: index 0 reads "Page 1 of N".
        String indicator = "Page " + (page + 1) + " of " + pageCount();
        // Right-aligned so it ends 44 pixels in from the book's right edge, 16 pixels down, in
        // black with no shadow.
        g.drawString(font, indicator, left + BOOK_W - 44 - font.width(indicator), top + 16, 0x000000, false);
        // The cover has no entry in pages, so this must return before pages.get(page - 1) is read.
        if (page == 0) {
            drawCover(g);
            return;
        }
        // Shifted by one for the cover: page 1 is pages.get(0), the first contents page.
        List<Line> lines = pages.get(page - 1);
        int y = top + TEXT_Y;
        for (Line l : lines) {
            // Each line starts at the text column plus its own indent.
            g.drawString(font, l.text(), left + TEXT_X + l.indent(), y, 0x000000, false);
            // A fixed 9-pixel line height; paginate limits pages to LINES_PER_PAGE lines to match.
            y += 9;
        }
    }

    /** The book's first page: title, by-line, and a way in. */
    private void drawCover(GuiGraphics g) {
        // Horizontal center of the cover text, 4 pixels right of the book's middle.
        int cx = left + BOOK_W / 2 + 4;
        // Title lines are bold and scaled by 1.7. Each y value is the top of the line before
        // scaling.
        centered(g, "MineFortress", cx, top + 46, 1.7f, HEADING, true);
        centered(g, "Reforged", cx, top + 66, 1.7f, HEADING, true);
        centered(g, "Colony command manual", cx, top + 96, 1.0f, 0x303030, false);
        // A 76-pixel-wide, 1-pixel-high rule in the HEADING color with full alpha, drawn between
        // the subtitle and the line below it.
        g.fill(cx - 38, top + 110, cx + 38, top + 111, 0xFF6B1A0A);
        centered(g, "by quillmaker", cx, top + 120, 1.0f, 0x505050, false);
        // A small hint at 0.8 scale, placed just above the page buttons at top + 157.
        centered(g, "Turn the page ->", cx, top + 150, 0.8f, 0x707070, false);
    }

    /**
     * Draws text centered on cx at a given scale. The pose is moved to (cx, y) and scaled there,
     * so an x of minus half the unscaled width centers the text after scaling. Push and pop keep
     * the change from leaking into later drawing.
     */
    private void centered(GuiGraphics g, String text, int cx, int y, float scale, int color, boolean bold) {
        MutableComponent component = Component.literal(text);
        if (bold) {
            // Bold is applied before measuring, so the width used for centering includes the wider
            // bold glyphs.
            component = component.withStyle(ChatFormatting.BOLD);
        }
        g.pose().pushPose();
        g.pose().translate(cx, y, 0);
        g.pose().scale(scale, scale, 1);
        // Integer division rounds half of an odd width toward zero.
        g.drawString(font, component, -font.width(component) / 2, 0, color, false);
        g.pose().popPose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Right arrow or Page Down turns forward. Returning true stops any further handling of the
        // key.
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            turn(1);
            return true;
        }
        // Left arrow or Page Up turns back.
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            turn(-1);
            return true;
        }
        // Other keys, such as Escape to close, keep the default handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up goes back a page and anything else goes forward, including a purely horizontal
        // scroll with scrollY 0. Each event turns exactly one page, however large the scroll
        // amount.
        turn(scrollY > 0 ? -1 : 1);
        // The scroll is always reported as handled.
        return true;
    }
}
