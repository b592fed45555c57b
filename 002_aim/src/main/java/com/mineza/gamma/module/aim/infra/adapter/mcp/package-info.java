@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.mcp;

import org.jspecify.annotations.NullMarked;
