// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

/** An NBT int (type id 3). */
public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    /**
     * Always a new tag; the host reuses cached tags for -128 to 1024.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    int value() {
        return value;
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
