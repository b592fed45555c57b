@NullMarked
package com.mineza.gamma.module.aim.core.tool.model;

import org.jspecify.annotations.NullMarked;
