/*
 * Lists every crafting recipe CraftingHelper.isCraftable accepts, twelve rows at a time, with how
 * many crafts the storage counts synced to the client (RtsClient.craftCount) could pay for. Those
 * counts are cached per recipe and thrown away whenever RtsClient.inventoryVersion changes, so the
 * repeated planning runs once per sync rather than every frame. A click hands the recipe id and 1,
 * or the counted amount with Shift, to RtsClient.sendCraft; the screen itself changes no stock and
 * the status line only reports what was asked.
 */
package com.prisato.client;

import com.prisato.craft.CraftingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

/** Crafting from the colony's shared storage: every ordinary crafting recipe, with how many the
 *  storage can pay for. A click crafts one, Shift+click as many as the storage allows (at most
 *  64). Closing it returns to the RTS. */
public class CraftingScreen extends Screen {
    /**
     * The panel is W wide and ROWS * ROW_H = 168 pixels tall, centred; mouseClicked and render
     * derive the same left and top from these, so a click lands on the row drawn.
     */
    private static final int ROWS = 12;
    private static final int ROW_H = 14;
    private static final int W = 240;

    private final List<RecipeHolder<CraftingRecipe>> recipes = new ArrayList<>();
    /**
     * Index of the first row shown, kept between 0 and recipes.size() - ROWS.
     */
    private int scroll;
    private String status = "";
    /** What {@link #makeable(RecipeHolder)} found for each recipe, for the stock of {@link #countedVersion}. */
    private final Map<RecipeHolder<CraftingRecipe>, Integer> counts = new HashMap<>();
    private int countedVersion;

    public CraftingScreen() {
        super(Component.literal("Crafting"));
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so the list is rebuilt instead of appended
        // to.
        recipes.clear();
        var level = minecraft.level;
        for (RecipeHolder<CraftingRecipe> h : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            if (CraftingHelper.isCraftable(h, level.registryAccess())) recipes.add(h);
        }
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(width / 2 - 30, height / 2 + ROWS * ROW_H / 2 + 14, 60, 18).build());
    }

    /** How many crafts the synced storage can pay for, counting what each craft uses up. */
    private static int makeable(CraftingRecipe recipe) {
        // What earlier simulated crafts took; each plan sees the stock minus this, so with 5
        // planks and 2 per craft the plans pass at 5 and 3, fail at 1, and n ends at 2.
        Map<Item, Integer> used = new HashMap<>();
        int n = 0;
        // Capped at 64, which render shows as "64+".
        while (n < 64) {
            Map<Item, Integer> plan = CraftingHelper.plan(recipe,
                    it -> RtsClient.craftCount(it) - used.getOrDefault(it, 0));
            // plan returns null once the remaining stock falls short.
            if (plan == null) break;
            plan.forEach((it, c) -> used.merge(it, c, Integer::sum));
            n++;
        }
        return n;
    }

    /** {@link #makeable(CraftingRecipe)}, worked out again only after a sync changed the stock. */
    private int makeable(RecipeHolder<CraftingRecipe> h) {
        // A new inventory version means a sync changed the stock, so every cached count is stale.
        if (countedVersion != RtsClient.inventoryVersion()) {
            counts.clear();
            countedVersion = RtsClient.inventoryVersion();
        }
        return counts.computeIfAbsent(h, k -> makeable(k.value()));
    }

    private ItemStack result(CraftingRecipe recipe) {
        return recipe.getResultItem(minecraft.level.registryAccess());
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int left = width / 2 - W / 2;
        int top = height / 2 - ROWS * ROW_H / 2;
        // Only a left click inside the panel is taken here; others go on to the widgets such as
        // Close.
        if (button == 0 && mouseX >= left && mouseX < left + W && mouseY >= top && mouseY < top + ROWS * ROW_H) {
            // With top 100 and mouseY 130 the row is 30 / 14 = 2, shifted by scroll.
            int index = scroll + (int) ((mouseY - top) / ROW_H);
            if (index >= 0 && index < recipes.size()) {
                RecipeHolder<CraftingRecipe> h = recipes.get(index);
                int can = makeable(h);
                String name = result(h.value()).getHoverName().getString();
                if (can == 0) {
                    status = "Not enough materials for " + name + ".";
                } else {
                    // Shift crafts the whole counted amount, which makeable caps at 64.
                    int times = hasShiftDown() ? can : 1;
                    RtsClient.sendCraft(h.id(), times);
                    status = "Crafting " + times + " x " + name + ".";
                }
            }
            // The click is consumed even on an empty row past the end of the list.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up moves toward the start; the last start is recipes.size() - ROWS, or 0 when
        // fewer than twelve recipes exist.
        scroll = Math.max(0, Math.min(Math.max(0, recipes.size() - ROWS), scroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int left = width / 2 - W / 2;
        int top = height / 2 - ROWS * ROW_H / 2;
        g.drawCenteredString(font, "Crafting from storage - click: 1, Shift+click: all", width / 2, top - 12, 0xFFFFFF);
        g.fill(left - 2, top - 2, left + W + 2, top + ROWS * ROW_H + 2, 0xC0101010);
        for (int i = 0; i < ROWS && scroll + i < recipes.size(); i++) {
            RecipeHolder<CraftingRecipe> h = recipes.get(scroll + i);
            ItemStack out = result(h.value());
            int can = makeable(h);
            int y = top + i * ROW_H;
            // The 16-pixel icon starts 2 pixels above the 14-pixel row so it sits around the text.
            g.renderItem(out, left, y - 2);
            g.drawString(font, out.getCount() + " x " + out.getHoverName().getString(), left + 20, y + 2,
                    can > 0 ? 0xFFFFFF : 0x888888, false);
            // A count of 64 means the cap stopped the search, so more may be possible.
            String right = can > 0 ? "can make " + (can >= 64 ? "64+" : can) : "missing materials";
            g.drawString(font, right, left + W - font.width(right), y + 2, can > 0 ? 0x55FF55 : 0xFF5555, false);
        }
        if (!status.isEmpty()) g.drawCenteredString(font, status, width / 2, top + ROWS * ROW_H + 4, 0xFFFF55);
    }
}
