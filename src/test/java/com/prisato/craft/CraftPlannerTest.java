package com.prisato.craft;

import static org.junit.jupiter.api.Assertions.*;

import com.prisato.craft.CraftPlanner.Kind;
import com.prisato.craft.CraftPlanner.Rule;
import com.prisato.craft.CraftPlanner.Step;

import java.util.*;

import org.junit.jupiter.api.Test;

class CraftPlannerTest {

    /**
     * Rule order matters: the planner tries a later rule for an item only when the earlier one
     * fails.
     */
    private static final CraftPlanner.Source<String> BOOK = new CraftPlanner.Source<>() {
        @Override
        public List<Rule<String>> rulesFor(String item) {
            return switch (item) {
                case "planks" -> List.of(craft("planks", 4, "log", 1), craft("planks", 1, "bamboo", 2));
                case "stick" -> List.of(craft("stick", 4, "planks", 2));
                // The cake uses three milk buckets, each leaving a bucket.
                case "cake" -> List.of(new Rule<>(Kind.CRAFT, groups("milk_bucket", 3, "wheat", 3), "cake", 1, 0));
                case "charcoal" -> List.of(new Rule<>(Kind.SMELT, groups("log", 1), "charcoal", 1, 200));
                case "glass" -> List.of(new Rule<>(Kind.SMELT, groups("sand", 1), "glass", 1, 200));
                case "lamp" -> List.of(new Rule<>(Kind.CRAFT, groups("glass", 1, "charcoal", 1), "lamp", 1, 0));
                default -> List.of();
            };
        }

        @Override
        public String containerOf(String item) {
            // Only the milk bucket leaves a container.
            return item.equals("milk_bucket") ? "bucket" : null;
        }

        @Override
        public Map<String, Integer> fuels() {
            // The keys are in fuel priority order, valued in burn ticks; each smelt rule takes 200
            // ticks per item.
            return ordered("coal", 1600, "planks", 300);
        }

        @Override
        public String defaultFuel() {
            // This fuel is reported short when no fuel is in stock.
            return "coal";
        }
    };

    private static Rule<String> craft(String result, int count, String from, int per) {
        return new Rule<>(Kind.CRAFT, groups(from, per), result, count, 0);
    }

    /**
     * Each ingredient group holds a single item; insertion order is kept.
     */
    private static Map<List<String>, Integer> groups(Object... kv) {
        Map<List<String>, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(List.of((String) kv[i]), (Integer) kv[i + 1]);
        return m;
    }

    /**
     * Keeps insertion order, which Map.of does not, so fuel priority and need order hold.
     */
    private static Map<String, Integer> ordered(Object... kv) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (Integer) kv[i + 1]);
        return m;
    }

    private static Step<String> step(Map<String, Integer> consume, String result, int count) { // no leftovers
        return new Step<>(consume, result, count, Map.of());
    }

    @Test
    void plansIngredientChainsUsingStockFirst() {
        // 5 sticks need two crafts (8 sticks) from 4 planks, which one log makes.
        assertEquals(List.of(step(Map.of("log", 1), "planks", 4), step(Map.of("planks", 4), "stick", 8)),
                CraftPlanner.plan(BOOK, Map.of("log", 1), "stick", 5));
        // Planks in stock are used before any log; sticks already held do not count as made.
        assertEquals(List.of(step(Map.of("planks", 2), "stick", 4)),
                CraftPlanner.plan(BOOK, Map.of("planks", 2, "stick", 3, "log", 9), "stick", 4));
        // One plank in stock plus made ones: the allocation joins both.
        assertEquals(List.of(step(Map.of("log", 1), "planks", 4), step(Map.of("planks", 2), "stick", 4)),
                CraftPlanner.plan(BOOK, Map.of("planks", 1, "log", 1), "stick", 4));
        // The first rule fails without logs, so the next one is used.
        assertEquals(List.of(step(Map.of("bamboo", 4), "planks", 2)),
                CraftPlanner.plan(BOOK, Map.of("bamboo", 4), "planks", 2));
    }

    @Test
    void tracksLeftoversAndChargesFuelWithCredit() {
        List<Step<String>> cake = CraftPlanner.plan(BOOK, Map.of("milk_bucket", 3, "wheat", 3), "cake", 1);
        assertEquals(List.of(new Step<>(Map.of("milk_bucket", 3, "wheat", 3), "cake", 1, Map.of("bucket", 3))), cake);

        // The first fuel in stock pays, rounded up: 400 ticks of coal take one.
        assertEquals(List.of(step(Map.of("log", 2, "coal", 1), "charcoal", 2)),
                CraftPlanner.plan(BOOK, Map.of("log", 2, "coal", 1), "charcoal", 2));
        // Without coal the next fuel is used.
        assertEquals(List.of(step(Map.of("log", 1, "planks", 1), "charcoal", 1)),
                CraftPlanner.plan(BOOK, Map.of("log", 1, "planks", 1), "charcoal", 1));
        // The coal burnt for the glass still has 1400 ticks, which pay for the charcoal.
        assertEquals(List.of(step(Map.of("sand", 1, "coal", 1), "glass", 1), step(Map.of("log", 1), "charcoal", 1),
                        step(Map.of("glass", 1, "charcoal", 1), "lamp", 1)),
                CraftPlanner.plan(BOOK, Map.of("sand", 1, "log", 1, "coal", 1), "lamp", 1));
        // Fuel is never crafted: logs could make planks, but no fuel is in stock.
        assertNull(CraftPlanner.plan(BOOK, Map.of("log", 5), "charcoal", 1));
    }

    @Test
    void aShortageGivesNoPlanAndIsReported() {
        assertNull(CraftPlanner.plan(BOOK, Map.of(), "stick", 4));
        // 8 sticks need 4 planks, which is 1 log.
        assertEquals(Map.of("log", 1), CraftPlanner.shortages(BOOK, Map.of(), Map.of("stick", 8)));
        // 2 planks cover one craft; the other 2 planks still need 1 log.
        assertEquals(Map.of("log", 1), CraftPlanner.shortages(BOOK, Map.of("planks", 2), Map.of("stick", 8)),
                "stock counts against the shortage");
        // A smelt is charged as short ingredients only when that costs less than the amount asked
        // for; otherwise the product itself is short. Without fuel in stock the default fuel is short.
        assertEquals(Map.of("log", 1, "coal", 1), CraftPlanner.shortages(BOOK, Map.of("log", 3), Map.of("charcoal", 4)));
        // From nothing, 4 logs and a coal cost 5, more than 4, so the charcoal itself is short.
        assertEquals(Map.of("charcoal", 4), CraftPlanner.shortages(BOOK, Map.of(), Map.of("charcoal", 4)));

        // Stock covering one need is not reused by the next.
        assertTrue(CraftPlanner.canCover(BOOK, Map.of("planks", 2), Map.of("stick", 4)));
        // The second need finds no planks left and no logs to make them.
        assertFalse(CraftPlanner.canCover(BOOK, Map.of("planks", 2), ordered("stick", 4, "planks", 2)));
    }
}
