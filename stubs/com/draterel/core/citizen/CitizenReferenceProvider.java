/* Replacement of the core plug-in (not part of the plug-in): reports the places that name a citizen. */
package com.draterel.core.citizen;

import java.util.List;

@FunctionalInterface
public interface CitizenReferenceProvider {
    List<CitizenReference> find(String citizenId);
}
