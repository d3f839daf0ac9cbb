package melvotra.gui.table;

/**
 * guiTable factories.
 */
public class guiTableUtil
{
	/**
	 * @return a table with these columns whose rows grow as values are set
	 * @param sortOptions the guiTable CAN_xxx options
	 */
	public static guiTable fixedColumnTable(String[] names, Class[] classes, int sortOptions)
	{
		return new guiTable(new guiDefaultTableModel(names, classes), sortOptions);
	}
}
