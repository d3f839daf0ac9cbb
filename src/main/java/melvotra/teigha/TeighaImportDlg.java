/*
 * Builds an OK/Cancel dialog titled Import Options with two tabs. A Dimensions tab is built from
 * the unit model, input file name and native importer, and a Quality tab holds triangulation
 * settings. The getters expose both panels so callers can read what was entered.
 */
package melvotra.teigha;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import melvotra.Intl;
import melvotra.gui.guiDialog;
import melvotra.units.IUnitSrc;

public class TeighaImportDlg extends guiDialog{

	private final ImportOptionsPnl d_optionsPnl;
	private final ImportTriangulationPnl d_triPnl;
	
	public TeighaImportDlg( Window parent, 
							IUnitSrc unitModel,
							String fnamein,
							TeighaJni teigha )
	{
		super( parent, Intl.intl( "Import Options" ), guiDialog.OK | guiDialog.CANCEL );

		d_optionsPnl = new ImportOptionsPnl( unitModel, false, fnamein, teigha );
		d_triPnl = new ImportTriangulationPnl();
		
		// Both tabs get the same 12-pixel empty margin on every side, so their contents line up
		// when switching tabs.
		d_optionsPnl.setBorder( new EmptyBorder( 12, 12, 12, 12 ) );
		d_triPnl.setBorder( new EmptyBorder( 12, 12, 12, 12 ) );
		
		JTabbedPane p = new JTabbedPane();
		p.add( d_optionsPnl, Intl.intl( "Dimensions" ) ) ;
		p.add( d_triPnl, Intl.intl( "Quality" ) );
		
		getDialogPane().setLayout( new BorderLayout() );
		getDialogPane().add( p, BorderLayout.CENTER );

	}
	
	public ImportOptionsPnl getOptionsPnl(){ return d_optionsPnl; }
	public ImportTriangulationPnl getQualityPnl(){ return d_triPnl; }

}
