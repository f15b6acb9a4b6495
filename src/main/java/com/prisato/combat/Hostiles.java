package com.prisato.combat;

import com.prisato.Config;
import com.prisato.Factions;
import com.prisato.MobStances;
import com.prisato.entity.WorkerEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/**
 * Judges whether mobs are hostile and whether a worker may fight them. The
 * {@code peaceful.mobs}, {@code friendly.mobs} and {@code hostile.mobs} lists override the nature
 * judgement.
 */
public final class Hostiles {
  private Hostiles() {}

  /** Entity types tagged as hostile, so other mods can mark their own. */
  public static final TagKey<EntityType<?>> HOSTILE_TAG =
      TagKey.create(Registries.ENTITY_TYPE,
                    ResourceLocation.fromNamespaceAndPath("prisato", "hostile"));

  /** Animals, villagers, allays and golems: peaceful by nature. */
  private static boolean peacefulByNature(LivingEntity e) {
    return e instanceof Animal || e instanceof AbstractVillager || e instanceof WaterAnimal
        || e instanceof AmbientCreature || e instanceof Allay
        || e instanceof IronGolem || e instanceof SnowGolem;
  }

  /** Hostile when it is a monster, listed or tagged hostile, a raider, or a mob targeting a
      worker or a player. */
  public static boolean isHostile(LivingEntity e) {
    // Dead entities, workers and players are never hostile here; players and workers are judged by
    // mayHurtPlayer and mayHurtWorker instead.
    if (e == null || !e.isAlive() || e instanceof WorkerEntity || e instanceof Player) return false;
    // A tame creature is never an enemy.
    if (e instanceof TamableAnimal pet && pet.isTame()) return false;

    // The id is resolved before the list checks because all three lists match against it.
    String id = idOf(e);
    // Listed peaceful or friendly is never hostile.
    if (listed(Config.PEACEFUL_MOBS.get(), id)) return false;
    // The peaceful and friendly lists are checked before any hostile test, so a listing here beats
    // the Enemy interface, the monster category, the hostile list and both tags.
    if (listed(Config.FRIENDLY_MOBS.get(), id)) return false;

    // Any one of these is enough; a mob outside them all is hostile only while its current target
    // is a worker or a player, so it stops counting once it drops that target.
    return e instanceof Enemy
        || e.getType().getCategory() == MobCategory.MONSTER
        || listed(Config.HOSTILE_MOBS.get(), id)
        // Mods can tag their hostile mobs; raiders carry the vanilla tag.
        || e.getType().is(HOSTILE_TAG) || e.getType().is(EntityTypeTags.RAIDERS)
        // Any other mob counts as hostile while it attacks a worker or a player.
        || (e instanceof Mob mob && (mob.getTarget() instanceof WorkerEntity
                                  || mob.getTarget() instanceof Player));
  }

  /**
   * What a mob means to us: the world's recorded standing, then the species lists, then what it
   * is.
   */
  public static MobStances.Stance stanceOf(ServerLevel level, LivingEntity e) {
    // The order sets priority: a standing recorded for the server wins over every list, and the
    // friendly list beats the peaceful list, which beats the hostile list.
    String id = idOf(e);
    // Without a level or server there is no recorded standing, so the lists and nature decide.
    if (level != null && level.getServer() != null) {
      MobStances.Stance marked = MobStances.get(level.getServer()).of(id);
      if (marked != null) return marked;
    }
    if (listed(Config.FRIENDLY_MOBS.get(), id)) return MobStances.Stance.FRIENDLY;
    if (listed(Config.PEACEFUL_MOBS.get(), id)) return MobStances.Stance.NEUTRAL;
    if (listed(Config.HOSTILE_MOBS.get(), id)) return MobStances.Stance.HOSTILE;
    // Anything not judged hostile falls to NEUTRAL, never FRIENDLY; only a recorded standing or
    // the friendly list gives FRIENDLY.
    return isHostile(e) ? MobStances.Stance.HOSTILE : MobStances.Stance.NEUTRAL;
  }

  /** Whether the entity is on the same team as the worker's online owner. */
  private static boolean sameTeamAsOwner(WorkerEntity w, LivingEntity e) {
    // Needs an owner, a server level and a running server; otherwise no team match is possible.
    if (w.ownerId() == null || !(w.level() instanceof ServerLevel sl) || sl.getServer() == null) {
      return false;
    }
    // Only an online owner is found, so while the owner is offline the team check always fails.
    ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(w.ownerId());
    // An owner with no team never matches, even when the entity also has no team.
    return owner != null && owner.getTeam() != null && owner.getTeam().equals(e.getTeam());
  }

  /** How freely a worker picks its targets. */
  public enum Stance {
    /** The owner gave the order: anything not friendly may be targeted. */
    ORDERED,
    /** Hostile mobs and armed mobs fighting our side. */
    SWEEPING,
    /** Only hostile mobs. */
    DEFENSIVE
  }

  /** Whether the entity has an attack damage above zero. */
  private static boolean armed(LivingEntity e) {
    // A mob with no attack damage attribute counts as unarmed.
    AttributeInstance attack = e.getAttribute(Attributes.ATTACK_DAMAGE);
    return attack != null && attack.getValue() > 0D;
  }

  /**
   * May this worker, under this stance, fight that entity?
   */
  public static boolean targetable(WorkerEntity w, LivingEntity e, Stance stance) {
    // A worker never targets itself or a dead entity.
    if (w == null || e == null || !e.isAlive() || e == w) return false;
    // Players and workers return here, so stances, lists and teams never apply to them.
    if (e instanceof Player p) return mayHurtPlayer(w, p);
    if (e instanceof WorkerEntity other) return mayHurtWorker(w, other);
    // Pets of the owner or of an ally are spared under every stance, ORDERED included.
    if (ownedByOurSide(w, e)) return false;

    // Off a server level the recorded standing is skipped and only the lists and nature decide.
    ServerLevel sl = w.level() instanceof ServerLevel s ? s : null;
    MobStances.Stance view = stanceOf(sl, e);

    // A friendly mob is never targeted.
    if (view == MobStances.Stance.FRIENDLY) return false;

    // Nor anything on the owner's team.
    if (sameTeamAsOwner(w, e)) return false;

    // Friendly, owned and same-team entities were already excluded, so ORDERED still spares them.
    return switch (stance) {
      case ORDERED -> true;
      // SWEEPING also takes a neutral mob, but only an armed one whose target is on our side.
      case SWEEPING -> view == MobStances.Stance.HOSTILE || fightingOurSide(w, e);
      case DEFENSIVE -> view == MobStances.Stance.HOSTILE;
    };
  }

  /**
   * Whether the entity is owned by the worker's owner or by an ally.
   */
  private static boolean ownedByOurSide(WorkerEntity w, LivingEntity e) {
    // Only entities that implement OwnableEntity can be ours; an ownerless one is never spared
    // here.
    if (!(e instanceof OwnableEntity owned)) return false;
    UUID theirOwner = owned.getOwnerUUID();
    UUID ours = w.ownerId();
    if (theirOwner == null || ours == null) return false;
    if (theirOwner.equals(ours)) return true;
    // Alliance is looked up only on a server level with a running server.
    return w.level() instanceof ServerLevel sl && sl.getServer() != null
        && Factions.get(sl.getServer()).allied(ours, theirOwner);
  }

  /** Whether an armed mob is targeting one of our workers, our owner or an ally of the owner. */
  private static boolean fightingOurSide(WorkerEntity w, LivingEntity e) {
    // An unarmed mob attacking our side does not count.
    if (!(e instanceof Mob mob) || !armed(e)) return false;
    LivingEntity theirTarget = mob.getTarget();
    if (theirTarget == null) return false;
    if (theirTarget instanceof WorkerEntity ours) {
      // Only workers of this worker's own owner count; workers of allies do not.
      return w.ownerId() != null && ours.isOwnedBy(w.ownerId());
    }
    // A player target counts only when it is the owner or an ally of the owner.
    if (theirTarget instanceof Player p && w.ownerId() != null) {
      if (p.getUUID().equals(w.ownerId())) return true;
      return w.level() instanceof ServerLevel sl && sl.getServer() != null
          && Factions.get(sl.getServer()).allied(w.ownerId(), p.getUUID());
    }
    return false;
  }

  /** Server PvP is on and the config lets workers attack players. */
  public static boolean pvpAllowed(ServerLevel level) {
    // Both the server's PvP setting and the config must allow it.
    return level != null && level.getServer() != null
        && level.getServer().isPvpAllowed()
        && Config.WORKERS_ATTACK_PLAYERS.get();
  }

  /** May this worker strike this player? Never its owner or an allied player. Creative and
      spectator players are never valid. */
  public static boolean mayHurtPlayer(WorkerEntity w, net.minecraft.world.entity.player.Player victim) {
    if (w == null || victim == null || !victim.isAlive()
        || victim.isCreative() || victim.isSpectator()) return false;
    // Off a server level, or with PvP barred, no player is ever hit.
    if (!(w.level() instanceof ServerLevel sl) || !pvpAllowed(sl)) return false;
    UUID owner = w.ownerId();
    // An ownerless worker never hits a player.
    if (owner == null) return false;
    if (owner.equals(victim.getUUID())) return false;
    if (sl.getServer() != null && Factions.get(sl.getServer()).allied(owner, victim.getUUID())) {
      return false;
    }
    return true;
  }

  /** May a worker of one player strike a worker of another? Only when the config allows it, and
      never between the same owner or allied owners. */
  public static boolean mayHurtWorker(WorkerEntity w, WorkerEntity victim) {
    if (w == null || victim == null || !victim.isAlive() || victim == w) return false;
    if (!Config.WORKERS_ATTACK_WORKERS.get()) return false;
    if (!(w.level() instanceof ServerLevel sl)) return false;
    UUID owner = w.ownerId();
    UUID theirs = victim.ownerId();
    // Two ownerless workers, or workers of one owner, never fight.
    if (owner == null || theirs == null || owner.equals(theirs)) return false;
    if (sl.getServer() != null && Factions.get(sl.getServer()).allied(owner, theirs)) return false;
    return true;
  }

  /** Whether the worker may strike this entity under the sweeping stance. */
  public static boolean mayHurt(WorkerEntity w, LivingEntity e) {
    // Same as targetable with SWEEPING.
    return targetable(w, e, Stance.SWEEPING);
  }

  /**
   * Whether a non-worker, non-player entity stands as hostile here. Judges by standing rather
   * than by what the thing is.
   */
  public static boolean enemyHere(ServerLevel level, LivingEntity e) {
    // Workers and players are never an enemy here, whatever their standing.
    if (e == null || !e.isAlive() || e instanceof WorkerEntity || e instanceof Player) return false;
    // Unlike isHostile, a recorded NEUTRAL or FRIENDLY standing overrides the mob's nature.
    return stanceOf(level, e) == MobStances.Stance.HOSTILE;
  }

  private static String idOf(LivingEntity e) {
    // Entity type ids never change, so each is resolved once and cached.
    return IDS.computeIfAbsent(e.getType(), t -> {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(t);
        return id.toString();
    });
  }

  /**
   * Concurrent because lookups may come from more than one thread.
   */
  private static final Map<EntityType<?>, String> IDS =
      new ConcurrentHashMap<>();

  /** Exact ids, or with a trailing {@code *} for a whole namespace ("namespace:*"). */
  static boolean listed(List<? extends String> list, String id) {
    // Entries are trimmed but compared with case intact.
    for (String entry : list) {
      String s = entry.trim();
      if (s.equals(id)
          || (s.endsWith(":*") && id.startsWith(s.substring(0, s.length() - 1)))) return true;
    }
    return false;
  }
}
