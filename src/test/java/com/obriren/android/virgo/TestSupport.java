/*
 * Gathers the launch, looper pumping, static resets, calls by name, the recorder and text
 * collection that the tests combine. None of it keeps state of its own, so each test decides which
 * statics to reset before it relies on them.
 */
package com.obriren.android.virgo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenleren.unityplugin.RewardVideoAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the start as Android makes it, calls by name as Unity's JNI makes them, and
 * a RewardVideoAdapter that records its events as Unity's proxy would receive them.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Launches the manifest's launcher activity. */
    public static UnityPlayerActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs the activity through create, start and resume, so onCreate has run by the
        // time this returns.
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
    }

    /**
     * Runs the main-looper tasks that are due now; results posted from other threads need
     * idleUntil.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for work posted from other threads. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about 5 seconds, and returns quietly if done
        // never turns true, so the caller's assertion must report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Singletons live on between tests in one class loader: a test that needs a fresh one clears it. */
    public static void clearStatic(String className, String fieldName, Object value) throws Exception {
        // Looks only at fields declared by that exact class; a null target with set works only for
        // static fields.
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls a method by name, as JNI does, whatever the Java access of its class. */
    public static Object call(String className, Object target, String methodName, Object... args) throws Exception {
        // Matches on name and argument count alone and takes the first match that
        // getDeclaredMethods lists; target is null for static methods, and exceptions from the
        // method come back wrapped by invoke.
        for (Method method : Class.forName(className).getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    /**
     * Each adapter call appends its method name in order; returning null suits every method
     * because all are void.
     */
    public static RewardVideoAdapter recorder(final List<String> events) {
        return (RewardVideoAdapter) Proxy.newProxyInstance(RewardVideoAdapter.class.getClassLoader(),
                new Class<?>[]{RewardVideoAdapter.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                });
    }

    /** Every text shown under the view, buttons included. */
    public static List<String> texts(View view) {
        // Depth-first, each view's own text before its children's, in child order; a Button counts
        // because it is a TextView, and other views add nothing.
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
