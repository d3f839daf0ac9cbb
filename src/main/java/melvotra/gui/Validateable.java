package melvotra.gui;

/**
 * Something whose entered data can be checked.
 **/
public interface Validateable
{
	/**
	 * @param showMessage show the user what is wrong
	 * @param shouldFix commit the valid entry / move the focus to the wrong one
	 * @return true if the data is valid
	 */
	boolean validateData(boolean showMessage, boolean shouldFix);
}
