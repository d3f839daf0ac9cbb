package melvotra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import melvotra.geometry.AABox;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.Document;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;

/**
 * The program's document: named pieces of geometry with their display props.
 * Whoever shows them (the IDisplayMgr) is told when pieces come and go.
 */
public class TeciDoc implements Document {
    private final List<Entity> d_entities = new ArrayList<Entity>();
    private IDisplayMgr<Object> d_displays;

    public List<Entity> getEntities() {
        return Collections.unmodifiableList(d_entities);
    }

    public void setDisplayMgr(IDisplayMgr<Object> displays) {
        d_displays = displays;
        if (displays != null) {
            displays.addDisplays(d_entities);
        }
    }

    public void add(Entity... entities) {
        d_entities.addAll(Arrays.asList(entities));
        if (d_displays != null) {
            d_displays.addDisplays(Arrays.asList(entities));
        }
    }

    /** Gives an entity new geometry (e.g. after a handle drag) and updates its display. */
    public void setGeom(Entity e, IGeom geom) {
        e.setGeom(geom);
        if (d_displays != null) {
            d_displays.updateDisplays(Arrays.asList(e));
        }
    }

    /** @return the bounds of every visible entity (empty if none) */
    public AABox getBounds() {
        AABox box = new AABox();
        for (Entity e : d_entities) {
            if (e.isVisible()) {
                e.getGeom().getBoundingBox(box);
            }
        }
        return box;
    }

    /** A named piece of geometry; it can be manipulated and displayed. */
    public static class Entity implements IMutableGeomSrc, IDisplayableGeomSrc {
        private final String d_name;
        private DisplayGeom d_display;
        private boolean d_visible = true;

        public Entity(String name, DisplayGeom display) {
            d_name = name;
            d_display = display;
        }

        @Override
        public IGeom getGeom() {
            return d_display.geom;
        }

        /** Keeps the props and texture coordinates: a manipulated geometry keeps its primitives. */
        @Override
        public void setGeom(IGeom geom) {
            d_display = new DisplayGeom(geom, d_display.texuv, d_display.props);
        }

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps props) {
            return d_display;
        }

        @Override
        public AABox getBounds() {
            return d_display.geom.getBoundingBox(new AABox());
        }

        @Override
        public boolean isVisible() {
            return d_visible;
        }

        @Override
        public void setVisible(boolean visible) {
            d_visible = visible;
        }

        @Override
        public Entity clone() {
            try {
                return (Entity) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public String toString() {
            return d_name;
        }
    }
}
