/*
 * Builds the console window around a supplied console panel and, when settings allow, a drive
 * redirection panel that is loaded by reflection through the given class loader. A second optional
 * panel (Display) is loaded the same way on demand by ensureSasPanel. The constructor and
 * ensureSasPanel create the optional panels but do not place them in the frame. The set...Visible
 * methods place them NORTH or SOUTH and repack the frame. Closing runs through closeWindow, which
 * tears down the window, the console and any loaded panels. processWindowEvent then opens the
 * close URL stored by setCloseUrl, if one is set.
 */
package nn.pp.remoteconsole;

import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A <code>RemoteConsoleFrame</code> is the top-level frame of the
 * applet window. It holds the console panel and the optional Drive
 * Redirection panel, and manages the settings and variables needed
 * for these.
 */

public class RemoteConsoleFrame extends java.awt.Frame {
    private nn.pp.remoteconsole.ServerConsolePanelBase console;
    private RedirectionPanel drvRedirPanel;
    private java.net.URL closeUrl = null;
    private String closeTarget = null;
    private java.applet.AppletContext appletContext = null;
    private java.net.URL baseUrl;
    private ClassLoader classLoader;
    private ConnectionOptions settings;
    public String title;
    private Display sasPanel;

    /**
     * Constructs a RemoteConsoleFrame for the given console panel.
     *
     * @param baseUrl URL of the parent web document
     * @param classLoader ClassLoader for loading optional classes
     * @param title Text placed at the start of the window title.
     * @param port Port number which will be shown as part of the
     * Window title.
     * @param console The console panel whose parent frame this will
     * be.
     */

    public RemoteConsoleFrame(URL baseUrl,
			      AppletContext appletContext,
                              ClassLoader classLoader,
                              ConnectionOptions settings,
			      String title,
			      String port,
                              ServerConsolePanelBase console)
    {
        // The title joins the given title, the translated "Remote Console" text and the server
        // name. An empty port adds nothing, while port "5000" appends " (Port 5000)" with "Port"
        // translated. port and settings must be non-null because both are dereferenced here.
        super(title + " " + Messages.translate("Remote Console") + " - " + settings.serverName
	      + (port.equals("")
		 ? ""
		 : (" (" + Messages.translate("Port") + " " + port + ")")));
        this.title = title;
        this.console = console;
        this.baseUrl = baseUrl;
	this.classLoader = classLoader;
	this.settings = settings;
	this.appletContext = appletContext;

	// Enabling window events lets processWindowEvent receive WINDOW_CLOSING even though no
	// WindowListener is registered.
	enableEvents(AWTEvent.COMPONENT_EVENT_MASK
		     | AWTEvent.CONTAINER_EVENT_MASK
		     | AWTEvent.FOCUS_EVENT_MASK
		     | AWTEvent.KEY_EVENT_MASK
		     | AWTEvent.WINDOW_EVENT_MASK
		     | AWTEvent.ACTION_EVENT_MASK);
        add(console, BorderLayout.CENTER);

	// When the panel loads, it becomes the console's drive redirection panel but is not yet added
	// to the frame. When it cannot be loaded, the console's aux panel is removed instead.
	if (settings.drvRedirEnabled) {
	    drvRedirPanel =
		createDrvRedirPanel(classLoader, baseUrl, settings);
	    if (drvRedirPanel != null) {
		console.setDrvRedirPanel(drvRedirPanel);
	    } else {
		System.out.println("Could not load Drive Redirection classes.");
		console.removeAuxPanel();
	    }
	} 
    }

    void setDrvRedirPanelVisible(boolean b) {
	// Does nothing when the redirection panel was never loaded, so callers need not check the
	// settings first.
	if (drvRedirPanel == null) return;

	if (b) {
	    // The panel receives this frame as its parent only when shown, and pack then resizes the
	    // frame to its new contents.
	    add(drvRedirPanel, BorderLayout.NORTH);
	    drvRedirPanel.setParentFrame(this);
	} else {
	    remove(drvRedirPanel);
	}
	pack();
    }

    void setSasPanelVisible(boolean b) {
	if (sasPanel == null) return;

	if (b) {
	    add(sasPanel, BorderLayout.SOUTH);
	    sasPanel.show();
	} else {
	    remove(sasPanel);
	    sasPanel.hide ();
	}
	pack();
    }

    /**
     * Closes the RemoteConsoleFrame, all subordinate threads, and all
     * screen objects derived from it.
     */

    public
    void closeWindow() {
	// The order is: hide, restore the state to NORMAL, dispose, and only then close the console
	// and the optional panels.
	hide ();

	/* Make sure the frame is not left iconified; setState is
	 * invoked through reflection.
	 */

	Class args[] = new Class [1];
	Object initArgs[] = new Object [1];
	
	args[0] = int.class;
	initArgs[0] = new Integer(Frame.NORMAL);

	// A reflection failure is printed and swallowed, so the rest of the close sequence still runs.
	try {
	    Method method = Frame.class.getMethod("setState", args);
	    method.invoke(this, initArgs );
	} catch (Exception e) {
	    System.out.println("setState failed: " + e.getMessage());
	}

	dispose();

	console.close();

	if (drvRedirPanel != null) drvRedirPanel.close();

	if (sasPanel != null) sasPanel.hide();
    }

    /**
     * Calls <code>closeWindow</code> when a window close is requested.
     */

    protected void processWindowEvent(WindowEvent e) {
        // Only WINDOW_CLOSING does work here, and super.processWindowEvent is not called, so
        // WindowListeners added to this frame are not notified. The close URL opens after the
        // window has closed, in closeTarget if one was given.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            closeWindow();
	    if (closeUrl != null && appletContext != null) {
		if (closeTarget != null)
		    appletContext.showDocument(closeUrl, closeTarget);
		else
		    appletContext.showDocument(closeUrl);
	    }
	} else if (e.getID() == WindowEvent.WINDOW_DEICONIFIED
		   || e.getID() == WindowEvent.WINDOW_ICONIFIED) {
	}
    }


    /**
     * Sets the URL to be called when the user closes this window.  
     * Nothing is set when there is no base URL.
     *
     * @param closeUrl The URL to be called when the window is closed.
     * @param closeTarget A string containing the target frame for the 
     *                    URL, or null to create a new window (which, in
     *                    an applet context, may or may not work).
     */

    public void setCloseUrl(String closeUrl, String closeTarget) {
	// closeUrl is resolved against baseUrl, so a relative path names a document beside the parent
	// page and an absolute URL is used as is. On a malformed URL the error is logged to the
	// console and the earlier URL and target stay.
	if (baseUrl != null) {
	    try {
		this.closeUrl = new java.net.URL(baseUrl, closeUrl);
		this.closeTarget = closeTarget;
	    } catch (MalformedURLException e) {
		console.log.println(
		    Messages.translate("Console: OnCloseURL:") + " " + e);
	    }
	}
    }

    private
    RedirectionPanel createDrvRedirPanel(ClassLoader classLoader,
					  URL baseURL,
					  nn.pp.remoteconsole.ConnectionOptions settings)
    {
	RedirectionPanel p = null;
	// Returns null either when the platform reports no drive redirection support or when the
	// reflective load fails.
	if (nn.pp.remoteconsole.Platform.current().supportsDrvRedir()) {
	    p = (new DrvRedirPanelLoader()).loadDrvRedirPanel(classLoader, baseURL, settings);
	} 
	return p;
    }

    Display ensureSasPanel(boolean enableKeyp, boolean enableMouse, boolean showCtrlAltDel, boolean showForensicsButton) {
	// A failed load leaves sasPanel null, so the next call tries again. configure runs on every
	// call, so the panel always carries the latest flags.
	if (sasPanel == null) 
	    sasPanel = (new SasPanelLoader()).loadSasPanel(classLoader, baseUrl);
	
	if (sasPanel != null) 
	    sasPanel.configure(enableKeyp, enableMouse, showCtrlAltDel, showForensicsButton);
	return sasPanel;
    }

    class SasPanelLoader {
	public Display loadSasPanel(ClassLoader classLoader,
				     URL baseURL)
	{
	    Display appletPanel = null;

	    try {
		// The class is looked up without being initialised. getConstructor needs exact parameter
		// types, so the runtime classes of layoutName and the mapping locale must equal the
		// declared ones. Any failure, including a null locale, prints a stack trace and returns
		// null.
		Class sasPanelClass =
		    Class.forName("nn.pp.sara.SasForensicPanel", false, 
				  classLoader);
		Class[] sig = {URL.class,
			       ServerConsolePanelBase.layoutName.getClass(),
			       console.getMappingLocale().getClass()};

		Constructor panelConstructor = 
		    sasPanelClass.getConstructor(sig);

		Object[] args = {baseURL,
				 ServerConsolePanelBase.layoutName,
				 console.getMappingLocale()};
		appletPanel = (Display) 
		    panelConstructor.newInstance(args);
	    } catch (Exception e) {
		System.out.println("loadSasPanel: " + e);
		e.printStackTrace ();
	    }
	    return appletPanel;
	}
    }

    class DrvRedirPanelLoader {
	public RedirectionPanel loadDrvRedirPanel(ClassLoader classLoader,
					  URL baseURL,
					  nn.pp.remoteconsole.ConnectionOptions settings)
	{
	    RedirectionPanel p = null;
	    try {
		// The constructor is matched on (URL, settings.getClass()), so it must be declared with
		// the exact runtime class of settings. A failure prints a stack trace and returns null.
		Class drvRedirPanelClass =
		    Class.forName("nn.pp.drvredir.DrvRedirPanel", false, 
				  classLoader);
		Class[] sig = {URL.class,
			       settings.getClass()};

		Constructor panelConstructor = 
		    drvRedirPanelClass.getConstructor(sig);

		Object[] args = {baseURL,
				 settings};
			     
		p = (RedirectionPanel) panelConstructor.newInstance(args);
	    } catch (Exception e) {
		System.out.println("loadDrvRedirPanel: " + e);
		e.printStackTrace ();
	    }
	    return p;
	}
    }
}
