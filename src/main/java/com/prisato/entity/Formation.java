package com.prisato.entity;

import com.prisato.combat.Squad;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Standing spots for a plain group move, so the workers do not all crowd onto one block. */
public final class Formation {

    private Formation() {}

    /**
     * {@code count} feet positions, centre out: spot 0 is the target's bottom centre, the rest
     * follow the spiral a squad scatters in ({@link Squad#scatterSlot}).
     */
    public static List<Vec3> spots(ServerLevel level, BlockPos target, int count) {
        Vec3 centre = Vec3.atBottomCenterOf(target);
        List<Vec3> spots = new ArrayList<>(count);
        // The centre is added even for a count of 0 or less, so the list always holds at least one
        // spot.
        spots.add(centre);
        for (int i = 1; i < count; i++) {
            // Spiral slot 0 goes to the second worker, since the first already has the centre.
            spots.add(Squad.scatterSlot(level, centre, i - 1));
        }
        return spots;
    }
}
