/* Replacement of the core plug-in (not part of the plug-in): tabs of core's citizen admin page. */
package com.draterel.core.citizen.admin;

public enum NpcTab { GENERAL, TALK, SHOP, APPEARANCE }
