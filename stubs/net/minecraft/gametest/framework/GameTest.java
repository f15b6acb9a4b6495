// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A game test method: static, taking a GameTestHelper. The template is the structure it runs on
 * (empty: the method's name); an empty namespace means the holder's mod id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "";

    String templateNamespace() default "";

    int timeoutTicks() default 100;

    long setupTicks() default 0L;

    String batch() default "defaultBatch";
}
