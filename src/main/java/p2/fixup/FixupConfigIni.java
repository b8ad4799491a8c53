/*
 * Brings the osgi.framework entry of an existing config.ini in line with the org.eclipse.osgi
 * bundle listed in a new bundles.info. fixup loads config.ini into Properties with loadConfigIni
 * and parses the new bundles.info through FixupBundlesInfo.readBundlesInfo. It then finds the
 * framework bundle, swaps the version text in the framework URI and writes the whole file back
 * with storeConfigIni.
 */
package p2.fixup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class FixupConfigIni
{
	private static final String OSGI_FWK = "osgi.framework";
	
	File existingConfigIniFile;
	File newBundleInfoFile;
	
	public FixupConfigIni( File existingConfigIniFile, File newBundleInfoFile )
	{
		this.existingConfigIniFile = existingConfigIniFile;
		this.newBundleInfoFile = newBundleInfoFile;
	}
	
	public void fixup() 
		throws Exception
	{
		// Leaves config.ini untouched unless both files exist, the new bundles.info lists
		// org.eclipse.osgi and config.ini has osgi.framework. The first such entry wins.
		if( (existingConfigIniFile == null)||(newBundleInfoFile == null)
				||(!existingConfigIniFile.exists())||(!newBundleInfoFile.exists()))
		{
			return;
		}
		
		Properties existingConfigIni = loadConfigIni( existingConfigIniFile );
		List	bundlesInfo = FixupBundlesInfo.readBundlesInfo( newBundleInfoFile );
		BundleInfo osgiFwkBundle = null;
		
		for( Iterator iterator = bundlesInfo.iterator(); iterator.hasNext(); )
		{
			BundleInfo bundleInfo = ( BundleInfo ) iterator.next();
			
			if( "org.eclipse.osgi".equals( bundleInfo.name ) )
			{
				osgiFwkBundle = bundleInfo;
				break;
			}
		}
		
		if( ( osgiFwkBundle != null ) && ( existingConfigIni.getProperty( OSGI_FWK ) != null ) )
		{
			String existingOsgiFwk = existingConfigIni.getProperty( OSGI_FWK );
			// osgi.framework holds a file URI, absolute or relative, whose file name has the form
			// name_version.jar.
			String filename = (new File( new URI( existingOsgiFwk ).getSchemeSpecificPart() ) ).getName();
			
			// Only a file name starting with the bundle's name is rewritten; otherwise config.ini
			// is left as it was loaded.
			if( filename.startsWith( osgiFwkBundle.getName() ) )
			{
				// Takes the text between the first underscore and the trailing .jar, e.g.
				// org.eclipse.osgi_3.4.0.jar gives 3.4.0.
				String existingVersion = filename.substring( filename.indexOf( '_' ) + 1, filename.length() - ".jar".length() );
				// String.replace swaps every occurrence of that text in the whole property value,
				// not only inside the file name.
				String newOsgiFwk = existingOsgiFwk.replace( existingVersion, osgiFwkBundle.getVersion() );
			
				existingConfigIni.setProperty( OSGI_FWK, newOsgiFwk );
				// Properties.store rewrites the whole file, so the original comments, key order
				// and formatting are not kept.
				storeConfigIni( existingConfigIniFile, existingConfigIni );
			}
		}
	}
	
	Properties loadConfigIni( File configIniFile ) throws Exception
	{
		Properties configIniProperties = null;

		InputStream is = null;

		try 
		{
			configIniProperties = new Properties();
			is = new BufferedInputStream( new FileInputStream( configIniFile ) );

			// Properties.load reads the stream as ISO-8859-1 and handles backslash escapes.
			configIniProperties.load(is);
		}
		finally
		{
			if( is != null )
			{
				is.close();
			}
		}

		return configIniProperties;
	}
	
	void storeConfigIni( File configIniFile, Properties configIni ) throws Exception
	{
		OutputStream os = new BufferedOutputStream( new FileOutputStream( configIniFile ) );
		
		try 
		{
			configIni.store( os, "" );
		}
		finally
		{
			os.close();
		}
	}
}
