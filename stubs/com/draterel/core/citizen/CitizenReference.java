/* Replacement of the core plug-in (not part of the plug-in): one place that names a citizen. */
package com.draterel.core.citizen;

public record CitizenReference(String source, String label, String detail, boolean blocking) {}
