package com.mineza.gamma.module.aim.core.provider.model;

/** Whether a connection accepts a given credential, and how a rejection should be worded. */
public enum CredentialFit {
  /** This connection accepts the credential. */
  FITS,
  /** Wrong for this particular publisher, but a service account would do — say what to attach. */
  PUBLISHER_NEEDS_SERVICE_ACCOUNT,
  /** A service account needs a project to name the endpoint. */
  PROJECT_REQUIRED
}
