/*
 * Lets the user pick a DWG or DXF drawing, opens it through one TeighaJni instance and shows the
 * import dialog, whose length unit and triangulation settings drive the import. The drawing is
 * read into a GeomImportSession that converts to meters. Each entity of each finalized layer then
 * becomes a TeciDoc.Entity, and all of them are added to the document in one call. freeData runs
 * on every exit from the try: a cancelled dialog, an IOException or a finished import.
 */
package melvotra;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.objs.PoolOptimizer;
import melvotra.gui.Application;
import melvotra.gui.CommandAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.io.ExampleFileFilter;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.teigha.GeomImportSession;
import melvotra.teigha.TeighaImportDlg;
import melvotra.teigha.TeighaJni;
import melvotra.units.ConstantUnitSrc;

/**
 * File, Import CAD...: reads a DWG/DXF file through TeighaJni (after the import options dialog) into the
 * document, one entity per piece of each layer, in meters, and fits the 3D view to it.
 */
public class ImportCadCmd extends CommandAction {
    public ImportCadCmd() {
        super(Intl.intl("Import CAD..."), "");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
        Application app = Application.getApp();
        ExampleFileFilter filter = new ExampleFileFilter("dxf", Intl.intl("CAD Drawings (*.dwg, *.dxf)"));
        filter.addExtension("dwg");
        guiFileChooser chooser = new guiFileChooser(filter);
        // A cancelled chooser ends the command before any TeighaJni exists, so nothing needs
        // freeing.
        if (chooser.showOpenDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String fn = chooser.getFilename();
        TeighaJni teigha = new TeighaJni();
        try {
            // The drawing is opened before the dialog is built, because the dialog is handed this
            // same TeighaJni instance.
            teigha.openCad(fn);
            TeighaImportDlg dlg = new TeighaImportDlg(app.getMainFrame(), new ConstantUnitSrc(SI.METER), fn, teigha);
            // Returning here still passes through the finally below, so the opened drawing is
            // freed on cancel too.
            if (dlg.doModal() != guiDialog.OK) {
                return;
            }
            Unit unit = dlg.getOptionsPnl().getLengthUnit();
            teigha.setTriangulationParams(dlg.getQualityPnl().getNormTol(), dlg.getQualityPnl().getBetweenKnots());
            // The callback is given the drawing's folder, and each material it creates just
            // returns the attributes the session supplies; a null unit from the options panel
            // falls back to meters.
            GeomImportSession session = new GeomImportSession(new GeomImportSession.ACallback(new File(fn).getParentFile()) {
                @Override
                public IMaterial createMaterial(GeomImportSession.Material material, final IMatAttrs matAttrs) {
                    return () -> matAttrs;
                }
            }, unit != null ? unit : SI.METER, SI.METER, new PoolOptimizer());
            // The wait cursor is ended in a finally, so an import that throws does not leave it
            // showing.
            app.beginWaitCursor();
            try {
                teigha.importCad(session);
            } finally {
                app.endWaitCursor();
            }
            // Entity names join layer and piece, e.g. layer "Walls" with piece "Door" gives
            // "Walls: Door".
            List<TeciDoc.Entity> entities = new ArrayList<TeciDoc.Entity>();
            for (GeomImportSession.Layer layer : session.finalizeGeom()) {
                for (GeomImportSession.Entity e : layer.entities) {
                    entities.add(new TeciDoc.Entity(layer.name + ": " + e.name, e.dg));
                }
            }
            ((TeciDoc) app.getDocument()).add(entities.toArray(new TeciDoc.Entity[0]));
            // Only a ModelView can be fitted; any other active view keeps its camera.
            if (app.getActiveView() instanceof ModelView) {
                ((ModelView) app.getActiveView()).fitView();
            }
        } catch (IOException err) {
            // An IOException from opening or importing is reported in an error dialog with its
            // message.
            app.error(Intl.intl("Import CAD"), err.getMessage());
        } finally {
            teigha.freeData();
        }
    }
}
