@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.mcp_server;

import org.jspecify.annotations.NullMarked;
