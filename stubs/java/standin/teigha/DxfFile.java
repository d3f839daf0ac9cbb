/*
 * Stand-in for the Teigha (ODA) DWG/DXF SDK, which cannot be had: the reading half of it.
 * Reads an ASCII DXF file into its header values ($INSUNITS, $EXTMIN, $EXTMAX), its layer colours, its blocks
 * and its model-space entities, each kept as its group codes and values. DWG files are refused.
 */
package standin.teigha;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DxfFile
{
	/** the file is a DWG file, not an ASCII DXF file. */
	static final class NotDxfException extends Exception
	{
		NotDxfException(String msg)
		{
			super(msg);
		}
	}

	/** the file breaks the DXF layout. */
	static final class FormatException extends Exception
	{
		FormatException(String msg)
		{
			super(msg);
		}
	}

	/** one entity: its type, its groups in file order, and its VERTEX / ATTRIB followers. */
	static final class Entity
	{
		final String type;
		final List<Integer> codes = new ArrayList<>();
		final List<String> values = new ArrayList<>();
		final List<Entity> children = new ArrayList<>();

		Entity(String type)
		{
			this.type = type;
		}

		String str(int code, String def)
		{
			int i = codes.indexOf(code);
			return i < 0 ? def : values.get(i);
		}

		double num(int code, double def)
		{
			int i = codes.indexOf(code);
			return i < 0 ? def : Double.parseDouble(values.get(i));
		}

		int integer(int code, int def)
		{
			return (int)num(code, def);
		}

		/** the point (code, code + 10, code + 20). */
		double[] point(int code, double defZ)
		{
			return new double[]{ num(code, 0), num(code + 10, 0), num(code + 20, defZ) };
		}
	}

	/** a block definition: its base point and its entities. */
	static final class Block
	{
		final double[] base;
		final List<Entity> entities;

		Block(double[] base, List<Entity> entities)
		{
			this.base = base;
			this.entities = entities;
		}
	}

	int insUnits = 0;
	double[] extMin, extMax;
	final Map<String, Integer> layerColors = new HashMap<>();
	final Map<String, Block> blocks = new HashMap<>();
	final List<Entity> model = new ArrayList<>();

	private int[] d_codes;
	private String[] d_values;
	private int d_pos;

	static DxfFile read(File file) throws IOException, NotDxfException, FormatException
	{
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (new String(bytes, StandardCharsets.ISO_8859_1).startsWith("AC10"))
			throw new NotDxfException("a DWG file");
		DxfFile dxf = new DxfFile();
		dxf.split(new String(bytes, StandardCharsets.UTF_8).split("\r\n|\n|\r", -1));
		dxf.parse();
		return dxf;
	}

	/** pairs the lines into group codes and values, checking that each number parses. */
	private void split(String[] lines) throws FormatException
	{
		int n = lines.length;
		while (n > 0 && lines[n - 1].trim().isEmpty())
			--n;
		if (n % 2 != 0)
			throw new FormatException("odd number of lines");
		d_codes = new int[n / 2];
		d_values = new String[n / 2];
		for (int i = 0; i < n / 2; ++i)
		{
			try
			{
				int code = Integer.parseInt(lines[2 * i].trim());
				String value = lines[2 * i + 1].trim();
				if (isReal(code))
					Double.parseDouble(value);
				else if (isInteger(code))
					Long.parseLong(value);
				d_codes[i] = code;
				d_values[i] = value;
			}
			catch (NumberFormatException err)
			{
				throw new FormatException("bad group at line " + (2 * i + 1));
			}
		}
	}

	private static boolean isReal(int c)
	{
		return (c >= 10 && c <= 59) || (c >= 110 && c <= 149) || (c >= 210 && c <= 239) || (c >= 1010 && c <= 1059);
	}

	private static boolean isInteger(int c)
	{
		return (c >= 60 && c <= 79) || (c >= 90 && c <= 99) || (c >= 170 && c <= 179) || (c >= 270 && c <= 289)
			|| (c >= 370 && c <= 389) || (c >= 400 && c <= 409) || (c >= 1060 && c <= 1071);
	}

	private boolean at(int code, String value) throws FormatException
	{
		if (d_pos >= d_codes.length)
			throw new FormatException("unexpected end of file");
		return d_codes[d_pos] == code && (value == null || d_values[d_pos].equals(value));
	}

	private void parse() throws FormatException
	{
		d_pos = 0;
		while (!at(0, "EOF"))
		{
			if (!at(0, "SECTION"))
				throw new FormatException("SECTION expected, found " + d_values[d_pos]);
			++d_pos;
			if (!at(2, null))
				throw new FormatException("section name expected");
			String name = d_values[d_pos++];
			switch (name)
			{
				case "HEADER": header(); break;
				case "TABLES": tables(); break;
				case "BLOCKS": blocks(); break;
				case "ENTITIES":
					for (Entity e : entities("ENDSEC"))
						if (e.integer(67, 0) == 0)
							model.add(e);
					break;
				default:
					while (!at(0, "ENDSEC"))
						++d_pos;
			}
			++d_pos;
		}
	}

	private void header() throws FormatException
	{
		String var = "";
		for (; !at(0, "ENDSEC"); ++d_pos)
		{
			int code = d_codes[d_pos];
			String value = d_values[d_pos];
			if (code == 9)
				var = value;
			else if (var.equals("$INSUNITS") && code == 70)
				insUnits = Integer.parseInt(value);
			else if ((var.equals("$EXTMIN") || var.equals("$EXTMAX")) && (code == 10 || code == 20 || code == 30))
			{
				if (var.equals("$EXTMIN"))
					extMin = set(extMin, code / 10 - 1, value);
				else
					extMax = set(extMax, code / 10 - 1, value);
			}
		}
	}

	private static double[] set(double[] xyz, int idx, String value)
	{
		if (xyz == null)
			xyz = new double[3];
		xyz[idx] = Double.parseDouble(value);
		return xyz;
	}

	/** reads the LAYER records' names and colours. */
	private void tables() throws FormatException
	{
		String record = "", layer = null;
		for (; !at(0, "ENDSEC"); ++d_pos)
		{
			int code = d_codes[d_pos];
			if (code == 0)
				record = d_values[d_pos];
			else if (record.equals("LAYER") && code == 2)
				layer = d_values[d_pos];
			else if (record.equals("LAYER") && code == 62 && layer != null)
				layerColors.put(layer, Integer.parseInt(d_values[d_pos]));
		}
	}

	private void blocks() throws FormatException
	{
		while (!at(0, "ENDSEC"))
		{
			if (!at(0, "BLOCK"))
				throw new FormatException("BLOCK expected, found " + d_values[d_pos]);
			Entity block = entity();
			List<Entity> body = entities("ENDBLK");
			entity();
			blocks.put(block.str(2, ""), new Block(block.point(10, 0), body));
		}
	}

	/** reads entities up to the (0, end) group, which is left unread. */
	private List<Entity> entities(String end) throws FormatException
	{
		List<Entity> list = new ArrayList<>();
		while (!at(0, end))
		{
			if (!at(0, null))
				throw new FormatException("entity expected");
			Entity e = entity();
			if (e.type.equals("POLYLINE") || (e.type.equals("INSERT") && e.integer(66, 0) == 1))
			{
				e.children.addAll(entities("SEQEND"));
				entity();
			}
			list.add(e);
		}
		return list;
	}

	/** reads the (0, type) group and the groups after it up to the next code 0. */
	private Entity entity() throws FormatException
	{
		Entity e = new Entity(d_values[d_pos++]);
		while (!at(0, null))
		{
			e.codes.add(d_codes[d_pos]);
			e.values.add(d_values[d_pos]);
			++d_pos;
		}
		return e;
	}
}
