@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.mcp_tool;

import org.jspecify.annotations.NullMarked;
