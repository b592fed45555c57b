// Stand-in for the host's type: names the licence feature an endpoint needs; the host server checks it.
package io.gravitee.rest.api.rest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface GraviteeLicenseFeature {
    String value();
}
