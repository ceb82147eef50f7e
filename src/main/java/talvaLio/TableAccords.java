/*
 * Holds, for each category index, optional agreement information that stays null when that
 * category has none.
 */
package talvaLio;

public
class TableAccords {
// table representant, pour chaque categorie, les accords avec succeeding 
	public InformationAccords[] informations;
	
	public 
	TableAccords( int nbr_categories) {
		informations = new InformationAccords [ nbr_categories];
	}
	/**
	 * Copies each non-null entry with copie() and shifts the copy with decale(decalage); null
	 * entries stay null.
	 */
	public
	TableAccords ( TableAccords e_table_accords, int decalage) {
		this( e_table_accords.informations.length);
		for ( int i=0; i<informations.length; i++)
			if ( e_table_accords.informations[i] == null) informations[i] = null;
			else {
				informations[i] = e_table_accords.informations[i].copie();
				informations[i].decale( decalage);
			}
	}
	public
	int calculNbrAccords() {
		int nombre_accords = 0;
		for ( int i=0; i<informations.length; i++)
			if ( informations[i] != null) nombre_accords ++;
		return nombre_accords;
	}
}
