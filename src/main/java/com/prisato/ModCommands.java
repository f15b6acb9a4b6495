/*
 * Builds the /prisato command tree when commands are registered and runs each subcommand against
 * the calling player. Only design is open to everyone; the operator subcommands need permission
 * level 2. move, queue, stop and status all act on the caller's own workers found by workersOf,
 * and each handler's return value becomes the command result, with 0 on a failure. perf prints or
 * clears the Perf timing counters, and PlayerCommands adds its own commands to the same dispatcher
 * after this tree is registered.
 */
package com.prisato;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.prisato.blueprint.DesignWorld;
import com.prisato.entity.WorkerCommands;
import com.prisato.entity.WorkerEntity;
import com.prisato.task.AreaTask;
import com.prisato.util.Perf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "prisato")
public class ModCommands {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // One permission-level-2 check is shared by every operator subcommand; perf reset has no
        // requires of its own because it can only be reached through perf.
        var op = (Predicate<CommandSourceStack>) (src -> src.hasPermission(2));

        event.getDispatcher().register(
            Commands.literal("prisato")
                // Reopens your design menu after you've closed it.
                .then(Commands.literal("design")
                    .executes(ctx -> design(ctx.getSource())))
                .then(Commands.literal("move")
                    .requires(op)
                    .executes(ctx -> move(ctx.getSource(), false)))
                .then(Commands.literal("queue")
                    .requires(op)
                    .executes(ctx -> move(ctx.getSource(), true)))
                .then(Commands.literal("stop")
                    .requires(op)
                    .executes(ctx -> stop(ctx.getSource())))
                .then(Commands.literal("status")
                    .requires(op)
                    .executes(ctx -> status(ctx.getSource())))
                // Diagnostic: print the measured timings. `reset` clears the counters.
                .then(Commands.literal("perf")
                    .requires(op)
                    .executes(ctx -> perf(ctx.getSource(), false))
                    .then(Commands.literal("reset")
                        .executes(ctx -> perf(ctx.getSource(), true)))));
        // Registered after the prisato tree, into the same dispatcher.
        PlayerCommands.register(event.getDispatcher());
    }

    private static int design(CommandSourceStack src) throws CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException when the source is not a player, such
        // as the console. A false result from reopenMenu is reported as not_designing, and
        // returning 0 marks the command as failed.
        if (!DesignWorld.reopenMenu(src.getPlayerOrException())) {
            src.sendFailure(Component.translatable("message.prisato.not_designing"));
            return 0;
        }
        return 1;
    }

    /**
     * The living workers a player owns anywhere in the player's level. A command is addressed
     * to your own crew, never to a rival's labourers, even one standing right beside you.
     */
    static List<WorkerEntity> allWorkersOf(ServerPlayer player) {
        // Searches the whole level the player is in, with no distance limit, and keeps only living
        // workers whose owner is this player.
        return new ArrayList<>(player.serverLevel()
                .getEntities(EntityTypeTest.forClass(WorkerEntity.class),
                        w -> w.isAlive() && w.isOwnedBy(player.getUUID())));
    }

    /** The workers a player owns within 256 blocks of them. */
    static List<WorkerEntity> workersOf(ServerPlayer player) {
        // The search box is the player's bounding box grown by 256 on every axis, so the range is
        // a cube, not a sphere. Only ownership is checked here.
        return new ArrayList<>(player.serverLevel().getEntitiesOfClass(
                WorkerEntity.class, player.getBoundingBox().inflate(256),
                w -> w.isOwnedBy(player.getUUID())));
    }

    private static int move(CommandSourceStack src, boolean queue) throws CommandSyntaxException {
        ServerPlayer player = src.getPlayerOrException();
        // Casts a ray up to 128 blocks from the player's view; the false argument means fluids are
        // passed through instead of being hit.
        HitResult hit = player.pick(128, 1.0f, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            src.sendFailure(Component.literal("Look at a block within 128 blocks."));
            return 0;
        }
        // The target is the block above the one looked at, the space a worker stands in: looking
        // at a block at y=64 sends workers to y=65.
        BlockPos target = ((BlockHitResult) hit).getBlockPos().above();

        List<WorkerEntity> workers = workersOf(player);
        if (workers.isEmpty()) {
            src.sendFailure(Component.literal("You have no workers nearby. Use a Command Table's Spawn Worker button."));
            return 0;
        }

        // The queue flag is passed through unchanged; how a queued move differs from an immediate
        // one is decided by WorkerCommands.
        WorkerCommands.move(player.serverLevel(), workers, target, queue);
        int count = workers.size();
        // The count is copied into an effectively final local so the lambda can capture it. The
        // false argument keeps the message from being broadcast to operators.
        src.sendSuccess(() -> Component.literal((queue ? "Queued move for " : "Moving ") + count + " workers."), false);
        return count;
    }

    private static int stop(CommandSourceStack src) throws CommandSyntaxException {
        List<WorkerEntity> workers = workersOf(src.getPlayerOrException());
        // With no workers nearby this reports "Stopped 0 workers." and returns 0, without a
        // failure message.
        workers.forEach(WorkerEntity::clearOrders);
        int count = workers.size();
        src.sendSuccess(() -> Component.literal("Stopped " + count + " workers."), false);
        return count;
    }

    /**
     * Reports the state of your nearby crew, then the area jobs they're working on.
     */
    private static int status(CommandSourceStack src) throws CommandSyntaxException {
        List<WorkerEntity> workers = workersOf(src.getPlayerOrException());
        long idle = workers.stream().filter(WorkerEntity::isIdle).count();
        long failed = workers.stream().filter(w -> w.lastFailureReason() != null).count();
        // Group by reason (not per worker), so N identical reasons collapse into one count.
        Map<String, Long> reasons = workers.stream()
                .filter(w -> w.lastFailureReason() != null)
                .collect(Collectors.groupingBy(WorkerEntity::lastFailureReason, Collectors.counting()));
        // With three workers failing for "no path" and one for "blocked", this builds " | 3x no
        // path, 1x blocked". The groups come from a plain grouping map, so their order is not
        // fixed.
        String why = reasons.isEmpty() ? "" : " | " + reasons.entrySet().stream()
                .map(e -> e.getValue() + "x " + e.getKey())
                .collect(Collectors.joining(", "));
        src.sendSuccess(() -> Component.literal(workers.size() + " workers, " + idle + " idle, " + failed + " failed" + why), false);

        // Area-job board: crew vs. fair share vs. cells left, one line per job, by id.
        Map<AreaTask, Long> jobs = workers.stream()
                .filter(w -> w.currentJob() != null)
                .collect(Collectors.groupingBy(WorkerEntity::currentJob,
                        IdentityHashMap::new, Collectors.counting()));
        // Jobs are grouped by object identity through an IdentityHashMap, so each job object shows
        // once even when several workers share it. The lines are then sorted by ascending job id.
        jobs.keySet().stream().sorted(Comparator.comparingInt(AreaTask::id)).forEach(job -> {
            // The crew number comes from the job itself. A negative fair share prints as "-";
            // otherwise it is rounded to one decimal, so 3.333 prints as 3.3.
            src.sendSuccess(() -> Component.literal("  job #" + job.id() + " " + job.type()
                    + ": " + job.crew() + " working, share "
                    + (job.fairShare() < 0 ? "-" : String.format("%.1f", job.fairShare()))
                    + ", " + job.remaining() + " cells left"), false);
        });
        return workers.size();
    }

    /**
     * Always returns 1. When reset is set, nothing is reported after the counters are cleared.
     */
    private static int perf(CommandSourceStack src, boolean reset) {
        if (reset) {
            Perf.reset();
            src.sendSuccess(() -> Component.literal("RTS Colony timings reset."), false);
            return 1;
        }
        // Each report line is sent as its own chat message.
        for (String line : Perf.report())
            src.sendSuccess(() -> Component.literal(line), false);
        return 1;
    }
}
