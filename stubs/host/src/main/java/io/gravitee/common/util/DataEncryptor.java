// Stand-in for the host's type: encrypts and decrypts stored secrets.
package io.gravitee.common.util;

import java.security.GeneralSecurityException;

public interface DataEncryptor {
    String encrypt(String value) throws GeneralSecurityException;

    String decrypt(String value) throws GeneralSecurityException;
}
