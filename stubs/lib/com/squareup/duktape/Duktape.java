/*
 * Stand-in for duktape-android's com.squareup.duktape.Duktape (a JavaScript engine in native code,
 * not served by any registry): the members that LoungeClient calls, handing the work on to Rhino.
 */
package com.squareup.duktape;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.io.Closeable;

public final class Duktape implements Closeable {
    private final Context context;
    private final Scriptable scope;

    private Duktape() {
        context = Context.enter();
        // Interpreted: Android can't load the JVM classes that Rhino would otherwise generate.
        context.setOptimizationLevel(-1);
        scope = context.initSafeStandardObjects();
    }

    public static Duktape create() {
        return new Duktape();
    }

    /** Evaluates script; a JavaScript string comes back as a Java String. */
    public Object evaluate(String script) {
        Object result = context.evaluateString(scope, script, "?", 1, null);
        return result instanceof CharSequence ? result.toString() : Context.jsToJava(result, Object.class);
    }

    @Override
    public void close() {
        Context.exit();
    }
}
