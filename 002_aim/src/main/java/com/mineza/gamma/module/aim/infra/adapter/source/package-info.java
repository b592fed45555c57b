/**
 * Makes JSpecify treat types in this package as non-null unless marked otherwise.
 */
@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.source;

import org.jspecify.annotations.NullMarked;
