// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.Level;

/**
 * A kind of entity: how to make one, its spawn group and its size. The vanilla types the host
 * needs are registered in BuiltInRegistries.ENTITY_TYPE as minecraft:&lt;name&gt; when this class
 * loads, and the living ones get their default attributes in AttributeSupplier.SUPPLIERS.
 * None of them is a raider, so nothing is added to EntityTypeTags.RAIDERS.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Arrow> ARROW =
            register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Cow> COW =
            register("cow", Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Marker> MARKER =
            register("marker", Builder.<Marker>of(Marker::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Player> PLAYER =
            register("player", Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM =
            register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Zombie> ZOMBIE =
            register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Creeper> CREEPER =
            register("creeper", Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Boat> BOAT =
            register("boat", Builder.<Boat>of(Boat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<Minecart> MINECART =
            register("minecart", Builder.<Minecart>of(Minecart::new, MobCategory.MISC).sized(0.98F, 0.7F));
    public static final EntityType<EndCrystal> END_CRYSTAL =
            register("end_crystal", Builder.<EndCrystal>of(EndCrystal::new, MobCategory.MISC).sized(2.0F, 2.0F));

    static {
        // Only three attributes are set here, while the game's player set is much larger (attack
        // speed, luck and others), so any other attribute reads as null from
        // LivingEntity.getAttribute.
        AttributeSupplier.SUPPLIERS.put(PLAYER, new AttributeSupplier.Builder()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .build());
        // The game gives zombies a base armour attribute of 2, but this set has none, so here a
        // zombie's damage is only reduced by armour items it wears.
        AttributeSupplier.SUPPLIERS.put(ZOMBIE, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.FOLLOW_RANGE, 35.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .build());
        AttributeSupplier.SUPPLIERS.put(CREEPER, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .build());
        AttributeSupplier.SUPPLIERS.put(COW, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .build());
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    final float width;
    final float height;
    private final String builtName;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String builtName) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.builtName = builtName;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return BuiltInRegistries.registerEntry(BuiltInRegistries.ENTITY_TYPE,
                ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    /** A new entity of this type in the level (not yet added to it); null for types made elsewhere (players). */
    public T create(Level level) {
        // Calls the factory directly, while the game's create first checks that the type is
        // enabled in the level's features and returns null when it is not.
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    /** "entity.&lt;namespace&gt;.&lt;path&gt;" from the registry id, translated when a language file has it. */
    public Component getDescription() {
        return Component.translatable(descriptionId());
    }

    private String descriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        if (id != null) return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        return "entity.minecraft." + (builtName == null ? "unregistered" : builtName);
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return tag.contains(this);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id != null ? id.toString() : "minecraft:" + builtName;
    }

    /** Makes an entity of a type. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Collects a type's factory, spawn group and size. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType<T> build(String name) {
            return new EntityType<>(factory, category, width, height, name);
        }
    }
}
