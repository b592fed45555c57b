/*
 * Converts CORS settings between the module's CorsConfiguration and the listener's two separate
 * objects, Cors and RequestValidation. Writing goes through toDefinition for the CORS fields and
 * toRequestValidation for the null-byte flag, so a caller needs both to store every setting.
 * Reading goes through toConfiguration(Cors, RequestValidation), which joins both objects back
 * into one configuration. Origin, method and header lists become sets on the way out and lists on
 * the way back.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableCorsCommand;

import io.gravitee.definition.model.v4.listener.http.Cors;
import io.gravitee.definition.model.v4.listener.http.RequestValidation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Maps the deployable CORS settings to and from the HTTP listener's CORS and request validation. */
public final class CorsDefinitionMapper {

    private CorsDefinitionMapper() {}

    /** The listener CORS carrying the settings; the current one is updated in place when there is one. */
    public static Cors toDefinition(CorsConfiguration configuration, @Nullable Cors current) {
        Cors cors = current != null ? current : new Cors();
        cors.setEnabled(configuration.enabled());
        // Each list becomes an insertion-ordered set, so order is kept and repeats are dropped:
        // [a, b, a] is stored as {a, b}; a null list becomes an empty set.
        cors.setAccessControlAllowOrigin(set(configuration.allowOrigin()));
        cors.setAccessControlAllowMethods(set(configuration.allowMethods()));
        cors.setAccessControlAllowHeaders(set(configuration.allowHeaders()));
        cors.setAccessControlExposeHeaders(set(configuration.exposeHeaders()));
        cors.setAccessControlAllowCredentials(configuration.allowCredentials());
        cors.setRunPolicies(configuration.runPolicies());
        // The max age is copied unchanged; toConfiguration uses -1 for it when there is no CORS at
        // all.
        cors.setAccessControlMaxAge(configuration.maxAge());
        cors.setAccessControlAllowPrivateNetwork(configuration.allowPrivateNetwork());
        return cors;
    }

    /**
     * The command is first copied into a CorsConfiguration. Its rejectNullByte is carried along
     * but unused here, because that flag lives in RequestValidation.
     */
    public static Cors toDefinition(UpdateDeployableCorsCommand command, @Nullable Cors current) {
        return toDefinition(toConfiguration(command), current);
    }

    public static RequestValidation toRequestValidation(UpdateDeployableCorsCommand command) {
        return toRequestValidation(command.rejectNullByte());
    }

    private static CorsConfiguration toConfiguration(UpdateDeployableCorsCommand c) {
        return new CorsConfiguration(c.enabled(), c.allowOrigin(), c.allowMethods(), c.allowHeaders(), c.exposeHeaders(), c.allowCredentials(),
            c.runPolicies(), c.maxAge(), c.allowPrivateNetwork(), c.rejectNullByte());
    }

    public static RequestValidation toRequestValidation(CorsConfiguration configuration) {
        return new RequestValidation(configuration.rejectNullByte());
    }

    /**
     * Boolean.TRUE.equals makes a null flag read as false, so the result never carries a null.
     */
    public static RequestValidation toRequestValidation(Boolean rejectNullByte) {
        return new RequestValidation(Boolean.TRUE.equals(rejectNullByte));
    }

    /** The settings of the listener; no CORS reads as disabled CORS. */
    public static CorsConfiguration toConfiguration(@Nullable Cors cors, @Nullable RequestValidation requestValidation) {
        // The null-byte flag comes only from request validation, so it is kept even when the
        // listener has no CORS; a missing validation reads as false.
        boolean rejectNullByte = requestValidation != null && requestValidation.isRejectNullByte();
        if (cors == null) {
            // Defaults when there is no CORS: disabled, empty lists, no credentials, no policies
            // run, max age -1, no private network.
            return new CorsConfiguration(false, List.of(), List.of(), List.of(), List.of(), false, false, -1, false, rejectNullByte);
        }
        return new CorsConfiguration(
            cors.isEnabled(),
            list(cors.getAccessControlAllowOrigin()),
            list(cors.getAccessControlAllowMethods()),
            list(cors.getAccessControlAllowHeaders()),
            list(cors.getAccessControlExposeHeaders()),
            cors.isAccessControlAllowCredentials(),
            cors.isRunPolicies(),
            cors.getAccessControlMaxAge(),
            cors.isAccessControlAllowPrivateNetwork(),
            rejectNullByte
        );
    }

    private static LinkedHashSet<String> set(@Nullable List<String> values) {
        return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
    }

    private static List<String> list(@Nullable Set<String> values) {
        // List.copyOf gives an unmodifiable list in the set's iteration order; a null set reads as
        // an empty list.
        return values == null ? List.of() : List.copyOf(values);
    }
}
