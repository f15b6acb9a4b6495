// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.network.FriendlyByteBuf;

/** Codecs of plain values on a ByteBuf, and codecs of lists and maps built from other codecs. */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    /** VarInt (7-bit groups, low first). */
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, value) -> friendly(buf).writeVarInt(value), buf -> friendly(buf).readVarInt());
    /** VarLong (7-bit groups, low first, at most 10 bytes). */
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
    /** VarInt length, then the bytes; a length past the bytes left is refused. */
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(
            (buf, bytes) -> {
                friendly(buf).writeVarInt(bytes.length);
                buf.writeBytes(bytes);
            },
            buf -> {
                int n = friendly(buf).readVarInt();
                if (n < 0 || n > buf.readableBytes()) {
                    // The host throws Netty's DecoderException here, not IllegalStateException.
                    throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + buf.readableBytes());
                }
                byte[] bytes = new byte[n];
                buf.readBytes(bytes);
                return bytes;
            });
    /** VarInt byte length, then UTF-8; at most 32767 chars. */
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    /** VarInt byte length, then UTF-8; at most maxLength chars both ways. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> friendly(buf).writeUtf(s, maxLength), buf -> friendly(buf).readUtf(maxLength));
    }

    /** A VarInt count, then each element; more than maxSize elements are refused both ways. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of(
                (buf, list) -> {
                    if (list.size() > maxSize) {
                        // The host throws Netty's EncoderException for an oversized list.
                        throw new IllegalArgumentException("List too big: " + list.size() + " > " + maxSize);
                    }
                    friendly(buf).writeVarInt(list.size());
                    for (V v : list) element.encode(buf, v);
                },
                buf -> {
                    int n = friendly(buf).readVarInt();
                    // The host throws Netty's DecoderException for a bad count, so code catching
                    // that misses this IllegalStateException.
                    if (n < 0 || n > maxSize) throw new IllegalStateException("List size " + n + " out of range 0.." + maxSize);
                    List<V> list = new ArrayList<>(Math.min(n, 65536));
                    for (int i = 0; i < n; i++) list.add(element.decode(buf));
                    return list;
                });
    }

    /** A VarInt count, then key and value of each entry; more than maxSize entries are refused. */
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec,
            StreamCodec<? super B, V> valueCodec, int maxSize) {
        return StreamCodec.of(
                (buf, map) -> {
                    if (map.size() > maxSize) {
                        // The host throws Netty's EncoderException for an oversized map.
                        throw new IllegalArgumentException("Map too big: " + map.size() + " > " + maxSize);
                    }
                    friendly(buf).writeVarInt(map.size());
                    for (Map.Entry<K, V> e : map.entrySet()) {
                        keyCodec.encode(buf, e.getKey());
                        valueCodec.encode(buf, e.getValue());
                    }
                },
                buf -> {
                    int n = friendly(buf).readVarInt();
                    // The host throws Netty's DecoderException here instead.
                    if (n < 0 || n > maxSize) throw new IllegalStateException("Map size " + n + " out of range 0.." + maxSize);
                    M map = factory.apply(Math.min(n, 65536));
                    for (int i = 0; i < n; i++) {
                        K key = keyCodec.decode(buf);
                        V value = valueCodec.decode(buf);
                        map.put(key, value);
                    }
                    return map;
                });
    }

    private static FriendlyByteBuf friendly(ByteBuf buf) {
        return buf instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf(buf);
    }

    private static void writeVarLong(ByteBuf buf, Long boxed) {
        long value = boxed;
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    private static Long readVarLong(ByteBuf buf) {
        long value = 0;
        int read = 0;
        byte b;
        do {
            if (read == 10) throw new IllegalStateException("VarLong too big");
            b = buf.readByte();
            value |= (long) (b & 0x7F) << (7 * read);
            read++;
        } while ((b & 0x80) != 0);
        return value;
    }
}
