/*
 * The visibility levels a Provider checks; a null visibility becomes RESTRICTED.
 */
package com.mineza.gamma.module.aim.core.provider.model;

public enum ProviderVisibility {
  RESTRICTED,
  EVERYONE
}
