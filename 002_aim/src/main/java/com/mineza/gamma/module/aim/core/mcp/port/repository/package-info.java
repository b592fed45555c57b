@NullMarked
package com.mineza.gamma.module.aim.core.mcp.port.repository;

import org.jspecify.annotations.NullMarked;
