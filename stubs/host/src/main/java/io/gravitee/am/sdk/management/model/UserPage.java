// Stand-in for the host's type: the identity server (AM) management SDK's page of users.
package io.gravitee.am.sdk.management.model;

import java.util.List;
import lombok.Data;

@Data
public class UserPage {

    private List<User> data;
    private Integer currentPage;
    private Long totalCount;
}
