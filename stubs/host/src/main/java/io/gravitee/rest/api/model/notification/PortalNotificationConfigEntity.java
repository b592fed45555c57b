// Stand-in for the host's type: the portal notifications a user chose for an API (hooks, and groups to notify).
package io.gravitee.rest.api.model.notification;

import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PortalNotificationConfigEntity {

    private NotificationConfigType configType;
    private String referenceType;
    private String referenceId;
    private String user;
    private List<String> hooks;
    private List<String> groups;
    private String organizationId;
}
