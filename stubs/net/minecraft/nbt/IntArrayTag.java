// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

/** An NBT array of ints (type id 11). The tag keeps the array it was given. */
public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = Objects.requireNonNull(data);
    }

    int[] data() {
        return data;
    }

    @Override
    public byte getId() {
        return 11;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) b.append(',');
            b.append(data[i]).append("");
        }
        return b.append(']').toString();
    }
}
