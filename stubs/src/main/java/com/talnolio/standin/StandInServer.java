// Part of the stand-in server: it loads one plug-in jar and does for it what a server does. Not a real server.
package com.talnolio.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The thread that creates the server is its main thread: scheduled tasks run there, one tick per
 * call of tick(). Console lines from runLine run on it too. Everything the server prints, what the
 * console and players receive and the plug-in's log, goes to out.
 *
 * <p>In Folia mode there is no main thread: the global region and the players' region each tick
 * on a thread of their own when tick() is called, console commands run on the global region,
 * players' commands and join and quit events on the players' region, and getScheduler() is
 * refused.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final Path folder;
    private final Consumer<String> out;
    private final Thread mainThread = Thread.currentThread();
    private final TickLoop mainLoop;
    private final boolean folia;
    private final RegionThread globalRegion;
    private final RegionThread playerRegion;
    private final ConsoleSender console;
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final Logger serverLogger;
    private JavaPlugin plugin;
    private PluginClassLoader loader;
    private volatile boolean running = true;

    public StandInServer(Path folder, boolean folia, Consumer<String> out) {
        this.folder = folder;
        this.folia = folia;
        this.out = out;
        this.console = new ConsoleSender(out);
        this.serverLogger = logger("Server");
        this.mainLoop = new TickLoop(this::taskFailed);
        this.globalRegion = folia ? new RegionThread("Global Region Thread", new TickLoop(this::taskFailed)) : null;
        this.playerRegion = folia ? new RegionThread("Region Thread", new TickLoop(this::taskFailed)) : null;
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml from the jar, loads its main class in a class loader of its own, gives it
     * plugins/<name>/ as its data folder and enables it. A plug-in whose onEnable throws is
     * disabled again.
     */
    public JavaPlugin load(Path jar) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar.toFile())) {
            if (file.getJarEntry("plugin.yml") == null) {
                throw new IOException(jar + " has no plugin.yml");
            }
            try (InputStream stream = file.getInputStream(file.getJarEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(stream);
            }
        }
        loader = new PluginClassLoader(jar.toUri().toURL(), getClass().getClassLoader(), folia);
        plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class)
                .getDeclaredConstructor()
                .newInstance();
        File dataFolder = folder.resolve("plugins").resolve(description.getName()).toFile();
        plugin.init(this, description, dataFolder, logger(description.getName()));
        serverLogger.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | Error exception) {
            serverLogger.log(Level.SEVERE, "Error while enabling " + description.getName(), exception);
            disablePlugin();
        }
        return plugin;
    }

    public void tick() {
        if (folia) {
            globalRegion.tick();
            playerRegion.tick();
        } else {
            mainLoop.tick();
        }
    }

    public void tick(long ticks) {
        for (long index = 0; index < ticks; index++) {
            tick();
        }
    }

    /**
     * A line as typed at the console: join, op and quit a player; as a player, type a command or
     * ask for completions (as NAME tab ...); ask the console's completions (tab ...); stop.
     * Anything else is a console command.
     */
    public void runLine(String line) {
        // Only leading spaces go: a trailing space is an empty last argument, as when a player types it.
        String typedLine = line.stripLeading();
        String[] words = typedLine.split(" +", 3);
        switch (words[0].strip()) {
            case "" -> {
            }
            case "stop" -> stop();
            case "join" -> join(argument(words, 1));
            case "op" -> op(argument(words, 1));
            case "quit" -> quit(argument(words, 1));
            case "tab" -> complete(console, typedLine.substring(3).stripLeading());
            case "as" -> {
                StandInPlayer player = player(argument(words, 1));
                String typed = words.length > 2 ? words[2] : "";
                if (player == null) {
                    out.accept("No player named " + argument(words, 1) + " is online.");
                } else if (typed.startsWith("tab ")) {
                    complete(player, typed.substring(4));
                } else {
                    onPlayerRegion(() -> dispatch(player, typed));
                }
            }
            default -> onGlobalRegion(() -> dispatch(console, typedLine));
        }
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(name, out, this::hasDefaultPermission, entitySchedulers());
        players.add(player);
        out.accept(name + " joined the game");
        onPlayerRegion(() -> callEvent(new PlayerJoinEvent()));
        return player;
    }

    public void op(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            out.accept("No player named " + name + " is online.");
            return;
        }
        player.setOp(true);
        out.accept("Made " + name + " a server operator");
    }

    /**
     * The quit event fires while the player still counts as online; then the player is gone.
     */
    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            out.accept("No player named " + name + " is online.");
            return;
        }
        onPlayerRegion(() -> {
            callEvent(new PlayerQuitEvent());
            players.remove(player);
            player.setOffline();
            out.accept(name + " left the game");
        });
    }

    public StandInPlayer player(String name) {
        return players.stream().filter(player -> player.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Runs a command line, with or without its slash, as the sender. Arguments are split on single
     * spaces, so a trailing space gives an empty last argument.
     */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = stripSlash(commandLine).split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | Error exception) {
            serverLogger.log(Level.SEVERE, "Unhandled exception executing " + commandLine, exception);
        }
    }

    /**
     * Prints and returns the completions of the last word of a command line.
     */
    public List<String> complete(CommandSender sender, String commandLine) {
        String[] words = stripSlash(commandLine).split(" ", -1);
        PluginCommand command = command(words[0]);
        List<String> completions = command == null || words.length < 2
                ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        out.accept("Completions: " + String.join(", ", completions));
        return completions;
    }

    /**
     * Stops the regions' threads, disables the plug-in, cancels its tasks and ends the server.
     */
    public void stop() {
        if (!running) {
            return;
        }
        if (folia) {
            try {
                globalRegion.shutdown();
                playerRegion.shutdown();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        disablePlugin();
        running = false;
        out.accept("Server stopped");
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public ConsoleSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public boolean isPrimaryThread() {
        return folia ? globalRegion.isCurrent() || playerRegion.isCurrent() : Thread.currentThread() == mainThread;
    }

    @Override
    public BukkitScheduler getScheduler() {
        if (folia) {
            throw new UnsupportedOperationException("A Folia server has no main thread to schedule on");
        }
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        if (!folia) {
            throw new UnsupportedOperationException("The global region scheduler exists only in Folia mode");
        }
        return new GlobalScheduler();
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return mainLoop.schedule(owner, task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return mainLoop.schedule(owner, task, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        return mainLoop.schedule(owner, task, delay, Math.max(1L, period));
    }

    /**
     * Each public method marked with EventHandler and taking one parameter is called for every
     * event of that parameter's type.
     */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(owner, listener, method));
            }
        }
    }

    private void callEvent(Object event) {
        for (RegisteredHandler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || !handler.owner().isEnabled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                serverLogger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.listener().getClass().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private boolean hasDefaultPermission(StandInPlayer player, String permission) {
        String declared = plugin == null ? "op" : plugin.getDescription().getPermissionDefault(permission);
        return switch (declared.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    private PluginCommand command(String label) {
        return plugin == null || !plugin.isEnabled() ? null : plugin.getCommand(label.toLowerCase(Locale.ROOT));
    }

    private void disablePlugin() {
        if (plugin == null) {
            return;
        }
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException | Error exception) {
            serverLogger.log(Level.SEVERE, "Error while disabling " + plugin.getDescription().getName(), exception);
        }
        mainLoop.cancelAll(plugin);
        if (folia) {
            globalRegion.loop.cancelAll(plugin);
            playerRegion.loop.cancelAll(plugin);
        }
        handlers.removeIf(handler -> handler.owner() == plugin);
        try {
            loader.close();
        } catch (IOException exception) {
            serverLogger.log(Level.WARNING, "Could not close the plug-in's class loader", exception);
        }
    }

    /**
     * Runs at once on a server with a main thread; in Folia mode on the global region's next tick.
     */
    private void onGlobalRegion(Runnable action) {
        if (folia) {
            globalRegion.loop.schedule(null, action, 0L, 0L);
        } else {
            action.run();
        }
    }

    private void onPlayerRegion(Runnable action) {
        if (folia) {
            playerRegion.loop.schedule(null, action, 0L, 0L);
        } else {
            action.run();
        }
    }

    /**
     * In Folia mode each player's tasks run on the players' region while the player is online;
     * one who has left gets the retired task instead.
     */
    private Function<StandInPlayer, EntityScheduler> entitySchedulers() {
        if (!folia) {
            return player -> null;
        }
        return player -> (owner, run, retired, delay) -> {
            if (!player.isOnline()) {
                return false;
            }
            playerRegion.loop.schedule(owner, () -> {
                if (player.isOnline()) {
                    run.run();
                } else if (retired != null) {
                    retired.run();
                }
            }, delay, 0L);
            return true;
        };
    }

    private void taskFailed(ScheduledRun run, Throwable exception) {
        serverLogger.log(Level.WARNING, "A task of the plug-in threw an exception", exception);
    }

    /**
     * Log lines read "[LEVEL] [name] message", then the exception and its causes, one a line.
     */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.accept("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                for (Throwable cause = record.getThrown(); cause != null; cause = cause.getCause()) {
                    out.accept("    " + cause);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private static String stripSlash(String commandLine) {
        return commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
    }

    private static String argument(String[] words, int index) {
        return words.length > index ? words[index] : "";
    }

    private record RegisteredHandler(Plugin owner, Listener listener, Method method) {
    }

    /**
     * Folia's scheduler for the global region; each task gets itself as its argument.
     */
    private final class GlobalScheduler implements GlobalRegionScheduler {
        @Override
        public void execute(Plugin owner, Runnable run) {
            globalRegion.loop.schedule(owner, run, 0L, 0L);
        }

        @Override
        public ScheduledTask runDelayed(Plugin owner, Consumer<ScheduledTask> task, long delayTicks) {
            return globalRegion.loop.schedule(owner, task::accept, delayTicks, 0L);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin owner, Consumer<ScheduledTask> task, long initialDelayTicks,
                                            long periodTicks) {
            return globalRegion.loop.schedule(owner, task::accept, initialDelayTicks, Math.max(1L, periodTicks));
        }
    }

    /**
     * Finds the plug-in's own classes and libraries in its jar before asking the server. The
     * server's API comes only from the server, and Folia's only in Folia mode.
     */
    private static final class PluginClassLoader extends URLClassLoader {
        private static final String FOLIA_PACKAGE = "io.papermc.paper.threadedregions.";
        private static final List<String> SERVER_PACKAGES =
                List.of("java.", "javax.", "jdk.", "sun.", "org.bukkit.", "io.papermc.", "org.yaml.snakeyaml.");

        static {
            ClassLoader.registerAsParallelCapable();
        }

        private final boolean folia;

        PluginClassLoader(URL jar, ClassLoader parent, boolean folia) {
            super(new URL[] {jar}, parent);
            this.folia = folia;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!folia && name.startsWith(FOLIA_PACKAGE)) {
                throw new ClassNotFoundException(name);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null && SERVER_PACKAGES.stream().noneMatch(name::startsWith)) {
                    try {
                        loaded = findClass(name);
                    } catch (ClassNotFoundException notInJar) {
                        loaded = null;
                    }
                }
                if (loaded == null) {
                    loaded = getParent().loadClass(name);
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
