package com.mineza.gamma.authorization.api;

/** Encrypts secrets before they are stored and decrypts them when used. */
public interface SecretCipher {
    String encrypt(String plaintext);

    String decrypt(String ciphertext);
}
