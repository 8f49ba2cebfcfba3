package kd.ai.nova.core.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in of the AI library's tool parameter annotation: the argument's name in the call's JSON
 * ({@link #name()}, or the parameter's own name when empty), its description and whether the tool
 * needs it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ToolParam {

    String name() default "";

    String description() default "";

    boolean required() default true;
}
