/**
 * Under JSpecify, unannotated types in this package default to non-null.
 */
@NullMarked
package com.mineza.gamma.module.aim.rest.resource;

import org.jspecify.annotations.NullMarked;
