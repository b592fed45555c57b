package com.mineza.gamma.module.aim.core.deployable.model;

/** An exported file: its name and its JSON content. */
public record GammaExportFile(String filename, String content) {}
