@NullMarked
package com.mineza.gamma.module.aim.core.mcp.model;

import org.jspecify.annotations.NullMarked;
