// Stand-in for the host's type: a user to create from an external identity provider.
package io.gravitee.rest.api.model;

import lombok.Data;

@Data
public class NewExternalUserEntity {

    private String firstname;
    private String lastname;
    private String email;
    private String source;
    private String sourceId;
    private String picture;
}
