package com.mineza.gamma.module.aim.core.ai_workspace.model;

/** A budget whose routing differs from the workspace router. */
public record RouterDivergence(String budgetId, String budgetName, RouterDefinition routing) {}
