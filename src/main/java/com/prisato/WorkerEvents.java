package com.prisato;

import com.prisato.combat.Hostiles;
import com.prisato.entity.WorkerEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Game events shaping how workers behave in the world. */
@EventBusSubscriber(modid = "prisato")
public class WorkerEvents {

    /** Workers never trample farmland. */
    @SubscribeEvent
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        // Cancelling keeps the farmland from turning to dirt when a worker lands on it.
        if (event.getEntity() instanceof WorkerEntity) {
            event.setCanceled(true);
        }
    }

    /** A worker's arrow only hits another worker or a player it is aiming at, and only when
     *  {@link Hostiles} allows it; otherwise the impact is cancelled. */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only arrows shot by a worker that strike an entity are filtered; block hits and other
        // projectiles pass through untouched.
        if (!(event.getProjectile() instanceof AbstractArrow arrow)) return;
        if (!(arrow.getOwner() instanceof WorkerEntity shooter)) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;

        Entity hitEntity = hit.getEntity();
        // Other entity types are left to the normal impact handling.
        if (hitEntity instanceof WorkerEntity other) {
            // The arrow is blocked if the hit worker is not the shooter's own target, so stray
            // shots through a crowd do no harm.
            if (!shooter.isAimingAt(other.getId())
                 || !Hostiles.mayHurtWorker(shooter, other)) {
                event.setCanceled(true);
            }
            return;
        }
        // The same two checks apply to players: the target must be aimed at, and Hostiles must
        // allow the hit.
        if (hitEntity instanceof Player victim) {
            if (!shooter.isAimingAt(victim.getId())
                 || !Hostiles.mayHurtPlayer(shooter, victim)) {
                event.setCanceled(true);
            }
        }
    }

    /** While a worker's clutch is active, it takes no fall damage. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof WorkerEntity w && w.isClutchActive()) {
            // Zeroing both distance and multiplier cancels the damage while still letting the fall
            // event run.
            event.setDistance(0f);
            event.setDamageMultiplier(0f);
        }
    }
}
