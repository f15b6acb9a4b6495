// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

/** An NBT float (type id 5). */
public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    float value() {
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
        return 5;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
