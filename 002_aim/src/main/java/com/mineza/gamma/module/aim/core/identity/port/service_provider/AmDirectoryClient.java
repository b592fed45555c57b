/*
 * Outbound port for domain-level directory data. It returns the domain itself, its identity
 * providers and its trust domains, can create a trust domain, and reports CIMD status or resolves
 * CIMD metadata. As with the agent port, each call is keyed by organisation, environment and
 * domain ids.
 */
package com.mineza.gamma.module.aim.core.identity.port.service_provider;

import com.mineza.gamma.module.aim.core.identity.model.CimdMetadata;
import com.mineza.gamma.module.aim.core.identity.model.CimdStatus;
import com.mineza.gamma.module.aim.core.identity.model.Domain;
import com.mineza.gamma.module.aim.core.identity.model.IdentityProvider;
import com.mineza.gamma.module.aim.core.identity.model.TrustDomain;

import java.util.List;

    public interface AmDirectoryClient {

        Domain getDomain(String orgId, String envId, String domainId);

        List<IdentityProvider> listIdentityProviders(String orgId, String envId, String domainId);

        List<TrustDomain> listTrustDomains(String orgId, String envId, String domainId);

        /**
         * name and jwksUrl are required here, although TrustDomain allows them to be null.
         */
        TrustDomain createTrustDomain(String orgId, String envId, String domainId,
                                      String name, String jwksUrl);

        CimdStatus getCimdStatus(String orgId, String envId, String domainId);

        /**
         * Turns a client metadata URL, such as NewAgent.cimdUrl, into CimdMetadata for that
         * domain.
         */
        CimdMetadata resolveCimdMetadata(String orgId, String envId, String domainId, String cimdUrl);
    }
