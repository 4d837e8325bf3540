/*
 * Keeps a name-keyed table of mouse cursors and tracks which one is current. The two built-in AWT
 * cursors are always present; when the platform supports custom cursors, image cursors listed in a
 * class-path resource are added. The constructor fixes the order: built-ins first, then custom
 * entries, then the current cursor is looked up by the given name with a fallback to "Default".
 * The toolkit's cursor-colour and custom-cursor methods are reached through reflection, and any
 * failure there leaves only the built-ins.
 */
package nn.pp.remoteconsole;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CursorRegistry {
    private boolean loaded;
    private Dimension maximumCursorSize;
    /**
     * Stays 0 until loadCustomCursors reads it from the toolkit; a reading of 0 also means no
     * custom cursors are loaded.
     */
    private Integer maximumCursorColors;
    private Hashtable cursorsByName;
    private int cursorIndex;
    private Vector cursorList;
    private NamedCursor currentCursor;
    String pixelCursorName;
    String transparentCursorName;
    String bigCursorName;
    String defaultCursorName;
    String crosshairCursorName;
    /**
     * Class objects for the createCustomCursor signature, loaded once and shared by all instances.
     */
    static Class imageClass;
    static Class pointClass;
    static Class stringClass;

    /**
     * Custom entries are loaded after the built-ins, so a custom cursor under the same table key
     * replaces a built-in. If currentCursorName is null or unknown, the Default cursor's key is
     * tried next, and the current cursor stays null if that key is absent as well.
     */
    public CursorRegistry(String currentCursorName) {

        pixelCursorName = Messages.lookup("Pixel");
        transparentCursorName = Messages.lookup("Transparent");
        bigCursorName = Messages.lookup("Big");
        defaultCursorName = Messages.lookup("Default");
        crosshairCursorName = Messages.lookup("Crosshair");
        this.cursorsByName = new Hashtable();
        this.maximumCursorColors = new Integer(0);

        // first, register built-in cursors

        this.registerBuiltinCursors();

        // second, register any cursors listed in nn/pp/rc/cursors.txt

        if (Platform.current().supportsCustomCursors()) {
            this.loadCustomCursors();
        }

        // finally, select a current cursor

        this.currentCursor = getCursor(currentCursorName);

        if (currentCursor == null)
            currentCursor = getCursor(defaultCursorName);
    }

    /**
     * Rebuilds the list from the table on every call, in Hashtable enumeration order, which is
     * unspecified. The array is new, but its elements are the registry's own NamedCursor objects.
     */
    public Object[] getCursors() {
        this.cursorList = new Vector();

        Enumeration e = this.cursorsByName.elements();
        while (e.hasMoreElements()) {
            cursorList.addElement(e.nextElement());
        }

        return toArray(cursorList);
    }

    /**
     * Returns null for a null or unregistered name.
     */
    public NamedCursor getCursor(String cursorName) {
        if (cursorName == null) {
            return null;
        } else {
            return (NamedCursor) cursorsByName.get(cursorName);
        }
    }

    public NamedCursor getCurrentCursor() {
        return currentCursor;
    }

    /**
     * The cursor is not checked against the table, so any cursor, including null, can be set.
     */
    public void setCurrentCursor(NamedCursor cursor) {
        currentCursor = cursor;
    }

    /**
     * Each built-in is keyed by its Messages.lookup name, while the NamedCursor itself keeps the
     * plain name.
     */
    private void registerBuiltinCursors() {
        // build-in Java Cursors
        Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        String cursorName;
        NamedCursor namedCursor;

        // Default Java cursor
        cursorName = Messages.lookup("Default");
        namedCursor = new NamedCursor("Default", defaultCursor);
        namedCursor.cursor = defaultCursor;
        this.cursorsByName.put(cursorName, namedCursor);

        // Crosshair Java cursor
        cursorName = Messages.lookup("Crosshair");
        defaultCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
        namedCursor = new NamedCursor("Crosshair", defaultCursor);
        namedCursor.cursor = defaultCursor;
        this.cursorsByName.put(cursorName, namedCursor);
    }

    private void loadCustomCursors() {
        Method getMaximumCursorColors = null;
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // look up Toolkit.getMaximumCursorColors() reflectively

        try {
            // getMaximumCursorColors takes no arguments, hence the null parameter list.
            getMaximumCursorColors = Class.forName("java.awt.Toolkit").getMethod(
                    "getMaximumCursorColors", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // no custom cursors if the toolkit reports no cursor colors
        try {
            // If the lookup above failed, this invoke fails too, and the method returns with only
            // the built-ins registered.
            maximumCursorColors = (Integer) getMaximumCursorColors.invoke(toolkit,
                    null);
            if (maximumCursorColors.intValue() == 0) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Class[] parameterTypes = new Class[3];
        Method customCursorMethod = null;
        Object[] parameters = new Object[3];

        // Fills the static Class cache on first use; loadClass turns a missing class into an Error
        // rather than a checked exception.
        parameterTypes[0] = (imageClass == null) ? (imageClass = loadClass("java.awt.Image"))
                : imageClass;
        parameterTypes[1] = (pointClass == null) ? (pointClass = loadClass("java.awt.Point"))
                : pointClass;
        parameterTypes[2] = (stringClass == null) ? (stringClass = loadClass("java.lang.String"))
                : stringClass;

        try {
            customCursorMethod = Class.forName("java.awt.Toolkit").getMethod(
                    "createCustomCursor", parameterTypes);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        BufferedReader cursorList;

        try {
            ClassLoader classLoader = this.getClass().getClassLoader();
            // A missing resource yields null here; building the reader then fails and the method
            // returns.
            InputStream in = classLoader
                    .getResourceAsStream("nn/pp/rc/cursors.txt");
            cursorList = new BufferedReader(new InputStreamReader(in));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // each line: name image hotspotX hotspotY
        try {
            String cursorInfo;

            while ((cursorInfo = cursorList.readLine()) != null) {
                StringTokenizer cursor_entry = new StringTokenizer(cursorInfo,
                        " ");
                // Lines that do not have exactly four space-separated tokens, blank lines
                // included, are skipped.
                if (cursor_entry.countTokens() != 4) {
                    continue;
                }

                String name = cursor_entry.nextToken();
                String url = cursor_entry.nextToken();
                // A non-numeric hotspot throws NumberFormatException; the catch below receives it
                // and reading stops for all remaining lines.
                Integer hs_x = new Integer(cursor_entry.nextToken());
                Integer hs_y = new Integer(cursor_entry.nextToken());

                // The image path is the second token resolved under nn/pp/rc/ on the class path.
                parameters[0] = toolkit.getImage(this.getClass()
                        .getClassLoader().getResource("nn/pp/rc/" + url));
                parameters[1] = new Point(hs_x.intValue(), hs_y.intValue());
                parameters[2] = name;

                Cursor customCursor = (Cursor) customCursorMethod.invoke(
                        toolkit, parameters);

                NamedCursor namedCursor = new NamedCursor(name, customCursor);
                namedCursor.cursor = customCursor;

                // Keyed by the raw name token, so a later line with the same name replaces the
                // earlier cursor.
                this.cursorsByName.put(name, namedCursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                cursorList.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the elements in vector order.
     */
    private Object[] toArray(Vector vector) {
        Object[] array = new Object[vector.size()];

        for (int i = 0; i < vector.size(); i++) {
            array[i] = vector.elementAt(i);
        }

        return array;
    }

    private static void swap(Vector vector, int i, int j) {
        Object objectI = vector.elementAt(i);

        vector.setElementAt(vector.elementAt(j), i);
        vector.setElementAt(objectI, j);
    }

    /**
     * Wraps ClassNotFoundException as NoClassDefFoundError so callers need no checked handling.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

}
