/*
 * Renders throwables and frame arrays as text, collapsing repeated frames once a trace reaches
 * MAX_TRACE_LENGTH frames.
 */
package com.lanviza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class StackTraces {

    /**
     * Traces with at least this many frames go through printUniqueStackTrace instead of
     * printStackTrace.
     */
    private final static int MAX_TRACE_LENGTH = 256;

    public static String getStackTraceString(Throwable t) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        StackTraceElement[] stackTraceElements = t.getStackTrace();

        // Below the limit the full standard output is kept, including the exception line and its
        // causes; at or above it, only frame lines are printed, with no header or causes.
        if (stackTraceElements.length < MAX_TRACE_LENGTH) {
            t.printStackTrace(pw);
        } else {
            printUniqueStackTrace(stackTraceElements, pw);
        }

        return sw.toString();
    }

    /**
     * Prints each distinct frame once, in first-seen order, and counts the repeats; for example,
     * 300 frames with 120 distinct give 120 lines followed by "        ... 180 more".
     */
    private static void printUniqueStackTrace(StackTraceElement[] stackTraceElements, PrintWriter pw) {

        int duplicateCount = 0;
        Set<String> previousTraceSet = new HashSet<String>(MAX_TRACE_LENGTH + 8);

        for (StackTraceElement elem : stackTraceElements) {

            String trace = elem.toString();
            if (!previousTraceSet.contains(trace)) {

                // store unique line and print
                pw.println(trace);
                previousTraceSet.add(trace);


            } else {
                duplicateCount++;
            }

        }

        if (duplicateCount > 0) {
            String indent = "        ";
            String message = indent + "... %d more";
            pw.println(String.format(Locale.ENGLISH, message, duplicateCount));
        }

    }

    /**
     * Writes one frame per line, with no exception header.
     */
    public static String stackTraceToString(StackTraceElement[] stackTraceElements) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        printStackTraceElements(stackTraceElements, pw);

        return sw.toString();

    }

    private static void printStackTraceElements(StackTraceElement[] stackTraceElements, PrintWriter pw) {
        for (StackTraceElement elem : stackTraceElements) {
            pw.println(elem);
        }
    }

}
