package melvotra.gui.table;

/**
 * Validates a guiTable's data (the table keeps one, not used yet).
 */
public interface TableModelValidator
{
}
