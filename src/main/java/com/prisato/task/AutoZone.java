/*
 * Holds one colony work zone: an axis-aligned box built from two corners, the user settings for
 * it, and working state that tasks read and update through the accessors. The constructor sorts
 * the corners into min and max, widens mine zones to a minimum footprint and flattens farm, guard
 * and fish zones to the lower corner's height. Only id, kind, bounds, enabled, style, name, dir,
 * skeleton and crop pass through save and load. Status, last job, ignored cells, touch counts,
 * walkway and the task ids and timers live only in memory.
 */
package com.prisato.task;

import com.prisato.craft.PlaceableItems;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Рабочая зона колонии: прямоугольник заданного типа с настройками и
 * состоянием, сохраняемая в NBT.
 */
public final class AutoZone {
    /**
     * save stores a kind by its ordinal, so reordering or inserting constants changes what
     * existing saves load as.
     */
    public enum Kind { FARM, FOREST, MINE, GUARD, FISH }

    private final int id;
    private final Kind kind;
    private final BlockPos min;
    private final BlockPos max;
    private boolean enabled = true;

    /** Последнее состояние зоны. */
    private int status;
    private AreaTask lastJob;
    /** Клетки, которые задачам следует пропускать; сбрасываются через 6000 тиков. */
    private final Set<BlockPos> ignore = new HashSet<>();
    private long ignoreSince;

    /** Сколько раз трогали каждую клетку. В памяти, очищается вместе с ignore. */
    private final Map<BlockPos, Integer> workTouches = new HashMap<>();

    /**
     * Returns the live map, so callers count touches in it directly; ignore clears it together
     * with the ignored cells.
     */
    public Map<BlockPos, Integer> workTouches() { return workTouches; }

    /** Направление работы зоны; -1 по умолчанию. */
    private int dir = -1;
    private Set<BlockPos> walkway = Set.of();
    /** Остов шахты. Ограничен 10 000 клетками: при переполнении выпадает самая старая. */
    private final Set<BlockPos> skeleton = new LinkedHashSet<>();
    /** id побочной задачи; не сохраняется. */
    private int sideTaskId = -1;
    /** Тик следующей установки факела. */
    private long nextTorch;

    private String name = "";
    private int style;           // Охрана: 0..1000. Остальные зоны: 0 или 1.
    private Item crop;           // культура фермы; при загрузке принимаются только семена
    private int taskId = -1;
    private long nextRun;

    public AutoZone(int id, Kind kind, BlockPos a, BlockPos b) {
        this.id = id;
        this.kind = kind;
        int y0 = Math.min(a.getY(), b.getY());
        int x0 = Math.min(a.getX(), b.getX());
        int x1 = Math.max(a.getX(), b.getX());
        int z0 = Math.min(a.getZ(), b.getZ());
        int z1 = Math.max(a.getZ(), b.getZ());
        // Шахта: зону раздвигаем минимум до 14×14.
        if (kind == Kind.MINE) {
            final int MIN = MineLayout.MIN_SIZE;
            // Grows from the low side by half the shortfall and sets the far edge from there. For
            // example, x0=0 and x1=9 with a minimum of 14 give x0=-2 and x1=11. For an odd
            // shortfall, integer division puts the extra column on the high side.
            if (x1 - x0 + 1 < MIN) { x0 -= (MIN - (x1 - x0 + 1)) / 2; x1 = x0 + MIN - 1; }
            if (z1 - z0 + 1 < MIN) { z0 -= (MIN - (z1 - z0 + 1)) / 2; z1 = z0 + MIN - 1; }
        }
        this.min = new BlockPos(x0, y0, z0);
        // Ферма, охрана и рыбалка — на одной высоте; остальные берут весь диапазон по Y.
        this.max = new BlockPos(x1, (kind == Kind.FARM || kind == Kind.GUARD || kind == Kind.FISH) ? y0 : Math.max(a.getY(), b.getY()), z1);
    }

    public String name() { return name; }
    public void setName(String n) {
        // Null becomes empty. Control characters and the § formatting sign are removed before
        // trimming, and the result is cut to at most 24 characters.
        String t = n == null ? "" : n.replaceAll("[\\p{Cntrl}§]", "").trim();
        this.name = t.length() > 24 ? t.substring(0, 24) : t;
    }

    public int id() { return id; }
    public Kind kind() { return kind; }
    public BlockPos min() { return min; }
    public BlockPos max() { return max; }
    public Item crop() { return crop; }
    public void setCrop(Item c) { this.crop = c; }

    public int status() { return status; }
    public void setStatus(int s) { this.status = s; }
    public AreaTask lastJob() { return lastJob; }
    public void setLastJob(AreaTask j) { this.lastJob = j; }
    public Set<BlockPos> ignore(long gameTime) {
        // Expiry is checked lazily on each read. The window runs from ignoreSince, which
        // ignoreMore sets only when the set was empty, so adding cells later does not extend it.
        // After more than 6000 ticks both the cells and the touch counts are dropped at once.
        if (!ignore.isEmpty() && gameTime - ignoreSince > 6000L) { ignore.clear(); workTouches.clear(); }
        return ignore;
    }
    public void ignoreMore(Collection<BlockPos> more, long gameTime) {
        if (ignore.isEmpty()) ignoreSince = gameTime;
        ignore.addAll(more);
    }
    public int dir() { return dir; }
    public void setDir(int d) { this.dir = d; }
    public Set<BlockPos> walkway() { return walkway; }
    /**
     * Replaces the reference without copying, and the default is an immutable empty set.
     */
    public void setWalkway(Set<BlockPos> w) { this.walkway = w; }
    public Set<BlockPos> skeleton() { return skeleton; }
    /** Дополняет остов; потолок 10_000 — см. поле. */
    public void addSkeleton(Collection<BlockPos> add) {
        for (BlockPos p : add) {
            // Stores immutable copies so that a mutable position cannot change inside the set.
            // Only a newly added cell can trigger eviction, and the first iterated element of the
            // LinkedHashSet is the earliest inserted. Re-adding an existing cell does not move it
            // to the newest end.
            if (skeleton.add(p.immutable()) && skeleton.size() > 10_000) {
                Iterator<BlockPos> it = skeleton.iterator();
                it.next();
                it.remove();               // самая старая клетка
            }
        }
    }
    public int sideTaskId() { return sideTaskId; }
    public void setSideTaskId(int i) { this.sideTaskId = i; }
    public long nextTorch() { return nextTorch; }
    public void setNextTorch(long t) { this.nextTorch = t; }

    public int style() { return style; }
    public void setStyle(int s) {
        // Охрана: число в пределах 0..1000. Остальные зоны: только 0 или 1.
        this.style = kind == Kind.GUARD
                ? Math.max(0, Math.min(1000, s))
                : (s == 1 ? 1 : 0);
    }

    public boolean enabled() { return enabled; }
    public void setEnabled(boolean e) { this.enabled = e; }
    public int taskId() { return taskId; }
    public void setTaskId(int id) { this.taskId = id; }
    public long nextRun() { return nextRun; }
    public void setNextRun(long t) { this.nextRun = t; }

    /**
     * Name, Skel and Crop are written only when set, and load supplies their defaults when they
     * are absent.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Id", id);
        t.putInt("Kind", kind.ordinal());
        t.putLong("Min", min.asLong());
        t.putLong("Max", max.asLong());
        t.putBoolean("On", enabled);
        t.putInt("Style", style);
        if (!name.isEmpty()) t.putString("Name", name);
        t.putInt("Dir", dir);
        if (!skeleton.isEmpty()) {
            long[] sk = new long[skeleton.size()];
            int k = 0;
            for (BlockPos sp : skeleton) sk[k++] = sp.asLong();
            t.putLongArray("Skel", sk);
        }
        if (crop != null) t.putString("Crop", BuiltInRegistries.ITEM.getKey(crop).toString());
        return t;
    }

    public static AutoZone load(CompoundTag t) {
        Kind[] ks = Kind.values();
        // A kind index outside the enum is clamped to the first or last kind, and a missing Kind
        // reads as 0.
        Kind k = ks[Math.max(0, Math.min(ks.length - 1, t.getInt("Kind")))];
        // Stored bounds are already sorted and mine bounds are already widened, so running them
        // through the constructor again leaves them unchanged.
        AutoZone z = new AutoZone(t.getInt("Id"), k,
                BlockPos.of(t.getLong("Min")), BlockPos.of(t.getLong("Max")));
        // A save without the On key loads as enabled.
        z.enabled = !t.contains("On") || t.getBoolean("On");
        // Те же ограничения стиля, что и в setStyle.
        z.style = k == Kind.GUARD ? Math.max(0, Math.min(1000, t.getInt("Style")))
                : (t.getInt("Style") == 1 ? 1 : 0);
        // Goes through setName so loaded names get the same stripping and 24-character limit.
        z.setName(t.getString("Name"));
        z.dir = t.contains("Dir") ? t.getInt("Dir") : -1;
        if (t.contains("Skel")) {
            // Adds cells in their saved order, which keeps oldest-first eviction working for later
            // addSkeleton calls.
            for (long p : t.getLongArray("Skel")) z.skeleton.add(BlockPos.of(p));
        }
        ResourceLocation rl = ResourceLocation.tryParse(t.getString("Crop"));
        if (rl != null && t.contains("Crop")) {
            Item c = BuiltInRegistries.ITEM.get(rl);
            // Any crop that PlaceableItems does not report as a seed is dropped to null.
            z.crop = PlaceableItems.isSeed(c) ? c : null;
        }
        return z;
    }
}
