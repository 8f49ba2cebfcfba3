package kd.ai.nova.core.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in of the AI library's tool annotation: marks a method the model may call. The tool's name
 * is {@link #name()}, or the method's name when that is empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {

    String name() default "";

    String description() default "";
}
