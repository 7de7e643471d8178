/*
 * Marker with no attributes, kept at runtime, for methods or other annotations; several on one
 * element are gathered into DynamicSchedules.
 */
package com.zenbetec.schedule.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(DynamicSchedules.class)
public @interface DynamicScheduled {
}
