// Stand-in for the host's type: a notification sent through a notifier (e-mail, webhook...) for an API's events.
package io.gravitee.rest.api.model.notification;

import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GenericNotificationConfigEntity {

    private String id;
    private String name;
    private NotificationConfigType configType;
    private String referenceType;
    private String referenceId;
    private String notifier;
    private String config;
    private List<String> hooks;
    private List<String> groups;
    private boolean useSystemProxy;
    private String organizationId;
}
