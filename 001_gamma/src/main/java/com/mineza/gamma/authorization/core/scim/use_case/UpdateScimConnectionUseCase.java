/*
 * Applies a full set of new settings to an existing connection in the command's environment. The
 * command is validated, the connection is loaded, and the sync limit and cron are checked. The
 * token is then either freshly encrypted and sealed, or carried over from the stored connection.
 * The updated connection is saved and audited with before and after snapshots. The output pairs it
 * with the next scheduled run, computed from the saved connection and its latest run.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditEvent;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditSnapshot;
import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.api.SecretCipher;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimScheduleDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionNotFoundException;
import com.mineza.gamma.authorization.core.scim.model.ScimAttributeMapping;
import com.mineza.gamma.authorization.core.scim.model.ScimConfigValues;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.UpdateScimConnectionCommand;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimCronParser;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.utils.TimeProvider;

import java.time.Instant;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Replaces a connection's settings; the slug stays as created, and an absent token keeps the stored one. */
@UseCase
@AllArgsConstructor
public class UpdateScimConnectionUseCase {

    private final ScimConnectionRepository connectionRepository;
    private final SecretCipher secretCipher;
    private final AuthzAuditPort auditPort;
    private final ScimCronParser cronParser;
    private final ScimSyncRunRepository runRepository;
    private final ScimScheduleDomainService schedule;
    private final ScimConfigValues config;

    public Output execute(Input input) {
        UpdateScimConnectionCommand command = input.command();
        AuthzValidators.validate(command);
        String environmentId = command.environmentId();
        ScimConnection existing = connectionRepository
            .findById(environmentId, command.id())
            .orElseThrow(() -> new ScimConnectionNotFoundException(environmentId, command.id()));
        // The limit and cron are checked before the token is touched, so a rejected value stops
        // the update before any encryption or save.
        ScimConnection.requireSyncLimitWithin(command.syncLimit(), config.maxEntities());
        String cron = ScimCronValidation.requireValidOrNull(command.cron(), cronParser);

        String encryptedToken;
        // A null Optional and an empty one both keep the stored token.
        if (command.token() != null && command.token().isPresent()) {
            // The new secret is encrypted first and then sealed together with the command's auth
            // type.
            encryptedToken = ScimConnection.sealSecret(command.authType(), secretCipher.encrypt(command.token().get()));
        } else {
            // Reuse of the old token is gated by the stored connection against the new auth type,
            // base URL and token endpoint, and this check runs before any save.
            existing.requireStoredSecretReusableFor(command.authType(), command.baseUrl(), command.tokenEndpoint());
            encryptedToken = existing.encryptedToken();
        }

        // Blank optional auth fields are normalised by authFieldOrNull, and scope and attribute
        // mapping fall back to their defaults when absent.
        ScimConnection updated = existing.update(
            command.name(),
            command.baseUrl(),
            command.authType(),
            ScimConnection.authFieldOrNull(command.authPrincipal()),
            ScimConnection.authFieldOrNull(command.authValuePrefix()),
            ScimConnection.authFieldOrNull(command.tokenEndpoint()),
            ScimConnection.authFieldOrNull(command.tokenScope()),
            encryptedToken,
            command.identifierAttributePath(),
            ScimConnection.scopeOrDefault(command.scope()),
            cron,
            command.enabled(),
            command.deactivateAbsent(),
            command.syncLimit(),
            command.paginationMode(),
            ScimAttributeMapping.orDefault(command.attributeMapping()),
            TimeProvider.instantNow()
        );
        ScimConnection saved = connectionRepository.save(updated);
        // The before-snapshot comes from the connection as loaded, and the after-snapshot from
        // what the repository returned.
        auditPort.record(
            AuthzAuditEntry.scimConnection(
                input.caller(),
                AuthzScimConnectionAuditEvent.SCIM_CONNECTION_UPDATED,
                saved.id(),
                AuthzScimConnectionAuditSnapshot.of(existing),
                AuthzScimConnectionAuditSnapshot.of(saved)
            )
        );
        // latest is null when the connection has no run yet, and an empty schedule result becomes
        // a null nextRunAt.
        var latest = runRepository.findLatest(environmentId, saved.id()).orElse(null);
        return new Output(saved, schedule.nextRunAt(saved, latest).orElse(null));
    }

    public record Input(AuthzCallerContext caller, UpdateScimConnectionCommand command) {}

    public record Output(ScimConnection connection, @Nullable Instant nextRunAt) {}
}
