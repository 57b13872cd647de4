/*
 * Accepts only names ending in ".fcx", ignoring case.
 */
package dorbeVan;

import java.io.File;
import java.io.FilenameFilter;

public class FCX_filenameFilter implements FilenameFilter
{
	public boolean accept(File dir, String name)
	{
		return name.toLowerCase().endsWith(".fcx");
	}
}
