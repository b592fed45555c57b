@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.mcp_prompt;

import org.jspecify.annotations.NullMarked;
