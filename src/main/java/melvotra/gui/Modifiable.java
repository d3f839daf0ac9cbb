package melvotra.gui;

/**
 * Something the user can edit, which remembers whether it has been edited.
 **/
public interface Modifiable
{
	/**
	 * True after an edit, until setModified(false) is called.
	 */
	boolean isModified();

	void setModified(boolean modified);
}
