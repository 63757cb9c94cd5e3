// Stand-in for the platform's config-service annotation giving an example value.
package org.braledex.openam.sm.annotations.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An example value shown to admins. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExampleValue {

    /** The example. */
    String value();
}
