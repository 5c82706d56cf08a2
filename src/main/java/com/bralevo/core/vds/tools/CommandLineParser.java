package com.bralevo.core.vds.tools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the arguments of a tool against its flags. The help flags -h, -? and -help, too few
 * arguments, an unknown option or a missing value print the usage and end the program.
 */
public class CommandLineParser {

    private static final List HELP = Arrays.asList(new String[]{"-h", "-?", "-help"});

    private Flag[] flags = new Flag[0];
    private boolean ignoreCase;
    private String usageCommand = "";
    private int minimumParameterCount;
    private List parameters = new ArrayList();

    public void setFlags(Flag[] flags) {
        this.flags = flags;
    }

    /**
     * Whether flag names match regardless of case.
     */
    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * The first line of the usage text.
     */
    public void setUsageCommand(String usageCommand) {
        this.usageCommand = usageCommand;
    }

    /**
     * The number of arguments below which the usage is printed.
     */
    public void setMinimumParamaterCount(int count) {
        minimumParameterCount = count;
    }

    /**
     * Sets the flags given in the arguments. A help flag prints the usage and exits with status 0;
     * too few arguments, an unknown option or a flag without its value print it and exit with 1.
     */
    public void parse(String[] args) {
        parameters = new ArrayList();
        if (args.length < minimumParameterCount) usage(System.err, "Too few arguments", 1);
        for (int i = 0; i < args.length; i++) {
            Flag flag = getFlag(args[i]);
            if (flag == null) usage(System.err, "Unknown option " + args[i], 1);
            String name = flag.names[indexOf(flag, args[i])];
            if (HELP.contains(name)) usage(System.out, null, 0);
            flag.set = true;
            parameters.add(name);
            if (flag.kind == Flag.VALUE) {
                if (++i == args.length) usage(System.err, "Option " + name + " needs a value", 1);
                flag.value = args[i];
                parameters.add(args[i]);
            }
        }
    }

    /**
     * The arguments in their order, each flag under its name as declared, so that a flag given in
     * another case is found under that name.
     */
    public List getParameters() {
        return parameters;
    }

    /**
     * The declared flag of the name, given or not, or null if none has the name.
     */
    public Flag getFlag(String name) {
        for (int i = 0; i < flags.length; i++) {
            if (indexOf(flags[i], name) >= 0) return flags[i];
        }
        return null;
    }

    /**
     * Whether the flag of the name was given, under any of its names.
     */
    public boolean isFlagPresent(String name) {
        Flag flag = getFlag(name);
        return flag != null && flag.set;
    }

    private int indexOf(Flag flag, String name) {
        for (int i = 0; i < flag.names.length; i++) {
            if (ignoreCase ? flag.names[i].equalsIgnoreCase(name) : flag.names[i].equals(name)) return i;
        }
        return -1;
    }

    private void usage(PrintStream out, String error, int status) {
        if (error != null) out.println(error);
        out.println(usageCommand);
        for (int i = 0; i < flags.length; i++) {
            String names = String.join(", ", flags[i].names) + (flags[i].kind == Flag.VALUE ? " <value>" : "");
            out.println("  " + names + "  " + flags[i].description
                    + (flags[i].defaultValue != null ? " (default " + flags[i].defaultValue + ")" : ""));
        }
        System.exit(status);
    }
}
