// Stand-in for the host's type: an event published for the gateways.
package io.gravitee.repository.management.model;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import lombok.Data;

@Data
public class Event {

    private String id;
    private EventType type;
    private Set<String> environments;
    private Map<String, String> properties;
    private String payload;
    private Date createdAt;
    private Date updatedAt;

    /**
     * Only two property keys are held here; the host enum defines more.
     */
    public enum EventProperties {
        API_ID("api_id"),
        CREDENTIAL_ID("credential_id");

        private final String value;

        EventProperties(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
