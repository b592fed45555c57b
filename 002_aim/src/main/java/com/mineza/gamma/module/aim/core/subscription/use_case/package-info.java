@NullMarked
package com.mineza.gamma.module.aim.core.subscription.use_case;

import org.jspecify.annotations.NullMarked;
