/*
 * AWT panel that shows the remote desktop and feeds local input to the current connection. It maps
 * between the remote desktop size and the on-screen size, keeping the scale factors and
 * displaySize in step, and when scaled to fit it fits the remote desktop to the console viewport.
 * processEvent is the one entry point for focus, key and mouse events. Mouse coordinates are
 * scaled back into remote pixels before they reach the MouseHandler. Keys are translated to key
 * numbers, checked against the mouse-sync and full-screen hotkeys, then passed to the
 * KeyEventHandler. Drawing goes to the surface taken from the connection, so nothing is drawn or
 * sent until setConnection has run.
 */
package nn.pp.remoteconsole;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;
import nn.pp.rckbd.KeyTranslator_ja;

public class ConsolePanel extends Panel {

    // components

    ServerConsolePanelBase console;
    PrintStream log;

    /**
     * The current connection; it is also registered as the key handler's keyboard listener and
     * supplies the drawing surface.
     */
    RfbHandlerBase connection;

    KeyEventHandler keyHandler;
    KeyTranslator keyTranslator;
    MouseHandler mouseHandler;
    Locale locale;

    // HotKey
    Hashtable mouseSyncKeys;
    /**
     * Each hotkey table maps a key number (Short) to a Boolean that is true while the key is held.
     * The paired state is true while that combination is armed, meaning it may fire on the next
     * full press.
     */
    boolean mouseSyncState;
    Hashtable fullScreenKeys;
    boolean fullScreenState;
    int idleCounter;
    String[] hotkeyNames;

    // protocol

    Dimension remoteSize;
    /**
     * The remote size scaled by scaleX and scaleY and recomputed by computeSize; at construction
     * it is the same object as remoteSize.
     */
    Dimension displaySize;

    // rendering

    double scaleX = 1.0;
    double scaleY = 1.0;

    /**
     * True means both factors are exactly 1.0 and mouse coordinates pass through unchanged.
     */
    boolean unitScale = true;
    boolean scaleToFit = false;

    boolean rawMode = true;

    boolean debug = false;

    boolean viewOnly;

    DrawingSurface renderer;

    int mouseButtons = 0;

    /**
     * Both hotkey strings are parsed here. A bad string is only logged, its table keeping the keys
     * parsed before the bad token, so construction still succeeds.
     */
    public ConsolePanel(ServerConsolePanelBase console, Locale locale, PrintStream log,
                        int width, int height, boolean viewOnly, KeyEventHandler keyEventHandler,
                        String syncHotkey, String fullScreenHotkey) {

        // initialize locals

        long eventMask = AWTEvent.FOCUS_EVENT_MASK
                | AWTEvent.KEY_EVENT_MASK
                | AWTEvent.MOUSE_EVENT_MASK
                | AWTEvent.MOUSE_MOTION_EVENT_MASK
                | AWTEvent.MOUSE_WHEEL_EVENT_MASK;

        this.log = log;
        this.viewOnly = viewOnly;

        this.keyHandler = keyEventHandler;

        this.console = console;
        this.locale = locale;

        // Any error from disabling input methods is ignored.
        try {
            enableInputMethods(false);
        } catch (Throwable error) {
        }

        // The translator depends on both the key handler's actual layout and the locale;
        // setKeyboardLocale rebuilds it the same way.
        keyTranslator = KbdFactory.getInstance().getKeyTranslator(
                (keyHandler.getActualLayout()).getName(),
                locale);

        remoteSize = new Dimension(width, height);
        displaySize = remoteSize;

        // Enabling these masks delivers focus, key, mouse, motion and wheel events to processEvent
        // even without registered listeners.
        enableEvents(eventMask);
        // Tab and Shift+Tab are keys for the remote, not focus traversal.
        setFocusTraversalKeysEnabled(false);

        try {
            setMouseSyncHotkey(syncHotkey);
        } catch (java.text.ParseException e) {
            log.println(Messages.get("Console: Mousesync hotkey error:")
                    + " " + e);
        }

        try {
            setFullScreenHotkey(fullScreenHotkey);
        } catch (java.text.ParseException e) {
            log.println(Messages.get("Console: Fullscreen hotkey error:")
                    + " " + e);
        }

    }

    /**
     * The old connection is removed as keyboard listener first so that only the current connection
     * receives keys; the new surface takes on the current raw mode.
     */
    public void setConnection(RfbHandlerBase connection) {
        if (this.connection != null)
            keyHandler.removeKeyboardListener(this.connection);

        this.connection = connection;
        keyHandler.addKeyboardListener(this.connection);

        renderer = connection.createSurface();
        renderer.setRawMode(rawMode);
    }

    public void setRenderer(DrawingSurface renderer) {
        this.renderer = renderer;
    }

    public void setMouseHandler(MouseHandler mouseHandler) {
        this.mouseHandler = mouseHandler;
    }

    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Scaled drawing is requested whenever unitScale is false, with displaySize as the target
     * size.
     */
    public void paint(Graphics g) {
        // implementation is managed by Renderer

        if (renderer != null) {

            renderer.paint(g, !unitScale, displaySize);
        }
    }

    public String toString() {
        if (connection == null)
            return Messages.get("Console not connected");

        return MessageFormat.format(Messages.get("Console({0}): Desktop size is {1} x {2}"),
                connection, String.valueOf(remoteSize.width),
                String.valueOf(remoteSize.height));
    }

    public Dimension getPreferredSize() {
        return displaySize;
    }
    public Dimension getMinimumSize() {
        return displaySize;
    }

    /**
     * While on, a scaled picture is smoothed; off, it shows the nearest pixels (raw mode).
     */
    public void setReadabilityFilter(boolean on) {
        setRawMode(!on);
    }

    public void setKeyboardLocale(Locale locale) {
        keyTranslator = KbdFactory.getInstance().getKeyTranslator(
                keyHandler.getActualLayout().getName(), locale);
    }

    public void setViewOnly(boolean viewOnly) {
        viewOnly = viewOnly;

        if (connection != null)
            connection.inputSink.setReadOnly(viewOnly);
    }

    /**
     * Acts only when the remote size changed or forceRescale is set. Scaled to fit, the scale is
     * recomputed to fit the viewport; otherwise the current scale is kept and the console is
     * resized to the new scaled size.
     */
    public void resize(Dimension remoteSize, boolean forceRescale) {

        if (forceRescale || remoteSize.width != this.remoteSize.width
                || remoteSize.height != this.remoteSize.height) {

            this.remoteSize = remoteSize;

            if (renderer != null)
                renderer.setDisplaySize(this.remoteSize);

            if (scaleToFit) {

                scaleToDisplay(console.getViewportSize());

            } else {

                console.resizeTo(computeSize(remoteSize.width, remoteSize.height));
            }

            log.println(this);
        }
    }

    public void refreshSize() {
        resize(remoteSize, true);
    }

    /**
     * Needs a surface, so setConnection or setRenderer must have run first.
     */
    public void setRawMode(boolean raw) {
        rawMode = raw;
        renderer.setRawMode(raw);
    }

    /**
     * Both factors within 0.95 to 1.05 snap to exactly 1.0. Example: a 1024x768 remote in a
     * 1030x770 viewport gives about 1.006 and 1.003, so unit scale applies, and if it already did,
     * nothing is recomputed. The console is resized only when not scaled to fit; otherwise only
     * displaySize and the panel size change.
     */
    public void setScale(double scaleX, double scaleY) {

        if (scaleX > 0.95 && scaleX < 1.05 && scaleY > 0.95 && scaleY < 1.05) {
            if (unitScale)
                return;

            unitScale = true;
            this.scaleY = this.scaleX = 1.0;
        } else {
            unitScale = false;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        Dimension size = computeSize(remoteSize.width, remoteSize.height);
        if (!scaleToFit)
            console.resizeTo(size);
    }

    /**
     * Scale to fit fits the remote desktop to the viewport. Leaving restores unit scale,
     * which resizes the console unless the scale was already 1. Repeating the current value does
     * nothing.
     */
    public void setScaleToFit(boolean scaleToFit) {
        if (scaleToFit == this.scaleToFit)
            return;

        this.scaleToFit = scaleToFit;

        if (this.scaleToFit) {
            scaleToDisplay(console.getViewportSize());
        } else {
            setScale(1.0, 1.0);
        }
    }

    /**
     * Axes are scaled independently. Example: an 800x600 viewport for a 1024x768 remote gives
     * 0.78125 on both axes.
     */
    private void scaleToDisplay(Dimension dim) {
        setScale((double) dim.width / (double) remoteSize.width,
                (double) dim.height / (double) remoteSize.height);
    }

    /**
     * Casting truncates toward zero (0.78125 * 1024 is exactly 800). This also sets the panel size
     * and the displaySize field.
     */
    private Dimension computeSize(int width, int height) {
        displaySize = new Dimension((int) (scaleX * width), (int) (scaleY * height));

        setSize(displaySize);

        return displaySize;
    }

    public void processEvent(AWTEvent ev) {
        // Events are dropped until a connection is set.
        if (connection == null)
            return;

        if (this.debug)
            if (ev instanceof KeyEvent)
                log.println(ev);

        try {
            int e_id = ev.getID();

            // Scaled to fit, a resize re-fits the scale; the cast requires the event source to be
            // a ServerConsolePanelBase.
            if (ev instanceof ComponentEvent && e_id == ComponentEvent.COMPONENT_RESIZED && this.scaleToFit) {
                ServerConsolePanelBase panel = (ServerConsolePanelBase) ev.getSource();
                scaleToDisplay(panel.getViewportSize());
            }

            if (ev instanceof MouseEvent) {
                MouseEvent event = (MouseEvent) ev;

                // Maps panel pixels back to remote pixels. Example: with scaleX 0.5, panel x 100
                // is moved by (200 - 100) = 100, giving remote x 200.
                if (!unitScale) {

                    int x = event.getX();
                    int y = event.getY();

                    event.translatePoint((int) (x / scaleX) - x,
                            (int) (y / scaleY) - y);

                }

                // ignore mouse events beyond remote desktop bounds
                if (event.getX() < remoteSize.width && event.getY() < remoteSize.height) {

                    // Only events with x below the remote width and y below the remote height
                    // reach the mouse handler.
                    mouseHandler.dispatchMouse(event);
                }
            } else if (ev instanceof KeyEvent) {

                KeyEvent kev = ((KeyEvent) ev);


                // A null result means no key number exists for this event. Such events are not
                // forwarded, and only those that are not KEY_TYPED are logged as errors.
                Short keyNumber = keyTranslator.translateKeyEvent(kev);

                if (null != keyNumber) {
                    if (this.debug)
                        System.out.println("Key Translator " + keyTranslator.getLocale()
                                + " found key number: " + keyNumber);

                    // handle special keys
                    handleMouseSyncKey(keyNumber, e_id);
                    // Hotkey checks run before forwarding, and the key is forwarded to the remote
                    // side either way.
                    handleFullScreenKey(keyNumber, e_id);

                    // Japanese layout: key numbers from 108 up and 0 are sent once, as typed, on press
                    if (keyTranslator instanceof KeyTranslator_ja && (keyNumber.intValue() >= 108 || keyNumber.intValue() == 0)) {


                        // Release events for these keys are dropped, so the remote side sees one
                        // typed event per press.
                        if (e_id == KeyEvent.KEY_PRESSED) {
                            keyHandler.handleHardKbdEvent(keyNumber, KeyEvent.KEY_TYPED);
                        }


                    } else {
                        keyHandler.handleHardKbdEvent(keyNumber, e_id);
                    }
                    // Only translated keys are consumed, which stops further local handling of
                    // them.
                    kev.consume();


                } else {
                    if (KeyEvent.KEY_TYPED != e_id) {
                        System.out.println("ERROR: no key number found for " + ev);
                    }
                }
            } else if (ev instanceof FocusEvent) {
                // Any focus change, gained or lost, releases every key held by the key handler.
                keyHandler.releaseAllKeys();
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed so that one bad event does not stop later
            // events from being processed.
            e.printStackTrace();
        }
    }

    /**
     * Returns {fire, newState}. A press or release of a key in the table sets its flag to true or
     * false. When all keys are held and state is armed, it fires and disarms; when none are held,
     * it re-arms. Example with hotkey keys A and B and state true: press A (no fire), press B
     * (fire, state false), release B (A still held, stays false), release A (state true again). An
     * empty or null table never fires.
     */
    private boolean[] checkSync(Hashtable hash, Short keyNumber, int e_id, boolean state) {
        boolean boolArray[] = new boolean[2];
        boolArray[0] = false; // syncKeys
        boolArray[1] = state;  // state

        if (null != hash && !hash.isEmpty()) {
            switch (e_id) {
                case KeyEvent.KEY_PRESSED:
                    if (hash.containsKey(keyNumber)) {
                        hash.put(keyNumber, new Boolean(true));
                    }
                    break;
                case KeyEvent.KEY_RELEASED:
                    if (hash.containsKey(keyNumber)) {
                        hash.put(keyNumber, new Boolean(false));
                    }
                    break;
            }

            // Hashtable.contains tests values, not keys.
            if (!hash.contains(new Boolean(false))) {
                if (this.debug) System.out.println("Sync: all keys pressed");

                if (state) {
                    // fire once per hot key combination
                    boolArray[0] = true;
                    boolArray[1] = false;
                }
            }
            if (!hash.contains(new Boolean(true))) {
                boolArray[1] = true;
            }
        }
        return boolArray;
    }

    /**
     * Calls onHardKeyPress once per full press of the mouse-sync combination.
     */
    public void handleMouseSyncKey(Short keyNumber, int e_id) {
        boolean syncResult[];

        syncResult = checkSync(mouseSyncKeys, keyNumber, e_id, mouseSyncState);

        if (syncResult[0]) {
            mouseHandler.onHardKeyPress();
        }
        mouseSyncState = syncResult[1];
    }

    public void handleFullScreenKey(Short keyNumber, int e_id) {
        boolean syncResult[];

        syncResult = checkSync(fullScreenKeys, keyNumber, e_id, fullScreenState);

        if (syncResult[0]) {
            console.toggleFullScreen();
        }
        fullScreenState = syncResult[1];
    }

    /**
     * Tokens are whitespace-separated hexadecimal key numbers, so "1b 10" becomes 27 and 16, both
     * starting as released. A null string leaves the table empty, a repeated token keeps a single
     * entry, and any non-hex token raises ParseException carrying the whole string.
     */
    private void parseHotkeys(Hashtable hash, String hk) throws java.text.ParseException {

        if (null == hk) return;

        StringTokenizer st = new StringTokenizer(hk);
        while (st.hasMoreTokens()) {
            try {
                int val = Integer.parseInt(st.nextToken(), 16);
                if (this.debug) System.out.println("Sync: parsed keyNo: " + val);

                hash.put(new Short((short) val), new Boolean(false));
            } catch (NumberFormatException nfe) {
                throw new java.text.ParseException(hk, 0);
            }
        }
    }

    /**
     * Replaces the previous table and re-arms the combination.
     */
    public void setMouseSyncHotkey(String hk) throws java.text.ParseException {
        mouseSyncState = true;
        mouseSyncKeys = new Hashtable();
        parseHotkeys(mouseSyncKeys, hk);
    }

    public void setFullScreenHotkey(String hk) throws java.text.ParseException {
        fullScreenState = true;
        fullScreenKeys = new Hashtable();
        parseHotkeys(fullScreenKeys, hk);
    }

    /**
     * The port number is sent through sendKeyCode; without a connection nothing happens, and send
     * errors are only logged.
     */
    public void switchKvmPort(short port) {
        if (connection == null) {
            return;
        }
        try {
            connection.sendKeyCode(port);
        } catch (java.io.IOException ioe) {
            log.println(Messages.get("Console: Kvm port switch error:") + " " + ioe.getMessage());
        }
    }
}
