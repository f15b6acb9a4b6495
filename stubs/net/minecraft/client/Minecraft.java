// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;

/**
 * The client: options, an 854x480 window at GUI scale 2, the font, the HUD, the camera, and the
 * local player, level, game mode and open screen the host sets.
 */
public class Minecraft {
    private static volatile Minecraft instance;

    public MultiPlayerGameMode gameMode;
    public final GameRenderer gameRenderer;
    public final Gui gui;
    public ClientLevel level;
    public final Options options;
    public LocalPlayer player;
    public Screen screen;
    /** The GUI font screens get in init. */
    public final Font font;

    private final Window window;
    private Entity cameraEntity;

    /** Host plumbing: a fresh client with nothing loaded. */
    public Minecraft() {
        this.options = new Options();
        this.window = new Window(854, 480, 2);
        this.font = new Font();
        this.gui = new Gui();
        this.gameRenderer = new GameRenderer();
    }

    /** The client; one is made on first use when the host has not set one. */
    public static Minecraft getInstance() {
        Minecraft mc = instance;
        // The game sets its one client at start and makes none here.
        if (mc == null) {
            synchronized (Minecraft.class) {
                if (instance == null) {
                    instance = new Minecraft();
                }
                mc = instance;
            }
        }
        return mc;
    }

    /** Host plumbing: the client getInstance returns. */
    public static void setInstance(Minecraft minecraft) {
        instance = minecraft;
    }

    public Window getWindow() {
        return window;
    }

    /** The entity the view is taken from; the camera follows it. */
    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
        gameRenderer.getMainCamera().setup(entity);
    }

    /** The entity the view is taken from (the local player unless another was set). */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    /**
     * Closes the open screen (its removed() runs unless it is the one being opened again) and opens the given one, initialised at the
     * window's GUI size; null leaves no screen open.
     */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) {
            old.removed();
        }
        // Null stays null; the game opens its title screen instead when no level is loaded.
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
