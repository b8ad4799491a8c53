package p2.fixup;

import java.util.Objects;

/**
 * One entry of a bundles.info file: the bundle's name and version, either of which may be null.
 */
public class BundleInfo
{
	String name;
	String version;
	
	public BundleInfo( String name, String version )
	{
		this.name = name;
		this.version = version;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	/**
	 * True when both entries name the same bundle, whatever their versions.
	 */
	public boolean equalsByName( BundleInfo other )
	{
		return Objects.equals( name, other.name );
	}
	
	public boolean equals( Object object )
	{
		if( !( object instanceof BundleInfo ) )
		{
			return false;
		}
		
		BundleInfo other = ( BundleInfo ) object;
		return Objects.equals( name, other.name ) && Objects.equals( version, other.version );
	}
}
