/*
 * The two kinds an authorization entity can be: principal or resource.
 */
package com.mineza.gamma.authorization.domain;

public enum AuthzEntityKind {
  PRINCIPAL,
  RESOURCE
}
