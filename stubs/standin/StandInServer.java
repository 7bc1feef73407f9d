/*
 * Stand-in for the game server (not part of the plug-in): one default world, the core replacement and the
 * plug-in named by manifest.json, driven one console line at a time (the console and the tests use it).
 */
package standin;

import com.draterel.core.CoreRuntime;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.ChatMessage;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;
import org.zuxaw.plugin.api.RPGLevelingAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Drives the plug-in from text lines. start reads manifest.json, builds the plug-in by reflection,
 * runs its setup and start hooks, and registers its entity systems with the world store. run then
 * turns each line into joins, chat, command dispatch, UI clicks, NPC actions or item actions. Work
 * that touches entities goes to the world thread through onWorld and is awaited there. idle then
 * lets the world settle, so run can return the Out lines printed since the line began. All actions
 * share the players map, keyed by lower-case name. stop runs only once and undoes start in reverse
 * order.
 */
public final class StandInServer {
    private static final long IDLE_WAIT_MS = 10_000;
    private static final long COMMAND_WAIT_S = 10;
    private static final String NPC_INTERACTION = "quest_npc_interaction";

    private final World world;
    private final JavaPlugin plugin;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = new ConsoleSender();
    private volatile boolean stopped;

    private StandInServer(World world, JavaPlugin plugin) {
        this.world = world;
        this.plugin = plugin;
    }

    /** Creates the default world, starts the core replacement, then loads, sets up and starts the plug-in. */
    public static StandInServer start(Path dataDir) {
        World world = new World("default");
        Universe.get().setDefaultWorld(world);
        Item.getAssetMap();
        CoreRuntime.start(dataDir.resolve("core"));
        PluginManifest manifest = readManifest();
        Path pluginDir = dataDir.resolve(manifest.getName());
        try {
            Files.createDirectories(pluginDir);
            JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.getMain())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(manifest, pluginDir));
            StandInServer server = new StandInServer(world, plugin);
            CoreRuntime.setCommandRunner((as, line) -> server.dispatch(as != null ? as : server.console, line));
            lifecycle(plugin, "setup");
            lifecycle(plugin, "start");
            for (ISystem<EntityStore> system : plugin.getEntityStoreRegistry().getSystems()) {
                world.getEntityStore().getStore().registerSystem(system);
            }
            Out.say("server", "started " + manifest.getName() + " " + manifest.getVersion() + " ("
                + plugin.getCommandRegistry().getCommands().size() + " commands, "
                + plugin.getEntityStoreRegistry().getSystems().size() + " systems, interactions "
                + plugin.getCodecRegistry(Interaction.CODEC).getIds() + ")");
            server.idle();
            return server;
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Could not load the plug-in " + manifest.getMain() + ": " + e, e);
        }
    }

    public JavaPlugin plugin() { return plugin; }

    /** The joined player of that name (any case), or null. */
    public Player player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /** Shuts the plug-in down, then the core replacement, then the world. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        idle();
        try {
            lifecycle(plugin, "shutdown");
            idle();
        } finally {
            CoreRuntime.setCommandRunner(null);
            CoreRuntime.stop();
            for (Player p : players.values()) p.remove();
            players.clear();
            world.shutdown();
            Universe.get().setDefaultWorld(null);
            PacketAdapters.clear();
            Out.say("server", "stopped");
        }
    }

    /** Runs one console line and returns the lines printed meanwhile (after the world went idle). */
    public List<String> run(String line) {
        int from = Out.all().size();
        String t = line.trim();
        if (!t.isEmpty() && !t.startsWith("#")) {
            if (stopped) throw new IllegalStateException("the server is stopped");
            execute(t);
            idle();
        }
        List<String> all = Out.all();
        return from <= all.size() ? new ArrayList<>(all.subList(from, all.size())) : all;
    }

    private void execute(String t) {
        String[] w = t.split("\\s+");
        String cmd = w[0].toLowerCase(Locale.ROOT);
        switch (cmd) {
            case "join" -> join(arg(w, 1, "join NAME [op]"), w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "leave" -> leave(need(w, 1, "leave NAME"));
            case "stop" -> stop();
            case "wait" -> sleep(Long.parseLong(arg(w, 1, "wait MS")));
            case "console" -> {
                String rest = t.substring(w[0].length()).trim();
                if (!rest.startsWith("/")) throw new IllegalArgumentException("usage: console /command args");
                dispatch(console, rest.substring(1));
            }
            case "show" -> show(need(w, 1, "show NAME"));
            case "click" -> {
                arg(w, 2, "click NAME SELECTOR");
                need(w, 1, "click NAME SELECTOR").getPageManager().click(String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
            }
            case "type" -> {
                // The selector is the words that start with '#' (such as "#List[1] #Field"); the rest is the value.
                Player p = need(w, 1, "type NAME SELECTOR VALUE...");
                int end = 2;
                while (end < w.length && w[end].startsWith("#")) end++;
                if (end == 2) throw new IllegalArgumentException("usage: type NAME SELECTOR VALUE...");
                p.getPageManager().type(String.join(" ", Arrays.copyOfRange(w, 2, end)),
                    String.join(" ", Arrays.copyOfRange(w, end, w.length)));
            }
            case "dismiss" -> need(w, 1, "dismiss NAME").getPageManager().dismiss();
            case "npc" -> {
                Player p = need(w, 1, "npc NAME CITIZEN");
                String citizen = arg(w, 2, "npc NAME CITIZEN");
                onWorld(() -> CoreRuntime.talk(p, p.getPlayerRef(), ref(p), ref(p).getStore(), citizen));
            }
            case "choose" -> {
                Player p = need(w, 1, "choose NAME N");
                int n = Integer.parseInt(arg(w, 2, "choose NAME N"));
                onWorld(() -> CoreRuntime.choose(p, p.getPlayerRef(), ref(p), ref(p).getStore(), n));
            }
            case "interact" -> interact(need(w, 1, "interact NAME NPC_TYPE"), arg(w, 2, "interact NAME NPC_TYPE"));
            case "touch" -> touch(need(w, 1, "touch NAME NPC_TYPE"), arg(w, 2, "touch NAME NPC_TYPE"));
            case "use" -> use(need(w, 1, "use NAME ITEM"), arg(w, 2, "use NAME ITEM"));
            case "event" -> {
                Player p = need(w, 1, "event NAME KIND ARGS...");
                String[] words = Arrays.copyOfRange(w, 2, w.length);
                if (words.length == 0) throw new IllegalArgumentException("usage: event NAME KIND ARGS...");
                onWorld(() -> CoreRuntime.track(p, words));
            }
            case "level" -> {
                Player p = need(w, 1, "level NAME N");
                RPGLevelingAPI.get().setPlayerLevel(p.getUuid(), Integer.parseInt(arg(w, 2, "level NAME N")));
                Out.say(p.getUuid(), "level " + w[2]);
            }
            case "perm" -> {
                Player p = need(w, 1, "perm NAME +NODE|-NODE");
                String node = arg(w, 2, "perm NAME +NODE|-NODE");
                p.getPlayerRef().setPermission(node.substring(1), !node.startsWith("-"));
                Out.say(p.getUuid(), "permission " + node);
            }
            case "zone" -> {
                Player p = need(w, 1, "zone NAME ZONE");
                p.getWorldMapTracker().setCurrentZoneName(w.length > 2 ? w[2] : null);
                Out.say(p.getUuid(), "zone: " + (w.length > 2 ? w[2] : "(none)"));
            }
            case "move" -> {
                Player p = need(w, 1, "move NAME X Y Z");
                if (w.length < 5) throw new IllegalArgumentException("usage: move NAME X Y Z");
                Vector3d to = new Vector3d(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                onWorld(() -> {
                    TransformComponent tc = ref(p).getStore().getComponent(ref(p), TransformComponent.getComponentType());
                    tc.setPosition(to);
                    Out.say(p.getUuid(), "at " + to.x + ", " + to.y + ", " + to.z);
                });
            }
            case "give" -> give(need(w, 1, "give NAME ITEM N"), arg(w, 2, "give NAME ITEM N"), count(w, 3));
            case "take" -> take(need(w, 1, "take NAME ITEM N"), arg(w, 2, "take NAME ITEM N"), count(w, 3));
            case "inv" -> {
                Player p = need(w, 1, "inv NAME");
                Inventory inv = p.getInventory();
                Out.say(p.getUuid(), "hotbar: " + inv.getHotbar());
                Out.say(p.getUuid(), "storage: " + inv.getStorage());
                if (inv.getBackpack().getCapacity() > 0) Out.say(p.getUuid(), "backpack: " + inv.getBackpack());
            }
            default -> {
                Player p = player(w[0]);
                String rest = t.substring(w[0].length()).trim();
                if (p == null || rest.isEmpty()) {
                    throw new IllegalArgumentException("unknown line" + (rest.isEmpty() ? "" : " (no player online named " + w[0] + ")") + ": " + t);
                }
                chat(p, rest);
            }
        }
    }

    // ---- players ----

    private void join(String name, boolean op) {
        if (player(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("player:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        Out.name(uuid, name);
        PlayerRef playerRef = new PlayerRef(uuid, name, op);
        Player player = new Player(playerRef, world);
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(Player.getComponentType(), player);
        holder.putComponent(PlayerRef.getComponentType(), playerRef);
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, 64, 0)));
        holder.putComponent(NetworkId.getComponentType(), new NetworkId(world.getEntityStore().takeNextNetworkId()));
        players.put(name.toLowerCase(Locale.ROOT), player);
        Out.say("server", name + " joined" + (op ? " (op)" : ""));
        plugin.getEventRegistry().dispatch(new PlayerConnectEvent(playerRef, holder));
        onWorld(() -> {
            plugin.getEventRegistry().dispatch(new AddPlayerToWorldEvent(holder));
            playerRef.setReference(world.getEntityStore().getStore().addEntity(holder));
            plugin.getEventRegistry().dispatch(new PlayerReadyEvent(player));
        });
        sleep(2500);
    }

    private void leave(Player p) {
        plugin.getEventRegistry().dispatch(new PlayerDisconnectEvent(p.getPlayerRef()));
        idle();
        onWorld(() -> {
            Ref<EntityStore> ref = p.getPlayerRef().getReference();
            if (ref != null) ref.getStore().removeEntity(ref);
            p.getPlayerRef().setReference(null);
            p.remove();
        });
        players.remove(p.getPlayerRef().getUsername().toLowerCase(Locale.ROOT));
        Out.say("server", p.getPlayerRef().getUsername() + " left");
    }

    private void show(Player p) {
        onWorld(() -> {
            for (String l : (p.getPageManager().describe() + p.getHudManager().describe()).split("\n")) {
                if (!l.isBlank()) Out.say(p.getUuid(), l);
            }
        });
    }

    // ---- commands ----

    /** The chat packet goes through the inbound packet watchers; a line starting with '/' is then a command. */
    private void chat(Player p, String text) {
        PacketAdapters.handleInbound(p.getPlayerRef(), new ChatMessage(text));
        if (text.startsWith("/")) dispatch(p.getPlayerRef(), text.substring(1));
        else Out.say("chat", p.getPlayerRef().getUsername() + ": " + text);
    }

    /** Finds the command (and sub-commands) for the input, checks permissions and arguments, runs it. */
    private void dispatch(CommandSender sender, String input) {
        String[] words = input.trim().split("\\s+");
        AbstractCommand cmd = find(plugin.getCommandRegistry().getCommands(), words[0]);
        if (cmd == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + words[0]));
            return;
        }
        int i = 1;
        while (true) {
            if (cmd.getPermission() != null && !sender.hasPermission(cmd.getPermission())) {
                sender.sendMessage(Message.raw("You do not have permission to use this command."));
                return;
            }
            AbstractCommand sub = i < words.length ? find(cmd.getSubCommands(), words[i]) : null;
            if (sub == null) break;
            cmd = sub;
            i++;
        }
        if (i < words.length && !cmd.allowsExtraArguments()) {
            sender.sendMessage(Message.raw((cmd.getSubCommands().isEmpty() ? "Too many arguments" : "Unknown sub-command '"
                + words[i] + "'") + " for /" + String.join(" ", Arrays.copyOfRange(words, 0, i))));
            return;
        }
        CompletableFuture<?> future;
        try {
            future = (CompletableFuture<?>) call(cmd, AbstractCommand.class, "execute",
                new Class<?>[]{CommandContext.class}, new CommandContext(sender, input.trim()));
        } catch (RuntimeException e) {
            failed(sender, input, e);
            return;
        }
        if (future == null || world.isInThread()) return;
        try {
            future.get(COMMAND_WAIT_S, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            failed(sender, input, e.getCause());
        } catch (TimeoutException e) {
            Out.say("server", "command /" + input + " still running after " + COMMAND_WAIT_S + " s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static AbstractCommand find(List<AbstractCommand> commands, String word) {
        for (AbstractCommand c : commands) if (c.matches(word)) return c;
        return null;
    }

    private static void failed(CommandSender sender, String input, Throwable e) {
        Out.say("server", "error: command /" + input + " of " + sender.getDisplayName() + " failed: " + e);
        e.printStackTrace();
    }

    // ---- interactions, NPCs, items ----

    private void interact(Player p, String npcType) {
        onWorld(() -> {
            Ref<EntityStore> npc = npc(p, npcType);
            if (npc != null) runInteraction(p, NPC_INTERACTION, npc, Map.of("NpcTypeId", npcType));
        });
    }

    private void touch(Player p, String npcType) {
        onWorld(() -> {
            Ref<EntityStore> npc = npc(p, npcType);
            if (npc != null) ref(p).getStore().invoke(ref(p), new UseEntityEvent(npc));
        });
    }

    private void use(Player p, String itemId) {
        onWorld(() -> {
            Inventory inv = p.getInventory();
            if (count(inv.getHotbar(), itemId) + count(inv.getStorage(), itemId) + count(inv.getBackpack(), itemId) == 0) {
                Out.say(p.getUuid(), "does not hold " + itemId);
                return;
            }
            Item item = Item.getAssetMap().getAsset(itemId);
            String id = item == null ? null : item.getInteractions().get(InteractionType.Use);
            if (id == null) Out.say(p.getUuid(), itemId + " has no Use interaction");
            else runInteraction(p, id, null, Map.of());
        });
    }

    /** The NPC of that type in the world, else one spawned two blocks from the player. World thread. */
    private Ref<EntityStore> npc(Player p, String npcType) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        for (Ref<EntityStore> r : store.getEntities()) {
            NPCEntity npc = store.getComponent(r, NPCEntity.getComponentType());
            if (npc != null && npcType.equalsIgnoreCase(npc.getNPCTypeId())) return r;
        }
        Vector3d at = new Vector3d(store.getComponent(ref(p), TransformComponent.getComponentType()).getPosition()).add(2, 0, 0);
        NPCPlugin.Spawned spawned = NPCPlugin.get().spawnNPC(store, npcType, null, at, new Rotation3f(0, 0, 0));
        if (spawned == null) Out.say("world", "no NPC role " + npcType);
        return spawned == null ? null : spawned.first();
    }

    /** Runs the interaction registered under the id, as the player, on the target. World thread. */
    private void runInteraction(Player p, String id, Ref<EntityStore> target, Map<String, String> vars) {
        BuilderCodec<? extends Interaction> codec = plugin.getCodecRegistry(Interaction.CODEC).getCodec(id);
        if (codec == null) {
            Out.say("server", "no interaction registered under " + id);
            return;
        }
        Interaction interaction = codec.create();
        if (!(interaction instanceof SimpleInstantInteraction)) {
            Out.say("server", "interaction " + id + " is no instant interaction");
            return;
        }
        Store<EntityStore> store = ref(p).getStore();
        InteractionContext ctx = new InteractionContext(ref(p), target, target, new CommandBuffer<>(store), vars);
        call(interaction, SimpleInstantInteraction.class, "firstRun",
            new Class<?>[]{InteractionType.class, InteractionContext.class, CooldownHandler.class},
            InteractionType.Use, ctx, new CooldownHandler());
        if (ctx.getState().state == InteractionState.Failed) Out.say(p.getUuid(), "interaction " + id + ": Failed");
    }

    private void give(Player p, String itemId, int n) {
        Item item = Item.getAssetMap().getAsset(itemId);
        if (item == null) throw new IllegalArgumentException("no item " + itemId);
        onWorld(() -> {
            int max = item.getMaxStack();
            int left = n;
            while (left > 0) {
                ItemStack stack = new ItemStack(itemId, Math.min(left, max));
                if (!p.getInventory().getHotbar().addItemStack(stack).succeeded()
                        && !p.getInventory().getStorage().addItemStack(stack).succeeded()) break;
                left -= stack.getQuantity();
            }
            if (left > 0) Out.say(p.getUuid(), "inventory full: " + left + " " + itemId + " not given");
        });
    }

    private void take(Player p, String itemId, int n) {
        onWorld(() -> {
            int left = n;
            Inventory inv = p.getInventory();
            for (ItemContainer c : new ItemContainer[]{inv.getHotbar(), inv.getStorage(), inv.getBackpack()}) {
                for (short s = 0; s < c.getCapacity() && left > 0; s++) {
                    ItemStack st = c.getItemStack(s);
                    if (st == null || !itemId.equals(st.getItemId())) continue;
                    int taken = Math.min(left, st.getQuantity());
                    c.setItemStackForSlot(s, taken == st.getQuantity() ? null : st.withQuantity(st.getQuantity() - taken));
                    left -= taken;
                }
            }
            if (left > 0) Out.say(p.getUuid(), "held only " + (n - left) + " " + itemId);
        });
    }

    private static int count(ItemContainer c, String itemId) {
        int total = 0;
        for (short s = 0; s < c.getCapacity(); s++) {
            ItemStack st = c.getItemStack(s);
            if (st != null && itemId.equals(st.getItemId())) total += st.getQuantity();
        }
        return total;
    }

    // ---- helpers ----

    private Player need(String[] w, int i, String usage) {
        Player p = player(arg(w, i, usage));
        if (p == null) throw new IllegalArgumentException("no player online named " + w[i]);
        return p;
    }

    private static String arg(String[] w, int i, String usage) {
        if (i >= w.length) throw new IllegalArgumentException("usage: " + usage);
        return w[i];
    }

    private static int count(String[] w, int i) {
        int n = i < w.length ? Integer.parseInt(w[i]) : 1;
        if (n <= 0) throw new IllegalArgumentException("the count must be positive");
        return n;
    }

    private static Ref<EntityStore> ref(Player p) {
        Ref<EntityStore> ref = p.getPlayerRef().getReference();
        if (ref == null || !ref.isValid()) throw new IllegalStateException(p.getPlayerRef().getUsername() + " is not in a world");
        return ref;
    }

    /** Runs the task on the world thread and waits for it; its failure is printed, not thrown. */
    private void onWorld(Runnable task) {
        if (world.isInThread()) {
            task.run();
            return;
        }
        try {
            CompletableFuture.runAsync(task, world).get(IDLE_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Out.say("server", "error: " + e.getCause());
        } catch (TimeoutException e) {
            Out.say("server", "world task still running after " + IDLE_WAIT_MS + " ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void idle() { world.awaitIdle(IDLE_WAIT_MS); }

    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        idle();
    }

    private static PluginManifest readManifest() {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) throw new IllegalStateException("manifest.json is not on the class path");
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new PluginManifest(text(o, "Name"), text(o, "Version"), text(o, "Main"));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read manifest.json: " + e, e);
        }
    }

    private static String text(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsString() : null; }

    private static void lifecycle(JavaPlugin plugin, String hook) {
        call(plugin, JavaPlugin.class, hook, new Class<?>[0]);
    }

    /** Calls a protected member of the host API (lifecycle hooks, execute, firstRun) the way the server does. */
    private static Object call(Object target, Class<?> owner, String name, Class<?>[] types, Object... args) {
        try {
            Method m = owner.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server console: every permission; what it is told is printed as "[console] ...". */
    private static final class ConsoleSender implements CommandSender {
        private static final UUID ID = new UUID(0, 0);

        @Override
        public void sendMessage(Message message) { Out.say("console", String.valueOf(message)); }

        @Override
        public boolean hasPermission(String node) { return true; }

        @Override
        public boolean hasPermission(String node, boolean defaultValue) { return true; }

        @Override
        public String getDisplayName() { return "Console"; }

        @Override
        public UUID getUuid() { return ID; }
    }
}
