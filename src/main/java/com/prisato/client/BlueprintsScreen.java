/*
 * Two-pane blueprint browser: a scrollable list on the left and, for the selected entry, its size,
 * a top-down colour map and a needed-versus-held materials list on the right. All data comes from
 * BlueprintClient: the list is requested each time init runs, and the selected entry's detail is
 * requested on every render, with repeats dropped in BlueprintClient. The selection is held as an
 * id and resolved again on each tick and render, so an entry that disappears after a refresh
 * disables the buttons instead of leaving a stale row. Buttons send create, edit and delete
 * actions or start placement through RtsClient. Delete needs two clicks.
 */
package com.prisato.client;

import com.prisato.network.BlueprintDetailPayload;
import com.prisato.network.BlueprintEntry;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** In-game blueprint browser: pick one to place, view, edit or delete, or start a new one. */
public class BlueprintsScreen extends Screen {
    private static final int ROWS = 11;
    private static final int ROW_H = 14;
    private static final int W = 190;
    /**
     * 11 rows × 14 px + 4 = 158 px list box; the buttons below are placed relative to this height.
     */
    private static final int BODY_H = ROWS * ROW_H + 4;

    private int scroll;
    /**
     * Kept as an id rather than a row index, so it still points at the same entry after the list
     * is reordered or refreshed.
     */
    private String selectedId;
    /**
     * Armed by the first delete click; cleared by picking another row or by completing the delete.
     */
    private boolean confirmDelete;

    private EditBox nameBox;
    private Button placeBtn, editBtn, deleteBtn, viewBtn;
    /** Item under the cursor in the detail pane's material column, tooltipped last in
     *  render() so it draws above every other widget. */
    private ItemStack hoverStack = ItemStack.EMPTY;

    public BlueprintsScreen() {
        super(Component.translatable("gui.prisato.blueprints_title"));
    }

    @Override
    protected void init() {
        BlueprintClient.requestList();
        // The list's left edge sits W px left of screen centre and the detail pane starts 4 px
        // right of it; render and mouseClicked recompute the same origin.
        int left = width / 2 - W;
        int top = height / 2 - 105;

        nameBox = new EditBox(font, left, top + BODY_H + 22, 110, 16, Component.translatable("gui.prisato.blueprint_name"));
        nameBox.setMaxLength(32);
        nameBox.setHint(Component.translatable("gui.prisato.blueprint_name"));
        addRenderableWidget(nameBox);
        addRenderableWidget(Button.builder(Component.translatable("gui.prisato.blueprint_new"), b -> {
            String n = nameBox.getValue().trim();
            // A blank or whitespace-only name sends nothing and keeps the screen open; action 0
            // creates a blueprint with this name.
            if (!n.isEmpty()) {
                BlueprintClient.send(0, n, "");
                onClose();
            }
        }).bounds(left + 114, top + BODY_H + 21, 76, 18).build());

        int rx = width / 2 + 4;
        placeBtn = addRenderableWidget(Button.builder(Component.translatable("gui.prisato.blueprint_place"), b -> {
            BlueprintEntry e = BlueprintClient.find(selectedId);
            // find returns null if a refresh removed the entry after the button was last enabled.
            if (e != null) { RtsClient.beginPlacing(e); onClose(); }
        }).bounds(rx, top + BODY_H - 2, 60, 18).build());
        editBtn = addRenderableWidget(Button.builder(Component.translatable("gui.prisato.blueprint_edit"), b -> {
            if (selectedId != null) { BlueprintClient.send(1, "", selectedId); onClose(); }
        }).bounds(rx + 64, top + BODY_H - 2, 60, 18).build());
        deleteBtn = addRenderableWidget(Button.builder(Component.translatable("gui.prisato.blueprint_delete"), b -> {
            if (selectedId == null) return;
            // The first click only arms the confirmation, and tick relabels the button; the second
            // click sends action 5.
            if (!confirmDelete) { confirmDelete = true; return; }
            BlueprintClient.send(5, "", selectedId);
            // The entry stays in the list until the server sends a new one; only the local
            // selection is cleared.
            selectedId = null;
            confirmDelete = false;
        }).bounds(rx + 128, top + BODY_H - 2, 58, 18).build());
        viewBtn = addRenderableWidget(Button.builder(Component.translatable("gui.prisato.blueprint_view"), b -> {
            BlueprintClient.requestView(selectedId);
        }).bounds(rx + 64, top + BODY_H + 21, 60, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.prisato.blueprint_refresh"), b -> BlueprintClient.requestList())
                .bounds(rx, top + BODY_H + 21, 60, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.prisato.blueprint_close"), b -> onClose())
                .bounds(rx + 128, top + BODY_H + 21, 58, 18).build());
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private BlueprintEntry selected() {
        return selectedId == null ? null : BlueprintClient.find(selectedId);
    }

    @Override
    public void tick() {
        BlueprintEntry e = selected();
        boolean has = e != null;
        placeBtn.active = has;
        viewBtn.active = has;
        // Edit and delete are offered only for entries whose canEdit flag is set; place and view
        // need only a selection.
        editBtn.active = has && e.canEdit();
        deleteBtn.active = has && e.canEdit();
        deleteBtn.setMessage(Component.translatable(confirmDelete
                ? "gui.prisato.blueprint_sure" : "gui.prisato.blueprint_delete"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the list, detail text and tooltip below are painted on top
        // of them.
        super.render(g, mouseX, mouseY, partialTick);
        hoverStack = ItemStack.EMPTY; // re-set below only if still over a slot this pass

        int left = width / 2 - W;
        int top = height / 2 - 105;

        g.drawCenteredString(font, title, width / 2, top - 14, 0xFFFFFF);
        String folder = BlueprintClient.folder();
        // Keeps the tail of a long path: 67 characters plus "..." gives 70.
        if (folder.length() > 70) folder = "..." + folder.substring(folder.length() - 67);
        g.drawString(font, folder, left, top - 2, 0x888888, false);

        // List
        g.fill(left, top + 10, left + W, top + 10 + BODY_H, 0xC0101010);
        g.renderOutline(left, top + 10, W, BODY_H, 0xFF707070);

        List<BlueprintEntry> entries = BlueprintClient.entries();
        // Clamps to [0, size − ROWS]; with 15 entries the range is 0–4, and with 11 or fewer it is
        // 0. This also undoes any overshoot left by mouseScrolled.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - ROWS)));
        if (entries.isEmpty()) {
            g.drawString(font, "No blueprints yet. Design one,", left + 6, top + 20, 0xAAAAAA, false);
            g.drawString(font, "or drop .nbt files in the folder.", left + 6, top + 32, 0xAAAAAA, false);
        }

        for (int i = 0; i < ROWS && scroll + i < entries.size(); i++) {
            BlueprintEntry e = entries.get(scroll + i);
            // Rows start 2 px inside the box drawn at top + 10, matching the hit band in
            // mouseClicked.
            int ry = top + 12 + i * ROW_H;
            boolean sel = e.id().equals(selectedId);
            boolean hover = mouseX >= left && mouseX < left + W && mouseY >= ry && mouseY < ry + ROW_H;
            // When the row is selected, the green tint wins over the hover highlight.
            if (sel || hover) g.fill(left + 1, ry, left + W - 1, ry + ROW_H, sel ? 0x6055FF55 : 0x40FFFFFF);
            String size = e.sx() + "x" + e.sy() + "x" + e.sz();
            // Name width is W less 4 px of left padding, the size text, an 8 px gap and 4 px of
            // right padding.
            String label = fit(e.name(), W - 4 - font.width(size) - 8 - 4);
            g.drawString(font, label, left + 4, ry + 3, 0xFFFFFF, false);
            g.drawString(font, size, left + W - 4 - font.width(size), ry + 3, 0xAAAAAA, false);
        }

        // Detail
        int rx = width / 2 + 4;
        BlueprintEntry sel = selected();
        if (sel == null) {
            g.drawString(font, "Pick a blueprint on the left.", rx, top + 20, 0xAAAAAA, false);
            return;
        }
        // Runs every frame; BlueprintClient sends only when this id is neither pending nor already
        // loaded.
        BlueprintClient.requestDetail(sel.id());
        g.drawString(font, fit(sel.name(), width - rx - 8), rx, top + 12, 0xFFFFFF, true);
        g.drawString(font, sel.sx() + " x " + sel.sy() + " x " + sel.sz()
                        + "   " + sel.blocks() + " blocks", rx, top + 24, 0xAAAAAA, false);

        BlueprintDetailPayload d = BlueprintClient.detail();
        // The stored detail may still belong to the previous selection until the reply arrives;
        // until then "Loading..." is shown.
        if (d != null && d.id().equals(sel.id())) {
            // Top-down colour map on the left, materials list beside it.
            int cell = Math.max(1, Math.min(96 / Math.max(1, d.previewW()), 96 / Math.max(1, d.previewH())));
            int px = rx, py = top + 38;
            g.fill(px - 1, py - 1, px + d.previewW() * cell + 1, py + d.previewH() * cell + 1, 0xFF404040);
            for (int z = 0; z < d.previewH(); z++) {
                for (int x = 0; x < d.previewW(); x++) {
                    // Colours are row-major by z; 0 leaves the cell as the grey backdrop.
                    int c = d.colors()[z * d.previewW() + x];
                    if (c != 0) g.fill(px + x * cell, py + z * cell,
                            px + (x + 1) * cell, py + (z + 1) * cell, c);
                }
            }
            if (d.carve() > 0) {
                g.drawString(font, "digs out " + d.carve() + " blocks", rx, py + d.previewH() * cell + 4, 0xFFAA00, false);
            }

            // 104 px leaves room for the map at its 96 px fitted size plus a gap.
            int mx = rx + 104; // materials column right of the map
            g.drawString(font, RtsClient.freeMaterials() ? "Materials (free)" : "Materials (need / have)",
                    mx, top + 38, 0xFFFFFF, false);
            int row = 0;
            for (Map.Entry<Item, Integer> e : d.materials().entrySet()) {
                // Only 8 rows fit; with 12 materials the ninth line reads "+4 more".
                if (row >= 8) {
                    g.drawString(font, "+" + (d.materials().size() - 8) + " more",
                            mx, top + 52 + row * 11, 0xAAAAAA, false);
                    break;
                }
                int my = top + 50 + row * 11;
                ItemStack stack = new ItemStack(e.getKey());
                g.pose().pushPose();
                g.pose().translate(mx, my - 2, 0);
                // A 16 px item at 0.6 scale is about 10 px tall, which fits the 11 px row pitch.
                g.pose().scale(0.6f, 0.6f, 1f);
                g.renderItem(stack, 0, 0);
                g.pose().popPose();
                int have = RtsClient.inventoryCount(e.getKey());
                // In free-materials mode every row is green, whatever the player holds.
                boolean ok = RtsClient.freeMaterials() || have >= e.getValue();
                g.drawString(font, e.getValue() + " / " + have, mx + 12, my,
                        ok ? 0x55FF55 : 0xFF5555, false);
                // The 60 px hover box covers both the icon and the count text.
                if (mouseX >= mx && mouseX < mx + 60 && mouseY >= my - 2 && mouseY < my + 9) hoverStack = stack;
                row++;
            }
            if (!hoverStack.isEmpty()) g.renderTooltip(font, hoverStack, mouseX, mouseY);
        } else {
            g.drawString(font, "Loading...", rx, top + 40, 0x888888, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int left = width / 2 - W;
        int top = height / 2 - 105;
        // Only left clicks inside the row band are handled, and they are consumed even below the
        // last entry, so they never reach widgets under the list.
        if (button == 0 && mouseX >= left && mouseX < left + W && mouseY >= top + 12 && mouseY < top + 12 + ROWS * ROW_H) {
            // With scroll 2 and a click 30 px below the first row's top, 30 / 14 = 2, so index 4
            // is selected.
            int index = scroll + (int) ((mouseY - (top + 12)) / ROW_H);
            List<BlueprintEntry> entries = BlueprintClient.entries();
            if (index >= 0 && index < entries.size()) {
                selectedId = entries.get(index).id();
                confirmDelete = false;
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One row per wheel notch, with scrolling up moving toward the start; no bound is applied
        // here because render clamps the value.
        scroll -= (int) Math.signum(scrollY);
        return true;
    }

    private String fit(String s, int maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        // Cuts the text to the width left after the ellipsis; the max(0, …) keeps a very narrow
        // width from going negative.
        return font.plainSubstrByWidth(s, Math.max(0, maxWidth - font.width("...")) ) + "...";
    }
}
