package com.torrotro.deployit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration item as one of its properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationItemProperty {

    /**
     * Display size of a property value. DEFAULT is replaced by SMALL or MEDIUM depending on the type.
     */
    public enum Size {
        DEFAULT, SMALL, MEDIUM, LARGE
    }

    /**
     * A blank label is derived from the field name.
     */
    String label() default "";

    /**
     * A blank description falls back to the label.
     */
    String description() default "";

    boolean required() default false;

    /**
     * Password values are stored encoded.
     */
    boolean password() default false;

    boolean editable() default true;

    /**
     * Identifying properties decide whether two CIs are similar, and cannot be overridden.
     */
    boolean identifying() default false;

    boolean discoveryParam() default false;

    boolean discoveryRequired() default false;

    String category() default "";

    Size size() default Size.DEFAULT;
}
