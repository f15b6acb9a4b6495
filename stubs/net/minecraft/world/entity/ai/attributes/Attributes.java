// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** The attributes the mod reads and sets. */
public class Attributes {
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attribute.name.generic.attack_damage", 2.0);
    public static final Holder<Attribute> FOLLOW_RANGE = register("attribute.name.generic.follow_range", 32.0);
    public static final Holder<Attribute> MAX_HEALTH = register("attribute.name.generic.max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("attribute.name.generic.movement_speed", 0.7);

    private Attributes() {
    }

    private static Holder<Attribute> register(String descriptionId, double defaultValue) {
        return Holder.direct(new Attribute(descriptionId, defaultValue));
    }
}
