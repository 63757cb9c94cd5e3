// Stand-in for the platform's config-service annotation on attribute methods.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method as a stored attribute. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute {

    /** The position in the schema. */
    int order();

    /** The stored name; empty takes the method name. */
    String name() default "";

    /** The message key of the label. */
    String i18nKey() default "";

    /** The name in the REST resources. */
    String resourceName() default "";

    /** Whether a value must be given. */
    boolean requiredValue() default false;

    /** The validators of the values. */
    Class<?>[] validators() default {};

    /** The class that lists the allowed values. */
    Class<?> choiceValuesClass() default Object.class;

    /** Whether the admin UI hides the attribute. */
    boolean hiddenFromConfigUi() default false;
}
