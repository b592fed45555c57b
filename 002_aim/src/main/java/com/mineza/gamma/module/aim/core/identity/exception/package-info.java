@NullMarked
package com.mineza.gamma.module.aim.core.identity.exception;

import org.jspecify.annotations.NullMarked;
