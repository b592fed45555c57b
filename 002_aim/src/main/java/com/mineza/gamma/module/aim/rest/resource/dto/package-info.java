@NullMarked
package com.mineza.gamma.module.aim.rest.resource.dto;

import org.jspecify.annotations.NullMarked;
