/*
 * Base for one remote console connection over RFB. It holds the protocol session, the socket and
 * the renderer that draws the remote framebuffer, and leaves connecting, view-only mode and the
 * read and write loops to subclasses. init passes the one session to the renderer, screen, input,
 * output, painter and settings, so session and renderer2 must be set before it runs.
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
    Renderer renderer2 = null;

    /**
     * One cached renderer per colour mode, created on first need and then reused, so switching
     * depth back and forth never builds a renderer twice.
     */
    private Renderer trueColorRenderer = null;
    private Renderer byteColorRenderer = null;

    // GUI objects

    Display display;

    boolean started = false;
    protected boolean quitRequested = false;

    protected MessageWriter stream;

    protected Socket socket = null;

    /**
     * Both stay at -1 until setLastPosition stores a position.
     */
    int lastX = -1;
    int lastY = -1;

    public ConsoleConnection(RfbHandlerBase parent, ConnectionOptions options) {
        super(parent, options);
    }

    public ConsoleConnection(ServerConsolePanelBase console, ConsolePanel panel,
                             ClientSettings settings, InputRouter input, VideoSettingsDialog output,
                             MouseHandler null2, MouseHandler null3, PrintStream errputs, ConnectionOptions connectOptions) {
        super(console, panel, settings, input, output, null2, null3, errputs, connectOptions);
    }

    public ConsoleConnection() {
        super();
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    void setLastPosition(int x, int y) {
        lastX = x;
        lastY = y;
    }

    public abstract void initialize(ServerConsolePanelBase console, ConsolePanel panel,
                                    ClientSettings settings, InputRouter input, VideoSettingsDialog output,
                                    MouseHandler null2, MouseHandler null3, PrintStream errputs, ConnectionOptions connectOptions);

    public DrawingSurface createSurface() {
        return renderer2;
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
     * renderer2 must be non-null here.
     */
    protected void cleanup() {
        renderer2.dispose();

        if (parent != null)
            parent.init();

        console.onDisconnected(this);
    }

    /**
     * session and renderer2 must already be set, while screen, output and renderer are optional
     * and skipped when null.
     */
    public void init() {
        renderer2.init(session);

        if (screen != null)
            screen.setSession(session);

        input.setMouseTarget(session);
        if (output != null)
            output.setMouseTarget(session);
        painter.setStreams(session.reader, session.writer);

        if (renderer != null)
            renderer.setVideoChannel(session);

        settings.setConnection(this);
        log.println(settings);
    }

    /**
     * Any action event only raises quitRequested; nothing here clears it again.
     */
    public void actionPerformed(ActionEvent ae) {
        quitRequested = true;
    }

    public abstract void setViewOnly(boolean nowViewOnly) throws IOException;

    abstract void readLoop() throws IOException;

    abstract void writeLoop() throws IOException;

    public void onFrameChanged(boolean enabled) {
        if (renderer2 != null)
            renderer2.setExclusiveAccess(enabled);
    }

    /**
     * Reports "not connected" while frameLock is null, and otherwise the session's host name.
     */
    public String toString() {
        if (frameLock == null)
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
        if (renderer2 != null)
            size = renderer2.size;

        Renderer rfbr = null;
        if (bpp == 16) {
            if (trueColorRenderer == null) {
                trueColorRenderer = createRenderer(settings, true);
                trueColorRenderer.init(session);
            }
            rfbr = trueColorRenderer;
        } else {
            if (byteColorRenderer == null) {
                byteColorRenderer = createRenderer(settings, false);
                byteColorRenderer.init(session);
            }
            rfbr = byteColorRenderer;
        }


        // Only a real change swaps the renderer, updates settings and restores the size; selecting
        // the renderer already in use does nothing.
        if (renderer2 != rfbr) {
            System.out.println("Switching to new RFB Renderer: " + rfbr);
            renderer2 = rfbr;
            settings.setRenderer(renderer2);
            // restore window size
            if (size != null)
                renderer2.setDisplaySize(size);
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
