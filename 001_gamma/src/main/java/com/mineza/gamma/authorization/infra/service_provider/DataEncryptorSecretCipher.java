/*
 * Adapts Gravitee's DataEncryptor to the SecretCipher interface, passing each call straight
 * through and wrapping its checked GeneralSecurityException in an unchecked IllegalStateException,
 * so callers need no try block.
 */
package com.mineza.gamma.authorization.infra.service_provider;

import com.mineza.gamma.authorization.api.SecretCipher;

import io.gravitee.common.util.DataEncryptor;

import java.security.GeneralSecurityException;

/**
 * {@link SecretCipher} over Gravitee's {@link DataEncryptor}.
 */
public class DataEncryptorSecretCipher implements SecretCipher {

    private final DataEncryptor dataEncryptor;

    public DataEncryptorSecretCipher(DataEncryptor dataEncryptor) {
        this.dataEncryptor = dataEncryptor;
    }

    @Override
    public String encrypt(String plaintext) {
        try {
            return dataEncryptor.encrypt(plaintext);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to encrypt a SCIM token", e);
        }
    }

    @Override
    public String decrypt(String ciphertext) {
        try {
            return dataEncryptor.decrypt(ciphertext);
        } catch (GeneralSecurityException e) {
            // The underlying exception is kept as the cause, and the message points at a changed
            // encryption secret, one reason a stored token may no longer decrypt.
            throw new IllegalStateException(
                "Failed to decrypt a stored SCIM token — was the encryption secret changed?",
                e
            );
        }
    }
}
