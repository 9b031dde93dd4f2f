package com.evvivo.nthbe.android.core.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;

/**
 * Small static logger. Lines at or above the current level go to standard output (errors to standard error),
 * and every line is also handed to an optional {@link Sink}.
 */
public class PZLogger {

    /**
     * A destination for finished log lines, independent of the console output. The message already contains the
     * formatted arguments and, for exceptions, the appended stack trace.
     */
    public interface Sink {
        void log(LogLevel level, String message);
    }

    public enum LogLevel {DEBUG, INFO, WARN, ERROR, NONE}

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static LogLevel currentLogLevel = LogLevel.NONE;

    /** Optional second destination; null when not in use. */
    private static volatile Sink sink;

    public static void error(String message, Object... args) {
        emit(LogLevel.ERROR, message, args, null);
    }

    public static void error(String message, Throwable throwable) {
        emit(LogLevel.ERROR, message, null, throwable);
    }

    public static void debug(String message, Object... args) {
        emit(LogLevel.DEBUG, message, args, null);
    }

    /** Short form of debug. */
    public static void d(String message, Object... args) {
        emit(LogLevel.DEBUG, message, args, null);
    }

    /** One line at the given level, with optional arguments and exception. */
    public static void log(LogLevel level, String message, Object[] args, Throwable throwable) {
        emit(level, message, args, throwable);
    }

    public static LogLevel getLogLevel() {
        return currentLogLevel;
    }

    public static void info(String message, Object... args) {
        emit(LogLevel.INFO, message, args, null);
    }

    public static void setLogLevel(LogLevel level) {
        currentLogLevel = level;
        info("Log level set to %s", level.name());
    }

    /**
     * Installs an optional sink that receives every emitted log line, whatever the current log level.
     * Exceptions share the same formatted message with the stack trace appended.
     */
    public static void setSink(Sink s) {
        sink = s;
    }

    public static void warn(String message, Object... args) {
        emit(LogLevel.WARN, message, args, null);
    }

    /**
     * Compares by declaration order, so NONE, the default level, suppresses all console output.
     */
    private static boolean shouldLog(LogLevel level) {
        return level.ordinal() >= currentLogLevel.ordinal();
    }

    /**
     * The sink, when set, receives every line whatever the level. Console output obeys the level.
     */
    private static void emit(LogLevel level, String message, Object[] args, Throwable throwable) {
        // The volatile field is read once so a concurrent setSink cannot null it out partway
        // through.
        Sink s = sink;
        boolean terminal = shouldLog(level);
        if (s == null && !terminal) {
            return;
        }
        if (terminal) {
            PrintStream stream = level == LogLevel.ERROR ? System.err : System.out;
            // Console lines carry a timestamp and thread name. Sink lines hold only the formatted
            // message.
            stream.println(formatLog(level.name(), message, args));
            if (throwable != null) {
                throwable.printStackTrace(stream);
            }
        }
        if (s != null) {
            String formatted = format(message, args);
            if (throwable != null) {
                StringWriter stack = new StringWriter();
                throwable.printStackTrace(new PrintWriter(stack));
                formatted = formatted + "\n" + stack;
            }
            s.log(level, formatted);
        }
    }

    private static String formatLog(String levelText, String message, Object... args) {
        // SimpleDateFormat is not thread-safe, so this shared instance is used under its own lock.
        String timeText;
        synchronized (dateFormat) {
            timeText = dateFormat.format(new Date());
        }
        String threadName = Thread.currentThread().getName();
        return "[" + timeText + "] [" + levelText + "] [" + threadName + "] " + format(message, args);
    }

    /**
     * A message without arguments is returned as is, so a stray percent sign in it does not fail.
     */
    private static String format(String message, Object[] args) {
        if (message == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException failure) {
            return message + " " + Arrays.toString(args);
        }
    }
}
