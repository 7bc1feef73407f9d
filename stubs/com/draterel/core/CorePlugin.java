/* Replacement of the core plug-in (not part of the plug-in): core's plug-in object, used to open core's pages. */
package com.draterel.core;

import com.draterel.core.citizen.CitizenService;
import com.draterel.core.shop.ShopService;

public final class CorePlugin {
    private static volatile CorePlugin instance;

    private CorePlugin() {}

    /** The running core, or null before CoreRuntime.start. */
    public static CorePlugin getInstance() { return instance; }

    static void start() { instance = new CorePlugin(); }

    static void stop() { instance = null; }

    public CitizenService getCitizenService() { return CitizenService.getInstance(); }

    public ShopService getShopService() { return ShopService.getInstance(); }
}
