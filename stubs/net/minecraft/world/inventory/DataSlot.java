// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.inventory;

/** One integer a menu shows. */
public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);

    /** A slot holding its own value. */
    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() {
                return value;
            }

            @Override
            public void set(int value) {
                this.value = value;
            }
        };
    }
}
