/**
 * Makes every type in this error package non-null by default under JSpecify.
 */
@NullMarked
package com.mineza.gamma.module.aim.rest.resource.error;

import org.jspecify.annotations.NullMarked;
