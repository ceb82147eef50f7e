package lpl.xml;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

import lpl.io.file.FileWriter;
import lpl.util.vector.IntVector;

/* 
  Gestion d'une structure XML
*/
public class XmlData extends XmlDataTreeBuilding 
{
  /**
   * direction is the move the next traverse call makes: DOWN into the current node, RIGHT to the
   * sibling after the last visited child, UP back to the parent.
   */
  public int direction;    
  public boolean root_node_visited; 

  public static final int UP = 0;
  public static final int DOWN = 1;
  public static final int RIGHT = 2;
  
  /**
   * current_node_state tells what the last step reached. OPEN means entering an element with
   * children, CLOSE means leaving it, LEAF means a childless element, TEXTLEAF means a text child
   * with current_node on its parent, and INTERMEDIATE comes after traverseUp when a further
   * sibling remains.
   */
  public int current_node_state; 
  public static final int CLOSE = 0;
  public static final int OPEN = 1;
  public static final int LEAF = 2;   // Noeud feuille d'elements.
  public static final int TEXTLEAF = 3;  // Noeud texte.
  public static final int INTERMEDIATE = 4;  // Noeud intermediaire

  private int current_node_index;
  
  // Version privée pour les parcour de noeuds. 
  private IntVector child_path_indexes = null;
  
  public class TreeTraversalState {
  	public Vector nodes_path;
  	public IntVector child_path_indexes;
  	public int current_node;
  	public int direction;    
  	public int index_current_element; 
  	public int current_node_state;
  	public boolean root_node_visited;
  	
  	public TreeTraversalState(Vector _nodes_path, IntVector _child_path_indexes,
  	                          XmlElement __current_node,
  	                          int _direction, int _index_current_element,
  	                          int _current_node_state, boolean _root_node_visited) {
  	  if (_nodes_path != null) {
  	    // New vectors are built, so further traversal of the XmlData does not change this
  	    // snapshot. The XmlElement objects themselves are shared.
  	    nodes_path = new Vector<XmlElement>();
  	    for (int i=0; i<_nodes_path.size(); i++) {
  	      nodes_path.add(_nodes_path.get(i));
        }
  	  }
  	  if (_child_path_indexes != null) {
  	    child_path_indexes = new IntVector();  	    
  	    for (int i=0; i<_child_path_indexes.size(); i++) {
  	      child_path_indexes.add(_child_path_indexes.get(i));
  	    }
  	  }
  	  
  	  direction = _direction;
  	  index_current_element = _index_current_element;
      current_node_state = _current_node_state;
      root_node_visited = _root_node_visited;  	  
  	} 
  }
  
  public void insertElementBeforeCurrentElement(XmlElement new_element) {
  	// Save the index before traverseUp, which moves current_node_index past it to the next
  	// sibling. After the insertion the old current element sits one place further on, so
  	// traverseDown re-enters it. For example, with the current element at 3, the new element takes
  	// 3 and the old one moves to 4.
  	int insert_position = current_node_index;
  	traverseUp(); // On se met sur le precesseeur
  	// On insere le noeud après le courant
  	current_node.insertElementAt(new_element, insert_position);
  	
  	// On se remet sur l'element d'insertion
  	traverseDown(insert_position + 1);
  }

  public int getCurrentDirection() {
	  return direction;
  }

  public int getCurrentNodeState() {
  	return current_node_state;
  }

  
  public TreeTraversalState createTreeTraversalState() {
    return new TreeTraversalState(this.nodes_path, this.child_path_indexes,
                                  this.current_node,
    		                          this.direction,
		                              this.current_node_index, this.current_node_state,
		                              this.root_node_visited);
  }
  
  
  public void initializeTreeTraversal(TreeTraversalState traversal_state) {
	// On recree le vecteur des noeuds
  	if (traversal_state.nodes_path != null) {
  	  // Fresh containers, so walking on from here leaves the saved state's vectors unchanged.
  	  this.nodes_path = new Vector<XmlElement>();
  	  for (int i=0; i<traversal_state.nodes_path.size(); i++) {
  	    this.nodes_path.add(traversal_state.nodes_path.get(i));
      }
  	}
	else
      this.nodes_path = null;
	  // The current node is restored as the last node of the copied path, so the saved state must
	  // carry a non-empty path.
	  current_node = (XmlElement)nodes_path.lastElement();
  	
	// On recrée le vecteur des indices des elements du chemin courant
  	if (traversal_state.child_path_indexes != null) {
  	  this.child_path_indexes = new IntVector();;  	    
  	  for (int i=0; i<traversal_state.child_path_indexes.size(); i++) {
  	    this.child_path_indexes.add(traversal_state.child_path_indexes.get(i));
	    }
  	}
	else
      this.child_path_indexes = null;	

	this.direction = traversal_state.direction;
	this.current_node_index = traversal_state.index_current_element;
    this.current_node_state = traversal_state.current_node_state;
    this.root_node_visited = traversal_state.root_node_visited;
  }  

  /** Initialize la construction du chemin courant.*/
  public void initializeTreeTraversal() {
    // On se positionne sur le noeud racine
  	upToRootNode();
  	 
    // The index list keeps one entry per node of nodes_path. Entry k is the index, inside node k,
    // of node k+1, and the last entry is a slot for the current node's next child. Starting on the
    // root gives [0]. Descending to child 2, then to its child 0, gives [2, 0, 0].
    child_path_indexes = new IntVector();
    // Initialisation des variables de parcours
    direction = DOWN;    
    current_node_state = OPEN;
    current_node_index = 0;
    	  
    // On se positionne sur le premier noeud enfant.
    child_path_indexes.add(current_node_index);
  
    // Le noeud racine n'a pas encore été visité
    root_node_visited = false;
  }
 
  public boolean traverse(boolean visit_root_node, boolean stop_on_text_leaf){
    // The first call after initializeTreeTraversal may report the root itself, in state OPEN,
    // without moving. root_node_visited limits this to once per traversal.
    if ((root_node_visited == false) && (visit_root_node == true)) {
  	  root_node_visited = true;
  	  return true;
    }
    if (stop_on_text_leaf == false) 
      return traverse();
    else
      return traverseWithStopOnTextLeaf();
  }

  public boolean traverse(){
    if (current_node == null) return false;
    	
    // on descend l'arbre
    if (direction == DOWN) {
      // L'élément courant est une feuille
      if (current_node.getChildNumber() == 0) {
        // A childless element is reported only as LEAF. Turning UP makes the next call leave it
        // without reporting CLOSE.
        direction = UP;
        current_node_state = LEAF;
          
        return true;
      }
      // L'élément courant n'est pas une feuille
      else {
        current_node_index = 0;
        // On saute tous les éléments texte.
        while ((current_node_index < current_node.getChildNumber()) &&
        	       (current_node.getChildNode(current_node_index) instanceof XmlText)){
        	current_node_index ++;
        }
        // Only text children: the element is reported CLOSE right after its OPEN, with no element
        // visited inside it.
        if (! (current_node_index < current_node.getChildNumber())) {
          // S'il n'y a plus de fils on remonte.
          direction = UP;
          current_node_state = CLOSE;
          return true;
        } 
        // Il reste d'autres fils. On descend sur le prochain.
        current_node = (XmlElement)(current_node.getChildNode(current_node_index));
        // Overwrite the parent's slot with the chosen child index, then push a fresh 0 slot for
        // the new node, so there is still one index per node of nodes_path.
        child_path_indexes.remove(child_path_indexes.size()-1);
        child_path_indexes.add(current_node_index);
        child_path_indexes.add(0);
        nodes_path.add(current_node);
        direction = DOWN;
		    // Descending onto a childless child recurses, so that child is reported once as LEAF
		    // rather than as OPEN.
		    if (current_node.getChildNumber() == 0) {
		      return traverse();
		    }
		    else { 
          current_node_state = OPEN;      	  
		      return true;
		    }
      } 
    } // Fin Direction DOWN
        
    // On passe au frere suivant
    else if (direction == RIGHT) {
      // On récupère le dernier indice de l'enfant sur lequel
      // on se trouve
      current_node_index = ((Integer)(child_path_indexes.get(child_path_indexes.size() - 1)));
      current_node_index ++;
      // On saute tous les éléments texte.
      while ((current_node_index < current_node.getChildNumber()) &&
             (current_node.getChildNode(current_node_index) instanceof XmlText)) {
        current_node_index ++;
      }
      // Il reste encore des enfants= On descend un cran
      if (((current_node_index) < current_node.getChildNumber())) {
        current_node = (XmlElement)(current_node.getChildNode(current_node_index));
        child_path_indexes.remove(child_path_indexes.size()-1);
        child_path_indexes.add(current_node_index);
        child_path_indexes.add(0);
        nodes_path.add(current_node);

        direction = DOWN;
        current_node_state = OPEN;
        // The OPEN set just above is replaced by LEAF in the recursive call when the child has no
        // children.
        if (current_node.getChildNumber() == 0) {
          return traverse();
        }
        else {
          return true;
        }
      } else {
        // Il n'y a plus de fils on remonte,
        // car c'est à l'elemnet courant de refaire
        // l'analyse.
        direction = UP;
        current_node_state = CLOSE;
        return true;
      }
    } // Fin Direction RIGHT
    	    
    // on Remonte
    else if (direction == UP) {
      // On supprime l'element du chemin
      // de la recherche en cours
      if (nodes_path.size() > 0) {
        // Pop the current node's slot. The parent's last entry then holds the index of the child
        // being left, which the RIGHT branch reads and increments.
        child_path_indexes.remove(child_path_indexes.size()-1);
      }
      // Si par suite de la suppression
      // on se retrouve au-dessus du noeud racine
      // on s'arrete
      if (nodes_path.size() < 2) {
        // Only the root is left on the path, so the whole tree has been walked. nodes_path still
        // holds the root.
        return false;
      }
      // On se place sur le parent.
  	  current_node = (XmlElement)(nodes_path.get(nodes_path.size()-2));
      // On supprime l'element en cours de
      // l'ensemble des etat possible.
      nodes_path.remove(nodes_path.size()-1);
      // On recherche le suivant du parent.
      direction = RIGHT;
      return traverse();
    }

    return false;    	 
  } // Fin traverse
  

  /**
   * Moves to the first element child at or after initial_child_index, skipping text. Returns false
   * and keeps the current node when there is none.
   */
  public boolean traverseDown(int initial_child_index) {
    if (current_node.getChildNumber() == 0) {
      direction = UP;
      current_node_state = LEAF;
      return false;
    }
    current_node_index = initial_child_index;
    // On descend sur le premier fils
    // On saute tous les éléments texte.
    while ((current_node_index < current_node.getChildNumber()) &&
           (current_node.getChildNode(current_node_index) instanceof XmlText)) {
      current_node_index ++;
    }
    if (! (current_node_index < current_node.getChildNumber())) {

      // Cas d'un noeud interne avec que du texte.
      // On defini le direction à UP
      direction = UP;
      current_node_state = CLOSE;
      return false;
    }

    current_node = (XmlElement)(current_node.getChildNode(current_node_index));
    nodes_path.add(current_node);
    child_path_indexes.remove(child_path_indexes.size()-1);
    child_path_indexes.add(current_node_index);
    child_path_indexes.add(0);  // On prépare le prochain index a 0

    // A childless target gets LEAF with direction UP, so the next traverse() leaves it and moves
    // on to its next sibling instead of descending.
    if (current_node.getChildNumber() == 0) {
      direction = UP;
      current_node_state = LEAF;
    }
    else {
      current_node_state = OPEN;
      direction = DOWN;
    }
    return true;
  }

  /**
   * Pops the current node and moves to its parent. Returns false once the path is empty, leaving
   * current_node unchanged.
   */
  public boolean traverseUp() {
    child_path_indexes.remove(child_path_indexes.size()-1);
    nodes_path.remove(nodes_path.size()-1);

    if (nodes_path.size() == 0) return false;
    
    // On netire le curent-node
    current_node = (XmlElement)(nodes_path.get(nodes_path.size()-1));
    current_node_index = ((Integer)(child_path_indexes.get(child_path_indexes.size() - 1)));

    // Look for an element sibling after the child just left. If one exists, the result is
    // INTERMEDIATE with RIGHT; otherwise it is CLOSE with UP.
    current_node_index ++;
    // On saute tous les éléments texte.
    while ((current_node_index < current_node.getChildNumber()) &&
           (current_node.getChildNode(current_node_index) instanceof XmlText)) {
        current_node_index ++;
    }
    if (! (current_node_index < current_node.getChildNumber())) {
      direction = UP;
      current_node_state = CLOSE;
    }
    else {
    	direction = RIGHT;
      current_node_state = INTERMEDIATE;
    }
    return true; 
  }

  /**
   * Same walk as traverse(), but a text child met next is reported as TEXTLEAF, with its text in
   * text_value. current_node stays on the parent and direction is RIGHT; the text's index is
   * kept, so the next call goes on with the child after it.
   */
  public boolean traverseWithStopOnTextLeaf(){
    if (current_node == null) return false;
      
    // on descend l'arbre
    if (direction == DOWN){
      // L'élément courant est une feuille
      if (current_node.getChildNumber() == 0){
        direction = UP;
        current_node_state = LEAF;
            
        return true;
      } 
      // L'élément courant n'est pas une feuille
      else {
        current_node_index = 0;
        
		// Le prochain noeud est un noeud texte.
		if ((current_node_index < current_node.getChildNumber()) &&
            (current_node.getChildNode(current_node_index) instanceof XmlText)) {
		  direction = RIGHT;
	      current_node_state = TEXTLEAF;
		  text_value = getText((XmlText)current_node.getChildNode(current_node_index));
		  current_node_index ++;
	      return true;
		}
		if (! (current_node_index < current_node.getChildNumber())) {
          direction = UP;
          current_node_state = CLOSE;
          return true;
        } else {
                // S'il reste des fils, on va
                // sur le fils courant.
          current_node = (XmlElement)(current_node.getChildNode(current_node_index));
          child_path_indexes.remove(child_path_indexes.size()-1);
          child_path_indexes.add(current_node_index);
          child_path_indexes.add(0);
          nodes_path.add(current_node);
          direction = DOWN;
          if (current_node.getChildNumber() == 0) {
            return traverse();
          } else {
            current_node_state = OPEN;
          }
          return true;
                  }
                } 
            } 
            else
              // on Chercher le suivant
              if (direction == RIGHT) {
        		current_node_index = ((Integer)(child_path_indexes.get(child_path_indexes.size()-1))).intValue();
        		current_node_index ++;
        		// Le prochain noeud est un noeud texte.
        		if ((current_node_index < current_node.getChildNumber()) &&
        		    (current_node.getChildNode(current_node_index) instanceof XmlText)) {
        			direction = RIGHT;
        		    current_node_state = TEXTLEAF;
        		    text_value = getText((XmlText)current_node.getChildNode(current_node_index));
        		    child_path_indexes.set(child_path_indexes.size()-1, current_node_index);
        		    current_node_index ++;
        		    return true;
        		}
        		if (! (current_node_index < current_node.getChildNumber())) {
        		     direction = UP;
        		     current_node_state = CLOSE;
        		     return true;
        		}
        		else {
    			  current_node = (XmlElement)(current_node.getChildNode(current_node_index));

    			  child_path_indexes.remove(child_path_indexes.size()-1);
    			  child_path_indexes.add(current_node_index);
    			  child_path_indexes.add(0);
    			  nodes_path.add(current_node);

      			  direction = DOWN;
      			  current_node_state = OPEN;
      			  if (current_node.getChildNumber() == 0) {
      				  return traverse();
      			  }
      			  else 
      					return true;
        			}
              } else if (direction == UP) {
                child_path_indexes.remove(child_path_indexes.size()-1);
                if (nodes_path.size() < 2) return false;
                // On se place sur le parent.
                current_node = (XmlElement)(nodes_path.get(nodes_path.size()-2));
                // On supprime l'element en cours de
                // l'ensemble des etat possible.
                nodes_path.remove(nodes_path.size()-1);
                // On recherche le suivant du parent.
                direction = RIGHT;
                return traverseWithStopOnTextLeaf();
              }
              return false;        	
            } 

  /**
   * The trailing slot is not a level, so depth is the entry count minus one: 0 on the root, 2 on a
   * grandchild.
   */
  public int getCurrentElementDepth() {
	// L'etat courant ne fait pas partie
	// de la construction du chemin
    if (child_path_indexes == null) return 0;
    return child_path_indexes.size() - 1;
  }

  /**
   * Returns -1 when there is no current node or when it is the root.
   */
  public int getCurrentElementIndex() {
	// L'etat courant ne fait pas partie
	// de la construction du chemin
    if (current_node == null) return -1;
	// le curent_node est le docuement.
	if (current_node == root_node) return -1;
	// Le current_node est un noeud XML
    return current_node_index;
  }

  public XmlElement getCurrentElementAncestor() {
	// L'etat courant ne fait pas partie
	// de la construction du chemin
    if (current_node == null) return null;
	// le curent_node est le docuement.
	if (current_node == root_node) return null;
	// Le current_node est un noeud XML
    if ((nodes_path == null) || (nodes_path.size() < 2)) 
	  return null;  
	// On renvoi le parent du noeud courant
    return (XmlElement)nodes_path.get(nodes_path.size()-2);
  }
  
  
  // On renvoi une reprsentation en chaine decrivant
  // l'element passe en parametre.
  // Si l'element passe en parametre est nul
  // on renvoie null.
  public String getXmlRepresentation(XmlElement myXMLelem, int param) {
    if (myXMLelem == null) return null;
    String repr = new String("");

    // Only OPEN, CLOSE and LEAF produce markup; any other state gives an empty string.
    if (param == OPEN) {
      repr += new String("<"); 
      repr += getElementName(myXMLelem);


	  // Construction de la chaine completenant les attributs
	  if (myXMLelem.attributes != null) {
	    for (int i = 0; i < myXMLelem.attributes.size(); i++) {
  	      repr += " ";
	      repr += getAttributeName((XmlAttribute)(myXMLelem.attributes.get(i)));
    
          // An attribute with a null or empty value is still written as name="", so every
          // attribute carries a value.
          if (getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))) != null &&
        		  (getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))).length() != 0)) {
		      // Only values go through XMLAttributConversion; element and attribute names are
		      // written as returned.
		      repr += "=\""; repr += HtmlConversion.XMLAttributConversion(getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i
                   )))); repr += "\"";
          }
          else { 
        	  repr += "=\"\"";
          }
	    }
      }
      // Fin de la construction de la chaine avec les attributs
      repr += ">";
    } 
    else if (param == CLOSE) {
      repr += new String("</"); 
	  repr += getElementName(myXMLelem);
	  repr += ">";
    } else if (param == LEAF) {
      repr += new String("<");
	  repr += getElementName(myXMLelem);
      // Construction de la chaine completenant les attributs
      if (myXMLelem.attributes != null) {
        for (int i = 0; i < myXMLelem.attributes.size(); i++) {

    	  repr += " ";
  		  repr += getAttributeName((XmlAttribute)(myXMLelem.attributes.get(i)));

          if (getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))) != null &&
        		  (getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))).length() != 0)) {
		      repr += "=\""; repr += HtmlConversion.XMLAttributConversion(getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i
                   )))); repr += "\"";
          }
          else { 
        	  repr += "=\"\"";
          }
        }
      }
      // Fin de la construction de la chaine avec les attributs
      repr += "/>";
    }

    return repr;
  } // Fin de getXmlRepresentation

  public static String getXmlRepresentation(XmlLexicon lexicon,
  		XmlElement myXMLelem, 
  		int param) {
    if (myXMLelem == null) return null;
    // le lexique doit correspondre a l'élément.
    
    String repr = new String("");

    if (param == OPEN) {
      repr += new String("<"); 
        repr += lexicon.geElementName(myXMLelem);


          // Construction de la chaine completenant les attributs
          if (myXMLelem.attributes != null) {
            for (int i = 0; i < myXMLelem.attributes.size(); i++) {
                      repr += " ";
                  repr += lexicon.getAttributeName((XmlAttribute)(myXMLelem.attributes.get(i)));
    
          if ((lexicon.getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))) != null) &&
		       (lexicon.getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i)))).length() != 0) {
            repr += "=\""; 
 
            repr += HtmlConversion.XMLAttributConversion(
            		lexicon.getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i
                   )))); repr += "\"";
          }
          else { 
        	  repr += "=\"\"";
          }
            }
      }
      // Fin de la construction de la chaine avec les attributs
      repr += ">";
    } 
    else if (param == CLOSE) {
      repr += new String("</"); 
          repr += lexicon.geElementName(myXMLelem);
          repr += ">";
    } else if (param == LEAF) {
      repr += new String("<");
          repr += lexicon.geElementName(myXMLelem);
      // Construction de la chaine completenant les attributs
      if (myXMLelem.attributes != null) {
        for (int i = 0; i < myXMLelem.attributes.size(); i++) {

                  repr += " ";
                          repr += lexicon.getAttributeName((XmlAttribute)(myXMLelem.attributes.get(i)));

          if ((lexicon.getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))) != null) &&
        		  (lexicon.getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))).length() != 0)) {
		      repr += "=\""; repr += HtmlConversion.XMLAttributConversion(
		    		  lexicon.getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i
                   )))); repr += "\"";
          }
          else { 
        	  repr += "=\"\"";
          }
        }
      }
      // Fin de la construction de la chaine avec les attributs
      repr += "/>";
    }

    return repr;
  } // Fin de getXmlRepresentation
  
  
  
  
  /**
   * Same markup as getXmlRepresentation, with each part wrapped in FONT tags for colouring.
   */
  private String getXmlHtmlRepresentation(XmlElement myXMLelem, int param) {
    if (myXMLelem == null) return null;
    String repr = new String("");

    if (param == OPEN) {
      repr += "<FONT COLOR='BLUE'>&lt</FONT>"; 
    	repr += "<FONT COLOR=#c06020>" + getElementName(myXMLelem) + "</FONT>";
		  if (myXMLelem.attributes != null) {
	        for (int i = 0; i < myXMLelem.attributes.size(); i++) {
	    		  repr += " ";
                  repr += "<FONT COLOR='GREEN'>" + getAttributeName((XmlAttribute)(myXMLelem.attributes.get(i))) + "</FONT>";    
	          if (getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))) != null &&
	      		  (getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))).length() != 0)) 
	              repr += "<FONT COLOR='BLUE'>=\"</FONT>"
	            	   + "<FONT COLOR='BLACK'><B>" +
		                  HtmlConversion.XMLAttributConversion(getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i)))) + "</B>" + "</FONT>" +
	            	   "<FONT COLOR='BLUE'>" + "\"" + "</FONT>";
	          else 
	        	  repr += "<FONT COLOR='BLUE'>=\"\"</FONT>";
	        }
		  }
          repr += "<FONT COLOR='BLUE'>></FONT>";
    } 
    
    else if (param == CLOSE) {
      repr += "<FONT COLOR='BLUE'>&lt/</FONT>"; 
        repr += "<FONT COLOR=#c06020>" + getElementName(myXMLelem) + "</FONT>";          
      repr += "<FONT COLOR='BLUE'>></FONT>";          
    } else if (param == LEAF) {
      repr += "<FONT COLOR='BLUE'>&lt</FONT>";
        repr += "<FONT COLOR=#c06020>" + getElementName(myXMLelem) + "</FONT>";
        
      if (myXMLelem.attributes != null) {
        for (int i = 0; i < myXMLelem.attributes.size(); i++) {
          repr += " ";
          repr += "<FONT COLOR='GREEN'>" + getAttributeName((XmlAttribute)(myXMLelem.attributes.get(i))) + "</FONT>";    
          if (getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))) != null &&
        	  (getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i))).length() != 0)) 
        		  repr += "<FONT COLOR='BLUE'>=\"</FONT>"+ 
        		  	   "<FONT COLOR='BLACK'><B>" +
	                  HtmlConversion.XMLAttributConversion(getAttributeValue((XmlAttribute)(myXMLelem.attributes.get(i)))) + "</B>" + "</FONT>" +
        		  	   "<FONT COLOR='BLUE'>" + "\"" + "</FONT>";
		  
          else 
        	  repr += "<FONT COLOR='BLUE'>=\"\"</FONT>";
        }
      }
      repr += "<FONT COLOR='BLUE'>/></FONT>";
    }

    return repr;
  } // Fin de getXmlHtmlRepresentation

    
  // Ecriture du contenu dans un fichier XML.
  public void writeXmlFile(File repertoire, String name) {
    writeXmlFile(repertoire, name, true);
  }
    
  public void writeXmlFile(File repertoire, String name, boolean close) {
    // On crée et on ouvre le fichier
    FileWriter myfw = new FileWriter(new File(repertoire, name));
    // The encoding is upper-cased for opening the writer, while the XML declaration prints it as
    // stored.
    myfw.open(encoding.toUpperCase());
    // On y ecrit le contenu de XmlData
    writeXmlFile(myfw, close);
     // On ferme le fichier.
    myfw.close();
  }
    
  public void writeXmlFile(OutputStream out, String new_encoding, boolean close, boolean saut_ligne) {
    // On crée et on ouvre le fichier
    FileWriter myfw = new FileWriter(out);
	// A null or empty encoding keeps the current one.
	if (new_encoding != null && ! new_encoding.isEmpty())
	  setEncoding(new_encoding);
    myfw.open(encoding.toUpperCase());
    // On y ecrit le contenu de XmlData
    writeXmlFile(myfw, saut_ligne);

    // On ferme le fichier. Attention dans ce cas le OutputStream
	// est egalement ferme.
    if (close)
      myfw.close();
  }
  
  public void writeXmlFile(FileWriter myfw, boolean saut_ligne) {
    // On ecrit la ligne en debut de fichier
    myfw.WritelnString(new String("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>"));
    
    // On ecrit la declaration du type du document,
    // avec son system id. 
    if (doctype) {
      String temp = new String("<!DOCTYPE ");
      temp += doctype_name;
      temp += " SYSTEM ";      
      myfw.WritelnString(temp + "\"" + system_id + "\">");
    }
    
    // On ecrit la declaration de la feuille de style
    if (stylesheet) {
      String temp = null;
      if (this.type_ss != null) {
    	temp = new String("<?xml-stylesheet type=");
        temp += "\"" + type_ss + "\"";
        temp += " href=";
        temp += "\"" + href_ss + "\"?>";
      }
      else {
    	temp = new String("<?xml-stylesheet ");
        temp += data_ss;
        temp += "?>";
      }
      myfw.WritelnString(temp);
    }
    
    myfw.WritelnString("\n");

	// Initialisation la construction du chemin
	initializeTreeTraversal();
	int current_elem_indice = 0;
    boolean saut_line = true;
    // initializeTreeTraversal leaves the root current in state OPEN, so its start tag is written
    // before the loop. The first traversal step then moves below it.
    myfw.WriteStringStandard(getXmlRepresentation(current_node, current_node_state));
    // Parcours de l'arbre
	while (traverseWithStopOnTextLeaf()) {
	  // One tab per level. For example, an element at depth 2 is preceded by two tabs.
	  int nombre_tabose = getCurrentElementDepth();
	  String temp = new String();
	  for (int cpt = 0; cpt < nombre_tabose; cpt ++) { 
        temp += "\t";
	  }
      // After text, no newline or indentation is written before the next tag, so mixed content
      // stays on one line.
      if (current_node_state == TEXTLEAF) {
		// On ne crée pas de retour chariot artificiel
		// apres un noeud texte.
        saut_line = false;
        myfw.WriteStringStandard(HtmlConversion.XMLAttributConversion(text_value));
      } else {
        String temp2 = getXmlRepresentation(current_node, current_node_state);
        if (saut_line) {
          myfw.WriteStringStandard("\n");
        }
        // saut_ligne only turns indentation off; newlines are still written.
        if ((saut_ligne) && saut_line && (nombre_tabose != 0)) {
          myfw.WriteStringStandard(temp + temp2);
        } else {
          myfw.WriteStringStandard(temp2);
        }
        saut_line = true;
      } 
    } // Fin du tant que tratersal fils
    myfw.WriteStringStandard(new String("\n"));
  }
  
  // Ecriture du contenu de l'element Courant.
  public static void writeXmlElement(FileWriter fw, XmlLexicon lexicon,
  		XmlElement tree_node, int indentation_rank) {
    // Recursive, with one call per element, so the call depth follows the tree depth.
    if (tree_node == null) return;
    for (int cpt = 0; cpt < indentation_rank; cpt ++) {
	  fw.WriteStringStandard("\t");
	}
	fw.WriteStringStandard("<");
    fw.WriteStringStandard(lexicon.geElementName(tree_node));
    
    for (int cpt = 0; cpt < tree_node.getAttributeNumber(); cpt ++) {
      writeXmlAttribute(fw, lexicon, tree_node.getAttribute(cpt));
    }
    
    // A childless element is written as a self-closing tag followed by a newline.
    if (tree_node.getChildNumber() == 0) {
      fw.WriteStringStandard("/>");
      fw.WriteStringStandard("\n");
      return;
    }
    
    fw.WriteStringStandard(">");
    
    boolean contient_du_texte = false;
    // Ecriture des fils
    for (int cpt = 0; cpt < tree_node.getChildNumber(); cpt ++) {
      if (tree_node.getChildNode(cpt) instanceof XmlText) {
    	contient_du_texte = true;
    	writeXmlText(fw, lexicon, (XmlText)tree_node.getChildNode(cpt));
      }       
      else {
        // The newline after '>' is written only when the first child is an element. A leading text
        // child stays on the tag's line.
        if (cpt == 0) {
          fw.WriteStringStandard("\n");
        }
        writeXmlElement(fw, lexicon, (XmlElement)tree_node.getChildNode(cpt), indentation_rank + 1);
      }
    }
    // On fait une tabulation si besoin.
    if (contient_du_texte == false) {
      for (int cpt = 0; cpt < indentation_rank; cpt ++) {
        fw.WriteStringStandard("\t");
      }
    }
    
    // Ecriture de la balise fermante
    fw.WriteStringStandard("</");
    fw.WriteStringStandard(lexicon.geElementName(tree_node));
    fw.WriteStringStandard(">");
    fw.WriteStringStandard("\n");
  }
  
  // Ecriture XML d'un attribut
  private static void writeXmlAttribute(FileWriter fw, XmlLexicon lexicon,  XmlAttribute attribute_node) {
    fw.WriteStringStandard(" ");
    fw.WriteStringStandard(lexicon.getAttributeName(attribute_node));
    fw.WriteStringStandard("=\"");
    String value = lexicon.getAttributeValue(attribute_node);
    // A null or empty value still leaves the empty quotes, giving name="".
    if ((value != null) && (value.length() != 0))
      fw.WriteStringStandard(HtmlConversion.XMLAttributConversion(value));
    fw.WriteStringStandard("\"");
  }
  
  // Ecriture XML d'un texte
  private static void writeXmlText(FileWriter fw, XmlLexicon lexicon, XmlText text_node) {
    String text = lexicon.getText(text_node);
    if ((text != null) && (text.length() != 0))
      fw.WriteStringStandard(HtmlConversion.XMLAttributConversion(text));
  }

  
  /**
   * Builds a new document whose root copies, without substructure, the starting element of file 1
   * when xml_file is 1, and of file 2 for any other value. The content of file 1 and then of file
   * 2 is appended under it in document order.
   */
  public static XmlData merge(XmlData xml_file_1, XmlData xml_file_2, int xml_file) {
    // On crée une XMLData vide
    XmlData result_xml = new XmlData();
    
    result_xml.initializeTreeTraversal();
    xml_file_1.initializeTreeTraversal();
    xml_file_2.initializeTreeTraversal();

    XmlLexicon lexicon_xml_1 = xml_file_1.getLexicon();
    XmlLexicon lexicon_xml_2 = xml_file_2.getLexicon();
      
    // Ajout du premier element a result xml 
    XmlElement result_node = null;
    if (xml_file == 1) {
      result_node = xml_file_1.getCurrentElement();
      result_node = result_xml.addChildElementWithoutSubstructure(lexicon_xml_1, result_node);
    } else {
      result_node = xml_file_2.getCurrentElement();
      result_node = result_xml.addChildElementWithoutSubstructure(lexicon_xml_2, result_node);
    }
    // On se place sur l'elemnet 
    result_xml.downToChild(result_node);
    // Parcours de file_1
    while (xml_file_1.traverse() == true) {
      XmlElement current_node = xml_file_1.getCurrentElement();
      int state = xml_file_1.getCurrentNodeState();
      if (
      ((state == XmlData.OPEN) ||
       (state == XmlData.LEAF) ||
       (state == XmlData.TEXTLEAF))) {
        // On insere l'élément
        XmlElement inserted_node = result_xml.addChildElementWithoutSubstructure(lexicon_xml_1, current_node);
        if (state == XmlData.OPEN) {
          // On se met dur le noeud courant
          result_xml.downToChild(inserted_node);
        }
      } // Fin du test sur le SUIVANT 
      else if (xml_file_1.getCurrentNodeState() == XmlData.CLOSE) {
        // While copying file 1, the result's root is not left. The test compares the current
        // element with the root element.
        if (result_xml.getCurrentElement() != result_node) {
          // On ne remonte pas au dessus du noeud
          // racine.
          result_xml.up();
        }
      } // Fin du test sur le precedent  
    } // Fin du parcours du fichier 1
    
    // Parcours de file_2
    while (xml_file_2.traverse() == true) {
      XmlElement current_node_data = xml_file_2.getCurrentElement();
      int state_node_data = xml_file_2.getCurrentNodeState();
      if (
      ((state_node_data == XmlData.OPEN) ||
       (state_node_data == XmlData.LEAF) ||
       (state_node_data == XmlData.TEXTLEAF))) {
        // On insere l'élément
        XmlElement inserted_node = result_xml.addChildElementWithoutSubstructure(lexicon_xml_2, current_node_data);
        // Si l'élément est ouvert on se déplace sur lui
        if (state_node_data == XmlData.OPEN) {
          result_xml.downToChild(inserted_node);
        }
      } // Fin du test sur le SUIVANT 
      else if (xml_file_2.getCurrentNodeState() == XmlData.CLOSE) {          	
        // On remonte
        result_xml.up();
      } // Fin du test sur le PRECEDENT    	
    } // Fin du parcours de file_2
    
    // On remonte d'un niveau
    
    result_xml.up();
    
    return result_xml;
  }

  // On renvoi une reprsentation en chaine decrivant
  // l'element passe en parametre, suivie de son texte
  // s'il en a un.
  public String getStringRepresentation(XmlElement myXMLelem, int param) {
	// Without text, this is the same as getXmlRepresentation.
	if ((myXMLelem == null) || (myXMLelem.getTexteXML() == null)) 
	  return getXmlRepresentation(myXMLelem, param);
    String repr = getXmlRepresentation(myXMLelem, param); 
    String texte = lexicon.getText(myXMLelem.getTexteXML());
	if (texte != null) {
      repr += texte;
      repr += "</" + getElementName(myXMLelem) + ">";
	}
    else return getXmlRepresentation(myXMLelem, param);
	return repr;
  }
  
  // On renvoi la représentation HTML.
  // Si l'element passé en parametre est nul, 
  // on renvoie null.
  public String getStringHtmlRepresentation(XmlElement myXMLelem, int param) {
    String repr = new String("");
    
    if (myXMLelem == null) 
      return null;
      
    // Whatever the branch, the result is enclosed in one HTML element.
    repr = "<HTML>";
    if (myXMLelem.getTexteXML() != null) {
      repr += getXmlHtmlRepresentation(myXMLelem, param); 
      String texte = lexicon.getText(myXMLelem.getTexteXML());
      if (texte != null) {
        repr += "<FONT COLOR='BLACK'><B>" + HtmlConversion.XMLAttributConversion(texte) + "</B>" + "</FONT>" +
                "<FONT COLOR='BLUE'>&lt/</FONT>" + 
                "<FONT COLOR=#c06020>" + getElementName(myXMLelem) + "</FONT>" + 
                "<FONT COLOR='BLUE'>" + ">" + "</FONT>";
      }
    } else {
      repr += getXmlHtmlRepresentation(myXMLelem, param); 
    }
    repr += "</HTML>"; 
    return repr;
  }  
}
