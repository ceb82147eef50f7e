/*
 * Stores a lexicon as a character trie: each Node holds optional info and a CharMap of children
 * keyed by char. addLexicon reads entries until the reader returns null. For each one it walks the
 * trie with search, building any missing nodes on the way. It then gives the final node new info
 * from an InfoManager, or merges into the info already there. searchWithTransform follows many
 * paths at once, letting a Transformer offer alternative chars, and returns every node reached at
 * the entry's end.
 */
package fr.lordania.lexicon;

import fr.lordania.io.Reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CharMorphoLexicon<T> {
	protected final Node<T> lexiconRoot;
	
	/**
	 * Small sorted map: keys holds the chars in ascending order and values holds each value at the
	 * same index, so every change must edit both at the same position.
	 */
	public static class CharMap<O> {
		String keys = "";
		List<O> values = new ArrayList<O>();
		
		protected final static boolean ORDER = true;
		
		protected final static boolean INSERTATEND = true;

		public int size() {
			return keys.length();
		}

		public boolean isEmpty() {
			return keys.isEmpty();
		}

		// keys are kept sorted, so a binary search gives the index (or the insertion point)
		protected int _indexOf(char key) {
			// Copies keys into a new array on each lookup, so a lookup costs time in proportion to
			// the map's size.
			return Arrays.binarySearch(keys.toCharArray(), key);
		}
		
		public boolean containsKey(char key) {
			return _indexOf(key) >= 0;
		}

		public O get(char key) {
			int iKey = _indexOf(key);
			
			return iKey < 0 ? null : values.get(iKey);
		}
		
		public O put(char key, O value) {
			int iKey = _indexOf(key);
			if(iKey < 0) {
				// A miss returns -(insertion point)-1. With keys "ac" and key 'b' it returns -2,
				// so iKey becomes 1, keys becomes "abc" and the value goes to index 1.
				iKey = -(iKey + 1);
				
				keys = keys.substring(0, iKey) + key + keys.substring(iKey);
				values.add(iKey, value);
			} else {
				values.set(iKey, value);
			}
			
			// Returns the value just stored, not the one it replaced.
			return value;
		}
		
		public O remove(char key) {
			int iKey = _indexOf(key);
			if(iKey < 0) {
				return null;
			}
			
			O value = values.remove(iKey);	
			keys = keys.substring(0, iKey) + keys.substring(iKey + 1);
			
			return value;
		}

		public void clear() {
			keys = "";
			values.clear();
		}

		/**
		 * Returns a new array in ascending order, index-aligned with values().
		 */
		public char[] keySet() {
			return keys.toCharArray();
		}
		
		public Collection<O> values() {
			return values;
		}
	}
	
	/**
	 * Trie node: addLexicon sets info on the node where an entry ends, and children stays null
	 * until search with a creator adds a child.
	 */
	public static class Node<T> {
		public T info;
		public CharMap<Node<T>> children;
	}
	
	public CharMorphoLexicon(Node<T> lexiconRoot) {
		this.lexiconRoot = lexiconRoot;
	}
	
	/**
	 * search with create=true reads root.children.getClass(), so the root gets a children map here
	 * before any addLexicon call.
	 */
	public CharMorphoLexicon(NodeCreator<T> nodeCreator) {
		this.lexiconRoot = nodeCreator.createNode();
		if(this.lexiconRoot.children == null) {
			this.lexiconRoot.children = nodeCreator.createChildren();
		}
	}
	
	/**
	 * Adapts a char-array lexicon reader to the string reader interface. init, close and entryInfo
	 * pass straight through, and each entry's chars are joined into a String.
	 */
	public static class Chars2StringLexiconReader<S> implements StringLexiconReader<S> {
		final MorphoLexicon.LexiconReader<Character, S> lexReader;
		
		public Chars2StringLexiconReader(MorphoLexicon.LexiconReader<Character, S> lexReader) {
			this.lexReader = lexReader;
		}

		@Override
		public void init(InputStream instream) {
			this.lexReader.init(instream);
		}

		@Override
		public void close() throws IOException {
			this.lexReader.close();
		}

		@Override
		public String nextEntryString() {
			Character[] entry = this.lexReader.nextEntry();
			return CharMorphoLexicon.Chars2String(entry);
		}

		@Override
		public S entryInfo() {
			return this.lexReader.entryInfo();
		}
		
	}
	
	/**
	 * Null input gives null, which is how the addLexicon loop learns the reader is done; {'a','b'}
	 * gives "ab".
	 */
	public static final String Chars2String(Character[] entry) {
		if(entry == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder(entry.length);
		for(Character ch : entry) {
			sb.append(ch);
		}
		
		return sb.toString();
	}
	
	/**
	 * Joins with no separator, e.g. {"ab","c"} gives "abc".
	 */
	public static final String Strings2String(String[] entry) {
		if(entry == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder(entry.length);
		for(String ch : entry) {
			sb.append(ch);
		}
		
		return sb.toString();
	}
	
	public <S> void addLexicon(MorphoLexicon.LexiconReader<Character, S> lexiconReader, MorphoLexicon.InfoManager<S, T> infoManager) {
		String entry;
		while((entry = Chars2String(lexiconReader.nextEntry())) != null) {
			Node<T> lexiconNode = search(entry, this.lexiconRoot, true);
			
			// Info is read after nextEntry because it belongs to the entry just returned; reading
			// the same string twice merges into one node.
			S entryInfo = lexiconReader.entryInfo();
			if(lexiconNode.info == null) {
				lexiconNode.info = infoManager.newInfo(entryInfo);
			} else {
				lexiconNode.info = infoManager.mergeInfo(lexiconNode.info, entryInfo);
			}
		}
	}
		
	public <S> void addLexicon(StringLexiconReader<S> lexiconReader, MorphoLexicon.InfoManager<S, T> infoManager) {
		String entry;
		while((entry = lexiconReader.nextEntryString()) != null) {
			Node<T> lexiconNode = search(entry, this.lexiconRoot, true);
			
			S entryInfo = lexiconReader.entryInfo();
			if(lexiconNode.info == null) {
				lexiconNode.info = infoManager.newInfo(entryInfo);
			} else {
				lexiconNode.info = infoManager.mergeInfo(lexiconNode.info, entryInfo);
			}
		}
	}
		
	public static interface StringLexiconReader<S> extends Reader {
		String nextEntryString();
		S entryInfo();
	}

	public static interface Transformer {
		char[] transform(char key);
	}

	public static interface NodeCreator<T> {
		CharMap<Node<T>> createChildren();
		Node<T> createNode();
	}
	
	public static class NodeCreatorImpl<T> implements NodeCreator<T> {
		/**
		 * Class of a sample children map. createChildren builds new maps of that class through its
		 * no-argument constructor.
		 */
		final Class<? extends CharMap> mapClass;
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public NodeCreatorImpl(CharMap<Node<T>> children) {
			this.mapClass = (Class)children.getClass();
		}

		public NodeCreatorImpl(Node<T> node) {
			this(node.children);
		}
		
		public NodeCreatorImpl() {
			this.mapClass = CharMap.class;
		}

		@Override
		public CharMap<Node<T>> createChildren() {
			// If reflection fails, the stack trace is printed and null is returned instead of a
			// map.
			try {
				return this.mapClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public Node<T> createNode() {
			return new Node<T>();
		}
		
	}

	protected static <T> Node<T> search(String entry, Node<T> root) {
		return search(entry, root, (NodeCreator<T>)null);
	}
	protected static <T> Node<T> search(String entry, Node<T> root, boolean create) {
		// With create=true, new child maps take the class of the root's children map.
		return search(entry, root, create ? new NodeCreatorImpl<T>(root) : (NodeCreator<T>)null);
	}
	/**
	 * Takes one trie step per char. Without a creator, a missing map or child ends the walk with
	 * null; with one, the missing map or node is added. An empty entry returns root itself.
	 */
	protected static <T> Node<T> search(String entry, Node<T> root, NodeCreator<T> creator) {
		if(entry == null) {
			return null;
		}
		final int size = entry.length();
		
		Node<T> node = root;
		for(int i = 0; i < size; i++) {
			char transition = entry.charAt(i);

			if(node.children == null) {
				if(creator == null) {
					return null;
				} else {
					node.children = creator.createChildren();
				}
			}

			Node<T> next = node.children.get(transition);
			if(next == null) {
				if(creator == null) {
					return null;
				} else {
					next = creator.createNode();
					node.children.put(transition, next);
				}
			}
			node = next;
		}
		
		return node;
	}

	protected static <T> Set<Node<T>> searchWithTransform(String entry, Node<T> root, final Transformer transformer, boolean transformFirstOnly, boolean transformOnly) {
		// transformFirstOnly drops the tail transformer, so only the entry's first char gets
		// alternatives.
		return searchWithTransform(entry, root, transformer, transformFirstOnly ? null : transformer, transformOnly);
	}
	/**
	 * nodes holds every node reached after the chars read so far. For example, take entry "ab"
	 * with a first-only transformer mapping 'a' to {'à'}. Both the 'a' and 'à' children of root
	 * enter nodes, and each of them then follows 'b'.
	 */
	protected static <T> Set<Node<T>> searchWithTransform(String entry, Node<T> root, final Transformer firstTransformer, final Transformer tailTransformer, boolean transformOnly) {
		if(entry == null) {
			return null;
		}
		final int size = entry.length();
		
		LinkedHashSet<Node<T>> nodes = new LinkedHashSet<Node<T>>(1);
		nodes.add(root);
		LinkedHashSet<Node<T>> nextNodes = new LinkedHashSet<Node<T>>();
		
		boolean first = true;

		for(int i = 0; i < size; i++) {
			char transition = entry.charAt(i);

			nextNodes.clear();

			char[] transformedTransitions = first ? 
					(firstTransformer == null ? null : firstTransformer.transform(transition)) : 
					(tailTransformer == null ? null : tailTransformer.transform(transition));
			
			for(Node<T> node : nodes) {
				if(node.children == null) {
					continue;
				}
				// transformOnly suppresses the plain char only where a transformer exists for this
				// position; with no transformer the plain char is still followed.
				if(!transformOnly || (first && firstTransformer == null) || (!first && tailTransformer == null)) {
					Node<T> next = node.children.get(transition);
					if(next != null) {
						nextNodes.add(next);
					}
				}
				if(transformedTransitions != null) {
					for(char tT : transformedTransitions) {
						Node<T> next = node.children.get(tT);
						if(next != null) {
							nextNodes.add(next);
						}
					}
				}
			}
			
			if(first) {
				first = false;
			}
			
			// Returns null, not an empty set, as soon as no path survives.
			if(nextNodes.isEmpty()) {
				return null;
			}
			
			// switch nodes sets
			LinkedHashSet<Node<T>> switchNodes = nodes;
			// Reuses the two sets instead of making a new one per char; the old set is cleared at
			// the next step's start.
			nodes = nextNodes;
			nextNodes = switchNodes;
		}
		
		// An empty entry returns a set holding only root.
		return nodes;
	}
	
}
