// Stand-in for the platform's config-service annotation on duration attributes.
package org.braledex.openam.sm.annotations.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The unit a stored duration is given in. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TimeUnit {

    /** The unit. */
    java.util.concurrent.TimeUnit value();
}
