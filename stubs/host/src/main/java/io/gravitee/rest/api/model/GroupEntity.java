// Stand-in for the host's type: a group of users.
package io.gravitee.rest.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupEntity {

    private String id;
    private String name;
}
