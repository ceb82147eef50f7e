package lpl.tal.category;

/* la classe MSInformation ("multi scale information") represente de maniere generale une information sur une sequence structuree
	(Sequence). Une information d'une sous-classe de MSInformation, comme MSObservation, encapsule une liste
	d'indices de categories.
	
	La classe MSInformation contient l'attribut number_of_occurrences qui indique le nombre
	d'occurrence de la forme (Morph).
	
	MSInformation possede une methode qui permet de determiner la taille de la liste
	encapsulee.
	*/
public abstract class MSInformation {

	//// attributs

	public int number_of_occurrences = 0;
	
	////////
	// constructeur
	
	public MSInformation() {
		// Merging divides the weighted sums by the summed counts, so observations left at zero
		// occurrences make the merged probabilities NaN or infinite.
		number_of_occurrences = 0;
		}
	
	// taille de la liste encapsulee
	public abstract int getListSize() ;
	}
