/*
 * Wraps a single UnitPanel in a panel for picking the length unit of an imported drawing. It
 * preselects the unit the Teigha reader reports and hands back the user's choice through
 * getLengthUnit. The panel gets the model bounds from a callable rather than a precomputed box.
 */
package melvotra.teigha;

import java.io.File;
import java.util.concurrent.Callable;

import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.io.FilenameManager;
import melvotra.units.IUnitSrc;
import melvotra.util.theTimer;

public class ImportOptionsPnl extends guiPanel{

	private final UnitPanel d_unitPnl;
	
	public ImportOptionsPnl( IUnitSrc src, 
							 boolean b3d, 
							 final String fileName,
							 final TeighaJni teigha )
	{				
		boolean largeFile = false;
		
		// Only non-DXF files are size-checked, so a DXF file is never flagged large whatever its
		// size; the extension is the second element of the split filename.
		if ( !FilenameManager.splitFilename( fileName )[ 1 ].equalsIgnoreCase( "dxf" ) ){
			// 5 * 1024 * 1024 = 5,242,880 bytes; a file of exactly that length is not large.
			largeFile = ( new File( fileName ) ).length() > 5 * 1024 * 1024;	/*- 5 MB -*/
		}

		// The bounds are computed only when UnitPanel invokes this, and the reader call is timed.
		Callable< AABox > boundsCallable = new Callable< AABox >() {
		
			@Override
			public AABox call() throws Exception 
			{
				System.out.println( "Calculating bounding box..." );
				theTimer tm = new theTimer();
				AABox bnds = teigha.getModelBounds();
				System.out.printf( "Done (%g s)%n", tm.curr() );
				return bnds;
			}
		
		};
	
		d_unitPnl = new UnitPanel( boundsCallable, b3d, largeFile, 
								   src, Const.UNITS_VALUE.values() );
		
		GridBagHelper h = new GridBagHelper( this );
		h.addRow( d_unitPnl, new double[]{ 1.0, 1.0 }, new int[]{ 0, 0 } );
		h.finalizeRows();

		// The reader's unit code is mapped through Const.UNITS_VALUE to a Unit before it is
		// preselected.
		d_unitPnl.setUnit( Const.UNITS_VALUE.get( teigha.getLengthUnit() ) );
	}

	public Unit getLengthUnit(){ return d_unitPnl.getUnit(); }

}
