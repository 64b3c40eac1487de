package de.vw.exam.server.shared.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the interceptors of a bean. The container does not read this annotation: the same
 * interceptors are bound to the bean in META-INF/ejb-jar.xml.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExamInterceptors {

    /** The interceptor classes, in the order they run. */
    Class<?>[] value();
}
