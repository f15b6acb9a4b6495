package com.prisato;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-side settings: the RTS camera speed and the saved build hotbar. */
public class ClientConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Range 0.25..4.0 with 1.0 as the default, matching RtsClient's clamp and its "Reset" button.
     */
    public static final ModConfigSpec.DoubleValue CAMERA_SPEED;
    /**
     * Nine item ids, one per hotbar slot; an empty string marks an empty slot.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> HOTBAR;

    public static final ModConfigSpec SPEC;

    static {
        CAMERA_SPEED = BUILDER
            .comment("How fast the RTS camera moves (multiplier).")
            .defineInRange("cameraSpeed", 1.0, 0.25, 4.0);
        // The default is an empty list, not nine blank slots, so readers cannot count on nine
        // entries. The check accepts any String, including ids that name no item.
        HOTBAR = BUILDER
            .comment("The RTS build hotbar: nine item ids, \"\" for an empty slot.")
            .defineListAllowEmpty("hotbar", List.of(), () -> "", o -> o instanceof String);
        // Built after both defines; a value defined after build() would not belong to SPEC.
        SPEC = BUILDER.build();
    }
}
