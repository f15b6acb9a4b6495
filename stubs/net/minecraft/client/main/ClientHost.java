// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * The client half of the launcher, in the same process as the server: a Minecraft whose local
 * player and level mirror the host's server player and its level, the hooks that carry commands,
 * menu buttons and opened menus between the two sides, and the launcher's input lines (keys, mouse
 * and the screen's printout).
 */
public final class ClientHost {
    private static Host host;
    private static Minecraft minecraft;
    /** The open menu on each side, while they show the same container. */
    private static AbstractContainerMenu serverMenu;
    private static AbstractContainerMenu clientMenu;
    /** Where the mouse was last put by click, drag or scroll (GUI pixels). */
    private static int mouseX = -1;
    private static int mouseY = -1;
    /** The server level mc.level shows. */
    private static Level mirroredLevel;

    private ClientHost() {
    }

    /** Makes the client for the host's player and wires the hooks between the two sides. */
    public static void start(Host host) {
        ClientHost.host = host;
        ServerPlayer sp = host.player();
        Minecraft mc = new Minecraft();
        Minecraft.setInstance(mc);
        minecraft = mc;
        mc.level = new ClientLevel(sp.level());
        mirroredLevel = sp.level();
        mc.gameMode = new MultiPlayerGameMode();
        mc.player = new LocalPlayer(mc.level, new GameProfile(sp.getUUID(), sp.getGameProfile().getName()),
                new ClientPacketListener());
        serverMenu = null;
        clientMenu = null;
        mirrorPlayer();
        mc.setCameraEntity(mc.player);

        ClientPacketListener.commandSink = command -> ClientHost.host.run("/" + command);
        MultiPlayerGameMode.buttonSink = ClientHost::clickButton;
        MultiPlayerGameMode.quickMoveSink = ClientHost::quickMove;
        ServerPlayer.clientMenuSink = ClientHost::openClientMenu;
    }

    /**
     * The local player logs out: the mod's client hears it, the open screen closes, and there is no
     * client until the next {@link #start}.
     */
    public static void stop() {
        Minecraft mc = minecraft;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
        minecraft = null;
    }

    /** One client tick: the player mirrored, ClientTickEvent.Post posted, the open screen ticked. */
    public static void tick() {
        Minecraft mc = minecraft;
        if (mc == null) {
            return;
        }
        mirrorPlayer();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (mc.screen != null) {
            mc.screen.tick();
        }
        // a frame a tick, as the game draws between ticks
        if (mc.screen != null) {
            render(mc.screen);
        }
    }

    // ------------------------------------------------------------------ mirroring

    /** Copies the server player's level, position, look, inventory, game mode and menu to the client. */
    private static void mirrorPlayer() {
        Minecraft mc = minecraft;
        ServerPlayer sp = host.player();
        LocalPlayer lp = mc.player;
        if (sp == null || lp == null) {
            return;
        }
        Level serverLevel = sp.level();
        if (mirroredLevel != serverLevel) {
            // the server player changed dimension: the client shows the new level
            mc.level = new ClientLevel(serverLevel);
            mirroredLevel = serverLevel;
            lp.setLevel(mc.level);
        }
        lp.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
        lp.tickCount = sp.tickCount;
        lp.setGameType(sp.gameMode.getGameModeForPlayer());
        Inventory from = sp.getInventory();
        Inventory to = lp.getInventory();
        for (int i = 0; i < from.getContainerSize() && i < to.getContainerSize(); i++) {
            ItemStack a = from.getItem(i);
            if (!same(a, to.getItem(i))) {
                to.setItem(i, a.copy());
            }
        }
        to.selected = from.selected;
        mirrorMenu();
    }

    private static boolean same(ItemStack a, ItemStack b) {
        return a.isEmpty() && b.isEmpty()
                || a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
    }

    /**
     * Keeps the two open menus together: a menu closed on one side is closed on the other; while
     * both are open the server menu's slots and data slots are copied to the client menu.
     */
    private static void mirrorMenu() {
        if (serverMenu == null) {
            return;
        }
        ServerPlayer sp = host.player();
        LocalPlayer lp = minecraft.player;
        if (lp.containerMenu != clientMenu) {
            // closed (or replaced) on the client: the server closes it too
            if (sp.containerMenu == serverMenu) {
                sp.closeContainer();
            }
            serverMenu = null;
            clientMenu = null;
            return;
        }
        if (sp.containerMenu != serverMenu) {
            // closed on the server: the client's screen goes
            serverMenu = null;
            clientMenu = null;
            lp.closeContainer();
            return;
        }
        copyMenu(serverMenu, clientMenu);
    }

    private static void copyMenu(AbstractContainerMenu from, AbstractContainerMenu to) {
        for (int i = 0; i < from.slots.size() && i < to.slots.size(); i++) {
            ItemStack a = from.slots.get(i).getItem();
            if (!same(a, to.slots.get(i).getItem())) {
                to.slots.get(i).set(a.copy());
            }
        }
        List<DataSlot> a = from.dataSlots();
        List<DataSlot> b = to.dataSlots();
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int value = a.get(i).get();
            if (b.get(i).get() != value) {
                b.get(i).set(value);
            }
        }
    }

    /** A menu button pressed on the client reaches the server's open menu when the ids match. */
    private static void clickButton(int containerId, int buttonId) {
        ServerPlayer sp = host.player();
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu == null || menu.containerId != containerId || menu == sp.inventoryMenu) {
            return;
        }
        menu.clickMenuButton(sp, buttonId);
        if (menu == serverMenu && sp.containerMenu == serverMenu && minecraft.player.containerMenu == clientMenu) {
            copyMenu(serverMenu, clientMenu);
        }
    }

    /** A Shift+click on a slot: the server's open menu quick-moves that slot's stack when the ids match. */
    private static void quickMove(int containerId, int slotIndex) {
        ServerPlayer sp = host.player();
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu == null || menu.containerId != containerId || slotIndex < 0 || slotIndex >= menu.slots.size()) {
            return;
        }
        menu.quickMoveStack(sp, slotIndex);
        mirrorPlayer();
    }

    /** The server opened a menu: its client twin is built from the opening data and its screen opened. */
    private static void openClientMenu(AbstractContainerMenu menu, net.minecraft.network.RegistryFriendlyByteBuf buf) {
        Minecraft mc = minecraft;
        LocalPlayer lp = mc.player;
        MenuType<?> type = menu.getType();
        if (lp == null || type == null) {
            return;
        }
        AbstractContainerMenu twin = type.create(menu.containerId, lp.getInventory(), buf);
        lp.containerMenu = twin;
        serverMenu = menu;
        clientMenu = twin;
        copyMenu(menu, twin);
        Component title = host.player().openMenuTitle();
        if (title == null) {
            ResourceLocation id = BuiltInRegistries.MENU.getKey(type);
            title = Component.literal(String.valueOf(id));
        }
        Screen screen = MenuScreens.create(type, twin, lp.getInventory(), title);
        if (screen == null) {
            System.out.println("No screen for menu " + BuiltInRegistries.MENU.getKey(type));
            return;
        }
        mc.setScreen(screen);
    }

    // ------------------------------------------------------------------ launcher lines

    /** Runs one client-side launcher line; false when the line is not one of them. */
    public static boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length == 0) {
            return false;
        }
        if (minecraft == null) {
            boolean ours = List.of("key", "hold", "release", "click", "drag", "scroll", "screen", "button").contains(w[0]);
            if (ours) {
                System.out.println("No client: " + host.player().getGameProfile().getName() + " is logged out");
            }
            return ours;
        }
        try {
            switch (w[0]) {
                case "key" -> key(w);
                case "hold", "release" -> {
                    if (w.length != 2) {
                        System.out.println("Usage: " + w[0] + " NAME");
                        return true;
                    }
                    int code = keyCode(w[1]);
                    if (code >= 0) {
                        InputConstants.setKeyDown(code, w[0].equals("hold"));
                    }
                }
                case "click" -> click(w);
                case "drag" -> drag(w);
                case "scroll" -> scroll(w);
                case "screen" -> printScreen();
                case "button" -> button(line.trim().substring("button".length()).trim());
                default -> {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            System.out.println("Bad number in: " + line.trim());
        }
        return true;
    }

    /** The GLFW code of GLFW_KEY_NAME, or -1 (with a message) when there is none. */
    private static int keyCode(String name) {
        Integer code = glfwKeys().get("GLFW_KEY_" + name.toUpperCase(Locale.ROOT));
        if (code == null) {
            System.out.println("No key " + name);
            return -1;
        }
        return code;
    }

    private static Map<String, Integer> glfwKeys;

    /**
     * GLFW's GLFW_KEY_* constants by name. They are read from the class file's constant values:
     * reading the fields by reflection would initialise GLFW, which loads its native library.
     */
    private static synchronized Map<String, Integer> glfwKeys() {
        if (glfwKeys != null) {
            return glfwKeys;
        }
        Map<String, Integer> keys = new HashMap<>();
        try (InputStream in = GLFW.class.getResourceAsStream("GLFW.class")) {
            if (in == null) {
                throw new IOException("GLFW.class is not on the class path");
            }
            DataInputStream data = new DataInputStream(new BufferedInputStream(in));
            data.readInt(); // magic
            data.readUnsignedShort(); // minor version
            data.readUnsignedShort(); // major version
            int count = data.readUnsignedShort();
            String[] utf8 = new String[count];
            Integer[] ints = new Integer[count];
            for (int i = 1; i < count; i++) {
                int tag = data.readUnsignedByte();
                switch (tag) {
                    case 1 -> utf8[i] = data.readUTF();
                    case 3 -> ints[i] = data.readInt();
                    case 4 -> data.readInt();
                    case 5, 6 -> {
                        data.readLong();
                        i++; // a long or double takes two entries
                    }
                    case 7, 8, 16, 19, 20 -> data.readUnsignedShort();
                    case 9, 10, 11, 12, 17, 18 -> data.readInt();
                    case 15 -> {
                        data.readUnsignedByte();
                        data.readUnsignedShort();
                    }
                    default -> throw new IOException("unknown constant pool tag " + tag);
                }
            }
            data.readUnsignedShort(); // access flags
            data.readUnsignedShort(); // this class
            data.readUnsignedShort(); // super class
            int interfaces = data.readUnsignedShort();
            for (int i = 0; i < interfaces; i++) {
                data.readUnsignedShort();
            }
            int fields = data.readUnsignedShort();
            for (int f = 0; f < fields; f++) {
                data.readUnsignedShort(); // access flags
                String name = utf8[data.readUnsignedShort()];
                data.readUnsignedShort(); // descriptor
                int attributes = data.readUnsignedShort();
                for (int a = 0; a < attributes; a++) {
                    String attribute = utf8[data.readUnsignedShort()];
                    int length = data.readInt();
                    if ("ConstantValue".equals(attribute) && length == 2) {
                        Integer value = ints[data.readUnsignedShort()];
                        if (value != null && name != null && name.startsWith("GLFW_KEY_")) {
                            keys.put(name, value);
                        }
                    } else {
                        data.skipNBytes(length);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read GLFW's key constants", e);
        }
        glfwKeys = keys;
        return keys;
    }

    private static boolean held(int key) {
        return InputConstants.isKeyDown(minecraft.getWindow().getWindow(), key);
    }

    private static int modifiers() {
        int mods = 0;
        if (held(GLFW.GLFW_KEY_LEFT_SHIFT) || held(GLFW.GLFW_KEY_RIGHT_SHIFT)) {
            mods |= GLFW.GLFW_MOD_SHIFT;
        }
        if (held(GLFW.GLFW_KEY_LEFT_CONTROL) || held(GLFW.GLFW_KEY_RIGHT_CONTROL)) {
            mods |= GLFW.GLFW_MOD_CONTROL;
        }
        if (held(GLFW.GLFW_KEY_LEFT_ALT) || held(GLFW.GLFW_KEY_RIGHT_ALT)) {
            mods |= GLFW.GLFW_MOD_ALT;
        }
        return mods;
    }

    /** key NAME: held while the open screen gets keyPressed (and charTyped for a letter or digit), then released. */
    private static void key(String[] w) {
        if (w.length != 2) {
            System.out.println("Usage: key NAME");
            return;
        }
        int code = keyCode(w[1]);
        if (code < 0) {
            return;
        }
        boolean wasHeld = held(code);
        InputConstants.setKeyDown(code, true);
        int mods = modifiers();
        Screen screen = minecraft.screen;
        if (screen != null) {
            render(screen);
            screen.keyPressed(code, 0, mods);
            String name = w[1];
            if (name.length() == 1 && Character.isLetterOrDigit(name.charAt(0)) && minecraft.screen == screen) {
                char c = (mods & GLFW.GLFW_MOD_SHIFT) != 0 ? Character.toUpperCase(name.charAt(0))
                        : Character.toLowerCase(name.charAt(0));
                screen.charTyped(c, mods);
            }
            // the game draws frames between a key and the next input
            if (minecraft.screen != null) {
                render(minecraft.screen);
            }
        }
        if (!wasHeld) {
            InputConstants.setKeyDown(code, false);
        }
    }

    private static Screen screenOrSay() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("No screen is open");
        }
        return screen;
    }

    private static int mouseButton(String[] w, int index) {
        if (w.length > index && w[index].equalsIgnoreCase("middle")) {
            return 2;
        }
        return w.length > index && w[index].equalsIgnoreCase("right") ? 1 : 0;
    }

    /** click X Y [right|middle]: pressed and released at the point. */
    private static void click(String[] w) {
        if (w.length < 3) {
            System.out.println("Usage: click X Y [right|middle]");
            return;
        }
        double x = Double.parseDouble(w[1]);
        double y = Double.parseDouble(w[2]);
        int button = mouseButton(w, 3);
        Screen screen = screenOrSay();
        if (screen == null) {
            return;
        }
        setMouse(x, y);
        render(screen);
        screen.mouseClicked(x, y, button);
        screen.mouseReleased(x, y, button);
    }

    /** drag X1 Y1 X2 Y2 [right|middle]: pressed at the first point, moved in four steps, released at the second. */
    private static void drag(String[] w) {
        if (w.length < 5) {
            System.out.println("Usage: drag X1 Y1 X2 Y2 [right|middle]");
            return;
        }
        double x1 = Double.parseDouble(w[1]);
        double y1 = Double.parseDouble(w[2]);
        double x2 = Double.parseDouble(w[3]);
        double y2 = Double.parseDouble(w[4]);
        int button = mouseButton(w, 5);
        Screen screen = screenOrSay();
        if (screen == null) {
            return;
        }
        setMouse(x1, y1);
        render(screen);
        screen.mouseClicked(x1, y1, button);
        int steps = 4;
        double px = x1;
        double py = y1;
        for (int i = 1; i <= steps; i++) {
            double x = x1 + (x2 - x1) * i / steps;
            double y = y1 + (y2 - y1) * i / steps;
            setMouse(x, y);
            render(screen);
            screen.mouseDragged(x, y, button, x - px, y - py);
            px = x;
            py = y;
        }
        screen.mouseReleased(x2, y2, button);
    }

    /** scroll X Y N: N notches up (negative: down) at the point. */
    private static void scroll(String[] w) {
        if (w.length < 4) {
            System.out.println("Usage: scroll X Y N");
            return;
        }
        double x = Double.parseDouble(w[1]);
        double y = Double.parseDouble(w[2]);
        double n = Double.parseDouble(w[3]);
        Screen screen = screenOrSay();
        if (screen == null) {
            return;
        }
        setMouse(x, y);
        render(screen);
        screen.mouseScrolled(x, y, 0, n);
    }

    private static void setMouse(double x, double y) {
        mouseX = (int) Math.floor(x);
        mouseY = (int) Math.floor(y);
    }

    /**
     * Draws a frame of the screen at the mouse: what screens set while drawing (labels, the
     * areas their clicks hit) is then up to date, as in the game, which draws before input comes.
     */
    private static GuiGraphics render(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    /** screen: the open screen's class and title, the camera when it is not the player, its buttons and the texts it draws. */
    private static void printScreen() {
        Screen screen = screenOrSay();
        if (screen == null) {
            return;
        }
        GuiGraphics graphics = render(screen);
        System.out.println("Screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        Entity camera = minecraft.getCameraEntity();
        if (camera != null && camera != minecraft.player) {
            System.out.printf(Locale.ROOT, "  camera at %.1f %.1f %.1f (yaw %.1f, pitch %.1f)%n", camera.getX(),
                    camera.getY(), camera.getZ(), camera.getYRot(), camera.getXRot());
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                String kind = widget instanceof AbstractButton ? "button" : "widget";
                System.out.println("  " + kind + " [" + widget.getMessage().getString() + "] at " + widget.getX() + ","
                        + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight()
                        + (widget.active ? "" : " (inactive)"));
            }
        }
        for (String text : graphics.drawn()) {
            System.out.println("  text: " + text);
        }
    }

    /** button TEXT: presses the button labelled TEXT (or, failing that, the first whose label starts with it). */
    private static void button(String text) {
        Screen screen = screenOrSay();
        if (screen == null) {
            return;
        }
        render(screen);
        List<AbstractButton> buttons = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractButton b && b.visible) {
                buttons.add(b);
            }
        }
        AbstractButton found = null;
        for (AbstractButton b : buttons) {
            if (b.getMessage().getString().equals(text)) {
                found = b;
                break;
            }
        }
        if (found == null) {
            for (AbstractButton b : buttons) {
                if (!text.isEmpty() && b.getMessage().getString().startsWith(text)) {
                    found = b;
                    break;
                }
            }
        }
        if (found == null) {
            System.out.println("No button " + text);
        } else if (!found.active) {
            System.out.println("Button " + found.getMessage().getString() + " is not active");
        } else {
            found.onPress();
        }
    }
}
