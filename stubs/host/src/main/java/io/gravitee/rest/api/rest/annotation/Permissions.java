// Stand-in for the host's type: the permissions an endpoint requires (any one of them grants access).
package io.gravitee.rest.api.rest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Permissions {
    Permission[] value();
}
