/*
 * Masks connection-setting secrets for output and merges edited settings with stored ones. Secrets
 * that were left out or masked are carried over. redacted returns a deep copy with the proxy
 * password removed and each non-null keyStore or trustStore secret replaced by MASKED. carriedOver
 * deep-copies the edit, restores masked store secrets, and copies back the proxy password and any
 * stores the edit left out. It then drops entries the edit set to null. Neither method modifies
 * its input maps.
 */
package com.mineza.gamma.module.aim.core.shared;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public final class ConnectionSettingsSecrets {

    // The value returned in place of a stored secret.
    public static final String MASKED = "********";

    private static final String PROXY = "proxy";
    private static final String PASSWORD = "password";
    private static final String SSL = "ssl";

    // The proxy fields that identify it, and the store entries under ssl.
    private static final List<String> PROXY_IDENTITY = List.of("host", "port", "username");
    private static final List<String> STORES = List.of("keyStore", "trustStore");
    private static final String STORE_TYPE = "type";
    private static final List<String> STORE_SECRETS = List.of("password", "keyPassword", "content", "keyContent");

    private ConnectionSettingsSecrets() {}

    public static @Nullable Map<String, Object> redacted(@Nullable Map<String, Object> settings) {
        if (settings == null) {
            return null;
        }
        var copy = copyOf(settings);
        if (copy.get(PROXY) instanceof Map<?, ?> proxy) {
            // The proxy password is removed rather than masked; carriedOver restores a missing or
            // blank password when the proxy identity is unchanged.
            proxy.remove(PASSWORD);
        }
        if (copy.get(SSL) instanceof Map<?, ?> ssl) {
            // Only secrets with a non-null value are masked, so an absent or null secret stays as
            // it was.
            STORES
                .stream()
                .map(ssl::get)
                .filter(Map.class::isInstance)
                .map(store -> (Map<?, ?>) store)
                .forEach(store ->
                    STORE_SECRETS
                        .stream()
                        .filter(secret -> store.get(secret) != null)
                        .forEach(secret -> put(store, secret, MASKED))
                );
        }
        return copy;
    }

    public static Map<String, Object> carriedOver(
        Map<String, Object> edited,
        @Nullable Map<String, Object> stored
    ) {
        var result = copyOf(edited);
        // This step runs first, so each masked value is either swapped for the stored secret or
        // rejected with ValidationDomainException before anything else is merged.
        restoreMaskedStoreSecrets(result, stored);
        if (stored != null) {
            if (result.get(PROXY) instanceof Map<?, ?> proxy && stored.get(PROXY) instanceof Map<?, ?> storedProxy) {
                // Host, port and username must all match by equals; changing any one of them, such
                // as the port, stops the old password from being reused.
                var sameProxy = PROXY_IDENTITY.stream().allMatch(key -> Objects.equals(proxy.get(key), storedProxy.get(key)));
                // A missing or blank password counts as left alone. An explicit null does not,
                // since isBlank(null) is false, so it is not restored and dropRemoved deletes it.
                var leftAlone = !proxy.containsKey(PASSWORD) || isBlank(proxy.get(PASSWORD));
                if (leftAlone && sameProxy && storedProxy.get(PASSWORD) != null) {
                    put(proxy, PASSWORD, storedProxy.get(PASSWORD));
                }
            }
            if (stored.get(SSL) instanceof Map<?, ?> storedSsl) {
                var ssl = result.get(SSL) instanceof Map<?, ?> existing ? existing : null;
                for (var store : STORES) {
                    // A store is copied from storage only when the edited ssl map has no key for
                    // it. A key that is present, even with a null value, means the edit decided,
                    // and a null there is removed later.
                    if (storedSsl.get(store) == null || (ssl != null && ssl.containsKey(store))) {
                        continue;
                    }
                    if (ssl == null) {
                        ssl = new LinkedHashMap<>();
                        result.put(SSL, ssl);
                    }
                    put(ssl, store, copyValue(storedSsl.get(store)));
                }
            }
        }
        // This must come last, because null markers have to survive the carry-over checks above to
        // tell removal apart from omission.
        dropRemoved(result);
        return result;
    }

    // A masked secret in an edited store stands for the stored one: it is restored only
    // when the stored store has the same type and holds that secret; otherwise it has to
    // be entered again.
    private static void restoreMaskedStoreSecrets(Map<String, Object> edited, @Nullable Map<String, Object> stored) {
        if (!(edited.get(SSL) instanceof Map<?, ?> ssl)) {
            return;
        }
        // A missing stored ssl map or store is read as an empty map, so any masked secret then
        // fails the check and is rejected.
        var storedSsl = stored != null && stored.get(SSL) instanceof Map<?, ?> found ? found : Map.<Object, Object>of();
        for (var store : STORES) {
            if (!(ssl.get(store) instanceof Map<?, ?> editedStore)) {
                continue;
            }
            var storedStore =
                storedSsl.get(store) instanceof Map<?, ?> found ? found : Map.<Object, Object>of();
            // Two stores that both lack a type read null and count as the same type.
            var sameStore = Objects.equals(editedStore.get(STORE_TYPE), storedStore.get(STORE_TYPE));
            for (var secret : STORE_SECRETS) {
                if (!MASKED.equals(editedStore.get(secret))) {
                    continue;
                }
                if (sameStore && storedStore.get(secret) != null) {
                    put(editedStore, secret, storedStore.get(secret));
                    continue;
                }
                throw new ValidationDomainException(
                    "The " + secret + " of the " + store + " was not entered: enter it again for the new " + store + "."
                );
            }
        }
    }

    private static void dropRemoved(Map<String, Object> settings) {
        if (
            settings.get(PROXY) instanceof Map<?, ?> proxy &&
            proxy.containsKey(PASSWORD) &&
            proxy.get(PASSWORD) == null
        ) {
            proxy.remove(PASSWORD);
        }
        // Stores explicitly set to null are removed.
        if (settings.get(SSL) instanceof Map<?, ?> ssl) {
            STORES.stream().filter(store -> ssl.containsKey(store) && ssl.get(store) == null).forEach(ssl::remove);
        }
    }

    private static boolean isBlank(@Nullable Object value) {
        // Only an empty or whitespace-only String is blank; null and values that are not strings
        // are not.
        return value instanceof String text && text.isBlank();
    }

    // The maps are typed with wildcards, so the write goes through a raw view.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void put(Map<?, ?> map, String key, Object value) {
        ((Map) map).put(key, value);
    }

    private static Map<String, Object> copyOf(Map<String, Object> source) {
        return (Map<String, Object>) copyValue(source);
    }

    /**
     * Recursively copies nested maps and lists so changes to the result stay off the source; keys
     * become strings through String.valueOf, and other values are shared.
     */
    private static Object copyValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            var copy = new LinkedHashMap<String, Object>();
            map.forEach((key, nested) -> copy.put(String.valueOf(key), nested == null ? null : copyValue(nested)));
            return copy;
        }
        if (value instanceof List<?> list) {
            var copy = new ArrayList<Object>(list.size());
            list.forEach(nested -> copy.add(nested == null ? null : copyValue(nested)));
            return copy;
        }
        return value;
    }
}
