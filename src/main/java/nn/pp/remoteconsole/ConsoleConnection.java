/*
 * Base for one remote console connection over RFB. It holds the protocol session, the socket and
 * the renderer that draws the remote framebuffer, and leaves connecting, sending the encodings and
 * the update requests to subclasses. init passes the one session to the renderer, clientSettings,
 * both mouse handlers, inputRouter, videoSettingsDialog and viewer, so session and renderer must be
 * set before it runs.
 * switchRenderer swaps between a true-colour and a byte-colour renderer by pixel depth, caching
 * each one and keeping the window size. cleanup and handleFailure both report the disconnect to
 * the console; cleanup also disposes the renderer and reinitialises the parent.
 */
package nn.pp.remoteconsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

public abstract class ConsoleConnection extends RfbHandlerBase implements ActionListener {

    /**
     * The protocol session that every collaborator receives in init; subclasses set it, and init,
     * switchRenderer and toString read it.
     */
    RfbProtocol session;

    /**
     * The renderer in use; createSurface hands it to the panel, and switchRenderer replaces it
     * with one of the two cached renderers below.
     */
    Renderer renderer = null;

    /**
     * One cached renderer per colour mode, created on first need and then reused, so switching
     * depth back and forth never builds a renderer twice.
     */
    private Renderer trueColorRenderer = null;
    private Renderer byteColorRenderer = null;

    // GUI objects

    Display display;

    boolean fullUpdatePending = false;
    protected boolean refreshRequested = false;

    protected MessageWriter refreshTimer;

    protected Socket socket = null;

    /**
     * Both stay at -1 until setServerVersion stores a version.
     */
    int serverMajor = -1;
    int serverMinor = -1;

    public ConsoleConnection(RfbHandlerBase parent, ConnectionOptions options) {
        super(parent, options);
    }

    public ConsoleConnection(ServerConsolePanelBase console, ConsolePanel viewer,
                             ClientSettings clientSettings, InputRouter inputRouter, VideoSettingsDialog videoSettingsDialog,
                             MouseHandler absoluteMouseHandler, MouseHandler relativeMouseHandler, PrintStream log, ConnectionOptions profile) {
        super(console, viewer, clientSettings, inputRouter, videoSettingsDialog, absoluteMouseHandler, relativeMouseHandler, log, profile);
    }

    public ConsoleConnection() {
        super();
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    void setServerVersion(int major, int minor) {
        serverMajor = major;
        serverMinor = minor;
    }

    public abstract void initialize(ServerConsolePanelBase console, ConsolePanel viewer,
                                    ClientSettings clientSettings, InputRouter inputRouter, VideoSettingsDialog videoSettingsDialog,
                                    MouseHandler absoluteMouseHandler, MouseHandler relativeMouseHandler, PrintStream log, ConnectionOptions profile);

    public DrawingSurface createSurface() {
        return renderer;
    }

    public RfbProtocol getSession() {
        return session;
    }

    protected abstract void connect() throws IOException;

    /**
     * Only reports the disconnect; unlike cleanup, it neither disposes the renderer nor touches
     * the parent.
     */
    protected void handleFailure() {
        console.onDisconnected(this);
    }

    /**
     * The renderer is disposed before the parent is reinitialised and the console is told;
     * renderer must be non-null here.
     */
    protected void cleanup() {
        renderer.dispose();

        if (parent != null)
            parent.init();

        console.onDisconnected(this);
    }

    /**
     * session and renderer must already be set, while clientSettings, relativeMouseHandler and
     * videoSettingsDialog are optional and skipped when null.
     */
    public void init() {
        renderer.init(session);

        if (clientSettings != null)
            clientSettings.setSession(session);

        absoluteMouseHandler.setMouseTarget(session);
        if (relativeMouseHandler != null)
            relativeMouseHandler.setMouseTarget(session);
        inputRouter.setStreams(session.reader, session.writer);

        if (videoSettingsDialog != null)
            videoSettingsDialog.setVideoChannel(session);

        viewer.setConnection(this);
        log.println(viewer);
    }

    /**
     * Any action event only raises refreshRequested; nothing here clears it again.
     */
    public void actionPerformed(ActionEvent ae) {
        refreshRequested = true;
    }

    public abstract void sendEncodings(boolean flush) throws IOException;

    abstract void sendUpdateRequest() throws IOException;

    abstract void sendFullUpdateRequest() throws IOException;

    public void onFrameChanged(boolean enabled) {
        if (renderer != null)
            renderer.setExclusiveAccess(enabled);
    }

    /**
     * Reports "not connected" while inputSink is null, and otherwise the session's host name.
     */
    public String toString() {
        if (inputSink == null)
            return Messages.get("not connected");

        return session.getHostName();
    }

    /**
     * Example: bpp 16 picks the true-colour renderer, while 8, 24 or any other value picks the
     * byte-colour one. The old renderer's size is saved first so the new renderer can show the
     * same window size.
     */
    void switchRenderer(int bpp) {

        // save window size
        Dimension size = null;
        if (renderer != null)
            size = renderer.size;

        Renderer rfbr = null;
        if (bpp == 16) {
            if (trueColorRenderer == null) {
                trueColorRenderer = createRenderer(viewer, true);
                trueColorRenderer.init(session);
            }
            rfbr = trueColorRenderer;
        } else {
            if (byteColorRenderer == null) {
                byteColorRenderer = createRenderer(viewer, false);
                byteColorRenderer.init(session);
            }
            rfbr = byteColorRenderer;
        }


        // Only a real change swaps the renderer, updates the viewer and restores the size; selecting
        // the renderer already in use does nothing.
        if (renderer != rfbr) {
            System.out.println("Switching to new RFB Renderer: " + rfbr);
            renderer = rfbr;
            viewer.setRenderer(renderer);
            // restore window size
            if (size != null)
                renderer.setDisplaySize(size);
        }
    }

    /**
     * Picks the fast variant when the platform reports Java 1.4 features and the older one
     * otherwise, and also stores the result in the matching cache field.
     */
    private Renderer createRenderer(Component component, boolean trueColor) {
        boolean enable = Platform.current().hasJava14Features();
        Renderer rfbr = null;
        if (trueColor) {
            if (enable) {
                rfbr = new FastTrueColorRenderer(component);
            } else
                rfbr = new TrueColorRenderer(component);
            trueColorRenderer = rfbr;
        } else {
            if (enable) {
                rfbr = new J14ByteColorRFBRenderer(component);
            } else
                rfbr = new J11ByteColorRFBRenderer(component);

            byteColorRenderer = rfbr;
        }
        return rfbr;
    }


}
