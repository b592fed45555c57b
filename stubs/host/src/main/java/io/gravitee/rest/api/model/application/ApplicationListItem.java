// Stand-in for the host's type: an application as listed by the application service.
package io.gravitee.rest.api.model.application;

import io.gravitee.rest.api.model.PrimaryOwnerEntity;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApplicationListItem {

    private String id;
    private String name;
    private String description;
    private String environmentId;
    private String status;
    private PrimaryOwnerEntity primaryOwner;
    private Date createdAt;
}
