// Stand-in for the host's type: a user as an identity provider knows it.
package io.gravitee.rest.api.model.providers;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {

    private String reference;
    private String source;
    private String sourceId;
    private String firstname;
    private String lastname;
    private String email;
    private String picture;
}
