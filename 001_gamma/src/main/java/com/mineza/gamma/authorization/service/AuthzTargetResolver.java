/*
 * Checks deployment targets of the form targetPdpId@tag against the PDPs of one environment.
 * targetOf builds a PDP's target string, and knownTargets applies it to every PDP in the
 * repository. validateTargets first checks each target's shape and then looks for it in that set.
 */
package com.mineza.gamma.authorization.service;

import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;
import com.mineza.gamma.authorization.domain.AuthzTags;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;

import java.util.Set;

/** Targets name the PDP scope an object is deployed to: {@code targetPdpId@tag}, bound to a PDP of the environment. */
public class AuthzTargetResolver {

    private final AuthzPdpRepository pdpRepository;

    public AuthzTargetResolver(AuthzPdpRepository pdpRepository) {
        this.pdpRepository = pdpRepository;
    }

    /**
     * The tag goes through AuthzTags.normalize here, but validateTargets compares submitted
     * strings exactly, so a caller's target must already carry the normalized tag to match.
     */
    public static String targetOf(AuthzPdp pdp) {
        return pdp.targetPdpId() + "@" + AuthzTags.normalize(pdp.tag());
    }

    /** @throws AuthzInvalidArgumentException (an IllegalArgumentException) for a malformed target or one no PDP serves */
    public void validateTargets(String environmentId, Set<String> targets) {
        // A null or empty set passes without reading the repository.
        if (targets == null || targets.isEmpty()) {
            return;
        }
        Set<String> known = knownTargets(environmentId);
        for (String target : targets) {
            // An index of -1 (no '@') or 0 (such as "@eu") is rejected. "pdp@" passes this check
            // and can fail only on membership.
            if (target == null || target.indexOf('@') <= 0) {
                throw new AuthzInvalidArgumentException("target '" + target + "' must be targetPdpId@tag");
            }
            if (!known.contains(target)) {
                throw new AuthzInvalidArgumentException("target '" + target + "' is not served by any PDP of this environment");
            }
        }
    }

    public Set<String> knownTargets(String environmentId) {
        // The repository is read once per call. Two PDPs with the same target collapse into one
        // entry, and the returned set cannot be modified.
        return Set.copyOf(pdpRepository.findAll(environmentId).stream().map(AuthzTargetResolver::targetOf).toList());
    }
}
