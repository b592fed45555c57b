@NullMarked
package com.mineza.gamma.module.aim.core.mcp.use_case;

import org.jspecify.annotations.NullMarked;
