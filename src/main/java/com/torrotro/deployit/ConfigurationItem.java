package com.torrotro.deployit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a configuration item (CI) type. Each concrete CI class carries its own annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationItem {

    /**
     * Description of the CI type, as shown by the CLI's describe.
     */
    String description() default "";

    String category() default "";

    /**
     * A discoverable CI type must implement {@link Discoverable}.
     */
    boolean discoverable() default false;
}
