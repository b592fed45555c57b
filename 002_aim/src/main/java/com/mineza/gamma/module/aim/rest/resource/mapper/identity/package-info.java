@NullMarked
package com.mineza.gamma.module.aim.rest.resource.mapper.identity;

import org.jspecify.annotations.NullMarked;
