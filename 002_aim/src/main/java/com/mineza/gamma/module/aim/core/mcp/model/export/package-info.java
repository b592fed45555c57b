@NullMarked
package com.mineza.gamma.module.aim.core.mcp.model.export;

import org.jspecify.annotations.NullMarked;
