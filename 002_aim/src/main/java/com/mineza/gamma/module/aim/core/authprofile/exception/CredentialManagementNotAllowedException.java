package com.mineza.gamma.module.aim.core.authprofile.exception;

import io.gravitee.rest.api.service.exceptions.ForbiddenAccessException;

/** Only administrators and the owner may change or delete a credential. */
public class CredentialManagementNotAllowedException extends ForbiddenAccessException {}
