package com.mineza.gamma.module.aim.core.shared.port;

/**
 * Reversible encryption of secrets that must be stored and later read back.
 */
public interface CredentialEncryptor {
    /**
     * @return a ciphertext representation of {@code plainText} safe to persist.
     */
    String encrypt(String plainText);

    /**
     * @return the original plaintext of {@code cipherText}, as produced by {@link #encrypt(String)}.
     */
    String decrypt(String cipherText);
}
