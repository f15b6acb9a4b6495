// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/** Marks a class whose static @SubscribeEvent methods the loader registers. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The mod the subscriber belongs to. */
    String modid() default "";

    /** The sides to register on; empty means both. */
    Dist[] value() default {};

    /** The bus the subscriber asks for. */
    Bus bus() default Bus.GAME;

    /** The two buses. */
    enum Bus {
        GAME,
        MOD
    }
}
