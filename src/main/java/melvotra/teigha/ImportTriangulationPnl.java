/*
 * Lays out two labelled fields that collect triangulation settings for an import: a normal
 * tolerance in degrees and a count of extra NURB gridlines between knots. Callers seed and read
 * both values through the paired setters and getters. Labels and tooltips pass through Intl, so
 * they show in the user's language.
 */
package melvotra.teigha;

import java.awt.GridBagLayout;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

public class ImportTriangulationPnl extends guiPanel{

	private guiDoubleField d_normTol = new guiDoubleField( 15.0 );
	private guiIntField d_betweenKnots;
	
	public ImportTriangulationPnl(){
		// Limits the tolerance to between 0 and 90 degrees, with a default of 15; the two flags
		// set which ends of the range are allowed.
		d_normTol.setValueRange( DoubleVR.between( 0.0, 90.0, false, true ) );
		d_betweenKnots = new guiIntField( 5 );
		// Limits the gridline count to 0 through 100, with a default of 5.
		d_betweenKnots.setValueRange( IntVR.between( 0, 100, true, true ) );
		
		final String normTolStr = "Normal Tolerance (deg):";
		final String normTolTipStr = "Controls sphere, cone, torus, and cylinder detail. Decreasing tolerance increases quality.";
		final String nurbStr = "NURB Gridlines:";
		String betweenKnotsTipStr = 
				     "Improve NURB tesselation quality by adding " +
		             "additional breaks between knots.";
		
		setLayout( new GridBagLayout() );
		guiLabel label = new guiLabel( Intl.intl( normTolStr ) );
		label.setToolTipText( Intl.intl( normTolTipStr ) );
		guiLabel label2 = new guiLabel( Intl.intl( nurbStr ) );
		label2.setToolTipText( Intl.intl( betweenKnotsTipStr ) );
		GridBagHelper h = new GridBagHelper( this );
		// Each row pairs a label, which carries the tooltip, with its field; finalizeRows is
		// called once after the last row is added.
		h.addRow( label, d_normTol );  			
		h.addRow( label2, d_betweenKnots );
		h.finalizeRows();
	}
	
	/**
	 * The setters write straight into the fields, so the getters return these values until the
	 * user edits them.
	 */
	public void setNormTol( double val ){ d_normTol.setValue( val ); }
	public double getNormTol(){ return d_normTol.getValue(); }
	
	public void setBetweenKnots( int val ){ d_betweenKnots.setValue( val ); }
	public int getBetweenKnots(){ return d_betweenKnots.getValue(); }
}
