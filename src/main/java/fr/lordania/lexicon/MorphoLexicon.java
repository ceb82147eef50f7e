/*
 * Stores a lexicon as a trie whose edges are keys of any type K, held in a Map per node.
 * addLexicon reads key arrays until the reader returns null and walks each one with search,
 * building missing nodes. It then sets or merges the final node's info through an InfoManager.
 * searchWithTransform follows every path at once, also trying alternative keys from a Transformer,
 * and returns the set of nodes reached. Lookups use Map.get, so matching follows K's equals and
 * hashCode.
 */
package fr.lordania.lexicon;

import fr.lordania.io.Reader;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MorphoLexicon<K, T> {
	protected final Node<K, T> lexiconRoot;
	
	public static class Node<K, T> {
		public T info;
		/**
		 * Null until search with a creator needs to add a child.
		 */
		public Map<K, Node<K, T>> children;
	}
	
	public MorphoLexicon(Node<K, T> lexiconRoot) {
		this.lexiconRoot = lexiconRoot;
	}
	
	/**
	 * search with create=true reads root.children.getClass(), so the root is given a children map
	 * before any addLexicon call.
	 */
	public MorphoLexicon(NodeCreator<K, T> nodeCreator) {
		this.lexiconRoot = nodeCreator.createNode();
		if(this.lexiconRoot.children == null) {
			this.lexiconRoot.children = nodeCreator.createChildren();
		}
	}
	
	/**
	 * Info is read after nextEntry because it describes the entry just returned; an entry seen
	 * again merges into the node's existing info.
	 */
	public <S> void addLexicon(LexiconReader<K, S> lexiconReader, InfoManager<S, T> infoManager) {
		K[] entry;
		while((entry = lexiconReader.nextEntry()) != null) {
			Node<K, T> lexiconNode = search(entry, this.lexiconRoot, true);
			
			S entryInfo = lexiconReader.entryInfo();
			if(lexiconNode.info == null) {
				lexiconNode.info = infoManager.newInfo(entryInfo);
			} else {
				lexiconNode.info = infoManager.mergeInfo(lexiconNode.info, entryInfo);
			}
		}
	}
		
	public static interface LexiconReader<K, S> extends Reader {
		K[] nextEntry();
		S entryInfo();
	}

	/**
	 * Gives alternative keys for one key; a null result adds no alternatives.
	 */
	public static interface Transformer<K> {
		K[] transform(K key);
	}

	public static interface NodeCreator<K, T> {
		Map<K, Node<K, T>> createChildren();
		Node<K, T> createNode();
	}

	/**
	 * newInfo builds info for a node's first entry, and the result of mergeInfo replaces the
	 * node's info when the entry repeats.
	 */
	public static interface InfoManager<S, T> {
		T newInfo(S info);
		T mergeInfo(T info, S newInfo);
	}
	
	public static class NodeCreatorImpl<K, T> implements NodeCreator<K, T> {
		/**
		 * Class of a sample children map, HashMap by default. createChildren instantiates it with
		 * its no-argument constructor.
		 */
		final Class<? extends Map> mapClass;
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public NodeCreatorImpl(Map<K, Node<K, T>> children) {
			this.mapClass = (Class)children.getClass();
		}

		public NodeCreatorImpl(Node<K, T> node) {
			this(node.children);
		}
		
		public NodeCreatorImpl() {
			this.mapClass = HashMap.class;
		}

		@Override
		public Map<K, Node<K, T>> createChildren() {
			try {
				// If reflection fails, the stack trace is printed and null is returned.
				return this.mapClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public Node<K, T> createNode() {
			return new Node<K, T>();
		}
		
	}

	protected static <K, T> Node<K, T> search(K[] entry, Node<K, T> root) {
		return search(entry, root, (NodeCreator<K, T>)null);
	}
	protected static <K, T> Node<K, T> search(K[] entry, Node<K, T> root, boolean create) {
		return search(entry, root, create ? new NodeCreatorImpl<K, T>(root) : (NodeCreator<K, T>)null);
	}
	/**
	 * Takes one trie step per key. Without a creator, a missing map or child gives null; with one,
	 * it is added. An empty array returns root itself.
	 */
	protected static <K, T> Node<K, T> search(K[] entry, Node<K, T> root, NodeCreator<K, T> creator) {
		if(entry == null) {
			return null;
		}
		
		Node<K, T> node = root;
		for(K transition : entry) {
			if(node.children == null) {
				if(creator == null) {
					return null;
				} else {
					node.children = creator.createChildren();
				}
			}

			Node<K, T> next = node.children.get(transition);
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

	protected static <K, T> Set<Node<K, T>> searchWithTransform(K[] entry, Node<K, T> root, final Transformer<K> transformer, boolean transformFirstOnly, boolean transformOnly) {
		// transformFirstOnly drops the tail transformer, so only the first key gets alternatives.
		return searchWithTransform(entry, root, transformer, transformFirstOnly ? null : transformer, transformOnly);
	}
	/**
	 * nodes holds every node reached so far. At each key, the plain key is followed unless
	 * transformOnly is set and a transformer applies at that position. The child for each
	 * alternative key is added as well. The result is null as soon as no node survives, and the
	 * root alone for an empty array.
	 */
	protected static <K, T> Set<Node<K, T>> searchWithTransform(K[] entry, Node<K, T> root, final Transformer<K> firstTransformer, final Transformer<K> tailTransformer, boolean transformOnly) {
		if(entry == null) {
			return null;
		}
		
		LinkedHashSet<Node<K, T>> nodes = new LinkedHashSet<Node<K, T>>(1);
		nodes.add(root);
		LinkedHashSet<Node<K, T>> nextNodes = new LinkedHashSet<Node<K, T>>();
		
		boolean first = true;
		for(K transition : entry) {
			nextNodes.clear();

			K[] transformedTransitions = first ? 
					(firstTransformer == null ? null : firstTransformer.transform(transition)) : 
					(tailTransformer == null ? null : tailTransformer.transform(transition));
			
			for(Node<K, T> node : nodes) {
				if(node.children == null) {
					continue;
				}
				// With no transformer at this position the plain key is always followed, even when
				// transformOnly is set.
				if(!transformOnly || (first && firstTransformer == null) || (!first && tailTransformer == null)) {
					Node<K, T> next = node.children.get(transition);
					if(next != null) {
						nextNodes.add(next);
					}
				}
				if(transformedTransitions != null) {
					for(K tT : transformedTransitions) {
						Node<K, T> next = node.children.get(tT);
						if(next != null) {
							nextNodes.add(next);
						}
					}
				}
			}
			
			if(first) {
				first = false;
			}
			
			if(nextNodes.isEmpty()) {
				return null;
			}
			
			// switch nodes sets
			LinkedHashSet<Node<K, T>> switchNodes = nodes;
			// Swaps the two sets so they are reused; the old one is cleared at the start of the
			// next step.
			nodes = nextNodes;
			nextNodes = switchNodes;
		}
		
		return nodes;
	}

}
