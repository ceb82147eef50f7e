package fr.lordania.weblicht;

import eu.clarin.weblicht.wlfxb.tc.api.Feature;
import eu.clarin.weblicht.wlfxb.tc.api.MorphologyAnalysis;

import fr.lordania.lpl.LPLMorphosyntaxTags;
import fr.lordania.lpl.LPLMorphosyntaxTags.FeatureNode;
import fr.lordania.lpl.LPLMorphosyntaxTags.LoopBackFeatureNode;
import fr.lordania.tools.MarsaTagHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between feature trees and MSI code strings, using a tree of feature nodes read from the
 * LPL morphosyntax tag XML.
 */
public class LPLMorphologyAnalysisMSIMapping implements MorphologyAnalysisMSIMapping {

	final static Logger logger = LoggerFactory.getLogger(MorphologyAnalysisMSIMapping.class);

	/**
	 * Stays null until it is set or read. A failed file open leaves it unchanged.
	 */
	List<FeatureNode> featureNodes;

	/**
	 * Create a map tha associate MSI char value to corresponding form attribute value of the feature MSI
	 * @param charValues
	 *            alternating char and value strings
	 * @return the char to value map
	 */
	protected static Map<Character, String> charValuesMap(String... charValues) {
		Map<Character, String> res = new HashMap<>();
		// Arguments come in key/value pairs and only the key's first char is used. An odd count or
		// an empty key string throws. A repeated key keeps its last value. Example:
		// ("N","noun","V","verb") gives {'N'="noun", 'V'="verb"}.
		for (int i = 0; i < charValues.length;) {
			char c = charValues[i++].charAt(0);
			String v = charValues[i++];
			res.put(Character.valueOf(c), v);
		}
		return res;
	}

	/**
	 * Value used for features that don't have any corresponding value in tag definition, or for features not defined
	 */
	String unknownValue = "unspecified";

	Character unknownChar = LPLMorphosyntaxTags.FeatureNode.UNSPECIFIED_CHAR;

	public LPLMorphologyAnalysisMSIMapping() {
	}

	public LPLMorphologyAnalysisMSIMapping(List<FeatureNode> featureNodes) {
		this();
		this.featureNodes = featureNodes;
	}

	public LPLMorphologyAnalysisMSIMapping(List<FeatureNode> featureNodes, String unknownValue, Character unknownChar) {
		this.featureNodes = featureNodes;
		this.unknownValue = unknownValue;
		this.unknownChar = unknownChar;
	}

	public List<FeatureNode> getFeatureNodes() {
		return featureNodes;
	}

	public void setFeatureNodes(List<FeatureNode> featureNodes) {
		this.featureNodes = featureNodes;
	}

	public String getUnknownValue() {
		return unknownValue;
	}

	public void setUnknownValue(String unknownValue) {
		this.unknownValue = unknownValue;
	}

	public Character getUnknownChar() {
		return unknownChar;
	}

	public void setUnknownChar(Character unknownChar) {
		this.unknownChar = unknownChar;
	}

	/**
	 * A missing file is only logged, and the current feature nodes are kept.
	 */
	public void readFromXml(File mseFile) {
		FileInputStream instream = null;
		try {
			instream = new FileInputStream(mseFile);
		} catch (FileNotFoundException e) {
			logger.error("Can't find the morphosyntax tags file {}", mseFile);
		}
		if (instream != null) {
			readFromXml(instream, null);
		}
	}

	public void readFromXml(InputStream instream, XMLInputFactory xMLInputFactory) {
		featureNodes = LPLMorphosyntaxTags.readFromXml(instream, xMLInputFactory);
	}

	public void readFromXml(XMLEventReader xmlReader) {
		featureNodes = LPLMorphosyntaxTags.readFromXml(xmlReader);
	}

	@Override
	public String morphologyAnalysis2MSI(MorphologyAnalysis ma) {
		if (ma == null) return null; // token without analysis
		// Mandatory features that are absent and values with no code both get unknownChar.
		Map<Integer, Character> msi = codeFeatures(null, featureNodes, ma.getFeatures(), unknownChar, unknownChar);
		// Positions are 1-based, and any gaps are filled with unknownChar.
		return joinMSI(msi, unknownChar, 0, 1);
	}

	@Override
	public MorphologyAnalysis msi2MorphologyAnalysis(String msi) {
		MorphologyAnalysisImpl res = new MorphologyAnalysisImpl();
		res.addFeatures(addFeatures(null, featureNodes, msi, unknownValue));
		return res;
	}

	public List<Feature> msi2Features(String msi) {
		return (List<Feature>) addFeatures(null, featureNodes, msi, unknownValue);
	}

	/**
	 * Add the features corresponding to a MSI syncode from the feature node tags to the features list.
	 * 
	 * @param features
	 *            features list (created if null)
	 * @param node
	 *            the feature node tag
	 * @param msi
	 *            the MSI syncode
	 * @param ukvalue
	 *            value used for features that don't have any corresponding value in tag definition, or for features not
	 *            defined
	 * @return the features collection
	 */
	public static Collection<Feature> addFeatures(Collection<Feature> features, FeatureNode node, String msi, String ukvalue) {
		if (features == null) {
			features = new ArrayList<>();
		}
		// A null node, or a null or empty msi, leaves the collection unchanged.
		if (node != null && msi != null && !msi.isEmpty()) {
			// Node positions are 1-based. A position past the end of msi gives a null char, but
			// the next-feature lookup below still runs with it.
			Character c = node.getPosition() <= msi.length() ? msi.charAt(node.getPosition() - 1) : null;
			if (c != null) {
				String featName = node.getName();
				List<FeatureNode> subFeatureNodes = node.getSubFeatures(c);
				if (subFeatureNodes != null && !subFeatureNodes.isEmpty()) {
					List<Feature> subFeatures = null;
					for (FeatureNode subFeatureNode : subFeatureNodes) {
						// A loop-back sub-node reads msi with its first shift chars removed, so
						// its positions are relative to that shifted string.
						subFeatures = (List<Feature>) addFeatures(subFeatures, subFeatureNode,
								subFeatureNode instanceof LPLMorphosyntaxTags.LoopBackFeatureNode ? msi.substring(((LoopBackFeatureNode) subFeatureNode)
										.getLoopbackPositionShift())
										: msi, ukvalue);
					}
					// The list is non-empty, so the loop ran and subFeatures is not null here.
					features.add(new MorphologyAnalysisImpl.FeatureImpl(featName, subFeatures.toArray(new Feature[0])));
				} else if (featName != null && !featName.isEmpty()) {
					String v = node.getValue(c);
					// A char with no defined value falls back to ukvalue. If ukvalue is also null,
					// the feature is left out.
					if (v == null) {
						v = ukvalue;
					}
					if (v != null) {
						features.add(new MorphologyAnalysisImpl.FeatureImpl(featName, v));
					}
				}
			}

			List<FeatureNode> nextFeatures = node.getNextFeatures(c);
			if (nextFeatures != null) {
				for (FeatureNode next : nextFeatures) {
					features = addFeatures(features, next, msi, ukvalue);
				}
			}
			return features;
		}
		return features;
	}

	/**
	 * Add the features corresponding to a MSI syncode from a list of feature nodes.
	 * 
	 * @param features
	 *            features list (created if null)
	 * @param nodes
	 *            the feature nodes list
	 * @param msi
	 *            the MSI syncode
	 * @param ukvalue
	 *            value used for features that don't have any corresponding value in tag definition, or for features not
	 *            defined
	 * @return the features collection
	 */
	public static Collection<Feature> addFeatures(Collection<Feature> features, List<FeatureNode> nodes, String msi, String ukvalue) {
		if (features == null) {
			features = new ArrayList<>();
		}
		if (nodes != null) {
			for (FeatureNode node : nodes) {
				features = addFeatures(features, node, msi, ukvalue);
			}
		}
		return features;
	}

	public static Map<Integer, Character> codeFeatures(Map<Integer, Character> msi, FeatureNode node, Feature[] features, Character ukvaluechar,
			Character undefchar) {
		if (msi == null) {
			msi = new TreeMap<>();
		}
		String featName = node.getName();
		Character c = null;
		if (featName != null && !featName.isEmpty()) {
			Feature feature = searchFeature(features, node.getName());
			// A feature with subfeatures. Its char comes from its value, or else from the node's
			// only char when the node has exactly one.
			if (feature != null && !feature.isTerminal()) {
				String v = feature.getValue();
				c = node.getChar(v);
				if (c == null) {
					Set<Character> chars = node.getChars();
					if (chars != null && chars.size() == 1) {
						c = chars.iterator().next();
					}
				}

				List<FeatureNode> subFeatures = node.getSubFeatures(c);
				for (FeatureNode subFeature : subFeatures) {
					if (subFeature instanceof LPLMorphosyntaxTags.LoopBackFeatureNode) {
						// A loop-back sub-node is coded into its own map and then moved right by
						// the shift, which undoes the substring in addFeatures. Example: shift 3
						// and sub position 2 give msi position 5.
						Map<Integer, Character> codeSubFeatures = codeFeatures(null, subFeature, feature.getSubfeatures(), ukvaluechar, undefchar);
						int shift = ((LoopBackFeatureNode) subFeature).getLoopbackPositionShift();
						for (Map.Entry<Integer, Character> sf : codeSubFeatures.entrySet()) {
							msi.put(sf.getKey() + shift, sf.getValue());
						}
					} else {
						msi = codeFeatures(msi, subFeature, feature.getSubfeatures(), ukvaluechar, undefchar);
					}
				}
			} else if (feature != null) {
				String v = feature.getValue();
				c = node.getChar(v);
				if (c == null) {
					c = ukvaluechar;
				}
			} else if (!node.isOptional()) {
				c = undefchar;
			}
		} else {
			// A node with no name carries a fixed char: its only char, or else the one
			// getChar(null) gives.
			Set<Character> chars = node.getChars();
			if (chars.size() == 1) {
				c = chars.iterator().next();
			} else if (!chars.isEmpty()) {
				c = node.getChar(null);
			}
		}

		// All features are not found, or it's a next feature with a specified char
		// (in both case, other positions code are assigned only by the found features)
		if (c != null) {
			msi.put(node.getPosition(), c);
		}

		// Scanning next features
		List<FeatureNode> nextFeatures = node.getNextFeatures(c);
		if (nextFeatures != null) {
			for (FeatureNode next : nextFeatures) {
				msi = codeFeatures(msi, next, features, ukvaluechar, undefchar);
			}
		}

		return msi;
	}

	public static Map<Integer, Character> codeFeatures(Map<Integer, Character> msi, List<FeatureNode> nodes, Feature[] features, Character ukvaluechar,
			Character undefchar) {
		if (msi == null) {
			msi = new TreeMap<>();
		}
		if (nodes != null) {
			for (FeatureNode node : nodes) {
				msi = codeFeatures(msi, node, features, ukvaluechar, undefchar);
			}
		}
		return msi;
	}

	/**
	 * Search a feature by its name in the feature array.
	 * 
	 * @param features
	 *            features to be search
	 * @param name
	 *            the feature name to be search
	 * @return the found feature
	 */
	public static Feature searchFeature(Feature[] features, String name) {
		// Returns the first feature whose name matches, or null.
		if (features == null || name == null) {
			return null;
		}
		for (Feature feature : features) {
			if (name.equals(feature.getName())) {
				return feature;
			}
		}
		return null;
	}

	/**
	 * Size is the larger of minSize and (highest position - minPosition + 1). A position below
	 * minPosition throws. Example: {1='N', 3='s'}, fill '-', minSize 0, minPosition 1 gives "N-s".
	 * A null or empty map gives "".
	 */
	public static String joinMSI(Map<Integer, Character> msi, char fill, int minSize, int minPosition) {
		if (msi != null && !msi.isEmpty()) {
			int size = minSize;
			for (Integer position : msi.keySet()) {
				if (position.intValue() - minPosition + 1 > size) {
					size = position.intValue() - minPosition + 1;
				}
			}
			char[] res = new char[size];
			Arrays.fill(res, fill);
			for (Map.Entry<Integer, Character> e : msi.entrySet()) {
				res[e.getKey().intValue() - minPosition] = e.getValue();
			}
			return new String(res);
		} else {
			return "";
		}
	}

	/**
	 * A missing file is only logged. The returned mapping then has null feature nodes.
	 */
	public static final LPLMorphologyAnalysisMSIMapping lplDefault() {
		LPLMorphologyAnalysisMSIMapping res = new LPLMorphologyAnalysisMSIMapping();
		File mseFile = new File(MarsaTagHome.getMarsaTagHome(), "resources/fr/dictionaries/lpl.morphosyntax.xml");
		FileInputStream instream = null;
		try {
			instream = new FileInputStream(mseFile);
		} catch (FileNotFoundException e) {
			logger.error("Can't find the default LPL morphosyntax tags file {}", mseFile);
		}
		if (instream != null) {
			res.readFromXml(instream, null);
		}
		return res;
	}
}
