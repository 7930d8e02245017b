/*
 * Opens network streams for the address built by url.toSecureString, and returns null after
 * logging when connecting or reading fails.
 */
package cz.dorvezo.content.scheme;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;

import java.io.InputStream;
import java.net.URLConnection;

public class HTTPScheme extends IStreamScheme
{

	@Override
	public InputStream open(URL url)
	{
	    try 
	    {    	
	    	URLConnection connection = new java.net.URL(url.toSecureString()).openConnection();
	    	// The read timeout is 10 seconds and the connect timeout 15 seconds, both given in
	    	// milliseconds.
	    	connection.setReadTimeout(10*1000); 
	    	connection.setConnectTimeout(15 * 1000); 	    
	    	    	    	
			return connection.getInputStream();
		}
	    catch (Exception e)
		{
			//log the failure, return null
			AndroidUtil.log("URL", "Downloading URL <" + url.toString() + "> failed: " + e.toString());
		}	
		return null;         			
	}
}
