package eu.clarin.weblicht.wlfxb.io;

import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusLayerTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Like {@link TextCorpusStreamed}, but only the minimal layers are required: a requested layer
 * that is absent from the document (or whose dependent layers are) is not read and stays null,
 * instead of failing the whole reading.
 * <p>
 * TextCorpusStreamed reads everything in its constructor and checks every requested layer, so
 * the input is buffered and the layers present are looked up first; only the minimal layers and
 * the requested layers that are present are then asked of TextCorpusStreamed.
 */
public class TextCorpusStreamedCustom extends TextCorpusStreamed {

	protected static final String ABSENTLAYERS_PREFIX = "Following layers could not be read: ";

	/** The buffered input and the layers to ask for */
	private static final class Prepared {
		final byte[] bytes;
		final EnumSet<TextCorpusLayerTag> layers;

		Prepared(byte[] bytes, EnumSet<TextCorpusLayerTag> layers) {
			this.bytes = bytes;
			this.layers = layers;
		}
	}

	/**
	 * @param layersToRead layers read when they are present
	 * @param minimalLayersToRead layers that must be present (null: none)
	 * @throws WLFormatException if a minimal layer (or one it depends on) is absent, or the input
	 *             is not a readable TCF document
	 */
	public TextCorpusStreamedCustom(InputStream inputStream, EnumSet<TextCorpusLayerTag> layersToRead,
			EnumSet<TextCorpusLayerTag> minimalLayersToRead) throws WLFormatException {
		this(prepare(inputStream, layersToRead, minimalLayersToRead));
	}

	private TextCorpusStreamedCustom(Prepared prepared) throws WLFormatException {
		super(new ByteArrayInputStream(prepared.bytes), prepared.layers);
	}

	private static Prepared prepare(InputStream inputStream, EnumSet<TextCorpusLayerTag> layersToRead,
			EnumSet<TextCorpusLayerTag> minimalLayersToRead) throws WLFormatException {
		byte[] bytes;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			inputStream.transferTo(bout);
			bytes = bout.toByteArray();
		} catch (IOException e) {
			throw new WLFormatException(e.getMessage(), e);
		}

		EnumSet<TextCorpusLayerTag> minimal = (minimalLayersToRead == null) ? EnumSet.noneOf(TextCorpusLayerTag.class)
				: EnumSet.copyOf(minimalLayersToRead);
		EnumSet<TextCorpusLayerTag> layers = EnumSet.copyOf(minimal);
		EnumSet<TextCorpusLayerTag> found = layersFound(bytes);
		if (found == null) {
			// no TextCorpus element: TextCorpusStreamed reports the error
			if (layersToRead != null)
				layers.addAll(layersToRead);
			return new Prepared(bytes, layers);
		}

		EnumSet<TextCorpusLayerTag> missing = EnumSet.noneOf(TextCorpusLayerTag.class);
		for (TextCorpusLayerTag layer : minimal) {
			for (TextCorpusLayerTag needed : withDependentLayers(layer))
				if (!found.contains(needed))
					missing.add(needed);
		}
		if (!missing.isEmpty())
			throw new WLFormatException(ABSENTLAYERS_PREFIX + missing);

		if (layersToRead != null)
			for (TextCorpusLayerTag layer : layersToRead)
				if (found.containsAll(withDependentLayers(layer)))
					layers.add(layer);
		return new Prepared(bytes, layers);
	}

	private static EnumSet<TextCorpusLayerTag> withDependentLayers(TextCorpusLayerTag layer) {
		EnumSet<TextCorpusLayerTag> res = layer.withDependentLayers();
		res.add(layer);
		return res;
	}

	/**
	 * The layers (direct children of the TextCorpus element) of the document, or null when it
	 * has no TextCorpus element.
	 */
	private static EnumSet<TextCorpusLayerTag> layersFound(byte[] bytes) throws WLFormatException {
		XMLStreamReader reader = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			reader = factory.createXMLStreamReader(new ByteArrayInputStream(bytes), "UTF-8");
			EnumSet<TextCorpusLayerTag> found = null;
			int depth = 0, corpusDepth = -1;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					depth++;
					String name = reader.getLocalName();
					if (corpusDepth < 0) {
						if ("TextCorpus".equals(name)) {
							corpusDepth = depth;
							found = EnumSet.noneOf(TextCorpusLayerTag.class);
						}
					} else if (depth == corpusDepth + 1) {
						TextCorpusLayerTag layer = TextCorpusLayerTag.getFromXmlName(name);
						if (layer != null)
							found.add(layer);
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					if (depth == corpusDepth)
						break;
					depth--;
				}
			}
			return found;
		} catch (XMLStreamException e) {
			throw new WLFormatException(e.getMessage(), e);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (XMLStreamException e) {
				}
		}
	}
}
