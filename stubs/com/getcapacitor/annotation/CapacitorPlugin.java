// Stand-in for Capacitor's annotation of the same name (Capacitor is not served on Maven Central):
// names the plugin and its permission aliases, which the stand-in Plugin reads at run time.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
    Permission[] permissions() default {};
}
