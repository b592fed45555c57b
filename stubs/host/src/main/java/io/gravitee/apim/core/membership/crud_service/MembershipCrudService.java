// Stand-in for the host's type: writes memberships.
package io.gravitee.apim.core.membership.crud_service;

public interface MembershipCrudService {
    void delete(String membershipId);
}
