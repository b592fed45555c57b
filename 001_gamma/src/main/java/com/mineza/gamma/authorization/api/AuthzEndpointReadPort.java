package com.mineza.gamma.authorization.api;

import com.mineza.gamma.authorization.core.endpoint.model.AuthzEndpoint;

import java.util.List;

/** Reads the AuthZEN endpoints (host APIs) that serve a PDP. */
public interface AuthzEndpointReadPort {
    List<AuthzEndpoint> findByTargetPdpId(String environmentId, String targetPdpId);
}
