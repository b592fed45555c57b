@NullMarked
package com.mineza.gamma.module.aim.rest.resource.mapper;

import org.jspecify.annotations.NullMarked;
