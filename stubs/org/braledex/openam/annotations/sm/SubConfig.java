// Stand-in for the platform's config-service annotation on sub-config lists.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that returns the named sub-configs of one type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubConfig {
}
