package com.mineza.gamma.module.aim.core.llm.model;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A reference to a secret field of an authentication profile credential, written into a model parameter override as
 * {@code #credentials.get('<uuid>', '<field>', #secret_field_access_control_var)}.
 *
 * @param authProfileId the credential the expression reads.
 * @param field the credential secret field it reads.
 */
public record CredentialReference(UUID authProfileId, String field) {
    /**
     * Both components are mandatory, and a null fails at construction with the given message.
     */
    public CredentialReference {
        Objects.requireNonNull(authProfileId, "authProfileId is required");
        Objects.requireNonNull(field, "field is required");
    }

    /**
     * The secret field read for each credential strategy.
     */
    static final String BEARER_FIELD = "token";

    /**
     * Each strategy reads its own field name. secretOf maps each strategy to exactly one of these.
     */
    static final String API_KEY_FIELD = "value";
    static final String SERVICE_ACCOUNT_FIELD = "serviceAccountKey";
    /**
     * Every generated expression passes this variable as its third argument.
     */
    private static final String SECRET_FIELD_MARKER = "#secret_field_access_control_var";

    /**
     * The credential reference of a profile, or empty when its strategy carries no secret to expand.
     */
    public static Optional<CredentialReference> secretOf(UUID authProfileId, AuthProfileStrategy strategy) {
        // This switch has no default, so a new AuthProfileStrategy constant will not compile until
        // it is mapped. BASIC and OAUTH2 yield empty.
        return switch (strategy) {
            case BEARER -> Optional.of(new CredentialReference(authProfileId, BEARER_FIELD));
            case API_KEY -> Optional.of(new CredentialReference(authProfileId, API_KEY_FIELD));
            case SERVICE_ACCOUNT -> Optional.of(new CredentialReference(authProfileId, SERVICE_ACCOUNT_FIELD));
            case BASIC, OAUTH2 -> Optional.empty();
        };
    }

    /**
     * Whitespace after '#' is allowed. The \b means "#credentialsX" does not match, but "#
     * credentials.get(" does.
     */
    private static final Pattern EXPRESSION_VARIABLE = Pattern.compile("#\\s*credentials\\b");

    /**
     * Whether a value uses the credentials variable.
     *
     * <p>Deliberately broad: it matches the variable rather than the exact shape of {@link #expression()}.
     */
    public static boolean isReference(@Nullable String value) {
        return value != null && EXPRESSION_VARIABLE.matcher(value).find();
    }

    /**
     * Whether any string reachable from the value, map keys included, carries a credential reference. Records, maps
     * and collections are walked recursively.
     */
    public static boolean isReferencedIn(@Nullable Object value) {
        // Only strings can carry a reference. Numbers, enums and other leaves give false.
        return switch (value) {
            case null -> false;
            case String text -> isReference(text);
            // Components are read through their accessors, so a failing accessor surfaces as
            // IllegalStateException from read.
            case Record record -> Arrays.stream(record.getClass().getRecordComponents()).anyMatch(component -> isReferencedIn(read(component, record)));
            case Map<?, ?> map -> map.entrySet().stream().anyMatch(entry -> isReferencedIn(entry.getKey()) || isReferencedIn(entry.getValue()));
            case Collection<?> items -> items.stream().anyMatch(CredentialReference::isReferencedIn);
            default -> false;
        };
    }

    /**
     * Matches the credential uuid of a {@code #credentials.get('<uuid>'} call.
     *
     * <p>Narrower than {@link #isReference}: the id must be written in uuid form.
     */
    private static final Pattern CREDENTIAL_ID = Pattern.compile(
        "#\\s*credentials\\s*\\.\\s*get\\s*\\(\\s*'" +
            "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})'"
    );

    /**
     * The credential ids named by the references carried anywhere in the value, in encounter order.
     */
    public static Set<UUID> credentialIdsIn(@Nullable Object value) {
        // The LinkedHashSet keeps first-seen order and collapses repeats of the same id.
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        collectCredentialIds(value, ids);
        return ids;
    }

    // Walks values like isReferencedIn, collecting every id found; one string may carry several.
    private static void collectCredentialIds(@Nullable Object value, Set<UUID> ids) {
        switch (value) {
            // The pattern admits only uuid-shaped ids, so UUID.fromString accepts every match. All
            // matches in one string are collected.
            case String text -> CREDENTIAL_ID.matcher(text).results().forEach(match -> ids.add(UUID.fromString(match.group(1))));
            case Record record -> Arrays.stream(record.getClass().getRecordComponents()).forEach(
                component -> collectCredentialIds(read(component, record), ids)
            );
            case Map<?, ?> map -> map.forEach((key, entry) -> {
                collectCredentialIds(key, ids);
                collectCredentialIds(entry, ids);
            });
            case Collection<?> items -> items.forEach(item -> collectCredentialIds(item, ids));
            // Null and non-walkable values contribute no ids.
            case null, default -> {}
        }
    }

    private static @Nullable Object read(RecordComponent component, Record record) {
        try {
            Method accessor = component.getAccessor();
            // Without setAccessible, invoking accessors of records that are not public would fail
            // reflectively.
            accessor.setAccessible(true);
            return accessor.invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + component.getName() + " of " + record.getClass().getName(), e);
        }
    }

    /**
     * The SpEL expression substituted in the model parameter override.
     */
    public String expression() {
        // For field "token", this produces
        // {#credentials.get('<uuid>','token',#secret_field_access_control_var)}. Both isReference
        // and CREDENTIAL_ID match this output.
        return "{#credentials.get('" + authProfileId + "','" + field + "'," + SECRET_FIELD_MARKER + ")}";
    }
}
