// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of a level. */
public class DamageSources {
    public DamageSources() {
    }

    /** An explosion set off by direct, caused by cause ("explosion.player" when someone caused it). */
    public DamageSource explosion(Entity direct, Entity cause) {
        return new DamageSource(cause != null ? "explosion.player" : "explosion", direct, cause);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource("arrow", arrow, owner);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }

    public DamageSource fall() {
        return new DamageSource("fall", null, null);
    }

    public DamageSource drown() {
        return new DamageSource("drown", null, null);
    }

    public DamageSource inWall() {
        return new DamageSource("inWall", null, null);
    }
}
