// Stand-in for the host's type: an API key of a subscription.
package io.gravitee.apim.core.api_key.model;

import java.time.ZonedDateTime;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiKeyEntity {

    private String id;
    private String key;
    private String subscriptionId;
    private boolean revoked;
    private boolean paused;
    private ZonedDateTime expireAt;
    private ZonedDateTime createdAt;

    public boolean isExpired() {
        return expireAt != null && expireAt.isBefore(ZonedDateTime.now());
    }
}
