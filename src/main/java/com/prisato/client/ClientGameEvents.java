package com.prisato.client;

import com.prisato.ModRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Per-tick client glue: open the design editor when the server enters design mode,
 *  keep its overlay hint alive, and reopen the RTS screen when a return is pending. */
@EventBusSubscriber(modid = "prisato", value = Dist.CLIENT)
public class ClientGameEvents {

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        if (BlueprintClient.designing() && mc.player != null) {
            // Consumed only while designing; if another screen is open the flag is lost and the
            // editor is reached through the chat link instead.
            if (BlueprintClient.consumeOpenDesignMenu() && mc.screen == null) {
                mc.setScreen(new DesignScreen());
            }
            // Re-sent every 80 ticks so the overlay hint, which fades, stays visible while no
            // screen is open.
            if (mc.player.tickCount % 80 == 0 && mc.screen == null) {
                mc.gui.setOverlayMessage(Component.translatable(
                        "message.prisato.design_hint", BlueprintClient.designName()), false);
            }
        }
        // Design mode ended: close the editor.
        if (!BlueprintClient.designing() && mc.screen instanceof DesignScreen) {
            mc.setScreen(null);
        }

        if (RtsClient.returnPending() && mc.screen == null) {
            // Cleared before checking isActive so a pending return is dropped rather than retried
            // when the session is no longer active.
            RtsClient.clearReturn();
            if (RtsClient.isActive()) mc.setScreen(new RtsScreen());
        }
    }

    /** The Command Table's menu opens its screen. */
    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        event.register(ModRegistry.COMMAND_TABLE_MENU.get(), CommandTableScreen::new);
    }

    /** Make sure a world/server boundary never leaves the client camera or a previous
     *  session's blueprint/design state behind. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        RtsClient.reset();
        ColonyScreen.resetStatics();
        BlueprintClient.reset();
    }
}
