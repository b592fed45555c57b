package com.mineza.gamma.authorization.domain;

/**
 * The source a registered entity originates from.
 */
public final class AuthzEntitySource {
  public static final String LOCAL = "local";
  public static final String CATALOG = "gravitee-catalog";
  /**
   * AM and APIM are outside CALLER_SOURCE_REGEX, so a caller cannot declare them.
   */
  public static final String AM = "gravitee_am";
  public static final String APIM = "apim";

  /** The sources a caller may declare on a record: {@link #LOCAL} or {@link #CATALOG}. */
  public static final String CALLER_SOURCE_REGEX = "^(" + LOCAL + "|" + CATALOG + ")$";

  private AuthzEntitySource() {
  }
}
