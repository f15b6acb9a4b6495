package com.prisato.client;

import com.prisato.network.FactionRequestPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The colony screen: faction management (create, join, invite, kick, promote,
 * demote, disband, leave) and orders and formations for the workers with the
 * player.
 */
public class ColonyScreen extends Screen {

    /**
     * Faction state is static so it outlives the screen: the server may answer after the screen
     * has closed, and a reopened screen shows the last state it had at once. An empty faction name
     * means we are in none.
     */
    private static String faction = "";
    private static List<String> members = List.of();
    /** Our rank in it, so the screen knows which buttons to show. */
    private static String myRank = "";
    /** Invitations waiting on us, in faction names. */
    private static List<String> invites = List.of();
    /** Players we invited who have not answered yet. */
    private static List<String> pending = List.of();

    /** The name field shared by every command that takes a name. */
    private EditBox nameBox;

    private int refreshTimer;

    public ColonyScreen() {
        super(Component.literal("Colony"));
    }

    /**
     * Clears the faction state left behind in the statics, so none of it carries over into a later
     * session.
     */
    public static void resetStatics() {
        faction = "";
        members = List.of();
        myRank = "";
        invites = List.of();
        pending = List.of();
    }

    @Override
    public void removed() {
        restoreGui();
        super.removed();
    }

    /** Puts the hide-GUI option back as it was before the screen opened. */
    private static boolean savedHideGui;
    /**
     * Keeps init from saving twice: init runs again on every rebuild or resize, and by then
     * hideGui has already been forced to false.
     */
    private boolean guiSaved;
    private void restoreGui() {
        if (guiSaved) {
            guiSaved = false;
            Minecraft.getInstance().options.hideGui = savedHideGui;
        }
    }

    /**
     * Faction state from the server. Rebuilds the widgets when membership,
     * rank or the number of invitations changed.
     */
    public static void setFaction(String name, List<String> who, String rank,
                                   List<String> myInvites, List<String> notAnswered) {
        // The buttons depend on our rank and invitations, not only on whether
        // we are in a faction.
        boolean wasIn = !faction.isEmpty();
        String hadRank = myRank;
        int hadInvites = invites.size();

        faction = name;
        members = new ArrayList<>(who);
        myRank = rank == null ? "" : rank;
        invites = new ArrayList<>(myInvites);
        pending = new ArrayList<>(notAnswered);

        // Only changes that alter the button set rebuild the widgets. A changed member list, or a
        // pending list of the same size, only changes the text, which render draws fresh each
        // frame. Skipping the rebuild keeps what is typed in the name field.
        boolean structural = wasIn != !faction.isEmpty()
                || !hadRank.equals(myRank)
                || hadInvites != invites.size();
        if (structural && Minecraft.getInstance().screen instanceof ColonyScreen s) {
            s.rebuildWidgets();
        }
    }

    /** Whether our rank lets us invite, given as officer or leader. */
    private static boolean mayInvite() {
        // Ranks are compared as exact upper-case strings from the server. Any other value,
        // including empty, gets neither officer nor leader buttons.
        return myRank.equals("OFFICER") || myRank.equals("LEADER");
    }

    private static boolean isLeader() {
        return myRank.equals("LEADER");
    }

    /** The name field's contents, trimmed; empty when nothing is typed. */
    private String typedName() {
        return nameBox == null ? "" : nameBox.getValue().trim();
    }

    /**
     * Every faction button sends its command and then asks for fresh state, so the screen updates
     * without waiting for the next 40-tick refresh.
     */
    private static void ask() {
        PacketDistributor.sendToServer(new FactionRequestPayload());
    }

    /** Sends a command to the server as if the player had typed it. */
    private static void run(String command) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.connection.sendCommand(command);
    }

    /**
     * Widgets are rebuilt from the static state each time this runs, so the buttons match the rank
     * and invitations known at that moment.
     */
    @Override
    protected void init() {
        // Remember the player's hide-GUI setting once, then show the GUI while
        // this screen is open.
        if (!guiSaved) {
            guiSaved = true;
            savedHideGui = minecraft.options.hideGui;
        }
        minecraft.options.hideGui = false;
        int left = width / 2 - 150;
        int top = Math.max(8, height / 2 - 128);

        // One field serves every command that takes a name.
        boolean inFaction = !faction.isEmpty();
        // The name is typed into the command text, so it is held to 24 characters of letters,
        // digits and underscore. That keeps spaces and other text from being added to the command.
        nameBox = new EditBox(font, left, top + 80, 150, 18,
                Component.literal(inFaction ? "Player name" : "Faction name"));
        nameBox.setMaxLength(24);
        nameBox.setFilter(s -> s.matches("[A-Za-z0-9_]*"));
        nameBox.setHint(Component.literal(inFaction ? "Player name" : "Faction name"));
        addRenderableWidget(nameBox);

        // The buttons that take a name do nothing while the field is empty or only spaces. Disband
        // and Leave take no name.
        if (!inFaction) {
            // No faction: create one, or accept an invitation.
            addRenderableWidget(Button.builder(Component.literal("Create"), b -> {
                if (!typedName().isEmpty()) {
                    run("prisato faction create " + typedName());
                    ask();
                }
            }).bounds(left + 154, top + 79, 70, 20)
              .tooltip(Tooltip.create(Component.literal("Start a faction with this name and lead it. A faction shares its colonies: members use each other's Command Tables, storage and workers, and never attack one another."))).build());
            // A button for each of the first two invitations; all of them are
            // listed in the text above.
            for (int i = 0; i < Math.min(2, invites.size()); i++) {
                final String name = invites.get(i);
                addRenderableWidget(Button.builder(Component.literal("Join " + name), b -> {
                    run("prisato faction accept " + name);
                    ask();
                }).bounds(left + (i == 0 ? 0 : 150), top + 102, 148, 20)
                  .tooltip(Tooltip.create(Component.literal("Accept the invitation to " + name + ". You will share colonies with its members."))).build());
            }
        } else {
            // In a faction: the field names other players, and the buttons
            // shown depend on our rank.
            if (mayInvite()) {
                addRenderableWidget(Button.builder(Component.literal("Invite"), b -> {
                    if (!typedName().isEmpty()) {
                        run("prisato faction invite " + typedName());
                        ask();
                    }
                }).bounds(left + 154, top + 79, 70, 20)
                  .tooltip(Tooltip.create(Component.literal("Invite the player named in the box. They have to accept before they join."))).build());
                addRenderableWidget(Button.builder(Component.literal("Kick"), b -> {
                    if (!typedName().isEmpty()) {
                        run("prisato faction kick " + typedName());
                        ask();
                    }
                }).bounds(left + 228, top + 79, 70, 20)
                  .tooltip(Tooltip.create(Component.literal("Remove that player from the faction. You cannot remove someone of your own rank or higher."))).build());
            }
            if (isLeader()) {
                addRenderableWidget(Button.builder(Component.literal("Promote"), b -> {
                    if (!typedName().isEmpty()) {
                        run("prisato faction promote " + typedName());
                        ask();
                    }
                }).bounds(left, top + 102, 72, 20)
                  .tooltip(Tooltip.create(Component.literal("Make that member an officer: they may invite and remove members too."))).build());
                addRenderableWidget(Button.builder(Component.literal("Demote"), b -> {
                    if (!typedName().isEmpty()) {
                        run("prisato faction demote " + typedName());
                        ask();
                    }
                }).bounds(left + 76, top + 102, 72, 20)
                  .tooltip(Tooltip.create(Component.literal("Make that officer a plain member again."))).build());
                addRenderableWidget(Button.builder(Component.literal("Disband"), b -> {
                    run("prisato faction disband");
                    ask();
                }).bounds(left + 228, top + 102, 70, 20)
                  .tooltip(Tooltip.create(Component.literal("Close the faction down. Everyone stops sharing colonies."))).build());
            }
            addRenderableWidget(Button.builder(Component.literal("Leave"), b -> {
                run("prisato faction leave");
                ask();
            }).bounds(left + 152, top + 102, 70, 20)
              .tooltip(Tooltip.create(Component.literal("Leave your faction. If you lead it, the next highest member takes over."))).build());
        }

        // Eight orders in two rows of four, tooltips for the details.
        String[][] orders = {
            {"Follow", "follow", "Your workers follow you and guard you."},
            {"Guard", "guard", "Your workers guard the spot you stand on."},
            {"Stay", "stay", "They stop where they are until you say Work."},
            {"Come", "come", "They walk to you and wait."},
            {"Work", "work", "Release them: back to work for the colony."},
            {"Home", "home", "They walk back to the Command Table."},
            {"Charge", "charge", "They attack-move to where you are looking, in formation."},
            {"Where", "where", "Tells you where your workers are."},
        };
        // Index i goes to column i % 4 and row i / 4. Charge, index 6, lands in column 2 of the
        // second row, 76*2 = 152 px right and 22 px down.
        for (int i = 0; i < orders.length; i++) {
            String cmd = orders[i][1];
            addRenderableWidget(Button.builder(Component.literal(orders[i][0]), b -> run("prisato " + cmd))
                    .bounds(left + (i % 4) * 76, top + 148 + (i / 4) * 22, 72, 20)
                    .tooltip(Tooltip.create(Component.literal(orders[i][2]))).build());
        }
        String[][] forms = {
            {"Line", "line"}, {"Wedge", "wedge"}, {"Column", "column"},
            {"Square", "square"}, {"Circle", "circle"}, {"Loose", "loose"},
        };
        // Six buttons 49 px wide on a 51 px step fill 5*51+49 = 304 px, about the 300 px panel
        // width.
        for (int i = 0; i < forms.length; i++) {
            String cmd = forms[i][1];
            addRenderableWidget(Button.builder(Component.literal(forms[i][0]), b -> run("prisato " + cmd))
                    .bounds(left + i * 51, top + 216, 49, 20)
                    .tooltip(Tooltip.create(Component.literal("The workers with you take this formation."))).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(left + 100, Math.min(top + 248, height - 24), 100, 20).build());
        // Asks for state when the screen opens, and again on every rebuild.
        ask();
    }

    @Override
    public void tick() {
        // Ask the server for fresh faction state every 40 ticks.
        if (++refreshTimer % 40 == 0) ask();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Same layout sums as init, so the text lines up with the widgets.
        int left = width / 2 - 150;
        int top = Math.max(8, height / 2 - 128);
        g.drawCenteredString(font, "Colony", width / 2, top, 0xFFFFFF);
        g.drawString(font, "Faction", left, top + 16, 0xFFD060, true);
        // Without a faction, explain what one does.
        if (faction.isEmpty()) {
            g.drawString(font, "You are in no faction.", left, top + 28, 0xFFFFFF, true);
            g.drawString(font, font.plainSubstrByWidth(
                    "A faction shares its colonies: members use each other's tables, storage and workers,", 300),
                    left, top + 40, 0xAAAAAA, true);
            g.drawString(font, font.plainSubstrByWidth(
                    "see each other's workers, share alerts, and never attack one another.", 300),
                    left, top + 52, 0xAAAAAA, true);
            // Invitations in blue, the note about having none in grey.
            if (invites.isEmpty()) {
                g.drawString(font, "Joining is by invitation. You have none right now.",
                        left, top + 66, 0xAAAAAA, true);
            } else {
                g.drawString(font, "Invited to: " + font.plainSubstrByWidth(String.join(", ", invites), 220),
                        left, top + 66, 0x88CCFF, true);
            }
        } else {
            g.drawString(font, "Your faction: " + faction + " (" + members.size() + ")"
                            + (myRank.isEmpty() ? "" : " - you are " + myRank.toLowerCase(Locale.ROOT)),
                    left, top + 28, 0xFFFFFF, true);
            // Shows at most four members, then a count of the rest: with 7 members, 4 names and
            // "and 3 more".
            for (int i = 0; i < Math.min(4, members.size()); i++) {
                g.drawString(font, font.plainSubstrByWidth("  " + members.get(i), 300),
                        left, top + 40 + i * 10, 0xAAFFAA, true);
            }
            if (members.size() > 4) {
                g.drawString(font, "  and " + (members.size() - 4) + " more",
                        left, top + 80, 0xAAFFAA, true);
            }
            if (!pending.isEmpty()) {
                // At top+68 this line can overlap the fourth member line (top+70) when there are
                // four members and pending invites.
                g.drawString(font, font.plainSubstrByWidth("Invited, waiting: " + String.join(", ", pending), 300),
                        left, top + 68, 0x88CCFF, true);
            }
        }
        g.drawString(font, "Orders for the workers with you", left, top + 134, 0xFFD060, true);
        g.drawString(font, "Formation", left, top + 204, 0xFFD060, true);
        super.render(g, mouseX, mouseY, partialTick);
    }
}
