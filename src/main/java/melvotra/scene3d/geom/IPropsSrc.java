/*
 * Contract for a serializable source of per-primitive props, which FlattenedProps implements.
 */
package melvotra.scene3d.geom;

import java.io.Serializable;

/**
 * main src
 *
 */
public interface IPropsSrc extends Serializable  {
		
	IPrimProps get(int i);
	
	int getUniformCount(int l, int len);
	
	IPropsSrc subset(int off,int len);

	IPrimProps[] flatten(int mount);
	
}
