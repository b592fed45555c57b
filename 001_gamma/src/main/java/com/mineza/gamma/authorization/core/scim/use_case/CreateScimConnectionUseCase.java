/*
 * Creates a SCIM connection in a fixed order: validate the command, resolve the sync limit and
 * cron, refuse a slug whose source already has entities, then build the connection with defaults
 * and an encrypted token. It then reads the directory's ServiceProviderConfig with the plaintext
 * token and attaches the outcome. After that it saves, writes a created audit entry and computes
 * the next scheduled run. Discovery runs before the save, so whatever outcome the client returns
 * is stored with the new connection.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditEvent;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditSnapshot;
import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.api.SecretCipher;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimScheduleDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimSlugHasEntitiesException;
import com.mineza.gamma.authorization.core.scim.model.CreateScimConnectionCommand;
import com.mineza.gamma.authorization.core.scim.model.ScimAttributeMapping;
import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;
import com.mineza.gamma.authorization.core.scim.model.ScimConfigValues;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMode;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderDiscovery;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimCronParser;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryResult;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.utils.TimeProvider;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Creates a SCIM connection: checks the settings, seals the token, reads what the directory supports and stores it. */
@UseCase
@AllArgsConstructor
public class CreateScimConnectionUseCase {

    private final ScimConnectionRepository connectionRepository;
    private final AuthzEntityRepository entityRepository;
    private final SecretCipher secretCipher;
    private final AuthzAuditPort auditPort;
    private final ScimCronParser cronParser;
    private final ScimScheduleDomainService schedule;
    private final ScimConfigValues config;
    private final ScimDiscoveryClient discoveryClient;

    public Output execute(Input input) {
        CreateScimConnectionCommand command = input.command();
        AuthzValidators.validate(command);
        String environmentId = command.environmentId();
        // A missing limit is resolved with config.maxEntities, and the resolved value is then
        // checked against that same maximum.
        int syncLimit = ScimConnection.syncLimitOrDefault(command.syncLimit(), config.maxEntities());
        ScimConnection.requireSyncLimitWithin(syncLimit, config.maxEntities());
        // The cron is checked by the parser; the value returned here may be null and is stored as
        // is.
        String cron = ScimCronValidation.requireValidOrNull(command.cron(), cronParser);

        // Only the total of a one-item page is used, so entities are counted without loading them;
        // any count above zero throws with that count.
        long leftBehind = entityRepository
            .findPage(
                environmentId,
                new AuthzEntityFilter(null, ScimConnection.SOURCE_PREFIX + command.slug(), null, null, null, null),
                Pageable.of(1, 1)
            )
            .total();
        if (leftBehind > 0) {
            throw new ScimSlugHasEntitiesException(environmentId, command.slug(), leftBehind);
        }

        // Resolved once because both the connection and sealSecret depend on it.
        ScimAuthType authType = ScimConnection.authTypeOrDefault(command.authType());
        // A random UUID becomes the id. Optional auth fields pass through authFieldOrNull, and the
        // token is encrypted by secretCipher before sealSecret sees it.
        ScimConnection connection = ScimConnection.of(
            UUID.randomUUID().toString(),
            command.name(),
            command.slug(),
            command.baseUrl(),
            authType,
            ScimConnection.authFieldOrNull(command.authPrincipal()),
            ScimConnection.authFieldOrNull(command.authValuePrefix()),
            ScimConnection.authFieldOrNull(command.tokenEndpoint()),
            ScimConnection.authFieldOrNull(command.tokenScope()),
            ScimConnection.sealSecret(authType, secretCipher.encrypt(command.token())),
            ScimConnection.identifierAttributePathOrDefault(command.identifierAttributePath()),
            ScimConnection.scopeOrDefault(command.scope()),
            cron,
            ScimConnection.toggleOrDefaultOn(command.enabled()),
            ScimConnection.toggleOrDefaultOn(command.deactivateAbsent()),
            syncLimit,
            ScimPaginationMode.orDefault(command.paginationMode()),
            ScimAttributeMapping.orDefault(command.attributeMapping()),
            environmentId
        );

        // The credential is built from the plaintext command token passed in directly, not from
        // the sealed value on the connection.
        ScimDiscoveryResult read = discoveryClient.discover(connection.baseUrl(), connection.credential(command.token()));
        Instant now = TimeProvider.instantNow();
        // A new connection has no earlier discovery, so null is passed as the previous copy.
        connection = connection.withDiscovery(ScimProviderDiscovery.from(null, read.outcome(), read.config(), read.detail(), now));

        // Per the repository contract a slug clash throws here, before any audit entry; the audit
        // snapshot is taken from the saved connection.
        ScimConnection saved = connectionRepository.save(connection);
        auditPort.record(
            AuthzAuditEntry.scimConnection(
                input.caller(),
                AuthzScimConnectionAuditEvent.SCIM_CONNECTION_CREATED,
                saved.id(),
                null,
                AuthzScimConnectionAuditSnapshot.of(saved)
            )
        );
        // nextRunAt is computed from the saved connection with a null second argument and becomes
        // null when the schedule returns empty.
        return new Output(saved, schedule.nextRunAt(saved, null).orElse(null));
    }

    public record Input(AuthzCallerContext caller, CreateScimConnectionCommand command) {}

    public record Output(ScimConnection connection, @Nullable Instant nextRunAt) {}
}
