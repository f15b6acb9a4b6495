// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.nbt;

import java.util.AbstractList;

/** An NBT value that is a list of other values. */
public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
}
