/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.config.mongo;

import org.jspecify.annotations.NullMarked;
