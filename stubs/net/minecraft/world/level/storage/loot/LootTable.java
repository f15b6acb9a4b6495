// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A loot table: one roll picks an item from weighted entries. */
public class LootTable {
    private static final LootTable EMPTY = new LootTable(List.of());
    /** The fish of vanilla fishing, by weight: cod 60, salmon 25, pufferfish 13, tropical fish 2. */
    private static final LootTable FISHING = new LootTable(List.of(
            new Entry("cod", 60), new Entry("salmon", 25), new Entry("pufferfish", 13), new Entry("tropical_fish", 2)));

    private final List<Entry> entries;

    private record Entry(String itemPath, int weight) {
    }

    private LootTable(List<Entry> entries) {
        this.entries = entries;
    }

    /** Host plumbing: the table of that key (fishing), or an empty table for any other key. */
    public static LootTable forKey(ResourceKey<LootTable> key) {
        return BuiltInLootTables.FISHING.equals(key) ? FISHING : EMPTY;
    }

    /** One roll: an item picked by weight with the level's random (items not registered give nothing). */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        // Only fish, and luck is ignored, unlike the host's fishing table, which also gives junk
        // and treasure and shifts the odds with luck.
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        int total = 0;
        for (Entry entry : entries) total += entry.weight();
        if (total <= 0) return out;
        RandomSource random = params.level.random;
        int roll = random.nextInt(total);
        for (Entry entry : entries) {
            roll -= entry.weight();
            if (roll < 0) {
                Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.withDefaultNamespace(entry.itemPath())).orElse(null);
                if (item != null) {
                    ItemStack stack = new ItemStack(item);
                    if (!stack.isEmpty()) out.add(stack);
                }
                break;
            }
        }
        return out;
    }
}
