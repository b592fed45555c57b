/**
 * Makes types in this package non-null by default, unless annotated otherwise.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.config.llm;

import org.jspecify.annotations.NullMarked;
