// Stand-in for the host's type: the identity server (AM) management SDK's CIMD URL validation body.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class CimdValidationRequest {

    private String url;

    public CimdValidationRequest url(String url) {
        this.url = url;
        return this;
    }
}
