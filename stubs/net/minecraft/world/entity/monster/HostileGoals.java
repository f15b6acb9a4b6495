// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** The plain hostile AI the stand-in's monsters share (not a game class). */
final class HostileGoals {
    private HostileGoals() {
    }

    static double followRange(Mob mob) {
        AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        return range == null ? 16.0 : range.getValue();
    }

    /** Alive, in the same level, within 1.5 x follow range, and not a creative or spectating player. */
    static boolean validTarget(Mob mob, LivingEntity target) {
        if (target == null || target == mob || !target.isAlive() || target.level() != mob.level()) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        double range = followRange(mob) * 1.5;
        return mob.distanceToSqr(target) <= range * range;
    }

    /**
     * Every 10 ticks: keeps a valid target; else answers whoever hurt the mob in the last 200
     * ticks; else takes the nearest visible survival player within follow range.
     */
    static final class ChooseTarget extends Goal {
        private final Mob mob;

        ChooseTarget(Mob mob) {
            this.mob = mob;
        }

        @Override
        public boolean canUse() {
            return (mob.tickCount + mob.getId()) % 10 == 0;
        }

        @Override
        public boolean canContinueToUse() {
            return false;
        }

        @Override
        public void start() {
            if (validTarget(mob, mob.getTarget())) return;
            LivingEntity attacker = mob.getLastHurtByMob();
            if (attacker != null && mob.tickCount - mob.getLastHurtByMobTimestamp() <= 200 && validTarget(mob, attacker)) {
                mob.setTarget(attacker);
                return;
            }
            double range = followRange(mob);
            Player best = null;
            double bestDistance = range * range;
            for (Player p : mob.level().getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(range))) {
                double d = mob.distanceToSqr(p);
                if (d <= bestDistance && validTarget(mob, p) && mob.getSensing().hasLineOfSight(p)) {
                    best = p;
                    bestDistance = d;
                }
            }
            mob.setTarget(best);
        }
    }

    /** Walks to the target and, when it hits, hits it once every 20 ticks when within 2 blocks. */
    static final class MeleeAttack extends Goal {
        private final Mob mob;
        private final double speed;
        private final boolean hits;
        private int ticks;
        private int cooldown;

        MeleeAttack(Mob mob, double speed, boolean hits) {
            this.mob = mob;
            this.speed = speed;
            this.hits = hits;
        }

        @Override
        public boolean canUse() {
            return validTarget(mob, mob.getTarget());
        }

        @Override
        public void start() {
            ticks = 0;
        }

        @Override
        public void stop() {
            mob.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = mob.getTarget();
            if (target == null) return;
            ticks++;
            if (cooldown > 0) cooldown--;
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            double d = mob.distanceToSqr(target);
            if (d > 1.5 && (ticks % 10 == 1 || mob.getNavigation().isDone())) {
                mob.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), speed);
            }
            if (hits && d <= 4.0 && cooldown <= 0 && mob.getSensing().hasLineOfSight(target)) {
                cooldown = 20;
                mob.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                mob.doHurtTarget(target);
            }
        }
    }
}
