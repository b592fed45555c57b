package com.mineza.gamma.module.aim.core.provider.model;

/** Whether a model id suits the connection that will serve it. */
public enum ModelIdFit {
  /** Usable as is. */
  FITS,
  /** Not a well-formed model id. */
  MALFORMED,
  /** A family served by another publisher — a Claude id against a Google connection. */
  OTHER_PUBLISHER
}
