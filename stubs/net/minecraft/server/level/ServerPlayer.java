// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** A player on the server: chat to him is printed on standard output. */
public class ServerPlayer extends Player {
    /**
     * Where an opened menu and its opening data go to be built on the client side (the launcher
     * sets it); null: nobody shows menus.
     */
    public static BiConsumer<AbstractContainerMenu, RegistryFriendlyByteBuf> clientMenuSink;

    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public final MinecraftServer server;
    private int containerCounter;
    private Component menuTitle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    protected GameType gameType() {
        // the Player constructor may ask before this class's fields are set
        return gameMode == null ? GameType.byId(0) : gameMode.getGameModeForPlayer();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /**
     * Opens the provider's menu under a new container id, writes the opening data into a buffer
     * and hands both to {@link #clientMenuSink} when the local client is this player's.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // The previous menu is not closed first, whereas Minecraft closes an open container menu
        // before opening another.
        this.containerMenu = menu;
        this.menuTitle = provider.getDisplayName();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        if (extraData != null) extraData.accept(buf);
        BiConsumer<AbstractContainerMenu, RegistryFriendlyByteBuf> sink = clientMenuSink;
        // only the player's own client shows it, as PacketDistributor.sendToPlayer reaches only his
        Player local = net.minecraft.client.Minecraft.getInstance().player;
        if (sink != null && local != null && local.getUUID().equals(getUUID())) sink.accept(menu, buf);
        return OptionalInt.of(containerCounter);
    }

    /** Host plumbing: the display name of the provider whose menu was opened last (null before any). */
    public Component openMenuTitle() {
        return menuTitle;
    }

    /** Sounds are not played by the stand-in. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void sendSystemMessage(Component message) {
        // Printed here; Minecraft sends it to the player's client as a system chat message.
        System.out.println(message.getString());
    }

    /** Sets the game mode; false when the player already had it. */
    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    /**
     * The player stays the same entity when it gets up after death: the mod hears it as a clone of
     * itself after a death, then as a respawn.
     */
    @Override
    protected void tickDeath() {
        super.tickDeath();
        if (getHealth() > 0.0F) {
            // The old and new player are both this one here, so copying between them changes
            // nothing; Minecraft builds a new ServerPlayer on respawn.
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, this, true));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(this, false));
        }
    }

    /** Also saved: his level ("Dimension", read by the host before it builds him) and game mode. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
    }

    /** Moves the player to the point and look, into the given level if it is another one. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                              float yaw, float pitch) {
        Level from = level();
        if (from != level) {
            if (from != null) from.removeEntity(this);
            setLevel(level);
            moveTo(x, y, z, yaw, pitch);
            level.addFreshEntity(this);
            if (from != null) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
            }
        } else {
            moveTo(x, y, z, yaw, pitch);
        }
        return true;
    }
}
