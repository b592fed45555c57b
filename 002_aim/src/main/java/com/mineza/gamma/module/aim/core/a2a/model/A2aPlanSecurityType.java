package com.mineza.gamma.module.aim.core.a2a.model;

/** Security types an A2A proxy plan can use. */
public enum A2aPlanSecurityType {
  /**
   * Declaration order sets ordinal(); reordering changes ordinal values and compareTo results.
   */
  KEY_LESS,
  API_KEY,
  OAUTH2,
  JWT,
  MTLS,
}
