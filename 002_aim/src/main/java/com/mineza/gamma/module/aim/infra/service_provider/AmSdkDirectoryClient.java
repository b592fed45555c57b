/*
 * Reads domain-level AM data (the domain, its identity providers, trust domains and CIMD settings)
 * and creates JWKS trust domains. Each method resolves the API handles for the (org, domain) pair
 * and converts the SDK result into core model records inside the `Future`'s `map`. It then blocks
 * on that `Future` with `AmSdkInvocations.await`. The class holds no state beyond the injected
 * factory and mapper, so calls are independent and need no particular order.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.identity.model.CimdMetadata;
import com.mineza.gamma.module.aim.core.identity.model.CimdStatus;
import com.mineza.gamma.module.aim.core.identity.model.Domain;
import com.mineza.gamma.module.aim.core.identity.model.IdentityProvider;
import com.mineza.gamma.module.aim.core.identity.model.TrustDomain;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;
import com.mineza.gamma.module.aim.infra.adapter.identity.CimdAdapter;

import io.gravitee.am.sdk.management.model.CimdValidationRequest;
import io.gravitee.am.sdk.management.model.FilteredIdentityProviderInfo;
import io.gravitee.am.sdk.management.model.NewTrustDomain;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * {@code AmDirectoryClient} implementation backed by the AM management SDK. Covers
 * domain lookup, identity providers, trust domains and CIMD status/metadata.
 */
@RequiredArgsConstructor
public class AmSdkDirectoryClient implements AmDirectoryClient {

    private final AmSdkClientFactory clientFactory;
    /**
     * Used only by `resolveCimdMetadata`, where `CimdAdapter` needs it to map the validation
     * response.
     */
    private final ObjectMapper objectMapper;

    @Override
    public Domain getDomain(String orgId, String envId, String domainId) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        // Only the id, name and hrid of the domain are kept.
        return AmSdkInvocations.<Domain>await(apis
                .domains()
                .findDomain(apis.amOrganizationId(), apis.environmentId(), domainId)
                .map(d -> new Domain(d.getId(), d.getName(), d.getHrid())));
    }

    @Override
    public List<IdentityProvider> listIdentityProviders(String orgId, String envId, String domainId) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        return AmSdkInvocations.await(apis
                .identityProviders()
                .listIdentityProviders(apis.amOrganizationId(), apis.environmentId(), domainId, false)
                .<List<IdentityProvider>>map(idps -> {
                    List<IdentityProvider> out = new ArrayList<>();
                    for (FilteredIdentityProviderInfo idp : idps) {
                        // Each provider is reduced to its id, name and type, in the order AM
                        // returns them.
                        out.add(new IdentityProvider(idp.getId(), idp.getName(), idp.getType()));
                    }
                    return out;
                }));
    }

    /** Lists the domain-scoped trust domains. */
    @Override
    public List<TrustDomain> listTrustDomains(String orgId, String envId, String domainId) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        return AmSdkInvocations.await(apis
                .trustDomains()
                .listTrustDomains(apis.amOrganizationId(), apis.environmentId(), domainId)
                .<List<TrustDomain>>map(tds -> {
                    List<TrustDomain> out = new ArrayList<>();
                    for (io.gravitee.am.sdk.management.model.TrustDomain td : tds) {
                        out.add(new TrustDomain(
                                td.getId(),
                                td.getName(),
                                td.getBundleSource() != null ? td.getBundleSource().getValue() : null,
                                td.getJwksUrl()));
                    }
                    return out;
                }));
    }

    /** Creates a domain-scoped JWKS trust domain (bundle source {@code JWKS_URL}). */
    @Override
    public TrustDomain createTrustDomain(String orgId, String envId, String domainId, String name, String jwksUrl) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        NewTrustDomain body = new NewTrustDomain();
        body.setName(name);
        // The bundle source is always `JWKS_URL`, so the given `jwksUrl` is the trust domain's
        // only key source.
        body.setBundleSource(NewTrustDomain.BundleSourceEnum.JWKS_URL);
        body.setJwksUrl(jwksUrl);
        return AmSdkInvocations.await(apis.trustDomains()
                .createTrustDomain(apis.amOrganizationId(), apis.environmentId(), domainId, body)
                .map(td -> new TrustDomain(
                        td.getId(),
                        td.getName(),
                        td.getBundleSource() != null ? td.getBundleSource().getValue() : null,
                        td.getJwksUrl())));
    }

    /** Reads the domain's current {@code oidc.cimdSettings.enabled} flag. */
    @Override
    public CimdStatus getCimdStatus(String orgId, String envId, String domainId) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        return AmSdkInvocations.await(apis.domains()
                .findDomain(apis.amOrganizationId(), apis.environmentId(), domainId)
                .map(domain -> {
                    // CIMD counts as enabled only when the domain, its OIDC block and its CIMD
                    // settings are all present and the flag is `Boolean.TRUE`. A missing level or
                    // a null flag yields false.
                    boolean enabled = domain != null
                            && domain.getOidc() != null
                            && domain.getOidc().getCimdSettings() != null
                            && Boolean.TRUE.equals(
                                    domain.getOidc().getCimdSettings().getEnabled());
                    return new CimdStatus(enabled);
                }));
    }

    /** Validates the CIMD URL with AM and maps the response through {@link CimdAdapter}. */
    @Override
    public CimdMetadata resolveCimdMetadata(String orgId, String envId, String domainId, String url) {
        var apis = clientFactory.forOrgDomain(orgId, domainId);
        // The validation request carries only the URL.
        CimdValidationRequest body = new CimdValidationRequest().url(url);
        return AmSdkInvocations.await(apis.domains()
                .validateCimdUrl(apis.amOrganizationId(), apis.environmentId(), domainId, body)
                .map(response -> CimdAdapter.toCimdMetadata(response, objectMapper)));
    }
}
