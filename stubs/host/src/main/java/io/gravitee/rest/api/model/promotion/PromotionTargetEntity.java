// Stand-in for the host's type: an environment an API can be promoted to.
package io.gravitee.rest.api.model.promotion;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PromotionTargetEntity {

    private String id;
    private String name;
    private String organizationId;
}
