@NullMarked
package com.mineza.gamma.module.aim.infra.adapter.mcp_resource;

import org.jspecify.annotations.NullMarked;
