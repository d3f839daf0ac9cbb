/*
 * Builds layered display geometry and native materials from a stream of nested import callbacks.
 * Materials arrive as beginMaterial, channel setters and endMaterial on a stack. Finished
 * materials are kept by id so setCurrentMatl can look them up later. Geometry arrives as nested
 * beginBlock/endBlock and beginObj/endObj pairs, which push BlockNode and EntityNode onto one
 * shared stack. Primitive calls go to the innermost entity's GeomImportHelper, and transform calls
 * go to the innermost block. Closing a node folds its layer-keyed geometry into its parent, and
 * once the outermost block closes, finalizeGeom regroups that block's entities into per-layer
 * lists.
 */
package melvotra.teigha;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.ITransform;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.io.IOUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.IUVObj;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UVBuilder;
import melvotra.util.ColorPool;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.StringPool;

/**
 * TODO deal with vertex and face normals for models and polysolids
 */
public class GeomImportSession implements IImportSession {
	
	/**
	 * Output grouping of the entities that have geometry on one layer, built by finalizeGeom in
	 * order of first appearance.
	 */
	public static class Layer {
		public final String name;
		public final List<Entity> entities;
		public Layer(String name) {
			super();
			this.name = name;
			this.entities = new ArrayList<>();
		}
	}
	/**
	 * One entity's finished geometry on a single layer; an entity with geometry on several layers
	 * yields one Entity per layer.
	 */
	public static class Entity {
		public final String name;
		public final DisplayGeom dg;
		public Entity(String name, DisplayGeom dg) {
			super();
			this.name = name;
			this.dg = dg;
		}
	}
	
	/**
	 * Resolves resource file names against the library directory given at construction and leaves
	 * material creation to subclasses.
	 */
	public static abstract class ACallback implements ICallback {
		
		private final File d_libDir;

	
		public ACallback(File libDir) {
			d_libDir = libDir;
		}

		@Override
		public File resolvePath(String filename) {
			return IOUtil.resolvePath(filename, d_libDir, null);
		}
	}
	
	/**
	 * Hooks through which texture file names are resolved and a finished Material plus its
	 * converted attributes become a native material.
	 */
	public static interface ICallback {
		File resolvePath(String filename);
		IMaterial createMaterial(Material material, IMatAttrs matAttrs);
	}

    private final ICallback d_callback;
	private final boolean d_matchColorsExactly;
	private final Converter d_unitConverter;
	private final IPointOptimizer d_pointPool;
	/**
	 * Finished materials keyed by the id given to beginMaterial, in insertion order; a later
	 * material with the same id replaces the earlier one.
	 */
	private final Map<Integer,IMaterial> d_materials;
	/**
	 * Holds the first node built for each block name; later inserts of that name take their
	 * geometry from here.
	 */
	private final Map<String,BlockNode> d_geomBlocks;
	/**
	 * Materials being defined; only the last one receives channel setter calls.
	 */
	private final Deque<Material> d_matlStack;
	/**
	 * Open blocks and entities, innermost last; currBlock, currParent and currGeom all read from
	 * its end.
	 */
	private final Deque<IGeomNode> d_geomStack;
	
	/**
	 * Outermost block, set when endBlock empties the stack; stays null until then.
	 */
	private BlockNode d_completedModelBlock;
	/**
	 * Layer for the next beginObj; while it is null, beginObj refuses objects.
	 */
	private String d_nextLayer;
	private String d_nextName;

    public GeomImportSession(ICallback callback, Unit externalUnits, Unit normalizedUnits, IPointOptimizer pointPool) {
        d_callback = callback;
        d_pointPool = pointPool;
        // For example, a converter from millimetres to metres makes convert(1) return 0.001, which
        // beginBlock uses as the model scale.
        d_unitConverter = externalUnits.getConverterTo(normalizedUnits);
        d_geomBlocks = new HashMap<>();
        d_nextName = "";
        d_geomStack = new ArrayDeque<>();
        d_materials = new LinkedHashMap<>();
        d_matlStack = new ArrayDeque<>();
        d_matchColorsExactly = false;
    }

	
	/**
	 * Returns a shared pooled Color instead of a fresh instance per call.
	 */
	protected static Color toColor(int r, int g, int b, int a) {
		return ColorPool.get(new Color(r, g, b, a));
	}
	
	
	/**
	 * ArrayDeque.getLast throws NoSuchElementException when no beginMaterial is open.
	 */
	protected Material currMaterial() {
		return d_matlStack.getLast();
	}
	
	
	@Override
	public void beginMaterial(int MatlId, String name, boolean useFaceUVs) {
		Material material = new Material(MatlId, name, useFaceUVs);
		d_matlStack.addLast(material);
	}
	@Override
	public void endMaterial() {
		Material material = d_matlStack.removeLast();
		IMaterial nativeMaterial = material.finish(d_callback);
		// A material with neither a color nor a usable diffuse texture finishes to null and is not
		// stored, so a later setCurrentMatl with its id passes null.
		if (nativeMaterial != null)
			d_materials.put(material.id, nativeMaterial);
	}
	
	@Override
	public void setMatlChnlColor(int chnl, int r, int g, int b) {
		// chnl is an ordinal into MatlChannel, so 1 means DIFFUSE; a value outside 0..8 throws
		// ArrayIndexOutOfBoundsException.
		currMaterial().setMatlChnlColor(MatlChannel.values()[chnl], r, g, b);
	}
	@Override
	public void setMatlChnlMap(int chnl, double mix, int u, int v, String resPath) {
		currMaterial().setMatlChnlMap(MatlChannel.values()[chnl], mix, u, v, resPath);
	}
	@Override
	public void setMatlChnlParams(int chnl, double... params) {
		currMaterial().setMatlChnlParams(MatlChannel.values()[chnl], params);
	}

	
	@Override
	public void setEntityInfo(String layer, String name) {
		// Layer and name stay in effect for every later beginObj until replaced.
		d_nextLayer = layer;
		d_nextName = StringPool.get(name);
	}
	@Override
	public void pushModelTransform(double[] m) {
		// Composes onto the innermost open block's stack, so a block must be open; with none,
		// currBlock returns null.
		currBlock().pushModelTransform(new Matrix4d(m));
	}
	@Override
	public void popModelTransform() {
		currBlock().popModelTransform();
	}

	
	@Override
	public boolean beginObj(String name, boolean markDuplicatePoints) {
		if (d_nextLayer == null)
			return false;
		
		// The matrix is read from the innermost block each time toMatrix is called, not captured
		// now, so later push and pop calls change what this entity's geometry is transformed by.
		ITransform modelXform = new ITransform() {
			@Override
			public IDOF getDOF() {
				return IDOF.FREE;
			}
			@Override
			public Matrix4d toMatrix() {
				return currBlock().peekModelTransform();
			}
			@Override
			public ITransform transform(Matrix4d matrix) {
				// This view is not expected to be transformed.
				assert false;
				return this;
			}
		};
		// Pushing the entity makes the primitive calls until endObj reach its helper through
		// currGeom.
		EntityNode entity = new EntityNode(d_nextLayer, d_nextName, modelXform, d_pointPool, markDuplicatePoints);
		d_geomStack.addLast(entity);
		return true;
	}
	@Override
	public void endObj() {
		// endObj must pair with a beginObj that returned true; otherwise it would pop the
		// enclosing node instead.
		assert !d_geomStack.isEmpty();
		EntityNode entity = (EntityNode)d_geomStack.removeLast(); 
		// Finalizing nulls the entity's builders, so all of its primitives must already have
		// arrived.
		entity.finalizeGeom();
		// add entity or default layer sub entities to enclosing container
		assert !d_geomStack.isEmpty();
		// A nested object merges its layer geometry into the parent entity and loses its own name;
		// only objects directly inside a block become separate entities.
		IGeomNode enclosing = d_geomStack.peekLast();
		if (enclosing instanceof EntityNode)
			((EntityNode)enclosing).subGeom.addAll(entity.finalLayerGeoms);
		else
			((BlockNode)enclosing).entities.add(entity);
	}

	
	@Override
	public boolean beginBlock(String name, int color) {
		// With the exact-colour flag false, only the first beginBlock of a name builds a new node
		// and returns true; later ones push the cached node and return false.
		boolean firstEncounter = !d_geomBlocks.containsKey(name);
		if (d_matchColorsExactly || firstEncounter) {
			BlockNode newBlock = new BlockNode(name);
			if (firstEncounter)
				d_geomBlocks.put(name, newBlock);
			d_geomStack.addLast(newBlock);
			
			// TODO this should ideally be at a level just above the first entity so that we can be truly unit-agnostic; however, we don't easily know the target unit when the entity units are inherited from the model space and that is problematic for the initial model space transform
			if (d_geomStack.size() == 1) {
				// Only the outermost block gets the unit scale, so every nested transform composes
				// on top of it; millimetres to metres pushes a uniform scale of 0.001.
				double s = d_unitConverter.convert(1d);
				newBlock.pushModelTransform(Util.scaleMat(s, s, s));
			}
			return true;
		}
		else {
			// use first encountered geometry inside each block and drop any subsequent geometry found for the same block (model space geom can have geom added to blocks in 0 or more versions of the block)
			BlockNode existingBlock = d_geomBlocks.get(name);
			// The cached node is still pushed, so endBlock has something to pop and finds its
			// already built finalLayerGeom.
			d_geomStack.addLast(existingBlock);
			return false;
		}
	}
	@Override
	public void endBlock() {
		// An endBlock that empties the stack closes the model space block, which is kept
		// unfinalized for finalizeGeom.
		BlockNode currentBlock = (BlockNode)d_geomStack.removeLast();
		if (d_geomStack.isEmpty())
			d_completedModelBlock = currentBlock;
		else {
			// Returns at once for a cached block whose layer geometry was already built.
			currentBlock.finalizeGeom();

			// add sized and translated block geometry to container
			assert !d_geomStack.isEmpty();
			assert d_geomStack.peekLast() instanceof EntityNode;
			EntityNode entity = (EntityNode)d_geomStack.peekLast();
			// After the pop, the innermost remaining block holds the insertion transform pushed
			// for this insert.
			BlockNode blockInsert = currBlock();
			// Iterates the first insert's layers, so a layer that appears only in later inserts is
			// not copied.
			for (Entry<String,DisplayGeom> firstGeomEntry : d_geomBlocks.get(currentBlock.name).finalLayerGeom.entrySet()) {
				String layer = firstGeomEntry.getKey();
				DisplayGeom firstGeom = firstGeomEntry.getValue();
				int firstGeomSize = firstGeom.geom.getNumPrims(7);
				DisplayGeom currentGeom = currentBlock.finalLayerGeom.get(layer);
				int currentGeomSize = (currentGeom != null) ? currentGeom.geom.getNumPrims(7): 0;
				// This insert's props and UVs are used only when its primitive count on the layer
				// matches the first insert's; otherwise the first insert's are reused so they stay
				// aligned with the shared geometry.
				if (currentGeom == null || firstGeomSize != currentGeomSize) {
					System.err.printf(
							"Primitive count for block insert doesn't match count from first block insert [first insert=%1$d, subsequent insert=%2$d].%n" +
							"Reusing props from first inserted block for subsequent insert.",
							firstGeomSize, currentGeomSize);
					currentGeom = firstGeom;
				}
				Matrix4d blockInsertXform = blockInsert.peekModelTransform();
				// Geometry always comes from the first insert; an identity insertion transform
				// skips the wrapper and shares that geometry as is.
				IGeom currentGeomTransformed = firstGeom.geom;
				if (!GeomConstants.IDENTITY4d.equals(blockInsertXform))
					currentGeomTransformed = new TransformedGeom(blockInsertXform, firstGeom.geom).collapse();
				DisplayGeom sizedAndOrientedGeom = new DisplayGeom(currentGeomTransformed, currentGeom.texuv, currentGeom.props);
				// Block geometry lands in the enclosing entity, so a block insert has to be opened
				// inside an object.
				entity.subGeom.add(layer, sizedAndOrientedGeom);
			}
		}
	}

	
	/**
	 * Return the innermost node on the geometry stack.
	 */
	protected IGeomNode currParent() {
		assert !d_geomStack.isEmpty();
		return d_geomStack.peekLast();
	}
	
	/**
	 *  Return the current block on which to push/pop the model transform.
	 */
	protected BlockNode currBlock() {
		// Walks from innermost outwards and skips entities; for example, stack [model block,
		// entity] returns the model block.
		for (Iterator<IGeomNode> nodeIter = d_geomStack.descendingIterator(); nodeIter.hasNext(); ) {
			IGeomNode node = nodeIter.next();
			if (node instanceof BlockNode)
				return (BlockNode)node;
		}
		return null;
	}
	/**
	 * Return the entity/container being used for entity geom input.
	 */
	protected GeomImportHelper currGeom() {
		// Primitive calls need an entity on top of the stack; a block on top fails the cast.
		IGeomNode parent = currParent();
		assert parent instanceof EntityNode;
		return ((EntityNode)parent).geometry;
	}
	
	@Override
	public void setCurrentColor(int r, int g, int b, int a) {
		// The color applies to later primitives of the innermost entity only.
		Color color = ColorPool.get(new Color(r, g, b, a));
		currGeom().setCurrentColor(color);
	}
	@Override
	public void setCurrentMatl(int matlId) {
		// An id that was never stored gives the helper null.
		IMaterial material = getMaterial(matlId);
		currGeom().setCurrentMatl(material);
	}

	
	@Override
	public void polygonOut(double[] vertices, double[] vertexNormals, double[] vertexUVs) {
		currGeom().polygonOut(vertices, vertexNormals, vertexUVs);
	}
	@Override
	public void polylineOut(double[] vertices) {
		currGeom().polylineOut(vertices);
	}
	@Override
	public void shellProc(double[] vertices, int[] faceList, double[] vertexNormals, int[] faceNormals) {
		currGeom().shellProc(vertices, faceList, vertexNormals, faceNormals);
	}
	@Override
	public void meshProc(int rows, int columns, double[] vertices) {
		currGeom().meshProc(rows, columns, vertices);
	}

	@Override
	public boolean circleProc(double[] center, double radius, double[] zAxis, double[] startRadius) {
		return currGeom().circleProc(center, radius, zAxis, startRadius);
	}
	@Override
	public void metafileProc(double[] position, double[] xu, double[] yv) {
		currGeom().metafileProc(position, xu, yv);
	}
	@Override
	public boolean circularArcProc(double[] center, double radius, double[] normal, double[] startVector, double sweepAngle, int numHint, double[] clampRadius) {
		return currGeom().circularArcProc(center, radius, normal, startVector, sweepAngle, numHint, clampRadius);
	}
	@Override
	public boolean circularArcProc(double[] start, double[] center, double[] end, int numHint, double[] clampRadii) {
		return currGeom().circularArcProc(start, center, end, numHint, clampRadii);
	}
	@Override
	public boolean ellipticalArcProc(double[] center, double[] zAxis, double majorRadius, double[] startRadius, double ratio, double[] clampRadii, double startAngle, double endAngle, double[] directions, int numHint, double[] clampRadius) {
		return currGeom().ellipticalArcProc(center, zAxis, majorRadius, startRadius, ratio, clampRadii, startAngle, endAngle, directions, numHint, clampRadius);
	}
	@Override
	public boolean plineProc(double avgWidth, double[] normal, double[] points, double[] elevations, int[] numBulges, double constantWidth, double[] bulges, boolean closed, double[] widths, int numPoints, int dimension) {
		return currGeom().plineProc(avgWidth, normal, points, elevations, numBulges, constantWidth, bulges, closed, widths, numPoints, dimension);
	}

	@Override
	public boolean textProc(double[] position, double[] normal, double[] direction, String str, boolean raw, int style, double[] elevation) {
		return currGeom().textProc(position, normal, direction, str, raw, style, elevation);
	}
	
	@Override
	public void endSession() {
	}

	
	public Collection<IMaterial> getMaterials() {
		return d_materials.values();
	}
	/**
	 * Returns null for ids that were never stored, including materials whose finish returned null.
	 */
	public IMaterial getMaterial(int id) {
		return d_materials.get(id);
	}
	
	public List<Layer> finalizeGeom() {
		// Only entities directly inside the model block are output; nested objects and block
		// inserts were already merged into them.
		BlockNode model = d_completedModelBlock;
		// Empty when the outermost block was never closed.
		if (model == null)
			return Collections.emptyList();
		// Keeps layers in order of first appearance; for example, entity A on [walls, roof]
		// followed by B on [roof] gives walls:[A] and roof:[A, B].
		Map<String,Layer> layerMap = new LinkedHashMap<>();
		for (EntityNode de : model.entities) {
			for (Entry<String,DisplayGeom> layerEntry : de.finalLayerGeoms.entrySet()) {
				String layerName = layerEntry.getKey();
				Layer e = layerMap.get(layerName);
				if (e == null) {
					e = new Layer(layerName);
					layerMap.put(layerName, e);
				}
				e.entities.add(new Entity(de.name, layerEntry.getValue()));
			}
		}
		return new ArrayList<>(layerMap.values());
	}
	
	
	private static boolean isEmpty(DisplayGeom dg) {
		return GeomUtil.isEmpty(dg.geom);
	}

	
	protected interface IGeomNode {
	}
	/**
	 * Open or cached block: its direct entities, its own model transform stack, and the merged
	 * per-layer geometry shared by every insert of the same name.
	 */
	protected static class BlockNode implements IGeomNode {
		public final String name;
		public final List<EntityNode> entities;
		public final Deque<Matrix4d> xformStack;
		/**
		 * Filled once by finalizeGeom and then reused for every later insert of this block.
		 */
		public final Map<String,DisplayGeom> finalLayerGeom;
		
		public BlockNode(String blockName) {
			name = blockName;
			entities = new ArrayList<>();
			finalLayerGeom = new LinkedHashMap<>();
			xformStack = new ArrayDeque<>();
			// An identity base means peekModelTransform has a value before any push.
			xformStack.addLast(GeomConstants.IDENTITY4d);
		}

		public void pushModelTransform(Matrix4d xform) {
			// The top is copied before multiplying, so earlier stack entries stay unchanged; the
			// new top is top × xform, so the newest transform applies to points first.
			Matrix4d newXform = new Matrix4d(xformStack.peekLast());
			newXform.mul(xform);
			xformStack.addLast(newXform);
		}
		public void popModelTransform() {
			xformStack.removeLast();
		}
		public Matrix4d peekModelTransform() {
			return xformStack.peekLast();
		}
		
		public void finalizeGeom() {
			// The early return fires only when the map is non-empty, so a block with no geometry
			// is rebuilt on each call and again yields nothing.
			if (!finalLayerGeom.isEmpty())
				return;
			LayerGeomBuilder geomBlocksBuilder = new LayerGeomBuilder();
			for (EntityNode entity : entities)
				geomBlocksBuilder.addAll(entity.finalLayerGeoms);
			geomBlocksBuilder.finalizeGeom(finalLayerGeom);
		}
	}
	protected static class EntityNode implements IGeomNode {
		public final String layer;
		public final String name;
		/**
		 * Owns the current entity geom in progress before internals are converted to immutable objects. 
		 */
		public GeomImportHelper geometry;
		/**
		 * Collects subentity geom by layer before internals are converted to immutable objects. 
		 */
		public LayerGeomBuilder subGeom;
		/**
		 * Stores the final subentity geom by layer.
		 */
		public final Map<String,DisplayGeom> finalLayerGeoms;
		
		public EntityNode(String layer, String name, ITransform modelXform, IPointOptimizer pointPool, boolean markEdgeVertices) {
			this.layer = layer;
			this.name = name;
			this.finalLayerGeoms = new LinkedIdentityHashMap<>();
			this.geometry = new GeomImportHelper(modelXform, pointPool, markEdgeVertices);
			this.subGeom = new LayerGeomBuilder();
		}
		
		public void finalizeGeom() {
			// The entity's own primitives go on its own layer, next to nested geometry on any
			// layers.
			DisplayGeom dg = geometry.finish();
			if (!isEmpty(dg))
				subGeom.add(layer, dg);
			subGeom.finalizeGeom(finalLayerGeoms);
			// After this the entity accepts no further primitives or sub-geometry.
			geometry = null;
			subGeom = null;
		}
	}
	/**
	 * Collects DisplayGeoms per layer and merges each layer's collection into one DisplayGeom.
	 */
	private static class LayerGeomBuilder {
		private final Map<String,Info> d_layerGeoms;
		
		public LayerGeomBuilder() {
			d_layerGeoms = new LinkedHashMap<>();
		}
		
		public void addAll(Map<String,DisplayGeom> dgByLayer) {
			for (Entry<String,DisplayGeom> e : dgByLayer.entrySet())
				add(e.getKey(), e.getValue());
		}
		public void add(String layer, DisplayGeom dg) {
			Info def = d_layerGeoms.get(layer);
			if (def == null) {
				def = new Info();
				d_layerGeoms.put(layer, def);
			}
			def.add(dg);
		}
		
		public void finalizeGeom(Map<String,DisplayGeom> finalLayerGeom) {
			for (Entry<String,Info> e : d_layerGeoms.entrySet()) {
				DisplayGeom dg = e.getValue().finish();
				// Layers whose grouped geometry is empty are left out of the result.
				if (dg == DisplayGeom.EMPTY)
					continue;
				finalLayerGeom.put(e.getKey(), dg);
			}
		}
		
		private static class Info {
			public final List<IGeom> geoms;
			public final PropsBuilder props;
			public final UVBuilder uv;
			
			public Info() {
				geoms = new ArrayList<>();
				props = new PropsBuilder();
				uv = new UVBuilder();
			}

			public void add(DisplayGeom dg) {
				geoms.add(dg.geom);
				// Props and UVs are appended with the same count, from getNumPrims(7), so the
				// merged props and UVs line up with the grouped geometry.
				int npts = dg.geom.getNumPrims(7);
				props.add(dg.props, npts);
				uv.add(dg.texuv, npts);
			}
			
			public DisplayGeom finish() {
				IGeom geom = GeomUtil.group(geoms);
				if (GeomUtil.isEmpty(geom)) 
					return DisplayGeom.EMPTY;
				// XXX don't combine props if blocks contain different material properties for the same layer!
				IPropsSrc props = this.props.finalizeProps();
				IUVObj uv = this.uv.finish();
				return new DisplayGeom(geom, uv, props);
			}
		}
	}

	/**
	 * Holds channel values from the import callbacks; finish converts them into a native material
	 * through ICallback.
	 */
	public static class Material {

		public final int id;
		public final String name;
		public final boolean twoSided;
		public Color ambColor, diffColor, specColor;
		public Texture diffTex, normTex, bumpTex, specTex, reflTex, refrTex, opacityTex;
		public double normStrength, specGlossFactor, bumpIndirectBumpScale, reflReflectanceScale, reflReflectivity, refrRefractionIndex;
		public double opacity, translucence, transmittanceScale;
		public double luminance;

		public Material(int id, String name, boolean twoSided) {
			this.id = id;
			this.name = name;
			this.twoSided = twoSided;
			// Defaults to fully opaque, so a material without OPACITY params keeps its base
			// color's alpha.
			this.opacity = 1d;
		}

		public void setMatlChnlColor(MatlChannel chnl, int r, int g, int b) {
			switch (chnl) {
				// Colors for other channels are ignored.
				case AMBIENT: ambColor = new Color(r, g, b); break;
				case DIFFUSE: diffColor = new Color(r, g, b); break;
				case SPECULAR: specColor = new Color(r, g, b); break;
			}
		}

		public void setMatlChnlMap(MatlChannel chnl, double mix, int u, int v, String resPath) {
			switch (chnl) {
				case DIFFUSE: diffTex = toTex(mix, u, v, resPath); break;
				case SPECULAR: specTex = toTex(mix, u, v, resPath); break;
				case BUMP: bumpTex = toTex(mix, u, v, resPath); break;
				case NORMAL: normTex = toTex(mix, u, v, resPath); break;
				case REFLECTION: reflTex = toTex(mix, u, v, resPath); break;
				case REFRACTION: refrTex = toTex(mix, u, v, resPath); break;
				case OPACITY: opacityTex = toTex(mix, u, v, resPath); break;
			}
		}

		private static Texture toTex(double mix, int u, int v, String file) {
			return new Texture(file, toTiling(u), toTiling(v), mix);
		}

		private static Tiling toTiling(int value) {
			// Unknown codes fall back to TILE; for example, 0 and 5 both tile.
			switch (value) {
				case 1: return Tiling.TILE;
				case 2: return Tiling.CROP;
				case 3: return Tiling.CLAMP;
				case 4: return Tiling.MIRROR;
				default: return Tiling.TILE;
			}
		}

		public void setMatlChnlParams(MatlChannel chnl, double... params) {
			switch (chnl) {
				// REFLECTION needs two params and OPACITY needs three, and shorter arrays throw
				// ArrayIndexOutOfBoundsException; params for AMBIENT and DIFFUSE are ignored.
				case SPECULAR: specGlossFactor = params[0]; break;
				case BUMP: bumpIndirectBumpScale = params[0]; break;
				case NORMAL: normStrength = params[0]; break;
				case REFLECTION: reflReflectanceScale = params[0]; reflReflectivity = params[1]; break;
				case REFRACTION: refrRefractionIndex = params[0]; break;
				case OPACITY: opacity = params[0]; translucence = params[1]; transmittanceScale = params[2]; break;
				case ILLUMINATION: luminance = params[0]; break;
			}
		}

		public static enum Tiling {
			TILE, CROP, CLAMP, MIRROR
		}

		public static class Texture {
			public final String filename;
			public final Tiling uTiling, vTiling;
			public final double blendFactor;

			public Texture(String file, Tiling uTiling, Tiling vTiling, double mix) {
				this.filename = file;
				this.uTiling = uTiling;
				this.vTiling = vTiling;
                this.blendFactor = mix;
			}
			
			public melvotra.scene3d.geom.Texture toNativeTex(ICallback cbk) {
				File file = cbk.resolvePath(filename);
				// A name that does not resolve, or an image that cannot be loaded, yields no
				// texture rather than an error.
				if (file == null)
					return null;
				Image image = ImageManager.getImage(file.getAbsolutePath());
				if (image == null)
					return null;
				// Only uTiling picks the wrap mode; TILE and MIRROR both repeat, and CROP clamps
				// to a black border.
				switch (uTiling) {
					case CROP: return melvotra.scene3d.geom.Texture.clampedToBorder(image, Color.BLACK);
					case CLAMP: return melvotra.scene3d.geom.Texture.clampedToEdge(image);
					default: return melvotra.scene3d.geom.Texture.repeated(image);
				}
			}
		}
		
		private IMatAttrs toNativeMatl(ICallback cbk) {
			MatAttrs defaults = new MatAttrs();
			// The diffuse color takes precedence over the ambient color.
			Color baseColor = null;
			if (diffColor != null)
				baseColor = diffColor;
			else if (ambColor != null)
				baseColor = ambColor;
			melvotra.scene3d.geom.Texture baseTex = toNativeTex(cbk, diffTex);
			// No color and no usable diffuse texture means no material is built.
			if (baseColor == null && baseTex == null)
				return null;
			if (baseColor == null)
				baseColor = defaults.getColor(MatChannel.DIFFUSE);
			// Opacity overrides alpha; for example, 0.5 gives round(127.5) = 128.
			if (opacity < 1d)
				baseColor = new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), (int)Math.round(opacity*255d));
			// The specular color falls back to the MatAttrs default when none was set.
			Color specColor = defaults.getColor(MatChannel.SPECULAR);
			if (this.specColor != null)
				specColor = this.specColor;
			melvotra.scene3d.geom.Texture specTex = toNativeTex(cbk, this.specTex);
			melvotra.scene3d.geom.Texture normTex = toNativeTex(cbk, this.normTex);
			// XXX bumpTex isn't used - ignore for now.
			// XXX reflTex, refrTex aren't used - ignore for now. 
			// XXX refrRefractionIndex isn't used - ignore for now.
			// XXX luminance isn't used - ignore for now.
			return new MatAttrs(baseColor, baseTex, 1d, specColor, specTex, 1d, normTex);
		}
		private melvotra.scene3d.geom.Texture toNativeTex(ICallback cbk, Texture t) {
			if (t == null)
				return null;
			return t.toNativeTex(cbk);
		}

		/**
		 * Returns null when toNativeMatl found nothing to build, and createMaterial is then not
		 * called.
		 */
		public IMaterial finish(ICallback cbk) {
			IMatAttrs attrs = toNativeMatl(cbk);
			if (attrs == null)
				return null;
			return cbk.createMaterial(this, attrs);
		}
	}
}
