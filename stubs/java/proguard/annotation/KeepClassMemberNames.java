// Stand-in for ProGuard's proguard.annotation.KeepClassMemberNames (proguard-annotations jar, not on Maven Central in a usable form here):
// a marker annotation telling the shrinker what to keep; it has no effect at build or run time.
package proguard.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface KeepClassMemberNames {
}
