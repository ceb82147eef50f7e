package lpl.tal.category;

import lpl.util.array.ArrayOfInt;

	public class TreeCategory extends Category {
	
		public static final byte OPEN 	= 1;  // l'etat d'une categorie qui ouvre une branche de l'arbre des Categories
		public static final byte LEAF 	= 2;  // l'etat d'une categorie dans un noeud terminale (LEAF) de l'arbre des Categories
		public static final byte CLOSE 	= 3;  // l'etat d'une categorie dans une branche fermee de l'arbre des Categories
	
		public int[] path;			// le chemin (index) dans l'arbre des Categories qui aboutit a cette categorie
		/**
		 * Defaults to 0 until set, which matches none of OPEN, LEAF or CLOSE.
		 */
		public byte node_state;	// l'etat du noeud final au chemin
		
	//////
	// constructeurs
	
		public TreeCategory(int index) {
			super(index);
			}
			
		public TreeCategory(int index, int[] path) {
			super(index);
			setPath(path);
			}
		
		public void setPath(int[] p) {
			path = p;
			}
		
		public int[] getPath() {
			return path;
			}

		public byte getNodeState() {
			return node_state;
			}
		
		public void setNodeState(byte ns) {
			node_state = ns;
			}
		
	//////
	// methodes de test concernant le chemin d'autres TreeCategory par exemple de l'arbre global
	
		public boolean hasAPathSuffixOf(int[] p) {
			return ArrayOfInt.isSuffixOf(path, p);
			}
			
		/**
		 * False unless the node is OPEN. A null path counts as empty, and the suffix test uses the
		 * path with this category's index inserted at position path_length, its end.
		 */
		public boolean opensThePathSuffixOf(int[] p) {
			if (node_state != OPEN) {
				return false;
				}
			int path_length;
			if (path == null) {
				path_length = 0;
				}
			else {
				path_length = path.length;	
				}
			return ArrayOfInt.isSuffixOf(ArrayOfInt.insertElementAt(path, index, path_length), p);
			}
			
		public boolean hasNodeStateOfType(byte type) {
			if (node_state == type) {
				return true;
				}
			return false;
			}
	}
