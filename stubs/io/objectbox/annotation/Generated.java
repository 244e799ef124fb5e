/*
 * Stand-in for ObjectBox's io.objectbox.annotation.Generated, which no served ObjectBox release
 * holds: it marks code that ObjectBox's generator wrote, with a hash of that code.
 */
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
public @interface Generated {
    int value();
}
