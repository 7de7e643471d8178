/*
 * Holds repeated DynamicScheduled annotations; when one element carries several, Java stores them
 * here, and value() returns them in the order they were written.
 */
package com.zenbetec.schedule.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container annotation that aggregates several {@link DynamicScheduled} annotations.
 */
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DynamicSchedules {

    DynamicScheduled[] value();

}
