/*
 * Contract for producing an Image from a name.
 */
package melvotra.image;

public interface IImageCreator {
	public Image create(String name);
}
