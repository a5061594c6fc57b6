// Stands in for the browser and its Java Plug-in: the page's window, whose functions the applet
// calls. Each call prints one line, the function's name with its arguments, and is kept in order.
package netscape.javascript;

import java.applet.Applet;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

public class JSObject {
    /** The page's window that getWindow hands out; a test may put another in its place. */
    public static JSObject window = new JSObject();
    /** The page functions called so far, one line each, in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * The applet argument is ignored; the plug-in gives that applet's own window.
     */
    public static JSObject getWindow(Applet applet) {
        return window;
    }

    public Object call(String methodName, Object[] args) {
        StringJoiner line = new StringJoiner(", ", methodName + "(", ")");
        if (args != null) {
            for (Object arg : args) {
                line.add(String.valueOf(arg));
            }
        }
        calls.add(line.toString());
        System.out.println(line);
        return null;
    }
}
