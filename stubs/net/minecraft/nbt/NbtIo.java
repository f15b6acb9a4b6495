// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes gzip-compressed binary NBT: big-endian; the root is a named compound
 * (type byte 10, its name as modified UTF-8 with a 2-byte length, then its payload). A compound's
 * payload is its entries (type byte, name, payload) closed by a 0 byte; a list's payload is the
 * element type byte, an int count, then the payloads; arrays are an int count then the values.
 */
public class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    /** Reads a compressed NBT file from a stream (e.g. a template on the classpath); closes it. */
    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return readRoot(in, accounter);
        }
    }

    /**
     * Creates any missing parent folders before opening the file, unlike the host's NbtIo, which
     * opens the path directly and fails when the folder does not exist.
     */
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    /** Writes the compound as a compressed NBT file to the stream; closes it. */
    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            writePayload(out, tag);
        }
    }

    private static CompoundTag readRoot(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag, got type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter);
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int n = length(in, acc, 1);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = length(in, acc, 4);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = length(in, acc, 8);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                try {
                    byte elementType = in.readByte();
                    int n = in.readInt();
                    if (n < 0) throw new IOException("Negative NBT list length " + n);
                    if (elementType == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                    checkType(elementType);
                    acc.accountBytes(37 + 4L * n);
                    List<Tag> items = new ArrayList<>(Math.min(n, 1024));
                    for (int i = 0; i < n; i++) items.add(readPayload(in, elementType, acc));
                    return new ListTag(items, elementType);
                } finally {
                    acc.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                try {
                    acc.accountBytes(48);
                    CompoundTag compound = new CompoundTag();
                    byte entryType;
                    while ((entryType = in.readByte()) != Tag.TAG_END) {
                        checkType(entryType);
                        String name = in.readUTF();
                        acc.accountBytes(28 + 2L * name.length());
                        compound.put(name, readPayload(in, entryType, acc));
                    }
                    return compound;
                } finally {
                    acc.popDepth();
                }
            }
            default:
                throw new IOException("Invalid NBT tag type " + type);
        }
    }

    private static int length(DataInput in, NbtAccounter acc, int elementSize) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT array length " + n);
        acc.accountBytes(24 + (long) elementSize * n);
        return n;
    }

    private static void checkType(byte type) throws IOException {
        if (type < Tag.TAG_END || type > Tag.TAG_LONG_ARRAY) throw new IOException("Invalid NBT tag type " + type);
    }

    private static void writePayload(DataOutput out, Tag tag) throws IOException {
        if (tag instanceof ByteTag t) out.writeByte(t.value());
        else if (tag instanceof ShortTag t) out.writeShort(t.value());
        else if (tag instanceof IntTag t) out.writeInt(t.value());
        else if (tag instanceof LongTag t) out.writeLong(t.value());
        else if (tag instanceof FloatTag t) out.writeFloat(t.value());
        else if (tag instanceof DoubleTag t) out.writeDouble(t.value());
        else if (tag instanceof StringTag t) out.writeUTF(t.value());
        else if (tag instanceof ByteArrayTag t) {
            out.writeInt(t.data().length);
            out.write(t.data());
        } else if (tag instanceof IntArrayTag t) {
            out.writeInt(t.data().length);
            for (int v : t.data()) out.writeInt(v);
        } else if (tag instanceof LongArrayTag t) {
            out.writeInt(t.data().length);
            for (long v : t.data()) out.writeLong(v);
        } else if (tag instanceof ListTag t) {
            out.writeByte(t.isEmpty() ? Tag.TAG_END : t.elementType());
            out.writeInt(t.size());
            for (Tag element : t) writePayload(out, element);
        } else if (tag instanceof CompoundTag t) {
            for (Map.Entry<String, Tag> e : t.entries().entrySet()) {
                out.writeByte(e.getValue().getId());
                out.writeUTF(e.getKey());
                writePayload(out, e.getValue());
            }
            out.writeByte(Tag.TAG_END);
        } else {
            throw new IOException("Cannot write NBT tag " + tag.getClass().getName());
        }
    }
}
