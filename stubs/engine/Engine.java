/*
 * Native calls are only recorded, and nothing answers them; calls() returns a fresh copy of the
 * list, but each Call keeps the args array it was given.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native engine (libGameAppAndroid), which is not had here and is not
 * rebuilt. The shadows beside it hand it the app's native calls. Each call is printed as one line
 * on standard output, its name and its arguments, and kept in order, so that a test can read
 * what the engine got.
 */
public final class Engine
{
    public static final class Call
    {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString()
        {
            return name + " " + Arrays.deepToString(args);
        }
    }

    private static final List<Call> m_Calls = new ArrayList<Call>();

    private Engine()
    {
    }

    static synchronized void receive(String name, Object... args)
    {
        Call call = new Call(name, args);
        System.out.println("engine: " + call);
        m_Calls.add(call);
    }

    /**
     * The calls received so far, oldest first.
     */
    public static synchronized List<Call> calls()
    {
        return new ArrayList<Call>(m_Calls);
    }
}
