@NullMarked
package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import org.jspecify.annotations.NullMarked;
