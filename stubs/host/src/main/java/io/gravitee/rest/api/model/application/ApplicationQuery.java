// Stand-in for the host's type: the criteria of an application search (a null criterion matches all).
package io.gravitee.rest.api.model.application;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ApplicationQuery {

    /** Only the applications this user owns. */
    private String user;
    /** Part of the name, whatever its case. */
    private String name;
    private String status;
}
