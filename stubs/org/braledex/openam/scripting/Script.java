// Stand-in for the platform's annotation that marks a config attribute as a script of a context.
package org.braledex.openam.scripting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a config method whose value is a script of the named context.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Script {

    /**
     * The script context name.
     */
    String value();
}
