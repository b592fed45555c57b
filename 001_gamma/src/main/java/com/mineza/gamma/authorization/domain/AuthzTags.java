/*
 * Normalizes a tag by trimming it; a null tag becomes an empty string.
 */
package com.mineza.gamma.authorization.domain;

public final class AuthzTags {

  private AuthzTags() {
  }

  public static String normalize(String tag) {
    return tag == null ? "" : tag.trim();
  }
}
