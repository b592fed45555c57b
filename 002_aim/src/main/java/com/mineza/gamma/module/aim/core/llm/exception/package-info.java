/**
 * Makes every type in this exception package non-null by default.
 */
@NullMarked
package com.mineza.gamma.module.aim.core.llm.exception;

import org.jspecify.annotations.NullMarked;
