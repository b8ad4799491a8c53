package p2.fixup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Fixes up the bundles.info file by removing the bundles found in the bundles.info of the new product.
 */
public class FixupBundlesInfo
{
	File existingBundlesInfoFile;
	File newBundlesInfoFile;
	
	public FixupBundlesInfo( File existingBundlesInfoFile, File newBundlesInfoFile )
	{
		this.existingBundlesInfoFile = existingBundlesInfoFile;
		this.newBundlesInfoFile = newBundlesInfoFile;
	}
	
	/**
	 * Result: existing lines whose bundle name appears in the new file are dropped, whatever their
	 * version, and every new entry is appended. Does nothing unless both files exist.
	 */
	public void fixup() throws IOException
	{
		if( (existingBundlesInfoFile != null)
				&& existingBundlesInfoFile.exists()
				&& ( newBundlesInfoFile != null )
				&&( newBundlesInfoFile.exists()) )
		{
			List existingBundlesInfo = readBundlesInfo( existingBundlesInfoFile );
			List newBundlesInfo = readBundlesInfo( newBundlesInfoFile );
			List removeBundles = new ArrayList();
			
			for( Iterator newIterator = newBundlesInfo.iterator(); newIterator.hasNext();)
			{
				BundleInfo newBundleInfo = ( BundleInfo ) newIterator.next();
				
				for( Iterator existingIterator = existingBundlesInfo.iterator();
						existingIterator.hasNext(); )
				{
					BundleInfo existingBundleInfo = ( BundleInfo ) existingIterator.next();
					
					if( newBundleInfo.equalsByName( existingBundleInfo ) )
					{
						removeBundles.add( existingBundleInfo );
					}
				}
			}
			
			// now we have the list of bundles to remove in removeBundles
			// do remove them
			writeBundlesInfo( existingBundlesInfoFile, newBundlesInfoFile, removeBundles );		
		}
	}
	
	/**
	 * Reads the file and returns List of BundleInfo objects corresponding 
	 * the bundles in this file.
	 *  
	 * @param location
	 * 				the bundles.info File
	 * @return		the List of BundleInfo objects
	 * @throws IOException
	 */
	public static List readBundlesInfo( File location ) throws IOException
	{
		List bundles = new ArrayList();
		BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( location ) ) );
		
		try 
		{
			String line;
			while((line = reader.readLine()) != null) 
			{
				// The '#' test runs before trimming, so only lines with '#' in the first column
				// are skipped as comments.
				if( line.startsWith( "#" ) )
				{
					// ignore comment lines
					continue;
				}

				line = line.trim();
				if( line.length() == 0 )
				{
					// ignore blank lines
					continue;
				}
				
				// Delimiters come back as tokens, so an empty field reads as ','. ",1.0,x" gives a
				// null name; "a,1.0,x" gives name a and version 1.0. Fewer than two commas makes
				// nextToken throw NoSuchElementException.
				StringTokenizer tokens = new StringTokenizer(line, ",", true);
				String name = tokens.nextToken();
				if ( name.equals( ",") ) 
				{
					name = null;
				}
				else
				{
					tokens.nextToken();
				}
		
				// read version
				String version = tokens.nextToken();
				if ( version.equals( "," ) )
				{
					version = null;
				}
				else 
				{
					tokens.nextToken();
				}
		
				BundleInfo bundleInfo = new BundleInfo( name, version );
				bundles.add( bundleInfo );
			}
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch( IOException ex )
			{
				// close quietly
			}
		}
		
		return bundles;
	}
	
	public void writeBundlesInfo( File location,
			File newLocation,
			List removeList ) throws IOException
	{
		BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream(location ) ) );
		// Output goes to a sibling file, the location path plus ".new". Kept lines are written
		// trimmed, and comments and blank lines are dropped.
		PrintWriter writer = new PrintWriter( new BufferedWriter(new FileWriter( location.getAbsolutePath()+".new" ) ) );
		try 
		{
			String line;

			while ((line = reader.readLine()) != null)
			{	


				if( line.startsWith( "#" ) )
				{
					// ignore comment lines
					continue;
				}

				line = line.trim();
				if( line.length() == 0 )
				{
					// ignore blank lines
					continue;
				}
				
				StringTokenizer tokens = new StringTokenizer(line, ",", true);

				String name = tokens.nextToken();
				if ( name.equals( ",") ) {
					name = null;
				} else {
					tokens.nextToken();
				}

				// read version
				String version = tokens.nextToken();
				if ( version.equals( "," ) )
				{
					version = null;
				} 
				else 
				{
					tokens.nextToken();
				}

				BundleInfo bundleInfo = new BundleInfo( name, version );
				boolean	keep = true;

				for( Iterator iterator = removeList.iterator(); iterator.hasNext(); )
				{
					BundleInfo removeBundleInfo = ( BundleInfo ) iterator.next();

					// removeList holds entries read from this same file, so a line is dropped when
					// it equals one of them.
					if( removeBundleInfo.equals( bundleInfo ) )
					{
						keep =false;
					}
				}

				if( keep )
				{
					writer.append( line );
					writer.append( System.getProperty("line.separator" ) );
				}
			}
		}
		finally
		{
			try
			{
				reader.close();
				reader = null;
			}
			catch( IOException ex )
			{
				// close quietly
			}
		}
		
		reader = new BufferedReader( new InputStreamReader( new FileInputStream(newLocation ) ) );
		
		try
		{
			String line;

			while ((line = reader.readLine()) != null)
			{	


				if( line.startsWith( "#" ) )
				{
					// ignore comment lines
					continue;
				}

				line = line.trim();
				if( line.length() == 0 )
				{
					// ignore blank lines
					continue;
				}
				
				// Each line of the new file is parsed the same way, so a line with fewer than two
				// commas throws here before it is copied.
				StringTokenizer tokens = new StringTokenizer(line, ",", true);

				String name = tokens.nextToken();
				if ( name.equals( ",") ) {
					name = null;
				} else {
					tokens.nextToken();
				}

				// read version
				String version = tokens.nextToken();
				if ( version.equals( "," ) )
				{
					version = null;
				} 
				else 
				{
					tokens.nextToken();
				}

				writer.append( line );
				writer.append( System.getProperty("line.separator" ) );
			}
		}
		finally
		{
			// The writer is flushed and closed before the swap below. The original is replaced
			// only when the .new file was written without error and the original's deletion
			// succeeds; otherwise the .new file stays beside it.
			try
			{
				reader.close();
				writer.flush();
				writer.close();
			}
			catch( IOException ex )
			{
				// close quietly
			}
			
			// PrintWriter hides write errors, so ask for them before the swap
			if( writer.checkError() )
			{
				throw new IOException( "Could not write " + location.getAbsolutePath() + ".new" );
			}
			
			// now delete the original bundles.info
			// and move the new bundles.info to its place
			if( location.delete() )
			{
				( new File( location.getAbsolutePath() + ".new") ).renameTo( location );
			}
		}
	}

	
}
