/*
 * Lists three severity levels, declared in the order ERROR, WARNING, INFO.
 */
package com.draterel.quests.admin;

public enum Severity { ERROR, WARNING, INFO }
