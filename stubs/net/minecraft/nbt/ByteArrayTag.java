// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

/** An NBT array of bytes (type id 7). The tag keeps the array it was given. */
public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = Objects.requireNonNull(data);
    }

    byte[] data() {
        return data;
    }

    @Override
    public byte getId() {
        return 7;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) b.append(',');
            // The game writes an uppercase B here: [B;1B,2B].
            b.append(data[i]).append("b");
        }
        return b.append(']').toString();
    }
}
