/*
 * Keeps the client's static copy of the server's blueprint list, its folder path, the one detail
 * payload being shown and the design-session flags, shared by the browser screen and the per-tick
 * client events. Payload receivers overwrite this state, request methods send payloads to the
 * server, and screens read it through the accessors. requestDetail, onDetail and onList share
 * pendingDetailId, so a detail request repeated every frame goes out once until it is answered or
 * the list is refreshed. reset clears the session state when the player logs out.
 */
package com.prisato.client;

import com.prisato.network.BlueprintDetailPayload;
import com.prisato.network.BlueprintDetailRequestPayload;
import com.prisato.network.BlueprintEntry;
import com.prisato.network.BlueprintListPayload;
import com.prisato.network.BlueprintListRequestPayload;
import com.prisato.network.BlueprintViewRequestPayload;
import com.prisato.network.DesignActionPayload;
import com.prisato.network.DesignStatePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client mirror of the blueprint browser + design-session state. */
public final class BlueprintClient {
    private BlueprintClient() {}

    private static List<BlueprintEntry> entries = new ArrayList<>();
    private static String folder = "";
    private static BlueprintDetailPayload detail;
    /**
     * Id of a detail request that has been sent but not yet answered; while it is set,
     * requestDetail for the same id sends nothing.
     */
    private static String pendingDetailId;

    // Design-mode state.
    private static boolean designing;
    private static String designName = "";
    private static boolean openDesignMenu;

    public static List<BlueprintEntry> entries() { return entries; }
    public static String folder() { return folder; }
    public static BlueprintDetailPayload detail() { return detail; }

    /**
     * Linear scan of the current list; returns null for an unknown id, and the first match wins if
     * ids repeat.
     */
    public static BlueprintEntry find(String id) {
        for (BlueprintEntry e : entries) if (e.id().equals(id)) return e;
        return null;
    }

    // --- payload receivers ---------------------------------------------------------

    public static void onList(BlueprintListPayload p) {
        // Copies the payload's entries into a new list rather than holding the payload's own list.
        entries = new ArrayList<>(p.entries());
        folder = p.folder();
        // Drops a detail whose blueprint is no longer listed, so the screen cannot show data for a
        // removed entry.
        if (detail != null && find(detail.id()) == null) detail = null;
        // A fresh list (the screen opened, or Refresh) asks again for a detail still unanswered.
        pendingDetailId = null;
    }

    public static void onDetail(BlueprintDetailPayload p) {
        detail = p;
        // A reply for a different id still becomes the detail but leaves the pending id set, so
        // requests for the pending id stay suppressed.
        if (p.id().equals(pendingDetailId)) pendingDetailId = null;
    }

    // --- requests ------------------------------------------------------------------

    public static void requestList() {
        PacketDistributor.sendToServer(new BlueprintListRequestPayload());
    }

    public static void requestDetail(String id) {
        // Called every frame by the browser: the first call for "a" sends; later frames return
        // here until a reply for "a" clears the pending id, after which the check below finds the
        // detail already matches.
        if (pendingDetailId != null && pendingDetailId.equals(id)) return;
        if (detail == null || !detail.id().equals(id)) {
            detail = null; // waiting
            pendingDetailId = id;
            PacketDistributor.sendToServer(new BlueprintDetailRequestPayload(id));
        }
    }

    /** Ask the server to show the given blueprint. */
    public static void requestView(String id) {
        if (id == null) return;
        PacketDistributor.sendToServer(new BlueprintViewRequestPayload(id));
    }

    // --- edit-mode link --------------------------------------------------------------

    public static boolean designing() { return designing; }
    public static String designName() { return designName; }

    public static void onDesignState(DesignStatePayload p) {
        // Captured before designing is overwritten, so the link is posted only on the
        // inactive-to-active change, not on each repeated active payload.
        boolean was = designing;
        // On entering design mode, post a clickable chat link that reopens the editor.
        if (p.active() && !was) {
            LocalPlayer me = Minecraft.getInstance().player;
            if (me != null) {
                me.displayClientMessage(Component.translatable("message.prisato.design_link")
                        .withStyle(Style.EMPTY
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/prisato design"))
                                .withColor(ChatFormatting.AQUA)
                                .withUnderlined(true)), false);
            }
        }
        designing = p.active();
        designName = p.name();
        // An inactive payload sets this to false, cancelling an editor open that has not been
        // consumed yet.
        openDesignMenu = p.active(); // open the editor on the next client tick
        // Design mode ends any active RTS camera session.
        if (p.active() && RtsClient.isActive()) RtsClient.onServerEnded();
        if (!p.active()) detail = null;
    }

    /** True once after the server starts a design session — open the editor then. */
    public static boolean consumeOpenDesignMenu() {
        // Read-and-clear, so the editor opens at most once per activation.
        boolean open = openDesignMenu; openDesignMenu = false; return open;
    }

    /**
     * Leaves designName and folder as they are; designing=false already hides the name from the
     * tick hint.
     */
    public static void reset() { designing = false; openDesignMenu = false; detail = null; pendingDetailId = null; entries = new ArrayList<>(); }

    // --- actions -------------------------------------------------------------------

    /** action: 0=create (name=blueprint name), 1=edit, 5=delete */
    public static void send(int action, String name, String id) {
        PacketDistributor.sendToServer(new DesignActionPayload(action, name, id));
    }
}
