// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

/** An NBT long (type id 4). */
public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    /**
     * Always a new tag; the host reuses cached tags for -128 to 1024.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    long value() {
        return value;
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
