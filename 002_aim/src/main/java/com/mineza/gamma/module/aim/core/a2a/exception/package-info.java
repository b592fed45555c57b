@NullMarked
package com.mineza.gamma.module.aim.core.a2a.exception;

import org.jspecify.annotations.NullMarked;
