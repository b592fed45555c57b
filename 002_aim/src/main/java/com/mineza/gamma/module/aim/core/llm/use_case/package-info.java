/**
 * Makes types in this package non-null by default, under JSpecify.
 */
@NullMarked
package com.mineza.gamma.module.aim.core.llm.use_case;

import org.jspecify.annotations.NullMarked;
