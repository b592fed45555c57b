// Stand-in for the host's type: the identity server (AM) management SDK's trust domain.
package io.gravitee.am.sdk.management.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Data;

@Data
public class TrustDomain {

    private String id;
    private String name;
    private BundleSourceEnum bundleSource;
    private String jwksUrl;

    public enum BundleSourceEnum {
        JWKS_URL("JWKS_URL"),
        SPIFFE_BUNDLE("SPIFFE_BUNDLE");

        private final String value;

        BundleSourceEnum(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        @JsonCreator
        public static BundleSourceEnum fromValue(String value) {
            for (BundleSourceEnum b : values()) {
                if (b.value.equals(value)) {
                    return b;
                }
            }
            return null;
        }
    }
}
