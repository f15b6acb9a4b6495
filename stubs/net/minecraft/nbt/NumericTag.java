// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

/** Host-internal base of the six number tags: lets CompoundTag read any number kind as any other. */
abstract class NumericTag implements Tag {
    abstract Number number();

    /**
     * Fractions truncate toward zero; the host floors them.
     */
    long asLong() { return number().longValue(); }

    int asInt() { return number().intValue(); }

    short asShort() { return (short) (asInt() & 0xFFFF); }

    byte asByte() { return (byte) (asInt() & 0xFF); }

    double asDouble() { return number().doubleValue(); }

    float asFloat() { return number().floatValue(); }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && number().equals(((NumericTag) o).number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }
}
