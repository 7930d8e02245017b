package cz.dorvezo.content.scheme;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens assets from a folder chosen by screen width, then falls back through the plain,
 * "defaults/" and "defaults/defaults/" folders.
 */
public class AssetScheme extends IStreamScheme
{
	private static int CONFIGURATION_SMALL_SCREEN = 320;
	private static int CONFIGURATION_NORMAL_SCREEN = 480;
	private static int CONFIGURATION_LARGE_SCREEN = 640;
	
    /**
     * Returns a folder such as "sw480/" for the widest bucket the width reaches. A width of 500
     * gives "sw480/", and below 320 gives "default/". Returns null when no context is set yet.
     */
    public static String getPath()
    {
    	if (AndroidUtil.getContext() == null)
    		return null;

    	int width = AndroidUtil.getDeviceScreenWidth();
   		// The checks go from the largest bucket down, so each width lands in exactly one folder.
   		if (width >= CONFIGURATION_LARGE_SCREEN)
	    	return "sw" + CONFIGURATION_LARGE_SCREEN  + "/";    	    		
    	else
    	if (width >= CONFIGURATION_NORMAL_SCREEN)
    		return "sw" + CONFIGURATION_NORMAL_SCREEN  + "/";    	    	
    	else    	
    	if (width >= CONFIGURATION_SMALL_SCREEN)
    		return "sw" + CONFIGURATION_SMALL_SCREEN  + "/";    	    	
    		    	
    	//default    
		return "default/";
	}
	
	/**
	 * Opens input stream to specified asset.
	 * @param path Path to asset which is to be opened.
	 * @return Input stream to asset.
	 * @throws IOException if the asset cannot be opened.
	 */
	protected InputStream doOpen(String path) throws IOException
	{
		// Repeated slashes are collapsed and a leading one is removed, because asset paths are
		// relative. For example "//img//a.png" becomes "img/a.png".
		path = path.replaceAll("//+", "/");
		if (path.startsWith("/"))
			path = path.substring(1);
		return AndroidUtil.getContext().getAssets().open(path);
	}
	
	
	/**
	 * Opens input stream to specified URL.
	 * @param url URL which is to be opened.
	 * @return Input stream to URL or null.
	 */
	@Override
	public InputStream open(URL url)
	{
		// Lookup order: width folder, plain path, defaults plus width folder, defaults, then
		// defaults/defaults plus width folder, then defaults/defaults. The first asset that opens
		// wins. A null path skips every width-folder step.
		String path = getPath();
		if (path != null)
		{
			try
			{
				return doOpen(path + url.path);
			}
			catch(IOException e) 
			{
				//pass
			}
		}
			
		//try without screen size folder, then the defaults folders
		try
		{
			return doOpen(url.path);
		}
		catch (IOException e)
		{
			if (path != null)
			{
				try
				{
					return doOpen("defaults/" + path + url.path);
				}
				catch(IOException e1) 
				{
					//pass
				}
			}
			try
			{
				return doOpen("defaults/" + url.path);
			}
			catch(IOException e2)
			{
				if (path != null)
				{
					try
					{
						return doOpen("defaults/defaults/" + path + url.path);
					}
					catch(IOException e1)
					{
						//pass
					}
				}
				try
				{
					return doOpen("defaults/defaults/" + url.path);
				}
				catch(IOException e1)
				{
					//pass
				}
			}
		}
		
		// Returns null only when none of the candidate paths could be opened.
		return null;
	}
}
