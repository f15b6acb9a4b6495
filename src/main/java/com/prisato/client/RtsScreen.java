/*
 * Draws the RTS control screen over the world and turns mouse, wheel and key input into calls on
 * RtsClient. Each render that gets past its early return clears and rebuilds the clickable buttons
 * and panel rectangles. It then draws the world overlays (worker markers, job and zone boxes,
 * plans, formation previews) through RtsClient.project, then the status line, tool column, bottom
 * bar and side panels. The input handlers hit-test against what that frame recorded. A press
 * starts one of several drags (rubber-band box, slot item, formation front line, camera rotation),
 * kept in fields until the matching release finishes it. Keys are tried in a fixed order, so an
 * earlier binding that consumes a key hides later ones for that mode.
 */
package com.prisato.client;

import com.prisato.block.CommandTableBlockEntity;
import com.prisato.combat.CombatDirector;
import com.prisato.combat.Formation;
import com.prisato.combat.Squad;
import com.prisato.entity.WorkerEntity;
import com.prisato.menu.CommandTableMenu;
import com.prisato.network.BlueprintEntry;
import com.prisato.network.FormationsPayload;
import com.prisato.network.MarkMobsPayload;
import com.prisato.network.MaterialsPayload;
import com.prisato.network.TaskInfo;
import com.prisato.network.ZoneInfo;
import com.prisato.task.AreaTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/** The RTS overlay: worker markers, the selection box, the toolbars and the side panels. */
public class RtsScreen extends Screen {
    /**
     * Colours are packed ARGB ints; the 0xFF top byte makes them fully opaque. Several are reused
     * with their alpha swapped out, as in the rubber-band fill and the job outlines.
     */
    private static final int GREEN = 0xFF55FF55;
    private static final int ORANGE = 0xFFFFAA00;
    private static final int RED = 0xFFFF5555;
    private static final int SAFE_COLOR = 0xFFFFD040;
    private static final int WATER = 0xFF4488FF;
    private static final int LAVA = 0xFFFF5522;
    private static final int CYAN = 0xFF55FFFF;
    private static final int LIME = 0xFFAAFF55;
    private static final int YELLOW = 0xFFFFDD55;

    /** A clickable rectangle drawn on the HUD. Hit-testing comes from geometry. */
    private record UiButton(int x, int y, int w, int h, Runnable action, String tip) {
        /**
         * Half-open test: a point on the right or bottom edge (x + w or y + h) is outside, so two
         * buttons that share an edge never both match.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** Buttons drawn THIS frame only; cleared and rebuilt at the start of each
     * render so they can never outlive the panel they belong to. */
    private final List<UiButton> buttons = new ArrayList<>();
    /** Rectangles (x, y, w, h) of open HUD panels, cleared and refilled each render.
     * A click that lands in one is never acted on as a world action. */
    private final List<int[]> blockers = new ArrayList<>();
    /**
     * Tooltip text for the button under the mouse, set while drawing this frame. render shows it
     * last, and only when no item is being dragged and no item tooltip is pending.
     */
    private String hoverTip;
    /** The item under the mouse, shown as an item tooltip at the end of the frame. */
    private ItemStack hoverStack = ItemStack.EMPTY;

    /** A clickable slot (a block in the picker). */
    private record SlotBox(int x, int y, int size, int index, Item item) {
        /**
         * Same half-open test as UiButton, on a square: a 20-pixel slot at x = 100 takes mouse x
         * from 100 up to but not including 120.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + size && my >= y && my < y + size;
        }
    }

    /** Hotbar slot boxes from the last rendered frame, for click/drag hit-testing. */
    private final List<SlotBox> hotbarBoxes = new ArrayList<>();
    /** Picker-grid slot boxes from the last rendered frame. */
    private final List<SlotBox> gridBoxes = new ArrayList<>();
    /** The picker-panel rectangle from the last frame (for routing the scroll
     * wheel), and the hotbar strip rectangle. */
    private int[] gridArea = { 0, 0, 0, 0 };
    /**
     * Both areas are reset to all zeros each frame before drawing. inside() treats a zero width as
     * no area, so a strip that is not shown this frame cannot catch the scroll wheel.
     */
    private int[] hotbarArea = { 0, 0, 0, 0 };
    /** Whether the full block picker is open. */
    private boolean showGrid;
    /** The picker's search text and whether it is being typed into. */
    private String gridFilter = "";
    private boolean filterFocused;
    /**
     * Rectangle of the search field, used by mouseClicked to focus it. It is only rewritten while
     * the picker is drawn, so the click test also requires showGrid.
     */
    private int[] filterArea = { 0, 0, 0, 0 };
    /** The picker grid is scrolled by whole rows. */
    private int gridScroll;
    /**
     * Columns of the picker grid. The number of rows the item list needs is its size divided by
     * this, rounded up.
     */
    private static final int GRID_COLS = 9;
    /** The picker panel shows a fixed 9x5 window and scrolls the rest (wheel). */
    private static final int GRID_ROWS = 5;
    /** In-progress drag of a slot item (hotbar reorder or add/remove). */
    private Item dragItem;
    /**
     * Hotbar index the drag started from, or -1 when it started in the picker grid; finishDrag
     * branches on this sign.
     */
    private int dragFromSlot = -1;
    /**
     * True from a left press on a slot until the left release. mouseDragged and mouseReleased
     * check it before the rubber band, so a slot drag never also selects workers.
     */
    private boolean dragging;
    // Whether the mouse moved while held (a drag vs. a click that selects the slot).
    private boolean dragMoved;
    /**
     * Press position of the slot drag. Moving more than 4 pixels away from it turns the press into
     * a drag.
     */
    private double dragStartX, dragStartY;
    /**
     * Visibility flags of the side panels, flipped by bottom-bar and option buttons. render stacks
     * the open ones downward in the order workers, jobs, materials, zones, settings.
     */
    private boolean showWorkers;
    private boolean showTasks;
    private boolean showMaterials;
    private boolean showSettings;
    /** The automatic-zone list panel. */
    private boolean showZones;

    /**
     * selecting is set by a left press in SELECT, MARK or STORAGE with an add/remove tool, and
     * cleared on the left release. rotating is held from a middle press to its release.
     */
    private boolean selecting, rotating;

    /**
     * Rubber-band corners in screen pixels: start is the press point and cur follows the mouse.
     * The mark and storage previews read them too, and every finisher treats a band of 4 pixels or
     * less as a click.
     */
    private double startX, startY, curX, curY;
    /**
     * The last group number recalled with a plain digit key, and when, for the 400 ms double-tap
     * test in keyPressed.
     */
    private int lastGroup = -1;
    private long lastGroupTime;
    /** The Alt hint shown on the status line, and whether Alt is held right now. */
    private String dropHintText;
    private boolean dropHintActive;
    /**
     * The title component only names the screen; every control here is drawn and hit-tested by
     * hand through the buttons list.
     */
    public RtsScreen() { super(Component.translatable("gui.prisato.rts_title")); }

    /**
     * Returning false keeps the game running while this screen is open, so the world and the
     * workers go on moving under the overlay.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** Skip the dark background overlay entirely. */
    @Override public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override public void tick() {
        // While a search box is focused, the movement keys belong to typing, not to the camera.
        RtsClient.setKeysEnabled(!filterFocused);
        // Runs RtsClient's per-tick update after the key gate is set, so a focus change in the
        // search box takes effect on the same tick.
        RtsClient.tick(minecraft);
    }

    /**
     * The game calls this when the screen is closed or replaced by another screen.
     */
    @Override public void removed() {
        // a child screen that suspended the overlay keeps the RTS session alive
        if (RtsClient.consumeSuspend()) return;
        // Any other removal ends the RTS session.
        RtsClient.exit();
    }

    /** Whether a click or a drag at (x, y) lands on the HUD. Hit-tests the buttons
     * drawn this frame and every panel rectangle. */
    private boolean overHud(double mx, double my) {
        // Buttons are tested first because drawOrderMenu and drawBanners add clickable rows
        // outside panel(): the menu registers its own blocker, the banner tags do not.
        for (UiButton b : buttons) if (b.contains(mx, my)) return true;
        // Same half-open rectangle test as the records, applied to the stored {x, y, w, h} arrays.
        for (int[] r : blockers) if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) return true;
        return false;
    }

    /** Draws a translucent panel and records it as a click/drag blocker. */
    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The 0xC0 alpha leaves the world faintly visible behind the panel.
        g.fill(x, y, x + w, y + h, 0xC0101010);
        g.renderOutline(x, y, w, h, 0xFF707070);
        // Recording happens as a side effect of drawing, so a panel that is not drawn this frame
        // stops blocking clicks from the next event on.
        blockers.add(new int[]{x, y, w, h});
    }

    /** Whether (mx, my) is inside a rectangle. */
    private boolean hovering(int mx, int my, int x, int y, int w, int h) {
        // Half-open like the hit tests, so the hover highlight and the click agree on the same
        // pixels.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Draws a small clickable tile with an item icon and records it for clicking. */
    private void iconButton(GuiGraphics g, int mx, int my, int x, int y, ItemStack icon, boolean active, String tip, Runnable action) {
        // Icon tiles are a fixed 22 pixels square with the item drawn 3 pixels in. Rows elsewhere
        // step by 26: one tile plus a 4-pixel gap.
        boolean hover = hovering(mx, my, x, y, 22, 22);
        g.fill(x, y, x + 22, y + 22, hover ? 0xE0404040 : 0xC0101010);
        // Green for the active state wins over the hover white, so the current tool stays marked
        // while the mouse rests on it.
        g.renderOutline(x, y, 22, 22, active ? GREEN : hover ? 0xFFFFFFFF : 0xFF707070);
        g.renderItem(icon, x + 3, y + 3);
        buttons.add(new UiButton(x, y, 22, 22, action, tip));
        // The last hovered button drawn in a frame sets the tooltip; unlike textButton this sets
        // it even to a null tip.
        if (hover) hoverTip = tip;
    }

    /** Largest list size that fits below y (rows of `rowH` after `header` pixels),
     * never more than `wanted`, and at least one row. */
    private int fit(int y, int header, int rowH, int wanted) {
        // An empty list needs no rows. The callers still size their panel with Math.max(1, rows),
        // so the empty message has room.
        if (wanted <= 0) return 0;
        // 58 pixels are kept free at the bottom for the bottom bar. Example: height 480, y 32,
        // header 22 and rowH 30 give room 368 and 12 rows, then capped at wanted (at most 8 for
        // the zone list).
        int room = height - 58 - y - header;
        // The floor of one row means a panel pushed near the bottom still shows a row, even if it
        // then overlaps the bottom bar.
        return Math.max(1, Math.min(wanted, room / rowH));
    }

    /** The alignment bar: which way placed blocks face, and the upper/lower half of them. */
    private void drawAlignmentBar(GuiGraphics g, int mx, int my, int x, int y, int w) {
        // Only shown when the build item is a block.
        if (!(RtsClient.buildItem() instanceof BlockItem)) return;
        // The bar is a panel, so a click on its empty parts does not reach the world either.
        panel(g, x, y, w, 20);
        g.drawString(font, "Align", x + 6, y + 6, 0xFFD060, true);
        // facingName() is both the button label and the key of the arrow switch below, so the
        // arrow appears only for those exact names.
        String facing = RtsClient.facingName();
        textButton(g, mx, my, x + 42, y + 3, 64, 14, facing,
                "Which way blocks that have a direction face. Auto: each block faces however it comes out for whoever places it.  [R]",
                RtsClient::cycleFacing);
        textButton(g, mx, my, x + 110, y + 3, 60, 14, RtsClient.halfName(),
                "Upper or lower half, for stairs, slabs and trapdoors.  [F]",
                RtsClient::cycleHalf);
        // arrow showing the world direction, so "North" is not just a word
        String arrow = switch (facing) {
            case "North" -> "\u2191";
            case "South" -> "\u2193";
            case "West" -> "\u2190";
            case "East" -> "\u2192";
            case "Up" -> "+";
            case "Down" -> "-";
            default -> "";
        };
        // Names the switch does not list, such as the automatic facing, get no arrow.
        if (!arrow.isEmpty())
            g.drawString(font, arrow, x + 176, y + 6, 0x88CCFF, true);
    }
    /** Draws a small clickable text button and records it. */
    private void textButton(GuiGraphics g, int mx, int my, int x, int y, int w, int h, String label, String tip, Runnable action) {
        // Unlike iconButton the size comes from the caller, and the label is shortened to fit 3
        // pixels inside each side.
        boolean hover = hovering(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, hover ? 0xE0505050 : 0xE0303030);
        g.renderOutline(x, y, w, h, hover ? 0xFFFFFFFF : 0xFF808080);
        String fitted = ellipsize(label, w - 6);
        // Centres the fitted text, treating it as 8 pixels high: a 14-pixel button puts the text 3
        // pixels down.
        g.drawString(font, fitted, x + (w - font.width(fitted)) / 2, y + (h - 8) / 2, 0xFFFFFF, false);
        buttons.add(new UiButton(x, y, w, h, action, tip));
        // A null tip leaves hoverTip as an earlier button set it.
        if (hover && tip != null) hoverTip = tip;
    }

    /** Draws a 2D line between two projected points, as one fill() per run of
     * pixels that share the same row or column. */
    private void line(GuiGraphics g, double[] a, double[] b, int color) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        // steps is the segment's length along its longer axis in pixels, so the loop samples about
        // one point per pixel of that axis.
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)));
        // nothing to draw for a zero-length segment; absurdly long ones are skipped
        if (steps == 0 || steps > 4000) return;
        // horizontal makes x the major axis when the segment is at least as wide as it is tall.
        // Along the major axis the coordinate changes by at most one pixel per step, so pixels
        // sharing a minor coordinate form one unbroken run and take one fill.
        boolean horizontal = Math.abs(dx) >= Math.abs(dy);
        double major0 = horizontal ? a[0] : a[1];
        double minor0 = horizontal ? a[1] : a[0];
        double majorD = horizontal ? dx : dy;
        double minorD = horizontal ? dy : dx;
        // runMinor starts at Integer.MIN_VALUE as the "no run yet" marker; runStart and last hold
        // the first and latest major coordinate of the open run.
        int runMinor = Integer.MIN_VALUE, runStart = 0, last = 0;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int major = (int) Math.round(major0 + t * majorD);
            int minor = (int) Math.round(minor0 + t * minorD);
            // A change in the minor coordinate closes the open run and starts another. Example:
            // (0,0) to (10,3) gives minor values 0,0,1,1,1,2,2,2,2,3,3, so four fills: y 0 for x
            // 0-1, y 1 for x 2-4, y 2 for x 5-8 and y 3 for x 9-10.
            if (minor != runMinor) {
                if (runMinor != Integer.MIN_VALUE) run(g, horizontal, runStart, last, runMinor, color);
                runMinor = minor;
                runStart = major;
            }
            last = major;
        }
        // The loop only flushes a run when the next one starts, so the final run is drawn here.
        run(g, horizontal, runStart, last, runMinor, color);
    }

    /** Draws one run of `color` pixels along the major axis at minor = minor.
     * Clamps to the screen: box corners can project far outside it. */
    private void run(GuiGraphics g, boolean horizontal, int from, int to, int minor, int color) {
        // from and to may come in either order, since a segment can run right to left or bottom to
        // top.
        int lo = Math.min(from, to);
        int hi = Math.max(from, to);
        int majorMax = horizontal ? width : height;
        int minorMax = horizontal ? height : width;
        // A run that lies wholly off-screen is dropped; otherwise it is cut to the screen before
        // the fill, so a corner projected far outside cannot produce a huge fill.
        if (minor < 0 || minor >= minorMax || hi < 0 || lo >= majorMax) return;
        lo = Math.max(lo, 0);
        hi = Math.min(hi, majorMax - 1);
        // hi + 1 because fill's end coordinates are exclusive, while lo and hi are both pixels to
        // paint.
        if (horizontal) g.fill(lo, minor, hi + 1, minor + 1, color);
        else g.fill(minor, lo, minor + 1, hi + 1, color);
    }

    /** Draws a box wireframe outline of a world-space AABB. */
    private void drawBox(GuiGraphics g, Minecraft mc, Vec3 min, Vec3 max, int color) {
        // Corner i takes the max x when bit 4 is set, the max y for bit 2 and the max z for bit 1,
        // so corner 0 is min and corner 7 is max.
        double[][] c = new double[8][];
        for (int i = 0; i < 8; i++) {
            Vec3 p = new Vec3(
                    (i & 4) == 0 ? min.x : max.x,
                    (i & 2) == 0 ? min.y : max.y,
                    (i & 1) == 0 ? min.z : max.z);
            // project may return null for a point it cannot place on screen; only the edges
            // touching such a corner are skipped below, not the whole box.
            c[i] = RtsClient.project(mc, p);
        }
        for (int i = 0; i < 8; i++) {
            // Each edge joins a corner to the one differing in exactly one bit. Starting only from
            // the corner without that bit draws each of the 12 edges once: 4 corners lack each
            // bit, times 3 bits.
            for (int bit : new int[] {4, 2, 1}) {
                if ((i & bit) == 0 && c[i] != null && c[i | bit] != null) line(g, c[i], c[i | bit], color);
            }
        }
    }

    /** Draws an outline around a block region (a task area). */
    private void drawBlockBox(GuiGraphics g, Minecraft mc, BlockPos a, BlockPos b, int color) {
        // Block coordinates name a block's lower corner, so the box runs from the smaller corner
        // to one past the larger. Example: a (2,5,7) and b (0,5,9) give min (0,5,7) and max
        // (3,6,10), a 3 by 1 by 3 box.
        Vec3 min = new Vec3(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        Vec3 max = new Vec3(Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
        drawBox(g, mc, min, max, color);
    }

    /** The color a job's overlay is drawn in, by job type. */
    private int taskColor(TaskInfo t) {
        // Job types are matched by number; an unlisted type falls to the label test, and any other
        // label is grey.
        return switch (t.type()) {
            case 0 -> ORANGE;
            case 1 -> GREEN;
            case 2 -> CYAN;
            case 3 -> LIME;
            case 5 -> YELLOW;
            case 6 -> 0xFFDDAA77;
            default -> {
                if ("lava".equals(t.label())) yield LAVA;
                if ("water".equals(t.label())) yield WATER;
                yield 0xFFCCCCCC;
            }
        };
    }

    /** The box colour while the player drags out the NEXT area. */
    private int areaColor() {
        // Uses the same colours as taskColor gives the matching job types, so a dragged box
        // already has the colour of the job it will make. FLUID checks kinds 0 and 1, and any
        // other kind (drain) is grey, as is an unlabelled fluid job.
        return switch (RtsClient.mode()) {
            case DIG -> ORANGE;
            case BUILD -> GREEN;
            case FARM -> LIME;
            case HARVEST -> YELLOW;
            case STORAGE -> 0xFFDDAA77;
            case FLUID -> RtsClient.fluidKind() == 0 ? WATER
                    : RtsClient.fluidKind() == 1 ? LAVA : 0xFFCCCCCC;
            default -> GREEN;
        };
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        Minecraft mc = minecraft;
        // With no level or no active session nothing is drawn, and the button and panel lists keep
        // their previous contents.
        if (mc == null || mc.level == null || !RtsClient.isActive()) return;

        // Tested against last frame's buttons and panels, before they are rebuilt.
        boolean hudHover = overHud(mouseX, mouseY);
        // Everything drawn below registers its buttons and panels again, so the lists describe
        // exactly this frame when the next mouse event arrives.
        buttons.clear();
        blockers.clear();
        hoverTip = null;
        hoverStack = ItemStack.EMPTY;

        List<WorkerEntity> workers = RtsClient.workers(mc);

        // The worker under the cursor (select mode only), and with a selection, the
        // creature a right-click would attack. Both are picked once per frame.
        RtsClient.Mode mode = RtsClient.mode();
        boolean selectMode = mode == RtsClient.Mode.SELECT;
        // No worker is picked while a rubber band is being dragged, outside select mode, or while
        // the cursor is on the HUD.
        WorkerEntity hoveredWorker = selecting || !selectMode || hudHover
                ? null : RtsClient.pickWorker(mc, mouseX, mouseY);
        // The attack target is only looked up when no worker is under the cursor and something is
        // selected, so the red box only appears when a right-click could attack.
        LivingEntity hoveredTarget = hoveredWorker != null || hudHover || !selectMode
                || RtsClient.selectedCount() == 0 ? null
                : RtsClient.pickTarget(mc, mouseX, mouseY);

        for (WorkerEntity w : workers) {
            boolean sel = RtsClient.isSelected(w.getId());
            // Unselected workers get a marker only while hovered, which keeps a large colony from
            // covering the view.
            if (!sel && w != hoveredWorker) continue;
            drawWorkerMarker(g, mc, w, sel);
        }
        // Attack target: a red box around exactly what the workers would hit.
        if (hoveredTarget != null) {
            // Inflated by 0.1 so the outline sits just outside the creature's own hitbox instead
            // of on it.
            AABB bb = hoveredTarget.getBoundingBox().inflate(0.1);
            drawBox(g, mc, new Vec3(bb.minX, bb.minY, bb.minZ), new Vec3(bb.maxX, bb.maxY, bb.maxZ), RED);
        }
        // World overlays come first and the HUD after, so bars and panels paint over them.
        // drawDropThrough must run before drawStatus, which shows the hint it sets.
        drawRally(g, mc);
        drawBanners(g, mc, mouseX, mouseY);
        drawMobMarks(g, mc, mouseX, mouseY, hudHover);
        drawStorageChests(g, mc, mouseX, mouseY, hudHover);
        drawDropThrough(g, mc, mouseX, mouseY, hudHover);
        drawActivity(g, mc, workers);
        drawTasks(g, mc);
        drawZones(g, mc);
        drawSafeZones(g, mc);
        // PLACE has its own ghost; everywhere else the area box tracks the cursor.
        if (mode == RtsClient.Mode.PLACE) drawGhost(g, mc, mouseX, mouseY, hudHover);
        else drawArea(g, mc, mouseX, mouseY, hudHover);
        drawPlans(g, mc, mouseX, mouseY, hudHover);
        drawOrderMarker(g, mc);

        // 2D rectangle-selection box in screen space.
        if (selecting && Math.hypot(curX - startX, curY - startY) > 4) {
            // The 4-pixel threshold above is the one the release uses for a click, so the band
            // only shows for a real drag.
            int x1 = (int) Math.min(startX, curX), y1 = (int) Math.min(startY, curY);
            int x2 = (int) Math.max(startX, curX), y2 = (int) Math.max(startY, curY);
            // The band's colour previews the result: the mark colour in MARK, red for the storage
            // remove tool, storage orange for adding, green for selecting.
            int edge = RtsClient.mode() == RtsClient.Mode.MARK ? markColor(RtsClient.markHow())
                    : RtsClient.mode() == RtsClient.Mode.STORAGE
                            ? (RtsClient.storageTool() == 2 ? RED : STORAGE_COLOR)
                            : GREEN;
            // Keeps the edge's RGB and puts in alpha 0x33 for a faint fill.
            g.fill(x1, y1, x2, y2, (edge & 0xFFFFFF) | 0x33000000);
            g.renderOutline(x1, y1, x2 - x1, y2 - y1, edge);
        }

        drawStatus(g, workers.size());
        drawToolbar(g, mouseX, mouseY);
        drawBottomBar(g, mouseX, mouseY);
        drawOrderMenu(g, mouseX, mouseY);

        // Slot boxes and palette areas are cleared each frame and only filled when their strip is
        // drawn, so in other modes no old slot can be clicked or scrolled.
        hotbarBoxes.clear();
        gridBoxes.clear();
        hotbarArea = new int[] { 0, 0, 0, 0 };
        gridArea = new int[] { 0, 0, 0, 0 };
        // The hotbar strip is the build palette; the bigger picker is a button on it.
        if (mode == RtsClient.Mode.BUILD) {
            drawHotbar(g, mouseX, mouseY);
            if (showGrid) drawGrid(g, mouseX, mouseY);
        }
        // Farm mode and farm zones show a seed palette instead.
        else if (mode == RtsClient.Mode.FARM
                || (mode == RtsClient.Mode.AUTO && RtsClient.autoKind() == 0)) {
            drawPalette(g, mouseX, mouseY, true);
        }

        // Open side panels stack downwards from the top.
        int panelY = 32;
        // 32 is just below the 27-pixel status band. Each panel returns its height, and a 6-pixel
        // gap is added after it.
        if (showWorkers) {
            panelY += drawWorkersPanel(g, mouseX, mouseY, panelY) + 6;
        }
        if (showTasks) {
            panelY += drawTasksPanel(g, mouseX, mouseY, panelY) + 6;
        }
        if (showMaterials) {
            // Asked for every frame while the panel is open; what the request does and how often
            // it goes out is up to RtsClient.
            RtsClient.requestMaterials(mc);
            panelY += drawMaterialsPanel(g, panelY) + 6;
        }
        if (showZones) {
            panelY += drawZonesPanel(g, mouseX, mouseY, panelY) + 6;
        }
        if (showSettings) {
            // The settings panel is a fixed 52 pixels, so the stack moves on first and the panel
            // is drawn at panelY - 58, which is the old panelY.
            panelY += 58;
            drawSettingsPanel(g, mouseX, mouseY, panelY - 52 - 6);
        }

        // A slot item mid-drag follows the cursor; the tooltip is drawn LAST so it
        // paints over the panels.
        if (dragging && dragItem != null && dragMoved) {
            // Only one overlay is shown: a dragged item, else an item tooltip, else the text
            // tooltip. The drag icon appears only after the 4-pixel move, so a plain click keeps
            // its tooltip.
            g.renderItem(new ItemStack(dragItem), mouseX - 8, mouseY - 8);
        } else if (!hoverStack.isEmpty()) {
            g.renderTooltip(font, hoverStack, mouseX, mouseY);
        } else if (hoverTip != null) {
            // Wraps the tooltip at half the screen width, held between 120 and 220 pixels.
            g.renderTooltip(font, font.split(Component.literal(hoverTip),
                    Math.max(120, Math.min(220, width / 2))), mouseX, mouseY);
        }
    }

    /** A thin status line at the top. */
    private void drawStatus(GuiGraphics g, int workerCount) {
        // Shape 0 is the whole box and any other value walls, as on the Shape buttons.
        String shapeName = RtsClient.shape() == 0 ? "squares" : "walls";
        String modeName = switch (RtsClient.mode()) {
            case SELECT -> "Select / Move";
            case DIG -> "Dig (" + shapeName + (RtsClient.treesOnly() ? ", trees only" : "") + ")";
            case BUILD -> "Build (" + shapeName + ")";
            case FARM -> "Farm";
            case HARVEST -> "Harvest (ripe crops only"
                    + (RtsClient.replant() ? ", replant)" : ")");
            case STORAGE -> "Storage chests";
            // These arrays are indexed directly, so fluidKind must be 0 to 2 and autoKind (below)
            // 0 to 4.
            case FLUID -> "Fluid: " + (new String[]{"place water", "place LAVA", "drain"})[RtsClient.fluidKind()]
                    + " (" + shapeName + ")";
            case TREE -> "Cut trees";
            case PLACE -> "Blueprint: " + (RtsClient.placeEntry() == null
                    ? "" : RtsClient.placeEntry().name());
            case AUTO -> "Automatic zone: "
                    + (new String[]{ "farm", "forest", "mine", "guard", "fishing" })[RtsClient.autoKind()];
            case SAFE -> "Safe zone (" + (RtsClient.safeClearing() ? "clear" : "protect") + ")";
            case MARK -> "Mark creatures: " + RtsClient.markHowName();
        };
        // The figure after the slash is the size of the worker list render got from
        // RtsClient.workers.
        String text = modeName + "   |   " + RtsClient.selectedCount() + " / " + workerCount + " selected"
                + (RtsClient.freeMaterials() ? "   |   CREATIVE" : "");
        // Farm, Harvest and Storage areas are flat: no height to adjust.
        boolean flat = RtsClient.mode() == RtsClient.Mode.FARM || RtsClient.mode() == RtsClient.Mode.HARVEST
                || RtsClient.mode() == RtsClient.Mode.STORAGE;
        // Flat modes must be the same set drawArea gives a height of 1.
        String hint;
        // The first matching case wins, so PLACE and the storage add/remove tools are tested
        // before the general "area started" hint.
        if (RtsClient.mode() == RtsClient.Mode.PLACE)
            hint = "Click: build   , . rotate   PgUp/PgDn height   Home/End depth   RMB: cancel";
        else if (RtsClient.mode() == RtsClient.Mode.STORAGE && RtsClient.storageTool() != 0)
            hint = (RtsClient.storageTool() == 1
                    ? "Click a chest, or drag a box over several, to add them to the shared storage"
                    : "Click a chest, or drag a box over several, to take them out of the shared storage")
                    + "   J: place / add / remove   C: back";
        else if (RtsClient.hasArea())
            hint = flat ? "Click the opposite corner   RMB or Esc: cancel"
                         : "Opposite corner   PgUp/PgDn height   Home/End depth   RMB: cancel";
        else if (RtsClient.mode() == RtsClient.Mode.AUTO)
            hint = RtsClient.hasArea()
                    ? "Click the opposite corner to create the zone   RMB or Esc: cancel"
                    : "Drag out a zone: the workers will keep working it by themselves";
        else if (RtsClient.mode() == RtsClient.Mode.MARK)
            hint = "Click a creature, or drag a box over several: marks every creature of that kind   N: hostile/friendly/neutral/clear   C: back";
        else if (RtsClient.mode() == RtsClient.Mode.TREE)
            hint = "Click a tree to have the workers cut it down (logs only)   C: back to select";
        else if (RtsClient.mode() == RtsClient.Mode.SELECT)
            hint = RtsClient.attackMove()
                    ? (RtsClient.formation()
                        ? "RMB: attack-move (drag a line: the front, its width and facing)   RMB on a creature: focus it   Shift: queue   X: stop"
                        : "RMB: attack-move (fight what you meet)   RMB on a creature: focus it   Shift: queue   X: stop")
                    : RtsClient.marchesInFormation()
                        ? "RMB: move in formation (drag a line: the front, its width and facing)   RMB on a creature: attack it   Shift: queue   X: stop"
                    : RtsClient.attackStyle() == 1 || RtsClient.attackStyle() == 2
                            ? "RMB: move/attack   M: shoot a place   Shift: queue   X: stop"
                            : "Drag: select   RMB: move/attack   Shift: queue   Ctrl+Shift+RMB: rally point   X: stop";
        else
            hint = "Click a corner to start (twice = one block)   C: back to select";

        // A 26-pixel translucent band and a 1-pixel light line under it; panels start at y 32 and
        // the tool column's title at y 20, just below.
        g.fill(0, 0, width, 26, 0xA0000000);
        g.fill(0, 26, width, 27, 0x50FFFFFF);
        // The mode line is cut with "..." to the width less 8 pixels each side.
        g.drawString(font, ellipsize(text, width - 16), 8, 4, 0xFFFFFF, true);
        // with a selection, name the menu keys first
        if (RtsClient.mode() == RtsClient.Mode.SELECT && RtsClient.selectedCount() > 0 && !RtsClient.hasArea())
            hint = "F1 orders   F3 formation   F4 fire/facing   |   " + hint;
        g.drawString(font, ellipsize(hint, width - 16), 8, 15, 0xB8B8B8, true);
        // The Alt hint sits right-aligned on the hint line.
        if (dropHintText != null) {
            // Right-aligned 8 pixels from the edge; it is drawn over the end of a long hint line.
            int w = font.width(dropHintText);
            g.drawString(font, dropHintText, width - w - 8, 15, dropHintActive ? 0xFFD040 : 0xB8B8B8, true);
        }
    }

    /** Shortens text so it fits on one line with a trailing "...". */
    private String ellipsize(String text, int maxWidth) {
        // Text that already fits comes back unchanged.
        if (font.width(text) <= maxWidth) return text;
        // Cuts to the width left after the ellipsis; Math.max keeps a tiny maxWidth from going
        // negative, leaving just "...".
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    /** Draws a small count badge on an already drawn button. */
    private void badge(GuiGraphics g, int x, int y, String text) {
        // The push and pop keep the z shift to this one string; the translate lifts the text in
        // front of the item icon already drawn on the tile.
        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, 200.0F);
        // Right-aligned one pixel inside the tile's right edge, in its lower half.
        g.drawString(font, text, x + 21 - font.width(text), y + 13, 0xFFFFFF, true);
        g.pose().popPose();
    }

    /** Tool palette (right side). */
    private void drawToolbar(GuiGraphics g, int mx, int my) {
        // Two icon columns, x0 and x1, 26 pixels apart; each row below steps y by 26.
        int x0 = width - 56, x1 = width - 30, y = 34;
        RtsClient.Mode m = RtsClient.mode();
        // The tool icons follow the workers' tool tier.
        boolean netherite = RtsClient.toolTier() == 1;
        // 173 pixels cover the 14-pixel title strip and six rows of tiles.
        panel(g, x0 - 4, y - 14, 56, 173);
        g.drawString(font, "Tools", x0, y - 11, 0xBBBBBB, false);
        iconButton(g, mx, my, x0, y, new ItemStack(Items.COMPASS), m == RtsClient.Mode.SELECT,
                "Select / Move / Attack  [C]",
                () -> RtsClient.setMode(RtsClient.Mode.SELECT));
        iconButton(g, mx, my, x1, y, new ItemStack(netherite ? Items.NETHERITE_PICKAXE : Items.DIAMOND_PICKAXE), m == RtsClient.Mode.DIG,
                "Dig an area  [V]",
                () -> toggleTool(RtsClient.Mode.DIG));
        iconButton(g, mx, my, x0, y + 26, new ItemStack(Items.BRICKS), m == RtsClient.Mode.BUILD,
                "Build an area from the shared storage  [B]",
                () -> toggleTool(RtsClient.Mode.BUILD));
        iconButton(g, mx, my, x1, y + 26, new ItemStack(netherite ? Items.NETHERITE_HOE : Items.DIAMOND_HOE), m == RtsClient.Mode.FARM,
                "Farm: till, water every 9 blocks, plant seeds  [H]",
                () -> toggleTool(RtsClient.Mode.FARM));
        iconButton(g, mx, my, x0, y + 52, new ItemStack(Items.WHEAT), m == RtsClient.Mode.HARVEST,
                "Harvest: cuts only crops that are fully grown  [K]",
                () -> toggleTool(RtsClient.Mode.HARVEST));
        iconButton(g, mx, my, x1, y + 52, new ItemStack(Items.WATER_BUCKET), m == RtsClient.Mode.FLUID,
                "Water / lava / drain: the endless bucket, no storage needed  [L]",
                () -> toggleTool(RtsClient.Mode.FLUID));
        iconButton(g, mx, my, x0, y + 78, new ItemStack(Items.CHEST), m == RtsClient.Mode.STORAGE,
                "Storage: add chests you already have to the shared storage"
                        + " (click one, or drag a box over a room full of them),"
                        + " take them out again, or have workers place new ones. J switches.  [N]",
                () -> toggleTool(RtsClient.Mode.STORAGE));
        // PLACE goes through toggleBlueprints rather than toggleTool: entering it opens the
        // blueprint library instead of setting the mode.
        iconButton(g, mx, my, x1, y + 78, new ItemStack(Items.PAINTING), m == RtsClient.Mode.PLACE,
                "Blueprints: build a saved or MineColonies design, or design a new one  [P]",
                this::toggleBlueprints);
        iconButton(g, mx, my, x0, y + 104, new ItemStack(netherite ? Items.NETHERITE_AXE : Items.DIAMOND_AXE), m == RtsClient.Mode.TREE,
                "Cut trees: click a tree and workers cut the whole thing (logs only)  [Y]",
                () -> toggleTool(RtsClient.Mode.TREE));
        iconButton(g, mx, my, x1, y + 104, new ItemStack(Items.REPEATER), m == RtsClient.Mode.AUTO,
                "Automatic zones: workers keep farming, cutting trees or mining ores in an area by themselves",
                () -> toggleTool(RtsClient.Mode.AUTO));
        iconButton(g, mx, my, x0, y + 130, new ItemStack(Items.GOLDEN_HELMET), m == RtsClient.Mode.SAFE,
                "Safe zone: drag a box no worker will ever break inside - your house, your farm,"
                        + " a build you want left alone. Workers path around it instead of through it,"
                        + " and orders dragged over it stop at its wall. Turn on Clear to take one away.  [Q]",
                () -> toggleTool(RtsClient.Mode.SAFE));
        iconButton(g, mx, my, x1, y + 130, new ItemStack(Items.NAME_TAG), m == RtsClient.Mode.MARK,
                "Mark creatures: click one, or drag a box over several, to mark their kind hostile"
                        + " (attacked on sight) or friendly (never attacked) - for your own side's"
                        + " soldiers in a war mod, or monsters the workers do not recognise. A small"
                        + " arrow shows over marked creatures.  [`]",
                () -> toggleTool(RtsClient.Mode.MARK));
        // The active tool's options sit to the left of the column, top-aligned with its first row.
        drawOptions(g, mx, my, x0 - 8, y);
    }

    /** The options panel for the ACTIVE tool, drawn to the left of the tool column. */
    private void drawOptions(GuiGraphics g, int mx, int my, int rightEdge, int top) {
        // The row count only sizes the panel; the buttons below are placed on their own. 0 means
        // the tool has no options panel.
        int rows = switch (RtsClient.mode()) {
            case DIG -> 2;        // shape, cut-trees
            case BUILD -> 2;      // shape, preview
            case HARVEST -> 1;    // replant
            case FLUID -> 4;      // shape + 3 fluid kinds
            case SELECT -> RtsClient.formation() || RtsClient.moveFormation() ? 7 : 5;
            case AUTO -> RtsClient.autoKind() == 2 ? 6
                    : RtsClient.autoKind() == 3 ? 8 : 6; // kind picker + extras + zone list
            case PLACE -> 4;        // rotate, preview, lift, depth
            case STORAGE -> 2;      // tool, count
            case SAFE -> 2;         // mark/clear, count
            case MARK -> 2;        // stance, count
            default -> 0;         // farm, tree: nothing to tune
        };
        if (rows == 0) return;
        int w = 140, x = rightEdge - w;
        boolean folded = RtsClient.optionsCollapsed();
        // Folded, only the 16-pixel title strip remains; unfolded, each option row adds 16 pixels
        // plus 2 of padding.
        panel(g, x, top - 14, w, folded ? 16 : 16 + rows * 16 + 2);
        String title = switch (RtsClient.mode()) {
            case DIG -> "Dig";
            case BUILD -> "Build";
            case HARVEST -> "Harvest";
            case SELECT -> "Orders";
            case AUTO -> "Automatic zone";
            case PLACE -> "Blueprint";
            case STORAGE -> "Storage";
            case SAFE -> "Safe zone";
            case MARK -> "Mark creatures";
            default -> "Water / lava";
        };
        g.drawString(font, title, x + 5, top - 11, 0xFFFFFF, true);
        // The title row is a toggle that folds the panel away.
        String fold = folded ? "[+]" : "[-]";
        g.drawString(font, fold, x + w - 5 - font.width(fold), top - 11, 0xAAAAAA, true);
        // The whole title strip is a single button, added by hand because it is text on the panel,
        // not a tile.
        buttons.add(new UiButton(x, top - 14, w, 14, RtsClient::toggleOptionsCollapsed,
                "Fold this panel away (or bring it back) to free up the view  [\\]"));
        if (hovering(mx, my, x, top - 14, w, 14))
            hoverTip = "Fold this panel away (or bring it back) to free up the view  [\\]";
        // Folded: stop after the title so no option buttons are registered for clicks.
        if (folded) return;
        // Rows are inset 4 pixels each side and start 2 pixels below top, under the title strip.
        int bx = x + 4, bw = w - 8, by = top + 2;
        // STORAGE, MARK and SAFE each draw one button and a count line, then return; the switch
        // below covers the other tools.
        if (RtsClient.mode() == RtsClient.Mode.STORAGE) {
            textButton(g, mx, my, bx, by, bw, 14, RtsClient.storageToolName(),
                    "Place new chests: drag out an area and workers build chests there."
                            + " Add existing: click a chest you already have (or drag a box over a"
                            + " room full of them) and it joins the shared storage, contents and all."
                            + " Remove: take chests out again (their items stay in them).  [J]",
                    () -> RtsClient.cycleStorageTool());
            int n = RtsClient.storageCount();
            String count = n + (n == 1 ? " chest in storage" : " chests in storage");
            g.drawString(font, count, bx + 2, by + 20, 0xAAAAAA, true);
            return;
        }
        if (RtsClient.mode() == RtsClient.Mode.MARK) {
            // How a click marks a creature's kind: hostile, friendly, neutral or cleared.
            textButton(g, mx, my, bx, by, bw, 14, "Mark as: " + RtsClient.markHowName(),
                    "Hostile: the workers attack it on sight. Friendly: never attacked, even if you"
                            + " order it (your own side in a war mod). Neutral: left alone unless it"
                            + " attacks first. Clear: judged the usual way again. A mark covers every"
                            + " creature of that kind and is saved with the world.  [N]",
                    () -> RtsClient.cycleMarkHow());
            int kinds = RtsClient.markedKinds();
            g.drawString(font, kinds + (kinds == 1 ? " kind marked" : " kinds marked"),
                    bx + 2, by + 20, 0xAAAAAA, true);
            return;
        }
        if (RtsClient.mode() == RtsClient.Mode.SAFE) {
            textButton(g, mx, my, bx, by, bw, 14,
                    RtsClient.safeClearing() ? "Mode: Clear" : "Mode: Mark",
                    RtsClient.safeClearing()
                            ? "Clicking a safe zone takes it away. Switch back to Mark to protect more."
                            : "Drag a box to protect it. Switch to Clear to take one away.",
                    () -> RtsClient.toggleSafeClearing());
            // safeZones holds corners in (low, high) pairs, the pairing drawSafeZones reads, so
            // half the size is the zone count.
            int count = RtsClient.safeZones().size() / 2;
            g.drawString(font, count + (count == 1 ? " zone here" : " zones here"),
                    bx + 2, by + 20, 0xAAAAAA, true);
            return;
        }
        switch (RtsClient.mode()) {
            case DIG -> {
                textButton(g, mx, my, bx, by, bw, 14, "Shape: " + (RtsClient.shape() == 0 ? "Whole box" : "Walls only"),
                        "Dig every block in the box, or just its outer walls.  [G]", () -> RtsClient.toggleShape());
                textButton(g, mx, my, bx, by + 16, bw, 14, "Cut: " + (RtsClient.treesOnly() ? "Trees only" : "Everything"),
                        "Dig everything in the box, or only logs and leaves.  [T]", () -> RtsClient.toggleTrees());
            }
            case BUILD -> {
                textButton(g, mx, my, bx, by, bw, 14, "Shape: " + (RtsClient.shape() == 0 ? "Whole box" : "Walls only"),
                        "Fill the whole box, or just its outer walls.  [G]", () -> RtsClient.toggleShape());
                textButton(g, mx, my, bx, by + 16, bw, 14,
                        "Preview: " + (RtsClient.ghostBlocks() ? "Blocks" : "Box only"),
                        "Show the block itself, see-through and turned the way the Align bar says, where it will go. This is how you check which way a stair or a log faces before you order a hundred of them.",
                        () -> RtsClient.toggleGhostBlocks());
            }
            case HARVEST -> textButton(g, mx, my, bx, by, bw, 14, "Replant: " + (RtsClient.replant() ? "On" : "Off"),
                    "Put a seedling back after cutting (uses one seed from the harvest).  [J]", () -> RtsClient.toggleReplant());
            case FLUID -> {
                textButton(g, mx, my, bx, by, bw, 14, "Shape: " + (RtsClient.shape() == 0 ? "Whole box" : "Walls only"),
                        "Fill the whole box, or just its outer walls.  [G]", () -> RtsClient.toggleShape());
                // The rows are indexed by the same fluid kind setFluidKind takes; "> " marks the
                // current one and three spaces keep the others aligned.
                String[] names = { "Water", "LAVA (careful!)", "Drain" };
                String[] tips = { "Place water.  [J cycles]", "Place lava. It spreads: be careful!  [J cycles]", "Remove water and lava.  [J cycles]" };
                for (int i = 0; i < 3; i++) {
                    // Copied into an effectively final local, since the lambda cannot capture the
                    // loop counter.
                    int kind = i;
                    textButton(g, mx, my, bx, by + 16 * (i + 1), bw, 14,
                            (RtsClient.fluidKind() == i ? "> " : "   ") + names[i], tips[i],
                            () -> RtsClient.setFluidKind(kind));
                }
            }
            case SELECT -> {
                // Indexed by attackStyle; the hints, previews and ground fire treat 1 (bow) and 2
                // (crystal) as the ranged styles.
                String[] styles = { "Sword", "Bow", "End crystal", "Mixed" };
                textButton(g, mx, my, bx, by, bw, 14, "Attack: " + styles[RtsClient.attackStyle()],
                        "How the selected workers fight: sword, bow, mixed (swordsmen in front, archers behind)"
                                + " or end crystal. The bow and the crystal are built in (no ammo needed).  [O]",
                        () -> RtsClient.cycleAttackStyle());
                textButton(g, mx, my, bx, by + 16, bw, 14,
                        "Attack-move: " + (RtsClient.attackMove() ? "On" : "Off"),
                        "On: right-click a PLACE and the workers go there and fight every hostile creature"
                                + " they meet, on the way and around it. Right-click a creature to make them"
                                + " all attack that one.  [;]",
                        () -> RtsClient.toggleAttackMove());
                // row counts buttons placed so far. The spacing and width rows are only added
                // while a formation is on, and the last button lands below whichever rows were
                // drawn.
                int row = 2;
                textButton(g, mx, my, bx, by + 16 * row++, bw, 14,
                        "Attack shape: " + RtsClient.formationName(),
                        "The formation of an ATTACK-MOVE: the workers form up, march to the place in"
                                + " shape and fight what they meet. Line: swordsmen in ranks across the"
                                + " front, archers behind. Column: marching order. Wedge: an arrowhead."
                                + " Box: a hollow square, archers inside. Circle: a ring, archers inside."
                                + " Loose: a wide skirmish line. Off: they go as a crowd. Hold the right"
                                + " mouse button and DRAG a line: that is the front, its width and its"
                                + " facing.  [']",
                        () -> RtsClient.cycleFormation());
                textButton(g, mx, my, bx, by + 16 * row++, bw, 14,
                        "Move shape: " + RtsClient.moveFormationName(),
                        "The formation of a plain MOVE order (right-click a place with Attack-move off):"
                                + " the workers walk there keeping their shape and do not look for a fight"
                                + " on the way. Same shapes as above. Off: they just walk there. Hold the"
                                + " right mouse button and DRAG a line: that is the front, its width and"
                                + " its facing.  [/]",
                        () -> RtsClient.cycleMoveFormation());
                if (RtsClient.formation() || RtsClient.moveFormation()) {
                    textButton(g, mx, my, bx, by + 16 * row++, bw, 14,
                            "Spacing: " + Formation.SPACING_NAMES[RtsClient.formationSpacing()],
                            "How far apart the workers stand: tight, normal or loose.",
                            () -> RtsClient.cycleSpacing());
                    textButton(g, mx, my, bx, by + 16 * row++, bw, 14,
                            "Width: " + Formation.WIDTH_NAMES[RtsClient.formationWidth()],
                            "How many stand abreast in a rank (narrow is deeper, wide is a longer front).",
                            () -> RtsClient.cycleWidth());
                }
                textButton(g, mx, my, bx, by + 16 * row, bw, 14,
                        "Shoot ground: " + (RtsClient.groundFire() ? "On" : "Off"),
                        "With the bow or crystal, right-click a PLACE and workers shoot there.  [M]",
                        () -> RtsClient.toggleGroundFire());
            }
            case AUTO -> {
                // Kind order matches ZONE_NAMES and the status line's names; setAutoKind receives
                // the index.
                String[] kinds = { "Farm", "Forest", "Mine", "Guard", "Fishing" };
                String[] tips = {
                        "A flat field: the workers till, water, plant and harvest it again and again.",
                        "The workers cut every tree in the zone, then replant saplings from the storage.",
                        "The workers dig tunnels to the ores in the zone and mine them (never next to water or lava).",
                        "Guard an area (a base, a farm, a structure): drag out its two corners. Guards"
                                + " stand on its edge, spread evenly all round, facing outward: on posts"
                                + " where they cover the whole edge, patrolling where they do not (a big"
                                + " area). Anything inside is every guard's business; they only go out"
                                + " after something outside as far as their reach.",
                        "Fishing: drag out an area that includes water. Workers fish from the shore"
                             + " with built-in rods and put the catch in the shared storage." };
                for (int i = 0; i < 5; i++) {
                    int kind = i;
                    textButton(g, mx, my, bx, by + 16 * i, bw, 14,
                            (RtsClient.autoKind() == i ? "> " : "   ") + kinds[i] + " zone", tips[i],
                            () -> RtsClient.setAutoKind(kind));
                }
                // next is the first row after the five kind buttons; the extra rows depend on the
                // kind.
                int next = 5;
                // Mine zones choose a mining style; guard zones their crew, pattern and reach.
                if (RtsClient.autoKind() == 2) {
                    textButton(g, mx, my, bx, by + 16 * next, bw, 14,
                            "Mine: " + (RtsClient.mineStyle() == 0 ? "seek ores" : "strip + seek ores"),
                            "Seek ores: a decline to the richest level, a main tunnel, and a tunnel to"
                                    + " every ore (inside the box, and up to 50 blocks beyond it)."
                                    + " Strip + seek: also side branches every sixth block, where there"
                                    + " is ore.",
                            () -> RtsClient.toggleMineStyle());
                    next++;
                } else if (RtsClient.autoKind() == 3) {
                    textButton(g, mx, my, bx, by + 16 * next++, bw, 14,
                            "Guards: " + RtsClient.guardCrewName(),
                            "How many guards. Auto: about one for every 16 blocks of edge, never more"
                                    + " than half your workers.",
                            () -> RtsClient.cycleGuardCrew());
                    textButton(g, mx, my, bx, by + 16 * next++, bw, 14,
                            "Pattern: " + RtsClient.guardModeName(),
                            "Auto: posts where the guards cover the whole edge, patrols where they cannot."
                                    + " Posts: they stand at their posts, always alert. Patrol: each walks his stretch of the edge.",
                            () -> RtsClient.cycleGuardMode());
                    textButton(g, mx, my, bx, by + 16 * next++, bw, 14,
                            "Reach: " + RtsClient.guardReachName(),
                            "How far from their post they go after something OUTSIDE the area."
                                    + " Auto: about half the gap between neighbouring guards, so nothing"
                                    + " slips between two, but nobody abandons his stretch.",
                            () -> RtsClient.cycleGuardReach());
                }
                // Always the last row; it flips showZones, which render reads to draw the zones
                // panel.
                textButton(g, mx, my, bx, by + 16 * next, bw, 14,
                        "Zones: " + RtsClient.zones().size() + (showZones ? " (hide)" : " (list)"),
                        "Show or hide the list of automatic zones.", () -> showZones = !showZones);
            }
            case PLACE -> {
                textButton(g, mx, my, bx, by, bw, 14, "Rotate 90 degrees",
                        "Turn the plan a quarter turn.  [, or .]",
                        () -> RtsClient.rotateBlueprint(1));
                textButton(g, mx, my, bx, by + 16, bw, 14,
                        "Preview: " + (RtsClient.ghostBlocks() ? "Blocks" : "Box only"),
                        "Show the real blocks as a see-through hologram where they will go, or just an outline.",
                        () -> RtsClient.toggleGhostBlocks());
                // Two buttons per row: half is each one's width, leaving a 4-pixel gap between
                // them.
                int half = (bw - 4) / 2;
                textButton(g, mx, my, bx, by + 32, half, 14, "Lower",
                        "Move the plan down one block.  [PgDn]", () -> RtsClient.adjustLift(-1));
                textButton(g, mx, my, bx + half + 4, by + 32, half, 14, "Raise",
                        "Move the plan up one block.  [PgUp]", () -> RtsClient.adjustLift(1));
                textButton(g, mx, my, bx, by + 48, half, 14, "Back",
                        "Move the plan one block back.  [End]", () -> RtsClient.adjustDepth(-1));
                textButton(g, mx, my, bx + half + 4, by + 48, half, 14, "Forward",
                        "Move the plan one block forward.  [Home]", () -> RtsClient.adjustDepth(1));
            }
            default -> { }
        }
    }

    /** Picks a tool, or returns to select if it is already that tool. */
    private void toggleTool(RtsClient.Mode tool) {
        // Choosing the active tool again returns to SELECT, so each tool key works as an on/off
        // switch.
        RtsClient.setMode(RtsClient.mode() == tool ? RtsClient.Mode.SELECT : tool);
    }

    /** Leaves PLACE mode, or opens the blueprint library from any other mode. */
    private void toggleBlueprints() {
        // The same switch behaviour as toggleTool, but entering PLACE goes through the library
        // screen.
        if (RtsClient.mode() == RtsClient.Mode.PLACE) {
            RtsClient.setMode(RtsClient.Mode.SELECT);
        } else {
            openBlueprints();
        }
    }

    /** Leaves the current tool and opens the blueprint library. */
    private void openBlueprints() {
        RtsClient.setMode(RtsClient.Mode.SELECT);
        RtsClient.openScreen(new BlueprintsScreen());
    }

    /** The bottom dock. */
    private void drawBottomBar(GuiGraphics g, int mx, int my) {
        // 11 tiles, 26 pixels apart.
        int total = 11 * 26;
        // With 286 pixels (11 x 26) the strip starts at (width - 286) / 2; the last tile ends 4
        // pixels short of that width.
        int x = (width - total) / 2;
        // 52 pixels up from the bottom, inside the 58 pixels that fit() keeps clear.
        int y = height - 52;

        iconButton(g, mx, my, x, y, new ItemStack(Items.PLAYER_HEAD), showWorkers,
                "Workers " + RtsClient.aliveWorkers() + " / " + RtsClient.maxWorkers() + "  - manage",
                () -> showWorkers = !showWorkers);
        iconButton(g, mx, my, x + 26, y, new ItemStack(Items.CHEST), false,
                "Shared inventory (opens the table)", RtsClient::openInventory);
        iconButton(g, mx, my, x + 52, y, new ItemStack(Items.WRITABLE_BOOK), showTasks,
                "Jobs (" + RtsClient.tasks().size() + ")", () -> showTasks = !showTasks);
        iconButton(g, mx, my, x + 78, y, new ItemStack(Items.BARRIER), false,
                "Stop selected workers  [X]", RtsClient::sendStop);
        iconButton(g, mx, my, x + 104, y, new ItemStack(Items.CRAFTING_TABLE), false,
                "Crafting: make tools, armour, blocks - anything - from the shared storage  [I]",
                () -> RtsClient.openScreen(new CraftingScreen()));
        iconButton(g, mx, my, x + 130, y, new ItemStack(Items.CLOCK), showSettings,
                "Settings: camera speed", () -> showSettings = !showSettings);
        iconButton(g, mx, my, x + 156, y, new ItemStack(Items.ENCHANTED_BOOK), false,
                "Manual: controls and how everything works", () -> RtsClient.openScreen(new ManualScreen()));
        iconButton(g, mx, my, x + 182, y, new ItemStack(Items.SADDLE), false,
                "Get the selected workers off their boat / horse  [U]", RtsClient::sendDismount);
        // Creative gives unlimited materials and every block as a build target;
        // Survival uses the shared storage.
        boolean creative = RtsClient.freeMaterials();
        // The outline follows RtsClient.freeMaterials() on each frame; the click only sends the
        // table button, so the tile changes when that value does.
        iconButton(g, mx, my, x + 208, y, new ItemStack(creative ? Items.NETHER_STAR : Items.IRON_PICKAXE),
                creative,
                creative
                        ? "CREATIVE: workers build and craft with unlimited materials, and the palette shows every block. Click for Survival."
                        : "SURVIVAL: workers use the shared storage. Click for Creative (unlimited materials, every block).",
                () -> RtsClient.sendTableButton(CommandTableMenu.BTN_FREE));
        iconButton(g, mx, my, x + 234, y, new ItemStack(Items.PAPER), showMaterials,
                "Materials: what your jobs still need, and what is missing",
                () -> showMaterials = !showMaterials);
        iconButton(g, mx, my, x + 260, y, new ItemStack(Items.WHITE_BANNER), false,
                "Colony: factions and allies, and orders for the workers with you (the same as the chat commands)",
                () -> RtsClient.openScreen(new ColonyScreen()));

        // Badges go on after every tile, each over its tile's icon; the jobs badge is left off
        // when there are no jobs.
        badge(g, x, y, String.valueOf(RtsClient.aliveWorkers()));
        if (!RtsClient.tasks().isEmpty()) badge(g, x + 52, y, String.valueOf(RtsClient.tasks().size()));
    }

    /** The 9-slot hotbar strip along the bottom. */
    private void drawHotbar(GuiGraphics g, int mx, int my) {
        // 232 pixels: the picker button plus nine 22-pixel slots and padding, centred, 86 pixels
        // above the bottom so it clears the bottom bar.
        int w = 10 * 22 + 12, x = (width - w) / 2, y = height - 86;
        hotbarArea = new int[]{ x, y, w, 28 };

        // The alignment bar sits just above the strip.
        drawAlignmentBar(g, mx, my, x, y - 24, w);

        panel(g, x, y, w, 28);
        // Opens the full block picker. The strip holds the active 9; the grid holds all.
        iconButton(g, mx, my, x + 3, y + 3, new ItemStack(Items.CHEST), showGrid,
                "All items in the storage: scroll through them, then drag onto the hotbar",
                () -> showGrid = !showGrid);
        // A box is recorded for every slot, empty ones included, so an empty slot can still take a
        // dropped item.
        for (int i = 0; i < 9; i++) {
            Item item = RtsClient.hotbar(i);
            int sx = x + 30 + i * 22, sy = y + 4;
            boolean sel = i == RtsClient.hotbarSelected();
            boolean hover = hovering(mx, my, sx, sy, 20, 20);
            g.fill(sx, sy, sx + 20, sy + 20, 0xC0202020);
            g.renderOutline(sx, sy, 20, 20, sel ? GREEN : hover ? 0xFFFFFFFF : 0xFF606060);
            if (item != null) {
                ItemStack stack = new ItemStack(item);
                g.renderItem(stack, sx + 2, sy + 2);
                // In survival the count comes from shared storage; a slot with none left gets a
                // red count and is dimmed. Creative shows no count.
                int have = RtsClient.inventoryCount(item);
                String count = RtsClient.freeMaterials() ? "" : compact(have);
                g.drawString(font, count, sx + 20 - font.width(count), sy + 12,
                        have > 0 ? 0xFFFFFF : 0xFF5555, true);
                if (have == 0 && !RtsClient.freeMaterials()) g.fill(sx, sy, sx + 20, sy + 20, 0x80000000);
                // The item tooltip is held back during a slot drag so it does not hide the dragged
                // icon.
                if (hover && !dragging) hoverStack = stack;
            }
            hotbarBoxes.add(new SlotBox(sx, sy, 20, i, item));
        }
    }

    /** The extended picker: a grid of every placeable block in shared storage, with
     * a search filter (type) and a scrollbar (wheel). Click or drag-drop a block
     * onto a hotbar slot. */
    private void drawGrid(GuiGraphics g, int mx, int my) {
        // palette(gridFilter) supplies the already-filtered entries; the grid shows them in list
        // order.
        List<Map.Entry<Item, Integer>> items = RtsClient.palette(gridFilter);
        // Creative has every block: no counts are shown.
        boolean creative = RtsClient.freeMaterials();
        // Rows needed, rounded up, at least one. Example: 50 items over 9 columns need 6 rows, so
        // with 5 visible maxScroll is 1.
        int totalRows = Math.max(1, (items.size() + GRID_COLS - 1) / GRID_COLS);
        int maxScroll = Math.max(0, totalRows - GRID_ROWS);
        // The wheel and the filter change gridScroll without bounds; it is clamped here each frame
        // before use.
        gridScroll = Math.max(0, Math.min(gridScroll, maxScroll));

        int w = GRID_COLS * 20 + 14, h = GRID_ROWS * 20 + 26;
        // Sits 4 pixels above the hotbar strip, which starts 86 pixels above the bottom.
        int x = (width - w) / 2, y = height - 86 - h - 4;
        gridArea = new int[]{ x, y, w, h };
        panel(g, x, y, w, h);

        // Search field (click to focus, type to filter, Enter/Esc to leave).
        int fx = x + 4, fy = y + 4, fw = w - 8;
        filterArea = new int[]{ fx, fy, fw, 12 };
        g.fill(fx, fy, fx + fw, fy + 12, 0xFF000000);
        g.renderOutline(fx, fy, fw, 12, filterFocused ? GREEN : 0xFF606060);
        boolean placeholder = gridFilter.isEmpty() && !filterFocused;
        // The placeholder shows only when the filter is empty and unfocused; while focused, an
        // underscore cursor blinks on a 500 ms half-period of the system clock.
        String shown = placeholder ? (creative ? "Search every block..." : "Search the storage...")
                : gridFilter + (filterFocused && (System.currentTimeMillis() / 500) % 2 == 0 ? "_" : "");
        g.drawString(font, ellipsize(shown, fw - 6), fx + 3, fy + 2, placeholder ? 0x707070 : 0xFFFFFF, false);

        // An empty list draws a message and returns before any slot, so gridBoxes stays empty and
        // no click hits the grid.
        if (items.isEmpty()) {
            g.drawString(font, gridFilter.isEmpty() ? "Nothing placeable in the storage." : "No match.",
                    x + 6, y + 24, 0xFFAAAA, false);
            return;
        }

        int gy = y + 20;
        for (int i = 0; i < GRID_ROWS * GRID_COLS; i++) {
            // Slot i of the visible window maps to list index gridScroll * 9 + i; the loop stops
            // at the list's end, leaving the last row short.
            int index = gridScroll * GRID_COLS + i;
            if (index >= items.size()) break;
            Item item = items.get(index).getKey();
            int count = items.get(index).getValue();
            int sx = x + 4 + (i % GRID_COLS) * 20, sy = gy + (i / GRID_COLS) * 20;
            boolean hover = hovering(mx, my, sx, sy, 20, 20);
            g.fill(sx, sy, sx + 20, sy + 20, 0xC0202020);
            // Green marks the item in the selected hotbar slot, the current build block.
            g.renderOutline(sx, sy, 20, 20, item == RtsClient.hotbar(RtsClient.hotbarSelected()) ? GREEN : hover ? 0xFFFFFFFF : 0xFF606060);
            ItemStack stack = new ItemStack(item);
            g.renderItem(stack, sx + 2, sy + 2);
            if (!creative) {
                String c = compact(count);
                g.drawString(font, c, sx + 20 - font.width(c), sy + 12, 0xFFFFFF, true);
            }
            // index is the list position, not a hotbar slot; mouseClicked passes -1 to startDrag
            // for grid boxes.
            gridBoxes.add(new SlotBox(sx, sy, 20, index, item));
            if (hover && !dragging) hoverStack = stack;
        }

        // Scrollbar: a track with a thumb. The wheel over the grid scrolls.
        if (totalRows > GRID_ROWS) {
            int barX = x + w - 8, barH = GRID_ROWS * 20;
            g.fill(barX, gy, barX + 4, gy + barH, 0xFF000000);
            // The thumb's length is the visible share of the track, at least 8 pixels. Example: 6
            // rows and a 100-pixel track give 83, and at scroll 1 of 1 its top is gy + 17.
            int thumb = Math.max(8, barH * GRID_ROWS / totalRows);
            int top = gy + (barH - thumb) * gridScroll / Math.max(1, maxScroll);
            g.fill(barX, top, barX + 4, top + thumb, 0xFFAAAAAA);
        }
    }

    /** A compact strip of up to 12 buttons (the seed row in Farm mode); the
     * selected item is outlined. */
    private void drawPalette(GuiGraphics g, int mx, int my, boolean seeds) {
        // seeds picks the seed list; render only calls this with true.
        List<Map.Entry<Item, Integer>> items = seeds ? RtsClient.seedItems() : RtsClient.buildableItems();
        int shown = Math.min(items.size(), 12);
        String empty = seeds ? "No seeds in the shared inventory" : "No blocks in the shared inventory";
        // With items, 22 pixels per tile plus 8, at least 60; with none, wide enough for the
        // message.
        int w = items.isEmpty() ? font.width(empty) + 12 : Math.max(60, shown * 22 + 8);
        int x = (width - w) / 2, y = height - 82;
        panel(g, x, y, w, 28);
        if (items.isEmpty()) {
            g.drawString(font, empty, x + 6, y + 10, 0xFFAAAA, false);
            return;
        }
        for (int i = 0; i < shown; i++) {
            Item item = items.get(i).getKey();
            int count = items.get(i).getValue();
            int sx = x + 4 + i * 22, sy = y + 4;
            boolean sel = item == RtsClient.buildItem();
            boolean hover = hovering(mx, my, sx, sy, 20, 20);
            g.fill(sx, sy, sx + 20, sy + 20, 0xC0202020);
            g.renderOutline(sx, sy, 20, 20, sel ? GREEN : hover ? 0xFFFFFFFF : 0xFF606060);
            ItemStack stack = new ItemStack(item);
            g.renderItem(stack, sx + 2, sy + 2);
            if (!RtsClient.freeMaterials())
                g.drawString(font, compact(count), sx + 20 - font.width(compact(count)), sy + 12, 0xFFFFFF, true);
            // Each tile is a plain button that sets the build item at once; this strip has no
            // dragging and no text tooltip.
            buttons.add(new UiButton(sx, sy, 20, 20, () -> RtsClient.setBuildItem(item), null));
            // Not gated on a slot drag, since drags start only in Build mode, where this strip is
            // not drawn.
            if (hover) hoverStack = stack;
        }
    }

    /** Compact count text for slot badges: raw up to 999, then "Nk". */
    private static String compact(int n) {
        // Whole thousands, rounded down: 999 stays "999", 1500 becomes "1k" and 12345 becomes
        // "12k".
        return n >= 1000 ? (n / 1000) + "k" : Integer.toString(n);
    }

    /**
     * Draws the fixed colony panel at y and returns its height, 174, for render's stacking. Every
     * button sends a table button id or calls RtsClient; none changes this screen's own fields.
     */
    private int drawWorkersPanel(GuiGraphics g, int mx, int my, int y) {
        int x = 8, w = 176, h = 174, inner = w - 12;
        panel(g, x, y, w, h);
        g.drawString(font, "Colony", x + 6, y + 6, 0xFFFFFF, true);
        String alive = RtsClient.aliveWorkers() + " of " + RtsClient.maxWorkers() + " workers";
        g.drawString(font, alive, x + w - 6 - font.width(alive), y + 6, 0xBBBBBB, false);

        g.drawString(font, "Add or dismiss workers", x + 6, y + 19, 0x999999, false);
        // Four equal buttons across the inner width with 4-pixel gaps: (164 - 12) / 4 = 38 pixels
        // each.
        int bw = (inner - 12) / 4, by = y + 29;
        int[] ids = { CommandTableMenu.BTN_MAX_DOWN_10, CommandTableMenu.BTN_MAX_DOWN,
                CommandTableMenu.BTN_MAX_UP, CommandTableMenu.BTN_MAX_UP_10 };
        String[] labels = { "-10", "-1", "+1", "+10" };
        for (int i = 0; i < 4; i++) {
            // Copied out for the lambda, as the loop counter cannot be captured.
            int id = ids[i];
            // The first two ids shrink the colony and the last two grow it, in the same order as
            // the labels and tips.
            textButton(g, mx, my, x + 6 + i * (bw + 4), by, bw, 14, labels[i],
                    i < 2
                        ? "Dismiss " + (i == 0 ? "10 workers" : "a worker") + " now (the idle ones go first)"
                        : "Add " + (i == 3 ? "10 workers" : "a worker") + " now",
                    () -> RtsClient.sendTableButton(id));
        }
        textButton(g, mx, my, x + 6, y + 47, inner, 14,
                "Respawn: " + (RtsClient.respawnEnabled() ? "On" : "Off"),
                "Keep the colony at its maximum size by replacing lost workers.",
                () -> RtsClient.sendTableButton(CommandTableMenu.BTN_RESPAWN));
        // The delay text is cut to end 10 pixels before the "-5s" button so the two do not
        // overlap.
        g.drawString(font, ellipsize("Delay: " + RtsClient.respawnDelay() + "s", w - 6 - 84 - 10),
                x + 6, y + 69, 0xDDDDDD, false);
        textButton(g, mx, my, x + w - 6 - 84, y + 65, 40, 14, "-5s", "Faster respawn",
                () -> RtsClient.sendTableButton(CommandTableMenu.BTN_DELAY_DOWN));
        textButton(g, mx, my, x + w - 6 - 40, y + 65, 40, 14, "+5s", "Slower respawn",
                () -> RtsClient.sendTableButton(CommandTableMenu.BTN_DELAY_UP));
        textButton(g, mx, my, x + 6, y + 83, inner, 14,
                "Tools: " + (RtsClient.toolTier() == 1 ? "Netherite" : "Diamond"),
                "Material of the workers' tools (netherite is faster).",
                () -> RtsClient.sendTableButton(CommandTableMenu.BTN_TIER));
        // Creative builds from an endless palette; survival uses the shared storage.
        textButton(g, mx, my, x + 6, y + 101, inner, 14,
                "Mode: " + (RtsClient.freeMaterials() ? "CREATIVE" : "Survival"),
                "Creative = unlimited materials and every block. Survival = the shared storage is used."
                        + " Only if the server allows creative.",
                () -> RtsClient.sendTableButton(CommandTableMenu.BTN_FREE));
        // Pause: nothing new is handed out and the automatic zones wait.
        textButton(g, mx, my, x + 6, y + 119, inner, 14,
                "Work: " + (RtsClient.workPaused() ? "PAUSED" : "Running"),
                "Pause: no new work is handed out and automatic zones wait"
                        + " (what is being done is finished). Click again to carry on.",
                () -> RtsClient.sendTableButton(CommandTableMenu.BTN_PAUSE));

        // Selection and recall.
        int third = (inner - 8) / 3;
        // This method is not given the Minecraft instance, so it fetches it for the three
        // selection buttons.
        var mc = net.minecraft.client.Minecraft.getInstance();
        textButton(g, mx, my, x + 6, y + 137, third, 14,
                "All", "Select every worker.", () -> RtsClient.selectAll(mc));
        textButton(g, mx, my, x + 6 + third + 4, y + 137, third, 14,
                "Idle " + RtsClient.idleCount(mc),
                "Select the workers that have nothing to do.", () -> RtsClient.selectIdle(mc));
        textButton(g, mx, my, x + 6 + 2 * (third + 4), y + 137, third, 14,
                "Gather", "Call every worker back to the Command Table.", () -> RtsClient.gather(mc));
        textButton(g, mx, my, x + 6, y + 155, inner, 14, "Dismiss selected (" + RtsClient.selectedCount() + ")",
                "Dismiss the selected workers for good. The colony gets that much smaller, so they do not come back.",
                RtsClient::sendDismissSelected);
        return h;
    }

    /**
     * Indexed by zone kind; every reader clamps the kind with Math.min(4, kind). The order matches
     * the AUTO kind buttons.
     */
    private static final String[] ZONE_NAMES = { "Farm", "Forest", "Mine", "Guard", "Fishing" };
    /**
     * One colour per kind, in the same order as ZONE_NAMES.
     */
    private static final int[] ZONE_COLORS = { LIME, 0xFF3FA34D, 0xFF9FB4C7, 0xFFFF7755, 0xFF55AAFF };

    /** A right-button drag is laying out the front line of a formation order. */
    private boolean facingDrag;
    /** Whether the active facing drag will MARCH, not attack-move. */
    private boolean facingMarch;
    /**
     * facingCell is the order cell at the right-button press, where the front line starts.
     * facingQueue keeps the Shift state of that press, so the release queues the order even if
     * Shift is let go.
     */
    private BlockPos facingCell;
    private boolean facingQueue;
    /** How far the materials list is scrolled, in rows. */
    private int materialsScroll;

    /** Every automatic zone: a coloured outline and a label, grey when switched off. */
    private void drawZones(GuiGraphics g, Minecraft mc) {
        for (ZoneInfo zone : RtsClient.zones()) {
            // A switched-off zone is grey whatever its kind.
            int color = zone.enabled() ? ZONE_COLORS[Math.min(4, zone.kind())] : 0xFF777777;
            // The top corner is raised one block before drawBlockBox, so the outline reaches one
            // block above the zone's max Y layer.
            drawBlockBox(g, mc, zone.min(), new BlockPos(zone.max().getX(), zone.max().getY() + 1, zone.max().getZ()), color);
            // Label point: the centre of the min block plus half the span on x and z, and 1.5
            // above the top layer.
            Vec3 label = Vec3.atCenterOf(zone.min()).add(
                    (zone.max().getX() - zone.min().getX()) / 2.0,
                    (zone.max().getY() - zone.min().getY()) + 1.5,
                    (zone.max().getZ() - zone.min().getZ()) / 2.0);
            double[] c = RtsClient.project(mc, label);
            if (c != null) {
                // An unnamed zone is labelled with its kind's name.
                String text = (zone.name().isEmpty() ? ZONE_NAMES[Math.min(4, zone.kind())] + " zone" : zone.name())
                        + (zone.enabled() ? "" : " (off)");
                g.drawString(font, text, (int) c[0] - font.width(text) / 2, (int) c[1], color, true);
            }
        }
    }

    /** Every safe zone: an outline and a "safe" label. */
    private void drawSafeZones(GuiGraphics g, Minecraft mc) {
        List<BlockPos> corners = RtsClient.safeZones();
        // Corners are read as (low, high) pairs; i + 1 < size stops before a trailing corner with
        // no partner.
        for (int i = 0; i + 1 < corners.size(); i += 2) {
            BlockPos lo = corners.get(i), hi = corners.get(i + 1);
            drawBlockBox(g, mc, lo, new BlockPos(hi.getX(), hi.getY() + 1, hi.getZ()), SAFE_COLOR);
            Vec3 label = Vec3.atCenterOf(lo).add(
                    (hi.getX() - lo.getX()) / 2.0,
                    (hi.getY() - lo.getY()) + 1.5,
                    (hi.getZ() - lo.getZ()) / 2.0);
            double[] c = RtsClient.project(mc, label);
            if (c != null) {
                String text = "safe";
                g.drawString(font, text, (int) c[0] - font.width(text) / 2, (int) c[1], SAFE_COLOR, true);
            }
        }
    }

    /**
     * Returns the height it used. It lists at most 8 zones, fewer if fit finds less room; zones
     * past that are not shown.
     */
    private int drawZonesPanel(GuiGraphics g, int mx, int my, int y) {
        List<ZoneInfo> zones = RtsClient.zones();
        // rows are drawn only while they fit above the bottom bar
        int rows = fit(y, 22, 30, Math.min(zones.size(), 8));
        // Rows are 30 pixels below a 22-pixel header; an empty list still gets one row's height
        // for its message.
        int x = 8, w = 196, h = 22 + Math.max(1, rows) * 30;
        panel(g, x, y, w, h);
        g.drawString(font, "Automatic zones", x + 6, y + 6, 0xFFFFFF, true);

        if (zones.isEmpty())
            g.drawString(font, ellipsize("None yet: pick the zone tool and drag one out.", w - 12),
                    x + 6, y + 22, 0xAAAAAA, false);

        for (int i = 0; i < rows; i++) {
            ZoneInfo zone = zones.get(i);
            int ry = y + 20 + i * 30;
            int kind = Math.min(4, zone.kind());
            // An unnamed zone is titled by kind and id, so two farm zones can be told apart.
            String title = zone.name().isEmpty() ? ZONE_NAMES[kind] + " zone " + zone.id() : zone.name();
            g.drawString(font, ellipsize(title, 96), x + 6, ry + 1, ZONE_COLORS[kind], false);

            String state;
            int stateColor = 0x999999;
            // Priority: a switched-off zone reads "off", then the global pause, then the zone's
            // own status code.
            if (!zone.enabled()) { state = "off"; }
            // The global pause is shown instead of the zone's own status.
            else if (RtsClient.workPaused()) { state = "paused (Work switch)"; stateColor = 0xFFFFCC55; }
            else switch (zone.status()) {
                case 1 -> { state = "working"; stateColor = GREEN; }
                case 2 -> state = "nothing to do right now";
                case 3 -> { state = "needs seeds in the storage"; stateColor = 0xFFFFCC55; }
                case 4 -> { state = "area not loaded yet"; stateColor = 0xFFFFCC55; }
                case 5 -> { state = "too small or blocked"; stateColor = RED; }
                case 6 -> { state = "guarded"; stateColor = GREEN; }
                case 7 -> { state = "partly guarded (not enough free workers)"; stateColor = 0xFFFFCC55; }
                case 8 -> { state = "no guards yet (no free workers)"; stateColor = RED; }
                // Status 9 reads as "no water found" in red only for kind 4 (fishing); every other
                // kind shows it as still looking.
                case 9 -> { state = kind == 4 ? "no water found" : "looking..."; stateColor = kind == 4 ? RED : 0x999999; }
                default -> state = "looking...";
            }
            g.drawString(font, ellipsize(state, 100), x + 6, ry + 13, stateColor, false);

            // Kept in a local for the button lambdas; sendZone gets 2 for the on/off switch and 1
            // for delete.
            int id = zone.id();
            textButton(g, mx, my, x + 108, ry + 4, 40, 14, zone.enabled() ? "On" : "Off",
                    "Switch this zone on or off. Off: the workers leave it alone.",
                    () -> RtsClient.sendZone(2, id));
            textButton(g, mx, my, x + 152, ry + 4, 38, 14, "Delete",
                    "Remove this zone for good.", () -> RtsClient.sendZone(1, id));
        }
        return h;
    }

    /**
     * Returns its height; lists up to 8 jobs in 24-pixel rows, fewer when fit finds less room.
     */
    private int drawTasksPanel(GuiGraphics g, int mx, int my, int y) {
        List<TaskInfo> tasks = RtsClient.tasks();
        // Rows are drawn only while they fit above the bottom bar.
        int rows = fit(y, 22, 24, Math.min(tasks.size(), 8));
        int x = 8, w = 210, h = 22 + Math.max(1, rows) * 24;
        panel(g, x, y, w, h);
        g.drawString(font, "Jobs", x + 6, y + 6, 0xFFFFFF, true);

        if (tasks.isEmpty()) {
            g.drawString(font, ellipsize("No jobs. Pick a tool, drag an area.", w - 12),
                    x + 6, y + 22, 0xAAAAAA, false);
            // The empty case returns before the row loop; fit already gave 0 rows for it.
            return h;
        }
        for (int i = 0; i < rows; i++) {
            TaskInfo t = tasks.get(i);
            int ry = y + 20 + i * 24;
            // Captions by job type, with the dimensions from size(t). Type 2 shows its label as
            // is, and unlisted types get the fluid captions keyed by label, "Drain" for any other
            // label.
            String s = switch (t.type()) {
                case 0 -> (t.label().equals("trees") ? "Chop " : "Dig ") + size(t);
                case 1 -> "Build " + size(t) + (t.shape() == 1 ? " walls" : "");
                case 2 -> t.label();
                case 3 -> "Farm " + size(t);
                case 5 -> "Harvest " + size(t);
                case 6 -> "Chests " + size(t);
                default -> ("water".equals(t.label()) ? "Water " : "lava".equals(t.label()) ? "Lava " : "Drain ") + size(t);
            };
            g.drawString(font, ellipsize(s, w - 6 - 30), x + 6, ry, taskColor(t), false);
            g.drawString(font, t.done() + "/" + t.total(), x + 6, ry + 11, 0xCCCCCC, false);
            // progress bar
            int barX = x + 100, barW = w - 100 - 28;
            // barW is what is left between x + 100 and the cancel column: 210 - 128 = 82 pixels.
            g.fill(barX, ry + 12, barX + barW, ry + 17, 0xFF000000);
            // Integer scaling: 3 of 12 done fills 82 * 3 / 12 = 20 pixels; a total of 0 draws an
            // empty bar instead of dividing by zero.
            int filled = t.total() == 0 ? 0 : barW * t.done() / t.total();
            g.fill(barX, ry + 12, barX + filled, ry + 17, taskColor(t));

            int id = t.id();
            textButton(g, mx, my, x + w - 24, ry, 18, 16, "x", "Cancel this job",
                    () -> RtsClient.sendCancelTask(id));
        }
        return h;
    }

    /** One row of the materials panel: a heading, or an item with its count. */
    private record MaterialRow(String heading, Item item, String count, int color) {}

    /**
     * The materials panel's rectangle from the last frame it was drawn, for the wheel. It is not
     * reset when the panel closes, which is why mouseScrolled also checks showMaterials.
     */
    private int[] materialsBox = { 0, 0, 0, 0 };
    /**
     * Most material rows shown at once; longer lists scroll.
     */
    private static final int MATERIAL_ROWS = 9;
    /** The open selection menu: 0 none, 1 orders, 2 formation, 3 fire and facing. */
    private int orderMenu;

    /**
     * Builds the whole row list, shows a scroll window of it and returns the panel height. A line
     * counts as unmet when its have is below its count.
     */
    private int drawMaterialsPanel(GuiGraphics g, int y) {
        List<MaterialsPayload.Line> needs = RtsClient.materialNeeds();
        List<MaterialsPayload.Line> missing = RtsClient.materialMissing();
        int x = 8, w = 210;
        boolean anyUnmet = false;
        for (MaterialsPayload.Line line : needs) {
            if (line.have() < line.count()) anyUnmet = true;
        }

        // The list is built in full, then drawn through a scroll window.
        List<MaterialRow> rows = new ArrayList<>();
        if (!needs.isEmpty()) {
            // Verdict order: creative first, then nothing missing (split by whether any need is
            // still unmet), else a call to bring the missing items.
            String verdict = RtsClient.materialsFree()
                    ? "Creative: nothing is taken from the storage"
                    : missing.isEmpty()
                    ? (anyUnmet ? "Nothing missing: the workers will make the rest"
                               : "Everything is in the storage")
                    : "Still missing - bring these:";
            // The verdict is green whenever nothing is missing, even when some needs are still
            // unmet.
            rows.add(new MaterialRow(verdict, null, "", missing.isEmpty() ? GREEN : RED));
            for (MaterialsPayload.Line line : missing)
                rows.add(new MaterialRow(null, line.item(), "x" + line.count(), RED));
            rows.add(new MaterialRow("Needed by your jobs (in the storage / needed):", null, "", 0xAAAAAA));
            for (MaterialsPayload.Line line : needs)
                rows.add(new MaterialRow(null, line.item(),
                        line.have() + " / " + line.count(),
                        line.have() >= line.count() ? GREEN : 0xFFFFCC55));
        }
        // Example: 15 rows with room for all 9 show 9 at a time, and materialsScroll is clamped to
        // 0..6.
        int visible = Math.min(rows.size(), fit(y, 28, 18, MATERIAL_ROWS));
        materialsScroll = Math.max(0, Math.min(materialsScroll, rows.size() - visible));
        // 24 pixels for the title, 18 per row and 4 of padding; at least one row tall for the
        // empty message.
        int h = 24 + Math.max(1, visible) * 18 + 4;
        panel(g, x, y, w, h);
        materialsBox = new int[]{ x, y, w, h };
        g.drawString(font, "Materials", x + 6, y + 6, 0xFFFFFF, true);

        if (rows.isEmpty()) {
            g.drawString(font, "Nothing to build right now.", x + 6, y + 22, 0xAAAAAA, false);
            return h;
        }
        int ry = y + 22;
        for (int i = 0; i < visible; i++) {
            // materialsScroll + i stays below rows.size() because the scroll was clamped to
            // rows.size() - visible above.
            MaterialRow row = rows.get(materialsScroll + i);
            if (row.heading() != null) {
                g.drawString(font, ellipsize(row.heading(), w - 18), x + 6, ry + 4, row.color(), false);
            } else {
                drawMaterialRow(g, x, ry, w - 8, row.item(), row.count(), row.color());
            }
            ry += 18;
        }
        if (rows.size() > visible) {
            int track = visible * 18;
            // The thumb is the visible share of the track, at least 10 pixels. With 15 rows and 9
            // shown, a 162-pixel track gives a 97-pixel thumb that moves over 65 pixels as the
            // scroll runs 0..6.
            int thumb = Math.max(10, track * visible / rows.size());
            int top = y + 22 + (track - thumb) * materialsScroll / Math.max(1, rows.size() - visible);
            g.fill(x + w - 5, y + 22, x + w - 2, y + 22 + track, 0x55000000);
            g.fill(x + w - 5, top, x + w - 2, top + thumb, 0xFFAAAAAA);
        }
        return h;
    }

    /** One item row: an icon, the name, a right-aligned count. */
    private void drawMaterialRow(GuiGraphics g, int x, int ry, int w, Item item, String count, int color) {
        ItemStack stack = new ItemStack(item);
        g.renderItem(stack, x + 6, ry - 3);
        String name = stack.getHoverName().getString();
        // room is what is left for the name after the icon column, the count and a 14-pixel gap; a
        // longer name is cut with "..".
        int room = w - 30 - font.width(count) - 14;
        if (font.width(name) > room)
            name = font.plainSubstrByWidth(name, room - font.width("..")) + "..";
        g.drawString(font, name, x + 26, ry + 1, 0xDDDDDD, false);
        g.drawString(font, count, x + w - 6 - font.width(count), ry + 1, color, false);
    }

    private void drawSettingsPanel(GuiGraphics g, int mx, int my, int y) {
        int x = 8, w = 176, h = 52;
        panel(g, x, y, w, h);
        g.drawString(font, "Settings", x + 6, y + 6, 0xFFFFFF, true);

        g.drawString(font, String.format("Camera speed  %.2fx", RtsClient.cameraSpeed()), x + 6, y + 20, 0xDDDDDD, false);
        textButton(g, mx, my, x + 6, y + 32, 40, 14, "-", "Slower camera", () -> RtsClient.adjustCameraSpeed(-0.1));
        textButton(g, mx, my, x + 50, y + 32, 40, 14, "+", "Faster camera", () -> RtsClient.adjustCameraSpeed(+0.1));
        // Reset passes the difference to 1.0, so adjustCameraSpeed lands on 1.00x with no separate
        // setter.
        textButton(g, mx, my, x + 94, y + 32, 76, 14, "Reset", "Back to 1.00x",
                () -> RtsClient.adjustCameraSpeed(1.0 - RtsClient.cameraSpeed()));
    }

    /**
     * Inclusive sizes: min (0,64,0) and max (4,64,9) read "5x1x10".
     */
    private static String size(TaskInfo t) {
        return (t.max().getX() - t.min().getX() + 1) + "x"
             + (t.max().getY() - t.min().getY() + 1) + "x"
             + (t.max().getZ() - t.min().getZ() + 1);
    }

    /** A worker's outline and health bar. */
    private void drawWorkerMarker(GuiGraphics g, Minecraft mc, WorkerEntity w, boolean selected) {
        // Projects 0.1 above the top of the hitbox and the feet; if either cannot be projected
        // nothing is drawn.
        double[] head = RtsClient.project(mc, w.position().add(0, w.getBbHeight() + 0.1, 0));
        double[] feet = RtsClient.project(mc, w.position());
        if (head == null || feet == null) return;

        // The worker's screen height, at least 10 pixels so a distant worker still gets a visible
        // box; the width is 0.32 of it each side, 64% overall.
        double h = Math.max(10, Math.abs(feet[1] - head[1]));
        int wdt = (int) (h * 0.32);
        int x1 = (int) feet[0] - wdt, x2 = (int) feet[0] + wdt;
        int y1 = (int) (feet[1] - h), y2 = (int) feet[1];

        // Green when selected, blue for an ally per RtsClient.isAlly, white otherwise.
        int c = selected ? GREEN : RtsClient.isAlly(w) ? 0xFF66AAFF : 0xFFFFFFFF;
        g.renderOutline(x1, y1, x2 - x1, y2 - y1, c);

        // Health share clamped to 0..1; the bar turns red at half health or below.
        float hp = Math.max(0, Math.min(1, w.getHealth() / w.getMaxHealth()));
        g.fill(x1, y2 + 2, x2, y2 + 4, 0xFF000000);
        g.fill(x1, y2 + 2, x1 + (int) ((x2 - x1) * hp), y2 + 4, hp > 0.5f ? GREEN : RED);
    }

    /** The Alt hint in select mode, when Alt would send the order to the ground
     * below what the cursor hits; while Alt is held, that ground is outlined. */
    private void drawDropThrough(GuiGraphics g, Minecraft mc, int mx, int my, boolean hudHover) {
        // The hint fields are cleared first, so any early return below leaves drawStatus with no
        // Alt hint this frame.
        dropHintText = null;
        dropHintActive = false;
        if (hudHover || selecting || RtsClient.selectedCount() == 0) return;
        RtsClient.Mode mode = RtsClient.mode();
        if (mode != RtsClient.Mode.SELECT) return;
        BlockPos ground = RtsClient.dropPreview(mc, mx, my);
        if (ground == null) return;   // nothing overhead changes the landing spot
        boolean held = Screen.hasAltDown();
        dropHintText = held ? "Alt: going to the ground below" : "Alt: the ground below";
        dropHintActive = held;
        if (!held) return;
        // Only while Alt is held is the landing block outlined and its Y level printed above it.
        drawBlockBox(g, mc, ground, ground, SAFE_COLOR);
        double[] tag = RtsClient.project(mc, Vec3.atBottomCenterOf(ground).add(0, 1.4, 0));
        if (tag != null) {
            String msg = "" + ground.getY();
            g.drawString(font, msg, (int) tag[0] - font.width(msg) / 2, (int) tag[1], SAFE_COLOR, true);
        }
    }

    /** The colony's gathering point: a box and a "rally" label. */
    private void drawRally(GuiGraphics g, Minecraft mc) {
        BlockPos at = RtsClient.rally();
        if (at == null) return;
        // Passing the same cell twice outlines a single block.
        drawBlockBox(g, mc, at, at, 0xFF66FFCC);
        double[] tag = RtsClient.project(mc, Vec3.atBottomCenterOf(at).add(0, 1.5, 0));
        if (tag != null) {
            String msg = "rally";
            g.drawString(font, msg, (int) tag[0] - font.width(msg) / 2, (int) tag[1], 0xFF66FFCC, true);
        }
    }

    /** Above the head: "z" for activity 0, "!" for activity 3. */
    private void drawActivity(GuiGraphics g, Minecraft mc, List<WorkerEntity> workers) {
        for (WorkerEntity w : workers) {
            int activity = w.activity();
            // Only activities 0 and 3 get a mark; the codes come from WorkerEntity.activity().
            if (activity != 0 && activity != 3) continue;
            // 0.45 above the head, over the top of the selection marker, which ends 0.1 above it.
            double[] tag = RtsClient.project(mc, w.position().add(0, w.getBbHeight() + 0.45, 0));
            if (tag == null) continue;
            String mark = activity == 0 ? "z" : "!";
            g.drawString(font, mark, (int) tag[0] - font.width(mark) / 2, (int) tag[1],
                    activity == 0 ? YELLOW : RED, true);
        }
    }

    /** Outlines every job area and captions it with its completion. */
    private void drawTasks(GuiGraphics g, Minecraft mc) {
        for (TaskInfo t : RtsClient.tasks()) {
            // The job colour with alpha 0xAA for the outline; the caption uses full alpha.
            int color = (taskColor(t) & 0x00FFFFFF) | 0xAA000000;
            drawBlockBox(g, mc, t.min(), t.max(), color);

            // Centre of the inclusive block range: min 0 and max 4 give (0 + 4 + 1) / 2 = 2.5, the
            // middle of five blocks.
            double cx = (t.min().getX() + t.max().getX() + 1) / 2.0;
            double cz = (t.min().getZ() + t.max().getZ() + 1) / 2.0;
            Vec3 tag = new Vec3(cx, t.max().getY() + 1.4, cz);
            double[] c = RtsClient.project(mc, tag);
            if (c != null) {
                // A job with no total shows 100%; otherwise integer percent, so 2 of 3 shows 66%.
                int pct = t.total() <= 0 ? 100 : (t.done() * 100 / t.total());
                String text = pct + "%";
                g.drawString(font, text, (int) c[0] - font.width(text) / 2, (int) c[1], taskColor(t) | 0xFF000000, true);
            }
        }
    }

    /** Highlights the logs of the tree under the cursor before the click commits
     * (at most 60 boxed one by one, plus one box around them all). */
    private void drawTreePreview(GuiGraphics g, Minecraft mc, int mx, int my, boolean hudHover) {
        if (hudHover) return;
        RtsClient.updateTreeHover(mc, mx, my);
        if (!RtsClient.treeHovered()) return;
        Set<BlockPos> logs = RtsClient.treeLogs();
        if (logs.isEmpty()) return;
        // The overall bounds cover every log, while only the first 60 in the set's order get their
        // own box.
        int shown = 0;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : logs) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
            // shown++ runs for every log, so logs past the 60th still widen the bounds.
            if (shown++ < 60) drawBlockBox(g, mc, p, p, GREEN);
        }
        BlockPos lo = new BlockPos(minX, minY, minZ);
        BlockPos hi = new BlockPos(maxX, maxY, maxZ);
        drawBlockBox(g, mc, lo, hi, 0x8855FF55);
        double[] c = RtsClient.project(mc, Vec3.atBottomCenterOf(hi).add(0, 1.5, 0));
        if (c != null) {
            String text = logs.size() + " logs - click to cut";
            g.drawString(font, text, (int) c[0] - font.width(text) / 2, (int) c[1], GREEN, true);
        }
    }

    /** The area being dragged out by the active tool, with its size caption. */
    private void drawArea(GuiGraphics g, Minecraft mc, int mx, int my, boolean hudHover) {
        // SELECT has no area, and TREE shows the tree preview instead of a box.
        if (RtsClient.mode() == RtsClient.Mode.SELECT) return;
        if (RtsClient.mode() == RtsClient.Mode.TREE) {
            drawTreePreview(g, mc, mx, my, hudHover);
            return;
        }
        // Over the HUD the hovered corner is not updated, so the box stays put rather than
        // following the cursor across a panel.
        if (!hudHover) RtsClient.updateAreaHover(mc, mx, my);
        BlockPos start = RtsClient.areaStart();
        BlockPos end = RtsClient.areaEnd();
        if (end == null) return;
        boolean lacking = RtsClient.areaLacksMaterials();
        boolean safe = RtsClient.mode() == RtsClient.Mode.SAFE;
        // Colour priority: safe zones are always gold, then red when materials are short, then the
        // mode's colour.
        int color = safe ? SAFE_COLOR : lacking ? RED : areaColor();
        // Before the first corner, only the block under the cursor.
        if (start == null) {
            drawBlockBox(g, mc, end, end, color);
            return;
        }
        drawBlockBox(g, mc, start, end, color);
        int sx = Math.abs(start.getX() - end.getX()) + 1;
        // Flat modes report a height of 1 whatever the two corners' Y; drawStatus lists the same
        // modes as flat.
        int sy = RtsClient.mode() != RtsClient.Mode.FARM && RtsClient.mode() != RtsClient.Mode.HARVEST
                && RtsClient.mode() != RtsClient.Mode.STORAGE ? Math.abs(start.getY() - end.getY()) + 1 : 1;
        int sz = Math.abs(start.getZ() - end.getZ()) + 1;
        // A safe zone counts its whole box; other modes ask AreaTask.cellCount for the area type
        // and the current shape, whose number indexes AreaTask.Shape.values().
        int blocks = safe ? sx * sy * sz
                : AreaTask.cellCount(RtsClient.areaType(), AreaTask.Shape.values()[RtsClient.shape()], start, end);
        String text = sx + " x " + sy + " x " + sz + "  =  " + blocks + " blocks";
        if (safe) text += RtsClient.safeClearing() ? "   (clear)" : "   (protect)";
        Item item = RtsClient.buildItem();
        if ((RtsClient.mode() == RtsClient.Mode.BUILD || RtsClient.mode() == RtsClient.Mode.FARM) && item != null)
            text += RtsClient.freeMaterials() ? "   (free)" : "   (have " + RtsClient.inventoryCount(item) + ")";
        // The warning floats 2.4 above the top layer, over the size caption at 1.5.
        if (!safe && RtsClient.areaTouchesSafeZone()) {
            double[] warn = RtsClient.project(mc, new Vec3((start.getX() + end.getX()) / 2.0 + 0.5,
                    Math.max(start.getY(), end.getY()) + 2.4, (start.getZ() + end.getZ()) / 2.0 + 0.5));
            if (warn != null) {
                String note = "crosses a safe zone - those blocks will be left alone";
                g.drawString(font, note, (int) warn[0] - font.width(note) / 2, (int) warn[1], SAFE_COLOR, true);
            }
        }
        // Caption at the centre of the area's x and z, 1.5 above its top layer, in the box's
        // colour.
        double[] c = RtsClient.project(mc, new Vec3((start.getX() + end.getX()) / 2.0 + 0.5,
                Math.max(start.getY(), end.getY()) + 1.5, (start.getZ() + end.getZ()) / 2.0 + 0.5));
        if (c != null)
            g.drawString(font, text, (int) c[0] - font.width(text) / 2, (int) c[1], color, true);
    }

    /** The blueprint being placed: its box, the ground level it sits on, and its caption. */
    private void drawGhost(GuiGraphics g, Minecraft mc, int mx, int my, boolean hudHover) {
        BlueprintEntry e = RtsClient.placeEntry();
        if (e == null) return;
        if (!hudHover) RtsClient.updateAreaHover(mc, mx, my);
        BlockPos spot = RtsClient.placeHover();
        if (spot == null) return;
        // placeOrigin turns the hovered spot into the plan's lower corner. The footprint comes
        // from placeSizeX and placeSizeZ, while the height is the entry's sy.
        BlockPos origin = RtsClient.placeOrigin(spot);
        BlockPos far = origin.offset(RtsClient.placeSizeX() - 1, e.sy() - 1, RtsClient.placeSizeZ() - 1);
        int color = RtsClient.placeLacksMaterials() ? RED : CYAN;
        drawBlockBox(g, mc, origin, far, color);
        // A flat white slice at the hovered spot's Y plus the lift marks the level the plan is set
        // against.
        drawBlockBox(g, mc, new BlockPos(origin.getX(), spot.getY() + RtsClient.placeLift(), origin.getZ()),
                new BlockPos(far.getX(), spot.getY() + RtsClient.placeLift(), far.getZ()), 0x88FFFFFF);
        double[] c = RtsClient.project(mc, new Vec3(origin.getX() + RtsClient.placeSizeX() / 2.0,
                far.getY() + 2.0, origin.getZ() + RtsClient.placeSizeZ() / 2.0));
        if (c != null) {
            String text = e.name() + "  " + e.blocks() + " blocks"
                    + (RtsClient.placeLacksMaterials() ? "  (missing materials)" : "");
            g.drawString(font, text, (int) c[0] - font.width(text) / 2, (int) c[1], color, true);
        }
    }

    /** A flat ring on the ground at a world point. */
    private void drawGround(GuiGraphics g, Minecraft mc, Vec3 at, int color) {
        double[] c = RtsClient.project(mc, at.add(0, 0.05, 0));
        double[] e = RtsClient.project(mc, at.add(0.3, 0.05, 0));
        if (c == null || e == null) return;
        // The radius is the screen length of 0.3 blocks at that spot, at least 3 pixels; 1.2 r
        // tall against 2 r wide makes the outline look flat on the ground.
        int r = (int) Math.max(3, Math.abs(e[0] - c[0]));
        g.renderOutline((int) c[0] - r, (int) (c[1] - r * 0.6), r * 2, (int) (r * 1.2), color);
    }

    /** A line between two world points. */
    private void drawSegment(GuiGraphics g, Minecraft mc, Vec3 a, Vec3 b, int color) {
        double[] pa = RtsClient.project(mc, a);
        double[] pb = RtsClient.project(mc, b);
        if (pa != null && pb != null) line(g, pa, pb, color);
    }

    /** The queued orders of the selected workers (at most 24), the Shift-queue
     * preview, the formation preview and the shoot-here marker. */
    private void drawPlans(GuiGraphics g, Minecraft mc, int mx, int my, boolean hudHover) {
        int drawn = 0;
        List<Vec3> ends = new ArrayList<>();
        // Plans are keyed by worker id; only selected ids that resolve to a WorkerEntity in the
        // level are drawn.
        for (Map.Entry<Integer, List<RtsClient.Plan>> entry : RtsClient.plans().entrySet()) {
            if (!RtsClient.isSelected(entry.getKey())
                    || !(mc.level.getEntity(entry.getKey()) instanceof WorkerEntity w)) continue;
            // The count rises before the test, so reaching the 25th worker breaks out and at most
            // 24 paths are drawn.
            if (++drawn > 24) break;
            // Each path starts 0.3 above the worker's feet and chains from one plan point to the
            // next.
            Vec3 prev = w.position().add(0, 0.3, 0);
            for (RtsClient.Plan plan : entry.getValue()) {
                Vec3 to = plan.pos();
                int kind = plan.kind();
                // an attack plan follows its target
                if (kind == 1 && mc.level.getEntity(plan.entityId()) instanceof LivingEntity e) to = e.position();
                Vec3 lifted = to.add(0, 0.3, 0);
                drawSegment(g, mc, prev, lifted, GREEN);
                // Kind 0 rings are green, any other kind orange-red.
                drawGround(g, mc, to, kind == 0 ? GREEN : 0xFFFF7755);
                prev = lifted;
            }
            ends.add(prev);
        }

        // Shift held: where a queued move would go from the end of each worker's queue.
        if (Screen.hasShiftDown() && RtsClient.mode() == RtsClient.Mode.SELECT && !hudHover && RtsClient.selectedCount() > 0) {
            // From the end of each selected worker's queue, or its feet with no queue, to the cell
            // in front of the face the cursor hits.
            BlockHitResult hit = RtsClient.pickBlock(mc, mx, my);
            if (hit.getType() == HitResult.Type.BLOCK) {
                // relative(hit.getDirection()) is the cell against the hit face, where a worker
                // would stand.
                Vec3 spot = Vec3.atBottomCenterOf(hit.getBlockPos().relative(hit.getDirection()));
                int n = 0;
                for (WorkerEntity w : RtsClient.workers(mc)) {
                    // n counts selected workers; past 24 they are skipped, though the loop goes
                    // on.
                    if (!RtsClient.isSelected(w.getId()) || ++n > 24) continue;
                    List<RtsClient.Plan> list = RtsClient.plans().get(w.getId());
                    Vec3 from = w.position().add(0, 0.3, 0);
                    if (list != null && !list.isEmpty()) from = list.get(list.size() - 1).pos().add(0, 0.3, 0);
                    drawSegment(g, mc, from, spot.add(0, 0.3, 0), 0x9055FF55);
                }
                drawGround(g, mc, spot, GREEN);
            }
        }

        // Formation preview: where the formation would stand for the cell under the
        // cursor, or along the line being dragged with the right button.
        boolean fightPreview = RtsClient.attackMove() && RtsClient.attackStyle() != 2;
        boolean marchPreview = !RtsClient.attackMove() && RtsClient.marchesInFormation();
        // Attack-move previews skip style 2. While a march drag is under way the preview stays up
        // even over the HUD.
        if (RtsClient.mode() == RtsClient.Mode.SELECT && (fightPreview || marchPreview || facingDrag && facingMarch)
                && (facingDrag || !hudHover) && RtsClient.selectedCount() > 0) {
            BlockHitResult hit = RtsClient.pickBlock(mc, mx, my);
            if (hit.getType() == HitResult.Type.BLOCK) {
                // During a drag the kind of drag decides; otherwise the preview follows the
                // toggles.
                boolean march = facingDrag ? facingMarch : marchPreview;
                Formation.Type shape = march ? RtsClient.marchShape() : RtsClient.attackShape();
                int color = march ? GREEN : RED;
                BlockPos hover = hit.getBlockPos().relative(hit.getDirection());
                // During a drag the front runs from the press cell to the cell now under the
                // cursor.
                BlockPos cell = facingDrag && facingCell != null ? facingCell : hover;
                double[] face = null;
                // lineOrder is null for a line under 2.5 blocks; the preview then keeps the press
                // cell and has no facing.
                double[] lineOrder = facingDrag && facingCell != null ? lineOrder(facingCell, hover, march) : null;
                int abreast = 0;
                if (lineOrder != null) {
                    double[] a = RtsClient.project(mc, Vec3.atBottomCenterOf(cell).add(0, 0.3, 0));
                    double[] b = RtsClient.project(mc, Vec3.atBottomCenterOf(hover).add(0, 0.3, 0));
                    if (a != null && b != null) line(g, a, b, 0xFFFFCC33);
                    double rad = Math.toRadians(lineOrder[2]);
                    // Unit facing vector from the solved angle, as (cos, sin) on x and z.
                    face = new double[]{ Math.cos(rad), Math.sin(rad) };
                    abreast = (int) lineOrder[3];
                    // The solved centre becomes the preview cell, at the press cell's Y.
                    cell = BlockPos.containing(lineOrder[0], cell.getY(), lineOrder[1]);
                }
                drawBlockBox(g, mc, cell, cell, color);
                double[] c = RtsClient.project(mc, Vec3.atBottomCenterOf(cell).add(0, 1.5, 0));
                if (c != null) {
                    String text = (march ? "Move: " : "Attack-move: ")
                            + (shape == null ? "no formation" : shape.label());
                    g.drawString(font, text, (int) c[0] - font.width(text) / 2, (int) c[1], color, true);
                }
                // A null shape means no formation: only the cell and caption are drawn.
                if (shape != null) drawFormationPreview(g, mc, cell, face, shape, march, abreast, lineOrder);
            }
        }

        // Ground fire with bow or crystal: mark the cell that would be shot.
        if (RtsClient.mode() == RtsClient.Mode.SELECT && (RtsClient.attackStyle() == 1 || RtsClient.attackStyle() == 2)
                && !hudHover && RtsClient.groundFire() && RtsClient.selectedCount() > 0) {
            // Ground-fire marker: needs the bow (1) or crystal (2), ground fire on, a selection,
            // and the cursor off the HUD.
            BlockHitResult hit = RtsClient.pickBlock(mc, mx, my);
            if (hit.getType() == HitResult.Type.BLOCK) {
                BlockPos cell = hit.getBlockPos().relative(hit.getDirection());
                drawBlockBox(g, mc, cell, cell, RED);
                double[] c = RtsClient.project(mc, Vec3.atBottomCenterOf(cell).add(0, 1.5, 0));
                if (c != null) {
                    String text = RtsClient.attackStyle() == 2 ? "Blast here" : "Shoot here";
                    g.drawString(font, text, (int) c[0] - font.width(text) / 2, (int) c[1], RED, true);
                }
            }
        }
    }

    /** Formation numbers on the banners. */
    private static final String[] ROMAN = { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII" };

    /** One selection-menu row: its label, whether it is the state in force, and its action. */
    private record MenuRow(String label, boolean current, Runnable action) {}

    /** The rows of the open selection menu, marked against the selected formation. */
    private List<MenuRow> menuRows() {
        // Ticks compare against the selected formation; with none, behavior -1 and shape -2 match
        // no row.
        FormationsPayload.Banner f = RtsClient.selectedFormation();
        int behavior = f == null ? -1 : f.behavior();
        // -2 rather than -1 so that the "No formation" row, which ticks on shape -1, stays
        // unticked when nothing is selected.
        int shape = f == null ? -2 : f.shape();
        List<MenuRow> rows = new ArrayList<>();
        switch (orderMenu) {
            case 1 -> {
                rows.add(new MenuRow("Hold here", behavior == Squad.Behavior.HOLD.ordinal(), () -> RtsClient.sendOrder(CombatDirector.ORDER_HOLD, 0)));
                rows.add(new MenuRow("Charge", behavior == Squad.Behavior.CHARGE.ordinal(), () -> RtsClient.sendOrder(CombatDirector.ORDER_CHARGE, 0)));
                rows.add(new MenuRow("Advance", behavior == Squad.Behavior.ADVANCE.ordinal(), () -> RtsClient.sendOrder(CombatDirector.ORDER_ADVANCE, 0)));
                // Fall back and Dismiss are one-off orders and are never shown as the current
                // state.
                rows.add(new MenuRow("Fall back", false, () -> RtsClient.sendOrder(CombatDirector.ORDER_FALL_BACK, 0)));
                rows.add(new MenuRow("Follow me", behavior == Squad.Behavior.FOLLOW.ordinal(), () -> RtsClient.sendOrder(CombatDirector.ORDER_FOLLOW, 0)));
                rows.add(new MenuRow("Dismiss (back to work)", false, () -> RtsClient.sendOrder(CombatDirector.ORDER_DISMISS, 0)));
            }
            case 2 -> {
                rows.add(arrangeRow("Line", Formation.Type.LINE, 1, shape));
                // The current shape is passed as -3, so this row is never ticked; it sends LINE
                // with spacing 0, while the row above sends LINE with spacing 1.
                rows.add(arrangeRow("Shield wall (tight line)", Formation.Type.LINE, 0, -3));
                rows.add(arrangeRow("Loose", Formation.Type.LOOSE, 1, shape));
                rows.add(arrangeRow("Circle", Formation.Type.CIRCLE, 1, shape));
                rows.add(arrangeRow("Square", Formation.Type.BOX, 1, shape));
                rows.add(arrangeRow("Wedge", Formation.Type.WEDGE, 1, shape));
                rows.add(arrangeRow("Column", Formation.Type.COLUMN, 1, shape));
                // Argument 0 means no shape, since the shaped rows all send ordinal + 1.
                rows.add(new MenuRow("No formation (a crowd)", shape == -1, () -> RtsClient.sendOrder(CombatDirector.ORDER_ARRANGE, 0)));
            }
            default -> {
                // f != null is required before "Fire at will" is ticked, so with no formation
                // neither fire row is ticked.
                boolean holdFire = f != null && f.holdFire();
                rows.add(new MenuRow("Fire at will", f != null && !holdFire, () -> RtsClient.sendOrder(CombatDirector.ORDER_FIRE, 1)));
                rows.add(new MenuRow("Hold fire", holdFire, () -> RtsClient.sendOrder(CombatDirector.ORDER_FIRE, 0)));
                // Sends -1 as the facing for this row; the next row sends the camera's facing in
                // degrees.
                rows.add(new MenuRow("Face the enemy", false, () -> RtsClient.sendOrder(CombatDirector.ORDER_FACE, -1)));
                rows.add(new MenuRow("Face this way (where the camera looks)", false,
                        () -> RtsClient.sendOrder(CombatDirector.ORDER_FACE, RtsClient.cameraFacingDegrees())));
            }
        }
        return rows;
    }

    /** A formation row: the shape (1-based) in the low byte, the spacing in the next. */
    private MenuRow arrangeRow(String label, Formation.Type type, int spacing, int currentShape) {
        // Example: a type of ordinal 2 with spacing 1 sends 3 | 256 = 259.
        return new MenuRow(label, currentShape == type.ordinal(),
                () -> RtsClient.sendOrder(CombatDirector.ORDER_ARRANGE, (type.ordinal() + 1) | (spacing << 8)));
    }

    /**
     * Rows are built again from orderMenu; a given menu always lists the same rows in the same
     * order, so the index matches what was drawn. Any call, even with an out-of-range digit,
     * closes the menu.
     */
    private void chooseFromMenu(int index) {
        List<MenuRow> rows = menuRows();
        if (index >= 0 && index < rows.size()) rows.get(index).action().run();
        orderMenu = 0;
    }

    /** The open selection menu, centred above the bottom bar. It closes by itself
     * when the selection is gone or another tool is picked. */
    private void drawOrderMenu(GuiGraphics g, int mx, int my) {
        if (orderMenu == 0) return;
        // Checked on every draw, so losing the selection or changing tool closes the menu by the
        // next frame.
        if (RtsClient.selectedCount() == 0 || RtsClient.mode() != RtsClient.Mode.SELECT) {
            orderMenu = 0;
            return;
        }
        String title = switch (orderMenu) {
            case 1 -> "Orders  [F1]";
            case 2 -> "Formation  [F3]";
            default -> "Fire and facing  [F4]";
        };
        List<MenuRow> rows = menuRows();
        int rowH = 13;
        // The width fits the title and the widest numbered label plus room for the tick, capped at
        // the screen width less 16.
        int w = font.width(title) + 16;
        for (int i = 0; i < rows.size(); i++)
            w = Math.max(w, font.width((i + 1) + "   " + rows.get(i).label()) + 30);
        w = Math.min(w, width - 16);
        int h = 16 + rows.size() * rowH + 4;
        // Placed above the bottom bar, but never higher than y 30, just below the status band.
        int x = (width - w) / 2, y = Math.max(30, height - 60 - h);
        g.fill(x, y, x + w, y + h, 0xE0181818);
        g.renderOutline(x, y, w, h, 0xFFB08A3C);
        g.drawString(font, title, x + 8, y + 4, 0xFFE0B040, false);
        for (int i = 0; i < rows.size(); i++) {
            MenuRow row = rows.get(i);
            int ry = y + 16 + i * rowH;
            boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + rowH;
            if (hover) g.fill(x + 1, ry, x + w - 1, ry + rowH, 0x60FFFFFF);
            g.drawString(font, String.valueOf(i + 1), x + 8, ry + 2, 0xFFE0B040, false);
            String label = ellipsize(row.label(), w - 40);
            g.drawString(font, label, x + 22, ry + 2, row.current() ? 0xFF7CFF7C : 0xFFFFFFFF, false);
            if (row.current()) g.drawString(font, "\u2714", x + w - 14, ry + 2, 0xFF7CFF7C, false);
            int index = i;
            // Each row is a full-width button added directly, with no tooltip.
            buttons.add(new UiButton(x, ry, w, rowH, () -> chooseFromMenu(index), null));
        }
        // The whole menu is one blocker, so clicks on its title or margins do not reach the world.
        blockers.add(new int[]{ x, y, w, h });
    }

    /** A banner over every formation: a pole, its facing, and a clickable tag
     * with its number, behaviour, shape and size. */
    private void drawBanners(GuiGraphics g, Minecraft mc, int mx, int my) {
        List<FormationsPayload.Banner> list = RtsClient.banners();
        FormationsPayload.Banner chosen = RtsClient.selectedFormation();
        // The position in the banner list gives the formation's number, so numbers follow
        // RtsClient.banners' order.
        for (int i = 0; i < list.size(); i++) {
            FormationsPayload.Banner b = list.get(i);
            Vec3 ground = new Vec3(b.x(), b.y() + 0.1, b.z());
            double[] base = RtsClient.project(mc, ground);
            // tip is 3 blocks along the formation's facing from the base; top is the head of a
            // 3.2-block pole.
            double[] tip = RtsClient.project(mc, ground.add(b.facingX() * 3.0, 0, b.facingZ() * 3.0));
            double[] top = RtsClient.project(mc, ground.add(0, 3.2, 0));
            // Without base or top the tag has nowhere to go; a missing tip only drops the facing
            // line.
            if (base == null || top == null) continue;
            // Reference comparison against the selected banner object.
            boolean sel = b == chosen;
            int color = sel ? SAFE_COLOR : 0xFFE8E8E8;
            if (tip != null) line(g, base, tip, sel ? SAFE_COLOR : 0xC0FFFFFF);
            line(g, base, top, 0xC0FFFFFF);
            String number = i < ROMAN.length ? ROMAN[i] : String.valueOf(i + 1);
            // behavior is clamped to 0..5 before it indexes Squad.Behavior.values().
            String name = number + "  "
                    + Squad.Behavior.values()[Math.max(0, Math.min(5, b.behavior()))].label()
                    + (b.holdFire() ? "  (hold fire)" : "");
            // A negative shape is a crowd; otherwise it indexes Formation.Type.values().
            String sub = (b.shape() < 0 ? "Crowd" : Formation.Type.values()[b.shape()].label()) + "  \u00b7  "
                    + b.members().size();
            int w = Math.max(font.width(name), font.width(sub)) + 8;
            // The 22-pixel tag sits just above the top of the pole.
            int x = (int) top[0] - w / 2, y = (int) top[1] - 22;
            boolean hover = mx >= x && mx < x + w && my >= y && my < y + 22;
            g.fill(x, y, x + w, y + 22, hover ? 0xE0404040 : 0xC0202020);
            g.renderOutline(x, y, w, 22, color);
            g.drawString(font, name, x + 4, y + 2, color, false);
            g.drawString(font, sub, x + 4, y + 12, 0xFFB0B0B0, false);
            // Banner tags are buttons but not blockers; a click selects the formation, passing
            // Shift as the additive flag.
            buttons.add(new UiButton(x, y, w, 22, () -> RtsClient.selectFormation(b, Screen.hasShiftDown()),
                    "Select formation " + number + " (" + b.doing() + ")"));
        }
    }

    /** Solves a dragged front line from `from` to `to`: returns the centre the
     * formation will stand on (x, z), its facing in degrees (away from the camera
     * side) and how many stand abreast; null for a line shorter than 2.5 blocks. */
    private double[] lineOrder(BlockPos from, BlockPos to, boolean march) {
        // Both ends are taken at their cell centres on x and z; Y plays no part.
        double ax = from.getX() + 0.5, az = from.getZ() + 0.5;
        double bx = to.getX() + 0.5, bz = to.getZ() + 0.5;
        double dx = bx - ax, dz = bz - az;
        double len = Math.hypot(dx, dz);
        // Under 2.5 blocks there is no line, and the callers fall back to the press cell with no
        // facing.
        if (len < 2.5) return null;
        // (px, pz) is the unit normal of the line, its direction turned 90 degrees. Example: from
        // (0,0) to (8,0) the direction is (1,0) and the normal (0,1).
        double px = -dz / len, pz = dx / len;
        double[] cf = RtsClient.cameraForward();
        // A negative dot product with the camera's forward vector means the normal points toward
        // the viewer, so it is flipped.
        if (px * cf[0] + pz * cf[1] < 0) {
            px = -px;
            pz = -pz;
        }
        double spacing = Formation.SPACING[RtsClient.formationSpacing()];
        // Gap between neighbours along the front, at least 1.1 blocks.
        double gap = Math.max(1.1, 1.25 * spacing);
        // Workers abreast: the line's length over the gap, plus one, held between 3 and 30.
        // Example: length 8 and gap 1.25 give round(6.4) + 1 = 7.
        int abreast = Math.max(3, Math.min(30, (int) Math.round(len / gap) + 1));
        // Midpoint of the line: (4.5, 0.5) for the 0-to-8 example.
        double mx = (ax + bx) / 2.0, mz = (az + bz) / 2.0;
        Formation.Type shape = march ? RtsClient.marchShape() : RtsClient.attackShape();
        int[] crew = crewSplit(to);
        double cx = mx, cz = mz;
        // With a shape and at least one selected worker, the centre becomes the mean of the slots
        // Formation.layout places around the midpoint, so the returned centre is where the
        // laid-out formation actually falls.
        if (shape != null && crew[0] + crew[1] > 0) {
            List<Formation.Slot> slots = Formation.layout(shape, crew[0], crew[1], mx, mz, px, pz, spacing, abreast);
            cx = 0;
            cz = 0;
            for (Formation.Slot sl : slots) {
                cx += sl.x();
                cz += sl.z();
            }
            cx /= slots.size();
            cz /= slots.size();
        }
        // The facing angle from atan2(pz, px), moved into 0..360: the (0,1) normal gives 90.
        return new double[]{ cx, cz, (Math.toDegrees(Math.atan2(pz, px)) + 360.0) % 360.0, abreast };
    }

    /** How many of the selected workers fight in melee, and how many at range. */
    private int[] crewSplit(BlockPos cell) {
        Minecraft mc = minecraft;
        List<WorkerEntity> crew = new ArrayList<>();
        // With no Minecraft instance the crew is empty and the split is {0, 0}, which lineOrder
        // treats as nothing to lay out.
        if (mc != null) {
            for (WorkerEntity w : RtsClient.workers(mc)) if (RtsClient.isSelected(w.getId())) crew.add(w);
        }
        double[] back = new double[crew.size()];
        // back holds each worker's horizontal distance to the cell; Formation.split uses it with
        // the attack style to assign roles.
        for (int i = 0; i < crew.size(); i++)
            back[i] = Math.hypot(crew.get(i).getX() - cell.getX(), crew.get(i).getZ() - cell.getZ());
        Formation.Role[] roles = Formation.split(crew.size(), RtsClient.attackStyle(), back);
        int melee = 0;
        for (Formation.Role r : roles) if (r == Formation.Role.MELEE) melee++;
        // {melee, ranged}: every role other than MELEE counts as ranged.
        return new int[]{ melee, crew.size() - melee };
    }

    /** A small square on the ground where one worker will stand. */
    private void drawSlotMarker(GuiGraphics g, Minecraft mc, double x, double y, double z, int color) {
        double[] p = RtsClient.project(mc, new Vec3(x, y + 0.08, z));
        if (p == null) return;
        int px = (int) p[0], py = (int) p[1];
        // A 7-pixel dark square under a 5-pixel coloured one gives a 1-pixel outline.
        g.fill(px - 3, py - 3, px + 4, py + 4, 0xCC000000);
        g.fill(px - 2, py - 2, px + 3, py + 3, color);
    }

    /** One marker per selected worker where the formation would place it. */
    private void drawFormationPreview(GuiGraphics g, Minecraft mc, BlockPos cell, double[] face, Formation.Type shape,
                                      boolean march, int abreast, double[] lineOrder) {
        List<WorkerEntity> crew = new ArrayList<>();
        for (WorkerEntity w : RtsClient.workers(mc)) if (RtsClient.isSelected(w.getId())) crew.add(w);
        if (crew.isEmpty()) return;
        double cx = 0, cz = 0;
        for (WorkerEntity w : crew) {
            cx += w.getX();
            cz += w.getZ();
        }
        cx /= crew.size();
        cz /= crew.size();
        // without a dragged line the formation faces away from where the workers are now
        double fx = face != null ? face[0] : cell.getX() + 0.5 - cx;
        double fz = face != null ? face[1] : cell.getZ() + 0.5 - cz;
        double[] back = new double[crew.size()];
        double[][] where = new double[crew.size()][];
        for (int i = 0; i < crew.size(); i++) {
            back[i] = Math.hypot(crew.get(i).getX() - cell.getX(), crew.get(i).getZ() - cell.getZ());
            where[i] = new double[]{ crew.get(i).getX(), crew.get(i).getZ() };
        }
        // Roles are split as in crewSplit, so the preview and lineOrder agree on the melee count.
        Formation.Role[] roles = Formation.split(crew.size(), RtsClient.attackStyle(), back);
        int melee = 0;
        for (Formation.Role r : roles) if (r == Formation.Role.MELEE) melee++;
        // A solved line's width (3 or more) overrides the configured width; 0 from no line means
        // the setting is used.
        List<Formation.Slot> slots = Formation.layout(shape, melee, crew.size() - melee, cell.getX() + 0.5,
                cell.getZ() + 0.5, fx, fz, Formation.SPACING[RtsClient.formationSpacing()],
                abreast >= 3 ? abreast : Formation.WIDTH[RtsClient.formationWidth()]);
        double sx = 0, sz = 0;
        for (Formation.Slot sl : slots) {
            sx += sl.x();
            sz += sl.z();
        }
        // centre the slots on the solved line centre (or the cell)
        if (!slots.isEmpty()) {
            // The offset that moves the slots' mean onto the target, applied to every slot.
            double tx = (lineOrder != null ? lineOrder[0] : cell.getX() + 0.5) - sx / slots.size();
            double tz = (lineOrder != null ? lineOrder[1] : cell.getZ() + 0.5) - sz / slots.size();
            List<Formation.Slot> moved = new ArrayList<>(slots.size());
            for (Formation.Slot sl : slots) moved.add(new Formation.Slot(sl.x() + tx, sl.z() + tz, sl.role()));
            slots = moved;
        }
        for (Formation.Slot slot : slots) {
            // Each marker stands on groundY, looked up from the cell's Y, so markers follow uneven
            // ground; melee slots take the order's colour, ranged ones yellow.
            drawSlotMarker(g, mc, slot.x(), RtsClient.groundY(mc, slot.x(), slot.z(), cell.getY()), slot.z(),
                    slot.role() == Formation.Role.MELEE ? (march ? GREEN : RED) : 0xFFFFCC33);
        }
    }

    /** The ring where the last move order went, fading in with its age. */
    private void drawOrderMarker(GuiGraphics g, Minecraft mc) {
        BlockPos pos = RtsClient.orderMarker();
        if (pos == null) return;
        Vec3 centre = new Vec3(pos.getX() + 0.5, pos.getY() + 0.02, pos.getZ() + 0.5);
        double[] c = RtsClient.project(mc, centre);
        double[] e = RtsClient.project(mc, centre.add(0.5, 0, 0));
        if (c == null || e == null) return;
        // The radius is the screen length of half a block, at least 4 pixels.
        int r = (int) Math.max(4, Math.abs(e[0] - c[0]));
        // Alpha grows with age: 20 at age 0, 120 at age 10, and full 255 from age 24 on.
        int alpha = Math.min(255, RtsClient.orderMarkerAge() * 10 + 20);
        int color = (alpha << 24) | 0x55FF55;
        g.renderOutline((int) c[0] - r, (int) (c[1] - r * 0.6), r * 2, (int) (r * 1.2), color);
    }

    // --- mouse --------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Build mode: the search box, and dragging or clearing hotbar and grid slots.
        if (RtsClient.mode() == RtsClient.Mode.BUILD) {
            // In BUILD mode the search box is tested first, and any other click in this mode
            // unfocuses it.
            if (button == 0 && showGrid && inside(filterArea, mouseX, mouseY)) {
                filterFocused = true;
                return true;
            }
            filterFocused = false;
            if (button == 0) {
                // Hotbar before grid; a left press starts a drag, and the release turns it into a
                // selection, a move or a removal.
                for (SlotBox b : hotbarBoxes) if (b.contains(mouseX, mouseY)) { startDrag(b, b.index(), mouseX, mouseY); return true; }
                for (SlotBox b : gridBoxes) if (b.contains(mouseX, mouseY)) { startDrag(b, -1, mouseX, mouseY); return true; }
            } else if (button == 1) {
                // A right click on a hotbar slot empties it at once.
                for (SlotBox b : hotbarBoxes) if (b.contains(mouseX, mouseY)) { RtsClient.setHotbar(b.index(), null); return true; }
            }
        }
        // Buttons are tried before the blockers, against the last drawn frame, and only the left
        // button runs them.
        for (UiButton b : buttons) {
            if (button == 0 && b.contains(mouseX, mouseY)) {
                b.action().run();
                return true;
            }
        }
        // A click on a panel never reaches the world behind it.
        if (overHud(mouseX, mouseY)) return true;
        RtsClient.Mode mode = RtsClient.mode();
        if (button == 0) {
            // These modes start a rubber band; the release decides between click and box.
            if (mode == RtsClient.Mode.SELECT || mode == RtsClient.Mode.MARK
                    || (mode == RtsClient.Mode.STORAGE && RtsClient.storageTool() != 0)) {
                selecting = true;
                startX = curX = mouseX;
                startY = curY = mouseY;
            } else if (mode == RtsClient.Mode.TREE) {
                RtsClient.clickTree();
            } else {
                // Every other tool takes the click as an area corner.
                RtsClient.clickArea();
            }
            return true;
        }
        // Right button, in this order: cancel a started area, leave PLACE, or give the selection
        // an order.
        if (button == 1) {
            if (RtsClient.hasArea()) RtsClient.cancelArea();
            else if (mode == RtsClient.Mode.PLACE) RtsClient.setMode(RtsClient.Mode.SELECT);
            else issueOrder(mouseX, mouseY);
            return true;
        }
        if (button == 2) {
            // While the middle button is held, mouseDragged rotates the camera.
            rotating = true;
            return true;
        }
        // Only buttons other than left, right and middle reach the default handler.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a front line is being laid out, right drags are swallowed; the end point is read
        // from the mouse at release.
        if (button == 1 && facingDrag) return true;
        if (dragging && button == 0) {
            // Once the mouse is more than 4 pixels from the press it counts as a drag, even if it
            // returns.
            dragMoved |= Math.hypot(mouseX - dragStartX, mouseY - dragStartY) > 4;
            return true;
        }
        if (button == 0 && selecting) {
            curX = mouseX;
            curY = mouseY;
            return true;
        }
        if (button == 2 && rotating) {
            // Drag deltas are scaled for the camera: 0.15 per pixel sideways, 0.1 up and down.
            RtsClient.rotate(dragX * 0.15, dragY * 0.1);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The end of a formation drag: the line from press to release is the front.
        if (button == 1 && facingDrag) {
            // Defaults: no facing (-1), no width (0), target the press cell; these go out when the
            // line is too short or nothing is hit.
            facingDrag = false;
            int facing = -1;
            int abreast = 0;
            BlockPos target = facingCell;
            Minecraft mc = minecraft;
            if (mc != null && mc.level != null && facingCell != null) {
                BlockHitResult hit = RtsClient.pickBlock(mc, mouseX, mouseY);
                if (hit.getType() == HitResult.Type.BLOCK) {
                    // The end cell goes through orderCell with the Alt state at release, as the
                    // press cell did in issueOrder.
                    BlockPos end = RtsClient.orderCell(mc, hit, Screen.hasAltDown());
                    double[] order = lineOrder(facingCell, end, facingMarch);
                    if (order != null) {
                        target = BlockPos.containing(order[0], facingCell.getY(), order[1]);
                        // Rounded degrees wrapped into 0..359: 359.6 rounds to 360 and becomes 0.
                        facing = (int) Math.round(order[2]) % 360;
                        abreast = (int) order[3];
                    }
                }
            }
            if (target != null) {
                // The queue flag is the Shift state from the press, not from the release.
                if (facingMarch) RtsClient.sendMarch(target, facingQueue, facing, abreast);
                else RtsClient.sendAttackMove(target, facingQueue, facing, abreast);
            }
            return true;
        }
        // A slot drag ends on the left release wherever the mouse is.
        if (dragging && button == 0) {
            finishDrag(mouseX, mouseY);
            return true;
        }
        if (button == 0 && selecting) {
            // The rubber band ends here: MARK and STORAGE finish their own way, and anything else
            // selects workers with Shift as the additive flag.
            selecting = false;
            curX = mouseX;
            curY = mouseY;
            if (RtsClient.mode() == RtsClient.Mode.MARK) finishMark();
            else if (RtsClient.mode() == RtsClient.Mode.STORAGE) finishStorage();
            else finishSelection(Screen.hasShiftDown());
            return true;
        }
        if (button == 2) {
            rotating = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Every wheel event is consumed. The wheel is tried on the materials panel, then the build
     * strips, then the modifier keys, and zooms otherwise.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel over the materials panel scrolls the list.
        if (showMaterials && mouseX >= materialsBox[0] && mouseX <= materialsBox[0] + materialsBox[2]
                && mouseY >= materialsBox[1] && mouseY <= materialsBox[1] + materialsBox[3]) {
            // One row per notch, upward for a positive scrollY; the upper bound is applied at the
            // next draw.
            materialsScroll = Math.max(0, materialsScroll - (int) Math.signum(scrollY));
            return true;
        }
        // The wheel is the palette's when the cursor is over it: the grid scrolls its
        // rows, and over the strip it steps the selected hotbar slot.
        if (RtsClient.mode() == RtsClient.Mode.BUILD) {
            if (showGrid && inside(gridArea, mouseX, mouseY)) {
                // Unbounded here; drawGrid clamps gridScroll to its range at the next frame.
                gridScroll -= (int) Math.signum(scrollY);
                return true;
            }
            if (inside(hotbarArea, mouseX, mouseY)) {
                // Wheel up steps to the previous slot; keeping the index in range is left to
                // selectHotbar.
                RtsClient.selectHotbar(RtsClient.hotbarSelected() + (scrollY > 0 ? -1 : 1));
                return true;
            }
        }
        // Shift rotates a blueprint, Ctrl lifts the area or blueprint, Alt moves
        // its depth; otherwise the wheel zooms.
        if (Screen.hasShiftDown() && RtsClient.mode() == RtsClient.Mode.PLACE) {
            // Modifier order: Shift only rotates in PLACE, Ctrl lifts when there is an area or a
            // blueprint, Alt moves depth when canAdjustDepth allows.
            RtsClient.rotateBlueprint(scrollY > 0 ? 1 : -1);
        } else if (Screen.hasControlDown()
                && (RtsClient.hasArea() || RtsClient.mode() == RtsClient.Mode.PLACE)) {
            RtsClient.adjustLift(scrollY > 0 ? 1 : -1);
        } else if (Screen.hasAltDown() && RtsClient.canAdjustDepth()) {
            RtsClient.adjustDepth(scrollY > 0 ? 1 : -1);
        } else {
            RtsClient.zoom(minecraft, mouseX, mouseY, scrollY);
        }
        return true;
    }

    /** Routes typed characters into the search filter. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (filterFocused && showGrid && RtsClient.mode() == RtsClient.Mode.BUILD) {
            // Accepts characters from space upward except DEL (127), up to 24 characters; each
            // change goes back to the top of the results.
            if (codePoint >= 32 && codePoint != 127 && gridFilter.length() < 24) {
                gridFilter = gridFilter + codePoint;
                gridScroll = 0;
            }
            // While focused, every character is consumed, rejected ones too, so typing never
            // reaches other handlers.
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    private static boolean inside(int[] area, double mx, double my) {
        // A zero width means the area was not drawn this frame, so nothing is inside it.
        return area[2] > 0 && mx >= area[0] && mx < area[0] + area[2] && my >= area[1] && my < area[1] + area[3];
    }

    /** Begins a drag of a slot item: either a hotbar slot (fromSlot >= 0) or a grid item. */
    private void startDrag(SlotBox box, int fromSlot, double mx, double my) {
        dragging = true;
        // Until the mouse moves 4 pixels, the release counts as a click.
        dragMoved = false;
        dragItem = box.item();
        dragFromSlot = fromSlot;
        dragStartX = mx;
        dragStartY = my;
    }

    /** Drops a dragged slot item onto a hotbar slot under the mouse, or removes it (from a hotbar drag). */
    private void finishDrag(double mx, double my) {
        // The drag state is read into locals and reset first, so the outcome below cannot leave a
        // drag half open.
        dragging = false;
        Item item = dragItem;
        int from = dragFromSlot;
        dragItem = null;
        dragFromSlot = -1;
        SlotBox target = null;
        // The last matching box wins; the slot boxes do not overlap, so at most one matches.
        for (SlotBox b : hotbarBoxes) if (b.contains(mx, my)) target = b;
        if (dragMoved) {
            // Drag outcomes: hotbar to another slot swaps the two, grid item to a slot puts it
            // there, and either way the target slot becomes selected. A hotbar item dropped off
            // the strip is cleared; a grid item dropped elsewhere does nothing.
            if (target != null) {
                if (from >= 0) { if (target.index() != from) RtsClient.swapHotbar(from, target.index()); }
                else if (item != null) RtsClient.setHotbar(target.index(), item);
                RtsClient.selectHotbar(target.index());     // the dropped slot becomes the active build block
            } else if (from >= 0) RtsClient.setHotbar(from, null);   // dropped off the strip: remove
        } else {
            // A click without movement selects the hotbar slot, or puts the grid item into the
            // selected slot.
            if (from >= 0) RtsClient.selectHotbar(from);    // a click selects the slot
            else if (item != null) RtsClient.setHotbar(RtsClient.hotbarSelected(), item);   // grid click -> active slot
        }
        dragMoved = false;
    }

    // Double-click detection on a worker.
    private int lastClickId = -1;
    /**
     * Worker id and time of the last click-select, for the 350 ms double click in finishSelection.
     */
    private long lastClickAt;
    /** Outline colour of chests in the shared storage. */
    private static final int STORAGE_COLOR = 0xFFE0A040;

    /** Finishes a rubber-band drag in SELECT mode: a tiny drag is a click-select.
     * With `additive` (Shift) a click toggles the worker and a box adds what it caught. */
    private void finishSelection(boolean additive) {
        Minecraft mc = minecraft;
        if (mc == null || mc.level == null) return;

        // A band of 4 pixels or less is a click on the worker under the cursor.
        if (Math.hypot(curX - startX, curY - startY) <= 4) {
            WorkerEntity hit = RtsClient.pickWorker(mc, curX, curY);
            long nowMs = System.currentTimeMillis();
            // A double click is the same worker hit twice within 350 ms; a miss resets the id to
            // -1.
            boolean doubleClick = hit != null && hit.getId() == lastClickId && nowMs - lastClickAt < 350;
            lastClickId = hit == null ? -1 : hit.getId();
            lastClickAt = nowMs;
            // a double click selects the whole formation the worker stands in
            if (doubleClick && RtsClient.selectFormationOf(hit.getId(), additive)) {
                lastClickId = -1;   // a third click starts a new double
                return;
            }
            if (hit == null) {
                // A click on empty ground clears the selection unless Shift is held.
                if (!additive) RtsClient.clearSelection();
            } else if (additive) {
                RtsClient.toggle(hit.getId());
            } else {
                RtsClient.select(hit.getId());
            }
            return;
        }

        // Box select: a worker is caught when its mid-height point projects into the box, edges
        // included.
        double x1 = Math.min(startX, curX), x2 = Math.max(startX, curX);
        double y1 = Math.min(startY, curY), y2 = Math.max(startY, curY);
        List<Integer> inside = new ArrayList<>();
        for (WorkerEntity w : RtsClient.workers(mc)) {
            double[] p = RtsClient.project(mc, w.position().add(0, w.getBbHeight() * 0.5, 0));
            if (p != null && p[0] >= x1 && p[0] <= x2 && p[1] >= y1 && p[1] <= y2) inside.add(w.getId());
        }
        // Shift adds the box to the selection instead of replacing it.
        RtsClient.addAll(inside, !additive);
    }

    /** STORAGE mode's add/remove tools: a click picks the chest under the cursor,
     * a drag picks every chest in the box whose state differs from the tool. The
     * result is sent even when empty, after a message to the player. */
    private void finishStorage() {
        Minecraft mc = minecraft;
        if (mc == null || mc.level == null) return;
        // Tool 1 adds chests and any other tool here removes; this is only reached with a tool
        // other than 0.
        boolean link = RtsClient.storageTool() == 1;
        List<BlockPos> picked = new ArrayList<>();
        if (Math.hypot(curX - startX, curY - startY) <= 4) {
            BlockHitResult hit = RtsClient.pickBlock(mc, curX, curY);
            // A click only counts a block that CommandTableBlockEntity.linkable accepts, and
            // stores a fixed copy of the hit position.
            if (hit.getType() == HitResult.Type.BLOCK
                    && CommandTableBlockEntity.linkable(mc.level.getBlockState(hit.getBlockPos())))
                picked.add(hit.getBlockPos().immutable());
        } else {
            // Only the chests that would actually change.
            for (BlockPos pos : chestsInBox(mc))
                if (link != RtsClient.isStorageChest(pos)) picked.add(pos);
        }
        // An empty pick is reported on the action bar, and the empty request is still sent.
        if (picked.isEmpty() && mc.player != null)
            mc.player.displayClientMessage(Component.literal(link
                    ? "No chests or barrels there to add."
                    : "No storage chests there to take out."), true);
        RtsClient.sendLinkStorage(link, picked);
    }

    /** Every nearby chest whose centre projects inside the dragged box. */
    private List<BlockPos> chestsInBox(Minecraft mc) {
        double x1 = Math.min(startX, curX), x2 = Math.max(startX, curX);
        double y1 = Math.min(startY, curY), y2 = Math.max(startY, curY);
        List<BlockPos> out = new ArrayList<>();
        // Uses chest centres and the same edge-inclusive box test as worker selection.
        for (BlockPos pos : RtsClient.chestsNear(mc)) {
            double[] p = RtsClient.project(mc, Vec3.atCenterOf(pos));
            if (p != null && p[0] >= x1 && p[0] <= x2 && p[1] >= y1 && p[1] <= y2) out.add(pos);
        }
        return out;
    }

    /** In STORAGE mode, outlines the chests within 80 blocks of the camera: storage
     * chests, chests in the drag box, and (with a tool on) every other chest; the
     * chest under the cursor gets a label. */
    private void drawStorageChests(GuiGraphics g, Minecraft mc, int mx, int my, boolean hudHover) {
        if (RtsClient.mode() != RtsClient.Mode.STORAGE) return;
        int tool = RtsClient.storageTool();
        // A box counts as dragged only with an add/remove tool and past the 4-pixel click
        // threshold.
        boolean boxing = tool != 0 && selecting
                && Math.hypot(curX - startX, curY - startY) > 4;
        // Hashed once for the loop below instead of a List scan per chest.
        Set<BlockPos> inBox = boxing ? new HashSet<>(chestsInBox(mc)) : Set.of();
        Vec3 cam = RtsClient.cameraPos(mc);
        for (BlockPos pos : RtsClient.chestsNear(mc)) {
            // Within 80 blocks of the camera, compared as squared distances (6400).
            if (Vec3.atCenterOf(pos).distanceToSqr(cam) > 80 * 80) continue;
            boolean linked = RtsClient.isStorageChest(pos);
            // Per chest: inside the box shows the tool's colour (red to remove, green to add),
            // then linked chests in orange, then, with a tool on, every other chest faintly white.
            if (inBox.contains(pos)) { drawBlockBox(g, mc, pos, pos, tool == 2 ? RED : GREEN); continue; }
            if (linked) { drawBlockBox(g, mc, pos, pos, STORAGE_COLOR); continue; }
            if (tool != 0) drawBlockBox(g, mc, pos, pos, 0x60FFFFFF);
        }
        // The hover label is skipped during a box drag and over the HUD.
        if (tool != 0 && !hudHover && !selecting) {
            BlockHitResult hit = RtsClient.pickBlock(mc, mx, my);
            if (hit.getType() == HitResult.Type.BLOCK
                    && CommandTableBlockEntity.linkable(mc.level.getBlockState(hit.getBlockPos()))) {
                boolean linked = RtsClient.isStorageChest(hit.getBlockPos());
                String note = linked ? "In the shared storage" : "Not in the shared storage";
                var at = RtsClient.project(mc, Vec3.atCenterOf(hit.getBlockPos()).add(0, 1.0, 0));
                if (at != null) g.drawString(font, note, (int) at[0] - font.width(note) / 2,
                        (int) at[1], linked ? STORAGE_COLOR : 0xFFFFFFFF, true);
            }
        }
    }

    /** The colour of the mark the MARK tool will apply. */
    private static int markColor(int how) {
        return switch (how) {
            case MarkMobsPayload.HOSTILE -> 0xFFFF4444;
            case MarkMobsPayload.FRIENDLY -> 0xFF44FF66;
            case MarkMobsPayload.NEUTRAL -> 0xFFE0E0E0;
            // Any other value, such as a clear mark, is grey.
            default -> 0xFFAAAAAA;
        };
    }

    /** The colour of a creature's stance: red hostile, light grey neutral, green
     * friendly, nothing at all for a kind with no stance (so it is never arrowed). */
    private static int stanceColor(int stance) {
        return switch (stance) {
            case 0 -> 0xFFFF4444;
            case 1 -> 0xFFE0E0E0;
            case 2 -> 0xFF44FF66;
            // 0 doubles as "no stance": drawMobMarks draws no arrow for it.
            default -> 0;
        };
    }

    /** Marks the creature under the cursor, or every creature in the dragged box.
     * Workers and players are never marked by a click. */
    private void finishMark() {
        Minecraft mc = minecraft;
        if (mc == null || mc.level == null) return;
        List<Integer> ids = new ArrayList<>();
        if (Math.hypot(curX - startX, curY - startY) <= 4) {
            LivingEntity hit = RtsClient.pickTarget(mc, curX, curY);
            // Click: the creature under the cursor, unless it is a worker or a player.
            if (hit != null && !(hit instanceof WorkerEntity) && !(hit instanceof Player))
                ids.add(hit.getId());
        } else {
            double x1 = Math.min(startX, curX), x2 = Math.max(startX, curX);
            double y1 = Math.min(startY, curY), y2 = Math.max(startY, curY);
            // Box: each creature from RtsClient.markable whose mid-height point projects into the
            // box; no worker or player filter is applied here.
            for (LivingEntity e : RtsClient.markable(mc)) {
                double[] p = RtsClient.project(mc, e.position().add(0, e.getBbHeight() * 0.5, 0));
                if (p != null && p[0] >= x1 && p[0] <= x2 && p[1] >= y1 && p[1] <= y2) ids.add(e.getId());
            }
        }
        // Sent even when nothing was picked.
        RtsClient.sendMark(ids);
    }

    /** Arrows over marked creatures, and with the MARK tool on, the boxed creatures
     * and the stance of the one under the cursor. */
    private void drawMobMarks(GuiGraphics g, Minecraft mc, int mx, int my, boolean hudHover) {
        boolean tool = RtsClient.mode() == RtsClient.Mode.MARK;
        Vec3 cam = RtsClient.cameraPos(mc);
        double x1 = Math.min(startX, curX), x2 = Math.max(startX, curX);
        double y1 = Math.min(startY, curY), y2 = Math.max(startY, curY);
        // Uses the same 4-pixel threshold as the release, so the outlines match what finishMark
        // will pick.
        boolean boxing = tool && selecting && Math.hypot(curX - startX, curY - startY) > 4;

        for (LivingEntity e : RtsClient.markable(mc)) {
            // Creatures more than 96 blocks from the camera (with the tool) or 64 (without) are
            // skipped.
            if (e.position().distanceToSqr(cam) > (tool ? 96.0 * 96.0 : 64.0 * 64.0)) continue;
            int color = stanceColor(RtsClient.mobMark(e));
            // Inside a dragged box every creature wears the colour it is about to be given.
            if (boxing) {
                double[] mid = RtsClient.project(mc, e.position().add(0, e.getBbHeight() * 0.5, 0));
                if (mid != null && mid[0] >= x1 && mid[0] <= x2 && mid[1] >= y1 && mid[1] <= y2) {
                    AABB bb = e.getBoundingBox().inflate(0.05);
                    drawBox(g, mc, new Vec3(bb.minX, bb.minY, bb.minZ),
                            new Vec3(bb.maxX, bb.maxY, bb.maxZ), markColor(RtsClient.markHow()));
                }
            }
            // Unmarked kinds get no arrow, but inside the box they already got the preview outline
            // above.
            if (color == 0) continue;
            double[] tag = RtsClient.project(mc, e.position().add(0, e.getBbHeight() + 0.45, 0));
            if (tag == null) continue;
            arrow(g, (int) tag[0], (int) tag[1], color);
        }

        if (!tool || hudHover || selecting) return;
        LivingEntity hover = RtsClient.pickTarget(mc, mx, my);
        if (hover == null || hover instanceof WorkerEntity || hover instanceof Player) return;
        int stance = RtsClient.mobMark(hover);
        String text = hover.getType().getDescription().getString() + ": "
                + (stance == 0 ? "hostile" : stance == 1 ? "neutral"
                : stance == 2 ? "friendly" : "not marked");
        double[] tag = RtsClient.project(mc, hover.position().add(0, hover.getBbHeight() + 1, 0));
        if (tag == null) return;
        // An unmarked creature (negative stance) gets a white label.
        int c = stance < 0 ? 0xFFFFFFFF : stanceColor(stance);
        g.drawString(font, text, (int) tag[0] - font.width(text) / 2, (int) tag[1] - 10, c, true);
    }

    /** A small down arrow with a dark outline, so it reads over any background. */
    private static void arrow(GuiGraphics g, int x, int y, int color) {
        // Dark outline: five 2-pixel-tall rows, each one pixel wider per side than the coloured
        // row it frames, narrowing downward.
        for (int r = 0; r < 5; r++) {
            int half = 5 - r;
            g.fill(x - half - 1, y + r - 1, x + half + 2, y + r + 1, 0xC0000000);
        }
        // Coloured triangle: row r spans x - (4 - r) to x + (4 - r), widths 9, 7, 5 and 3,
        // pointing down to (x, y + 3).
        for (int r = 0; r < 4; r++) {
            int half = 4 - r;
            g.fill(x - half, y + r, x + half + 1, y + r + 1, color);
        }
    }

    /** Right-click: board a vehicle, attack a creature, shoot at or move to the
     * ground; Ctrl+Shift sets the colony's gathering point. */
    private void issueOrder(double mouseX, double mouseY) {
        Minecraft mc = minecraft;
        if (mc == null || mc.level == null) return;
        // A boat, a horse or a pig wins over the ground it stands on (Ctrl skips it).
        if (!Screen.hasControlDown()) {
            Entity vehicle = RtsClient.pickVehicle(mc, mouseX, mouseY);
            if (vehicle != null) { RtsClient.sendMount(vehicle, Screen.hasShiftDown()); return; }
        }
        // After vehicles, a creature under the cursor takes the order as an attack, with Shift
        // queueing it.
        LivingEntity target = RtsClient.pickTarget(mc, mouseX, mouseY);
        if (target != null) {
            RtsClient.sendAttack(target, Screen.hasShiftDown());
            return;
        }
        BlockHitResult hit = RtsClient.pickBlock(mc, mouseX, mouseY);
        if (hit.getType() != HitResult.Type.BLOCK) return;
        // Ctrl+Shift only gets here with no creature under the cursor; Ctrl already skipped the
        // vehicle test.
        if (Screen.hasShiftDown() && Screen.hasControlDown()) {
            // Ctrl+Shift+RMB sets the gathering point; clicking the same cell again clears it.
            BlockPos at = RtsClient.orderCell(mc, hit, Screen.hasAltDown());
            // Clicking the current rally cell sends null, which clears it.
            RtsClient.sendRally(at.equals(RtsClient.rally()) ? null : at);
            return;
        }
        // Alt sends the order to the ground below what was hit, as drawDropThrough previews.
        BlockPos cell = RtsClient.orderCell(mc, hit, Screen.hasAltDown());

        // Bow or crystal with ground fire on: shoot at the place.
        if (RtsClient.attackStyle() == 1 || RtsClient.attackStyle() == 2) {
            // A ranged style with ground fire off falls through to the attack-move and move cases.
            if (RtsClient.groundFire()) {
                RtsClient.sendAttackGround(cell, Screen.hasShiftDown());
                return;
            }
        }
        // Attack-move: walk there and fight whatever is met. With a formation the
        // order is sent when the right button is released (see mouseReleased).
        if (RtsClient.attackMove()) {
            if (RtsClient.attackShape() != null) {
                // A shaped attack-move only starts the front-line drag; mouseReleased sends it.
                facingDrag = true;
                facingMarch = false;
                facingCell = cell;
                facingQueue = Screen.hasShiftDown();
            } else {
                // -1: no facing given.
                RtsClient.sendAttackMove(cell, Screen.hasShiftDown(), -1);
            }
            return;
        }
        // A move in formation is also sent on release.
        if (RtsClient.marchesInFormation()) {
            facingDrag = true;
            facingMarch = true;
            facingCell = cell;
            facingQueue = Screen.hasShiftDown();
            return;
        }
        // Plain move: attack-move is off and no march formation is set.
        RtsClient.sendMove(cell, Screen.hasShiftDown());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // mc may be null; the bindings that need it check before use.
        Minecraft mc = minecraft;
        // While typing a search, every key goes into the box.
        if (filterFocused) {
            // Focus is dropped when the picker is gone, and the key then goes through the normal
            // bindings below.
            if (RtsClient.mode() != RtsClient.Mode.BUILD || !showGrid) {
                filterFocused = false;
            } else {
                if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                    if (!gridFilter.isEmpty()) gridFilter = gridFilter.substring(0, gridFilter.length() - 1);
                    gridScroll = 0;
                } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_ESCAPE) {
                    filterFocused = false;
                }
                // Any other key is swallowed while typing; the text itself arrives through
                // charTyped.
                return true;
            }
        }

        // Ctrl/Alt/Super chords are left to the game, except Ctrl+digit (groups) and Esc.
        boolean chord = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) != 0;
        // Ctrl, Alt and Super chords other than a digit or Esc go to the default handler, so the
        // letter bindings below never fire with a modifier held.
        if (chord && !(keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9)
                && keyCode != GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(keyCode, scanCode, modifiers);

        // A selection menu is open: a digit picks that row, Esc closes it.
        if (orderMenu != 0 && !chord) {
            // An open menu takes plain digits, so group recall needs it closed; digit n picks row
            // n - 1.
            if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
                chooseFromMenu(keyCode - GLFW.GLFW_KEY_1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                orderMenu = 0;
                return true;
            }
        }
        // The selection menus: orders, formation, and fire and facing. A menu only
        // opens over a selection in select mode; the same key closes it again.
        if (!chord
                && (keyCode == GLFW.GLFW_KEY_F1 || keyCode == GLFW.GLFW_KEY_F3 || keyCode == GLFW.GLFW_KEY_F4)) {
            int menu = keyCode == GLFW.GLFW_KEY_F1 ? 1
                    : keyCode == GLFW.GLFW_KEY_F3 ? 2 : 3;
            // The same key closes its menu, another F key switches menus, and without a selection
            // in SELECT mode the key closes any menu.
            orderMenu = RtsClient.selectedCount() != 0
                    && RtsClient.mode() == RtsClient.Mode.SELECT
                    ? (orderMenu == menu ? 0 : menu) : 0;
            return true;
        }

        // Esc cancels the area being dragged, then leaves the tool, then closes the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (RtsClient.hasArea()) { RtsClient.cancelArea(); return true; }
            if (RtsClient.mode() != RtsClient.Mode.SELECT) {
                RtsClient.setMode(RtsClient.Mode.SELECT);
                return true;
            }
            onClose();
            return true;
        }
        // In Build mode R cycles the facing of placed blocks.
        if (keyCode == GLFW.GLFW_KEY_R && RtsClient.mode() == RtsClient.Mode.BUILD) {
            // Build-mode R and F are tested before the general R and F bindings further down,
            // which they hide in that mode.
            RtsClient.cycleFacing();
            return true;
        }
        // F cycles upper/lower half for stairs, slabs and trapdoors.
        if (keyCode == GLFW.GLFW_KEY_F && RtsClient.mode() == RtsClient.Mode.BUILD) {
            RtsClient.cycleHalf();
            return true;
        }
        // Elsewhere R, and Tab, close the screen.
        if (keyCode == GLFW.GLFW_KEY_R || keyCode == GLFW.GLFW_KEY_TAB) {
            onClose();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_C) {
            RtsClient.setMode(RtsClient.Mode.SELECT);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_V) {
            toggleTool(RtsClient.Mode.DIG);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_B) {
            toggleTool(RtsClient.Mode.BUILD);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_H) {
            toggleTool(RtsClient.Mode.FARM);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_M) {
            RtsClient.toggleGroundFire();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_SEMICOLON) {
            RtsClient.toggleAttackMove();
            return true;
        }
        // The attack formation.
        if (keyCode == GLFW.GLFW_KEY_APOSTROPHE) {
            RtsClient.cycleFormation();
            return true;
        }
        // The move formation.
        if (keyCode == GLFW.GLFW_KEY_SLASH) {
            RtsClient.cycleMoveFormation();
            return true;
        }
        // Fold the tool options panel away.
        if (keyCode == GLFW.GLFW_KEY_BACKSLASH) {
            RtsClient.toggleOptionsCollapsed();
            return true;
        }
        // J means something different per mode, and each J binding checks its own: STORAGE here,
        // HARVEST and FLUID further down.
        if (keyCode == GLFW.GLFW_KEY_J && RtsClient.mode() == RtsClient.Mode.STORAGE) {
            RtsClient.cycleStorageTool();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_GRAVE_ACCENT) {
            toggleTool(RtsClient.Mode.MARK);
            return true;
        }
        // In MARK mode N cycles the mark; in any other mode it toggles the storage tool.
        if (keyCode == GLFW.GLFW_KEY_N && RtsClient.mode() == RtsClient.Mode.MARK) {
            RtsClient.cycleMarkHow();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_N) {
            toggleTool(RtsClient.Mode.STORAGE);
            return true;
        }
        // Period selects the idle workers, except in PLACE mode where it rotates.
        if (keyCode == GLFW.GLFW_KEY_PERIOD && RtsClient.mode() != RtsClient.Mode.PLACE) {
            RtsClient.selectIdle(mc);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_O) {
            RtsClient.cycleAttackStyle();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_I) {
            RtsClient.openScreen(new CraftingScreen());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_K) {
            toggleTool(RtsClient.Mode.HARVEST);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_Y) {
            toggleTool(RtsClient.Mode.TREE);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_J && RtsClient.mode() == RtsClient.Mode.HARVEST) {
            RtsClient.toggleReplant();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_L) {
            toggleTool(RtsClient.Mode.FLUID);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_J && RtsClient.mode() == RtsClient.Mode.FLUID) {
            // Cycles 0, 1, 2, 0 through the three fluid kinds.
            RtsClient.setFluidKind((RtsClient.fluidKind() + 1) % 3);
            return true;
        }
        // T flips trees-only in any mode, though only the Dig options and status show it.
        if (keyCode == GLFW.GLFW_KEY_T) {
            RtsClient.toggleTrees();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_P) {
            toggleBlueprints();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_G) {
            RtsClient.toggleShape();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_Q) {
            toggleTool(RtsClient.Mode.SAFE);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_COMMA) {
            RtsClient.rotateBlueprint(-1);
            return true;
        }
        // Only PLACE reaches this branch for Period; the idle-select branch above takes it in
        // every other mode.
        if (keyCode == GLFW.GLFW_KEY_PERIOD) {
            RtsClient.rotateBlueprint(1);
            return true;
        }
        // Keyboard height for the area or blueprint.
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            RtsClient.adjustLift(1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            RtsClient.adjustLift(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_Z) {
            RtsClient.sendCancelTask(-1);    // cancel ALL jobs
            return true;
        }
        // Ctrl+1..9 assigns the current selection; plain 1..9 recalls it (double-tap within 400 ms).
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9 && mc != null) {
            int n = keyCode - GLFW.GLFW_KEY_1 + 1;
            // Ctrl+digit got past the chord filter above; hasControlDown reads the live modifier
            // state.
            if (hasControlDown()) {
                RtsClient.saveGroup(n);
            } else {
                long now = System.currentTimeMillis();
                // A second press of the same digit within 400 ms is a double tap, and recallGroup
                // is told so.
                boolean doubleTap = n == lastGroup && now - lastGroupTime < 400;
                RtsClient.recallGroup(mc, n, doubleTap);
                lastGroup = n;
                lastGroupTime = now;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_X || keyCode == GLFW.GLFW_KEY_DELETE) {
            RtsClient.sendStop();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_U) {
            RtsClient.sendDismount();
            return true;
        }
        // Home/] and End/[ move the area or blueprint forward and back.
        if ((keyCode == GLFW.GLFW_KEY_HOME || keyCode == GLFW.GLFW_KEY_RIGHT_BRACKET) && RtsClient.canAdjustDepth()) {
            // Home and End only move depth when canAdjustDepth allows; otherwise Home falls
            // through to the framing binding below.
            RtsClient.adjustDepth(1);
            return true;
        }
        if ((keyCode == GLFW.GLFW_KEY_END || keyCode == GLFW.GLFW_KEY_LEFT_BRACKET) && RtsClient.canAdjustDepth()) {
            RtsClient.adjustDepth(-1);
            return true;
        }
        // F (or Home) frames the camera on the selected workers.
        if ((keyCode == GLFW.GLFW_KEY_F || keyCode == GLFW.GLFW_KEY_HOME) && mc != null) {
            // F gets here only outside BUILD mode, where it cycles the half instead.
            RtsClient.focusSelection(mc);
            return true;
        }
        // Unbound keys go to the default screen handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
