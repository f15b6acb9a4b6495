package com.prisato.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Line-of-sight checks, kept apart from any AI goal.
 */
public final class Sight {
  private Sight() {}

  /** Whether the line from this eye point to the target's eyes is free of colliding blocks. */
  public static boolean clear(ServerLevel level, Vec3 from, LivingEntity to) {
    Vec3 eyes = to.getEyePosition();
    HitResult hit = level.clip(new ClipContext(from, eyes,
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, to));
    // A hit within about 1.22 blocks of the eyes still counts as clear, since the squared distance
    // is tested against 1.5.
    return hit.getType() == HitResult.Type.MISS
        || hit.getLocation().distanceToSqr(eyes) < 1.5;
  }
}
