// Stand-in for the platform's config-service annotation on config interfaces.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a config interface and names its service. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {

    /** Where the settings live. */
    Scope scope();

    /** The service name; empty takes the enclosing interface's. */
    String name() default "";

    /** The message file of the labels. */
    String i18nFile() default "";

    /** The name in the REST resources. */
    String resourceName() default "";

    /** The message key of the description. */
    String descriptionKey() default "";

    /** Where the settings of a config interface live. */
    enum Scope {
        /** The service as a whole. */
        SERVICE,
        /** Settings shared by all realms. */
        GLOBAL,
        /** Settings per realm. */
        REALM
    }
}
