// Stand-in for the host's type: an installed notifier plugin.
package io.gravitee.rest.api.model.notification;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotifierEntity {

    private String id;
    private String type;
    private String name;
}
