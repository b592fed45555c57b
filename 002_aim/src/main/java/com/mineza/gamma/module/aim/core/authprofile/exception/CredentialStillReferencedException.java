/*
 * A validation error with the code credential.still_referenced.
 */
package com.mineza.gamma.module.aim.core.authprofile.exception;

import com.mineza.gamma.module.aim.core.authprofile.model.ConsumerFamily;
import io.gravitee.apim.core.exception.ValidationDomainException;
import java.util.List;

/** A credential cannot be deleted while consumers of a family still use it. */
public class CredentialStillReferencedException extends ValidationDomainException {

    public CredentialStillReferencedException(ConsumerFamily family, List<String> consumerNames) {
        // The message names the family label and joins the consumers with commas: PROVIDER with
        // [a, b] reads "still used by provider a, b".
        super(
            "The credential is still used by " + family.label() + " " + String.join(", ", consumerNames) + ". Remove it from them first.",
            "credential.still_referenced"
        );
    }
}
