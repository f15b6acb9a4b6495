// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;

/** A zombie: 20 health, hunts the nearest survival player (or whoever hurt it) and hits for 3. */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike the game's zombie, this one never targets villagers or golems.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new HostileGoals.ChooseTarget(this));
        goalSelector.addGoal(2, new HostileGoals.MeleeAttack(this, 1.0, true));
    }
}
