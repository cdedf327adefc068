package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the uni-app runtime's instance, which no registry serves. It does the runtime's
 * part for the modules and nothing else: it reads the app's plug-in registry from the assets,
 * keeps one module object per registered name, and calls a module's {@link UniJSMethod} methods
 * by name with the script's arguments and callbacks.
 */
public class UniSDKInstance {
    private final Context context;
    private final Map<String, String> moduleClasses = new HashMap<>();
    private final Map<String, UniModule> modules = new HashMap<>();

    public UniSDKInstance(Context context) throws IOException {
        this.context = context;
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registry = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : registry.getJSONArray("nativePlugins")) {
                for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject plugin = (JSONObject) item;
                    if ("module".equals(plugin.getString("type"))) {
                        moduleClasses.put(plugin.getString("name"), plugin.getString("class"));
                    }
                }
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Calls a registered module's method: the JSON arguments fill its parameters in order, each
     * callback parameter taking the next of the callbacks. It runs on the main looper's thread,
     * or on a thread of its own when uiThread is false; the task returned ends with the call.
     */
    public FutureTask<Object> callModuleMethod(String name, String methodName, JSONArray args,
            UniJSCallback... callbacks) throws ReflectiveOperationException {
        UniModule module = modules.get(name);
        if (module == null) {
            String className = moduleClasses.get(name);
            if (className == null) {
                throw new ClassNotFoundException("No module registered as " + name);
            }
            module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = this;
            modules.put(name, module);
        }
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(name + "." + methodName);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int arg = 0;
        int callback = 0;
        for (int i = 0; i < types.length; i++) {
            if (UniJSCallback.class.isAssignableFrom(types[i])) {
                values[i] = callback < callbacks.length ? callbacks[callback++] : null;
            } else {
                values[i] = arg < args.size() ? args.getObject(arg, types[i]) : null;
                arg++;
            }
        }
        UniModule target = module;
        Method call = method;
        FutureTask<Object> task = new FutureTask<>(() -> call.invoke(target, values));
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            new Handler(Looper.getMainLooper()).post(task);
        } else {
            new Thread(task).start();
        }
        return task;
    }

    /**
     * Only modules are told here; the real instance's destroy also releases its rendered page and
     * script context.
     */
    public void destroy() {
        for (UniModule module : modules.values()) {
            if (module instanceof UniDestroyableModule) {
                ((UniDestroyableModule) module).destroy();
            }
        }
    }
}
