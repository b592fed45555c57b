@NullMarked
package com.mineza.gamma.module.aim.core.deployable.use_case;

import org.jspecify.annotations.NullMarked;
