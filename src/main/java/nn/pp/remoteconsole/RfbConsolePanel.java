/*
 * Console panel that fills its popup menus in a fixed order and then sets popupMenusBuilt, fills
 * its side bars, and maps local coordinates to remote ones.
 */
package nn.pp.remoteconsole;

public class RfbConsolePanel extends ServerConsolePanelBase
{
	protected void buildPopupMenus()
	{
		addScalingMenu();
		addMouseMenu();
		addLocalCursorItem();
		addVideoSettingsItem();
		addRefreshItem();
		addSoftKeyboardMenu();
		addLocalKeyboardMenu();
		addKvmMenuItems();
		popupMenusBuilt = true;
	}

	protected void buildSideBars()
	{
		addAuxPanel(0, "East");
		addSyncPanel(1, "West");
		addSyncButtonTo(1, "Center");
		addMouseModeButtonTo(1, "East");
	}

	/**
	 * Subtracts a fixed 10, so 110 gives 100; there is no clamping, and values under 10 become
	 * negative.
	 */
	public int toRemoteCoord(int local)
	{
		return local - 10;
	}
}
