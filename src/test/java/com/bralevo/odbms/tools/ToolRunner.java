/*
 * exec starts java from java.home with this JVM's class path, runs the tool's class as the main
 * class and merges stderr into stdout. It returns the exit status together with all the output.
 * main instead swaps System.out for a buffer, calls the static main by reflection, rethrows the
 * tool's own exception and always restores System.out before it returns the captured text.
 */
package com.bralevo.odbms.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command-line tool as a user would: in a JVM of its own when its exit status matters,
 * else through its main in this JVM, with the output captured.
 */
public final class ToolRunner {

    public final int status;
    public final String output;

    private ToolRunner(int status, String output) {
        this.status = status;
        this.output = output;
    }

    public static ToolRunner exec(Class tool, String... args) throws IOException, InterruptedException {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(tool.getName());
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        // All output is read before waitFor, so the child cannot stall on a full pipe while the
        // parent waits for it to end.
        String out = new String(in.readAllBytes());
        return new ToolRunner(p.waitFor(), out);
    }

    public static String main(Class tool, String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Method main = tool.getMethod("main", String[].class);
            // The cast to Object passes args as the one String[] parameter instead of spreading it
            // as varargs.
            main.invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwrapping lets callers catch the tool's own exception, such as DatastoreException,
            // rather than InvocationTargetException.
            throw (Exception) e.getCause();
        } finally {
            // Restoring System.out in finally keeps later output off the buffer, even when the
            // tool throws.
            System.setOut(old);
        }
        return buffer.toString();
    }
}
