/*
 * Tests for the P2 fixup classes. Each test builds bundles.info and config.ini files under a
 * temporary folder with the helpers below, runs FixupP2.main, FixupBundlesInfo.fixup or
 * FixupConfigIni.fixup, then reads the files back and compares them as text or as loaded
 * properties. The three bundle strings are shared fixtures: MERGED_BUNDLES is the text expected
 * after NEW_BUNDLES is merged into EXISTING_BUNDLES. Tests that expect no change compare against
 * text read before the call.
 */
package p2.fixup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixupTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	
	/**
	 * Holds a comment line, a blank line and an indented entry, so one fixture covers skipped
	 * lines and trimming.
	 */
	static final String EXISTING_BUNDLES = "# bundles\n"
			+ "org.eclipse.osgi,3.4.0,plugins/org.eclipse.osgi_3.4.0.jar,-1,true\n"
			+ "\n"
			+ "org.eclipse.core.runtime,3.4.0,plugins/org.eclipse.core.runtime_3.4.0.jar,4,true\n"
			+ "  com.example.kept,1.0.0,plugins/com.example.kept_1.0.0.jar,4,false\n";
	static final String NEW_BUNDLES = "#new\n"
			+ "org.eclipse.osgi,3.5.0,plugins/org.eclipse.osgi_3.5.0.jar,-1,true\n"
			+ "org.eclipse.core.runtime,3.5.0,plugins/org.eclipse.core.runtime_3.5.0.jar,4,true\n";
	/**
	 * The expected merge keeps only the entry whose name is not in the new file, without its
	 * leading spaces and ahead of the new lines. Both comment lines are gone.
	 */
	static final String MERGED_BUNDLES = "com.example.kept,1.0.0,plugins/com.example.kept_1.0.0.jar,4,false\n"
			+ "org.eclipse.osgi,3.5.0,plugins/org.eclipse.osgi_3.5.0.jar,-1,true\n"
			+ "org.eclipse.core.runtime,3.5.0,plugins/org.eclipse.core.runtime_3.5.0.jar,4,true\n";
	
	/**
	 * The mkdirs call lets the nested configurator path be written into a fresh folder. The file
	 * is returned so that creation can be chained inside other calls.
	 */
	File write( File file, String text ) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( "UTF-8" ) );
		return file;
	}
	
	String read( File file ) throws IOException
	{
		return new String( Files.readAllBytes( file.toPath() ), "UTF-8" );
	}
	
	File bundlesInfo( File folder )
	{
		// Builds the bundles.info location under a product folder from the same constants the code
		// under test uses.
		return new File( folder, FixupP2.SIMPLE_CONFIGURATOR + File.separator + FixupP2.BUNDLES_INFO );
	}
	
	File configIni( File folder, String osgiFwk ) throws IOException
	{
		// The two keys written here are the only keys the first test expects to find after the
		// fixup.
		return write( new File( folder, FixupP2.CONFIG_INI ), "osgi.bundles=a,b\nosgi.framework=" + osgiFwk + "\n" );
	}
	
	Properties load( File file ) throws Exception
	{
		// Only the loader of FixupConfigIni is used, so expected values pass through the same
		// parser as the code under test. For example, the escaped colon at 174 reads back as
		// "file:".
		return new FixupConfigIni( null, null ).loadConfigIni( file );
	}
	
	String osgiUri( File folder, String version )
	{
		// For folder /tmp/x and version 3.5.0 this gives
		// file:/tmp/x/plugins/org.eclipse.osgi_3.5.0.jar.
		return new File( folder, "plugins/org.eclipse.osgi_" + version + ".jar" ).toURI().toString();
	}
	
	@Test
	public void programMergesBundlesInfoThenMovesFramework() throws Exception
	{
		File existing = temp.newFolder( "existing" );
		File product = temp.newFolder( "new" );
		write( bundlesInfo( existing ), EXISTING_BUNDLES );
		write( bundlesInfo( product ), NEW_BUNDLES );
		configIni( existing, osgiUri( existing, "3.4.0" ) );
		
		FixupP2.main( new String[] { existing.getPath(), product.getPath() } );
		
		assertEquals( MERGED_BUNDLES, read( bundlesInfo( existing ) ) );
		Properties config = load( new File( existing, FixupP2.CONFIG_INI ) );
		assertEquals( osgiUri( existing, "3.5.0" ), config.getProperty( "osgi.framework" ) );
		assertEquals( "a,b", config.getProperty( "osgi.bundles" ) );
		assertEquals( 2, config.size() );
	}
	
	@Test
	public void bundlesInfoMergeDropsReplacedNamesWhateverTheirVersion() throws Exception
	{
		File existing = write( temp.newFile(), EXISTING_BUNDLES );
		
		new FixupBundlesInfo( existing, write( temp.newFile(), NEW_BUNDLES ) ).fixup();
		
		assertEquals( MERGED_BUNDLES, read( existing ) );
	}
	
	@Test
	public void bundlesInfoKeptWhenTheMergedFileCannotBeWritten() throws Exception
	{
		// The test is skipped on systems without /dev/full, where every write fails for lack of
		// space.
		Assume.assumeTrue( new File( "/dev/full" ).exists() );
		File existing = write( temp.newFile(), EXISTING_BUNDLES );
		// The sibling path ending in ".new" points at /dev/full. The test expects the merge to
		// fail with IOException and leave the original file byte-for-byte intact.
		Files.createSymbolicLink( new File( existing.getPath() + ".new" ).toPath(), new File( "/dev/full" ).toPath() );
		
		try
		{
			new FixupBundlesInfo( existing, write( temp.newFile(), NEW_BUNDLES ) ).fixup();
			fail();
		}
		catch( IOException ex )
		{
		}
		assertEquals( EXISTING_BUNDLES, read( existing ) );
	}
	
	@Test
	public void configIniTakesTheNewOsgiVersion() throws Exception
	{
		File folder = temp.getRoot();
		// A qualified version such as 3.4.0.v2008 must still be replaced by the plain 3.5.0 from
		// the new bundles.
		File config = configIni( folder, osgiUri( folder, "3.4.0.v2008" ) );
		
		new FixupConfigIni( config, write( temp.newFile(), NEW_BUNDLES ) ).fixup();
		
		assertEquals( osgiUri( folder, "3.5.0" ), load( config ).getProperty( "osgi.framework" ) );
		
		// A relative framework value, escaped as a properties file writes it, must keep its
		// relative form and change only the version.
		File relative = configIni( temp.newFolder(), "file\\:plugins/org.eclipse.osgi_3.4.0.jar" );
		new FixupConfigIni( relative, write( temp.newFile(), NEW_BUNDLES ) ).fixup();
		assertEquals( "file:plugins/org.eclipse.osgi_3.5.0.jar", load( relative ).getProperty( "osgi.framework" ) );
	}
	
	@Test
	public void readBundlesInfoSkipsCommentsAndBlanksAndReadsEmptyFieldsAsNull() throws Exception
	{
		// Comment, empty and whitespace-only lines yield no entry. An empty field becomes null,
		// and fields after the second are ignored.
		List bundles = FixupBundlesInfo.readBundlesInfo( write( temp.newFile(),
				"#comment\n\n  \na,1.0,x,4,true\n,2.0,y\nb,,z\n" ) );
		
		assertEquals( Arrays.asList( new BundleInfo( "a", "1.0" ), new BundleInfo( null, "2.0" ),
				new BundleInfo( "b", null ) ), bundles );
	}
	
	@Test
	public void nothingChangesOnOtherArgumentCountOrMissingFile() throws Exception
	{
		File existing = temp.newFolder( "existing" );
		File product = temp.newFolder( "new" );
		File bundles = write( bundlesInfo( existing ), EXISTING_BUNDLES );
		File config = configIni( existing, osgiUri( existing, "3.4.0" ) );
		String configText = read( config );
		File newBundles = write( bundlesInfo( product ), NEW_BUNDLES );
		File missing = new File( product, "missing" );
		
		// One argument instead of two must change nothing. The calls that follow cover a missing
		// source file and a missing target file.
		FixupP2.main( new String[] { existing.getPath() } );
		new FixupBundlesInfo( bundles, missing ).fixup();
		new FixupConfigIni( config, missing ).fixup();
		new FixupBundlesInfo( missing, newBundles ).fixup();
		new FixupConfigIni( missing, newBundles ).fixup();
		
		assertEquals( EXISTING_BUNDLES, read( bundles ) );
		assertEquals( configText, read( config ) );
		// A missing target must not be created as a side effect.
		assertFalse( missing.exists() );
	}
	
	@Test
	public void configIniKeptWithoutNewOsgiOrFrameworkEntryOrWhenFrameworkIsAnotherBundle() throws Exception
	{
		File folder = temp.newFolder();
		File otherFramework = configIni( folder, new File( folder, "other.framework_3.4.0.jar" ).toURI().toString() );
		String otherText = read( otherFramework );
		File noNewOsgi = configIni( temp.newFolder(), osgiUri( folder, "3.4.0" ) );
		String noNewOsgiText = read( noNewOsgi );
		File noFramework = write( new File( temp.newFolder(), FixupP2.CONFIG_INI ), "osgi.bundles=a,b\n" );
		
		new FixupConfigIni( otherFramework, write( temp.newFile(), NEW_BUNDLES ) ).fixup();
		// These new bundles lack org.eclipse.osgi, so the framework entry has no replacement.
		new FixupConfigIni( noNewOsgi, write( temp.newFile(), "org.eclipse.core.runtime,3.5.0,x,4,true\n" ) ).fixup();
		new FixupConfigIni( noFramework, write( temp.newFile(), NEW_BUNDLES ) ).fixup();
		
		assertEquals( otherText, read( otherFramework ) );
		assertEquals( noNewOsgiText, read( noNewOsgi ) );
		// A file without osgi.framework must come back exactly as written.
		assertEquals( "osgi.bundles=a,b\n", read( noFramework ) );
	}
	
	@Test( expected = NoSuchElementException.class )
	public void lineWithFewerThanTwoCommasThrows() throws Exception
	{
		// A line with a single comma must throw NoSuchElementException, even though it holds both
		// a name and a version.
		FixupBundlesInfo.readBundlesInfo( write( temp.newFile(), "a,1.0\n" ) );
	}
}
