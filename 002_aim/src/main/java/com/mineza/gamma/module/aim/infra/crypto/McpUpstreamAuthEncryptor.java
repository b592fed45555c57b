package com.mineza.gamma.module.aim.infra.crypto;

import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.McpUpstreamAuthConnectorMapper;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Encrypts the secret fields of an upstream-auth snapshot before it is persisted and decrypts them back when
 * the record is read, using the AIM {@link CredentialEncryptor}. Encrypted values are marked with an
 * {@code enc:v1:} prefix so {@link #decryptMap(Map)} can tell ciphertext from a legacy plaintext value.
 */
public class McpUpstreamAuthEncryptor {

    private static final Logger log = NodeLoggerFactory.getLogger(McpUpstreamAuthEncryptor.class);

    /** The McpUpstreamAuth fields that are secrets and must be encrypted/decrypted. */
    static final Set<String> SECRET_KEYS = Set.of("apiKey", "token", "password", "clientSecret");

    /**
     * Both encryption and decryption test for this prefix. Changing it makes existing encrypted
     * values read as legacy plaintext, so they come back still encrypted.
     */
    private static final String ENCRYPTED_PREFIX = "enc:v1:";

    private final CredentialEncryptor credentialEncryptor;

    public McpUpstreamAuthEncryptor(CredentialEncryptor credentialEncryptor) {
        this.credentialEncryptor = credentialEncryptor;
    }

    public Map<String, Object> encryptMap(Map<String, Object> snapshot) {
        return transform(snapshot, false);
    }

    public Map<String, Object> decryptMap(Map<String, Object> snapshot) {
        return transform(snapshot, true);
    }

    /** Encrypts the secret fields of the given upstream auth via its connector map. */
    public McpUpstreamAuth encrypt(McpUpstreamAuth upstreamAuth) {
        if (upstreamAuth == null) {
            return null;
        }
        // Goes through the connector map, so only SECRET_KEYS entries change and every other field
        // passes through as it was.
        return McpUpstreamAuthConnectorMapper.fromConnectorMap(encryptMap(McpUpstreamAuthConnectorMapper.toConnectorMap(upstreamAuth)));
    }

    /** Decrypts the secret fields of the given upstream auth via its connector map. */
    public McpUpstreamAuth decrypt(McpUpstreamAuth upstreamAuth) {
        if (upstreamAuth == null) {
            return null;
        }
        return McpUpstreamAuthConnectorMapper.fromConnectorMap(decryptMap(McpUpstreamAuthConnectorMapper.toConnectorMap(upstreamAuth)));
    }

    /**
     * Returns a new map and never modifies the input; a null snapshot gives null. Non-string
     * values under secret keys are copied unchanged.
     */
    private Map<String, Object> transform(Map<String, Object> snapshot, boolean decrypt) {
        if (snapshot == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        snapshot.forEach((key, value) -> {
            if (value instanceof String stringValue && SECRET_KEYS.contains(key)) {
                if (decrypt) {
                    result.put(key, decryptField(key, stringValue));
                } else {
                    // A value that already carries the prefix is kept, which makes encrypting
                    // twice a no-op. For example, "enc:v1:abc" stays "enc:v1:abc" and is not
                    // wrapped a second time.
                    String alreadyEncrypted = stringValue.startsWith(ENCRYPTED_PREFIX) ? stringValue : ENCRYPTED_PREFIX + credentialEncryptor.encrypt(stringValue);
                    result.put(key, alreadyEncrypted);
                }
            } else {
                result.put(key, value);
            }
        });
        return result;
    }

    /**
     * Decrypt a single secret field. A value without the {@code enc:v1:} prefix is a legacy plaintext value
     * and is returned as-is. A value that can no longer be decrypted yields an empty string.
     */
    private String decryptField(String key, String stored) {
        if (!stored.startsWith(ENCRYPTED_PREFIX)) {
            return stored;
        }
        try {
            return credentialEncryptor.decrypt(stored.substring(ENCRYPTED_PREFIX.length()));
        } catch (RuntimeException e) {
            // Degrade to an empty value instead of failing the whole read, so the record still loads.
            log.error("Failed to decrypt field '{}' (key rotated or absent); returning empty value so the record loads", key, e);
            return "";
        }
    }
}
