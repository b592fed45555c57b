// Stand-in for the host's type: the signed-in user with the identity provider it comes from.
package io.gravitee.rest.api.idp.api.authentication;

public interface UserDetails {
    String getSource();

    String getSourceId();

    String getId();

    String getUsername();
}
