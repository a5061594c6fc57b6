// Stands in for the browser and its Java Plug-in, the host that loads the applet: it hands the
// page's parameters to a new Voip, shows it, calls init and start, and then plays the page's
// script, one public method name a line on standard input.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer {
    /** Loads a Voip with the parameters given as name=value, as the plug-in loads it into a page. */
    public static Voip load(String... parameters) {
        Map<String, String> values = new HashMap<>();
        for (String parameter : parameters) {
            String[] pair = parameter.split("=", 2);
            values.put(pair[0], pair[1]);
        }
        // A signed applet is granted every permission, so this security manager refuses nothing.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        Voip applet = new Voip();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            // Document base, code base and applet context are null here, unlike a browser plug-in,
            // which gives the page's URLs and context.
            public URL getDocumentBase() {
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

            public String getParameter(String name) {
                return values.get(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        Frame frame = new Frame("Voip");
        frame.add(applet);
        applet.init();
        applet.start();
        frame.setSize(applet.width, applet.height);
        frame.setVisible(true);
        return applet;
    }

    public static void main(String[] args) throws Exception {
        Voip applet = load(args);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) {
                Object answer = Voip.class.getMethod(line.trim()).invoke(applet);
                if (answer != null) {
                    System.out.println(answer);
                }
            }
        }
        Thread test = applet.runThread;
        if (test != null) {
            test.join();
        }
        applet.stop();
        System.exit(0);
    }
}
