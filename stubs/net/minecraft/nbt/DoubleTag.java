// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

/** An NBT double (type id 6). */
public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    double value() {
        return value;
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    long asLong() { return (long) Math.floor(value); }

    @Override
    int asInt() { return (int) Math.floor(value); }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
