/*
 * Keeps a Command Table's job list and numbers new jobs from a counter that starts at 1. Each tick
 * first retires tasks that are complete and either cancelled or whose final audit returns false.
 * For an online owner it reports skipped and unbuildable blocks of each retired uncancelled task.
 * It then passes the remaining list to Director.run unless work is paused. Cancelling only marks a
 * task; it leaves the list through tick once it reports complete.
 */
package com.prisato.task;

import com.prisato.block.CommandTableBlockEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The Command Table's list of jobs: retires finished ones, reports them to
 * the owner, and hands the rest to the Director.
 */
public class TaskBoard {
    private final List<AreaTask> tasks = new ArrayList<>();
    private int nextId = 1;

    /**
     * Post-increment: the first call returns 1 and the next returns 2, so ids are never reused
     * within one board.
     */
    public int nextId() { return nextId++; }
    public List<AreaTask> tasks() { return tasks; }

    public void add(AreaTask task) { tasks.add(task); }

    /** whether the task with this id is still on the board and not complete. */
    public boolean isActive(int id) {
        // Answers for the first task with this id; an id no longer on the board counts as
        // inactive.
        for (AreaTask t : tasks) if (t.id() == id) return !t.isComplete();
        return false;
    }

    /**
     * Marks the task without removing it; returns false when no task has this id.
     */
    public boolean cancel(int id) {
        for (AreaTask t : tasks) {
            if (t.id() == id) { t.cancel(); return true; }
        }
        return false;
    }

    public boolean cancelLatest() {
        // Scans from the newest task, so repeated calls cancel jobs in reverse order of adding and
        // skip ones already cancelled.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (!tasks.get(i).isCancelled()) { tasks.get(i).cancel(); return true; }
        }
        return false;
    }

    public void tick(ServerLevel level, CommandTableBlockEntity table, long now) {
        // Removal goes through the iterator so the list can shrink during the loop.
        Iterator<AreaTask> it = tasks.iterator();
        while (it.hasNext()) {
            AreaTask task = it.next();
            // Completed tasks are audited once more; they retire only if the audit finds nothing.
            if (task.isComplete() && (task.isCancelled() || !task.audit(level))) {
                if (!task.isCancelled() && table.getOwner() != null) {
                    // An offline owner gets no messages, but the task is still removed, so its
                    // report is not kept.
                    ServerPlayer p = level.getServer().getPlayerList().getPlayer(table.getOwner());
                    if (p != null) {
                        if (task.skipped() > 0)
                            p.displayClientMessage(Component.translatable(
                                    "message.prisato.skipped", task.skipped()), false);
                        report(p, task);
                        // only priority-0 jobs announce their completion
                        if (task.priority() == 0) {
                            String what = task.type() == AreaTask.Type.BLUEPRINT && !task.label().isEmpty()
                                    ? task.label() : task.type().name().toLowerCase(Locale.ROOT);
                            p.displayClientMessage(Component.translatable(
                                    "message.prisato.job_done", what), true);
                            p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP,
                                    SoundSource.PLAYERS, 0.5f, 1.4f);
                        }
                    }
                }
                it.remove();
            }
        }
        // Retirement above happens even while paused; only the hand-off to the Director waits.
        if (!table.workPaused()) Director.run(level, table, tasks, now);
    }

    /** Tells the owner which blocks of a task could not be built, grouped by
     *  reason: at most 4 reasons, each with up to 3 positions. */
    private static void report(ServerPlayer owner, AreaTask task) {
        Map<BlockPos, String> trouble = task.unbuildable();
        if (trouble.isEmpty()) return;
        // LinkedHashMap keeps reasons in the order their first position appears in the unbuildable
        // map.
        Map<String, List<BlockPos>> byReason = new LinkedHashMap<>();
        trouble.forEach((pos, why) -> byReason.computeIfAbsent(why, k -> new ArrayList<>()).add(pos));
        owner.displayClientMessage(
                Component.translatable("message.prisato.not_built", trouble.size()), false);
        int lines = 0;
        for (var e : byReason.entrySet()) {
            // The fifth and later reasons are dropped. Each printed line still carries that
            // reason's full count, so a reason with 5 positions lists 3 of them followed by " and
            // 2 more".
            if (lines++ >= 4) break;
            List<BlockPos> where = e.getValue();
            StringBuilder spots = new StringBuilder();
            for (int i = 0; i < Math.min(3, where.size()); i++) {
                BlockPos p = where.get(i);
                spots.append(i > 0 ? ", " : "").append(p.getX()).append(' ')
                        .append(p.getY()).append(' ').append(p.getZ());
            }
            if (where.size() > 3) spots.append(" and ").append(where.size() - 3).append(" more");
            owner.displayClientMessage(Component.translatable(
                    "message.prisato.not_built_reason", where.size(), e.getKey(), spots.toString()), false);
        }
    }
}
