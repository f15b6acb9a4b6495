// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world;

/** A result plus the object (usually the held stack) after the interaction. */
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public InteractionResult getResult() {
        return result;
    }
}
