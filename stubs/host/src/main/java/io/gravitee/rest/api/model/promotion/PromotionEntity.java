// Stand-in for the host's type: a request to promote an API to another environment.
package io.gravitee.rest.api.model.promotion;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PromotionEntity {

    private String id;
    private String apiId;
    private String sourceEnvironmentId;
    private String targetEnvironmentId;
    private String targetEnvironmentName;
    private Status status;
    private String author;
    private Date createdAt;

    public enum Status {
        TO_BE_VALIDATED,
        ACCEPTED,
        REJECTED,
    }
}
