/*
 * Command-line entry that takes two directories, the existing one first. It prunes the existing
 * simpleconfigurator bundles.info against the new one, then updates the existing config.ini's
 * framework entry from the new bundles.info.
 */
package p2.fixup;

import java.io.File;

public class FixupP2
{
	static String SIMPLE_CONFIGURATOR = "org.eclipse.equinox.simpleconfigurator";
	static String BUNDLES_INFO = "bundles.info";
	static String CONFIG_INI = "config.ini";
	
	public static void main( String[] args )
	{
		// Any other argument count does nothing.
		if ( args.length == 2 ) {
			try {
				FixupBundlesInfo bundlesInfoFixup = new FixupBundlesInfo( new File( args[0], SIMPLE_CONFIGURATOR + File.separator + BUNDLES_INFO ),
																new File( args[1], SIMPLE_CONFIGURATOR + File.separator + BUNDLES_INFO ) );
				bundlesInfoFixup.fixup();
				
				FixupConfigIni configIniFixup = new FixupConfigIni( new File( args[0], CONFIG_INI ), new File( args[1], SIMPLE_CONFIGURATOR + File.separator + BUNDLES_INFO ) );
				configIniFixup.fixup();
			} catch ( Exception e ) {
			}
		}
	}
}
