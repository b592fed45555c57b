// Stand-in for the host's type: the identity server (AM) management SDK's page of roles.
package io.gravitee.am.sdk.management.model;

import java.util.List;
import lombok.Data;

@Data
public class RolePage {

    private List<Role> data;
    private Integer currentPage;
    private Long totalCount;
}
