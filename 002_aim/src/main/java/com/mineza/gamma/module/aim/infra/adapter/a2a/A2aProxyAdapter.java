package com.mineza.gamma.module.aim.infra.adapter.a2a;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxy;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.model.A2aStatus;
import com.mineza.gamma.module.aim.infra.adapter.shared.V4HttpApiDefinitionAdapter;

import io.gravitee.common.component.Lifecycle;
import io.gravitee.repository.management.model.Api;
import io.gravitee.repository.management.model.LifecycleState;
import io.gravitee.repository.management.model.Visibility;
import io.gravitee.rest.api.model.v4.api.ApiEntity;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Translates APIM v4 HTTP API records into the A2A capability's
 * {@link A2aProxy} domain model.
 *
 * <ul>
 *   <li>{@link #toCoreModel(Api)} — the lightweight view, from the APIM
 *       {@link Api} entity.</li>
 *   <li>{@link #toCoreModel(Api, io.gravitee.definition.model.v4.Api, ObjectMapper)}
 *       — the same view enriched with the context path and endpoint target read
 *       from the v4 definition.</li>
 *   <li>{@link #toCoreModel(ApiEntity)} — from APIM's {@link ApiEntity}; only the
 *       running/stopped projection of its state is carried.</li>
 *   <li>{@link #toCoreDetail(Api, io.gravitee.definition.model.v4.Api, ObjectMapper)}
 *       — the detail, from the APIM {@link Api} entity plus its v4
 *       {@link io.gravitee.definition.model.v4.Api definition}. {@code phases}
 *       stays empty.</li>
 * </ul>
 */
public final class A2aProxyAdapter {

    /**
     * Static helpers only, so instances are never created.
     */
    private A2aProxyAdapter() {}

    /**
     * Maps an APIM v4 HTTP API record to its A2A proxy domain model — the lightweight
     * view.
     *
     * @param source the APIM {@link Api} record
     * @return the {@link A2aProxy} domain model; never {@code null}
     */
    public static A2aProxy toCoreModel(Api source) {
        // The lightweight view passes only id, name and status; nothing is read from a deployed
        // definition.
        return A2aProxy.fromApim(source.getId(), source.getName(), toStatus(source.getLifecycleState()));
    }

    /**
     * Maps an APIM v4 HTTP API plus its v4 definition to its A2A proxy domain model
     * — the lightweight view enriched with the deployed context path and endpoint
     * target.
     *
     * @param source       the APIM {@link Api} record
     * @param v4Definition the v4 deployed definition, or {@code null} when none is deployed
     * @param objectMapper the JSON mapper reading {@code endpointGroups[].endpoints[].configuration}
     * @return the {@link A2aProxy} domain model; never {@code null}
     */
    public static A2aProxy toCoreModel(
        Api source,
        io.gravitee.definition.model.v4.@Nullable Api v4Definition,
        ObjectMapper objectMapper
    ) {
        // The second component is always null on this path, and the context path and target both
        // come from a definition that may be null.
        return new A2aProxy(
            source.getId(),
            null,
            V4HttpApiDefinitionAdapter.extractContextPath(v4Definition),
            source.getName(),
            toStatus(source.getLifecycleState()),
            V4HttpApiDefinitionAdapter.extractEndpointConfigurationField(v4Definition, "target", objectMapper)
        );
    }

    /**
     * Maps APIM's {@link ApiEntity} to its A2A proxy domain model.
     *
     * <p>{@code status} is read from the entity's flat {@code state}
     * ({@code STARTED} → running, else stopped).</p>
     *
     * @param source the APIM {@link ApiEntity} record
     * @return the {@link A2aProxy} domain model; never {@code null}
     */
    public static A2aProxy toCoreModel(ApiEntity source) {
        return A2aProxy.fromApim(source.getId(), source.getName(), toStatus(source.getState()));
    }

    /**
     * Maps an APIM v4 HTTP API plus its v4 definition to the full A2A proxy detail.
     * The context path and endpoint {@code target} are lifted from the definition
     * through {@link V4HttpApiDefinitionAdapter}, and the {@code upstreamAuth} block is
     * read off the endpoint's {@code configuration}. {@code phases} stays empty.
     *
     * @param source       the APIM {@link Api} record
     * @param v4Definition the v4 deployed definition, or {@code null} when none is deployed
     * @param objectMapper the JSON mapper reading the endpoint {@code configuration}
     * @return the full {@link A2aProxyDetail} model; never {@code null}
     */
    public static A2aProxyDetail toCoreDetail(
        Api source,
        io.gravitee.definition.model.v4.@Nullable Api v4Definition,
        ObjectMapper objectMapper
    ) {
        // The second, ninth and thirteenth components are always null here, and phases is an
        // immutable empty list.
        return new A2aProxyDetail(
            source.getId(),
            null,
            source.getName(),
            toStatus(source.getLifecycleState()),
            source.getVersion(),
            toVisibility(source.getVisibility()),
            toInstant(source.getCreatedAt()),
            toInstant(source.getUpdatedAt()),
            null,
            source.getDescription(),
            V4HttpApiDefinitionAdapter.extractContextPath(v4Definition),
            V4HttpApiDefinitionAdapter.extractEndpointConfigurationField(v4Definition, "target", objectMapper),
            null,
            A2aProxyDefinitionReader.upstreamAuthOf(v4Definition, objectMapper),
            List.of()
        );
    }

    /**
     * A null state, like any state other than STARTED, reads as STOPPED; the == comparison never
     * dereferences the argument.
     */
    static A2aStatus toStatus(@Nullable LifecycleState state) {
        return state == LifecycleState.STARTED ? A2aStatus.RUNNING : A2aStatus.STOPPED;
    }

    /** {@link ApiEntity#getState()} returns the runtime lifecycle, not APIM's {@link LifecycleState}. */
    static A2aStatus toStatus(Lifecycle.State state) {
        // This overload is needed because ApiEntity exposes Lifecycle.State rather than
        // LifecycleState. Anything but STARTED, including null, reads as STOPPED.
        return state == Lifecycle.State.STARTED ? A2aStatus.RUNNING : A2aStatus.STOPPED;
    }

    /**
     * Maps the APIM {@link Visibility} onto the domain {@link A2aProxyDetail.Visibility}.
     * Returns {@code null} when the API carries no visibility.
     */
    static A2aProxyDetail.@Nullable Visibility toVisibility(@Nullable Visibility visibility) {
        if (visibility == null) {
            return null;
        }
        // There is no default branch, so the switch must cover every APIM Visibility constant, and
        // a new constant fails compilation instead of mapping silently.
        return switch (visibility) {
            case PUBLIC -> A2aProxyDetail.Visibility.PUBLIC;
            case PRIVATE -> A2aProxyDetail.Visibility.PRIVATE;
        };
    }

    /** Bridging an APIM {@link Date} (the {@link Api} record) onto a core {@link Instant}. */
    static @Nullable Instant toInstant(@Nullable Date date) {
        // Missing timestamps stay null rather than defaulting to a point in time.
        return date == null ? null : date.toInstant();
    }
}
