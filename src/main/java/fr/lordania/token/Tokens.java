/*
 * Token wrappers and static helpers attach annotations and character offsets to tokens. The
 * annotations are class id, weighted morphosyntax, POS tag, chunks, lemmas and free-form infos.
 * MapToken wraps any Token; for each kind of annotation it delegates to the wrapped token when
 * that token already implements the interface, and otherwise keeps the value in its own key/value
 * map. OffsetMapToken adds a fixed offset and MutableOffsetMapToken a mutable one. The toX
 * converters return a token unchanged when it already has the capability and wrap it otherwise,
 * while the static query helpers never wrap and answer false or null. SlideOffset is a
 * TokensFilter that shifts the offsets of a whole token list.
 */
package fr.lordania.token;

import fr.lordania.token.Token.Chunk;
import fr.lordania.token.Token.Chunked;
import fr.lordania.token.Token.ClassIdentified;
import fr.lordania.token.Token.Morphosyntaxed;
import fr.lordania.token.Token.POSTagged;
import fr.lordania.tools.FixedOffset;
import fr.lordania.tools.MutableOffsetImpl;
import fr.lordania.tools.Offset;
import fr.lordania.tools.Offset.MutableOffset;
import fr.lordania.tools.WeightedObject;
import fr.lordania.tools.WeightedObjectImpl;
import fr.lordania.tools.WeightedObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Tokens {
	/**
	 * Shared immutable list from Collections.emptyList, so adding to it throws
	 * UnsupportedOperationException.
	 */
	public static List<Token> EMPTY_TOKENS_LIST = Collections.emptyList();



	public static class StringToken implements Token {
		protected final String string;
		public StringToken(String string) {
			this.string = string;
		}

		public String string() {
			return this.string;
		}
	}	
	
	public static String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Returns null for a null list and the shared EMPTY_STRING_ARRAY for an empty one; otherwise
	 * each token's string() in list order, e.g. tokens "le" and "chat" give {"le", "chat"}.
	 */
	public static final String[] toStrings(List<Token> tokens) {
		if (tokens == null) return null;
		if (tokens.isEmpty()) return EMPTY_STRING_ARRAY;
		String[] res = new String[tokens.size()];
		int i = 0;
		for (Token token:tokens) 
			res[i++] = token.string();
		return res;
	}
	
	public static MapToken<StringToken> createMapToken(String tokenString) {
		return MapToken.forString(tokenString);
	}
	public static OffsetMapToken<StringToken> createOffsetMapToken(String tokenString, Offset offset) {
		return OffsetMapToken.forString(tokenString, offset);
	}
	public static OffsetMapToken<StringToken> createOffsetMapToken(String tokenString, int startOffset, int endOffset) {
		return OffsetMapToken.forString(tokenString, startOffset, endOffset);
	}
	
	/**
	 * Each annotation accessor first checks whether the embedded token implements the matching
	 * interface and, if so, forwards the call entirely; only otherwise does it read or write
	 * infos, so a wrapper around an annotated token stores nothing of that kind itself.
	 */
	public static class MapToken<T extends Token> implements Token, ClassIdentified, Morphosyntaxed, POSTagged, Chunked {
		protected final T token;
		/**
		 * Per-wrapper store; the *_KEY constants below are the keys the typed accessors read and
		 * cast, while the embedded token never sees these values.
		 */
		protected Map<String, Object> infos = new HashMap<String, Object> ();
		public MapToken(T token) {
			this.token = token;
		}
		/**
		 * Uses the given map object directly, so the new wrapper and the caller share later
		 * changes to it.
		 */
		protected MapToken(T token, Map<String, Object> infos) {
			this.token = token;
			this.infos = infos;
		}
		public static MapToken<StringToken> forString(String string) {
			return new MapToken<StringToken> (new StringToken(string));
		}
		public T getEmbededToken() {
			return this.token;
		}
		public String string() {
			return this.token.string();
		}
		
		protected static final String CLASSID_KEY = "ClassId";
		public boolean hasClassId() {
			if (token instanceof ClassIdentified) return ((ClassIdentified)token).hasClassId();
			return infos.get(CLASSID_KEY) != null;
		}
		public String getClassId() {
			if (token instanceof ClassIdentified) return ((ClassIdentified)token).getClassId();
			return (String) infos.get(CLASSID_KEY);
		}
		public void setClassId(String classId) {
			if (token instanceof ClassIdentified) {
				((ClassIdentified)token).setClassId(classId);
				return;
			}
			infos.put(CLASSID_KEY, classId);
		}
		
		protected static final String MORPHOSYNTAX_KEY = "Morphosyntax";
		protected static final String POS_KEY = "POSTag";
		protected static final String BESTMORPHO_KEY = "BestMorphosyntax";
		protected static final String CHUNKS_KEY = "Chunks";
		
		public boolean hasMorphosyntax() {
			if (token instanceof Morphosyntaxed) return ((Morphosyntaxed) token).hasMorphosyntax();
			// Counts as present when either the weight list or a best value is stored; an empty
			// but existing weight list also yields true, because only null is checked.
			return infos.get(MORPHOSYNTAX_KEY) != null || infos.get(BESTMORPHO_KEY) != null;
		}
		/**
		 * Resolution order: the embedded token, then the explicitly set best value, then the entry
		 * WeightedObjects.searchMax picks from the weight list, and null if none of these exists.
		 */
		public String getMorphosyntax() {
			if (token instanceof Morphosyntaxed) return ((Morphosyntaxed)token).getMorphosyntax();
			Object bestMorpho = infos.get(BESTMORPHO_KEY);
			if (bestMorpho != null) return (String) bestMorpho;
			Object msw = infos.get(MORPHOSYNTAX_KEY);
			if (msw == null) return null;
			WeightedObject<? extends String> max = WeightedObjects.searchMax((List<? extends WeightedObject<String>>) msw,  null);
			return max == null ? null : max.object();
		}
	
		/**
		 * Creates and stores the list on first use, seeding it with the best value at weight 0 if
		 * one was set, so the returned list is live and later additions through it persist.
		 */
		public List<WeightedObject<String>> getMorphosyntaxWeights() {
			if (token instanceof Morphosyntaxed) return ((Morphosyntaxed) token).getMorphosyntaxWeights();
			Object msw = infos.get(MORPHOSYNTAX_KEY);
			if (msw == null) {
				msw = new ArrayList<WeightedObject<String>> ();
				infos.put(MORPHOSYNTAX_KEY, msw);
				String best = (String) infos.get(BESTMORPHO_KEY);
				if (best != null) ((List<WeightedObject<String>>)msw).add(new WeightedObjectImpl<String>(best, 0));
			}
			return (List<WeightedObject<String>>)msw;
		}
	
		/**
		 * Adds a new entry when the value is absent; otherwise a nonzero weight is passed to
		 * WeightedObjects.increment on the existing entry, and a weight of 0 leaves it untouched.
		 */
		public void addMorphosyntax(String morphosyntax, int weight) {
			if (token instanceof Morphosyntaxed) {
				((Morphosyntaxed) token).addMorphosyntax(morphosyntax, weight);
				return;
			}
			List<WeightedObject<String>> msw = getMorphosyntaxWeights();
			int idx = WeightedObjects.searchObjectIndex(msw, morphosyntax);
			// E.g. adding "NC" with 2 and then "NC" with 3 leaves one "NC" entry, created with 2
			// and then incremented by 3.
			if (idx < 0)
				msw.add(new WeightedObjectImpl<String> (morphosyntax, weight));
			else if (weight != 0) 
				WeightedObjects.increment(msw.get(idx), weight);
		}
	
		/**
		 * Same lookup-then-add-or-increment logic as the int overload, using a double weight.
		 */
		public void addMorphosyntax(String morphosyntax, double weight) {
			if (token instanceof Morphosyntaxed) {
				((Morphosyntaxed) token).addMorphosyntax(morphosyntax, weight);
				return;
			}
			List<WeightedObject<String>> msw = getMorphosyntaxWeights();
			int idx = WeightedObjects.searchObjectIndex(msw, morphosyntax);
			if (idx < 0)
				msw.add(new WeightedObjectImpl<String> (morphosyntax, weight));
			else if (weight != 0) 
				WeightedObjects.increment(msw.get(idx), weight);
	
	
		}
	
		public void clearMorphosyntaxWeights() {
			if (token instanceof Morphosyntaxed) {
				((Morphosyntaxed)token).clearMorphosyntaxWeights();
				return;
			}
			Object msw = infos.get(MORPHOSYNTAX_KEY);
			// Clears the stored list in place but keeps any best value, so getMorphosyntax can
			// still return that best value afterwards.
			if (msw != null) ((List)msw).clear();
		}
	
		/**
		 * When the embedded token is POSTagged the whole call is forwarded; otherwise the value is
		 * first registered with weight 0 in a Morphosyntaxed embedded token if absent, and then
		 * recorded here as the best value.
		 */
		public void setBestMorphosyntax(String morphosyntax) {			
			if (token instanceof POSTagged) {
				((POSTagged)token).setBestMorphosyntax(morphosyntax);
			}
			else {
				if (token instanceof Morphosyntaxed) {
					Morphosyntaxed mtoken = (Morphosyntaxed)token;
					int bestMorphosyntaxedIdx = WeightedObjects.searchObjectIndex(mtoken.getMorphosyntaxWeights(), morphosyntax);
					if (bestMorphosyntaxedIdx < 0) mtoken.addMorphosyntax(morphosyntax, 0);
				}
				infos.put(BESTMORPHO_KEY, morphosyntax);
			}
		}
		
		public void setPOSTag(String postag) {
			if (token instanceof POSTagged) {
				((POSTagged) token).setPOSTag(postag);
				return;
			}
			infos.put(POS_KEY, postag);
		
		}
		public String getPOSTag() {
			if (token instanceof POSTagged) 
				return ((POSTagged) token).getPOSTag();
			return (String) infos.get(POS_KEY);
		}
		public boolean hasPOSTag() {
			if (token instanceof POSTagged) 
				return ((POSTagged) token).hasPOSTag();
			return infos.get(POS_KEY) != null;
		}
	
		/**
		 * Appends without a duplicate check, so the same chunk can be listed twice.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void addChunk(Chunk chunk) {
			if (token instanceof Chunked) {
				((Chunked) token).addChunk(chunk);
				return;
			}
			List<Chunk> chunks = getChunks();
			chunks.add(chunk);
		}
		@Override
		public void removeChunk(Chunk chunk) {
			if (token instanceof Chunked) {
				((Chunked) token).removeChunk(chunk);
				return;
			}
			Object chunks = infos.get(CHUNKS_KEY);
			if (chunks == null) return ;
			// Compares by identity and keeps iterating, so every occurrence of this exact chunk
			// object is removed.
			Iterator<Chunk> itChunks =  ((Iterable<Chunk>)chunks).iterator();
			while (itChunks.hasNext()) {
				if (chunk == itChunks.next()) itChunks.remove();
			}
		}
		@Override
		public List<Chunk> getChunks() {
			if (token instanceof Chunked) {
				return ((Chunked) token).getChunks();
			}
			Object chunks = infos.get(CHUNKS_KEY);
			// Created and stored on first access, so the returned list is live and additions to it
			// reach this token.
			if (chunks == null) {
				chunks = new ArrayList<Chunk>();
				infos.put(CHUNKS_KEY, chunks);
			}
			return (List<Chunk>) chunks;
		}
		@Override
		public boolean containsChunk(Chunk chunk) {
			if (token instanceof Chunked) {
				return ((Chunked) token).containsChunk(chunk);
			}
			Object chunks = infos.get(CHUNKS_KEY);
			// Returns early so that a pure query does not create an empty chunk list through
			// getChunks.
			if (chunks == null) return false;
			Iterator<Chunk> itChunks =  getChunks().iterator();
			while (itChunks.hasNext()) {
				if (chunk == itChunks.next()) return true;
			}
			return false;
		}
		@Override
		public Chunk containsTag(String tag) {
			if (token instanceof Chunked) {
				return ((Chunked) token).containsTag(tag);
			}
			Object chunks = infos.get(CHUNKS_KEY);
			if (chunks == null) return null;
			Iterator<Chunk> itChunks =  getChunks().iterator();
			while (itChunks.hasNext()) {
				Chunk next = itChunks.next();
				// Returns the first chunk in insertion order whose tag equals the argument; the
				// argument must be non-null, since equals is called on it.
				if (tag.equals(next.getTag())) return next;
			}
			return null;
		}

		/**
		 * Raw access to this wrapper's map with no delegation to the embedded token; values under
		 * the reserved keys are what the typed accessors later cast.
		 */
		public void putInfo(String key, Object value ) {
			infos.put(key, value);
		}
		
		public Object getInfo(String key) {
			return infos.get(key);
		}

		/**
		 * Returns the HashMap key-set view, which reflects later puts and removals.
		 */
		public Set<String> getInfos() {
			return infos.keySet();
		}
	}
	

	
	//----------------------------------------
	
	public static ClassIdentified toClassIdentified(Token token) {
		// When wrapping is needed each call creates a new MapToken, so annotations land only in
		// the returned object and the caller must keep that object in place of the original token.
		if (token instanceof ClassIdentified) return (ClassIdentified)token;
		return (ClassIdentified) toMapToken(token);
	}
	public static Morphosyntaxed toMorphosyntaxed(Token token) {
		if (token instanceof Morphosyntaxed) return (Morphosyntaxed)token;
		return (Morphosyntaxed) toMapToken(token);
	}
	public static POSTagged toPOSTagged(Token token) {
		if (token instanceof POSTagged) return (POSTagged)token;
		return (POSTagged) toMapToken(token);
	}
	public static Chunked toChunked(Token token) {
		if (token instanceof Chunked) return (Chunked)token;
		return toMapToken(token);
	}
	/**
	 * An existing MapToken is returned as is; any other token is wrapped.
	 */
	public static <T extends Token> MapToken<T> toMapToken(T token) {
		if (token instanceof MapToken) {
			return (MapToken<T>) token;
		}
		// A token that is itself an Offset is wrapped in an OffsetMapToken that uses the token as
		// its offset, so the result still reports the same start and end.
		return token instanceof Offset ? (MapToken<T>) new OffsetMapToken(token, (Offset)token) : new MapToken<T>(token);
	}
	
	
	
	/**
	 * Chunk with an identity number taken from a class-wide counter in creation order, the first
	 * one created getting 0.
	 */
	public static class ChunkImpl implements Chunk {
		private static int nextId = 0;
		final int id;
		String tag;
		public ChunkImpl() {
			id = nextId++;
		}
		public ChunkImpl(String tag) {
			this();
			this.tag = tag;
		}
		public String getTag() {
			return tag;
		}
		public void setTag(String tag) {
			this.tag = tag;
		}
	}
	

	/**
	 * Looks up the "msis-lemma" map first by the token's POS tag and then by its resolved
	 * morphosyntax, and falls back to the "lemma" info; tokens that are not a MapToken give null.
	 */
	public static String getLemma(Token token) {
		String lemma = null;
		if (token instanceof MapToken) {
			Object mscLemmaInfo = ((MapToken)token).getInfo("msis-lemma");
			if (mscLemmaInfo != null && mscLemmaInfo instanceof Map) {
				Map<String, String> mscLemma = (Map<String, String>)mscLemmaInfo;
				
				if (token instanceof POSTagged) lemma = mscLemma.get(((POSTagged)token).getPOSTag());
				if (lemma == null && token instanceof Morphosyntaxed)
					lemma = mscLemma.get(((Morphosyntaxed)token).getMorphosyntax());
			}
			if (lemma == null) lemma = (String) ((MapToken)token).getInfo("lemma");
		}
		return lemma;
	}
	

	/**
	 * When an "msis-lemma" map exists its value for the given key is returned even if it is null,
	 * without falling back to "lemma"; the "lemma" info is used only when no such map is stored.
	 */
	public static String getLemmaForMorphosyntax(Token token, String msc) {
		String lemma = null;
		if (token instanceof MapToken) {
			Object mscLemmaInfo = ((MapToken)token).getInfo("msis-lemma");
			if (mscLemmaInfo != null && mscLemmaInfo instanceof Map) {
				Map<String, String> mscLemma = (Map<String, String>)mscLemmaInfo;
				return mscLemma.get(msc);
			}
			else lemma = (String) ((MapToken)token).getInfo("lemma");
		}
		return lemma;
	}
	

	/**
	 * Returns the stored map object itself, so changes to the result alter the token's info.
	 */
	public static Map<String, String> getMorphosyntaxLemmas(Token token) {
		Map<String, String> res = null; 
		if (token instanceof MapToken) {
			Object mscLemmaInfo = ((MapToken)token).getInfo("msis-lemma");
			if (mscLemmaInfo != null && mscLemmaInfo instanceof Map) {
				res = (Map<String, String>)mscLemmaInfo;
				
			}
		}
		return res;
	}	
	

	/** Static utilities */
	
	public static boolean hasClassId(Token token) {
		// Unlike the toX converters, these helpers never wrap: a token lacking the interface
		// simply yields false or null.
		if (token instanceof ClassIdentified)
			return ((ClassIdentified) token).hasClassId();
		return false;
	}
	public static String getClassId(Token token) {
		if (token instanceof ClassIdentified)
			return ((ClassIdentified) token).getClassId();
		return null;
	}
	
	public static boolean hasMorphosyntax(Token token) {
		if (token instanceof Morphosyntaxed) return ((Morphosyntaxed) token).hasMorphosyntax();
		return false;
	}
	/**
	 * Stops at the first token without morphosyntax; an empty iterable gives true.
	 */
	public static boolean allHadMorphosyntax(Iterable<? extends Token> tokens) {
		for (Token t:tokens) {
			if (!hasMorphosyntax(t))
				return false;
		}
		return true;
	}
	
	public static String getMorphosyntax(Token token) {
		if (token instanceof Morphosyntaxed)
			return ((Morphosyntaxed) token).getMorphosyntax();
		return null;
	}
	public static List<WeightedObject<String>> getMorphosyntaxWeights(Token token) {
		if (token instanceof Morphosyntaxed)
			return ((Morphosyntaxed) token).getMorphosyntaxWeights();
		return null;
	}
	
	public static boolean hasPOSTag(Token token) {
		if (token instanceof POSTagged)
			return ((POSTagged) token).hasPOSTag();
		return false;
	}
	public static boolean allHadPOSTag(Iterable<? extends Token> tokens) {
		for (Token t:tokens) {
			if (!hasPOSTag(t))
				return false;
		}
		return true;
	}
	
	public static String getPOSTag(Token token) {
		if (token instanceof POSTagged)
			return ((POSTagged) token).getPOSTag();
		return null;
	}
	
	
	/**
	 * On a MapToken without a Chunked embedded token, getChunks stores an empty list as a side
	 * effect of this query.
	 */
	public static boolean hasChunks(Token token) {
		if (token instanceof Chunked) {
			Chunked cToken = (Chunked)token;
			List<Chunk> chunks = cToken.getChunks();
			return (chunks != null) && !chunks.isEmpty(); 
		}
		return false;
	}
	public static List<Chunk> getChunks(Token token) {
		return (token instanceof Chunked) ? ((Chunked)token).getChunks() : null;
	}
	public static boolean containsChunk(Token token, Chunk chunk) {
		return (token instanceof Chunked) ? ((Chunked)token).containsChunk(chunk) : false;
	}
	public static Chunk containsTag(Token token, String tag) {
		return (token instanceof Chunked) ? ((Chunked)token).containsTag(tag) : null;
	}
//*********************"Offset token"************************************

	public static class OffsetMapToken<T extends Token> extends MapToken<T> implements 
		Offset, 
		Token, ClassIdentified, Morphosyntaxed, POSTagged, Chunked {
		/**
		 * Kept by reference, so a shared Offset object is seen by every token built on it.
		 */
		protected final Offset offset;
		public OffsetMapToken(T token, Offset offset) {
			super(token);
			this.offset = offset;
		}
		public OffsetMapToken(T token, int startOffset, int endOffset) {
			this(token, new FixedOffset(startOffset, endOffset));
		}
		public int getStartOffset() {
			return offset.getStartOffset();
		}
		public int getEndOffset() {
			return offset.getEndOffset();
		}
		public Offset getOffset() {
			return offset;
		}
		public static OffsetMapToken<StringToken> forString(String string, int startOffset, int endOffset) {
			return new OffsetMapToken<StringToken> (new StringToken(string), startOffset, endOffset);
		}
		public static OffsetMapToken<StringToken> forString(String string, Offset offset) {
			return new OffsetMapToken<StringToken> (new StringToken(string), offset);
		}
		/**
		 * Builds a new token on the same embedded token with a FixedOffset shifted by the amount,
		 * e.g. start 5 and end 9 slid by 10 give start 15 and end 19.
		 */
		public OffsetMapToken<T> slideOffsetMapToken(int offset) {
			OffsetMapToken<T> slide =  new OffsetMapToken<T> (this.token, this.offset.getStartOffset()+offset,this.offset.getEndOffset()+offset);
			// Shallow copy: mutable info values such as the chunk or weight lists are shared with
			// the source token.
			slide.infos.putAll(infos);
			return slide;
		}
	}
	
	public static class MutableOffsetMapToken<T extends Token> extends OffsetMapToken<T> implements 
		MutableOffset,
		Token, ClassIdentified, Morphosyntaxed, POSTagged, Chunked {
		public MutableOffsetMapToken (T token, Offset offset) {
			// A MutableOffset argument is reused as is, so sliding this token also moves the
			// caller's object; any other offset is copied into a MutableOffsetImpl.
			super(token, offset instanceof MutableOffset ? (MutableOffset)offset : new MutableOffsetImpl(offset));
		}
		public MutableOffsetMapToken(T token, int startOffset, int endOffset) {
			this(token, new MutableOffsetImpl(startOffset, endOffset));
		}

		/**
		 * The cast holds because both constructors store a MutableOffset.
		 */
		public void setStartOffset(int start) {
			((MutableOffset)offset).setStartOffset(start);
		}
		public void setEndOffset(int end) {
			((MutableOffset)offset).setEndOffset(end);
		}
		public void slide(int offset) {
			((MutableOffset)this.offset).slide(offset);
		}

		
		public static MutableOffsetMapToken<StringToken> forString(String string, int startOffset, int endOffset) {
			return new MutableOffsetMapToken<StringToken> (new StringToken(string), startOffset, endOffset);
		}
		public static MutableOffsetMapToken<StringToken> forString(String string, Offset offset) {
			return new MutableOffsetMapToken<StringToken> (new StringToken(string), offset);
		}
	}
	
	/**
	 * Filter that shifts every offset token in a list by slideOffset, updating mutable ones in
	 * place and replacing immutable ones in the list.
	 */
	public static class SlideOffset implements TokensFilter {
		int slideOffset = 0;
		public int getSlideOffset() {
			return slideOffset;
		}

		public void setSlideOffset(int slideOffset) {
			this.slideOffset = slideOffset;
		}
		public SlideOffset() {}
		public SlideOffset(int slideOffset) { this.slideOffset = slideOffset; }
		@Override
		public void init() {
		}
		@Override
		public void close() {
		}
		@Override
		public List<Token> filterTokens(List<Token> tokens) {
			// With a slide of 0 the list is returned untouched.
			if (slideOffset != 0) {
				int nonOffset = 0, changed = 0;
				for (int i=0; i<tokens.size(); i++) { 
					Token t = tokens.get(i);
					// Tested before Offset, so MutableOffsetMapToken and other mutable tokens are
					// moved in place and keep their identity.
					if (t instanceof MutableOffset) {
						((MutableOffset)t).slide(slideOffset);
					} 
					else if (t instanceof Offset) {
						// Immutable offset tokens become new objects: an OffsetMapToken keeps its
						// infos through slideOffsetMapToken, while any other Offset token is
						// wrapped with a shifted mutable offset.
						if (t instanceof OffsetMapToken) {
							t = ((OffsetMapToken)t).slideOffsetMapToken(slideOffset);
						}
						else 
							t = new MutableOffsetMapToken(t, MutableOffsetImpl.slideOffset((Offset)t, slideOffset));
						// Requires a list that supports set; tokens without offsets are left as
						// they are.
						tokens.set(i, t);
						changed++;
					}
					else nonOffset++;
				}
			}
				// Always returns the same list object it received.
				return tokens;
		}
		
		
	}
	
	//------------------------------------------------
	public static interface MorphosyntaxFilter {
		public List<WeightedObject<String>> getFilteredMorphosyntaxWeights(Token token);

	}
	
	
	
}
