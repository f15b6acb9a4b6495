// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.Bootstrap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Host plumbing: loads the mod once per process, as the loader would. The mod is the classpath root
 * holding META-INF/neoforge.mods.toml; its classes (the host's own packages left aside) are scanned
 * for the @Mod class, built with the mod bus and a container, and for @EventBusSubscriber classes,
 * whose static @SubscribeEvent methods listen on the mod bus and the game bus by parameter type,
 * and for @GameTestHolder classes, which /test runall runs.
 * Then the registration events go out on the mod bus. The process is a client that runs its own
 * server, so subscribers for either side are registered.
 */
public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final List<String> HOST_PACKAGES = List.of("net/minecraft/", "net/neoforged/", "com/mojang/");
    /**
     * Always the client here; the real loader uses the side it actually runs on.
     */
    private static final Dist DIST = Dist.CLIENT;

    private static IEventBus modBus;
    private static final List<Class<?>> gameTestHolders = new ArrayList<>();

    private ModLoader() {
    }

    /** Loads the mod; later calls do nothing. */
    public static synchronized void load() {
        if (modBus != null) return;
        Bootstrap.bootStrap();
        ClassLoader loader = ModLoader.class.getClassLoader();
        URL toml = loader.getResource(MODS_TOML);
        if (toml == null) throw new IllegalStateException("no mod on the classpath: " + MODS_TOML + " is missing");
        String tomlUrl = toml.toString();
        List<Class<?>> classes = new ArrayList<>();
        for (String entry : listUnder(url(tomlUrl.substring(0, tomlUrl.length() - MODS_TOML.length())), "")) {
            if (!entry.endsWith(".class") || entry.contains("-") || HOST_PACKAGES.stream().anyMatch(entry::startsWith)) {
                continue;
            }
            String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("cannot load the mod's class " + name, e);
            }
        }

        IEventBus bus = BusBuilder.builder().build();
        Class<?> modClass = null;
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) {
                if (modClass != null) throw new IllegalStateException("two @Mod classes: " + modClass + ", " + c);
                modClass = c;
            }
        }
        if (modClass == null) throw new IllegalStateException("no @Mod class in the mod's classes");
        SimpleModContainer container = new SimpleModContainer(modClass.getAnnotation(Mod.class).value());
        try {
            // Only this exact constructor is accepted; NeoForge's loader also takes other
            // parameter lists, such as one with a Dist or none.
            Constructor<?> constructor = modClass.getConstructor(IEventBus.class, ModContainer.class);
            constructor.newInstance(bus, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + modClass.getName(),
                    e.getCause() != null ? e.getCause() : e);
        }

        for (Class<?> c : classes) {
            EventBusSubscriber subscriber = c.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null) continue;
            if (subscriber.value().length > 0 && !Arrays.asList(subscriber.value()).contains(DIST)) continue;
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(SubscribeEvent.class)) subscribe(bus, m);
            }
        }
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(GameTestHolder.class)) gameTestHolders.add(c);
        }
        modBus = bus;

        // Only these five registries get a RegisterEvent, in this order; NeoForge fires one for
        // every registry.
        bus.post(new RegisterEvent(Registries.BLOCK));
        bus.post(new RegisterEvent(Registries.ITEM));
        bus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE));
        bus.post(new RegisterEvent(Registries.ENTITY_TYPE));
        bus.post(new RegisterEvent(Registries.MENU));
        bus.post(new EntityAttributeCreationEvent());
        bus.post(new RegisterCapabilitiesEvent());
        bus.post(new RegisterPayloadHandlersEvent());
        bus.post(new RegisterMenuScreensEvent());
    }

    /** The mod bus of the loaded mod (null before {@link #load()}). */
    public static IEventBus modBus() {
        return modBus;
    }

    /** Host plumbing: the mod's @GameTestHolder classes, as the loader found them. */
    public static List<Class<?>> gameTestHolders() {
        return List.copyOf(gameTestHolders);
    }

    /** A static one-parameter method listens on both buses; each event is posted on one of them only. */
    @SuppressWarnings("unchecked")
    private static void subscribe(IEventBus bus, Method m) {
        Class<?>[] params = m.getParameterTypes();
        if (!Modifier.isStatic(m.getModifiers()) || params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalStateException("@SubscribeEvent method " + m + " must be static and take one event");
        }
        Class<Event> type = (Class<Event>) params[0];
        m.setAccessible(true);
        java.util.function.Consumer<Event> call = event -> {
            try {
                m.invoke(null, event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error err) throw err;
                throw new IllegalStateException(cause);
            }
        };
        bus.addListener(type, call);
        NeoForge.EVENT_BUS.addListener(type, call);
    }

    /**
     * Host plumbing: the names of every classpath resource below the directory (e.g. "data"), in
     * directories and jars alike, sorted.
     */
    public static List<String> listResources(String dir) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = ModLoader.class.getClassLoader().getResources(dir);
            while (roots.hasMoreElements()) {
                for (String name : listUnder(roots.nextElement(), dir + "/")) names.add(name);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ArrayList<>(names);
    }

    /** The entries (root-relative names) below a directory URL; prefix is that directory's name. */
    private static List<String> listUnder(URL dirUrl, String prefix) {
        List<String> out = new ArrayList<>();
        try {
            if ("jar".equals(dirUrl.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) dirUrl.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        if (!entry.isDirectory() && entry.getName().startsWith(prefix)) out.add(entry.getName());
                    }
                }
            } else if ("file".equals(dirUrl.getProtocol())) {
                Path dir = Path.of(dirUrl.toURI());
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).forEach(p -> out.add(prefix
                            + dir.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static URL url(String spec) {
        try {
            return new java.net.URI(spec).toURL();
        } catch (URISyntaxException | java.net.MalformedURLException e) {
            throw new IllegalStateException("bad classpath url " + spec, e);
        }
    }
}
