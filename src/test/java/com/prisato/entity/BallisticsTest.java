package com.prisato.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Host;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A worker's arrow flies along Ballistics.aim: near the bow's far range the aim must be raised for the drop. */
class BallisticsTest {
    @Test
    void aDrawnShotAtTwentyFourBlocksHitsTheCow() {
        Host host = Host.boot();
        try {
            host.run("/summon minecraft:cow 24.5 65 0.5");
            Cow cow = null;
            // The one summoned cow is taken; cow stays null, and the next line throws, if none is
            // found.
            for (Entity e : host.level().getAllEntities()) if (e instanceof Cow c) cow = c;
            // BowFire's shot: 3 blocks a tick from hand height, at 60% of the body, no spread
            Vec3 from = new Vec3(0.5, 66.3, 3.5);
            // The speed passed to aim must match the 3.0f shot power below, or the drop it allows
            // for is wrong; Vec3.ZERO because the cow stands still.
            Vec3 dir = Ballistics.aim(from, cow.position().add(0, cow.getBbHeight() * 0.6, 0), Vec3.ZERO, 3.0);
            Arrow arrow = EntityType.ARROW.create(host.level());
            arrow.setPos(from.x, from.y, from.z);
            arrow.shoot(dir.x, dir.y, dir.z, 3.0f, 0.0f);
            host.level().addFreshEntity(arrow);
            // 20 ticks covers the roughly 24.2 blocks, which is hypot(24, 3), at about 3 blocks a
            // tick, with margin for drag.
            host.tick(20);
            assertTrue(cow.getHealth() < cow.getMaxHealth(), "the arrow missed");
        } finally {
            // Stops the host even when the assertion fails, so the next test can boot its own.
            host.stop();
        }
    }
}
