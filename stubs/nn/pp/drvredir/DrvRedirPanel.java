/*
 * Stand-in for the optional drive redirection module, which is not part of this program. The
 * console loads it by reflection when drive redirection is enabled; it only names the host whose
 * drives it would redirect.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Label;
import java.net.URL;

import nn.pp.remoteconsole.ConnectionOptions;
import nn.pp.remoteconsole.RedirectionPanel;

/**
 * A panel with a label naming the host whose drives would be redirected.
 */
public class DrvRedirPanel extends RedirectionPanel {

	/** Builds the label for the options' host; the page URL is not used. */
	public DrvRedirPanel(URL baseUrl, ConnectionOptions options) {
		setLayout(new BorderLayout());
		add(new Label("Drive redirection to " + options.host + " (stand-in)"), BorderLayout.CENTER);
	}

	/** Drops the label and the frame; there is nothing to redirect. */
	public void close() {
		removeAll();
		parentFrame = null;
	}
}
