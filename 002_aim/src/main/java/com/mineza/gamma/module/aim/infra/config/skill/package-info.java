/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.config.skill;

import org.jspecify.annotations.NullMarked;
