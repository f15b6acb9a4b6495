package com.prisato;

import com.prisato.entity.WorkerEntity;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

@Mod(PrisaTo.MODID)
public class PrisaTo {

    public static final String MODID = "prisato";

    /**
     * Runs on the mod event bus during loading, so registrations and listeners must be set up here
     * before the registry and capability events fire.
     */
    public PrisaTo(IEventBus modBus, ModContainer container) {
        ModRegistry.register(modBus);

        modBus.addListener(this::registerCapabilities);
        modBus.addListener(this::registerAttributes);

        // Common and client configs share the loader's config folder, while the server spec gets
        // its own per-world file.
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Server-type file: stored per world in world/serverconfig.
        container.registerConfig(ModConfig.Type.SERVER, Config.SERVER_SPEC);
    }

    private void registerAttributes(EntityAttributeCreationEvent event) {
        // Every registered living entity type needs an attribute set here, or spawning the worker
        // fails.
        event.put(ModRegistry.WORKER.get(), WorkerEntity.createAttributes().build());
    }

    // Expose the table's inventory as an item handler.
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // This provider is only registered for the command table's block entity type, so be is
        // already a CommandTableBlockEntity; the side argument is ignored, so every face exposes
        // the same inventory.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModRegistry.COMMAND_TABLE_BE.get(),
                (be, side) -> be.getInventory());
    }
}
