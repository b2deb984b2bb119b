// Stand-in for the Velocity API.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the plugin's main class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    /**
     * Velocity's version also declares url and dependencies.
     */
    String id();
    String name() default "";
    String version() default "";
    String description() default "";
    String[] authors() default {};
}
