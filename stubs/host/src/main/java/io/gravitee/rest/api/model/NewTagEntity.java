// Stand-in for the host's type: a sharding tag to create.
package io.gravitee.rest.api.model;

import lombok.Data;

@Data
public class NewTagEntity {

    private String key;
    private String name;
}
