// Stand-in for frodo-api's com.fernandocejas.frodo.annotation.RxLogObservable (not served by any
// registry). Frodo's weaving plugin is not used here, so the annotation only marks methods.
package com.fernandocejas.frodo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD})
public @interface RxLogObservable {
}
