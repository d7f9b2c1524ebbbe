/*
 * Stand-in for the native engine (library "Cocos"), which is not part of this source and is not
 * rebuilt: the shadows beside this file replace the engine's native methods, and each call that
 * reaches the engine is printed with its arguments and kept here, in order.
 */
package standin.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Engine {
    /** Every call that reached the engine, as "name(arg, arg)", oldest first. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    static void call(String name, Object... args) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            text.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String line = text.append(')').toString();
        System.out.println("engine: " + line);
        CALLS.add(line);
    }
}
