/*
 * Declares one deferred register per registry the mod adds to (blocks, items, block-entity types,
 * entity types, menu types) and the entries in each; register hands all five to the mod event bus,
 * which creates the entries during registration. Until then the holders below are empty, so their
 * get() is only valid once registration has run.
 */
package com.prisato;

import com.prisato.block.CommandTableBlock;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.block.ScaffoldBlock;
import com.prisato.entity.WorkerEntity;
import com.prisato.menu.CommandTableMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Everything the mod registers: the Command Table (block, item, block entity, menu), the
 *  temporary scaffold block and the worker entity. */
public class ModRegistry {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(PrisaTo.MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(PrisaTo.MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, PrisaTo.MODID);
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, PrisaTo.MODID);
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, PrisaTo.MODID);

    /**
     * noOcclusion keeps the table from hiding the faces of blocks next to it; strength sets how
     * long it takes to break.
     */
    public static final DeferredBlock<CommandTableBlock> COMMAND_TABLE = BLOCKS.registerBlock("command_table",
            CommandTableBlock::new, BlockBehaviour.Properties.of().strength(2.5f).noOcclusion());

    /**
     * Workers stand on it, so it collides; it drops nothing and its scheduled tick removes it.
     */
    public static final DeferredBlock<ScaffoldBlock> SCAFFOLD = BLOCKS.registerBlock("scaffold",
            ScaffoldBlock::new, BlockBehaviour.Properties.of().strength(0.1f).noLootTable().noOcclusion());

    /**
     * The item shares the block's name and places the block when used.
     */
    public static final DeferredItem<BlockItem> COMMAND_TABLE_ITEM =
            ITEMS.registerSimpleBlockItem("command_table", COMMAND_TABLE);

    /**
     * The supplier runs only when the registry fills, after the block exists, so
     * COMMAND_TABLE.get() is safe here but would fail if called while this class loads; the type
     * accepts only the command table block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CommandTableBlockEntity>> COMMAND_TABLE_BE =
            BLOCK_ENTITIES.register("command_table",
                    () -> BlockEntityType.Builder.of(CommandTableBlockEntity::new, COMMAND_TABLE.get()).build(null));

    /**
     * A 0.6 by 1.8 block hitbox, the same size as a player.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WorkerEntity>> WORKER = ENTITIES.register("worker",
            () -> EntityType.Builder.<WorkerEntity>of(WorkerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f).build("worker"));

    /**
     * Built from the client constructor, which reads the table's BlockPos that the server writes
     * when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CommandTableMenu>> COMMAND_TABLE_MENU =
            MENUS.register("command_table", () -> IMenuTypeExtension.create(CommandTableMenu::new));

    /**
     * Must run once, while the mod is constructed and before the registry events fire; entries
     * registered later are not created.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        MENUS.register(modBus);
    }
}
