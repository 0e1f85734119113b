package com.solvovan.playpinoy.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * exec command
 */
public class CommandUtil {

    private CommandUtil() {

    }

    private static class SingletonHolder {
        private static final CommandUtil INSTANCE = new CommandUtil();
    }

    /**
     * Holder idiom: the instance is created lazily on first call, and class loading makes it
     * thread-safe.
     */
    public final static CommandUtil getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Reads until the end of the stream, however the output is split into reads.
     */
    private static String getStrFromBufferInputSteam(BufferedInputStream bufferedInputStream) {
        if (null == bufferedInputStream) {
            return "";
        }

        int BUFFER_SIZE = 512;
        byte[] buffer = new byte[BUFFER_SIZE];

        StringBuilder result = new StringBuilder();
        try {
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read > 0) {
                    // Decodes each chunk separately with the default charset, so a multi-byte
                    // character split across chunks can be garbled.
                    result.append(new String(buffer, 0, read));
                }
                if (read < 0) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Reads a system property through reflection on the hidden SystemProperties class. Returns
     * null on any failure.
     */
    public String getProperty(String property) {
        String result = null;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");

            Method getMethod = SystemProperties.getMethod("get", String.class);
            Object obj = getMethod.invoke(null, property);
            if (null != obj) {
                result = (String) obj;
            }
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Runs the command in a fresh "sh" and returns its stdout. Returns null on any exception.
     */
    public String exec(String command) {
        BufferedOutputStream stdin = null;
        BufferedInputStream stdout = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            stdin = new BufferedOutputStream(process.getOutputStream());
            stdout = new BufferedInputStream(process.getInputStream());
            // The shell and the command write their errors to /dev/null, so that no unread pipe
            // fills up and stops them.
            stdin.write(("exec 2>/dev/null\n" + command).getBytes());
            stdin.write('\n');
            stdin.flush();
            // Closing stdin sends EOF so the shell exits; without it waitFor would block forever.
            stdin.close();
            // Reads all output before waiting for exit, so output larger than the pipe buffer
            // cannot stall the child.
            String result = getStrFromBufferInputSteam(stdout);
            process.waitFor();
            return result;
        } catch (final Exception e) {
        } finally {
            if (null != stdin) {
                try {
                    stdin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != stdout) {
                try {
                    stdout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != process) {
                process.destroy();
            }
        }
        return null;
    }
}
