// Stand-in for the host's type: a user of the platform.
package io.gravitee.rest.api.model;

import lombok.Data;

@Data
public class UserEntity {

    private String id;
    private String organizationId;
    private String firstname;
    private String lastname;
    private String email;
    private String source;
    private String sourceId;
    private String picture;

    /** "firstname lastname" when both are known, else the one known, else the email, else the id. */
    public String getDisplayName() {
        if (firstname != null && lastname != null) {
            return firstname + " " + lastname;
        }
        if (firstname != null || lastname != null) {
            return firstname != null ? firstname : lastname;
        }
        return email != null ? email : id;
    }
}
