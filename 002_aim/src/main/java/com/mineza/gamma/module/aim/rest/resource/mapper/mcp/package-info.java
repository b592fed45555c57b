@NullMarked
package com.mineza.gamma.module.aim.rest.resource.mapper.mcp;

import org.jspecify.annotations.NullMarked;
