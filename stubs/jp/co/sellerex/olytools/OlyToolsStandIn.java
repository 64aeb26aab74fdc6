package jp.co.sellerex.olytools;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in for the native library libolytools (not available). MysetTools and CameraLog call it
 * where they called their native methods; it loads nothing and does the plain work in Java:
 * <ul>
 * <li>DecodeMyset / EncodeMyset hand the source data back unchanged as the output (the real
 * library decrypts/encrypts; here encode and decode are an identity pair, so saved files restore
 * to what was read).</li>
 * <li>GetData returns server addresses on this machine, taken from the system property
 * {@value #SERVER_PROPERTY} (default {@value #DEFAULT_SERVER}), never the library's values.</li>
 * <li>MakeCamHeader / MakeAppLogData / MakeCamLogData return a plain-text log, one
 * "name=value" line per private no-argument getter of CameraLog (the values the native code
 * reads through its up-calls).</li>
 * </ul>
 */
final class OlyToolsStandIn {

    static final String SERVER_PROPERTY = "olytools.server";
    static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

    private OlyToolsStandIn() {
    }

    /** Replaces System.loadLibrary: there is no library to load. */
    static void loadLibrary(String name) {
    }

    static void decodeMyset(MysetTools tools) {
        passThrough(tools);
    }

    static void encodeMyset(MysetTools tools) {
        passThrough(tools);
    }

    private static void passThrough(MysetTools tools) {
        byte[] src = tools.getSrcData();
        if (src == null) {
            tools.onComplete(-1);
            return;
        }
        tools.setOutData(src);
        tools.onComplete(0);
    }

    /**
     * Code 2: (camera-log upload URL, test upload URL). Code 3: (firmware information URL, web
     * URL). Other codes: (null, null).
     */
    static void getData(CameraLog log, int code) {
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        String first = null;
        String second = null;
        if (code == 2) {
            first = server + "/camlog/";
            second = server + "/camlog-test/";
        } else if (code == 3) {
            first = server + "/ww_inform/fcache.do";
            second = server + "/web/";
        }
        log.onComplete(first == null ? null : first.getBytes(StandardCharsets.UTF_8),
                second == null ? null : second.getBytes(StandardCharsets.UTF_8));
    }

    static void makeCamHeader(CameraLog log) {
        log.onComplete(0, dumpGetters(log));
    }

    static void makeAppLogData(CameraLog log) {
        log.onComplete(0, dumpGetters(log));
    }

    static void makeCamLogData(CameraLog log) {
        log.onComplete(0, dumpGetters(log));
    }

    private static byte[] dumpGetters(CameraLog log) {
        StringBuilder sb = new StringBuilder();
        Method[] methods = CameraLog.class.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            int mod = m.getModifiers();
            if (!Modifier.isPrivate(mod) || Modifier.isStatic(mod) || m.getParameterCount() != 0
                    || !m.getName().startsWith("get") || m.getReturnType() == void.class) {
                continue;
            }
            try {
                m.setAccessible(true);
                sb.append(m.getName().substring(3)).append('=')
                        .append(format(m.invoke(log))).append('\n');
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A getter that fails is left out.
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String format(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        } else if (value instanceof short[]) {
            return Arrays.toString((short[]) value);
        } else if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        return String.valueOf(value);
    }
}
