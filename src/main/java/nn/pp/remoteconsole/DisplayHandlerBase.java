/*
 * Console panel that adds the chat, monitor-only, readability and exclusive-access items after
 * building the inherited popup menus.
 */
package nn.pp.remoteconsole;

public class DisplayHandlerBase 
extends RfbConsolePanel
{
	protected void buildPopupMenus()
	{
		super.buildPopupMenus();
		addChatItem();
		addMonitorOnlyItem();
		addReadabilityItem();
		addExclusiveItem();
	}
}
