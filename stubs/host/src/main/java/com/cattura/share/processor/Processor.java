// Stand-in for the capture agent: the annotations that mark a plug-in's services and their parameters.
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Processor {

    interface Factory {

        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
        @interface Service {
            String description() default "";

            @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
            @interface Parameter {
                String name();
            }
        }
    }
}
