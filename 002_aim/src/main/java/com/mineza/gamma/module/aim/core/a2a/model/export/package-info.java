@NullMarked
package com.mineza.gamma.module.aim.core.a2a.model.export;

import org.jspecify.annotations.NullMarked;
