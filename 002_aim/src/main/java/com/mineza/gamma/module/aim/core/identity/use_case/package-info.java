/**
 * Defaults every type use in this package to non-null under JSpecify.
 */
@NullMarked
package com.mineza.gamma.module.aim.core.identity.use_case;

import org.jspecify.annotations.NullMarked;
