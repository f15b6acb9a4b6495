// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    /**
     * Only three of the game's tiers; wood, stone and gold are absent.
     */
    IRON(6.0F, 250),
    DIAMOND(8.0F, 1561),
    NETHERITE(9.0F, 2031);

    private final float speed;
    private final int uses;

    Tiers(float speed, int uses) {
        this.speed = speed;
        this.uses = uses;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public int getUses() {
        return uses;
    }
}
