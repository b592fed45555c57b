@NullMarked
package com.mineza.gamma.module.aim.infra.repository.mcp;

import org.jspecify.annotations.NullMarked;
