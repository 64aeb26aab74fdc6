/*
 * Describes a set of camera effects through static tables keyed by an effect id such as "ART01"
 * and, for most ids, an optional variant type "Type1" to "Type3". Each ArtEffect pairs an id and a
 * type (null for the base form) with two resource ids, and every instance is prebuilt in
 * effectsById. getIcon and getPreviewIcon both go through lookupIcon, which reads a two-element
 * array from effectIconResIds for the instance's id and type. getLabel joins a string resource
 * from effectLabelResIds with a suffix from typeSuffixes. The tables are raw Map fields, so every
 * read casts its value.
 */
package app.camera;

import android.content.res.Resources;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The tables below are declared as raw Map but filled through generic anonymous HashMap
 * subclasses, and each read casts the result; this suppresses the unchecked warnings from that
 * mix.
 */
@SuppressWarnings("unchecked")
public class ArtEffect implements Serializable
{
	/**
	 * Holds one entry for each of the seventeen ids, ART01 to ART16 plus ARTBKT. Five of them
	 * (ART02, ART04, ART09, ART16, ARTBKT) map to null, so a get on those ids returns null just as
	 * it would for an absent id.
	 */
	public static final Map effectClassNames = new HashMap<String, String> () {{
		put("ART01", "ArtEffectTypePopart");
		put("ART02", null);
		put("ART03", "ArtEffectTypeDaydream");
		put("ART04", null);
		put("ART05", "ArtEffectTypeRoughMonochrome");
		put("ART06", "ArtEffectTypeToyPhoto");
		put("ART07", "ArtEffectTypeMiniature");
		put("ART08", "ArtEffectTypeCrossProcess");
		put("ART09", null);
		put("ART10", "ArtEffectTypeDramaticTone");
		put("ART11", "ArtEffectTypeLigneClair");
		put("ART12", "ArtEffectTypePastel");
		put("ART13", "ArtEffectTypeVintage");
		put("ART14", "ArtEffectTypePartcolor");
		put("ART15", "ArtEffectTypeBleachBypass");
		put("ART16", null);
		put("ARTBKT", null);
	}};
	/**
	 * String resource id for each of the seventeen ids, read by getLabel; every value here is
	 * positive, so its > 0 test passes for each listed id.
	 */
	public static final Map effectLabelResIds = new HashMap<String, Integer> () {{
		put("ART01", 2131822457);
		put("ART02", 2131822458);
		put("ART03", 2131822455);
		put("ART04", 2131822453);
		put("ART05", 2131822451);
		put("ART06", 2131822459);
		put("ART07", 2131822448);
		put("ART08", 2131822447);
		put("ART09", 2131822450);
		put("ART10", 2131822449);
		put("ART11", 2131822452);
		put("ART12", 2131822460);
		put("ART13", 2131822212);
		put("ART14", 2131821878);
		put("ART15", 2131822446);
		put("ART16", 2131822456);
		put("ARTBKT", 2131820729);
	}};
	/**
	 * Suffix that getLabel appends for a variant; a null type or any other key finds nothing, so
	 * the label stays bare. For example, a type of "Type2" turns a label X into "X II".
	 */
	public static final Map typeSuffixes = new HashMap<String, String> () {{
		put("Type1", " I");
		put("Type2", " II");
		put("Type3", " III");
	}};

	/**
	 * Two-level table: id, then type key, then the prebuilt ArtEffect. HashMap accepts a null key,
	 * and that entry holds the base form of each id; twelve ids add Type1 and Type2, and ART06,
	 * ART13 and ART14 also add Type3. Each instance's own id and type match the keys it is stored
	 * under.
	 */
	public static final Map effectsById = new HashMap<String, Map<String, ArtEffect>> () {{
		put("ART01", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART01", null,    2131232198, 2131232203));
			put("Type1", new ArtEffect("ART01", "Type1", 2131232199, 2131232200));
			put("Type2", new ArtEffect("ART01", "Type2", 2131232201, 2131232202));
		}});
		put("ART02", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART02", null, 2131232204, 2131232205));
		}});
		put("ART03", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART03", null,    2131232206, 2131232211));
			put("Type1", new ArtEffect("ART03", "Type1", 2131232207, 2131232208));
			put("Type2", new ArtEffect("ART03", "Type2", 2131232209, 2131232210));
		}});
		put("ART04", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART04", null, 2131232212, 2131232213));
		}});
		put("ART05", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART05", null,    2131232214, 2131232219));
			put("Type1", new ArtEffect("ART05", "Type1", 2131232215, 2131232216));
			put("Type2", new ArtEffect("ART05", "Type2", 2131232217, 2131232218));
		}});
		put("ART06", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART06", null,    2131232220, 2131232227));
			put("Type1", new ArtEffect("ART06", "Type1", 2131232221, 2131232222));
			put("Type2", new ArtEffect("ART06", "Type2", 2131232223, 2131232224));
			put("Type3", new ArtEffect("ART06", "Type3", 2131232225, 2131232226));
		}});
		put("ART07", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART07", null,    2131232228, 2131232233));
			put("Type1", new ArtEffect("ART07", "Type1", 2131232229, 2131232230));
			put("Type2", new ArtEffect("ART07", "Type2", 2131232231, 2131232232));
		}});
		put("ART08", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART08", null,    2131232234, 2131232239));
			put("Type1", new ArtEffect("ART08", "Type1", 2131232235, 2131232236));
			put("Type2", new ArtEffect("ART08", "Type2", 2131232237, 2131232238));
		}});
		put("ART09", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART09", null, 2131232240, 2131232241));
		}});
		put("ART10", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART10", null,    2131232242, 2131232247));
			put("Type1", new ArtEffect("ART10", "Type1", 2131232243, 2131232244));
			put("Type2", new ArtEffect("ART10", "Type2", 2131232245, 2131232246));
		}});
		put("ART11", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART11", null,    2131232248, 2131232253));
			put("Type1", new ArtEffect("ART11", "Type1", 2131232249, 2131232250));
			put("Type2", new ArtEffect("ART11", "Type2", 2131232251, 2131232252));
		}});
		put("ART12", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART12", null,    2131232254, 2131232259));
			put("Type1", new ArtEffect("ART12", "Type1", 2131232255, 2131232256));
			put("Type2", new ArtEffect("ART12", "Type2", 2131232257, 2131232258));
		}});
		put("ART13", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART13", null,    2131232260, 2131232267));
			put("Type1", new ArtEffect("ART13", "Type1", 2131232261, 2131232262));
			put("Type2", new ArtEffect("ART13", "Type2", 2131232263, 2131232264));
			put("Type3", new ArtEffect("ART13", "Type3", 2131232265, 2131232266));
		}});
		put("ART14", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART14", null,    2131232268, 2131232275));
			put("Type1", new ArtEffect("ART14", "Type1", 2131232269, 2131232270));
			put("Type2", new ArtEffect("ART14", "Type2", 2131232271, 2131232272));
			put("Type3", new ArtEffect("ART14", "Type3", 2131232273, 2131232274));
		}});
		put("ART15", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART15", null,    2131232276, 2131232281));
			put("Type1", new ArtEffect("ART15", "Type1", 2131232277, 2131232278));
			put("Type2", new ArtEffect("ART15", "Type2", 2131232279, 2131232280));
		}});
		put("ART16", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ART16", null, 2131232282, 2131232283));
		}});
		put("ARTBKT", new HashMap<String, ArtEffect> () {{
			put(null,    new ArtEffect("ARTBKT", null, 2131232284, 2131232285));
		}});
	}};
	/**
	 * Icon pairs per id and key: element 0 is returned by getIcon and element 1 by getPreviewIcon,
	 * and each array has two elements. Ids without variants carry a "Default" pair used for the
	 * panorama form; ART16 has only that pair, so its non-panorama lookups find nothing and yield
	 * -1. All Type and Default pairs share the same first element.
	 */
	public static final Map effectIconResIds = new HashMap<String, Map<String, Integer[]>> () {{
		put("ART01", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232687, 2131232674});
			put("Type1", new Integer[] {2131232738, 2131232721});
			put("Type2", new Integer[] {2131232738, 2131232722});
		}});
		put("ART02", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232689, 2131232688});
			put("Default", new Integer[] {2131232738, 2131232723});
		}});
		put("ART03", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232691, 2131232690});
			put("Type1", new Integer[] {2131232738, 2131232724});
			put("Type2", new Integer[] {2131232738, 2131232725});
		}});
		put("ART04", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232693, 2131232692});
			put("Default", new Integer[] {2131232738, 2131232726});
		}});
		put("ART05", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232695, 2131232694});
			put("Type1", new Integer[] {2131232738, 2131232727});
			put("Type2", new Integer[] {2131232738, 2131232728});
		}});
		put("ART06", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232697, 2131232696});
			put("Type1", new Integer[] {2131232738, 2131232729});
			put("Type2", new Integer[] {2131232738, 2131232730});
			put("Type3", new Integer[] {2131232738, 2131232731});
		}});
		put("ART07", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232699, 2131232698});
			put("Type1", new Integer[] {2131232738, 2131232732});
			put("Type2", new Integer[] {2131232738, 2131232733});
		}});
		put("ART08", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232701, 2131232700});
			put("Type1", new Integer[] {2131232738, 2131232734});
			put("Type2", new Integer[] {2131232738, 2131232735});
		}});
		put("ART09", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232703, 2131232702});
			put("Default", new Integer[] {2131232738, 2131232736});
		}});
		put("ART10", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232676, 2131232675});
			put("Type1", new Integer[] {2131232738, 2131232706});
			put("Type2", new Integer[] {2131232738, 2131232707});
		}});
		put("ART11", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232678, 2131232677});
			put("Type1", new Integer[] {2131232738, 2131232708});
			put("Type2", new Integer[] {2131232738, 2131232709});
		}});
		put("ART12", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232680, 2131232679});
			put("Type1", new Integer[] {2131232738, 2131232710});
			put("Type2", new Integer[] {2131232738, 2131232711});
		}});
		put("ART13", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232682, 2131232681});
			put("Type1", new Integer[] {2131232738, 2131232712});
			put("Type2", new Integer[] {2131232738, 2131232713});
			put("Type3", new Integer[] {2131232738, 2131232714});
		}});
		put("ART14", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232684, 2131232683});
			put("Type1", new Integer[] {2131232738, 2131232715});
			put("Type2", new Integer[] {2131232738, 2131232716});
			put("Type3", new Integer[] {2131232738, 2131232717});
		}});
		put("ART15", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232686, 2131232685});
			put("Type1", new Integer[] {2131232738, 2131232718});
			put("Type2", new Integer[] {2131232738, 2131232719});
		}});
		put("ART16", new HashMap<String, Integer[]> () {{
			put("Default", new Integer[] {2131232738, 2131232720});
		}});
		put("ARTBKT", new HashMap<String, Integer[]> () {{
			put(null,    new Integer[] {2131232705, 2131232704});
			put("Default", new Integer[] {2131232738, 2131232737});
		}});
	}};

	/**
	 * Resource ids given at construction; getIcon and getPreviewIcon do not return these but
	 * derive their results from effectIconResIds using id and type.
	 */
	public int iconResId, previewResId;
	/**
	 * id keys every static table; type is null for the base form or one of "Type1" to "Type3", and
	 * it is also the key into typeSuffixes and effectIconResIds.
	 */
	public String id, type;

	public ArtEffect(String _id, String _type, int _iconResId, int _previewResId)
	{
		id = _id;
		type = _type;
		iconResId = _iconResId;
		previewResId = _previewResId;
	}

	/**
	 * Returns element index of this effect's icon pair, or -1 when the id has no icon table, the
	 * chosen key has no pair, or index is past the array's end. Example: ART02 with type null uses
	 * key "Default" when forPanorama is true, so index 1 yields 2131232723; with forPanorama false
	 * the key is null and index 1 yields 2131232688.
	 */
	private int lookupIcon(boolean forPanorama, int index)
	{
		Map typeIcons = (Map) effectIconResIds.get(id);
		if (typeIcons != null) {
			// effects without a type use the "Default" entry in panorama form
			String icons_key = (forPanorama && (type == null)) ? "Default" : type;
			Integer[] icons = (Integer[]) typeIcons.get(icons_key);
			if ((icons != null) && (index < icons.length)) {
				return icons[index];
			}
		}
		return -1;
	}

	/**
	 * Reads element 1 of the pair, giving the same -1 as lookupIcon when nothing matches.
	 */
	public int getPreviewIcon(boolean forPanorama)
	{
		return lookupIcon(forPanorama, 1);
	}

	/**
	 * Builds the display name from the id's string resource plus the type's suffix, and returns an
	 * empty string when the resource id is not positive or getString yields null. Example: ART06
	 * with type "Type3" gives its resource string followed by " III", while its null-type base
	 * form gives the string alone.
	 */
	public String getLabel(Resources resources)
	{
		Integer labelResId = (Integer) effectLabelResIds.get(id);
		if (labelResId.intValue() > 0) {
			String label = resources.getString(labelResId);
			if (label != null) {
				String typeSuffix = (String) typeSuffixes.get(type);
				if (typeSuffix != null) {
					label = label + typeSuffix;
				}
				return label;
			}
		}
		return "";
	}

	/**
	 * Reads element 0 of the pair; forPanorama selects the "Default" pair only for effects whose
	 * type is null.
	 */
	public int getIcon(boolean forPanorama)
	{
		return lookupIcon(forPanorama, 0);
	}

}
