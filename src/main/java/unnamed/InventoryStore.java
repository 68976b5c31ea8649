/*
 * Rebuilds the entries vector from a stored byte record, which loadInventory fetches and
 * readInventory parses as an int count followed by that many ints.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class InventoryStore
{
    Vector entries;

    public InventoryStore()
    {
        entries = new Vector();
    }
    
    
    /**
     * Returns true only when a record is found and parsed with no exception.
     */
    boolean loadInventory()
    {
        byte data[] = null;
        
        if ( (data = app.framework.base.core.AdSettings.loadRecord(app.framework.base.core.AdSettings.storagePrefix+"_lc_inv")) != null )
	    {
    		ByteArrayInputStream bstream = new ByteArrayInputStream(data);
		    DataInputStream dstream = new DataInputStream(bstream);
		    
		    try
			{
                readInventory(dstream);
			}
			catch (Exception e)
			{
                // Entries read before the failure stay in the vector.
                return false;
			}
			
			return true;
	    }
	    
	    return false;        
    }
    
    
    private void readInventory(DataInputStream dstream) throws IOException
    {
        // Clearing first makes a reload replace earlier entries instead of appending to them.
        entries.removeAllElements();
		
		int entryCount = 0;
		
		// A zero or negative count leaves the vector empty.
		if ( (entryCount = dstream.readInt()) > 0 )
		{
			for ( int i=0; i<entryCount; ++i )
			{
			    entries.addElement(new Achievement(dstream.readInt()));
			}
		}
    }
}
