// Stand-in for the host's type: the identity server (AM) management SDK's application (agents are applications of type AGENT).
package io.gravitee.am.sdk.management.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class Application {

    private String id;
    private String name;
    private String description;
    private TypeEnum type;
    /** The agent kind (USER_EMBEDDED, AUTONOMOUS, HOSTED_DELEGATED) of an AGENT application. */
    private String kind;
    private Boolean enabled;
    private Long createdAt;
    private Long updatedAt;
    private List<Map<String, Object>> identityProviders;
    private ApplicationSettings settings;

    public enum TypeEnum {
        WEB("WEB"),
        NATIVE("NATIVE"),
        BROWSER("BROWSER"),
        SERVICE("SERVICE"),
        RESOURCE_SERVER("RESOURCE_SERVER"),
        AGENT("AGENT");

        private final String value;

        TypeEnum(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        @JsonCreator
        public static TypeEnum fromValue(String value) {
            for (TypeEnum t : values()) {
                if (t.value.equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return null;
        }
    }
}
