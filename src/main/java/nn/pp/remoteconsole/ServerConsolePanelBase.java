/*
 * Builds an AWT panel that shows a remote console viewer inside a top area and a bottom area, and
 * turns user actions into requests on a console connection. The top area holds the status bar, two
 * side bars with icon buttons and an Options label that carries a popup menu; the bottom area
 * holds the log panel, the status text and the mode, signal and share icons. initialize must run
 * first: it creates every widget, calls the subclass hooks buildPopupMenus and buildSideBars,
 * picks the absolute or relative mouse handler, then assembles the layout through overridable
 * component getters. startProtocol comes next and hands the viewer, settings, input router and
 * both mouse handlers to a new connection. Menu and button events reach actionPerformed and
 * itemStateChanged, which identify the source by comparing it with the stored item fields.
 */
package nn.pp.remoteconsole;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

/**
 * Subclasses supply the menu contents and side-bar buttons by implementing buildPopupMenus and
 * buildSideBars, normally by calling the protected add helpers. Every menu item and
 * icon button created here registers this panel as its listener, so one instance dispatches all
 * events. onConnected and onDisconnected enable and disable the controls as the link changes.
 */
public abstract class ServerConsolePanelBase extends Panel implements ConsoleListener, ItemListener, ActionListener{

    /** Debug switch. */
    public static final boolean DEBUG = false;

    /** Padding added around the viewer when resizing. */
    private static final int BORDER_PADDING = 4;

    /** Currently used keyboard layout. */
    public static String layoutName;

    // UI -------------------------------------------------------------

    /** Menu item for most fine image scaling. */
    private MenuItem scale100Item;
    /** Menu item for medieum image scaling. */
    private MenuItem scale50Item;
    /** Menu item for smallest possible image. */
    private MenuItem scale25Item;
    /** Menu item for scaling the image so that it fits to the window size. */
    private MenuItem scaleFitItem;
    /** Menu item enabling/disabling readability filter. */
    private MenuItem readabilityItem;
    /** The scaling option menu item which is currently in use. */
    private MenuItem currentScaleItem = scale100Item;

    private Menu miscMenu;
    /** List of all keymappings available. */
    private Menu mappingMenu;
    /** Menu used to change the local keyboard mapping. */
    private MenuItem localKbdMenuItem;
    /** Name of the currently used layout. */
    private String currentLayout;
    /** Local International Variant Code for keyboard mapping. */
    private Locale locale;
    /** Local International Variant Code for the soft keyboard mapping. */
    private Locale mappingLocale;

    /** Locale for the used local keyboard */
    private Locale localKeyboardLocale;

    /** If true, the tool bar is shown (affects scaling) */
    private boolean toolbarVisible = false;
    /** If true, this panel is located in a scroll pane. */
    private boolean scrollMode = false;
    /** No longer used */
    private boolean unusedFlag = false;

    /** The status bar. */
    private StatusBar statusBar;
    /** Side of the top panel where the status bar is currently located. */
    private String lastLayoutSide;
    /** Keyboard event handler used by status bar */
    private KeyEventHandler keyEventHandler;
    /** Window of the soft keyboard */
    private Window softKbdWindow = null;
    /** Instance of the soft keyboard driver */
    private SoftKbd softKbd = null;

    /** Copy of protocol options(used for updating encoding settings). */
    private ConnectionOptions connectionOptions;
    private Component extraComponent;
    /** Scroll pane to use for scrolling, if scalingis not active. */
    private ScrollPane scrollPane;
    /** Handler of the chat window. */
    private ClientSettings clientSettings;
    /** Title used for KVM session */
    private String sessionTitle;

    /** Menu item used to change the local cursor. */
    private MenuItem localCursorItem;
    /** Button images */
    private Image buttonImage;
    /** WLAN image */
    private Image wlanImage;
    /** Keyboard and mouse share image */
    private Image shareImage;

    /** Checkbox menu item to set the monitor only mode. */
    private CheckboxMenuItem monitorOnlyItem;
    /** Not used */
    private CheckboxMenuItem unusedItem;
    /** Checkbox menu to set the exclusive mode. */
    private CheckboxMenuItem exclusiveItem = null;
    /** Checkbox menu to open / close the chat window. */
    private CheckboxMenuItem chatItem;
    /** Checkbox menu item to show/hide the soft keyboard. */
    private CheckboxMenuItem softKbdShowItem;

    /** Checkbox menu for visibility of the video settings dialog. */
    private CheckboxMenuItem videoSettingsItem;

    /** Icon showing whether the console is in view only or control mode. */
    private IconButton modeButton = null;
    /** Icon representing link quality. */
    private IconButton signalButton = null;
    /** Icon display keyboard and mouse sharing mode. */
    private IconButton shareButton = null;

    /** Size of the buttons. */
    private Dimension buttonSize;
    /** Menu item to perform a fast sync. */
    private MenuItem fastSyncItem;
    /** Menu item to perform an intelligent sync. */
    private MenuItem intelligentSyncItem;
    /** Menu item for setting the mouse to single mode. */
    private MenuItem singleMouseItem;
    /** Menu item for setting the mouse to double mode. */
    private MenuItem doubleMouseItem;
    /** Menu item to force sending a new screenshot. */
    private MenuItem refreshVideoItem;
    /** Sub menu containing mouse handling options. */
    private Menu mouseMenu;
    /** Sub menu containing mouse mode options. */
    private Menu mouseModeMenu;
    /** Menu containing the options which affect the soft keyboard. */
    private Menu softKbdMenu;
    /** Sub menu containing the encoding options. */
    private Menu encodingMenu;
    /** Sub menu with the buttons which load predefined values. */
    private Menu predefinedMenu;
    /** Sub menu with the different compressions options which can be chosen. */
    private Menu compressionMenu;
    /** Sub menu with the different color depths which can be chosen. */
    private Menu colorDepthMenu;
    /** Menu item for using lossy encoding */
    private CheckboxMenuItem lossyItem = null;

    // Options --------------------------------------------------------

    /** Flag activating the encoding menu */
    protected boolean encodingEnabled = true;
    /** Flag activating the softkeyboard menu */
    protected boolean softKbdEnabled = true;
    /** Flag activating the status bar */
    protected boolean statusBarEnabled = true;
    /** Set by a subclass once buildPopupMenus has filled its menus. */
    protected boolean popupMenusBuilt = false;

    /** String (hotkey) used for synchronizing the mouse. */
    private String syncHotkey;

    /** Flag activating sync */
    protected boolean syncAvailable;
    /**
     * Holds the hasImageControls argument of initialize; the same value is also passed to the
     * VideoSettingsDialog constructor.
     */
    protected boolean hasImageControls;

    // Dialog ---------------------------------------------------------

    private VideoSettingsDialog videoSettingsDialog = null;

    // Configuration --------------------------------------------------

    /** If true, this window may not be used for sending any input. */
    private boolean viewOnly;

    /** True if monitor only mode shall be supported. */
    private boolean monitorOnly;
    /** True if exclusive access shall be supported. */
    private boolean exclusiveAccessAllowed = false;
    /** If an exlusive access connection shall be established. */
    private boolean exclusiveOn = false;
    /** Options menu containing the main popup menu items. */
    private PopupMenu optionsMenu;
    /** Display of the link quality. */
    public LinkQualityMeter linkQualityMeter = null;
    /**
     * Updated by updateLinkQuality with the current percentage and handed to the LinkQualityMeter
     * when that is created.
     */
    private WrappedTextArea linkStatusText = null;
    /**
     * Shows the text given to setStatusText and sits at the west of the bottom-right area, next to
     * the icon buttons.
     */
    private StatsLabel statsLabel;
    /**
     * Index into sideBars (0 or 1) where addAuxPanel put auxButton, so that removeAuxPanel removes
     * it from the same bar.
     */
    int auxPanelIndex = 0;
    /**
     * Created only when initialize gets hasAuxPanel; each press toggles the side bar through the
     * parent frame.
     */
    protected IconButton auxButton = null;
    /**
     * syncButton and mouseModeButton exist only when syncAvailable is true; addSyncButtonTo and
     * addMouseModeButtonTo repeat that check before adding them.
     */
    protected IconButton syncButton;
    protected IconButton mouseModeButton;
    protected IconButton syncPanelButton;
    /**
     * Stays null until attachOptions gets a display from the parent frame.
     */
    protected IconButton optionBarButton = null;

    /**
     * Both key menus are built from the same label, id and virtual code arrays and differ only in
     * the boolean passed to KeyMenu; addKvmMenuItems adds each one to Options unless it reports
     * itself embedded.
     */
    protected PopupMenu hotkeysMenu;
    protected PopupMenu kvmMenu;

    /** Label marked as 'Options' which contains the 'Options' menu. */
    protected Label optionsLabel;
    /**
     * Holds sideBars[0] at WEST and sideBars[1] at EAST; getLeftPanel places it at the west of the
     * toolbar unless the platform is compact.
     */
    protected Panel sidePanel;

    /**
     * Always two entries; the side argument of addAuxPanel, addSyncPanel and the button helpers
     * indexes this array, so only 0 and 1 are valid.
     */
    protected Panel[] sideBars;
    /**
     * Receives the status bar on the side chosen by getLayoutSide and the toolbar panel at EAST;
     * addTopPanel places it NORTH by default.
     */
    protected Panel topPanel;
    /**
     * Holds the log panel at CENTER, the status label and icons at EAST, and the option bar button
     * at WEST once attachOptions adds it.
     */
    protected Panel bottomPanel;
    protected Panel toolbarPanel;
    /**
     * Its print stream becomes log for every other component, so it is created before anything
     * that logs.
     */
    protected LogPanel logPanel;
    /**
     * Base for loading the button images and for ClientSettings.
     */
    private URL pageUrl;
    private ClassLoader classLoader;
    private boolean kvmEnabled;
    /**
     * Set by setWindowHost; full screen switching does nothing while it is null.
     */
    private RemoteConsoleFrame windowHost = null;
    /**
     * Sits inside scrollPane while scrollMode is true, otherwise directly at CENTER of this panel.
     */
    ConsolePanel viewer;
    /**
     * startProtocol assigns the same handler to connection and protocolHandler; its null check
     * reads protocolHandler, while most session calls go through connection.
     */
    ConsoleConnection connection;
    ConsoleConnection protocolHandler;
    /**
     * Always either absoluteMouseHandler or relativeMouseHandler; setMouseMode switches it and
     * installs it in the viewer at the same time.
     */
    MouseHandler mouseHandler;
    MouseHandler absoluteMouseHandler;
    /**
     * Stays null when the VM, the hotkey or the security settings rule out relative mode;
     * enableSingleMouse then shows a dialog instead of switching.
     */
    MouseHandler relativeMouseHandler = null;
    PrintStream log;
    InputRouter inputRouter;
    CursorRegistry cursorRegistry;
    NamedCursor localCursor;
    /**
     * When set, it is enabled and disabled together with the other controls in setControlsEnabled.
     */
    RedirectionPanel drvRedirPanel = null;
    /**
     * Set from the hasSignalButton argument of initialize.
     */
    private boolean hasSignalButton;
    /**
     * Set from the hasAuxPanel argument of initialize.
     */
    private boolean auxEnabled;
    /** Name of the keyboard layout */
    private String keyboardLocaleName;
    private String hostName;
    /** Name of the keyboard mapping */
    private String mappingName;
    /**
     * Queried for isJava14, isModernVm and isCompact to decide which helpers, menus and layout
     * pieces are built.
     */
    private Platform platform;
    private AppSettings appSettings;
    /**
     * Returned by the parent frame in attachOptions; when present, it is told about keyboard
     * layout and mapping changes.
     */
    Display display;
    /**
     * When true, the share icon shows the session state instead of the user count; see
     * updateShareIcon.
     */
    private boolean exclusiveAccess = false;
    /**
     * sideBarShown and optionBarShown start false; toggleSideBar and toggleOptionBar flip them and
     * choose the button image from the new value.
     */
    private boolean sideBarShown = false;
    private boolean optionBarShown = false;
    /**
     * In updateShareIcon, values above 1 select share image 1 and any other value selects image
     * 0.
     */
    private int userCount = 0;

    // State --------------------------------------------------------

    /** Points to the item in the menu which is currently selected. */
    private CheckboxMenuItem selectedMouseItem;
    /** Error returned by MouseHandlerRelative. */
    private String relativeMouseError = null;
    /**
     * Chosen once in initialize by platform.isJava14 and used by repaintScreen for every refresh.
     */
    private ScreenHelper screenHelper;
    /**
     * screenDevice, savedDisplayMode and fullScreenFrame are filled by enterFullScreen and read by
     * exitFullScreen, so an exit relies on an earlier enter.
     */
    GraphicsDevice screenDevice;
    DisplayMode savedDisplayMode;
    Frame fullScreenFrame;
    /**
     * Flipped by toggleFullScreen, which chooses enter or exit from it.
     */
    boolean fullScreenOn = false;
    /**
     * chatListenerAdded and videoListenerAdded make sure that the listener which unchecks the menu
     * item on window close is added only once per window.
     */
    private boolean chatListenerAdded = false;
    private boolean videoListenerAdded = false;

    /**
     * Picks image index 5 when the argument is true and 4 otherwise; initialize passes viewOnly,
     * which matches setViewOnly's choice of 5 for view only. initialize checks modeButton for null
     * afterwards, so an override may leave it unset.
     */
    protected void initModeButton(boolean viewOnly) {
        modeButton = new IconButton(buttonImage,buttonSize,(viewOnly?5:4),true);
    }

    /**
     * Starts at image index 0; initialize then disables it and switches it to index 2 until
     * updateLinkQuality runs.
     */
    protected void initSignalButton() {
        signalButton = new IconButton(wlanImage, buttonSize, 0, true);
    }

    /**
     * initialize always calls this and then disables the button; updateShareIcon later chooses
     * its image.
     */
    protected void initShareButton() {
        shareButton = new IconButton(shareImage, buttonSize, 0, true);
    }

    /**
     * Initializes the console panel.
     */
    public void initialize(URL pageUrl, ClassLoader classLoader, boolean kvmEnabled,
        AppSettings appSettings, Platform platform,
        String sessionTitle, String[] keyEventMenuLabels, String[] keyEventMenuIds,
        String[] keyEventVirtualCodes, int videoRedirection, boolean viewOnly, boolean monitorOnly,
        boolean exclusiveOn, boolean exclusiveAccessAllowed, Locale locale, String syncHotkey,
        String softkbdHotkey, String fullScreenHotkey, String localCursorName, boolean relativeMode,
        int videoLevel, boolean hasImageControls, boolean syncAvailable, boolean hasSignalButton,
        boolean hasAuxPanel, String keyboardLocaleName, String hostName, String mapping)
    {
        // Update parms
        this.pageUrl = pageUrl;
        // All arguments are copied into fields before any widget exists, because the add helpers
        // called from buildSideBars and the mouse setup further down read them.
        this.classLoader = classLoader;
        this.kvmEnabled = kvmEnabled;
        this.appSettings = appSettings;
        this.sessionTitle = sessionTitle;
        this.syncHotkey = syncHotkey;
        this.monitorOnly = monitorOnly;
        this.viewOnly = viewOnly;
        this.exclusiveAccessAllowed = exclusiveAccessAllowed;
        this.exclusiveOn = exclusiveOn;
        this.syncAvailable = syncAvailable;
        this.locale = locale;
        this.hasSignalButton = hasSignalButton;
        this.auxEnabled = hasAuxPanel;
        this.keyboardLocaleName = keyboardLocaleName;
        this.hostName = hostName;
        this.mappingName = mapping;
        this.platform = platform;
        this.hasImageControls = hasImageControls;

        setLayout(new BorderLayout());

        topPanel = new Panel(new BorderLayout());
        topPanel.setBackground(SystemColor.control);
        toolbarPanel = new Panel(new BorderLayout());

        sidePanel = new Panel(new BorderLayout());
        sideBars = new Panel[2];
        sideBars[0] = new Panel(new BorderLayout());
        sideBars[1] = new Panel(new BorderLayout());
        sidePanel.add(sideBars[0], BorderLayout.WEST);
        sidePanel.add(sideBars[1], BorderLayout.EAST);
        // ScreenHelper14 is used when platform.isJava14 is true and LegacyScreenHelper otherwise;
        // either one serves repaintScreen.
        if (platform.isJava14())
            this.screenHelper = new ScreenHelper14();
        else
            this.screenHelper = new LegacyScreenHelper();

        // logPanel comes first because its print stream becomes log, which KeyMenu,
        // ClientSettings, StatusBar and the mouse handlers receive. isLogEchoedToStdout is called
        // here, so an override runs while initialize is still under way.
        logPanel = new LogPanel("", this, isLogEchoedToStdout());
        log = logPanel.getPrintStream();

        // One size serves every icon button; each loaded image holds several pictures, and
        // setImageIndex selects one of them.
        buttonSize = new Dimension(30, 26);
        ImageLoader buttons = new ImageLoader(pageUrl);
        buttonImage = buttons.load("nn/pp/rc/buttons.gif");
        wlanImage = buttons.load("nn/pp/rc/wlanbars.gif");
        shareImage = buttons.load("nn/pp/rc/sharemode.gif");

        // A null mapping, or one shorter than two characters, falls back to "pc104"; the result
        // goes into the static layoutName, which every instance shares, and is used to build
        // keyEventHandler.
        layoutName = mapping;
        if ((layoutName == null) || (layoutName.length() < 2)) {
            layoutName = "pc104";
        }
        currentLayout = layoutName;
        // keyEventHandler is shared by both key menus, the viewer, the status bar and any later
        // soft keyboard, so a layout change made through changeKeyboardLayout reaches all of them.
        keyEventHandler = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout(layoutName));

        if (hasAuxPanel) {
            auxButton = new IconButton(buttonImage, buttonSize, 6);
            auxButton.setActionListener(this);
        }

        cursorRegistry = new CursorRegistry(localCursorName);
        localCursor = cursorRegistry.getCurrentCursor();

        // Both buttons exist only with syncAvailable; mouseModeButton switches between single and
        // double mouse mode in actionPerformed.
        if (this.syncAvailable) {
            syncButton = new IconButton(Messages.get("Sync"),buttonImage,buttonSize, 2);
            syncButton.setActionListener(this);

            mouseModeButton = new IconButton(buttonImage,buttonSize, 1);
            mouseModeButton.setActionListener(this);
        }
        initModeButton(viewOnly);
        if (modeButton != null) {
            modeButton.setEnabled(false);

            // Clicking the mode icon flips view only mode, but only when monitorOnlyItem exists,
            // that is when monitor only mode is supported and addMonitorOnlyItem built the item.
            // The menu check is updated first; AWT fires no item event for setState, so
            // setViewOnly must be called directly.
            modeButton.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    if (monitorOnlyItem != null) {
                        monitorOnlyItem.setState(!ServerConsolePanelBase.this.viewOnly);
                        setViewOnly(!ServerConsolePanelBase.this.viewOnly);
                    }
                }
            });
        }
        // Created before the signal button check; it is only shown through the LinkQualityMeter
        // that updateLinkQuality creates.
        linkStatusText = new WrappedTextArea(Messages.get("n/a"));
        if (hasSignalButton) {
            initSignalButton();
            if (signalButton != null) {
                signalButton.setEnabled(false);
                signalButton.setImageIndex(2);
            }
        }
        initShareButton();
        if (shareButton != null) {
            shareButton.setEnabled(false);
        }
        // With videoLevel 0 no dialog is made and videoSettingsDialog stays null;
        // addVideoSettingsItem then disables its menu item, which keeps itemStateChanged from
        // reaching the dialog.
        if (videoLevel != 0) {
            this.videoSettingsDialog = new VideoSettingsDialog(this, sessionTitle, log, false, viewOnly, videoLevel, hasImageControls);
        }
        this.kvmMenu = new KeyMenu(Messages.get("KVM keys"),
            this, keyEventHandler, keyEventMenuLabels, keyEventMenuIds,
            keyEventVirtualCodes, log, true, videoRedirection);
        this.hotkeysMenu = new KeyMenu(Messages.get("Hotkeys"),
            this, keyEventHandler, keyEventMenuLabels, keyEventMenuIds,
            keyEventVirtualCodes, log, false, videoRedirection);

        // A failure leaves clientSettings null; close and the chat item handler check for that.
        try {
            clientSettings = new ClientSettings(this, log, pageUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 640 by 480 is the viewer's starting size, and the status bar width is then taken from
        // the viewer's preferred width.
        viewer = new ConsolePanel(this, this.locale, log, 640, 480,
            viewOnly, keyEventHandler, syncHotkey, fullScreenHotkey);

        statusBar = new StatusBar(
            this, keyEventHandler, keyEventMenuLabels, keyEventMenuIds, keyEventVirtualCodes, log, viewOnly, videoRedirection);
        statusBar.setBarWidth(viewer.getPreferredSize().width);

        // optionsMenu must exist before buildPopupMenus runs, because every menu helper appends
        // to it.
        optionsMenu = new PopupMenu(Messages.get("Options"));
        optionsLabel = new MenuLabel(optionsMenu
        );

        // The menus are built before the mouse setup below, because setMouseMode selects
        // singleMouseItem or doubleMouseItem and enables the sync items, and those exist only once
        // addMouseMenu has run.
        buildPopupMenus();
        buildSideBars();

        // Try to start relative handler
        absoluteMouseHandler = new MouseHandlerAbsolute(viewer);
        // Absolute handling is the default and stays in place when relative handling is
        // unavailable.
        mouseHandler = absoluteMouseHandler;

        relativeMouseError = null;
        if (this.syncAvailable) {
            // Relative handling is tried only on a modern VM with a non-empty sync hotkey. An
            // AWTException or SecurityException from its constructor leaves relativeMouseHandler
            // null and keeps the message in relativeMouseError, for enableSingleMouse to show.
            if ((platform.isModernVm()) && (syncHotkey != null) && (syncHotkey.length() > 0)) {
                try {
                    relativeMouseHandler = new MouseHandlerRelative(viewer, cursorRegistry, log, syncHotkey);
                    setMouseMode(relativeMode);
                } catch (AWTException e) {
                    relativeMouseError = new String("Relative mouse mode not supported");
                    System.out.println(relativeMouseError);
                } catch (java.lang.SecurityException e) {
                    relativeMouseError = new String("Entering the single mouse mode is not possible\ndue to security restrictions in the Java VM.\nThe most common reason for the problem is\nan applet which is not trusted by the user.\n\nPlease try to restart your browser and\nanswer the question whether the applet should be\ntrusted with \"Yes\" or \"Always\".\nIf this does not help solving the problem,\nlook into the manual about other possible solutions.");
                    System.out.println(relativeMouseError);
                }
            }
            // Forces double mouse mode when no relative handler was made; connection is still null
            // at this point, so setMouseMode sends no sync event.
            if (relativeMouseHandler == null) {
                setMouseMode(false);
            }
        } else {
            //  if sync is not available then there is only absolute mode.
            viewer.setMouseHandler(mouseHandler);
        }

        // Use customized cursor
        viewer.setCursor(localCursor.cursor);

        // Set allowed flag for local mouse handling
        setSyncEnabled(!viewOnly);

        inputRouter = new InputRouter(this);

        // Scroll pane used for scrolling and centering
        scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        // scrollMode starts false, so this call takes the switching branch. It sizes the scroll
        // pane to the viewer's preferred size plus 4 in each direction and puts the viewer into it
        // at CENTER, leaving validation for later.
        this.setScrollMode(true, false);

        // Each slot of topPanel and toolbarPanel is filled from an overridable getter, and a null
        // result leaves the slot empty. By default the status bar goes WEST or SOUTH and the
        // Options label sits at the CENTER of the toolbar.
        Component westComponent = getWestComponent();
        if (westComponent != null) {
            topPanel.add(westComponent, BorderLayout.WEST);
        }
        Component centerComponent = getCenterComponent();
        if (centerComponent != null) {
            topPanel.add(centerComponent, BorderLayout.CENTER);
        }
        Component southComponent = getSouthComponent();
        if (southComponent != null) {
            topPanel.add(southComponent, BorderLayout.SOUTH);
        }

        Component leftPanel = getLeftPanel();
        if (leftPanel != null) {
            toolbarPanel.add(leftPanel, BorderLayout.WEST);
        }
        Component optionsComponent = getOptionsComponent();
        if (optionsComponent != null) {
            toolbarPanel.add(optionsComponent, BorderLayout.CENTER);
        }
        Component eastComponent = getEastComponent();
        if (eastComponent != null) {
            toolbarPanel.add(eastComponent, BorderLayout.EAST);
        }

        topPanel.add(toolbarPanel, BorderLayout.EAST);

        addTopPanel();

        bottomPanel = new Panel();
        Panel bpWest = new Panel();
        bpWest.setLayout(new BorderLayout());
        bottomPanel.setLayout(new BorderLayout());
        Panel buttonPanel = new Panel();
        statsLabel = new StatsLabel( this);
        // The grid has one column for each icon button that exists, in the order share, mode,
        // signal; with none the column count is 0, which GridLayout accepts because the row count
        // is 1.
        int buttonCount = 0;
        if (modeButton != null) buttonCount++;
        if (signalButton != null) buttonCount++;
        if (shareButton != null) buttonCount++;

        buttonPanel.setLayout(new GridLayout(1, buttonCount));
        if (shareButton != null) buttonPanel.add(shareButton);
        if (modeButton != null) buttonPanel.add(modeButton);
        if (signalButton != null) buttonPanel.add(signalButton);

        bpWest.add(buttonPanel, BorderLayout.EAST);
        bpWest.add(statsLabel,BorderLayout.WEST);
        bottomPanel.add(bpWest, BorderLayout.EAST);
        bottomPanel.add(logPanel, BorderLayout.CENTER);

        addBottomPanel();

        // Hook for subclasses, called once both panels are in place and before event delivery is
        // switched on.
        afterLayout();

        // Register for receiving component (resize), focus, mouse motion and window events
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
            | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
    }

    void setDrvRedirPanel(RedirectionPanel drvRedirPanel) {
        this.drvRedirPanel = drvRedirPanel;
    }

    /**
     * Requires this panel's parent to be a RemoteConsoleFrame. When the frame returns no display,
     * nothing is added and null is returned. Otherwise the option bar button (image 8) goes WEST
     * in the bottom panel, and toggleOptionBar runs once, flipping optionBarShown from false to
     * true so the bar starts visible with image 9.
     */
    Display attachOptions(boolean enableKeyp, boolean enableMouse, boolean showCtrlAltDel, boolean showForensicsButton) {
        this.display = ((RemoteConsoleFrame)this.getParent()).ensureSasPanel(enableKeyp, enableMouse, showCtrlAltDel, showForensicsButton);
        if (this.display == null) return null;
        optionBarButton = new IconButton(buttonImage, buttonSize, 8);
        bottomPanel.add(optionBarButton, BorderLayout.WEST);
        optionBarButton.setActionListener(this);
        toggleOptionBar();
        return this.display;
    }

    /**
     * Set by addSoftKeyboardMenu and later changed through the mapping menu.
     */
    Locale getMappingLocale() {
        return mappingLocale;
    }

    /**
     * The status bar goes west only when it is enabled, the platform is not compact and
     * getLayoutSide reports WEST, which means its preferred width is at most getSideThreshold.
     */
    protected Component getWestComponent() {
        if (!this.statusBarEnabled || this.platform.isCompact()) return null;

        String layoutSide = getLayoutSide(true);
        return layoutSide.equals(BorderLayout.WEST) ? statusBar : null;
    }

    protected Component getCenterComponent() {
        return null;
    }

    /**
     * The south slot gets the status bar, if enabled, when getLayoutSide reports SOUTH; both
     * getters force a fresh decision on the side.
     */
    protected Component getSouthComponent() {
        if (!this.statusBarEnabled || this.platform.isCompact()) return null;

        String layoutSide = getLayoutSide(true);
        return layoutSide.equals(BorderLayout.SOUTH) ? statusBar : null;
    }

    protected Component getLeftPanel() {
        if (this.platform.isCompact()) return null;
        return sidePanel;
    }

    protected Component getOptionsComponent() {
        return optionsLabel;
    }

    protected Component getEastComponent() {
        return null;
    }

    /**
     * Overridable so that a subclass can place topPanel differently; by default it goes NORTH.
     */
    protected void addTopPanel() {
        add(topPanel, BorderLayout.NORTH);
    }

    protected void addBottomPanel() {
        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Called by initialize after optionsMenu, the key menus, the viewer and the status bar exist,
     * and before the mouse handlers are set up.
     */
    protected abstract void buildPopupMenus();
    protected abstract void buildSideBars();

    /**
     * Built only when monitor only mode is supported; the item starts checked when the panel
     * starts in view only mode.
     */
    protected void addMonitorOnlyItem() {
        if (this.monitorOnly) {
            this.monitorOnlyItem = createCheckItem(Messages.get("Monitor Only"), this, this.viewOnly);
            optionsMenu.add(this.monitorOnlyItem);
        }
    }
    /**
     * Starts checked when exclusiveOn was requested; itemStateChanged sends each change as an
     * "exclusive" pair.
     */
    protected void addExclusiveItem() {
        if (this.exclusiveAccessAllowed) {
            this.exclusiveItem = createCheckItem(Messages.get("Exclusive Access"), this, this.exclusiveOn);
            optionsMenu.add(this.exclusiveItem);
        }
    }

    /**
     * Offered only on a modern VM; toggling it sets the viewer's readability filter.
     */
    protected void addReadabilityItem() {
        if (this.platform.isModernVm()) {
            optionsMenu.add(this.readabilityItem = createCheckItem(Messages.get("Readability Filter"), this, false));
        }
    }

    /**
     * Plain check items in one submenu behave as a radio group because itemStateChanged calls
     * selectRadioItem; 100% starts checked, which matches the unscaled viewer.
     */
    protected void addScalingMenu() {
        Menu scalingMenu = new Menu(Messages.get("Scaling"));
        scalingMenu.add(this.scale25Item  = createCheckItem(Messages.get("25%"), this, false));
        scalingMenu.add(this.scale50Item  = createCheckItem(Messages.get("50%"), this, false));
        scalingMenu.add(this.scale100Item = createCheckItem(Messages.get("100%"), this, true));
        scalingMenu.add(this.scaleFitItem = createCheckItem(Messages.get("Scale to fit"), this, false));
        optionsMenu.add(scalingMenu);
    }

    /**
     * Built only with syncAvailable. When a hotkey is set, it is appended to the Fast Sync label
     * in parentheses, so "F12" yields the label followed by " (F12)". Double mouse mode starts
     * checked, and setMouseMode later checks the mode actually in use.
     */
    protected void addMouseMenu() {
        // Mouse handling menu
        if (this.syncAvailable) {
            this.mouseMenu = new Menu(Messages.get("Mouse Handling"));
            this.fastSyncItem = createMenuItem(Messages.get("Fast Sync") + " " +
                (((this.syncHotkey != null) && (this.syncHotkey.length() > 0)) ? "(" + this.syncHotkey + ")" : ""), this);
            this.intelligentSyncItem = createMenuItem(Messages.get("Intelligent Sync"), this);
            this.mouseModeMenu = new Menu(Messages.get("Mouse Mode"));
            singleMouseItem = createCheckItem(Messages.get("Single Mouse Mode"), this, false);
            doubleMouseItem = createCheckItem(Messages.get("Double Mouse Mode"), this, true);
            this.mouseModeMenu.add(this.singleMouseItem);
            this.mouseModeMenu.add(this.doubleMouseItem);

            this.mouseMenu.add(this.fastSyncItem);
            this.mouseMenu.add(this.intelligentSyncItem);
            this.mouseMenu.add(this.mouseModeMenu);
            optionsMenu.add(this.mouseMenu);
        }
    }

    /**
     * localCursorItem holds the submenu itself; itemStateChanged recognises a cursor choice by
     * comparing the item's parent with it.
     */
    protected void addLocalCursorItem() {
        if (!this.platform.isCompact()) {
            optionsMenu.add(
                this.localCursorItem = createChoiceMenu(
                    Messages.get("Local Cursor"), this.cursorRegistry.getCursors(), this, this.localCursor));
        }
    }

    protected void addChatItem() {
        this.chatItem = createCheckItem(Messages.get("Chat Window"), this, false);
        optionsMenu.add(this.chatItem);
    }

    /**
     * The item is disabled when no VideoSettingsDialog was created, so its handler never meets a
     * null videoSettingsDialog.
     */
    protected void addVideoSettingsItem() {
        this.videoSettingsItem = createCheckItem(Messages.get("Video Settings"), this, false);
        optionsMenu.add(this.videoSettingsItem);
        if (this.videoSettingsDialog == null) {
            videoSettingsItem.setEnabled(false);
        }
    }

    protected void addRefreshItem() {
        refreshVideoItem = createMenuItem(Messages.get("Refresh Video"), this);
        optionsMenu.add(refreshVideoItem);
    }

    /**
     * The mapping menu is always built and mappingLocale always set, even when softKbdEnabled
     * keeps the menu out of Options.
     */
    protected void addSoftKeyboardMenu() {
        String keyboardLocale = this.keyboardLocaleName;
        this.softKbdMenu = new Menu(Messages.get("Soft Keyboard"));
        this.softKbdShowItem = new CheckboxMenuItem(Messages.get("Show"));
        this.softKbdShowItem.addItemListener(this);
        this.softKbdMenu.add(softKbdShowItem);

        // A name longer than three characters is split into the first two characters as the
        // language and the text from the fourth character on, so "de_DE" gives language "de" and
        // country "DE". A shorter or null name leaves mappingLocale to fall back to locale.
        if (keyboardLocale != null && keyboardLocale.length() > 3)
            mappingLocale = new Locale(keyboardLocale.substring(0, 2), keyboardLocale.substring(3));

        if (mappingLocale == null) mappingLocale = this.locale;

        // Add mapping menu
        softKbdMenu.add(this.mappingMenu = createChoiceMenu(
            Messages.get("Mapping"),
            KbdFactory.getInstance().getKbdMappingNames(),
            this, this.mappingLocale
        ));
        if (this.softKbdEnabled) {
            this.optionsMenu.add(this.softKbdMenu);
        }
    }

    /**
     * Falls back to locale when no local keyboard was chosen, and passes it to the viewer before
     * the choice menu is built, so the checked entry matches what the viewer uses.
     */
    protected void addLocalKeyboardMenu() {
        // Local keyboard menu
        if (localKeyboardLocale == null) localKeyboardLocale = this.locale;
        viewer.setKeyboardLocale(localKeyboardLocale);

        this.localKbdMenuItem = createChoiceMenu(
            Messages.get("Local Keyboard"),
            KbdFactory.getInstance().getKbdTranslatorNames(),
            this, this.localKeyboardLocale
        );

        optionsMenu.add(this.localKbdMenuItem);
    }

    /**
     * Returns at once without KVM support; key menus that report themselves embedded are not added
     * again.
     */
    protected void addKvmMenuItems() {
        if (!this.kvmEnabled) return;
        if (!((KeyMenu) this.kvmMenu).isEmbedded())
            optionsMenu.add(((KeyMenu) this.kvmMenu).createMenu("KVM keys"));
        if (!((KeyMenu) this.hotkeysMenu).isEmbedded())
            optionsMenu.add(((KeyMenu) this.hotkeysMenu).createMenu("Hotkeys"));
    }

    /**
     * Reads connectionOptions, which startProtocol sets just before calling this. Predefined
     * entries are plain items handled in actionPerformed; compression and colour depth are choice
     * menus and lossy is a check item, all handled in itemStateChanged.
     */
    protected void addEncodingMenu() {
        // Update menu with encoding options
        EncodingOptions encOpts = this.connectionOptions.encoding;
        encodingMenu = new Menu(Messages.get("Encoding"));

        // Menu with predefined encodings:
        String[] predefined = encOpts.getPredefinedNames();
        this.predefinedMenu = new Menu(Messages.get("Predefined"));

        String label;
        MenuItem subItem;

        for (int i = 0; i < predefined.length; i++) {
            Object obj = predefined[i];
            // Each predefined name is shown as a Locale display name if it is one, otherwise
            // through Messages.get; actionPerformed later passes the item label to
            // applyPredefined.
            label = (obj instanceof Locale)
                ? ((Locale) obj).getDisplayName() : Messages.get(obj.toString());

            subItem = new MenuItem(label);
            subItem.addActionListener(this);
            this.predefinedMenu.add(subItem);
        }

        String[] compressionValues = encOpts.getCompressionNames();
        this.compressionMenu = createChoiceMenu(Messages.get("Compression"), compressionValues, this,
            encOpts.getCompression());

        String[] colorValues = encOpts.getColorDepthNames();
        this.colorDepthMenu = createChoiceMenu(Messages.get("Color Depth"), colorValues, this,
            encOpts.getColorDepth());

        encodingMenu.add(this.predefinedMenu);
        encodingMenu.add(this.compressionMenu);
        encodingMenu.add(this.colorDepthMenu);

        // The lossy item exists only when the encoding supports it; refreshEncodingMenus tests the
        // same condition before touching it.
        if (encOpts.supportsLossy()) {
            this.lossyItem = createCheckItem("Lossy", this, encOpts.isLossy());
            encodingMenu.add(this.lossyItem);
        }

        optionsMenu.add(encodingMenu);
        // Brings the checks and enabled states in line with the current options right after the
        // menus are built.
        refreshEncodingMenus();
    }

    /**
     * Does nothing without auxButton; otherwise the side is remembered so that removeAuxPanel
     * finds the button again.
     */
    protected void addAuxPanel(int side, String position) {
        if (auxButton != null) {
            this.auxPanelIndex = side;
            sideBars[side].add(auxButton, position);
        }
    }

    void removeAuxPanel() {
        if (auxButton != null) {
            sideBars[this.auxPanelIndex].remove(auxButton);
        }
    }

    /**
     * Creates a new button with image 3 on every call and replaces the reference in
     * syncPanelButton.
     */
    protected void addSyncPanel(int side, String position) {
        this.syncPanelButton = new IconButton(buttonImage, buttonSize, 3);
        this.syncPanelButton.setActionListener(this);
        sideBars[side].add(this.syncPanelButton, position);
    }

    protected void addSyncButtonTo(int side, String position) {
        if (!this.platform.isCompact() && syncAvailable) {
            sideBars[side].add(syncButton, position);
        }
    }

    protected void addMouseModeButtonTo(int side, String position) {
        if (!this.platform.isCompact() && syncAvailable) {
            sideBars[side].add(mouseModeButton, position);
        }
    }

    /**
     * Empty hook, called at the end of initialize.
     */
    protected void afterLayout() {}

    /**
     * Read by initialize when it constructs logPanel.
     */
    protected boolean isLogEchoedToStdout() {
        return false;
    }

    public boolean isResizable() {
        return true;
    }

    /**
     * Shifts a coordinate down by 3, so 10 becomes 7 and 0 becomes -3.
     */
    public int toRemoteCoord(int i) {
        return i - 3;
    }

    /**
     * Must follow initialize. If HandlerFactory returns null, the failure is only logged and the
     * encoding menu is not built. Otherwise the encoding menu is added before launch, unless
     * encodingEnabled is false or the encoding options are locked.
     */
    public void startProtocol(ConnectionOptions options) {
        this.connectionOptions = options;

        this.protocolHandler = this.connection = HandlerFactory.createHandler(options, this.log);
        if (this.protocolHandler == null) {
            this.log.println("Unable to load protocol handler!");
            return;
        }
        this.protocolHandler.initialize(this, this.viewer,
            this.clientSettings, this.inputRouter, this.videoSettingsDialog,
            this.absoluteMouseHandler, this.relativeMouseHandler, this.log, options);

        if (this.encodingEnabled && !options.encoding.isLocked())
            this.addEncodingMenu();

        this.connection.launch();
    }

    public void shutdownProtocol() {
        if (this.connection != null) this.connection.shutdown();
    }

    /**
     * Stops the protocol first, then closes the log panel, the client settings, the dialog and the
     * soft keyboard window; the null checks cover the parts that may not exist.
     */
    public void close() {
        shutdownProtocol();
        logPanel.clearLog();
        if (clientSettings != null) {
            clientSettings.close();
        }
        if (videoSettingsDialog != null) {
            videoSettingsDialog.hideDialog();
        }
        if (softKbdWindow != null) {
            softKbdWindow.hide();
            softKbdWindow.dispose();
        }
    }

    /**
     * The controls are enabled for any handler. Only the handler stored in connection marks
     * appSettings as connected and, when exclusiveOn was requested, sends the "exclusive" "on"
     * pair; a failed send is printed and the method goes on.
     */
    public void onConnected(RfbHandlerBase handler) {
        setControlsEnabled(true);
        optionsLabel.setEnabled(true);

        if (handler == this.connection) {
            if (this.appSettings != null) this.appSettings.setConnected(true);
            if (this.exclusiveOn) {
                try {
                    this.connection.session.sendPair("exclusive", "on");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        updateShareIcon();
    }

    /**
     * selectRadioItem does nothing when selectedMouseItem is null.
     */
    public void onDisconnected(RfbHandlerBase handler) {
        setControlsEnabled(false);
        if (this.appSettings != null) this.appSettings.setConnected(false);
        selectRadioItem(this.selectedMouseItem);
        updateShareIcon();
    }

    /**
     * Each optional control is checked for null; optionsLabel and statusBar always exist after
     * initialize.
     */
    protected void setControlsEnabled(boolean connected) {
        if (mouseModeButton != null) mouseModeButton.setEnabled(connected);
        if (syncPanelButton != null) syncPanelButton.setEnabled(connected);
        if (syncButton != null) syncButton.setEnabled(connected);
        if (auxButton != null) auxButton.setEnabled(connected);
        optionsLabel.setEnabled(connected);
        statusBar.setEnabled(connected);
        if (this.drvRedirPanel != null) drvRedirPanel.setEnabled(connected);
    }

    /**
     * The argument is ignored; the viewer is always refreshed through the helper chosen in
     * initialize.
     */
    public void repaintScreen(Component affectedScreen) {
        screenHelper.refresh(viewer);
    }

    public void setStatusText (String status) {
        statsLabel.setText(status);
    }

    public void setWindowHost(RemoteConsoleFrame wrapperFrame) {
        windowHost = wrapperFrame;
    }

    /**
     * Runs only with a host window and when platform.isJava14 is true. The viewer moves from the
     * scroll pane into an undecorated frame and the host is hidden. The default screen is then
     * switched to the remote size with the saved bit depth: a 1024 by 768 remote screen on a
     * 32-bit desktop asks for 1024 by 768 at 32 bits with an unknown refresh rate. A screen that
     * offers no such mode, or no mode changes, keeps its mode, and the log says why.
     */
    private void enterFullScreen() {
        if ((windowHost != null) && this.platform.isJava14()) {
            screenDevice = GraphicsEnvironment.
                getLocalGraphicsEnvironment().getDefaultScreenDevice();
            savedDisplayMode = screenDevice.getDisplayMode();
            // Create window on screen
            fullScreenFrame = new Frame("Full Screen Mode");
            fullScreenFrame.setUndecorated(true);
            scrollPane.removeAll();
            windowHost.setVisible(false);
            // add viewer to window
            fullScreenFrame.setLayout(new BorderLayout());
            fullScreenFrame.add(viewer, BorderLayout.CENTER);
            // enter full screen mode
            screenDevice.setFullScreenWindow(fullScreenFrame);
            DisplayMode desiredMode = new DisplayMode(
                viewer.remoteSize.width,
                viewer.remoteSize.height,
                savedDisplayMode.getBitDepth(),
                DisplayMode.REFRESH_RATE_UNKNOWN);
            try {
                screenDevice.setDisplayMode(desiredMode);
            } catch (RuntimeException e) {
                this.log.println(Messages.get("Full screen") + ": " + e.getMessage());
            }
            // update screen colors
            repaintScreen(null);
            return;
        }
    }

    private void exitFullScreen() {
        if ((windowHost != null) && this.platform.isJava14()) {
            // Leave full screen mode
            screenDevice.setFullScreenWindow(null);
            // Put viewer back into host window, where the scaling mode keeps it
            if (scrollMode) scrollPane.add(viewer);
            else add(viewer, BorderLayout.CENTER);
            Dimension d = windowHost.getSize();
            // Setting a size one pixel taller and then the old size again gives the host a size
            // change, so it lays out again with the viewer back in place.
            windowHost.setSize(new Dimension(d.width, d.height + 1));
            windowHost.setSize(new Dimension(d.width, d.height));
            fullScreenFrame.dispose();
            // Display host window again
            windowHost.setVisible(true);
            // Update screen colors
            repaintScreen(null);
            return;
        }
    }

    public void toggleFullScreen() {
        if (fullScreenOn) {
            exitFullScreen();
            fullScreenOn = false;
        } else {
            enterFullScreen();
            fullScreenOn = true;
        }
    }

    /**
     * Returns the size of the viewport's visible rectangle.
     * @return viewport size as Dimension object
     */
    public Dimension getViewportSize()
    {
        // Subtracts the heights of the top and bottom panels from this panel's size and keeps the
        // full width; 800 by 600 with a 30 pixel top and a 26 pixel bottom gives 800 by 544.
        Dimension size = getSize();
        Dimension toolbarSize = topPanel.getSize();
        Dimension bottomSize = bottomPanel.getSize();
        return new Dimension(size.width, size.height - toolbarSize.height - bottomSize.height);
    }

    /**
     * Resizes this panel to the specified size.
     */
    public void resizeTo(Dimension newSize) {
        // In scroll mode the scroll pane is sized, otherwise this panel, with BORDER_PADDING (4)
        // added each way, so a 640 by 480 screen gives 644 by 484. Scrolling to (1,1) and then
        // back to (0,0) returns the view to the top left.
        Component parent=this;
        if (this.scrollMode) parent = this.scrollPane;
        parent.setSize(newSize.width + BORDER_PADDING, newSize.height + BORDER_PADDING);
        if (parent instanceof ScrollPane) {
            scrollPane.setScrollPosition(1, 1);
            scrollPane.setScrollPosition(0, 0);
        }
        statusBar.setBarWidth(newSize.width);
        // When the parent is a Frame, the frame gets its preferred size clipped to the screen,
        // less the screen insets when isJava14. A 1300 by 900 preferred size on a 1280 by 1024
        // screen with a 40 pixel bottom inset becomes 1280 by 900.
        if (getParent() instanceof Frame) {
            Frame parentFrame = (Frame) getParent();
            Dimension frameSize = parentFrame.getPreferredSize();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            if (this.platform.isJava14()) {
                Insets insets = new ScreenInsetsHelper().getScreenInsets(parentFrame);
                screenSize.width -= insets.left + insets.right;
                screenSize.height -= insets.top + insets.bottom;
            }
            if (frameSize.width > screenSize.width) {
                frameSize.width = screenSize.width;
            }
            if (frameSize.height > screenSize.height) {
                frameSize.height = screenSize.height;
            }
            parentFrame.setSize(frameSize);
        }
        validate();  //Make scroll panes grow
        repaintScreen(null);
    }

    /**
     * Updates the layout of the Remote Console by
     * moving the status bar to another location.
     */
    public void updateLayoutSide()
    {
        // The left operand reads the stored side before getLayoutSide(true) recomputes and stores
        // the new one, so the status bar moves only when the side changed, and
        // getLayoutSide(false) then returns the new side.
        if (this.platform.isCompact()) return;

        if (this.lastLayoutSide != getLayoutSide(true)) {
            topPanel.remove(statusBar);
            topPanel.add(statusBar, getLayoutSide(false));
        }
    }

    /**
     * On a resize the status bar is kept as wide as this panel; every component event is then
     * passed on to the viewer.
     */
    public void processComponentEvent(ComponentEvent componentEvent) {
        if (componentEvent.getID() == ComponentEvent.COMPONENT_RESIZED) {
            statusBar.setBarWidth(this.getSize().width);
        }
        viewer.processEvent(componentEvent);
    }

    /**
     * With a soft keyboard open, the layout goes to it; otherwise keyEventHandler is
     * re-initialised with the named layout. In both cases the display, if any, gets the new layout
     * name, and the current mapping is applied again.
     */
    public void changeKeyboardLayout(String layoutLabel) {
        if (softKbd != null) {
            softKbd.setLayout(layoutLabel);
        } else {
            keyEventHandler.init(KbdFactory.getInstance().getKbdLayout(layoutLabel));
        }
        if (this.display != null) this.display.setLayoutName(layoutLabel);
        if (softKbd != null) {
            softKbd.setMapping(this.mappingLocale);
        }
        if (this.display != null) this.display.setMapping(mappingLocale);
    }

    /**
     * Gets the location where the status bar has to be located.
     * @param force  if false, then only return the last side used.
     */
    protected String getLayoutSide(boolean force) {
        // On the first call, or with force, the side is decided again and stored: a preferred
        // width above getSideThreshold gives SOUTH and anything else WEST, so 300 gives SOUTH and
        // 200 gives WEST. Without force, the stored side is returned as it is.
        if (null == this.lastLayoutSide || force) {
            if (statusBar.getPreferredSize().width > getSideThreshold()) {
                lastLayoutSide = BorderLayout.SOUTH;
            } else {
                lastLayoutSide = BorderLayout.WEST;
            }
        }
        return this.lastLayoutSide;
    }

    /**
     * Returns the status bar width above which the status bar
     * is shown in another line.
     */
    protected int getSideThreshold() {
        // Overridable; the default threshold is 260 pixels.
        return 260;
    }

    /**
     * Sets the visibility of the tool bar.
     */
    private void setToolbarVisible(boolean visibility, boolean relayout) {
        // Has no effect on compact platforms or when the visibility does not change. Showing the
        // toolbar collapses the log panel and takes the status bar out of topPanel;
        // hiding it adds the status bar back on the stored side. Validation happens only when
        // relayout is true.
        if (this.platform.isCompact()) return;
        if (visibility == toolbarVisible) return;
        toolbarVisible = visibility;
        if (toolbarVisible) {
            logPanel.setCollapsed(true);
            topPanel.remove(statusBar);
        } else {
            logPanel.setCollapsed(false);
            topPanel.add(statusBar, getLayoutSide(false));
        }
        if (relayout) {
            validate();
        }
    }

    /**
     * Sets this Remote Console panel to scroll mode.
     * If in scroll mode, it puts the viewer into the scrollpane.
     */
    private void setScrollMode(boolean option, boolean layoutNow) {
        // Does nothing when the mode is unchanged. Entering scroll mode moves the viewer into the
        // scroll pane, sized to the viewer's preferred size plus 4 each way; leaving it puts the
        // viewer back at CENTER. Validation happens only when layoutNow is true.
        if (option == scrollMode) {
            return;
        }
        scrollMode = option;
        if (scrollMode) {
            remove(viewer);
            Dimension preferredSize = viewer.getPreferredSize();
            scrollPane.setSize(preferredSize.width + BORDER_PADDING,
                preferredSize.height + BORDER_PADDING);
            add(scrollPane, BorderLayout.CENTER);
            scrollPane.add(viewer);

        } else {
            remove(scrollPane);
            add(viewer, BorderLayout.CENTER);
        }
        if (layoutNow) {
            validate();
        }
    }

// Creation of menu items -----------------------------------------

    private MenuItem createMenuItem(String label, ActionListener eventTarget) {
        MenuItem item = new MenuItem(label);
        item.addActionListener(eventTarget);
        return item;
    }

    private CheckboxMenuItem createCheckItem(String title, ItemListener eventTarget, boolean isChecked) {
        CheckboxMenuItem item = new CheckboxMenuItem(title, isChecked);
        item.addItemListener(eventTarget);
        return item;
    }

    /**
     * Each value becomes a ValueMenuItem that keeps the value for the handlers. Its label is the
     * Locale display name or the translated toString, and it starts checked when it equals
     * selected, so a null or unknown selected value leaves every item unchecked.
     */
    private Menu createChoiceMenu(String title, Object[] values, ItemListener eventTarget, Object selected) {
        Menu menu = new Menu(title);
        CheckboxMenuItem item;
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            String name = (value instanceof Locale)
                ? ((Locale) value).getDisplayName() : Messages.get(value.toString());
            item = new ValueMenuItem(name, value, value.equals(selected));
            item.addItemListener(eventTarget);
            menu.add(item);
        }
        return menu;
    }

    /**
     * Unchecks every other item in the parent menu and checks the given one, so the parent must be
     * a Menu that holds only CheckboxMenuItems. setState fires no item event, so calling this from
     * itemStateChanged does not re-enter the handler. A null item is ignored.
     */
    private void selectRadioItem(CheckboxMenuItem item) {
        if (item == null) {
            return;
        }
        Menu menu = (Menu)item.getParent();
        CheckboxMenuItem candidate; // The menu item that is tested if selected
        for (int i = 0; i < menu.getItemCount(); i++) {
            candidate = (CheckboxMenuItem)menu.getItem(i);
            if (candidate != item) {
                candidate.setState(false);
            }
        }
        item.setState(true);
    }

   /**
    * Enables/disables the local mouse handling routines.
    * @param enable  true if local mouse handling shall be allowed
    */
   private void setSyncEnabled(boolean enable)
   {
        // If the viewer does not support synchronizing, the menu items for sync
        // are disabled.
        if (syncAvailable && mouseHandler.supportsSync())
        {
            // Applies only when sync is available and the current handler supports sync; otherwise
            // the controls keep the state that setMouseMode gave them.
            if (syncButton != null) syncButton.setEnabled(enable);
            if (fastSyncItem != null) fastSyncItem.setEnabled(enable);
            if (intelligentSyncItem != null) intelligentSyncItem.setEnabled(enable);
        }
    }

    /**
     * Switches between absolute and relative mouse handling.
     * @param relative  if true, single mouse mode shall be used
     */
    private void setMouseMode(boolean relative)
    {
        // true is passed only once relativeMouseHandler is known to exist: enableSingleMouse
        // checks it, and initialize calls this right after creating the handler.
        if (relative) {
            mouseHandler = relativeMouseHandler;
            selectRadioItem((CheckboxMenuItem) this.singleMouseItem);
        } else {
            mouseHandler = absoluteMouseHandler;
            selectRadioItem((CheckboxMenuItem) this.doubleMouseItem);
        }

        // The sync controls follow the handler: when it supports sync they are enabled unless in
        // view only mode, and otherwise they are disabled. mouseModeButton shows image 1 or 0 to
        // match; it is touched only when a relative handler exists, which implies syncAvailable
        // and therefore a mouseModeButton.
        if (mouseHandler.supportsSync()) {
            if (this.fastSyncItem != null) this.fastSyncItem.setEnabled(!viewOnly);
            if (this.intelligentSyncItem != null) this.intelligentSyncItem.setEnabled(!viewOnly);
            if (this.syncButton != null) {
                this.syncButton.setEnabled(!viewOnly);
            }
            if (this.relativeMouseHandler != null) {
                this.mouseModeButton.setImageIndex(1);
            }
        } else {
            if (this.fastSyncItem != null) this.fastSyncItem.setEnabled(false);
            if (this.intelligentSyncItem != null) this.intelligentSyncItem.setEnabled(false);
            if (this.syncButton != null) {
                this.syncButton.setEnabled(false);
            }
            if (this.relativeMouseHandler != null) {
                this.mouseModeButton.setImageIndex(0);
            }
        }
        this.viewer.setMouseHandler(mouseHandler);
        // Switching to absolute handling sends sync code 2, the same code the Fast Sync item
        // sends, once a connection exists; a failed write is only printed.
        if (!relative) {
            try{
                if (connection != null) {
                    connection.
                        session.writeMouseSyncEvent((byte)2);
                }
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
    }


    // Listener methods --------------------------------------------

    /**
     * Listener method for every ActionEvent.
     * <p>
     * Executes the functions of the following event sources:
     * <ul>
     * <li>auxButton
     * <li>optionBarButton
     * <li>syncButton, fastSyncItem
     * <li>intelligentSyncItem
     * <li>syncPanelButton
     * <li>refreshVideoItem
     * <li>mouseModeButton
     * <li>predefined encoding menu
     * </ul>
     */
    public void actionPerformed(ActionEvent evt)
    {
        // Sources are matched by identity. The sync button sends code 0, Fast Sync code 2 and
        // Intelligent Sync code 1, and the refresh item calls sendBoolean on the session. An
        // IOException from any of these sends is printed and skips the repaint.
        Object source = evt.getSource();
        // The screen is repainted after every handled action, except when the option bar has just
        // been shown.
        boolean refresh = true;
        try {
            // AUX button (mouse and keyboard redirection)
            if (source == this.auxButton) {
                toggleSideBar();
            } else if (source == this.optionBarButton) {
                toggleOptionBar();
                refresh = !optionBarShown;
            } else if (source == syncButton) {
                this.connection.session.
                    writeMouseSyncEvent((byte) 0);
            } else if (source == this.fastSyncItem) {
                this.connection.session.
                    writeMouseSyncEvent((byte) 2);
            } else if (source == this.intelligentSyncItem) {
                this.connection.session.
                    writeMouseSyncEvent((byte) 1);
                // After the Intelligent Sync request, a synthetic mouse-moved event at the
                // handler's last known position is fed to the viewer, so that the current pointer
                // position is sent again.
                Date now = new Date();
                MouseEvent syntheticEvent = new MouseEvent(
                    viewer, MouseEvent.MOUSE_MOVED,
                    now.getTime(), 0,
                    mouseHandler.lastPosition.x, mouseHandler.lastPosition.y,
                    0, false);
                viewer.processEvent(syntheticEvent);
            } else if (source == this.syncPanelButton) {
                // Sends the video defaults code 12 followed by short 0 on the session.
                this.connection.session.sendByteShort(VideoSettingsDialog.DEFAULTS, (short) 0);
            } else if (source == this.refreshVideoItem) {
                this.connection.session.sendBoolean();
            } else if (source == this.mouseModeButton) {
                // Flips the mouse mode: absolute handling leads to single mouse mode and the
                // relative handler to double mouse mode.
                if (mouseHandler == absoluteMouseHandler) {
                    enableSingleMouse();
                } else {
                    enableDoubleMouse();
                }
            // Predefined encodings
            } else if ((((MenuItem) source).getParent() != null) &&
                (((MenuItem) source).getParent() == this.predefinedMenu)
                ) {
                // Any remaining source whose parent is the predefined menu is a preset. A full
                // update is marked pending whenever applyPredefined reports a change, but
                // sendFullUpdateRequest runs at once only when the colour depth changed; a preset
                // that changes only compression waits for the next regular update.
                MenuItem item = (MenuItem)source;

                // Remember encoding mode before update
                EncodingOptions encOpts = this.connectionOptions.encoding;
                String prevColorDepth = encOpts.getColorDepth();
                boolean haschanged = encOpts.applyPredefined(item.getLabel());
                boolean refreshNow = !prevColorDepth.equals(encOpts.getColorDepth());

                if (haschanged) {
                    this.refreshEncodingMenus();
                    this.protocolHandler.fullUpdatePending = true;
                    if (refreshNow) {
                        try {
                            this.protocolHandler.sendFullUpdateRequest();
                        } catch (IOException ex) {
                            this.log.println(Messages.get("Unable to send Full Framebuffer Update Request message"));
                        }
                    }
                }
            }
            if (refresh) repaintScreen(null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Listener method for every ItemEvent.
     * Handles changes in the Options menu:
     * <ul>
     * <li>Monitor only
     * <li>Readability
     * <li>Zooming
     * <li>Chat window handling
     * <li>Soft keyboard mapping
     * <li>Encoding menu
     * </ul>
     */
    public void itemStateChanged(ItemEvent evt) {
        // Every source is cast to MenuItem, so only menu items may register this panel as their
        // item listener.
        MenuItem source = (MenuItem)evt.getSource();

        if (source == this.monitorOnlyItem) {
            setViewOnly(evt.getStateChange() == ItemEvent.SELECTED);
        } else if (source == this.exclusiveItem) {
            // The state is sent as an "exclusive" pair with "on" or "off"; a failure is logged
            // together with the state, and the screen is repainted either way.
            String state = evt.getStateChange() == ItemEvent.SELECTED ? "on" : "off";
            try {
                this.connection.session.sendPair("exclusive", state);
            } catch (Exception e) {
                this.log.println(Messages.get("Exclusive") + " " + state + " " + e.getMessage());
            }
            repaintScreen(null);
        } else if (source == this.readabilityItem) {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                viewer.setReadabilityFilter(true);
            } else {
                viewer.setReadabilityFilter(false);
            }
            repaintScreen(null);
        } else if ((source == this.scale100Item) ||
            (source == this.scale50Item) ||
            (source == this.scale25Item) ||
            (source == this.scaleFitItem))
        {
            // Work is done only when a different scaling item is picked. Scale to fit leaves
            // scroll mode and hides the toolbar; 100% returns to scroll mode at scale 1.0; 50% and
            // 25% show the toolbar, stay in scroll mode and set the scale to 0.5 or 0.25. Only the
            // first two cases validate at once.
            if (this.currentScaleItem != source) {
                this.currentScaleItem = source;

                if (source == this.scaleFitItem) {
                    setToolbarVisible(false, false);
                    setScrollMode(false, true);
                    viewer.setScaleToFit(true);
                } else if (source == this.scale100Item) {
                    setToolbarVisible(false, false);
                    setScrollMode(true, true);
                    viewer.setScaleToFit(false);
                    viewer.setScale(1.0, 1.0);
                } else {
                    setToolbarVisible(true, false);
                    setScrollMode(true, false);
                    viewer.setScaleToFit(false);
                    if (source == scale50Item) {
                        viewer.setScale(0.5, 0.5);
                    } else if (source == scale25Item) {
                        viewer.setScale(0.25, 0.25);
                    }
                }
            }
            // Clicking the item that is already checked unchecks it in AWT, so the radio selection
            // is restored on every click.
            selectRadioItem((CheckboxMenuItem) source);
            repaintScreen(null);
        } else if (source == this.chatItem) {
            // Without clientSettings the item does nothing beyond repainting.
            if (this.clientSettings != null) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    // On the first show, a listener is added that unchecks the item when the chat
                    // window is closed; the flag keeps it from being added twice.
                    if (! chatListenerAdded) {
                        final CheckboxMenuItem checkItem = (CheckboxMenuItem)evt.getSource();
                        this.clientSettings.getWindow().addWindowListener(
                        new WindowAdapter() {
                            public void windowClosing(WindowEvent e) {
                                checkItem.setState(false);
                            }
                        });
                        chatListenerAdded = true;
                    }
                    this.clientSettings.setShown(true);
                } else {
                    this.clientSettings.setShown(false);
                }
            }
            repaintScreen(null);
        } else if (source == this.softKbdShowItem) {
            final CheckboxMenuItem cm = (CheckboxMenuItem)source;
            // A soft keyboard is created only when no window exists and the item is checked. A
            // null result from KbdFactory unchecks the item and logs a hint; otherwise the window
            // gets a listener that unchecks the item when it is closed.
            if (null == softKbdWindow) { // open soft keyboard window
                if (cm.getState()) {
                    softKbd = KbdFactory.getInstance().getSoftKbd(
                        keyEventHandler, mappingLocale, sessionTitle, true);
                    if (softKbd == null) {
                        cm.setState(false);
                        softKbdWindow = null;
                        this.log.println("Show failed, please choose a soft keyboard mapping first");
                    } else {
                        softKbdWindow = softKbd.getAsWindow(this);
                        softKbdWindow.addWindowListener(
                            new WindowAdapter() {
                                public void windowClosing(WindowEvent e) {
                                    cm.setState(false);
                                }
                            });
                    }
                }
            }
            // The window is placed at the panel's bottom right, offset by BORDER_PADDING (4): a
            // panel at (100, 50) of 800 by 600 with a 400 by 200 keyboard gives (504, 454).
            // Unchecking hides and disposes the window and clears the reference, so the next check
            // creates a new soft keyboard and window.
            if ((cm.getState()) && (softKbdWindow != null)) {
                Component parent = this;
                Point parentPos = parent.getLocationOnScreen();
                Dimension parentSize = parent.getSize();
                Dimension childSize = softKbdWindow.getSize();
                parentPos.translate(
                    parentSize.width - childSize.width + BORDER_PADDING,
                    parentSize.height - childSize.height + BORDER_PADDING);
                softKbdWindow.setLocation(parentPos);
                softKbdWindow.show();
            } else {
                if (softKbdWindow != null) {
                    softKbdWindow.hide();
                    softKbdWindow.dispose();
                }
                softKbdWindow = null;
            }
        // Change mapping menu for soft keyboard
        } else if (((source.getParent() != null) &&
            (source.getParent() == this.mappingMenu)) ||
            source.getParent() == this.localKbdMenuItem) {
            // Items in both the mapping menu and the local keyboard menu are ValueMenuItems that
            // hold a Locale.
            ValueMenuItem selectedItem = (ValueMenuItem) source;

            if (this.mappingMenu == source.getParent()) {
                // A new mapping goes to the soft keyboard and the display when they exist, and to
                // the server as a "softkbd_mapping" pair with the locale's string form, for
                // example "de_DE"; send failures are only printed.
                this.mappingLocale = (Locale) selectedItem.value;
                if (softKbd != null)
                    softKbd.setMapping(this.mappingLocale);
                if (this.display != null)
                    this.display.setMapping(this.mappingLocale);
                try {
                    this.connection.session.sendPair("softkbd_mapping",
                        this.mappingLocale.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (this.localKbdMenuItem == source.getParent()) {
                // The local keyboard choice goes only to the viewer; nothing is sent to the
                // server.
                localKeyboardLocale = (Locale) selectedItem.value;
                this.viewer.setKeyboardLocale(localKeyboardLocale);
            }
            selectRadioItem(selectedItem);

        // Change menu for local cursor
        } else if (source.getParent() != null && source.getParent() == this.localCursorItem) {
            // The chosen cursor becomes current in the registry and in the viewer, and is sent as
            // a "local_cursor" pair with its name; send failures are only printed.
            ValueMenuItem selectedItem = (ValueMenuItem) source;
            this.localCursor = (NamedCursor)selectedItem.value;

            this.cursorRegistry.setCurrentCursor(this.localCursor);
            this.viewer.setCursor(localCursor.cursor);
            try {
                this.connection.session.sendPair(
                    "local_cursor", this.localCursor.name);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            selectRadioItem(selectedItem);
        // Change menu for Video Settings
        } else if (source == videoSettingsItem) {
            // As with the chat window, a closing listener is added once; it unchecks the item when
            // the dialog window closes.
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                if (! videoListenerAdded) {
                    final CheckboxMenuItem checkItem = (CheckboxMenuItem)evt.getSource();
                    this.videoSettingsDialog.getDialog().
                        addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent e) {
                                checkItem.setState(false);
                            }
                        });
                    videoListenerAdded = true;
                }
                this.videoSettingsDialog.setVisible(true);
            } else {
                this.videoSettingsDialog.setVisible(false);
            }
        // Prepare the console to use the single mouse mode
        } else if (source == this.singleMouseItem) {
            enableSingleMouse();
        } else if (source == this.doubleMouseItem) {
            enableDoubleMouse();

        // Encoding menus
        } else if (source.getParent() == this.compressionMenu ||
            source.getParent() == this.colorDepthMenu ||
            source == this.lossyItem) {
            // Remember encoding mode before update
            EncodingOptions encOpts = this.connectionOptions.encoding;

            // refreshNow starts true, so a changed lossy setting requests an update at once.
            boolean haschanged = false;
            boolean refreshNow = true;

            if (source.getParent() == this.compressionMenu) {
                String compressionName = (String)((ValueMenuItem) source).value;

                // A compression change requests an immediate update only when it also changed the
                // colour depth.
                String prevColorDepth = encOpts.getColorDepth();
                haschanged = encOpts.setCompression(compressionName);
                refreshNow = !prevColorDepth.equals(encOpts.getColorDepth());

            } else if (source.getParent() == this.colorDepthMenu) {
                String colorDepthName = (String)((ValueMenuItem) source).value;
                // A colour depth change requests an immediate update whenever it took effect.
                refreshNow = haschanged = this.connectionOptions.encoding.setColorDepth(colorDepthName);
            } else if (source == this.lossyItem) {
                haschanged = this.connectionOptions.encoding.setLossy(this.lossyItem.getState());
            }
            // Any change marks a full update pending and brings the menu checks back in line;
            // sendFullUpdateRequest is called now only if refreshNow holds, otherwise the update
            // waits.
            if (haschanged) {
                this.refreshEncodingMenus();
                this.protocolHandler.fullUpdatePending = true;
                if (refreshNow) {
                    try {
                        this.protocolHandler.sendFullUpdateRequest();
                    } catch (IOException ex) {
                        this.log.println(Messages.get("Unable to send Full Framebuffer Update Request message"));
                    }
                }
            }
        }
    }

    /**
     * viewOnly is assigned last, which is why setSyncEnabled gets the new value as an argument
     * while the field still holds the old one. The mode icon uses image 5 for view only and 4
     * otherwise.
     */
    private void setViewOnly(boolean option)
    {
        viewer.setViewOnly(option);
        statusBar.setViewOnly(option);
        if (videoSettingsDialog != null) {
            videoSettingsDialog.setReadOnly(option);
        }
        if (modeButton != null) {
            modeButton.setImageIndex((option ? 5 : 4));
        }
        repaintScreen(null);
        setSyncEnabled(!option);
        viewOnly = option;
    }

    /**
     * The parent must be a RemoteConsoleFrame; the button shows image 7 while the side bar is
     * visible and 6 while it is hidden.
     */
    private void toggleSideBar() {
        sideBarShown = !sideBarShown;
        auxButton.setImageIndex((sideBarShown ? 7 : 6));
        ((RemoteConsoleFrame) getParent()).setDrvRedirPanelVisible(sideBarShown);
    }

    /**
     * Follows the same pattern as toggleSideBar, with images 9 and 8 and the parent frame's option
     * bar panel.
     */
    private void toggleOptionBar() {
        optionBarShown = !optionBarShown;
        optionBarButton.setImageIndex((optionBarShown ? 9 : 8));
        ((RemoteConsoleFrame) getParent()).setSasPanelVisible(optionBarShown);
    }

    /**
     * Requires addEncodingMenu to have run, because it walks predefinedMenu, compressionMenu and
     * colorDepthMenu. Predefined entries are all enabled. Compression and colour depth entries are
     * checked when their value matches the current option, and colour depth entries are enabled
     * only if isColorDepthAllowed accepts them.
     */
    private void refreshEncodingMenus() {
        EncodingOptions encOpts = this.connectionOptions.encoding;

        Menu menu = this.predefinedMenu;
        for (int i = 0; i < menu.getItemCount(); i++) {
            menu.getItem(i).setEnabled(true);
        }

        menu = this.compressionMenu;
        ValueMenuItem item;
        String compressionName = encOpts.getCompression();

        for (int i = 0; i < menu.getItemCount(); i++) {
            item = (ValueMenuItem)menu.getItem(i);
            item.setState(((String)item.value).equals(compressionName));
        }

        // Enable/disable colorDepth menu entries
        menu = this.colorDepthMenu;
        String colorDepthName = encOpts.getColorDepth();
        for (int i = 0; i < menu.getItemCount(); i++) {
            item = (ValueMenuItem)menu.getItem(i);
            String colorDepthKey = (String) item.value;
            item.setEnabled(encOpts.isColorDepthAllowed(colorDepthKey));
            item.setState(colorDepthKey.equals(colorDepthName));
        }

        if (encOpts.supportsLossy()) {
            this.lossyItem.setState(encOpts.isLossy());
        }
    }

    /**
     * Overridable message that enableSingleMouse shows when relative mode is unavailable and no
     * sync hotkey is set.
     */
    protected String getMouseHotkeyMessage() {
        return new String(
            Messages.get("Please define a mouse hotkey in Remote Console Settings."));
    }

    /**
     * Handling and updating of Link Quality
     */
    public void updateLinkQuality(int quality) {
        // Maps a percentage to an image index with integer arithmetic: 0 or less gives 0, 100 or
        // more gives 5, and anything between gives 5*quality/100+1, so 1 gives 1, 50 gives 3 and
        // 99 gives 5.
        int WLAN_MIN = 0;
        int WLAN_MAX  = 5;

        final int signalLevel = (quality <= 0) ? WLAN_MIN :
            ((quality >= 100) ? WLAN_MAX : ((WLAN_MAX - WLAN_MIN) * quality / 100) + WLAN_MIN + 1);

        if (signalButton != null) {
            signalButton.setImageIndex(signalLevel);
            // The meter is created once, on the first update that finds a signal button, and is
            // tied to that button and the text area.
            if (linkQualityMeter == null) {
                linkQualityMeter = new LinkQualityMeter(signalButton, linkStatusText, this.windowHost,
                    this.platform.getParentFrame());
            }
            linkStatusText.setWrappedText(Messages.get("WLAN link quality:") + " " + quality + "%");
        }
    }

    /**
     * Method to switch between exclusive and exclusive view access
     */
    public void setExclusiveAccess(boolean on) {
        // The menu check is set without firing an item event, so no new "exclusive" pair is sent;
        // the share icon is refreshed afterwards.
        this.exclusiveAccess = on;
        if (exclusiveItem != null) {
            exclusiveItem.setState(exclusiveAccess);
        }
        updateShareIcon();
    }

    public void setUserCount(int value) {
        this.userCount = value;
        updateShareIcon();
    }

    /**
     * Chooses the share image. With exclusive access it is 2 when the session reports connected
     * and 3 otherwise, and any exception counts as connected; without exclusive access, a user
     * count above 1 gives 1 and anything else 0.
     */
    private void updateShareIcon() {
        if (shareButton == null) return;
        if (this.exclusiveAccess) {
            boolean isConnected = true;
            try {
                isConnected = this.protocolHandler.session.isConnected();
            } catch (Exception ex) {

            }
            if (isConnected)
                shareButton.setImageIndex(2);
            else
                shareButton.setImageIndex(3);
        }
        else if (this.userCount > 1)
            shareButton.setImageIndex(1);
        else
            shareButton.setImageIndex(0);
    }

    // Other methods -------------------------------------------------------

    /**
     * Enables the single mouse mode if the relative mouse handler
     * is available, otherwise tells the user why it is not.
     */
    public void enableSingleMouse() {
        // Enable single mouse handling
        String msg = null;

        // Without a relative handler, the message explains why. The VM check comes first, then the
        // stored relativeMouseError (or a generic text) when a hotkey was set, and otherwise
        // getMouseHotkeyMessage. After the dialog is shown and disposed, double mouse mode is
        // kept. With a relative handler, single mode is switched on and "exclusive_mouse" "yes" is
        // sent.
        if (relativeMouseHandler == null) {
            if (!this.platform.isJava14()) {
                msg = new String(Messages.get("Java VM version not suported. Version 1.4 or higher required."));
            } else if (this.syncHotkey != null && this.syncHotkey.length() != 0) {
                msg = this.relativeMouseError;
                if (msg == null)
                    msg = new String(Messages.get("Unknown error while activating single mouse mode."));
            }else {
                msg = getMouseHotkeyMessage();
            }

            ConfirmDialog msgDialog = new ConfirmDialog(msg,
                Messages.get("Could not activate single mouse mode"),
                0, true);
            msgDialog.show();
            msgDialog.dispose();
            msgDialog = null;
            setMouseMode(false);
        } else {
            setMouseMode(true);
            this.log.println(Messages.get("Single mouse mode (click into screen to start)"));

            // send exclusive_mouse = yes
            saveExclusiveMouse("yes");
        }
    }

    /**
     * For synchronizing the mouse and setting this mode for further connections
     */
    public void enableDoubleMouse() {
        // Switches to absolute handling, which also sends sync code 2 when a connection exists,
        // then saves "no" for exclusive_mouse.
        setMouseMode(false);
        this.log.println(Messages.get("Double mouse mode (use 'Keyboard/Mouse Settings' to setup)"));

        // save exclusive_mouse settings
        saveExclusiveMouse("no");
    }

    /**
     * Method to perform saving the exclusive mouse settings
     */
    public void saveExclusiveMouse(String cmd) {
        // Only an IOException is caught, and its message is logged.
        try {
            this.connection.session.sendPair("exclusive_mouse", cmd);
        } catch (IOException ex) {
            this.log.println(Messages.get("Saving single mouse mode failed:") + " " + ex.getMessage());
        }
    }

    /**
     * Copies the elements in order into a new array of the same length; an empty vector gives an
     * empty array.
     */
    private Object[] vectorToArray(Vector vector) {
        Object[] objArray = new Object[vector.size()];
        for (int i = 0; i< vector.size(); i++) {
            objArray[i] = vector.elementAt(i);
        }
        return objArray;
    }

    /**
     * Returns the toolkit's screen insets for the frame's graphics configuration; resizeTo creates
     * it only when platform.isJava14 is true.
     */
    class ScreenInsetsHelper {
        public Insets getScreenInsets(Frame parent) {
            GraphicsConfiguration gc= parent.getGraphicsConfiguration();
            return Toolkit.getDefaultToolkit().getScreenInsets(gc);
        }
    }

    /**
     * The constructor passes a fixed template text to SizedLabel and keeps the owning panel;
     * setStatusText replaces the text later.
     */
    public static class StatsLabel extends SizedLabel {
        private final ServerConsolePanelBase owner;

        StatsLabel(ServerConsolePanelBase owner) {
            super(Messages.get("   Fps: 88 In: 8888 KB/s Out: 888 KB/s "));
            this.owner = owner;
        }
    }
}
