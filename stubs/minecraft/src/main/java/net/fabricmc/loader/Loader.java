// Stand-in for Fabric Loader with Mixin. It reads every fabric.mod.json on the class path, applies
// the mixins its mixin configs list (common ones, then client ones on a client) and creates the main,
// then the client entrypoints; once per process, as a game launches once. An @Inject at HEAD is
// applied as Mixin applies it: the target calls injectHead first, which calls the handler with a
// CallbackInfo and tells the target to skip its own body when the handler cancelled. Handlers run
// on an instance of the mixin class (a subclass made with ASM when it is abstract).
package net.fabricmc.loader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Loader {
    private static final Map<String, List<Injector>> INJECTORS = new ConcurrentHashMap<>();
    private static boolean launched;

    private record Injector(Object handler, Method method, boolean cancellable) {
    }

    private Loader() {
    }

    public static synchronized void launch(boolean client) throws Exception {
        if (launched)
            return;
        launched = true;
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Loader.class.getClassLoader().getResources("fabric.mod.json")))
            mods.add(json(url));
        for (JsonObject mod : mods)
            for (JsonElement config : array(mod, "mixins"))
                applyConfig(json(Loader.class.getClassLoader().getResource(config.getAsString())), client);
        for (String point : client ? List.of("main", "client") : List.of("main"))
            for (JsonObject mod : mods)
                for (JsonElement name : mod.has("entrypoints") ? array(mod.getAsJsonObject("entrypoints"), point) : new JsonArray()) {
                    Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    if (point.equals("main"))
                        ((ModInitializer) entrypoint).onInitialize();
                    else
                        ((ClientModInitializer) entrypoint).onInitializeClient();
                }
    }

    /** Called first thing by a target method; true when an injected handler cancelled it. */
    public static boolean injectHead(Object target, String method, Object... args) {
        boolean cancelled = false;
        for (Injector injector : INJECTORS.getOrDefault(target.getClass().getName() + "#" + method, List.of())) {
            CallbackInfo info = new CallbackInfo(method, injector.cancellable());
            Object[] withInfo = Arrays.copyOf(args, args.length + 1);
            withInfo[args.length] = info;
            try {
                injector.method().invoke(injector.handler(), withInfo);
            } catch (InvocationTargetException error) {
                throw error.getCause() instanceof RuntimeException r ? r : new IllegalStateException(error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
            // Later handlers still run after one cancels, whereas with Mixin a cancelled callback
            // returns from the target at once, so the handlers after it are skipped.
            cancelled |= info.isCancelled();
        }
        return cancelled;
    }

    private static void applyConfig(JsonObject config, boolean client) throws Exception {
        String pkg = config.get("package").getAsString();
        for (String side : client ? List.of("mixins", "client") : List.of("mixins", "server"))
            for (JsonElement name : array(config, side))
                applyMixin(Class.forName(pkg + "." + name.getAsString()));
    }

    @SuppressWarnings("unchecked")
    private static void applyMixin(Class<?> mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<Type> targets = new ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations)
            if (annotation.desc.equals(Type.getDescriptor(Mixin.class)))
                for (int i = 0; i < annotation.values.size(); i += 2)
                    if (annotation.values.get(i).equals("value"))
                        targets.addAll((List<Type>) annotation.values.get(i + 1));
        if (targets.isEmpty())
            throw new IllegalStateException(mixin + " has no @Mixin target");
        // Handlers run on one shared instance of the mixin class, unlike Mixin, which merges
        // handler methods into the target class so they run with the target object as this.
        Object handler = instance(mixin);
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null)
                continue;
            // Only HEAD is applied here, while Mixin also accepts injection points such as RETURN,
            // TAIL and INVOKE.
            if (!inject.at()[0].value().equals("HEAD"))
                throw new UnsupportedOperationException("Only @At(\"HEAD\") is applied: " + method);
            method.setAccessible(true);
            for (Type target : targets)
                for (String name : inject.method())
                    INJECTORS.computeIfAbsent(target.getClassName() + "#" + name.split("\\(")[0], k -> new CopyOnWriteArrayList<>())
                            .add(new Injector(handler, method, inject.cancellable()));
        }
    }

    private static Object instance(Class<?> mixin) throws Exception {
        Class<?> concrete = mixin;
        if (Modifier.isAbstract(mixin.getModifiers())) {
            String parent = Type.getInternalName(mixin);
            ClassWriter writer = new ClassWriter(0);
            writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, parent + "$Applied", null, parent, null);
            MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            init.visitCode();
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", "()V", false);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(1, 1);
            init.visitEnd();
            writer.visitEnd();
            concrete = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray());
        }
        var constructor = concrete.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static JsonObject json(URL url) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }
}
