package com.prisato.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The design-world menu: save the plot as a blueprint and leave, leave without saving, or clear
 *  the plot. Closing it goes back to building; /prisato design opens it again. */
public class DesignScreen extends Screen {

    public DesignScreen() {
        // The title carries the design name, read once when the screen is built.
        super(Component.translatable("gui.prisato.design_title", BlueprintClient.designName()));
    }

    @Override
    protected void init() {
        int x = width / 2 - 80;
        int y = height / 2 - 40;
        addRenderableWidget(Button.builder(Component.translatable("gui.prisato.design_save"), b -> act(2))
                .bounds(x, y, 160, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.prisato.design_leave"), b -> act(3))
                .bounds(x, y + 24, 160, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.prisato.design_clear"), b -> act(4))
                .bounds(x, y + 48, 160, 20).build());
        // Back only closes the menu; nothing is sent.
        addRenderableWidget(Button.builder(Component.translatable("gui.prisato.design_back"), b -> onClose())
                .bounds(x, y + 72, 160, 20).build());
    }

    /** 2 save and leave, 3 leave without saving, 4 clear the plot. */
    private void act(int action) {
        // The action code picks what the server does; the name is the current design's. The third
        // field stays empty for all three actions.
        BlueprintClient.send(action, BlueprintClient.designName(), "");
        // Closes right after sending, without waiting for an answer.
        onClose();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, height / 2 - 60, 0xFFFFFF);
    }
}
