@NullMarked
package com.mineza.gamma.module.aim.rest.resource.identity;

import org.jspecify.annotations.NullMarked;
