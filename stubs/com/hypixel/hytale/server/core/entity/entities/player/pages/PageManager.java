/* Stand-in for the game server API (not part of the plug-in): the custom page a player has open. Besides the
 * game's members it has console members (describe, click, type, dismiss) that act as the player's client. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Out;
import standin.UiReport;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PageManager {
    private final Player player;
    private CustomUIPage page; // guarded by this

    public PageManager(Player player) {
        this.player = player;
    }

    /** Shows the page (replacing and dismissing the open one) and builds it. */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        if (page == null) { // no page: closes the open one
            CustomUIPage open = getCustomPage();
            if (open != null) closed(open, "closed");
            return;
        }
        CustomUIPage old;
        synchronized (this) {
            old = this.page;
            this.page = page;
        }
        if (old != null && old != page) {
            old.manager = null;
            old.onDismiss(old.ref, old.store);
        }
        page.ref = ref;
        page.store = store;
        page.manager = this;
        show(page);
        if (page.manager == this) Out.say(who(), "page opened: " + CustomUIPage.name(page));
    }

    public synchronized CustomUIPage getCustomPage() {
        return page;
    }

    /** Builds the page from scratch into a fresh client state; a failing build closes it again and throws. */
    void show(CustomUIPage p) {
        p.state.reset();
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        try {
            p.build(p.ref, ui, events, p.store);
        } catch (RuntimeException e) {
            synchronized (this) {
                if (page == p) page = null;
            }
            p.manager = null;
            throw e;
        }
        if (p.manager == this) p.state.apply(ui, events, false);
    }

    /** The page stops being shown: prints "page <how>: Class", then runs its onDismiss. */
    void closed(CustomUIPage p, String how) {
        synchronized (this) {
            if (page != p) return;
            page = null;
        }
        p.manager = null;
        Out.say(who(), "page " + how + ": " + CustomUIPage.name(p));
        p.onDismiss(p.ref, p.store);
    }

    // ---- stand-in members (the console acting as the player's client) ----

    /** The open page: its class, documents, values, bindings and typed input. */
    public String describe() {
        CustomUIPage p = getCustomPage();
        return p == null ? "no page open\n" : "page " + CustomUIPage.name(p) + "\n" + p.state.describe();
    }

    /** Clicks an element: fires its binding (Activating, else ValueChanged, else any). False when nothing fires. */
    public boolean click(String selector) {
        CustomUIPage p = getCustomPage();
        Map<String, String> data = p == null ? null : p.state.event(selector, false);
        if (data == null) {
            Out.say(who(), p == null ? "no page open for click " + selector
                    : "nothing bound to " + selector + " on " + CustomUIPage.name(p));
            return false;
        }
        fire(p, data);
        return true;
    }

    /** Enters a value into an input (selector with or without ".Value"); fires its ValueChanged binding if any. */
    public boolean type(String selector, String value) {
        CustomUIPage p = getCustomPage();
        if (p == null) {
            Out.say(who(), "no page open for input " + selector);
            return false;
        }
        p.state.type(selector, value);
        Map<String, String> data = p.state.event(selector, true);
        if (data != null) fire(p, data);
        return true;
    }

    /** The player dismisses the open page (Esc): prints "page dismissed: Class" and runs onDismiss. */
    public void dismiss() {
        CustomUIPage p = getCustomPage();
        if (p == null) return;
        runOnWorld(() -> closed(p, "dismissed"));
    }

    /** Decodes and handles the event on the world thread, waiting for it (unless already on that thread). */
    private void fire(CustomUIPage p, Map<String, String> data) {
        runOnWorld(() -> {
            if (p.manager != this) return; // closed or replaced meanwhile
            try {
                p.dispatch(data);
            } catch (RuntimeException e) {
                UiReport.problem(CustomUIPage.name(p) + ": event " + data + " failed: " + e);
                e.printStackTrace();
            }
        });
    }

    private void runOnWorld(Runnable task) {
        World world = player.getWorld();
        if (world == null || world.isInThread()) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        world.execute(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) Out.say(who(), "(the world thread did not answer in 10 s)");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    String who() {
        PlayerRef ref = player.getPlayerRef();
        return ref == null ? "?" : ref.getUsername();
    }
}
