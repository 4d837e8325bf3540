package nn.pp.remoteconsole;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads images by path, first from the class path and otherwise relative to the page URL.
 */
public class ImageLoader
{
	private URL pageUrl;

	/** pageUrl is the base for images not found on the class path; it may be null. */
	public ImageLoader(URL pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	/**
	 * Returns the image at path (for example "nn/pp/rc/buttons.gif"), or null when neither the
	 * class path nor a page URL provides it. The image loads in the background.
	 */
	public Image load(String path)
	{
		URL url = getClass().getClassLoader().getResource(path);
		try {
			if (url == null && pageUrl != null) url = new URL(pageUrl, path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
	}
}
