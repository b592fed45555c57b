package com.mineza.gamma.authorization.domain;

/**
 * The formats and length limits for entity ids, entity types and sources.
 */
public final class AuthzEntityIdFormat {

  /** The maximum length of an entity id. */
  public static final int MAX_ENTITY_ID_LENGTH = 255;

  /** Entity id grammar for policy references: dot-separated parts of letters, digits, _, : and -. */
  public static final String POLICY_ENTITY_ID_REGEX = "^[A-Za-z0-9_:-]+(?:\\.[A-Za-z0-9_:-]+)*$";

  /**
   * The entity id format of a stored entity: no whitespace, control characters, double quotes, backslashes or
   * / % ; ? #, and not . or ..
   */
  public static final String STORED_ENTITY_ID_REGEX = "^(?!\\.{1,2}$)[^\"\\\\\\s\\p{Cntrl}/%;?#]+$";

  /**
   * What an entity id must look like.
   *
   * <p>
   * Besides `\s`, excludes `\p{Z}` separators (such as non-breaking and ideographic spaces), every `\p{Cc}` control
   * character and `\p{Cf}` format characters like the zero-width joiner (U+200D).
   */
  public static final String ENTITY_ID_REGEX = "^(?!\\.{1,2}$)[^\"\\\\\\s\\p{Z}\\p{Cc}\\p{Cf}/%;?#]+$";

  /** {@link #ENTITY_ID_REGEX} described for a caller. */
  public static final String ENTITY_ID_RULE = "an entity id must not contain whitespace, control or format characters, double quotes, backslashes or / % ; ? #, and must not be . or ..";

  /** The maximum length of an entity type. */
  public static final int MAX_ENTITY_TYPE_LENGTH = 255;

  /** The maximum length of a registered entity's {@link com.mineza.gamma.authorization.domain.AuthzEntity#source()}. */
  public static final int MAX_SOURCE_LENGTH = 64;

  /** The source prefix of SCIM sources. */
  public static final String SCIM_SOURCE_PREFIX = "scim.";

  /** An entity type: one or more identifier parts joined by `::`, each starting with a letter or underscore. */
  public static final String ENTITY_TYPE_REGEX = "^[_a-zA-Z][_a-zA-Z0-9]*(?:::[_a-zA-Z][_a-zA-Z0-9]*)*$";

  /** {@link #ENTITY_TYPE_REGEX} described for a caller. */
  public static final String ENTITY_TYPE_RULE = "an entity type must start each part with a letter or _, then use letters, digits or _, with :: between namespace parts";

  private AuthzEntityIdFormat() {
  }
}
