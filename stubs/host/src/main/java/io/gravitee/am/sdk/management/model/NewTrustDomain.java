// Stand-in for the host's type: the identity server (AM) management SDK's trust domain creation body.
package io.gravitee.am.sdk.management.model;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Data;

@Data
public class NewTrustDomain {

    private String name;
    private BundleSourceEnum bundleSource;
    private String jwksUrl;

    public enum BundleSourceEnum {
        JWKS_URL("JWKS_URL");

        private final String value;

        BundleSourceEnum(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }
}
