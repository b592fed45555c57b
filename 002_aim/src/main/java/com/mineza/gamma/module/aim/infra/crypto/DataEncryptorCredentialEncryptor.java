/*
 * Adapts the platform's DataEncryptor to the CredentialEncryptor port by delegating both
 * directions. The checked GeneralSecurityException becomes an unchecked IllegalStateException that
 * keeps the original cause.
 */
package com.mineza.gamma.module.aim.infra.crypto;

import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import io.gravitee.common.util.DataEncryptor;
import java.security.GeneralSecurityException;

/** {@link CredentialEncryptor} over the host's {@link DataEncryptor}. */
public class DataEncryptorCredentialEncryptor implements CredentialEncryptor {

    private final DataEncryptor dataEncryptor;

    public DataEncryptorCredentialEncryptor(DataEncryptor dataEncryptor) {
        this.dataEncryptor = dataEncryptor;
    }

    @Override
    public String encrypt(String plainText) {
        try {
            return dataEncryptor.encrypt(plainText);
        } catch (GeneralSecurityException e) {
            // The plaintext stays out of the message.
            throw new IllegalStateException("Failed to encrypt a credential", e);
        }
    }

    @Override
    public String decrypt(String cipherText) {
        try {
            return dataEncryptor.decrypt(cipherText);
        } catch (GeneralSecurityException e) {
            // The failure is reported as a possible change of the encryption secret, since data
            // stored under another secret cannot be read back; the ciphertext itself is kept out
            // of the message.
            throw new IllegalStateException("Failed to decrypt a stored credential; was the encryption secret changed?", e);
        }
    }
}
