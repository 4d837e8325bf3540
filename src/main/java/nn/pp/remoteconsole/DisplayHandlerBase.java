/*
 * Console panel that adds an exclusive-access item after building the inherited popup menus.
 */
package nn.pp.remoteconsole;

public class DisplayHandlerBase 
extends RfbConsolePanel
{
	protected void buildPopupMenus()
	{
		super.buildPopupMenus();
		addExclusiveItem();
	}
}
