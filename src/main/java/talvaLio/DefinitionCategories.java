/*
 * Builds and loads the category definitions used to turn observed labels into category
 * probabilities. A category tree is either built by mirroring a sample XML tree given through
 * setSampleXML and saved with ecrireFichierCategories, or loaded with chargerDefinitionCategories.
 * Loading fills the categories array and, for the xml_tree format, the observation and group
 * tables as well. The lookup methods scan that array in order and return the first match.
 * formerObservation combines those lookups with PMViterbi's unconditioned pattern probabilities
 * into a normalized distribution, so a definition must be loaded first, since categories starts
 * null.
 */
package talvaLio;

import java.io.File;
import java.util.Vector;

import lpl.xml.XmlData;
import lpl.xml.XmlElement;

public class DefinitionCategories
{
  /**
   * Returned by the index lookups when no category matches, and compared against a category's
   * group index in lireFichierCategories to detect that no existing group was assigned.
   */
  public static final int CAT_NOT_FOUND = - 1;
  public final static String NON_OBSERVEE = "nonobs";
  public final static String OBSERVEE = "obs";
  public final static String ID_REGEX = "id_regex";
  public final static String ID = "id";
  public final static String TYPE = "type";
  public String identifiant;
  public int indice;
  public String description_regex;
  public boolean statut;

  // arbre des donnees contenant les categories
  private XmlData arbreCategories;
  private XmlData arbreSample;

  private Categorie[] categories;
  private boolean[] statutCategories;
  /**
   * Per category index, the category indices its observation is spread over in formerObservation;
   * set to null when definitions come from DefCategorieParser, which selects the direct
   * one-category branch there.
   */
  private int categoriesObservees[][] = null;
  /**
   * Per category index, the position of its complete element name among the distinct complete
   * names, numbered in first-seen order.
   */
  public int groupeCategories[] = null;
  public String file_encoding;

  // ------------------------------------------------------------------
  // Constructeur
  // ------------------------------------------------------------------
  public DefinitionCategories(){
	categoriesObservees = null;
    groupeCategories = null;
    categories = null;
  }

  public void setSampleXML(XmlData arbre){
    this.arbreSample = arbre;
  }
  /**
   * Requires setSampleXML first. Mirrors the sample tree under a root "definition_categories"
   * element, merging same-named siblings into one category node, so siblings <a/><a/><b/> produce
   * one a node and one b node; each node gets its element name as id_regex.
   */
  public void construireCategoriesSurElements(){

    // le nom de la categorie est le nom de element de l'arbre xml 
	
	  int j;
	  boolean trouve;
	  XmlElement tmpSample,tmpCat;

	  // on construit l'arbre des categories au format xml qu'on pourra  
	  // sauvegarder dans un fichier xml

	  arbreCategories=new XmlData();
      XmlElement tmpCat0=arbreCategories.addChildElement("definition_categories");
	  arbreCategories.downToChild(tmpCat0);
	  arbreCategories.addAttribute("structure","xml_tree");

	  // on fait le parcours des deux arbres
	  
	  arbreSample.initializeTreeTraversal();
    
	  // on ajoute l'element racine
      
	  tmpSample = arbreSample.getCurrentElement();
	  // The element current right after initializeTreeTraversal is taken as the sample root; the
	  // category cursor moves down onto its copy so later children attach under it.
	  arbreCategories.addChildElementAndDown(arbreSample.getElementName(tmpSample));
	  tmpCat = arbreCategories.getCurrentElement();
      arbreCategories.addAttribute(ID_REGEX,arbreSample.getElementName(tmpSample));
	  

	  while(arbreSample.traverse()){
		// recuperer le noeud courant
		trouve=false;
		tmpCat = null;
		tmpSample = arbreSample.getCurrentElement();
		tmpCat = arbreCategories.getCurrentElement();
		// 1 : balise ouvrante, 2 : balise vide, 0 : balise fermante
	    if((arbreSample.getCurrentNodeState()==1) ||
		   (arbreSample.getCurrentNodeState()==2)){
          
		  // ajouter le sous-element courant si celui-ci n'est pas deja
		  // dans l'arbre des categories
         
	      for(j=0;j<tmpCat.getChildNumber();j++){
	        if(arbreCategories.getElementName((XmlElement)tmpCat.getChildNode(j)).equals(
	    			     arbreSample.getElementName(tmpSample))){
	    	  tmpCat = (XmlElement)tmpCat.getChildNode(j);
		      trouve = true;
		      break;
		    }
	      }
		
		  if(! trouve){
		    tmpCat = arbreCategories.addChildElement(arbreSample.getElementName(tmpSample));
		  }
	      // Down into the matched or new child so the next opening tag nests under it; the closing
	      // tag (state 0) moves the cursor back up, keeping both cursors at the same depth.
	      arbreCategories.downToChild(tmpCat);
	      arbreCategories.addAttribute(ID_REGEX,arbreSample.getElementName(tmpSample));
		
		  // cas d'une balise vide : il faut remonter d'un niveau
          if(arbreSample.getCurrentNodeState()==2)
            arbreCategories.up();
		
	    } else
		  if(arbreSample.getCurrentNodeState()==0){
		    arbreCategories.up();
		  }
	  }
}

  /**
   * Builds the same merged category tree as construireCategoriesSurElements, by the same traversal
   * of the sample set with setSampleXML.
   */
  public void construireCategoriesXPath(Vector listeXPaths){
	
	  int j;
	  boolean trouve;
	  XmlElement tmpSample,tmpCat;

	  // on construit l'arbre des categories au format xml qu'on pourra  
	  // sauvegarder dans un fichier xml

	  arbreCategories=new XmlData();
      XmlElement tmpCat0=arbreCategories.addChildElement("definition_categories");
	  arbreCategories.downToChild(tmpCat0);
	  arbreCategories.addAttribute("structure","xml_tree");

	  // on fait le parcours des deux arbres
	  
	  arbreSample.initializeTreeTraversal();
    
	  // on ajoute l'element racine
      
	  tmpSample = arbreSample.getCurrentElement();
	  arbreCategories.addChildElementAndDown(arbreSample.getElementName(tmpSample));
	  tmpCat = arbreCategories.getCurrentElement();
      arbreCategories.addAttribute(ID_REGEX,arbreSample.getElementName(tmpSample));
	  

	  while(arbreSample.traverse()){
		// recuperer le noeud courant
		trouve=false;
		tmpCat = null;
		tmpSample = arbreSample.getCurrentElement();
		tmpCat = arbreCategories.getCurrentElement();
		// 1 : balise ouvrante, 2 : balise vide, 0 : balise fermante
	    if((arbreSample.getCurrentNodeState()==1) ||
		   (arbreSample.getCurrentNodeState()==2)){
          
		  // ajouter le sous-element courant si celui-ci n'est pas deja
		  // dans l'arbre des categories
         
	      for(j=0;j<tmpCat.getChildNumber();j++){
	        if(arbreCategories.getElementName((XmlElement)tmpCat.getChildNode(j)).equals(
	    			     arbreSample.getElementName(tmpSample))){
	    	  tmpCat = (XmlElement)tmpCat.getChildNode(j);
		      trouve = true;
		      break;
		    }
	      }
		
		  if(! trouve){
		    tmpCat = arbreCategories.addChildElement(arbreSample.getElementName(tmpSample));
		  }
	      arbreCategories.downToChild(tmpCat);
	      arbreCategories.addAttribute(ID_REGEX,arbreSample.getElementName(tmpSample));
		
		  // cas d'une balise vide : il faut remonter d'un niveau
          if(arbreSample.getCurrentNodeState()==2)
            arbreCategories.up();
		
	    } else
		  if(arbreSample.getCurrentNodeState()==0){
		    arbreCategories.up();
		  }
	  }	  
  }	  
  
  /**
   * Writes whichever tree the last build or load left in arbreCategories, so one of them must have
   * run first.
   */
  public void ecrireFichierCategories(File file,String encoding){
	 arbreCategories.writeXmlFile(file,encoding); 
  }
	 

  /**
   * Reads a category file in document order: each opening or empty element becomes a Categorie
   * whose index is its position, with id and id_regex taken from its attributes, and is mirrored
   * into a new arbreCategories under "definition_structure_categories". Elements typed obs or
   * nonobs also feed the observation table, and every element gets a group index. The vectors are
   * then copied into the categories, categoriesObservees and groupeCategories arrays.
   */
  public void lireFichierCategories(File file,String encoding){
	  
	  Vector catObservees = new Vector();
	  Vector liste=new Vector();	  
	  Vector categoriesObs;
	  Vector catGroupe = new Vector();
	  arbreCategories = new XmlData();
	  arbreCategories.initializeTreeTraversal();
	  arbreCategories.addChildElementAndDown("definition_structure_categories");
	  
	  XmlData fichierCategories = new XmlData();
	  fichierCategories.loadXmlFile(file,encoding);
	  fichierCategories.initializeTreeTraversal();
	   
	  Vector listeCategories = new Vector();
      while(fichierCategories.traverse()){
		XmlElement currentElement = fichierCategories.getCurrentElement();
	    	  
		// 1 : balise ouvrante, 2 : balise vide, 0 : balise fermante
		if((fichierCategories.getCurrentNodeState()==1)||
		   (fichierCategories.getCurrentNodeState()==2)){
		  arbreCategories.addChildElementAndDown(fichierCategories.getElementName(currentElement));
		  Categorie categorie = new Categorie();
		  categorie.setIndice(listeCategories.size());
		  categorie.setIdentifiant(fichierCategories.getAttributeValue(currentElement,ID));
		  categorie.setDescription(fichierCategories.getAttributeValue(currentElement,ID_REGEX));		  
		  	  
	      // Observed category: its entry lists every earlier position holding the same element
	      // name plus itself, and it adds itself to those earlier entries. Example with a, b, a
	      // all obs: the entries become [0,2], [1], [0,2], since the second a appends 2 to entry
	      // 0.
	      if(fichierCategories.getAttributeValue(currentElement,TYPE).equals(OBSERVEE)){
	        liste.add(fichierCategories.getElementName(currentElement));
	        categorie.setStatut(OBSERVEE);
	        arbreCategories.addAttribute("id_ind",""+listeCategories.size());
	        
	        categoriesObs=new Vector();
	        for(int i=0;i<liste.size();i++){
	    	  if(fichierCategories.getElementName(currentElement).equals((String)liste.get(i))){
	    		categoriesObs.add(i);
	    		// The current category's own position equals catObservees.size() here, because its
	    		// entry is not yet added, so this test skips it.
	    		if(i < catObservees.size())
	    			((Vector)catObservees.get(i)).add(listeCategories.size());
	    	  }
	        }
	        catObservees.add(categoriesObs);
	        
	      } else {
	    	// Unobserved category: its entry lists same-named earlier positions and itself, but
	    	// earlier entries are not extended with it, so observing an earlier same-named
	    	// category never spreads to this one.
	    	if(fichierCategories.getAttributeValue(currentElement,TYPE).equals(NON_OBSERVEE)){
	    	  liste.add(fichierCategories.getElementName(currentElement));
	    	  categorie.setStatut(NON_OBSERVEE);
		      arbreCategories.addAttribute("id_ind",""+listeCategories.size());
	    	  categoriesObs=new Vector();
	    	  for(int i=0;i<liste.size();i++){
	    		if(fichierCategories.getElementName(currentElement).equals((String)liste.get(i))){
	    		  categoriesObs.add(i);
	    		}
	    	  }
	    	  catObservees.add(categoriesObs);
	    	} 
	      }
	    		
	      // An empty tag has no closing event, so the mirror cursor is moved back up here.
	      if(fichierCategories.getCurrentNodeState()==2){
		    arbreCategories.up();
	      }
    	  
	      // The group key is the element's complete name; a name already in catGroupe reuses its
	      // index, e.g. a third element sharing the first's complete name gets group 0, and a new
	      // name is appended when the group index still reads CAT_NOT_FOUND.
	      String identifiant = fichierCategories.getCurrentElementCompleteName();
    	  if(catGroupe.size() != 0){
 	    	  for(int i=0;i<catGroupe.size();i++){
 	    		if(identifiant.equals((String)catGroupe.get(i))){
 	    		  categorie.setIndiceGroupe(i);
 	    		  break;
 	    		}
 	    	}
	    	if(categorie.getIndiceGroupe() == CAT_NOT_FOUND){
	    	  catGroupe.add(identifiant);
	    	  categorie.setIndiceGroupe(catGroupe.size()-1);
	    	}
	      } else {
	    	catGroupe.add(identifiant);
	    	categorie.setIndiceGroupe(catGroupe.size()-1);
	      }
    	  listeCategories.add(categorie);
        } else if(fichierCategories.getCurrentNodeState()==0){
          arbreCategories.up();
        }
      }
      // Closes the level opened for the "definition_structure_categories" element.
      arbreCategories.up();
	  categories = new Categorie[listeCategories.size()];
	  for(int i=0;i<listeCategories.size();i++){
		  categories[i] = (Categorie)listeCategories.get(i);
	  }
	  
	  int indiceCategorie = -1;
	  
	  categoriesObservees = new int[listeCategories.size()][];
	  groupeCategories = new int[listeCategories.size()];
	  Categorie cat = null;  
	  for(int i=0;i<listeCategories.size();i++){
		  // Converts each vector of Integer positions into a plain int row; catObservees must hold
		  // one entry per category for this indexing to line up.
		  categoriesObservees[i] = new int[((Vector)catObservees.get(i)).size()];
		  cat = (Categorie)listeCategories.get(i);
		   groupeCategories[i] = cat.getIndiceGroupe(); 
		  for(int j=0;j<((Vector)catObservees.get(i)).size();j++){
		    int elmt = ((Integer)((Vector)catObservees.get(i)).get(j)).intValue();
			categoriesObservees[i][j]=elmt;
		  }
	  }
  }
  
  /**
   * type_definition, not the encoding, is what file_encoding stores and getFileEncoding returns.
   * "xml_tree" reads the tree format with lireFichierCategories; any other value, or null, goes
   * through DefCategorieParser and clears the observation and group tables.
   */
  public void chargerDefinitionCategories(File file,String encoding,String type_definition){
	  file_encoding = type_definition;
	  if((type_definition != null) && type_definition.equals("xml_tree")){
		  lireFichierCategories(file,encoding);
	  } else {
		  categoriesObservees = null;
		  groupeCategories = null;
		  DefCategorieParser parser = new DefCategorieParser();
		  try {
			// A parse error is only printed. The categories are then built from whatever the
			// parser holds, and the observation and group tables are cleared.
			parser.parse(file,encoding);
		  } catch(Exception ex){
			  System.out.println(ex);
		  }
		  Vector liste = parser.getListeCategories();
		  categories = new Categorie[liste.size()];
		  for(int i=0;i<liste.size();i++){
			  categories[i] = (Categorie)liste.get(i);
		  }
	  }
  }
  
  public Categorie[] getCategories(){
	  return categories;
  }
  
  /**
   * ind is the array position written as a decimal string, e.g. "3" returns categories[3]; a
   * non-numeric string throws NumberFormatException.
   */
  public Categorie getCategorie(String ind){
	  return categories[Integer.valueOf(ind).intValue()];
  }
  public int getNbrCategories(){
	  return categories.length;
  }
  
  public int[] getGroupeCategories(){
	  return groupeCategories;
  }
  public void setIndice(int x){
	  indice=x;
  }
  public XmlData getArbreCategories(){
	  return arbreCategories;
  }
  public int[][] getCategoriesObservees(){
	  return categoriesObservees;
  }
  
  public int getIndiceGroupe(){
	  if(categoriesObservees == null) return CAT_NOT_FOUND;
	  return CAT_NOT_FOUND;
  }
  
  public String getFileEncoding(){
	  return file_encoding;
  }
  
  // renvoyer l'indice de la categorie qui correspond a un element ou un xpath
  public int calculRegexIndiceCategorie(String element){
	  for(int i=0;i<categories.length;i++){
		  if(categories[i].contient(element)) return i;
	  }	  
	  return CAT_NOT_FOUND;
  }
  
  // renvoyer l'identifiant de la categorie qui correspond a un element ou un xpath
  public String calculRegexIdentifiantCategorie(String element){
	  for(int i=0;i<categories.length;i++){
		  if(categories[i].contient(element)) return categories[i].getIdentifiant();
	  }
	  return null;
  }
  
  // renvoyer l'identifiant du groupe de categories qui correspond a un element ou un xpath
  public String calculRegexIdentifiantCategorieGroupe(String element){
	  for(int i=0;i<categories.length;i++){
		  if(categories[i].contient(element)) return calculIdentifiantCategorieGroupe(i);
	  }	  
	  return null;
  }
  
  // renvoyer l'indice d'une categorie a partir de son identifiant
  public int calculIndiceCategorie(String identifiant){
	  for(int i=0;i<categories.length;i++){
		  if(identifiant.equals(categories[i].getIdentifiant())) return i;
	  }	  
	  return CAT_NOT_FOUND;
  }
  
  // renvoyer l'identifiant d'une categorie a partir de son indice
  public String calculIdentifiantCategorie(int indice){
	  for(Categorie cat : categories){
		  if(indice == cat.getIndice()) return cat.getIdentifiant(); 
      }
	  return null;
  }
  
  // renvoyer l'identifiant simple d'une categorie a partir de son indice
  public String calculIdentifiantCategorieGroupe(int indice){
	  for(Categorie cat : categories){
 		if(indice == cat.getIndice()) {
 		  String id = cat.getIdentifiant();
 		  int ind = id.lastIndexOf("/");
 		  if(ind == -1) return id;
 		  return id.substring(ind+1);
 		} 
	  }
	  return null;
  }
  
  // renvoyer l'identifiant du groupe (partie avant le dernier "/") d'une categorie a partir de son indice
  public String calculIdentifiantGroupe(int indice){
	  for(int i=0;i<categories.length;i++){
	 	if(indice == categories[i].getIndice()) {
	 	  int ind = categories[i].getIdentifiant().lastIndexOf("/");
	 	  if(ind == -1) return null;
	 	  return categories[i].getIdentifiant().substring(0,ind);
	 	} 
	  }
	  return null;
  }
    
  // calculer les probas des categories a partir des observations partielles
  public float[] formerObservation(PMViterbi pmViterbi,Vector<String> etiquettes,Vector<String> probas){
	  float[] tmpProbas = new float[categories.length];
	  int indice = -1;
	  float sommeProbas = 0;
	  float proba  = 0; 
	  if(getCategoriesObservees() == null){	  
	      for(int i=0;i<etiquettes.size();i++){
	    	  indice=calculRegexIndiceCategorie(etiquettes.get(i));	
	    	  if(indice >= 0 && pmViterbi.getProbasPatronNonConditionnee(indice)!=0F) { 
	    	    // Example: p 0.5 and prior 0.25 give 1.5/0.25 = 6; a second label scoring 2 on
	    	    // another category would make the final values 0.75 and 0.25.
	    	    proba=(Float.valueOf(probas.get(i)).floatValue()+1)/(pmViterbi.getProbasPatronNonConditionnee(indice));
	    	    tmpProbas[indice]+=proba;
	    	    sommeProbas+=proba;
	    	  }
	      }
	      // The sommeProbas != 0 test leaves an all-zero result when nothing contributed, rather
	      // than dividing by zero.
	      for(int i=0;sommeProbas!=0 && i<tmpProbas.length;i++){
	    	  tmpProbas[i]/=sommeProbas;
	      }
	  } else {
		  for(int i=0;i<etiquettes.size();i++){
			  indice=calculRegexIndiceCategorie(etiquettes.get(i));
			  if(indice >= 0){
				// This local shadows the field: it is the row of category indices that share this
				// label's observation, and each receives the same label's score.
				int[] categories = getCategoriesObservees()[indice];
				for(int j=0;j<categories.length;j++){
				  if(pmViterbi.getProbasPatronNonConditionnee(categories[j])!=0F) { 
				    proba=(Float.valueOf(probas.get(i)).floatValue()+1)/(pmViterbi.getProbasPatronNonConditionnee(categories[j]));
				  } else 
					proba = 0;
				  tmpProbas[categories[j]]+=proba;
				  sommeProbas+=proba;
				}
			  }
		  }
		  // normaliser les probas des categories
		  for(int i=0;sommeProbas!=0 && i<tmpProbas.length;i++){
	  		tmpProbas[i]/=sommeProbas;
		  }
	  }	  	  
	  return tmpProbas;
  }
    
  public boolean isObserved(int indice){
	  return categories[indice].isObserved();
  }
}
