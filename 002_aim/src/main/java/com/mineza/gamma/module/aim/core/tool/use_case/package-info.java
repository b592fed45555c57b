@NullMarked
package com.mineza.gamma.module.aim.core.tool.use_case;

import org.jspecify.annotations.NullMarked;
